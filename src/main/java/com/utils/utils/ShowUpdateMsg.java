package com.utils.utils;

import android.os.Bundle;
import android.view.View;

import com.melnobex.truthordarepg.R;

/**
 * The message shown once when the registered version differs from this one. OK closes it.
 */
public class ShowUpdateMsg extends ShowPrompt {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleView.setText(R.string.updateMsgTitle);
		bodyView.setText(getString(R.string.updateMsg).replace("*", getString(R.string.app_name)));
		negativeButton.setVisibility(View.GONE);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
