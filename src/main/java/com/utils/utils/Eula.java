/*
 * Licence prompt built on ShowPrompt that records acceptance in the "TRUTH_OR_DARE" preferences,
 * where isAccepted reads it back.
 */
package com.utils.utils;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.melnobex.truthordarepg.R;

/**
 * The licence agreement. Accept stores the acceptance and answers RESULT_OK; Decline (or Back)
 * answers RESULT_CANCELED.
 */
public class Eula extends ShowPrompt {
	/**
	 * isAccepted reads and Accept writes the same file and key, so the two must stay in step.
	 */
	private static final String PREFS_NAME = "TRUTH_OR_DARE";
	private static final String KEY_ACCEPTED = "eulaAccepted";

	public static boolean isAccepted(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ACCEPTED, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleView.setText(R.string.eulaTitle);
		bodyView.setText(R.string.eulaText);
		positiveButton.setText(R.string.eulaAccept);
		negativeButton.setText(R.string.eulaDecline);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit writes synchronously, so isAccepted answers true as soon as this screen
				// has closed.
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean(KEY_ACCEPTED, true).commit();
				setResult(RESULT_OK);
				finish();
			}
		});
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Decline writes nothing, so isAccepted still answers false and the prompt can be
				// shown again later.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
