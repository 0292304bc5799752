/*
 * Wraps two private SharedPreferences files. "TRUTH_OR_DARE" holds counters, version and referral
 * values and the user's filter and general settings; "DATES_PLAYED" holds one timestamp per day
 * the app was played. A single eagerly created instance is shared, and setContext must be called
 * before any other method because each one reads this.context. The load methods copy stored
 * values, with defaults, into fields of the FenviVikApplication, and the save methods write those
 * same fields back under the same keys. Database upgrade state is tracked by setDbUpgrade, which
 * records old and new versions and clears the populated flag, followed later by markDbPopulated.
 */
package com.melnobex.library.fenvivik.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.melnobex.library.fenvivik.FenviVikApplication;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

public class SettingsStore {

	/**
	 * Created at class load; it uses whatever context setContext last stored.
	 */
	private static SettingsStore instance = new SettingsStore();
	private Context context;
	
	public static SettingsStore getInstance(){
		return instance;
	}
	
	private SettingsStore(){
		
	}
	/**
	 * Relies on getPlayedDates sorting ascending, so the last element is the latest; returns null
	 * when nothing is recorded.
	 */
	private Date getLastPlayedDate(){
		Date[] dates = getPlayedDates();
		if(dates.length > 0){
			return dates[dates.length - 1];
		}
		return null;
	}
	
