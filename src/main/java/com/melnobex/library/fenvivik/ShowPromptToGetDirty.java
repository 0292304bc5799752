package com.melnobex.library.fenvivik;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.melnobex.truthordarepg.R;
import com.utils.utils.ShowPrompt;

public class ShowPromptToGetDirty extends ShowPrompt
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		titleView.setText(getString(R.string.getdirty_prompt_title));
		// The message's *0 placeholder becomes app_name and *1 becomes app_name_main.
		String body = getString(R.string.getdirty_prompt_msg).replace("*0", getString(R.string.app_name));
		body = body.replace("*1", getString(R.string.app_name_main));
		bodyView.setText(body);
		positiveButton.setText(getString(R.string.dlgChangeSettingsYes));
		negativeButton.setText(getString(R.string.dlgChangeSettingsNo));
		positiveButton.setOnClickListener(marketClickListener);
		negativeButton.setOnClickListener(cancelClickListener);
	}

	protected View.OnClickListener marketClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mangoes.fenvivik"));
		   	// The store page opened here is cleared from this task when the task is reset.
		   	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		   	ShowPromptToGetDirty.this.startActivity(intent);	
			// The result is set after the store page is launched, and this prompt then closes so
			// it is not left behind that page.
			ShowPromptToGetDirty.this.setResult(RESULT_OK);
			ShowPromptToGetDirty.this.finish();
		}	    	    	
	};
	
	protected View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ShowPromptToGetDirty.this.setResult(RESULT_CANCELED);
			ShowPromptToGetDirty.this.finish();
		}	    	    	
	};
}
