/*
 * Decides when to show a remotely versioned survey and whether the user counts as
 * premium-eligible. shouldShowSurvey compares the survey version from RemoteSettings with the last
 * one stored in the SurveyHelper preferences; markSurveyShown stores the current remote version,
 * so the survey stays hidden until the remote number rises. Eligibility checks purchased goods,
 * user-made challenges, modified challenges and an older database version in that order, stopping
 * at the first hit. setApplication must run before any other call.
 */
package app.fenvivik;

import android.content.Context;
import android.content.SharedPreferences;

import com.melnobex.library.fenvivik.DareChallenge;
import com.melnobex.library.fenvivik.DefaultChallenge;
import com.melnobex.library.fenvivik.FenviVikApplication;
import com.melnobex.library.fenvivik.sync.SettingsStore;
import com.utils.goods.GoodsStore;
import com.utils.utils.RemoteSettings;

public class SurveyManager {

  /**
   * The private constructor leaves this public static field as the only instance.
   */
  public static SurveyManager instance = new SurveyManager();
  private FenviVikApplication application;

  private SurveyManager() {
  }

  public void setApplication(FenviVikApplication application) {
    this.application = application;
  }

  public boolean shouldShowSurvey() {
    // Show the survey when the remote survey version is newer than the one last shown.
    int currentSurveyVersion = application.getSharedPreferences("SurveyHelper", Context.MODE_PRIVATE)
        .getInt("SurveyVersionCode", 0);

    String surveyVersion = RemoteSettings.instance.getSetting("survey_version_code");
    int activeSurveyVersion;
    try {
      // A missing or non-numeric setting counts as 0, which never beats the stored default of 0;
      // remote 3 against stored 2 shows the survey, against stored 3 it does not.
      activeSurveyVersion = Integer.valueOf(surveyVersion);
    } catch (NumberFormatException e) {
      activeSurveyVersion = 0;
    }

    return activeSurveyVersion > currentSurveyVersion;
  }

  public boolean isEligibleForPremium() {
    // return true if the user owns goods, has stored or pending truths and dares, or had an older database
    boolean isPremiumEligible;
    // Any purchased good makes the user eligible without touching the database.
    boolean hasGoods = GoodsStore.instance.getPurchasedGoods().length > 0;
    if (hasGoods) {
      isPremiumEligible = true;
    } else {
      // Counts are taken for a default DefaultChallenge and a default DareChallenge; either count
      // above zero is enough.
      int numTruthQuestions = application.database.countUserChallenges(DefaultChallenge.createDefault());
      int numDareChallenges = application.database.countUserChallenges(DareChallenge.createDefault());
      if (numTruthQuestions > 0 || numDareChallenges > 0) {
        isPremiumEligible = true;
      } else {
        // Reached only when both user counts are zero.
        int numTruthPending = application.database.countModifiedChallenges(DefaultChallenge.createDefault());
        int numDarePending = application.database.countModifiedChallenges(DareChallenge.createDefault());

        if (numTruthPending > 0 || numDarePending > 0) {
          isPremiumEligible = true;
        } else {
          int oldDbVersion = SettingsStore.getInstance().getOldDbVersion();
          // Any positive stored version counts; 0 or less leaves the user ineligible.
          isPremiumEligible = oldDbVersion > 0;
        }
      }
    }

    return isPremiumEligible;
  }

  public void markSurveyShown() {
    SharedPreferences.Editor editor = application.getSharedPreferences("SurveyHelper", Context.MODE_PRIVATE).edit();
    String surveyVersion = RemoteSettings.instance.getSetting("survey_version_code");
    int activeSurveyVersion;
    try {
      activeSurveyVersion = Integer.valueOf(surveyVersion);
    } catch (NumberFormatException e) {
      activeSurveyVersion = 0;
    }
    // Stores 0 when the setting is missing or non-numeric; commit writes at once on the calling
    // thread.
    editor.putInt("SurveyVersionCode", activeSurveyVersion).commit();
  }
}
