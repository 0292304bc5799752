/*
 * Shows tip overlays one after another for each screen. A counter in PrefStore, keyed by the
 * screen name and starting at 0, picks which overlay view to reveal and which analytics event to
 * log; unknown names and counters past the last step show nothing. Tapping a shown overlay hides
 * it, saves its counter plus one and calls showOverlayForScreen again, so the next tip for that
 * screen appears at once, or the callback's onNotShown fires when none is left.
 */
package app.fenvivik;

import android.view.View;

import app.analytics.tracking.AnalyticsTracker;

import com.melnobex.truthordarepg.R;
import com.utils.utils.PrefStore;

/**
 * A singleton that shows overlay tips based on a condition determined by {@link #showOverlayForScreen}.
 */
public class OverlayManager {

  /**
   * Created eagerly when the class loads; the private constructor leaves this as the only
   * instance.
   */
  private static OverlayManager sInstance = new OverlayManager();

  private OverlayManager() {
  }

  public static OverlayManager getInstance() {
    return sInstance;
  }

  public boolean showOverlayIfNeeded(View overlayContainer, String activityName) {
    return showOverlayForScreen(overlayContainer, activityName, null);
  }

  public boolean showOverlayForScreen(final View overlayContainer, final String activityName,
                                      final OverlayCallback callback) {
    PrefStore prefStore = PrefStore.getInstance();
    // The default 0 means a screen never seen before starts at its first tip.
    int overlayNum = prefStore.getInt(activityName, 0);

    int showId = -1;
    if (activityName.equals("FenviVik")) {
      // On the main screen, steps 0, 1, 3 and 4 each show a tip; step 2 shows nothing on this call
      // but saves 3, so the next call shows step 3, and 5 or more shows nothing.
      if (overlayNum == 0) {
        AnalyticsTracker.getInstance().logEvent(activityName, "OverlayGrabFriendsDisplayed");
        showId = R.id.overlay_main_grab_friends;
      } else if (overlayNum == 1) {
        AnalyticsTracker.getInstance().logEvent(activityName, "OverlayPressGoDisplayed");
        showId = R.id.overlay_main_press_go_layout;
      } else if (overlayNum == 2) {
        // increment overlay
        prefStore.putInt(activityName, ++overlayNum);
      } else if (overlayNum == 3) {
        AnalyticsTracker.getInstance().logEvent(activityName, "OverlayAddDaresDisplayed");
        showId = R.id.overlay_main_add_your_own_layout;
      } else if (overlayNum == 4) {
        AnalyticsTracker.getInstance().logEvent(activityName, "OverlayMenuDisplayed");
        showId = R.id.overlay_main_menu_layout;
      }
    } else if (activityName.equals("PickFenviVik")) {
      if (overlayNum == 0) {
        AnalyticsTracker.getInstance().logEvent(activityName, "OverlaySetDirtinessDisplayed");
        showId = R.id.overlay_picktrueordare_layout;
      }
    } else if (activityName.equals("ShowChallenge")) {
      if (overlayNum == 0) {
        AnalyticsTracker.getInstance().logEvent(activityName, "OverlayDoChallengeDisplayed");
        showId = R.id.overlay_show_challenge_layout;
      }
    } else if (activityName.equals("ScorePerformance")) {
      if (overlayNum == 0) {
        AnalyticsTracker.getInstance().logEvent(activityName, "OverlayScorePlayerDisplayed");
        showId = R.id.overlay_scorePerformance_layout;
      } else if (overlayNum == 1) {
        AnalyticsTracker.getInstance().logEvent(activityName, "OverlayStoreDisplayed");
        showId = R.id.overlay_scorePerformance_layout2;
      }
    } else if (activityName.equals("Scoreboard")) {
      if (overlayNum == 0) {
        AnalyticsTracker.getInstance().logEvent(activityName, "OverlayRoundsDisplayed");
        showId = R.id.overlay_scoreboard_layout;
      }
    } else if (activityName.equals("ViralPopup")) {
      if (overlayNum == 0) {
        AnalyticsTracker.getInstance().logEvent(activityName, "OverlayReferFriendsDisplayed");
        showId = R.id.overlay_viralpopup_layout;
      }
    }

    boolean shown;
    // -1 marks that no overlay matched the screen and step.
    if (showId == -1) {
      shown = false;
      if (callback != null) {
        callback.onNotShown();
      }
    } else {
      shown = true;
      // The click listener is set before onShown fires, so the callback sees a visible, tappable
      // overlay.
      showOverlay(overlayContainer, overlayNum, showId, activityName, callback);
      if (callback != null) {
        callback.onShown();
      }
    }
    return shown;
  }

  private void showOverlay(final View rootView, final int overlayNum, int overlayId, final String activityName,
                           final OverlayCallback callback) {
    // The overlay must be inside rootView, since the result is used without a null check.
    final View overlay = rootView.findViewById(overlayId);
    overlay.setVisibility(View.VISIBLE);
    overlay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        overlay.setVisibility(View.GONE);
        // overlayNum is the step captured when this overlay was shown, so each tap moves the saved
        // counter exactly one step past it.
        PrefStore.getInstance().putInt(activityName, overlayNum + 1);
        // The same callback is passed on, so a chain of taps can produce several onShown calls
        // followed by one onNotShown.
        showOverlayForScreen(rootView, activityName, callback);
      }
    });
  }

  /**
   * onShown fires each time an overlay becomes visible and onNotShown when a call finds nothing to
   * show.
   */
  public interface OverlayCallback {
    void onNotShown();

    void onShown();
  }
}
