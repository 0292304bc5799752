/*
 * Prepares text-to-speech as a small state machine, inside a transparent activity with no title,
 * and stores the outcome in the application. onCreate sets ttsState to IS_INITIALIZING and runs
 * the first step. Each step either starts an engine activity for a result or, when that action is
 * unavailable, jumps to FSM_DONE. onActivityResult moves fsmState on by request code: a passing
 * check creates the engine, and a failed first check tries an install and then checks again.
 * FSM_DONE finishes with RESULT_OK only when ttsState is IS_READY.
 */
package com.melnobex.library.fenvivik;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.Window;

import com.melnobex.truthordarepg.R;
import com.utils.utils.AppUtils;

import java.util.Locale;

public class TtsHelper extends Activity {
	/**
	 * Stored in the application as ttsState; IS_READY and IS_FAILED are the end states this
	 * activity sets.
	 */
	public enum TtsStatus {
		IS_NOT_INIT,
		IS_INITIALIZING,
		IS_READY,
		IS_FAILED,
	}

	private enum TtsStep {
		FSM_START,
		FSM_INIT_TTS,
		FSM_INSTALL_TTS,
		FSM_INSTALL_TTS_DONE,
		FSM_DONE,
	}
	
	private FenviVikApplication	app;
	private TtsStep					fsmState = TtsStep.FSM_START;

	/**
	 * Runs when the engine has started. Language codes not listed below fall back to English, and
	 * only a missing-data or not-supported result counts as a language failure. Every path ends
	 * the machine at FSM_DONE.
	 */
	private TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener() {
		@Override
		public void onInit(int status) {
			if (status == TextToSpeech.SUCCESS) {
				String lang = app.getResources().getString(R.string.language);
				Locale locale = Locale.ENGLISH;
				if (lang.equals("en")) {
					locale = Locale.ENGLISH;
				} else if (lang.equals("de")) {
					locale = Locale.GERMAN;
				} else if (lang.equals("fr")) {
					locale = Locale.FRENCH;
				} else if (lang.equals("es-rES")) {
					// The es-rES resource code maps to plain Spanish, built by hand because Locale
					// has no Spanish constant.
					locale = new Locale("es");
				} else if (lang.equals("it")) {
					locale = Locale.ITALIAN;
				} else if (lang.equals("ko")) {
					locale = Locale.KOREAN;
				} else if (lang.equals("zh")) {
					locale = Locale.SIMPLIFIED_CHINESE;
				}
				int lstatus = app.tts.setLanguage(locale);
				if (lstatus == TextToSpeech.LANG_MISSING_DATA || lstatus == TextToSpeech.LANG_NOT_SUPPORTED) {
					AppUtils.helper.log("studio.fenvivik", "[TTS] This language is not supported");
					app.ttsState = TtsStatus.IS_FAILED;
				} else {
					AppUtils.helper.log("studio.fenvivik", String.format("[TTS] Ready to speak %s", lang));
					app.ttsState = TtsStatus.IS_READY;
				}
			} else {
				AppUtils.helper.log("studio.fenvivik", "[TTS] Initialization failed");
				app.ttsState = TtsStatus.IS_FAILED;
			}
			fsmState = TtsStep.FSM_DONE;
			runFsmStep();
		}
	};

	/**
	 * requestCode is 1 for the first check, 3 for the check after installing. If no
	 * handler exists, the state machine ends at once instead of waiting for a result.
	 */
	public void checkTtsData(int requestCode) {
		if (!AppUtils.helper.isActionAvailable(this, "android.speech.tts.engine.CHECK_TTS_DATA")) {
			fsmState = TtsStep.FSM_DONE;
			app.ttsState = TtsStatus.IS_FAILED;
			runFsmStep();
		} else {
			Intent intent = new Intent();
			intent.setAction("android.speech.tts.engine.CHECK_TTS_DATA");
			startActivityForResult(intent, requestCode);
		}
	}

	public void runFsmStep() {
		switch (fsmState) {
			case FSM_START:
				checkTtsData(1);
				break;
			case FSM_INIT_TTS:
				// The engine is created on the application context and kept in app.tts, so it
				// outlives this activity; initListener then drives the machine to FSM_DONE.
				app.tts = new TextToSpeech(app, initListener);
				break;
			case FSM_INSTALL_TTS:
				// Install texttospeech engine
				if (!AppUtils.helper.isActionAvailable(this, "android.speech.tts.engine.INSTALL_TTS_DATA")) {
					fsmState = TtsStep.FSM_DONE;
					app.ttsState = TtsStatus.IS_FAILED;
					runFsmStep();
				} else {
					Intent intent = new Intent();
					intent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
					// Request 2: any result from the install activity leads to a second check with
					// request 3.
					startActivityForResult(intent, 2);
				}
				break;
			case FSM_INSTALL_TTS_DONE:
				checkTtsData(3);
				break;
			case FSM_DONE:
				setResult(app.ttsState == TtsStatus.IS_READY ? RESULT_OK : RESULT_CANCELED);
				finish();
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Initial TTS data check
			case 1:
				if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
					fsmState = TtsStep.FSM_INIT_TTS;
					runFsmStep();
				} else {
					fsmState = TtsStep.FSM_INSTALL_TTS;
					runFsmStep();
				}
				break;
			// TTS data installation finished
			case 2:
				fsmState = TtsStep.FSM_INSTALL_TTS_DONE;
				runFsmStep();
				break;
			// TTS data check after installation
			case 3:
				if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
					fsmState = TtsStep.FSM_INIT_TTS;
					runFsmStep();
				} else {
					fsmState = TtsStep.FSM_DONE;
					app.ttsState = TtsStatus.IS_FAILED;
					runFsmStep();
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Color 0 is fully transparent, so the screen behind stays visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(R.layout.ttshelper);
		AppUtils.helper.log("studio.fenvivik", "[TTS] Initializing in TtsHelper");
		
		app = (FenviVikApplication)getApplication();
		app.ttsState = TtsStatus.IS_INITIALIZING;
		runFsmStep();
	}
	
	/**
	 * Ignoring back means the activity closes only through FSM_DONE, so ttsState is never left at
	 * IS_INITIALIZING this way.
	 */
	@Override
	public void onBackPressed() {
		// Lock the back button
	}
}
