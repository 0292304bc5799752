/*
 * Runs one game as a state machine over PlayState. advanceState acts on the current state: it
 * either picks the next state, or puts a fragment in fragment_container and parks in a *Displaying
 * state. Each fragment reports back through fragmentListener with an integer result code, which
 * transitionTo maps to the next state and runs on. GameProgress tracks round progress, and
 * app.isKeepingScore decides whether the scoring and continue-prompt states are visited.
 * onSaveInstanceState stores the fragment tag, fragmentArgs and the state ordinal, and onCreate
 * reads them back and resumes the machine.
 */
package com.melnobex.library.fenvivik;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.analytics.tracking.AnalyticsTracker;
import app.fenvivik.GameProgress;
import app.fenvivik.SoundManager;
import com.melnobex.truthordarepg.R;

public class ActivityGamePlay extends BaseActivity {
    /**
     * Current machine position. When it holds a *Displaying or ChallengeDisplaying state, the
     * machine is idle until a fragment result arrives.
     */
    private PlayState state;
    private BaseFragment currentFragment, savedFragment;
    /**
     * Bundle from the latest fragment result. Later states read their input from it and pass it to
     * the next fragment's newInstance.
     */
    private Bundle fragmentArgs, savedArgs;
    /**
     * Single save slot for the screen covered by the pushed scoreboard. A second save before a
     * restore overwrites it.
     */
    private PlayState savedState;

    /**
     * Ordinals are persisted under "FSM" and read back with values()[ordinal], so reordering or
     * inserting constants changes what a saved state restores to.
     */
    private enum PlayState {
        Start,
        PromptToContinueOngoingGame,
        PromptToContinueOngoingGameDisplaying,
        StartNewGame,
        SavePartnersToDb,
        SelectRandomName,
        SelectRandomNameDisplaying,
        PlayerSelected,
        PickFenviVik,
        PickFenviVikDisplaying,
        ChallengeTypeSelected,
        ShowTruth,
        ShowDare,
        ChallengeDisplaying,
        ChallengeCompleted,
        ScorePerformance,
        ScorePerformanceDisplaying,
        ScorePerformanceDone,
        ShowScoreboardEndOfRound,
        ShowScoreboardEndOfRoundDisplaying,
        StartNewRound,
        StartNextGame,
        PushScoreboard,
        PushScoreboardDisplaying,
        PopScoreboardOff,
        ExitToMainScreen
    }

