package com.utils.utils;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.melnobex.truthordarepg.R;

/**
 * A small prompt screen: a title, a message and two buttons. The views are ready after
 * super.onCreate, so subclasses fill the texts and set the button listeners there.
 */
public class ShowPrompt extends Activity {
	protected TextView titleView;
	protected TextView bodyView;
	protected Button positiveButton;
	protected Button negativeButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_prompt);
		titleView = (TextView) findViewById(R.id.txtPromptTitle);
		bodyView = (TextView) findViewById(R.id.txtPromptBody);
		positiveButton = (Button) findViewById(R.id.btnPromptPositive);
		negativeButton = (Button) findViewById(R.id.btnPromptNegative);
	}
}
