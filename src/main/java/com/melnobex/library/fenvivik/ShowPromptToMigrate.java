/*
 * Migration prompt activity: the message names the app and has clickable links. The positive
 * button opens the store page for the com.melnobex.fenvivik package and ends with RESULT_OK; the
 * negative button ends with RESULT_CANCELED.
 */
package com.melnobex.library.fenvivik;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;

import com.melnobex.truthordarepg.R;
import com.utils.utils.ShowPrompt;

public class ShowPromptToMigrate extends ShowPrompt {
	protected View.OnClickListener openMarketListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String link = "com.melnobex.fenvivik"; 
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + link));
			
			// Marks the store activity to be cleared from this task when the task is reset.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			
			// Show the link in the app market
			startActivity(intent);
			
			setResult(RESULT_OK);
			finish();
		}
	};

	protected View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every '*' in the message becomes the app name; the text is then rendered as HTML and its
		// links are made clickable.
		String prompt = getString(R.string.prompt_msg).replace("*", getString(R.string.app_name));
		bodyView.setText(prompt);
		bodyView.setText(Html.fromHtml(prompt));
		Linkify.addLinks(bodyView, Linkify.ALL);
		bodyView.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Buttons
		positiveButton.setOnClickListener(openMarketListener);
		negativeButton.setOnClickListener(cancelListener);
	}
}
