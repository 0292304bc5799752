package com.melnobex.library.fenvivik;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import app.fenvivik.GameProgress;
import app.fenvivik.SoundManager;
import app.fenvivik.SurveyManager;
import app.analytics.tracking.AnalyticsTracker;

import com.melnobex.library.fenvivik.sync.SettingsStore;
import com.melnobex.library.fenvivik.sync.SyncCoordinator;
import com.melnobex.truthordarepg.R;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;
import com.utils.goods.GoodsStore;
import com.utils.goods.ItemManager;
import com.utils.goods.RedeemedCodeStore;
import com.utils.utils.AppUtils;
import com.utils.utils.PrefStore;
import com.utils.utils.RemoteSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

/**
 * App-wide state: build flags, settings, TTS engine state and the challenge
 * database. It is filled in by onCreate and initializeServices.
 */
public class FenviVikApplication extends Application {
	/**
	 * Presets are indexed by modeIndex. updateModeIndex only ever assigns 0 to 6, which matches
	 * the seven entries here.
	 */
	private IntSequence[]		modePresets = {
		new IntSequence(new int[] { 1, 2, 3, 4, 5 }),
		new IntSequence(new int[] { 6 }),
		new IntSequence(new int[] { 4, 5 }),
		new IntSequence(new int[] { 4, 5, 6 }),
		new IntSequence(new int[] { 1, 2, 3 }),
		new IntSequence(new int[] { 1, 2, 3, 6 }),
		new IntSequence(new int[] { 1, 2, 3, 4, 5, 6 }),
	};
	
	public int					modeIndex;
	
	public boolean				isReady;
	
	private boolean				servicesInitialized;

	public int					minPartners;
	
	public boolean				filterAnyGender;
	public boolean				filterMale;
	
	public boolean				filterGay;
	public boolean				filterBi;
	
	public boolean				isAppPro;
	public boolean				isAppDirty;
	public boolean				isAppGay;
	
	public boolean				isMyChallengesOnly;
	public boolean				isRandomTurns;
	public boolean				isSoundEnabled;
	public boolean				enableDirty;
	public boolean				allowDareChanges;
	public boolean				isKeepingScore;
	public boolean				enableSuperDirty;
	public boolean				enableClean;
	public boolean				isSpinBottle;
	public int					gameMode;
	public boolean				isPushEnabled;
	public int					numDaresPerLevel;
	public boolean				isSpeakingEnabled;
	public int					autoTruthThreshold;
	public boolean				filterBuiltIn;
	public boolean				filterMine;
	public boolean				filterPurchased;
	public boolean				filterActive;
	public boolean				filterInactive;
	
	public int					filterMinDirtiness;
	public int					filterMaxDirtiness;
	
	public boolean				filterFemale;
	public boolean				filterStraight;
	
	public boolean				mergeLegacyUsage;
	public boolean				legacyUsageMerged;

	public TtsHelper.TtsStatus ttsState = TtsHelper.TtsStatus.IS_NOT_INIT;
	public TextToSpeech			tts;
	
	public ChallengeDatabase	database;
	
	static {
		new ArrayList<>(Arrays.asList(
		  "email",
		  "user_birthday"
		));
	}
	
	public FenviVikApplication() {
		servicesInitialized = false;
		isReady = false;
	}
	
	/**
	 * modeIndex is public, so any value outside 0 to 6 assigned elsewhere makes this throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public IntSequence currentPreset() {
		return modePresets[modeIndex];
	}
	
	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex must be installed here, before any class from a secondary dex is loaded.
		MultiDex.install(this);
	}
	
	/**
	 * Ads are hidden in the pro build or once the turn-off-ads item is purchased.
	 */
	public boolean shouldShowAds() {
		if (isAppPro)
			return false;
		else if (GoodsStore.instance.isPurchased("com.melnobex.fenvivik.turn_off_ads"))
			return false;
		return true;
	}
	
