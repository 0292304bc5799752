/*
 * Update prompt built on ShowPrompt that puts the app's name into its message and links to this
 * package's store page.
 */
package com.utils.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.melnobex.truthordarepg.R;

/**
 * Offers a newer version of the app: Update opens its store page, Later closes the screen.
 */
public class UpdateApp extends ShowPrompt {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleView.setText(R.string.updateAppTitle);
		// String.replace swaps every * in updateAppMsg for the app name, not just the first one.
		bodyView.setText(getString(R.string.updateAppMsg).replace("*", getString(R.string.app_name)));
		positiveButton.setText(R.string.updateAppBtn);
		negativeButton.setText(R.string.updateAppLater);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The URI is the dlgBuyAppURI prefix followed by this app's own package name. The
				// flag lets the opened page be cleared from this task when the task is reset.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.dlgBuyAppURI) + getPackageName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(intent);
				// RESULT_OK tells the caller that the user chose to update.
				setResult(RESULT_OK);
				finish();
			}
		});
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