	@SuppressWarnings("deprecation")
	private boolean isDifferentDay(Date lastPlayDate, Date currentDate){
		if((lastPlayDate == null) || (currentDate == null)){
			return true;
		}
		if(lastPlayDate.getYear() != currentDate.getYear()){
			return true;
		}
		if(lastPlayDate.getMonth() != currentDate.getMonth()){
			return true;
		}
		if(lastPlayDate.getDate() != currentDate.getDate()){
			return true;
		}
		return false;
	}
	public int incrementNumChallengesPlayed(){
		SharedPreferences sharedPref = this.context.getSharedPreferences(
				"TRUTH_OR_DARE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// Reading and writing are separate steps, so two calls racing each other can both store
		// the same count.
		int numPlayed = getNumChallengesPlayed() + 1;
		editor.putInt("NUM_CHALLENGES_PLAYED", numPlayed);
		// apply writes to disk in the background, but the in-memory value updates at once, so a
		// following getNumChallengesPlayed sees it.
		editor.apply();
		return numPlayed;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void saveVersionCode(){
		SharedPreferences sharedPref = this.context.getSharedPreferences(
				"TRUTH_OR_DARE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// Stores the constant 79, not a value passed in; getVersionCode returns it afterward.
		editor.putInt("VERSION_CODE", 79);
		editor.apply();
	}
	
	public String getDbVersionHistory(){
		SharedPreferences sharedPref = this.context.getSharedPreferences(
				"TRUTH_OR_DARE", Context.MODE_PRIVATE);
		// Comma-separated list built by markDbPopulated; null until that method first runs.
		return sharedPref.getString("DB_VERSION_HISTORY",null);
	}
	
	public Date[] getPlayedDates(){
		SharedPreferences sharedPref = this.context.getSharedPreferences(
				"DATES_PLAYED", Context.MODE_PRIVATE);
		Map<String,?> dates = sharedPref.getAll();
		Date[] dateList = new Date[dates.size()];
		int i = 0;
		// Every value in this file is taken to be a long millisecond time, as recordPlayDate
		// stores; the keys are ignored.
		for(Object obj : dates.values()){
			long time = (long) obj;
			dateList[i++] = new Date(time);
		}
		// Sorting puts the dates oldest first.
		Arrays.sort(dateList);
		return dateList;
	}
	
	public int getVersionCode(){
		SharedPreferences sharedPref = this.context.getSharedPreferences(
				"TRUTH_OR_DARE", Context.MODE_PRIVATE);
		return sharedPref.getInt("VERSION_CODE", 0);
	}
	
	public int getNewDbVersion(){
		SharedPreferences sharedPref = this.context.getSharedPreferences(
				"TRUTH_OR_DARE", Context.MODE_PRIVATE);
		// Defaults to 1 when no upgrade has been recorded, unlike OLD_DB_VERSION, which defaults
		// to 0.
		return sharedPref.getInt("NEW_DB_VERSION", 1);
	}
	
	public int getNumChallengesPlayed(){
		SharedPreferences sharedPref = this.context.getSharedPreferences(
				"TRUTH_OR_DARE", Context.MODE_PRIVATE);
		return sharedPref.getInt("NUM_CHALLENGES_PLAYED", 0);
	}
	
	public int getOldDbVersion(){
		SharedPreferences sharedPref = this.context.getSharedPreferences(
				"TRUTH_OR_DARE", Context.MODE_PRIVATE);
		return sharedPref.getInt("OLD_DB_VERSION", 0);
	}
	
	public String getReferralCode(){
		SharedPreferences sharedPref = this.context.getSharedPreferences(
				"TRUTH_OR_DARE", Context.MODE_PRIVATE);
		// The key is spelled "REFERALL_CODE" and must match the one in setReferralCode.
		return sharedPref.getString("REFERALL_CODE", null);
	}
	
	public int getAppVersionCode(){
		SharedPreferences sharedPref = this.context.getSharedPreferences(
				"TRUTH_OR_DARE", Context.MODE_PRIVATE);
		return sharedPref.getInt("APP_VERSION_CODE", 0);
	}
	
	public boolean isDbPopulated(){
		SharedPreferences sharedPref = this.context.getSharedPreferences(
				"TRUTH_OR_DARE", Context.MODE_PRIVATE);
		return sharedPref.getBoolean("DB_IS_POPULATED", false);
	}

	/*
	===========GLOBAL SETTINGS===========
	 */
	public void loadFilterSettings() {
		SharedPreferences sharedPref = this.context.getSharedPreferences(
				"TRUTH_OR_DARE", Context.MODE_PRIVATE);
		// The context's application must be a FenviVikApplication, or the cast throws.
		FenviVikApplication app = (FenviVikApplication) this.context.getApplicationContext();

		app.filterBuiltIn = sharedPref.getBoolean("FILTERS_BUILT_IN",true);
		app.filterMine = sharedPref.getBoolean("FILTERS_MINE",true);
		app.filterPurchased = sharedPref.getBoolean("FILTERS_PURCHASED",true);
		app.filterActive = sharedPref.getBoolean("FILTERS_ACTIVE",true);
		// These defaults are what a fresh install starts with, for example a dirtiness range of 1
		// to 3 and only active challenges shown.
		app.filterInactive = sharedPref.getBoolean("FILTERS_INACTIVE",false);
		app.filterMinDirtiness = sharedPref.getInt("FILTERS_MIN_DIRTINESS",1);
		app.filterMaxDirtiness = sharedPref.getInt("FILTERS_MAX_DIRTINESS",3);
		app.filterAnyGender = sharedPref.getBoolean("FILTERS_ANY_GENDER",true);
		app.filterMale = sharedPref.getBoolean("FILTERS_MALE",false);
		app.filterFemale = sharedPref.getBoolean("FILTERS_FEMALE",false);
		app.filterStraight = sharedPref.getBoolean("FILTERS_STRAIGHT",true);
		app.filterGay = sharedPref.getBoolean("FILTERS_GAY",false);
		app.filterBi = sharedPref.getBoolean("FILTERS_BI", false);
	}

	public void loadGeneralSettings(){
		SharedPreferences sharedPref = this.context.getSharedPreferences(
				"TRUTH_OR_DARE", Context.MODE_PRIVATE);

		FenviVikApplication app = (FenviVikApplication) this.context.getApplicationContext();

		app.isSoundEnabled = sharedPref.getBoolean("KEY_SOUND",true);
		app.isRandomTurns = sharedPref.getBoolean("RANDOM_TURNS", true);
		// The key "MY_CHALLENGES_ONY" is used as spelled by both load and save and must stay the
		// same in both.
		app.isMyChallengesOnly = sharedPref.getBoolean("MY_CHALLENGES_ONY", false);
		app.allowDareChanges = sharedPref.getBoolean("ALLOW_DARE_CHANGES", true);
		app.isKeepingScore = sharedPref.getBoolean("IS_KEEPING_SCORE", false);
		app.isSpinBottle = sharedPref.getBoolean("IS_SPIN_BOTTLE",false);
		app.enableClean = sharedPref.getBoolean("ENABLE_CLEAN",true);
		// With no stored value, the dirty level defaults to the application's isAppDirty.
		app.enableDirty = sharedPref.getBoolean("ENABLE_DIRTY",app.isAppDirty);
		app.enableSuperDirty = sharedPref.getBoolean("ENABLE_SUPER_DIRTY",false);
		app.gameMode = sharedPref.getInt("MODE1",0);
		app.numDaresPerLevel = sharedPref.getInt("NUM_DARES_PER_LEVEL",5);
		app.autoTruthThreshold = sharedPref.getInt("AUTO_TRUTH_THRESHOLD",6);
		app.isPushEnabled = sharedPref.getBoolean("IS_PUSH_ENABLED",true);
		app.isSpeakingEnabled = sharedPref.getBoolean("IS_SPEAKING_ENABLED",false);
		// Called once every field is loaded, just as saveGeneralSettings calls it after writing.
		app.updateModeIndex();
	}
	/**
	 * Must write the same keys that loadFilterSettings reads, or saved values are lost on the next
	 * load.
	 */
	public void saveFilterSettings(){
		SharedPreferences sharedPref = this.context.getSharedPreferences(
				"TRUTH_OR_DARE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		FenviVikApplication app = (FenviVikApplication) this.context.getApplicationContext();
		editor.putBoolean("FILTERS_BUILT_IN", app.filterBuiltIn);
		editor.putBoolean("FILTERS_MINE", app.filterMine);
		editor.putBoolean("FILTERS_PURCHASED", app.filterPurchased);
		editor.putBoolean("FILTERS_ACTIVE", app.filterActive);
		editor.putBoolean("FILTERS_INACTIVE", app.filterInactive);
		editor.putInt("FILTERS_MIN_DIRTINESS", app.filterMinDirtiness);
		editor.putInt("FILTERS_MAX_DIRTINESS", app.filterMaxDirtiness);
		editor.putBoolean("FILTERS_ANY_GENDER", app.filterAnyGender);
		editor.putBoolean("FILTERS_MALE", app.filterMale);
		editor.putBoolean("FILTERS_FEMALE", app.filterFemale);
		editor.putBoolean("FILTERS_STRAIGHT", app.filterStraight);
		editor.putBoolean("FILTERS_GAY", app.filterGay);
		editor.putBoolean("FILTERS_BI",app.filterBi);
		editor.apply();
	}

	public void saveGeneralSettings(){

		SharedPreferences sharedPref = this.context.getSharedPreferences(
				"TRUTH_OR_DARE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		FenviVikApplication app = (FenviVikApplication) this.context.getApplicationContext();

		editor.putBoolean("KEY_SOUND", app.isSoundEnabled);
		editor.putBoolean("RANDOM_TURNS", app.isRandomTurns);
		editor.putBoolean("MY_CHALLENGES_ONY", app.isMyChallengesOnly);
		editor.putBoolean("ALLOW_DARE_CHANGES", app.allowDareChanges);
		editor.putBoolean("IS_KEEPING_SCORE", app.isKeepingScore);
		editor.putBoolean("IS_SPIN_BOTTLE", app.isSpinBottle);
		editor.putBoolean("ENABLE_CLEAN", app.enableClean);
		editor.putBoolean("ENABLE_DIRTY", app.enableDirty);
		editor.putBoolean("ENABLE_SUPER_DIRTY", app.enableSuperDirty);
		editor.putInt("MODE1", app.gameMode);
		editor.putInt("NUM_DARES_PER_LEVEL", app.numDaresPerLevel);
		editor.putInt("AUTO_TRUTH_THRESHOLD", app.autoTruthThreshold);
		editor.putBoolean("IS_PUSH_ENABLED", app.isPushEnabled);
		editor.putBoolean("IS_SPEAKING_ENABLED", app.isSpeakingEnabled);
		editor.apply();
		app.updateModeIndex();
	}

	public void setAppVersionCode(int appVersionCode){
		SharedPreferences sharedPref = this.context.getSharedPreferences(
				"TRUTH_OR_DARE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("APP_VERSION_CODE", appVersionCode);
		editor.apply();
	}
	
	public void markDbPopulated(){
		// Example: with no history, OLD_DB_VERSION 3 and NEW_DB_VERSION 4 give "3,4"; a later
		// upgrade to 5 gives "3,4,5".
		String versionHistory = getDbVersionHistory();
		if(versionHistory == null){
			versionHistory = getOldDbVersion()+"";
		}
		versionHistory += ","+getNewDbVersion();
		SharedPreferences sharedPref = this.context.getSharedPreferences(
				"TRUTH_OR_DARE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("DB_IS_POPULATED", true);
		editor.putString("DB_VERSION_HISTORY", versionHistory);
		editor.apply();
	}
	
	public boolean recordPlayDate(){
		Date lastDate = getLastPlayedDate();
		Date currentDate = new Date();
		// At most one date is stored per local day through this method; a second call on the same
		// day returns false and writes nothing.
		if (!isDifferentDay(lastDate,currentDate)){
			return false;
		}
		SharedPreferences sharedPref = this.context.getSharedPreferences(
				"DATES_PLAYED", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// Keyed by the date's string form, which includes the time of day; only the values are
		// read back.
		editor.putLong(currentDate.toString(), currentDate.getTime());
		editor.apply();
		return true;

	}
	
	public void setReferralCode(String referallCode){
		SharedPreferences sharedPref = this.context.getSharedPreferences(
				"TRUTH_OR_DARE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("REFERALL_CODE", referallCode);
		editor.apply();
	}
	
	/**
	 * Clears the populated flag so that isDbPopulated reports the upgrade as unfinished;
	 * markDbPopulated later sets it again and appends the new version to the history.
	 */
	public void setDbUpgrade(int from, int to){
		SharedPreferences sharedPref = this.context.getSharedPreferences(
				"TRUTH_OR_DARE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("DB_IS_POPULATED", false);
		editor.putInt("OLD_DB_VERSION", from);
		editor.putInt("NEW_DB_VERSION", to);
		editor.apply();
	}
}