    /**
     * Codes without a case, such as 4, change nothing but fragmentArgs.
     */
    private ResultListener fragmentListener = new ResultListener() {
        @Override
        public void onResult(int resultCode, Bundle data) {
            // Result 3 covers the current screen with the scoreboard: keep its state and args
            // before they are replaced, so PopScoreboardOff puts back the screen that was covered.
            if (resultCode == 3) saveState();
            // Stored before the switch, so every code, even an unmapped one, replaces the args
            // that the following states read.
            fragmentArgs = data;
            // Example: result 1 leads to PlayerSelected, then PickFenviVik, which shows that
            // fragment with the result bundle and stops at PickFenviVikDisplaying.
            switch (resultCode) {
                case 1:
                    transitionTo(PlayState.PlayerSelected);
                    break;
                case 2:
                    transitionTo(PlayState.ChallengeTypeSelected);
                    break;
                case 3:
                    transitionTo(PlayState.PushScoreboard);
                    break;
                case 5:
                    transitionTo(PlayState.ChallengeCompleted);
                    break;
                case 6:
                    transitionTo(PlayState.ScorePerformanceDone);
                    break;
                case 7:
                    transitionTo(PlayState.StartNewRound);
                    break;
                case 8:
                    transitionTo(PlayState.SavePartnersToDb);
                    break;
                case 9:
                    transitionTo(PlayState.StartNextGame);
                    break;
                case 10:
                    transitionTo(PlayState.StartNewGame);
                    break;
                case 11:
                    transitionTo(PlayState.PopScoreboardOff);
                    break;
                case 12:
                    transitionTo(PlayState.ExitToMainScreen);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Advances GameProgress once per call, so call it once per finished challenge.
     * EscalateDirtiness plays the trumpet even without score keeping. Only with isKeepingScore does
     * a round, level or escalation end the round.
     */
    private boolean isRoundComplete() {
        switch(GameProgress.instance.advance()) {
            case EscalateDirtiness:
                SoundManager s = SoundManager.instance;
                s.playSound(s.trumpetSoundId);
                // falls through
            case RoundComplete:
            case LevelComplete:
                // Example: with isKeepingScore false, RoundComplete reaches this check, skips the
                // return and falls through to return false.
                if (app.isKeepingScore) {
                    return true;
                }
                // falls through
            default:
                return false;
        }
    }

    /**
     * Only resets fields. The covered fragment itself comes back through the back-stack pop in
     * PopScoreboardOff. The slot is cleared to Start rather than null.
     */
    private void restoreSavedState() {
        currentFragment = savedFragment;
        fragmentArgs = savedArgs;
        state = savedState;
        savedFragment = null;
        savedArgs = null;
        savedState = PlayState.Start;
    }

    /**
     * Each non-waiting case sets the next state and breaks into the tail call at the end, so one
     * call runs a whole chain. Example: Start, StartNewGame, SavePartnersToDb, SelectRandomName,
     * then return at SelectRandomNameDisplaying.
     */
    private void advanceState() {
        switch (state) {
            case Start:
                // With no score keeping, the continue prompt is never shown, even when progress
                // exists.
                state = app.isKeepingScore && GameProgress.instance.hasAnyProgress() ?
                    PlayState.PromptToContinueOngoingGame : PlayState.StartNewGame;
                break;
            case PromptToContinueOngoingGame:
                {
                    Bundle arguments = new Bundle();
                    arguments.putBoolean("com.mangobid.library.fenvivik.ALLOW_CONTINUING_ONGOING_GAME", true);
                    currentFragment = ScoreboardFragment.newInstance(arguments);
                    currentFragment.setListener(fragmentListener);
                    FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
                    // The tag given here is what onSaveInstanceState saves through getTag and
                    // onCreate looks up. Both scoreboard screens share the tag "Scoreboard".
                    tran.replace(R.id.fragment_container, currentFragment, "Scoreboard");
                    tran.commit();
                    AnalyticsTracker.getInstance().trackScreen(this, "PromptToContinueOngoingGame");
                    state = PlayState.PromptToContinueOngoingGameDisplaying;
                }
                break;
            case StartNewGame:
                // Only StartNewGame clears progress. StartNextGame and StartNewRound keep it.
                GameProgress.instance.reset();
                state = PlayState.SavePartnersToDb;
                break;
            case SavePartnersToDb:
                // Reached from a new game and from result 8, before the first name is picked.
                app.database.savePlayers(QuestionStore.INSTANCE.getQuestions());
                state = PlayState.SelectRandomName;
                break;
            case SelectRandomName:
                {
                    // Gets an empty Bundle, so it never sees earlier args. onBackPressed finds
                    // this screen by its tag.
                    currentFragment = SelectRandomNameFragment.newInstance(new Bundle());
                    currentFragment.setListener(fragmentListener);
                    FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
                    tran.replace(R.id.fragment_container, currentFragment, "SelectRandomName");
                    tran.commit();
                    AnalyticsTracker.getInstance().trackScreen(this, "SelectRandomName");
                    state = PlayState.SelectRandomNameDisplaying;
                }
                break;
            case PlayerSelected:
                state = PlayState.PickFenviVik;
                break;
            case PickFenviVik:
                {
                    // fragmentArgs here is the bundle from result 1, the player selection.
                    currentFragment = PickFenviVikFragment.newInstance(fragmentArgs);
                    currentFragment.setListener(fragmentListener);
                    FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
                    tran.replace(R.id.fragment_container, currentFragment, "PickFenviVik");
                    tran.commit();
                    AnalyticsTracker.getInstance().trackScreen(this, "PickFenviVik");
                    state = PlayState.PickFenviVikDisplaying;
                }
                break;
            case ChallengeTypeSelected:
                // IS_TRUTH comes from the PickFenviVik result bundle. When the key is absent
                // getBoolean returns false, so a dare is shown.
                state = fragmentArgs.getBoolean("com.melnobex.library.fenvivik.IS_TRUTH") ?
                        PlayState.ShowTruth : PlayState.ShowDare;
                break;
            case ShowTruth:
                {
                    // Truth and dare both park in ChallengeDisplaying, and result 5 ends either
                    // one.
                    currentFragment = TruthFragment.newInstance(fragmentArgs);
                    currentFragment.setListener(fragmentListener);
                    FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
                    tran.replace(R.id.fragment_container, currentFragment, "ShowTruth");
                    tran.commit();
                    AnalyticsTracker.getInstance().trackScreen(this, "ShowTruth");
                    state = PlayState.ChallengeDisplaying;
                }
                break;
            case ShowDare:
                {
                    currentFragment = DareFragment.newInstance(fragmentArgs);
                    currentFragment.setListener(fragmentListener);
                    FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
                    tran.replace(R.id.fragment_container, currentFragment, "ShowDare");
                    tran.commit();
                    AnalyticsTracker.getInstance().trackScreen(this, "ShowDare");
                    state = PlayState.ChallengeDisplaying;
                }
                break;
            case ChallengeCompleted:
		        // An absent key reads as false, which skips scoring.
		        boolean isChallengeCompleted = fragmentArgs.getBoolean("com.melnobex.library.fenvivik.IS_CHALLENGE_COMPLETED");
                // Example: keeping score with the challenge completed shows ScorePerformance,
                // whose result 6 later reaches ScorePerformanceDone. Otherwise the machine goes
                // straight there.
                if (app.isKeepingScore && isChallengeCompleted) {
                    state = PlayState.ScorePerformance;
                } else {
                    state = PlayState.ScorePerformanceDone;
                }
                break;
            case ScorePerformance:
                {
                    currentFragment = ScorePerformanceFragment.newInstance(fragmentArgs);
                    currentFragment.setListener(fragmentListener);
                    FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
                    tran.replace(R.id.fragment_container, currentFragment, "ScorePerformance");
                    tran.commit();
                    AnalyticsTracker.getInstance().trackScreen(this, "ScorePerformance");
                    state = PlayState.ScorePerformanceDisplaying;
                }
                break;
            case ScorePerformanceDone:
                // Both challenge paths meet here once, so isRoundComplete, which advances
                // GameProgress, runs once per challenge.
                state = isRoundComplete() ? PlayState.ShowScoreboardEndOfRound : PlayState.SelectRandomName;
                break;
            case ShowScoreboardEndOfRound:
                {
                    Bundle arguments = new Bundle();
                    arguments.putBoolean("com.mangobid.library.fenvivik.IS_ROUND_OVER", true);
                    currentFragment = ScoreboardFragment.newInstance(arguments);
                    currentFragment.setListener(fragmentListener);
                    FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
                    tran.replace(R.id.fragment_container, currentFragment, "Scoreboard");
                    tran.commit();
                    AnalyticsTracker.getInstance().trackScreen(this, "Scoreboard/EndOfRound");
                    state = PlayState.ShowScoreboardEndOfRoundDisplaying;
                }
                break;
            // StartNewRound and StartNextGame lead to the same screen and differ only in the
            // result code that led here.
            case StartNewRound:
                state = PlayState.SelectRandomName;
                break;
            case StartNextGame:
                state = PlayState.SelectRandomName;
                break;
            case PushScoreboard:
                // The covered game screen was saved when result 3 came, so PopScoreboardOff can
                // put it back.
                currentFragment = ScoreboardFragment.newInstance(new Bundle());
                currentFragment.setListener(fragmentListener);
                FragmentTransaction tran2 = getSupportFragmentManager().beginTransaction();
                tran2.replace(R.id.fragment_container, currentFragment, "PushScoreboard");
                // The back-stack entry lets popBackStack bring back the covered fragment.
                tran2.addToBackStack("PushScoreboard");
                tran2.commit();
		        AnalyticsTracker.getInstance().trackScreen(this, "Scoreboard/ScoreClicked");
                state = PlayState.PushScoreboardDisplaying;
                break;
            case PopScoreboardOff:
                // Pops only when the stack has an entry and the fragment state is not saved yet
                // (after onSaveInstanceState, onCreate pops it). The saved state is restored
                // either way.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0
                        && !getSupportFragmentManager().isStateSaved()) {
                    getSupportFragmentManager().popBackStack();
                }
                // Returns without stepping on. The restored state is the one that was waiting when
                // result 3 came, so it resumes waiting.
                restoreSavedState();
                return;
            case ExitToMainScreen:
                // Returns after finishing, so no further state runs.
                finish();
		        AnalyticsTracker.getInstance().trackScreen(this, "ExitToMainScreen");
                return;
            default:
                return; // Displaying states wait for a fragment result.
        }
        // Keep stepping until a state waits for input.
        advanceState();
    }

    /**
     * Entry point from the listener, from onBackPressed and from onSaveInstanceState. It sets the
     * state and runs the machine until it waits.
     */
    private void transitionTo(PlayState newState) {
        state = newState;
        advanceState();
    }

    /**
     * Called only for result 3, before fragmentArgs is replaced.
     */
    private void saveState() {
        savedFragment = currentFragment;
        savedArgs = fragmentArgs;
        savedState = state;
    }

    @Override
    public void onBackPressed() {
        // The fragment handled the back key itself.
        if (currentFragment != null) {
            if (currentFragment.onBackPressed()) return;
        }

        // Already on the name selection screen: ignore the back key.
        if (getSupportFragmentManager().findFragmentByTag("SelectRandomName") != null) return;

        // Any other screen: go back to the name selection screen.
        transitionTo(PlayState.SelectRandomName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game_play);

        // Fresh starts run from Start. A restore overwrites this below.
        state = PlayState.Start;
        if (savedInstanceState != null) {
            String tag = savedInstanceState.getString("TAG");
            // Relies on the fragment manager having recreated the fragment under the saved tag.
            currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
            // Hooks the restored fragment to this instance's listener, so its results drive this
            // machine.
            currentFragment.setListener(fragmentListener);
            // A scoreboard that was pushed when the state was saved is still on the back stack.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            }
            fragmentArgs = savedInstanceState.getBundle("BUNDLE");
            // Example: a stored 3 gives StartNewGame, the fourth constant.
            state = PlayState.values()[savedInstanceState.getInt("FSM")];
        }
        // A restored waiting state returns at once without adding a fragment. A fresh start builds
        // the first screen.
        advanceState();

        // Ad setup runs after the first screen is in place, and loadBanner needs the R.id.ad view
        // from this layout.
        initAds();
        loadBanner();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        if (state == PlayState.PushScoreboardDisplaying) {
            // Restored state is not a "Push Scoreboard ON" state, but "OFF" state, skipping overlaying the scoreboard.
            // Effectively "pop" it before saving the state, so that scoreboard will not get a chance to be restored.
            transitionTo(PlayState.PopScoreboardOff);
        }
        // The tag lets onCreate find the same fragment again.
        savedInstanceState.putString("TAG", currentFragment.getTag());
        savedInstanceState.putBundle("BUNDLE", fragmentArgs);
        // Saved after the possible pop above, so the saved state is never
        // PushScoreboardDisplaying.
        savedInstanceState.putInt("FSM", state.ordinal());
        super.onSaveInstanceState(savedInstanceState);
    }
}
