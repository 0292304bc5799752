/*
 * A dialog fragment for redeeming a typed code and for showing the user's own referral code to
 * share, creating it if needed. Both tasks query the Parse ReferralCodes class on AsyncTask
 * background threads. They return a string resource id, with 0 meaning success, to onPostExecute
 * on the UI thread. The user's code is cached in SettingsStore. If it is absent and a Parse user
 * is logged in, onCreateDialog creates one. Otherwise the signup button opens Parse login with
 * request code 5, and onActivityResult creates the code after a successful login.
 */
package com.melnobex.library.fenvivik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.tracking.AnalyticsTracker;

import com.melnobex.library.fenvivik.sync.SettingsStore;
import com.melnobex.library.fenvivik.sync.SyncCoordinator;
import com.melnobex.truthordarepg.R;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.ui.ParseLoginBuilder;
import com.utils.goods.CoinManager;
import com.utils.goods.RedeemedCodeStore;
import com.utils.utils.AppUtils;
import com.utils.utils.RemoteSettings;

import java.util.Date;

public class ReferralCodeDialog extends DialogFragment {

	private EditText codeInput;

	private Button submitButton;
	private Button signupButton;

	/**
	 * Set in onCreate; the tasks use it for toasts, so onCreate must have run before any task
	 * finishes.
	 */
	private FenviVikApplication app;
	private ProgressBar progressBar;
	private TextView shareCodeText;
	private TextView referralCodeText;
	private Button shareButton;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Fetches the current user's code, or else creates and saves a new unique one. On success the
	 * code is stored in SettingsStore and shown.
	 */
	private class CreateReferralCodeTask extends AsyncTask<Void, Void, Integer>{

		private String code;

		// Picks a random code that no other user has taken yet; null when the lookup fails
		private String generateUniqueCode() {
			String candidate = AppUtils.helper.randomString(5);
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("ReferralCodes");
			query.whereEqualTo("code", candidate);
			try {
				// getFirst throws OBJECT_NOT_FOUND when no row matches. A normal return means the
				// candidate is taken, so the method recurses with a fresh random string; any other
				// error yields null.
				query.getFirst();
				//Code found by other user, try another code
				candidate = generateUniqueCode();
			} catch (ParseException e) {
				//Code not found, it can be used
				if (e.getCode() != ParseException.OBJECT_NOT_FOUND)
					return null;
			}
			return candidate;
		}

