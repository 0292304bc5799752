/*
 * Runs one turn-selection screen. onCreateView wires the views and starts a round at once. The
 * round picks the next player first, then either cycles random names in a TextSwitcher on a
 * Handler timer or drives a bottle through a small state machine. Both paths end in
 * showSelectedPlayer, which stops any bottle, cancels pending callbacks and reveals the chosen
 * name, face and Go button. Tapping Go reports the name and marks the player, so later picks skip
 * them until all have had a turn. The first creation also sends a batch of settings to analytics,
 * guarded by the application's isReady flag.
 */
package com.melnobex.library.fenvivik;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.melnobex.truthordarepg.R;

import app.analytics.tracking.AnalyticsTracker;
import app.fenvivik.FontLoader;
import app.fenvivik.GameProgress;
import app.fenvivik.SoundManager;
import com.utils.goods.GoodsStore;
import com.utils.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Screen that cycles random names and then shows whose turn it is. When isSpinBottle is set, a
 * spinning bottle picks the player instead.
 */
public class SelectRandomNameFragment extends BaseFragment
        implements ViewSwitcher.ViewFactory
{
    /**
     * Incremented by every beginRound call and reported once as NumSpins from onDestroy.
     */
    public int spinCount;

    /**
     * Created in onCreateView, which runs on the UI thread, so both name runnables run on that
     * thread and may touch views.
     */
    private Handler handler;
    private ImageView thumbnail;
    private Random random;
    private TextSwitcher nameSwitcher;
    private TextView itsYourTurnText;
    private TextView leaderText;
    private Button goButton;

    /**
     * turnCount counts names shown in the current cycle; turnsTotal is how many to show before
     * finishRunnable takes over.
     */
    private int turnCount;
    private int turnsTotal;

    /**
     * Chosen before any animation starts: the cycling names and the bottle are only a show, and
     * showSelectedPlayer always reveals this player.
     */
    private Question selectedPlayer;
    private RelativeLayout bottleLayout;

    private BottleSurfaceView bottleView;
    private BottleSurfaceView.BottleThread bottleThread;
    /**
     * moveToState only ever steps forward around the cycle STOPPED, CREATED, SPINNING, back to
     * STOPPED.
     */
    private enum SpinState
    {
        STOPPED,
        CREATED,
        SPINNING
    }
    private SpinState state = SpinState.STOPPED;

    /**
     * 0 before the first name, PHASE_SPINNING while names cycle, PHASE_COMPLETE after
     * finishRunnable; spinRunnable returns early once complete.
     */
    private int phase;
    private static final int PHASE_SPINNING = 1;
    private static final int PHASE_COMPLETE = 2;

    private Runnable spinRunnable = new Runnable()
    {
        public void run()
        {
            if(phase == PHASE_COMPLETE)
                return;
            phase = PHASE_SPINNING;

            // Show random name
            int size = QuestionStore.INSTANCE.size();
            // Needs at least one question, since Random.nextInt throws for a bound of zero. Names
            // may repeat and are unrelated to selectedPlayer.
            int randomIndex = random.nextInt(size) % size;
            String name = QuestionStore.INSTANCE.getQuestionNames().get(randomIndex);
            showName(name);

            // Post next random name spin
            turnCount++;
            // Timing with turnsTotal 3: names appear 1000, 1400 and 1800 ms after
            // startRandomNames, and finishRunnable runs at 2200 ms.
            if(turnCount < turnsTotal)
                handler.postDelayed(spinRunnable, 400);
            else
                handler.postDelayed(finishRunnable, 400);
        }
    };

    private Runnable finishRunnable = new Runnable()
    {
        public void run()
        {
            // Set before showSelectedPlayer so a spinRunnable still queued does nothing if it
            // runs.
            phase = PHASE_COMPLETE;
            showSelectedPlayer();
        }
    };

    private View.OnClickListener goClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Reports the chosen name with result code 1. The player is then marked so pickPlayer
            // skips them next time. moveToState prepares the bottle for the next round, and only
            // does so when isSpinBottle is set.
            Bundle params = new Bundle();
            params.putString("com.melnobex.library.fenvivik.NAME", selectedPlayer.name);
            listener.onResult(1, params);
            markPlayed(selectedPlayer);
            moveToState(SpinState.CREATED);
        }
    };

    /**
    Static constructor
     **/
    public static SelectRandomNameFragment newInstance(Bundle options)
    {
        SelectRandomNameFragment fragment = new SelectRandomNameFragment();

        fragment.setScreenName("SelectRandomName");

        // Set options
        fragment.setArguments(options);
        return fragment;
    }

    /**
    Constructor (Required by Android)
     **/
    public SelectRandomNameFragment()
    {
        phase = 0;
    }

    /**
     * The player must be picked before moveToState. Building the bottle reads selectedPlayer.name
     * as the bottle's target.
     */
    private void beginRound()
    {
        // Hides the last round's face; showSelectedPlayer shows it again only if the new player
        // has an image.
        thumbnail.setVisibility(View.INVISIBLE);

        // Play sound
        SoundManager.instance.playSound(SoundManager.instance.bottleSpinSoundId);

        // Update leader
        updateLeader();

        selectedPlayer = pickPlayer(random);
        nameSwitcher.setVisibility(View.VISIBLE);
        itsYourTurnText.setVisibility(View.GONE);

        // moveToState advances from the current state, STOPPED on the first round, step by step
        // until SPINNING; otherwise the name cycle runs.
        if(app.isSpinBottle)
            moveToState(SpinState.SPINNING);
        else
            startRandomNames(false);

        spinCount++;
    }

    private void startRandomNames(boolean hasRandomTurns)
    {
        // Resets the cycle so a restart counts from zero and the completion guard in spinRunnable
        // no longer blocks it.
        phase = 0;
        turnCount = 0;
        // Clears the switcher so the previous name does not stay up during the one-second wait.
        showName("");
        goButton.setVisibility(View.INVISIBLE);
        int count = QuestionStore.INSTANCE.size();
        // Example: 3 players with random turns give min(6, 8) = 6 names; 4 or more players hit the
        // cap of 8; fewer than 3 players, or random turns off, give 3.
        if(count > 2 && app.isRandomTurns)
            turnsTotal = Math.min((count * 2), 8);
        else
            turnsTotal = 3;
        // Removing any pending post first keeps a restart from running two cycles at once, which
        // would count turns twice as fast.
        handler.removeCallbacks(spinRunnable);
        handler.postDelayed(spinRunnable, 1000);
    }

    // This uses the GameProgress class to find the best rated player
    private void updateLeader()
    {
        Question bestQuestion = GameProgress.instance.findLeader();
        // A null result means no single leader, shown with the tied text.
        if(bestQuestion != null)
            leaderText.setText(bestQuestion.name);
        else
            leaderText.setText(getResources().getString(R.string.txtCurrentLeaderTied));
    }

    private void showName(String name)
    {
        // TextSwitcher swaps to its other child and plays the slide-in and hyperspace-out
        // animations set in onCreateView.
        nameSwitcher.setText(name);
    }

    private void markPlayed(Question player)
    {
        // The flag lives on the shared Question object, so it persists until resetPlayed clears
        // all flags.
        player.selected = true;
    }


    // Steps through STOPPED -> CREATED -> SPINNING -> STOPPED until the desired state is reached
    private void moveToState(SpinState desiredState)
    {
        // Without the bottle option, state stays STOPPED and no bottle objects exist, so the calls
        // from Go and showSelectedPlayer do nothing.
        if(!app.isSpinBottle)
            return;

        // Each pass takes one step and then calls itself, so any target is reached in at most
        // three steps; for example CREATED to STOPPED passes through SPINNING, which sets the
        // thread state and adds the view before removing it.
        if(state == desiredState)
            return; // No need to change state

        switch(state)
        {
            case STOPPED:
                {
                    // Initialise bottle view
                    bottleView = new BottleSurfaceView(getActivity(), R.style.bottle_view);
                    bottleView.setVisibility(View.VISIBLE);
                    bottleView.setBackgroundColor(Color.TRANSPARENT);
                    // Draws the surface above the window with a transparent pixel format so the
                    // layout behind shows around the bottle.
                    bottleView.setZOrderOnTop(true);
                    bottleView.getHolder().setFormat(PixelFormat.TRANSPARENT);

                    // Create bottle thread
                    bottleThread = bottleView.getThread();
                    bottleThread.setNames(QuestionStore.INSTANCE.getQuestionNames());
                    // Tells the spin where to stop, so selectedPlayer must already be set.
                    bottleThread.setTargetName(selectedPlayer.name);
                    bottleThread.setSpinListener(new Callback()
                    {
                        @Override
                        public void onCompleted()
                        {
                            // The fade's end calls showSelectedPlayer, which then stops and
                            // removes the bottle.
                            fadeOutBottle();
                        }
                    });
                    state = SpinState.CREATED;
                }
                break;

            case CREATED:
                {
                    // Spin bottle
                    bottleThread.setState(1);

                    // Add bottle view to UI
                    bottleLayout.addView(bottleView);
                    state = SpinState.SPINNING;
                }
                break;

            case SPINNING:
                {
                    // Stop spinning
                    if(bottleThread.isAlive())
                        bottleThread.interrupt();

                    bottleView.setVisibility(View.GONE);
                    bottleLayout.removeAllViews();
                    state = SpinState.STOPPED;
                }
                break;
        }
        moveToState(desiredState);
    }

    private void showSelectedPlayer()
    {
        // Reached from finishRunnable, the fade's end and onPause. Stopping the bottle and
        // removing both runnables first means no later name or spin changes what is shown.
        moveToState(SpinState.STOPPED);
        handler.removeCallbacks(spinRunnable);
        handler.removeCallbacks(finishRunnable);
        nameSwitcher.setText(selectedPlayer.name);
        itsYourTurnText.setTypeface(FontLoader.getCustomTypeface(getActivity()));
        itsYourTurnText.setText(getResources().getString(R.string.itsYourTurn));
        nameSwitcher.setVisibility(View.VISIBLE);
        itsYourTurnText.setVisibility(View.VISIBLE);
        goButton.setVisibility(View.VISIBLE);

        // If they have a face, display it
        if(selectedPlayer.image != null)
        {
            thumbnail.setImageBitmap(selectedPlayer.image);
            thumbnail.setVisibility(View.VISIBLE);
        }
    }

    private void fadeOutBottle()
    {
        // Setup fade out animation
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        // An 800 ms fade from opaque to transparent; the player is revealed only when it ends.
        anim.setDuration(800);
        anim.setRepeatMode(AlphaAnimation.REVERSE);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                showSelectedPlayer();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        bottleView.startAnimation(anim);
    }

    /**
    Back button pressed
     **/
    @Override
    public boolean onBackPressed()
    {
        super.onBackPressed();

        // Result code 12 tells the listener that back was pressed; returning true marks the event
        // as handled.
        listener.onResult(12, null);

        // Analytics
        AnalyticsTracker.getInstance().trackAction(screenName, "BackPressed");
        return true;
    }


    /**
    ViewSwitcher methods
     **/
    @Override
    public View makeView()
    {
        // Called by TextSwitcher through setFactory to build its two children, so both share this
        // style. The size uses raw pixels because getDimension has already converted the
        // dimension.
        TextView t = new TextView(getContext());
        t.setGravity(Gravity.CENTER);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.switcherName));
        t.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        t.setTextColor(getResources().getColor(R.color.select_random_name));
        return t;
    }

    /**
    Activity methods
     **/
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Report the current settings once
        reportSettings(app);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.selectrandomname, container, false);

        thumbnail = (ImageView) view.findViewById(R.id.imgThumbnail);
        nameSwitcher = (TextSwitcher) view.findViewById(R.id.txtPlayerName);
        nameSwitcher.setInAnimation(AnimationUtils.loadAnimation(
                getContext(), android.R.anim.slide_in_left));
        nameSwitcher.setOutAnimation(AnimationUtils.loadAnimation(
                getContext(), R.anim.hyperspace_out));
        nameSwitcher.setFactory(this);

        itsYourTurnText = (TextView) view.findViewById(R.id.txtItsYourTurn);
        leaderText = (TextView) view.findViewById(R.id.txtCurrentLeader);
        // The leader line is shown only when isKeepingScore is set.
        leaderText.setVisibility((app.isKeepingScore) ? View.VISIBLE : View.GONE);
        goButton = (Button) view.findViewById(R.id.btnGo);
        goButton.setOnClickListener(goClickListener);

        bottleLayout = (RelativeLayout) view.findViewById(R.id.bottle_layout);
        // random and handler must exist before beginRound, which uses random in pickPlayer and
        // handler in startRandomNames on the first round.
        random = new Random();
        phase = 0;
        handler = new Handler();
        beginRound();

        leaderText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Result code 3 reports a tap on the leader line.
                listener.onResult(3, null);

                // Analytics
                AnalyticsTracker.getInstance().trackAction(screenName, "CurrentLeaderPressed");
            }
        });

        return view;
    }

    @Override
    public void onDestroy()
    {
        // Let's store analytics data about this specific run
        AnalyticsTracker.getInstance().trackCount(screenName, "NumSpins", spinCount);

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Leaving the screen jumps straight to the result, stopping any bottle and pending name
        // cycle.
        showSelectedPlayer();
    }


    /**
    Pick a random player
     **/
    public Question pickPlayer(Random r)
    {
        // Get a list of the players who have not been selected
        List<Question> candidates = new ArrayList<Question>();
        // Goes through the store in its own order, so candidates keep that order.
        for(Question q : QuestionStore.INSTANCE.getQuestions())
            if(!q.selected)
                candidates.add(q);

        // Everyone has had a turn: start over
        if(candidates.isEmpty())
        {
            // Once every player is marked, the flags are cleared and the second call sees the full
            // list again.
            resetPlayed();
            return pickPlayer(r);
        }

        // Example: four players with one marked leave three, chosen at random; with two or fewer
        // left, or random turns off, the first in store order is taken.
        if(app.isRandomTurns && candidates.size() > 2)
            return candidates.get(r.nextInt(candidates.size()));
        else
            return candidates.get(0);
    }

    public void resetPlayed()
    {
        // Clears every player's flag so the next pick sees everyone.
        for(Question q : QuestionStore.INSTANCE.getQuestions())
            q.selected = false;
    }

    /**
     * Sends each setting as a Settings event. isReady is set only at the end, so later calls
     * return at once, but a throw partway leaves it false and the next creation sends everything
     * again.
     */
    private void reportSettings(FenviVikApplication runtimeInfo)
    {
        // Have we already done this?
        if(runtimeInfo.isReady)
            return;

        // Analytics: Record the current setting
        AnalyticsTracker.getInstance().trackEvent("Settings", "NumPlayers", String.valueOf(QuestionStore.INSTANCE.size()), 0);
        AnalyticsTracker.getInstance().trackEvent("Settings", "Sound", (runtimeInfo.isSoundEnabled) ? "On" : "Off", 0);
        AnalyticsTracker.getInstance().trackEvent("Settings", "RandomTurns", (runtimeInfo.isRandomTurns) ? "On" : "Off", 0);
        AnalyticsTracker.getInstance().trackEvent("Settings", "MyChallengesOnly", (runtimeInfo.isMyChallengesOnly) ? "On" : "Off", 0);
        AnalyticsTracker.getInstance().trackEvent("Settings", "IsDareChangeAllowed", (runtimeInfo.allowDareChanges) ? "On" : "Off", 0);
        AnalyticsTracker.getInstance().trackEvent("Settings", "IsKeepingScore", (runtimeInfo.isKeepingScore) ? "On" : "Off", 0);
        AnalyticsTracker.getInstance().trackEvent("Settings", "IsSpinBottle", (runtimeInfo.isSpinBottle) ? "On" : "Off", 0);
        AnalyticsTracker.getInstance().trackEvent("Settings", "IsCleanOn", (runtimeInfo.enableClean) ? "On" : "Off", 0);
        AnalyticsTracker.getInstance().trackEvent("Settings", "IsDirtyOn", (runtimeInfo.enableDirty) ? "On" : "Off", 0);
        AnalyticsTracker.getInstance().trackEvent("Settings", "IsSuperDirtyOn", (runtimeInfo.enableSuperDirty) ? "On" : "Off", 0);
        AnalyticsTracker.getInstance().trackEvent("Settings", "NumDaresPerLevel", String.valueOf(runtimeInfo.numDaresPerLevel), 0);
        AnalyticsTracker.getInstance().trackEvent("Settings", "AutoTruthThreshold", String.valueOf(runtimeInfo.autoTruthThreshold), 0);
        AnalyticsTracker.getInstance().trackEvent("Settings", "AppVersion", AppUtils.helper.getAppVersion(getActivity()), 0);
        AnalyticsTracker.getInstance().trackEvent("Settings", "DBVersion", String.valueOf(24), 0);
        AnalyticsTracker.getInstance().trackEvent("Settings", "IsPushEnabled", (runtimeInfo.isPushEnabled) ? "On" : "Off", 0);
        AnalyticsTracker.getInstance().trackEvent("Settings", "IsSpeakingEnabled", (runtimeInfo.isSpeakingEnabled) ? "On" : "Off", 0);

        // Each count is sent both as the label and as the event value.
        int numCustomTruths = runtimeInfo.database.countUserChallenges(DefaultChallenge.createDefault());
        int numCustomDares = runtimeInfo.database.countUserChallenges(DareChallenge.createDefault());
        AnalyticsTracker.getInstance().trackEvent("Settings", "CustomTruthsCount", String.valueOf(numCustomTruths), numCustomTruths);
        AnalyticsTracker.getInstance().trackEvent("Settings", "CustomDaresCount", String.valueOf(numCustomDares), numCustomDares);

        int numModifiedTruths = runtimeInfo.database.countModifiedChallenges(DefaultChallenge.createDefault());
        int numModifiedDares = runtimeInfo.database.countModifiedChallenges(DareChallenge.createDefault());
        AnalyticsTracker.getInstance().trackEvent("Settings", "ModifiedTruthsCount", String.valueOf(numModifiedTruths), numModifiedTruths);
        AnalyticsTracker.getInstance().trackEvent("Settings", "ModifiedDaresCount", String.valueOf(numModifiedDares), numModifiedDares);

        // Game modes
        String gameMode = "Off";
        // Only modes 1 and 2 have names; any other value is reported as Off.
        switch(runtimeInfo.gameMode)
        {
            case 1: gameMode = "AllTruths"; break;
            case 2: gameMode = "AllDares"; break;
        }
        AnalyticsTracker.getInstance().trackEvent("Settings", "Mode1", gameMode, 0);

        // Hardware
        int osVersion = AppUtils.helper.getOsVersion();
        // getOsVersion returning 0 is reported as Unknown.
        AnalyticsTracker.getInstance().trackEvent("Settings", "OSVersion", (osVersion != 0) ? String.valueOf(osVersion) : "Unknown", 0);
        String screenDensity = "Unknown";
        // Read inside try so a failure, such as getActivity returning null, still sends the event
        // with Unknown.
        try
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenDensity = String.valueOf(metrics.density);
        }
        catch(Exception ex)
        {
            AppUtils.helper.log("samplestudio.fenvivik", "Unable to get screen density");
        }
        AnalyticsTracker.getInstance().trackEvent("Settings", "ScreenDensity", screenDensity, 0);

        // Number of purchases
        int numPurchases = GoodsStore.instance.getPurchasedItems().length;
        AnalyticsTracker.getInstance().trackEvent("Settings", "NumPurchases", String.valueOf(numPurchases), numPurchases);

        // Sex ratio
        int numMales = 0;
        int numFemales = 0;
        // Every player counts once: those whose gender equals Question.TYPE_TRUTH are counted as
        // males and all others as females.
        for(Question q : QuestionStore.INSTANCE.getQuestions())
        {
            if(q.gender == Question.TYPE_TRUTH)
                numMales++;
            else
                numFemales++;
        }
        AnalyticsTracker.getInstance().trackEvent("Settings", "NumMales", String.valueOf(numMales), numMales);
        AnalyticsTracker.getInstance().trackEvent("Settings", "NumFemales", String.valueOf(numFemales), numFemales);

        // Done
        runtimeInfo.isReady = true;
    }
}