	/**
	 * Each block runs once and can be called again. It returns false only when the database fails
	 * to open; database is then reset to null so the next call retries.
	 */
	public boolean initializeServices(Activity activity) {
		if (database == null) {
			database = new ChallengeDatabase(this);
			int version;
			try {
				version = database.openDatabase();
			} catch(Exception e) {
				database = null;
				return false;
			}
			
			// When openDatabase returns 2, the previous and new database versions are recorded in
			// settings.
			if (version == 2)
				SettingsStore.getInstance().setDbUpgrade(database.previousVersion, database.version);
		}
		
		if (!RemoteSettings.instance.isInitialized()) {
			RemoteSettings.instance.init(this, getPackageName());
			RemoteSettings.instance.loadCached();
		}
		
		// Questions load only once the database is open and settings mark it as populated.
		// Otherwise the store stays empty and a later call checks again.
		if (QuestionStore.INSTANCE.isEmpty() && database != null) {
			if (SettingsStore.getInstance().isDbPopulated())
				QuestionStore.INSTANCE.load();
		}
		
		// servicesInitialized limits the Tapjoy connect, the installation update and the version
		// save to once per process.
		if (!servicesInitialized) {
			Hashtable<String, String> tjCfg = new Hashtable<>();
			Tapjoy.connect(getApplicationContext(), getString(R.string.tapjoy_id), tjCfg, new TJConnectListener() {
				@Override
				public void onConnectSuccess() {
				}
	
				@Override
				public void onConnectFailure() {
				}
			});
			
			// Failures while updating the installation are only printed, so they never stop
			// initialization.
			try {
				// Track this run
				ParseInstallation pi = ParseInstallation.getCurrentInstallation();
				pi.put("language", getResources().getString(R.string.language));
				pi.put("versionCode", String.valueOf(AppUtils.helper.getVersionCode(this)));
				pi.put("package", getPackageName());
				pi.put("lastRun", new Date());
				pi.saveInBackground();
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			// Handle update
			int currVersionCode = AppUtils.helper.getVersionCode(this);
			if (SettingsStore.getInstance().getAppVersionCode() != currVersionCode) {
				SettingsStore.getInstance().setAppVersionCode(currVersionCode);
			}
			servicesInitialized = true;
		}
		return true;
	}
	
	// 0: registration completed, 1: registration required, 2: not required
	public int getRegistrationState() {
		int registeredVersionCode = SettingsStore.getInstance().getVersionCode();
		if (registeredVersionCode > 0)
			return (registeredVersionCode == 79) ? 0 : 1;
		else
			return 2;
	}
	
	/**
	 * Resets only when the stored code is positive and below 79. Example: a stored 60 logs out any
	 * Parse user, saves the version code and returns true; a stored 0 or 79 returns false.
	 */
	public boolean resetAccount() {
		int registeredVersionCode = SettingsStore.getInstance().getVersionCode();
		if (registeredVersionCode > 0 && registeredVersionCode < 79) {
			if (ParseUser.getCurrentUser() != null)
				ParseUser.logOutInBackground();
			
			SettingsStore.getInstance().saveVersionCode();
			return true;
		}
		return false;
	}
	
	public Toast showToastResource(Activity activity, int resId, int duration) {
		return showToast(activity, activity.getResources().getString(resId), duration);
	}
	
	public Toast showToast(Activity activity, String message, int duration) {
		LayoutInflater inflater = activity.getLayoutInflater();

		View layout = inflater.inflate(R.layout.toast, (ViewGroup) activity.findViewById(R.id.toast_layout_root));

		TextView text = (TextView) layout.findViewById(R.id.txtMessage);
		text.setText(message);

		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(duration);
		toast.setView(layout);

		// The toast is returned without being shown; callers must call show().
		return toast;
	}
	
	public void onLoggedInReward(Activity activity) {
		ParseUser currentUser = ParseUser.getCurrentUser();
		if (currentUser != null) {
			// Set default ACL
			currentUser.setACL(new ParseACL(currentUser));
			currentUser.saveEventually();
		}
		SyncCoordinator.resyncAll(this);

		RewardNotifier.getInstance().showReward(activity, "reward_logged_in_parse", R.string.rewardLoggedIn);
	}
	
	/**
	 * Maps the three enabled dirtiness levels to a preset. Example: all three on gives 6, the
	 * preset {1..6}. Clean and dirty without super dirty gives 0, the preset {1..5}.
	 */
	public void updateModeIndex() {
		// Initialize mode
		if (!enableClean && !enableDirty && !enableSuperDirty)
			modeIndex = 0;
		else if (!enableClean && !enableDirty && enableSuperDirty)
			modeIndex = 1;
		else if (!enableClean && enableDirty && !enableSuperDirty)
			modeIndex = 2;
		else if (!enableClean && enableDirty && enableSuperDirty)
			modeIndex = 3;
		else if (enableClean && !enableDirty && !enableSuperDirty)
			modeIndex = 4;
		else if (enableClean && !enableDirty && enableSuperDirty)
			modeIndex = 5;
		else if (enableClean && enableDirty && !enableSuperDirty)
			modeIndex = 0;
		else if (enableClean && enableDirty && enableSuperDirty)
			modeIndex = 6;
		else
			modeIndex = 0;
	}
	
	public void shareApp(Activity activity) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		String subject = getResources().getString(R.string.shareAppSubject);
		subject = subject.replace("*", getResources().getString(R.string.app_name));
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		String body = getResources().getString(R.string.shareAppBody);
		// A remote "app_link" setting takes precedence over the bundled link resource.
		String link = RemoteSettings.instance.getSettingOrResource("app_link", R.string.shareAppLinkUri);
		body = body.replace("*", link);
		String referralCode = SettingsStore.getInstance().getReferralCode();
		// The referral sentence is appended only when a code exists.
		if (referralCode != null)
			body = body + " " + String.format(getString(R.string.shareAppBodyReferralCode), referralCode);
		shareIntent.putExtra(Intent.EXTRA_TEXT, body);
		shareIntent.setType("text/plain");
		activity.startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.chooserShareApp)));
		AnalyticsTracker.getInstance().track(activity, "ShareAppBtnPressed");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// These singletons receive the application before the load calls further down.
		SettingsStore.getInstance().setContext(this);
		SoundManager.instance.setApplication(this);
		QuestionStore.INSTANCE.setApplication(this);
		GoodsStore.init(this);
		SurveyManager.instance.setApplication(this);
		
		// Any nonzero integer resource counts as true.
		isAppPro = getResources().getInteger(R.integer.isAppPro) == 0 ? false : true;
		isAppDirty = getResources().getInteger(R.integer.isAppDirty) == 0 ? false : true;
		isAppGay = getResources().getInteger(R.integer.isAppGay) == 0 ? false : true;
		minPartners = getResources().getInteger(R.integer.minNumPartners);
		
		SettingsStore.getInstance().loadGeneralSettings();
		SoundManager.instance.loadSounds();

		AnalyticsTracker.init(this);
		// Initialize Parse
		try {
			Parse.initialize(new Parse.Configuration.Builder(getApplicationContext())
				.applicationId(getString(R.string.parse_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url))
				.build());
		} catch(Throwable t) {
			t.printStackTrace();
			AppUtils.helper.log("studio.fenvivik", "Unable to initialize Parse");
		}

		// Initialize goods manager
		GoodsStore.init(this);
		ItemManager.init(this);
		RewardNotifier.getInstance().setApp(this);
		
		// Initialize for tracking redeemed codes
		RedeemedCodeStore.init(this);
		
		PrefStore.getInstance().init(this, "KeyValuePairs");
		
		GameProgress.instance.setApplication(this);
	}
	
	@Override
	public void onTerminate() {
		// Android calls onTerminate only in emulated processes, so devices may never run this
		// cleanup.
		SoundManager.instance.release();
		
		if (tts != null)
			tts.shutdown();
		
		// No helper when initializeServices never ran or could not open the database.
		if (database != null)
			database.close2();
		database = null;
		super.onTerminate();
	}
}