		@Override
		protected Integer doInBackground(Void... args) {
			//Check for existing code
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("ReferralCodes");
			// Matches on the user pointer, so each user reuses their one stored code instead of
			// getting a new one.
			query.whereEqualTo("user", ParseUser.getCurrentUser());
			
			try {
				//Found a code
				String existingCode = query.getFirst().getString("code");
				SettingsStore.getInstance().setReferralCode(existingCode);
				return 0;
			} catch (ParseException e) {
				//No code yet, create a new one
				if (e.getCode() != ParseException.OBJECT_NOT_FOUND)
					return R.string.msgErrorCannotSaveCode;
				// Reached only for OBJECT_NOT_FOUND. Other errors have already returned the
				// save-error message.
				String newCode = generateUniqueCode();
				if (newCode == null)
					return R.string.msgErrorCannotSaveCode;
				ParseObject codeRecord = new ParseObject("ReferralCodes");
				codeRecord.put("code", newCode);
				// Limits come from remote settings, with local fallbacks of 100 coins, 5 uses and
				// type "referral". numUses starts at 0.
				codeRecord.put("numCoins", RemoteSettings.instance.getSettingInt("app_referral_value", 100));
				codeRecord.put("maxUses", RemoteSettings.instance.getSettingInt("app_referral_code_max_uses", 5));
				codeRecord.put("numUses", 0);
				codeRecord.put("type", RemoteSettings.instance.getSettingOrDefault("app_referral_code_type", "referral"));
				codeRecord.put("user", ParseUser.getCurrentUser());
				try {
					codeRecord.save();
				} catch (ParseException e2) {
					e2.printStackTrace();
					return R.string.msgErrorCannotSaveCode;
				}
				
				// The cache is written only after the save succeeds, so a failed save leaves no
				// code cached.
				SettingsStore.getInstance().setReferralCode(newCode);
				
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer resId) {
			// A non-zero value is the error message resource chosen in doInBackground.
			if (resId != 0) {
				String msg = String.format(getString(resId), code);
				app.showToast(getActivity(), msg, Toast.LENGTH_LONG).show();
			}else{
				//Show the referral code on the dialog
				showReferralCode(SettingsStore.getInstance().getReferralCode());
			}
			// The progress bar is hidden and the share button made clickable again on both the
			// success and the error path.
			progressBar.setVisibility(View.INVISIBLE);
			shareButton.setClickable(true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the query. It hides signup and shows share, but blocks
			// share taps until a code exists.
			progressBar.setVisibility(View.VISIBLE);
			signupButton.setVisibility(View.GONE);
			shareButton.setVisibility(View.VISIBLE);
			shareButton.setClickable(false);
		}
	}

	/**
	 * Validates a typed code against local history and the Parse record, then awards its coins.
	 * The fields carry the record, coins and type from doInBackground to onPostExecute.
	 */
	private class RedeemCodeTask extends AsyncTask<String, Void, Integer> {

		private String code;
		private int coins;
		private String type;
		private ParseObject codeRecord;

		@Override
		protected Integer doInBackground(String... args) {
			// The code arrives already trimmed and upper-cased by readCode.
			code = args[0];
			
			//Check not already used
			if (RedeemedCodeStore.getInstance().isRedeemed(code)) {
				AnalyticsTracker.getInstance().logEvent(ReferralCodeDialog.class, "ErrorCodeAlreadyRedeemed");
				return R.string.msgCodeAlreadyRedeemed;
			}
			
			//Check if its the same as your referral code
			String existingReferral = SettingsStore.getInstance().getReferralCode();
			// The own code is compared case-insensitively with the typed one.
			if (existingReferral != null && existingReferral.equalsIgnoreCase(code)){
				AnalyticsTracker.getInstance().logEvent(ReferralCodeDialog.class, "ErrorCannotUseYourOwnReferral");
				return R.string.msgCannotUseOwnCode;
			}
			
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("ReferralCodes");
			query.whereEqualTo("code", code);
			
			try {
				// Any ParseException, not only a missing row, is reported as code not found.
				codeRecord = query.getFirst();
			} catch (ParseException e) {
				e.printStackTrace();
				AnalyticsTracker.getInstance().logEvent(ReferralCodeDialog.class, "ErrorCodeNotFound");
				return R.string.msgCodeNotFound;
			}
			
			// A record with no expires date never expires.
			Date expires = codeRecord.getDate("expires");
			if (expires != null) {
				if (expires.before(new Date())) {
					AnalyticsTracker.getInstance().logEvent(ReferralCodeDialog.class, "ErrorCodeExpired");
					return R.string.msgCodeExpired;
				}
			}
			
			int maxUses = codeRecord.getInt("maxUses");
			// A maxUses of -1 means unlimited. Otherwise a code is rejected once numUses reaches
			// maxUses; for example, 5 of 5 is rejected.
			if (maxUses != -1) {
				int numUses = codeRecord.getInt("numUses");
				if (numUses >= maxUses) {
					AnalyticsTracker.getInstance().logEvent(ReferralCodeDialog.class, "ErrorCodeHitMaxUses");
					return R.string.msgCodeMaxUses;
				}
			}
			
			// A record must carry a type; getString returns null for a missing field and
			// toLowerCase would then throw.
			type = codeRecord.getString("type").toLowerCase();

			coins = codeRecord.getInt("numCoins");

			// Only one referral-type code is accepted. The check looks for the value "referral" in
			// RedeemedCodeStore, which saveCode records after a referral redemption.
			if (type.equalsIgnoreCase("referral") && RedeemedCodeStore.getInstance().containsCodeValue("referral")) {
				AnalyticsTracker.getInstance().logEvent(ReferralCodeDialog.class, "ErrorReferralAlreadyRedeemed");
				return R.string.msgAlreadyRedeemedReferral;
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer resId) {
			// On failure the code is filled into the message and submit is re-enabled so the user
			// can try again.
			if (resId != 0) {
				String msg = String.format(getString(resId), code);
				app.showToast(getActivity(), msg, Toast.LENGTH_LONG).show();
				progressBar.setVisibility(View.INVISIBLE);
				submitButton.setEnabled(true);
			}else{
				Log.d("examplestudio.fenvivik", "Redeem code " + code);
				// The Handler is bound to the UI thread here, so the award callbacks post their
				// view work back through it.
				final Handler handler = new Handler();
				RedeemedCodeStore.getInstance().redeem(code, coins, new CoinManager.AwardCallback(){

					@Override
					public void onSuccess(int total) {
						// Storing the code and type first is what makes later isRedeemed and
						// referral checks reject it.
						RedeemedCodeStore.getInstance().saveCode(code, type);						
						handler.post(new Runnable(){
							public void run(){
								String msg = String.format(getActivity().getResources().getString(R.string.msgRewardCode), code, coins);
								app.showToast(getActivity(), msg, Toast.LENGTH_LONG).show();
								AppUtils.helper.log("examplestudio.fenvivik", msg);

								//Update the ParseObject
								codeRecord.increment("numUses");
								codeRecord.saveInBackground();

								SyncCoordinator.syncReferralCodes(app);

								//Clear progress bar
								progressBar.setVisibility(View.INVISIBLE);
								// Success closes the dialog, so submit is not re-enabled on this
								// path.
								dismiss();

								AnalyticsTracker.getInstance().trackEvent(ReferralCodeDialog.class.getSimpleName(), "CodeRedeemed", code, 1);
							}
						});
					}

					@Override
					public void onError(String message) {
						// On failure the dialog stays open, submit is re-enabled and nothing is
						// stored as redeemed.
						final String msg = app.getString(R.string.msgRewardFailed);
						handler.post(new Runnable(){
							public void run(){
								app.showToast(getActivity(), msg, Toast.LENGTH_SHORT).show();
								progressBar.setVisibility(View.INVISIBLE);
								submitButton.setEnabled(true);
							}
						});
						AnalyticsTracker.getInstance().logEvent(ReferralCodeDialog.class, "ErrorCodeCouldNotBeRedeemed");
						AppUtils.helper.log("examplestudio.fenvivik", "Reward failed: " + message);
					}

				});
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			// one code at a time: the button takes no tap until this one is answered
			submitButton.setEnabled(false);
		}
	}

	/**
	 * Returns the trimmed, upper-cased input, or null after prompting when it is empty. For
	 * example, " ab12 " becomes "AB12".
	 */
	private String readCode() {
		String value = codeInput.getText().toString().trim();
		if (value.isEmpty()) {
			app.showToastResource(getActivity(), R.string.msgEnterACode, Toast.LENGTH_LONG).show();
			codeInput.requestFocus();
			AnalyticsTracker.getInstance().logEvent(ReferralCodeDialog.class, "ErrorCodeNotTyped");
			return null;
		}
		return value.toUpperCase();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 

		// 5 is the request code the signup button uses to launch login. A cancelled login only
		// shows a toast.
		if (requestCode == 5){
			if (resultCode == Activity.RESULT_OK){
				//Immediately create a referral code
				app.onLoggedInReward(getActivity());
				new CreateReferralCodeTask().execute();
			}else if(resultCode == Activity.RESULT_CANCELED){
				app.showToastResource(getActivity(), R.string.msgNotLoggedInError, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the hosting activity's Application to be FenviVikApplication.
		this.app = (FenviVikApplication)getActivity().getApplication();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomTheme_Dialog_Wide);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_enter_code, null);
		codeInput = view.findViewById(R.id.editCode);
		progressBar = view.findViewById(R.id.progressBar);
		submitButton = view.findViewById(R.id.btnOK);
		shareCodeText = view.findViewById(R.id.txtShareReferralCode);
		referralCodeText = view.findViewById(R.id.txtReferralCode);
		signupButton = view.findViewById(R.id.btnSignup);
		shareButton = view.findViewById(R.id.btnShareReferralCode);
		shareButton.setText(String.format(getString(R.string.btnShareReferralCode), getString(R.string.app_name)));
		
		shareCodeText.setText(String.format(getString(R.string.txtShareReferralCode), getString(R.string.app_name), RemoteSettings.instance.getSettingInt("app_referral_value", 100)));
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String code = readCode();
				if (code == null) {
					return;
				}
				new RedeemCodeTask().execute(code);
			}
		});
		
		signupButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ParseLoginBuilder builder = new ParseLoginBuilder(getActivity());
				startActivityForResult(builder.build(), 5);
			}
			
		});
		
		// Tapping the shown code does the same as the share button.
		referralCodeText.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				app.shareApp(getActivity());
			}
			
		});

		shareButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				app.shareApp(getActivity());
			}
			
		});
		
		// A cached code is shown straight away, with no server query.
		String existingCode = SettingsStore.getInstance().getReferralCode();
		if (existingCode != null){
			shareButton.setVisibility(View.VISIBLE);
			showReferralCode(existingCode);
		}else{
			if (ParseUser.getCurrentUser() != null){
				//Logged in already, generate a code
				new CreateReferralCodeTask().execute();
			}else{
				//Require login
				signupButton.setVisibility(View.VISIBLE);
			}
		}
		
		builder.setView(view);
		
		return builder.create();
	}

	/**
	 * Fills the code into the formatted string and makes the view visible. It is used for both
	 * cached and newly fetched codes.
	 */
	private void showReferralCode(String code) {
		referralCodeText.setText(String.format(getString(R.string.txtReferralCode), code));
		referralCodeText.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.getInstance().trackScreenView(ReferralCodeDialog.class);
	}

}
