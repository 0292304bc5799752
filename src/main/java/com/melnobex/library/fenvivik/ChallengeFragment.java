/*
 * Shows one challenge for one player and runs it from display to outcome. onCreateView reads the
 * arguments, loads the player Question, lets the subclass initialise, wires every view and
 * listener, optionally builds a preview challenge, then calls initViews and bindChallengeData.
 * loadNextChallenge gets a challenge from the subclass, writes other people's names and matching
 * pronouns into its description, records it on the player and database, and then speaks it or
 * plays a sound. Done, forfeit and back end in finishChallenge, which reports to the listener with
 * code 5 (or 4 in preview), while change and shake load another challenge within a refresh limit.
 * Plays and skips of non-custom challenges are counted in a background task on the Parse
 * "ChallengeStats" row.
 */
package com.melnobex.library.fenvivik;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.tracking.AnalyticsTracker;
import app.fenvivik.ImageStorage;
import app.fenvivik.OverlayManager;
import app.fenvivik.SoundManager;

import com.melnobex.library.fenvivik.sync.SettingsStore;
import com.melnobex.truthordarepg.R;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.utils.utils.AppUtils;
import com.utils.utils.RemoteSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This fragment displays all information related to the challenge, from the
 * description to the completion buttons and interaction with all status
 * information.
 */

public abstract class ChallengeFragment extends BaseFragment implements OnClickListener
{

    /**
     * All view fields are assigned in onCreateView, and the listeners, timer callbacks and
     * loadNextChallenge dereference them, so none of those paths may run before the view exists.
     */
    protected TextView nameText;
    protected TextView scoreText;
    protected TextView challengeText;
    protected ImageView thumbnailView;
    protected ImageView timerButton;
    protected TextView chronometer;
    protected LinearLayout cameraLayout;
    protected LinearLayout timerLayout;
    protected LinearLayout changeLayout;

    /**
     * Changed only through setTimerEnabled and flipTimerEnabled, both of which refresh the timer
     * icon to match.
     */
    private boolean timerEnabled;
    protected File photoFile;
    protected enum TimerState { Started, Stopped };
    /**
     * Stays null until toggleTimer, changeChallenge or the chronometer click assigns it, and the
     * chronometer listener switches on it.
     */
    protected TimerState timerState;
    protected Animation textAnimation;
    protected RelativeLayout forfeitLayout;
    protected ImageView forfeitImage;
    protected RelativeLayout doneLayout;
    protected ImageView doneImage;
    /**
     * The Question whose turn is shown; in preview mode onCreateView replaces it with the person
     * picked for the requested pronoun.
     */
    protected Question player;
    /**
     * Null until a subclass, the preview path or loadNextChallenge sets it; changeChallenge and
     * finishChallenge dereference it without a check.
     */
    protected Challenge currentChallenge;
    /**
     * Read from the arguments with a default of 1; it picks the pool rule in getPlayerPool (below
     * 4 or not) and the soundTable column.
     */
    protected int dirtiness;
    /**
     * Counts every load through loadNextChallenge, including the first one made by
     * bindChallengeData, and is compared with refreshLimit in changeChallenge.
     */
    protected int challengeCount;
    protected boolean isPreview;
    /**
     * 1 when the shown player's gender is TYPE_TRUTH, otherwise 2; used as the soundTable row.
     */
    protected int tableIndex;
    /**
     * Read only in loadNextChallenge as soundTable[tableIndex][dirtiness], so it needs rows up to
     * index 2 and a column for every dirtiness value used.
     */
    protected int[][] soundTable;
    /**
     * -1 means unlimited changes. onCreateView overwrites this default with the remote setting,
     * which itself falls back to 4.
     */
    protected int refreshLimit = 4;


    /**
     * Created only when changes are allowed and not in preview, so onResume and onPause check it
     * for null before starting or stopping it.
     */
    private ShakeDetector shakeDetector;
    /**
     * Tapping the chronometer switches between running and stopped, and logs the press in either
     * case.
     */
    OnClickListener chronoClickListener = new OnClickListener()
    {

        public void onClick(View v)
        {
            switch (timerState)
            {
                case Started:
                    timerState = TimerState.Stopped;

                    // pause
                    countDownTimer.cancel();

                    break;
                case Stopped:
                    timerState = TimerState.Started;
                    chronometer.setText("");
                    // CountDownTimer.start begins again from the full 61 seconds, so a stopped
                    // countdown restarts rather than continuing where it was.
                    countDownTimer.start();

                    break;
            }

            AnalyticsTracker.getInstance().logEvent(screenName, "ChronoPressed");
        }
    };

    /**
     * Checked once, when the view is created, against the stored count. The message gets the count
     * in place of "*0", and the key is distinct per milestone, e.g. 100 gives
     * "reward_100_challenges_played".
     */
    private void rewardChallengesPlayed()
    {
        int playedNum = SettingsStore.getInstance().getNumChallengesPlayed();
        if (AppUtils.helper.contains(new int[]{50, 100, 500, 1000}, playedNum))
        {
            String message = app.getString(R.string.rewardNumChallenges).replace("*0",
                String.valueOf(playedNum));

            String key = String.format("reward_%s_challenges_played", playedNum);
            RewardNotifier.getInstance().grantOnce(getActivity(), key, message);
        }
    }


    /**
     * Draws from first, and only when it is empty from second, returning null if both are empty.
     * The chosen name is removed from its list and from allNames so later patterns in the same
     * substitution do not draw it again.
     */
    private String pickRandomName(ArrayList<String> first, ArrayList<String> second, ArrayList<String> allNames)
    {
        String rc = null;
        Random rand = new Random();
        if (first.size() > 0)
        {
            int randIndex = rand.nextInt(first.size());
            rc = first.get(randIndex);
            first.remove(randIndex);
            allNames.remove(rc);
        }
        else if (second.size() > 0)
        {
            int randIndex = rand.nextInt(second.size());
            rc = second.get(randIndex);
            second.remove(randIndex);
            allNames.remove(rc);
        }

        return rc;
    }

    /**
     * Fills the lists with every other person in the pool. Those whose gender equals the
     * current one go to sameList, the rest to diffList. It appends without clearing, so callers
     * refill only when allNames is empty.
     */
    private void collectCandidates(ArrayList<String> sameList, ArrayList<String> diffList, ArrayList<String> allNames)
    {
        for (Question q : getPlayerPool())
        {
            // The pool below dirtiness 4 already lacks the player, but a partners list may not, so
            // the player is skipped here as well.
            if (!q.equals(player))
            {
                String person = q.name;
                allNames.add(person);
                if (player.gender != q.gender)
                    diffList.add(person);
                else
                    sameList.add(person);
            }
        }
    }

    private void updateTimerIcon()
    {
        if (timerEnabled)
            timerButton.setImageResource(R.drawable.ic_time);
        else
            timerButton.setImageResource(R.drawable.ic_time_gl);
    }

    /**
     * maleRes is used for any gender other than TYPE_BOTH. The first pass handles matches right
     * after ". " or "! " and capitalises them, e.g. "!" + " " + "They...". The second pass
     * replaces whatever is left in lower case.
     */
    private void replacePronoun(Integer gender, Challenge challenge, String regex, int femRes, int maleRes)
    {
        // Example: for a person of TYPE_BOTH the female string is used; any other gender gets the
        // male string.
        String replacement = getResources().getString(gender != Question.TYPE_BOTH ? maleRes : femRes);

        Matcher matcher = Pattern.compile("([\\.!]\\s)" + regex, Pattern.CASE_INSENSITIVE)
                                    .matcher(challenge.description);
        if (matcher.find())
        {
            // Only the first character is upper-cased, so a replacement "she" becomes "She" after
            // sentence punctuation.
            String uc = replacement.toUpperCase().charAt(0) + replacement.substring(1);
            // $1 keeps each match's own punctuation.
            String replText = "$1" + uc;
            String result = matcher.replaceAll(replText);
            challenge.description = result;
        }

        // Runs on the text left by the first pass and replaces the remaining matches with the
        // unchanged replacement.
        matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(challenge.description);
        if (matcher.find())
        {
            String result = matcher.replaceAll(replacement);
            challenge.description = result;
        }
    }

    /**
     * Fills every match of one name pattern with a single person, and then adjusts the four
     * pronoun patterns to that person's gender.
     */
    private void replaceNames(Challenge challenge, ArrayList<String> sameList, ArrayList<String> diffList,
                              ArrayList<String> allNames, String regex, String regexThey, String regexTheir,
                              String regexThem, String regexThe)
    {
        String name = null;
        // The possessive form is handled first so its "'s" is not left behind by the plain
        // pattern. Example: "James" becomes "James'" and "Anna" becomes "Anna's".
        Matcher matcher = Pattern.compile(regex + "'s", Pattern.CASE_INSENSITIVE)
                                .matcher(challenge.description);
        if (matcher.find())
        {
            name = pickRandomName(sameList, diffList, allNames);
            if (name != null)
            {
                String addend = name.endsWith("s") ? "'" : "'s";
                String result = matcher.replaceAll(name + addend);
                challenge.description = result;
            }
        }

        matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(challenge.description);
        if (matcher.find())
        {
            // Reuses the name from the possessive pass so that both forms in one description refer
            // to the same person, and draws a new name only if the possessive found none.
            if (name == null)
                name = pickRandomName(sameList, diffList, allNames);
            if (name != null)
            {
                String result = matcher.replaceAll(name);
                challenge.description = result;
            }
        }

        // Pronouns are adjusted only when a person was actually inserted, and they follow that
        // person's gender.
        if (name == null)
            return;

        QuestionStore questionStore = QuestionStore.INSTANCE;
        // Looks the gender up by name, so each drawn name must resolve to a stored Question.
        Integer gender = questionStore.getQuestion(name).gender;

        replacePronoun(gender, challenge, regexThey, R.string.theyFemale, R.string.theyMale);
        replacePronoun(gender, challenge, regexTheir, R.string.theirFemale, R.string.theirMale);
        replacePronoun(gender, challenge, regexThem, R.string.themFemale, R.string.themMale);
        replacePronoun(gender, challenge, regexThe, R.string.theFemale, R.string.theMale);
    }

    /**
     * The pattern order 5, 2, 4, 1, 3, 0 is significant. The first two prefer people of the same
     * gender, the next two prefer a different one, and the last two draw from everyone. The
     * pool is refilled whenever it runs dry, so later patterns can repeat names.
     */
    private void substituteNames(Challenge challenge)
    {
        Resources res = getResources();
        ArrayList<String> sameList = new ArrayList<String>();
        ArrayList<String> diffList = new ArrayList<String>();
        ArrayList<String> allNames = new ArrayList<String>();

        // All three lists start with the same people, split by gender into sameList and diffList.
        // The resource arrays must each hold at least six patterns.
        collectCandidates(sameList, diffList, allNames);

        // replace each name match directly from a list of patterns
        String[] regexes = res.getStringArray(R.array.regex);
        String[] regexesThey = res.getStringArray(R.array.regexThey);
        String[] regexesTheir = res.getStringArray(R.array.regexTheir);
        String[] regexesThem = res.getStringArray(R.array.regexThem);
        String[] regexesThe = res.getStringArray(R.array.regexThe);

        replaceNames(challenge, sameList, diffList, allNames, regexes[5],
            regexesThey[5], regexesTheir[5], regexesThem[5], regexesThe[5]);
        // Refills only after allNames has been drained, so names repeat only once everyone has
        // been used once.
        if (allNames.isEmpty()) collectCandidates(sameList, diffList, allNames);

        replaceNames(challenge, sameList, diffList, allNames, regexes[2],
            regexesThey[2], regexesTheir[2], regexesThem[2], regexesThe[2]);
        if (allNames.isEmpty()) collectCandidates(sameList, diffList, allNames);

        // The list order is swapped here, so diffList is tried first and sameList is the fallback.
        replaceNames(challenge, diffList, sameList, allNames, regexes[4],
            regexesThey[4], regexesTheir[4], regexesThem[4], regexesThe[4]);
        if (allNames.isEmpty()) collectCandidates(sameList, diffList, allNames);

        replaceNames(challenge, diffList, sameList, allNames, regexes[1],
            regexesThey[1], regexesTheir[1], regexesThem[1], regexesThe[1]);
        if (allNames.isEmpty()) collectCandidates(sameList, diffList, allNames);

        // allNames is passed both as the first list and as the pool, with an empty fallback, so
        // the draw is from everyone regardless of gender.
        replaceNames(challenge, allNames, new ArrayList<String>(), allNames,
            regexes[3], regexesThey[3], regexesTheir[3], regexesThem[3], regexesThe[3]);
        if (allNames.isEmpty()) collectCandidates(sameList, diffList, allNames);

        replaceNames(challenge, allNames, new ArrayList<String>(), allNames,
                regexes[0], regexesThey[0], regexesTheir[0], regexesThem[0], regexesThe[0]);
        if (allNames.isEmpty()) collectCandidates(sameList, diffList, allNames);
    }

    /**
     * Below dirtiness 4 the pool is every question except the current one, held in a copy. From 4
     * up it is the current question's partners list itself.
     */
    protected ArrayList<Question> getPlayerPool()
    {
        ArrayList<Question> pool;
        if (dirtiness < 4)
        {
            pool = new ArrayList<Question>(QuestionStore.INSTANCE.getQuestions());
            // Removes the first element equal to the player from the copy; the stored question
            // list is untouched.
            pool.remove(player);
        }
        else pool = player.partners;
        return pool;
    }

    /**
     * A shake does exactly what the change button does, including the refresh limit check and the
     * score cost.
     */
    private void initShakeDetector()
    {
        shakeDetector = new ShakeDetector(getActivity());
        shakeDetector.setListener(new ShakeDetector.OnShakeListener()
        {
            public void onShake()
            {
                changeChallenge();
                AnalyticsTracker.getInstance().logEvent(screenName, "ShakeDetected");
            }
        });
    }

    /**
     * Returns the same fragment with its arguments set; onCreateView reads those arguments, so
     * this must happen before the view is created.
     */
    protected static ChallengeFragment newInstance(ChallengeFragment fragment, Bundle data)
    {
        fragment.setArguments(data);
        return fragment;
    }

    public void setTimerEnabled(boolean value)
    {
        // The early return leaves the icon alone when nothing changes.
        if (timerEnabled == value) return;

        timerEnabled = value;
        updateTimerIcon();
    }

    /**
     * A challenge that already exists, from the preview path or a subclass, is shown as is with no
     * animation, sound or count. Otherwise loadNextChallenge(false) runs, which may play the
     * sound.
     */
    protected void bindChallengeData()
    {
        nameText.setText(player.name);

        Bitmap img = player.image;
        // With no bitmap, the thumbnail keeps whatever the layout gives it.
        if (img != null)
            thumbnailView.setImageBitmap(img);

        if (currentChallenge != null)
        {
            challengeText.setText(currentChallenge.description);
            String[] goods = getResources().getStringArray(R.array.virtualGoods);
            AppUtils.helper.setVirtualGoods(goods, currentChallenge.pack);
        }
        else loadNextChallenge(false);
    }

    /**
     * Unlike setTimerEnabled, this always toggles and always refreshes the icon.
     */
    public void flipTimerEnabled()
    {
        timerEnabled = !timerEnabled;
        updateTimerIcon();
    }

    @Override
    public boolean onBackPressed()
    {
        // The base result is ignored. Back always takes the forfeit path with a null view, which
        // that listener never reads, and reports the press as handled.
        super.onBackPressed();

        // treat back as a forfeit
        forfeitClickListener.onClick(null);

        return true;
    }

    /**
     * 61 seconds in one-second ticks. Integer division truncates, so 59,400 ms left shows "59". It
     * is built with the fragment but touches chronometer, so it must only start after
     * onCreateView.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(61000, 1000)
    {
        public void onTick(long millisUntilFinished)
        {
            chronometer.setText(String.valueOf(millisUntilFinished / 1000));
        }

        public void onFinish()
        {
            // Shows "0" explicitly, because the last tick can come with more than a second of
            // margin before finishing.
            chronometer.setText("0");
        }
    };

    private View.OnClickListener doneClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The image is swapped before completing so the pressed state shows while the result
            // is handled.
            ChallengeFragment.this.doneImage.setImageResource(R.drawable.ic_done2_gl);
            completeChallenge();
            AnalyticsTracker.getInstance().logEvent(screenName, "SpinPressed");
        }
    };

    private View.OnClickListener forfeitClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            ChallengeFragment.this.forfeitImage.setImageResource(R.drawable.ic_forefeit2_gl);
            SoundManager sound = SoundManager.instance;
            sound.playSound(sound.wompSoundId);
            // Forfeiting costs 5 points only with pack B and never in preview, but the label is
            // refreshed either way.
            if (ChallengeFragment.this.app.isKeepingScore && !isPreview)
                ChallengeFragment.this.player.subtractScore(5);

            // The label is refreshed even when no points were taken.
            ChallengeFragment.this.scoreText.setText(String.valueOf(ChallengeFragment.this.player.getScore()));
            finishChallenge(false);
            AnalyticsTracker.getInstance().logEvent(screenName, "ForfeitPressed");
        }
    };

    private View.OnClickListener scoreClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Result code 3 carries no data. listener must have been set through setListener
            // before any of these clicks, since it is used without a null check.
            listener.onResult(3, null);
            AnalyticsTracker.getInstance().logEvent(screenName, "ScorePressed");
        }
    };

    /**
     * A non-null result replaces the selectChallenge pick in loadNextChallenge; null triggers the
     * repopulate intent.
     */
    protected abstract Challenge loadStoredChallenge();

    /**
     * Empty hooks called from onCreateView with the timer drawables; subclasses may override them.
     */
    public void setTimerOnIcon(int resId) {}

    public void setTimerOffIcon(int resId) {}

    /**
     * Called after player is loaded and before any view field is assigned.
     */
    protected abstract void initChallenge();

    /**
     * Its description is overwritten with the preview text and then name-substituted.
     */
    protected abstract Challenge createPreviewChallenge();

    /**
     * When this returns false, loadNextChallenge stamps the challenge as last used in the
     * database.
     */
    protected abstract boolean isRecentlyUsed(Challenge challenge);

    /**
     * Its pick is kept only when loadStoredChallenge returns null or throws.
     */
    protected abstract Challenge selectChallenge();

    /**
     * Called after all views, listeners and preview state are set up and before bindChallengeData.
     */
    protected abstract void initViews();

    /**
     * Stops with a toast at the first failure: no camera activity, unmounted storage, file
     * creation error or null file. photoFile stays in a field so onActivityResult can find the
     * picture under request code 9.
     */
    public void takePhoto()
    {
        AnalyticsTracker.getInstance().logEvent(screenName, "CameraBtnPressed");

        if (!ImageStorage.getInstance().hasActivityFor(getActivity(), MediaStore.ACTION_IMAGE_CAPTURE))
        {
            app.showToastResource(getActivity(), R.string.errorCantStartCamera, Toast.LENGTH_SHORT).show();
            AppUtils.helper.logError("examplestudio.fenvivik", "No camera activity available");
            return;
        }

        if (!ImageStorage.getInstance().isExternalStorageMounted())
        {
            app.showToastResource(getActivity(), R.string.errorExternalStorageUnmounted, Toast.LENGTH_SHORT).show();
            AppUtils.helper.logError("examplestudio.fenvivik", "SD card not mounted");
            return;
        }

        Intent takePicIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try
        {
            String appName = getResources().getString(R.string.app_name);
            photoFile = ImageStorage.getInstance().createImageFile(appName);
        }
        catch (IOException e)
        {
            app.showToastResource(getActivity(), R.string.errorCantStartCamera, Toast.LENGTH_SHORT).show();
            AppUtils.helper.logError("examplestudio.fenvivik", e.getMessage());

            return;
        }

        if (photoFile != null)
        {
            takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            takePicIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivityForResult(takePicIntent, 9);
        }
        else
        {
            app.showToastResource(getActivity(), R.string.errorCantStartCamera, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Enabling starts a fresh 61-second countdown and shows it; disabling stops it and hides the
     * chronometer.
     */
    public void toggleTimer()
    {
        flipTimerEnabled();
        if (isTimerEnabled())
        {
            timerState = TimerState.Started;
            chronometer.setText("");
            chronometer.setVisibility(View.VISIBLE);
            countDownTimer.start();

            AnalyticsTracker.getInstance().logEvent(screenName, "TimerTurnedOn");
        }
        else
        {
            timerState = TimerState.Stopped;
            countDownTimer.cancel();
            chronometer.setVisibility(View.GONE);

            AnalyticsTracker.getInstance().logEvent(screenName, "TimerTurnedOff");
        }
    }

    public void changeChallenge()
    {
        // Example with limit 4: the first load makes challengeCount 1, three changes raise it to
        // 4, and the fourth press only plays the sound and hides the change button.
        if (refreshLimit != -1 && challengeCount >= refreshLimit)
        {
            SoundManager soundMgr = SoundManager.instance;
            soundMgr.playSound(soundMgr.wooshSoundId);
            changeLayout.setVisibility(View.INVISIBLE);
            return;
        }

        if (isTimerEnabled())
        {
            // stop and hide the countdown timer
            timerState = TimerState.Stopped;
            countDownTimer.cancel();
            chronometer.setVisibility(View.GONE);
            setTimerEnabled(false);
        }

        // A change costs 1 point when scores are kept, against 5 for a forfeit.
        if (app.isKeepingScore)
            player.subtractScore(1);
        scoreText.setText(String.valueOf(player.getScore()));

        // The replaced challenge is counted as a skip on the server unless it is custom.
        if (!currentChallenge.isCustom)
            new TrackStatsTask().execute((int)currentChallenge.challengeId,
                TrackAction.TRACK_SKIP.ordinal());
        // isSkipped true means a newly loaded challenge plays no sound effect unless speech
        // handles it.
        loadNextChallenge(true);

        AnalyticsTracker.getInstance().logEvent(screenName, "ChangeChallengePressed");
    }

    /**
     * Kept separate from finishChallenge so subclasses can override completion.
     */
    protected void completeChallenge()
    {
        finishChallenge(true);
    }

    protected void finishChallenge(boolean isCompleted)
    {
        // Any speech of the description is cut off before leaving.
        if (app.ttsState == TtsHelper.TtsStatus.IS_READY && app.tts.isSpeaking())
            app.tts.stop();

        // in preview mode, just exit
        if (isPreview)
        {
            // Preview records nothing and reports code 4 with no data.
            listener.onResult(4, null);
            return;
        }

        // Forfeits are recorded as finished too; only completions raise the played count that
        // rewardChallengesPlayed checks.
        player.addFinishedChallenge(currentChallenge);
        if (isCompleted)
            SettingsStore.getInstance().incrementNumChallengesPlayed();

        if (!currentChallenge.isCustom)
            new TrackStatsTask().execute((int)currentChallenge.challengeId,
                isCompleted ? TrackAction.TRACK_PLAY.ordinal() : TrackAction.TRACK_SKIP.ordinal());

        Bundle data = new Bundle();
        data.putBoolean("com.melnobex.library.fenvivik.IS_CHALLENGE_COMPLETED", isCompleted);
        data.putString("com.melnobex.library.fenvivik.NAME", player.name);

        // Code 5 carries whether the challenge was completed and the player's name.
        listener.onResult(5, data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the request made by takePhoto (9) with a successful result is handled; the file is
        // passed to ImageStorage.scanFile and the photo reward is shown.
        if (requestCode == 9 && resultCode == Activity.RESULT_OK)
        {
            if (photoFile != null)
            {
                ImageStorage.getInstance().scanFile(getActivity(), photoFile.getAbsolutePath());
                RewardNotifier.getInstance().showReward(getActivity(), "reward_pic_snapped",
                    R.string.rewardPicSnapped);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.showchallenge, container, false);

        Bundle data = getArguments();
        // A missing dirtiness argument falls back to 1.
        dirtiness = data.getInt("com.melnobex.library.fenvivik.DIRTINESS", 1);
        String playerName = getArguments().getString("com.melnobex.library.fenvivik.NAME");
        // The preview keys use a different prefix from the other argument keys, so callers must
        // use these exact strings. Any preview text switches the fragment into preview mode.
        String previewDesc = getArguments().getString("com.mangobid.library.fenvivik.PREVIEW_DESC");
        isPreview = previewDesc != null;

        QuestionStore questionStore = QuestionStore.INSTANCE;
        // The player must be loaded before initChallenge and before the views are bound, since
        // both read it.
        player = questionStore.getQuestion(playerName);
        initChallenge();

        nameText = (TextView) rootView.findViewById(R.id.txtName);
        AppUtils.helper.setFont(app, nameText, R.string.font);

        scoreText = (TextView) rootView.findViewById(R.id.txtScore);
        scoreText.setOnClickListener(scoreClickListener);
        // The score shows only when scores are kept and the fragment is not a preview.
        scoreText.setVisibility(app.isKeepingScore && !isPreview ?
            View.VISIBLE : View.GONE);
        thumbnailView = (ImageView) rootView.findViewById(R.id.imgThumbnail);

        cameraLayout = (LinearLayout) rootView.findViewById(R.id.layCamera);
        ImageView cameraButton = (ImageView) rootView.findViewById(R.id.btnCamera);
        if (!ImageStorage.isEnabled(getActivity()))
            cameraLayout.setVisibility(View.INVISIBLE);
        cameraLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                takePhoto();
            }
        });

        timerLayout = (LinearLayout) rootView.findViewById(R.id.layTimer);
        timerButton = (ImageView) rootView.findViewById(R.id.btnTimer);
        // The hooks receive the off and on drawables before the timer is used.
        setTimerOffIcon(R.drawable.ic_time_gl);
        setTimerOnIcon(R.drawable.ic_time);
        timerLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleTimer();
            }
        });
        chronometer = (TextView) rootView.findViewById(R.id.chronometer);
        chronometer.setOnClickListener(chronoClickListener);
        // If the clock font cannot be loaded, the error is logged and the default typeface stays.
        try
        {
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/clock.ttf");
            chronometer.setTypeface(tf);
        }
        catch (Exception e)
        {
            AppUtils.helper.logError("examplestudio.fenvivik", e.getMessage());
        }

        changeLayout = (LinearLayout) rootView.findViewById(R.id.layChangeChallenge);
        ImageView changeButton = (ImageView) rootView.findViewById(R.id.btnChangeChallenge);
        // Both the button and the shake detector depend on allowDareChanges.
        changeLayout.setVisibility(app.allowDareChanges ? View.VISIBLE : View.INVISIBLE);
        changeLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                changeChallenge();
            }
        });

        challengeText = (TextView) rootView.findViewById(R.id.lblChallenge);
        textAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.showchallenge);

        forfeitLayout = (RelativeLayout) rootView.findViewById(R.id.forfeitLayout);
        forfeitImage = (ImageView) rootView.findViewById(R.id.forfeit);
        forfeitLayout.setOnClickListener(forfeitClickListener);

        doneLayout = (RelativeLayout) rootView.findViewById(R.id.doneLayout);
        doneImage = (ImageView) rootView.findViewById(R.id.done);
        doneLayout.setOnClickListener(doneClickListener);

        if (isPreview)
        {
            // The first stored name is the fallback when no pronoun is requested or nobody
            // matches.
            String preview = questionStore.getQuestionNames().get(0);
            // 0 means no preference, 1 asks for TYPE_TRUTH and any other value for TYPE_BOTH.
            // Example: 2 selects the first person of TYPE_BOTH.
            int pronoun = getArguments().getInt("com.mangobid.library.fenvivik.PREVIEW_GENDER", 0);

            Integer gender = null;
            if (pronoun != 0)
                gender = pronoun == 1 ? Question.TYPE_TRUTH : Question.TYPE_BOTH;

            // pick the first person matching the requested pronoun
            if (pronoun != 0)
            {
                // Takes the first name in store order whose gender matches, so the same person is
                // chosen each time for a given store.
                for (String name : questionStore.getNames())
                    if (questionStore.getQuestion(name).gender == gender)
                    {
                        preview = name;
                        break;
                    }
            }

            player = questionStore.getQuestion(preview);
            currentChallenge = createPreviewChallenge();
            currentChallenge.description = previewDesc;
            // Substitution runs with the preview player in place, so names drawn exclude that
            // person.
            substituteNames(currentChallenge);
            // Changing a preview challenge is not offered.
            changeLayout.setVisibility(View.INVISIBLE);
        }

        // Computed after preview may have swapped the player, so the sound row follows the
        // person actually shown.
        tableIndex = player.gender == Question.TYPE_TRUTH ? 1 : 2;
        scoreText.setText(String.valueOf(player.getScore()));
        // Preview gives no forfeit button, matching the forfeit path that would only exit.
        forfeitLayout.setVisibility(isPreview ? View.GONE : View.VISIBLE);

        if (app.allowDareChanges && !isPreview)
            initShakeDetector();

        // The remote value replaces the field default, and -1 there disables the limit.
        refreshLimit = RemoteSettings.instance.getSettingInt("num_challenge_refreshes_limit", 4);

        OverlayManager.getInstance().showOverlayIfNeeded(rootView, "ShowChallenge");

        // initViews runs before bindChallengeData, so subclass views exist when the first
        // challenge is shown. The milestone reward is checked last.
        initViews();
        bindChallengeData();
        rewardChallengesPlayed();

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Dropping the file reference means a camera result that arrives after destruction is
        // ignored.
        photoFile = null;
    }

    @Override
    public void onPause()
    {
        // Stopping here and starting in onResume keeps shake detection active only while the
        // fragment is resumed.
        super.onPause();

        if (shakeDetector != null)
            shakeDetector.stop();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Sent on every resume, in addition to the screen event logged by the base class.
        AnalyticsTracker.getInstance().logLabeledEvent(screenName, "Dirtiness", String.valueOf(dirtiness), 0);

        if (shakeDetector != null)
            shakeDetector.start();
    }

    public boolean isTimerEnabled()
    {
        return timerEnabled;
    }

    protected void loadNextChallenge(boolean isSkipped)
    {
        // The subclass pick is the fallback, used when loadStoredChallenge returns null or throws.
        currentChallenge = selectChallenge();

        try
        {
            Challenge c = loadStoredChallenge();
            if (c != null)
                currentChallenge = c;
            else
            {
                // When nothing is stored, the repopulate activity is started if an intent is
                // available, but the selected challenge is still shown.
                Intent data = RepopulateDB.createRepopulateIntent(app);
                if (data != null)
                    startActivity(data);
            }
        }
        catch (Exception ex)
        {
            EmailError.reportError(ex, getActivity());
        }

        // Substitution rewrites the description on the challenge object itself, so the displayed,
        // spoken and recorded text is the one with names filled in.
        substituteNames(currentChallenge);
        challengeText.setText(currentChallenge.description);
        challengeText.startAnimation(textAnimation);

        String[] goods = getResources().getStringArray(R.array.virtualGoods);
        AppUtils.helper.setVirtualGoods(goods, currentChallenge.pack);

        // Every shown challenge is added to the player, including those later skipped.
        player.addShownChallenge(currentChallenge);
        // A failed or throwing timestamp update is reported and the challenge is still shown.
        if (!isRecentlyUsed(currentChallenge))
            try
            {
                // challenge is ready, set last used
                boolean success = app.database.updateLastUsed(currentChallenge);
                if (!success)
                    EmailError.reportError(new Exception("Unable to update last used timestamp"), getActivity());
            }
            catch (Exception ex)
            {
                EmailError.reportError(ex, getActivity());
            }

        challengeCount++;

        // Speech takes priority. If enabled and ready the description is spoken, if not yet
        // initialised the TtsHelper activity is started, and only otherwise does a first load (not
        // a skip) play soundTable[tableIndex][dirtiness].
        if (app.isSpeakingEnabled && app.ttsState == TtsHelper.TtsStatus.IS_READY)
        {
            try
            {
                app.tts.speak(currentChallenge.description, TextToSpeech.QUEUE_FLUSH, null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (app.isSpeakingEnabled && app.ttsState == TtsHelper.TtsStatus.IS_NOT_INIT)
        {
            startActivity(new Intent(getActivity(), TtsHelper.class));
        }
        else if (!isSkipped)
        {
            int res = soundTable[tableIndex][dirtiness];
            SoundManager.instance.playSound(res);
        }
    }

    /**
     * Passed to the background task as an ordinal, since its parameters are Integers.
     */
    private enum TrackAction { TRACK_SKIP, TRACK_PLAY };

    private class TrackStatsTask extends AsyncTask<Integer, Void, Void>
    {
        /**
         * Maps the app's language resource to a column prefix. Example: "es-rES" gives "es", and
         * any unlisted language gives "en".
         */
        private String getLanguageSuffix()
        {
            String language = app.getResources().getString(R.string.language);
            String suffix = "en";

            if (language.equals("de"))
                suffix = "de";
            else if (language.equals("fr"))
                suffix = "fr";
            else if (language.equals("es-rES"))
                suffix = "es";
            else if (language.equals("it"))
                suffix = "it";
            else if (language.equals("ko"))
                suffix = "ko";
            else if (language.equals("zh"))
                suffix = "zh";

            return suffix;
        }

        @Override
        protected Void doInBackground(Integer... params)
        {
            // params[0] is the challenge id and params[1] the TrackAction ordinal; execute must
            // supply both.
            int challengeId = params[0];
            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("ChallengeStats");
            query.whereEqualTo("challengeId", challengeId);
            try
            {
                // Parse errors, including no row for this id, are swallowed, so the count is
                // simply not updated.
                ParseObject challengeStats = query.getFirst();
                TrackAction action = TrackAction.values()[params[1]];

                switch (action)
                {
                    case TRACK_PLAY:
                        // Example: a German play increments "deNumPlays"; a skip of the same
                        // challenge increments "deNumSkips".
                        String columnName = getLanguageSuffix() + "NumPlays";
                        challengeStats.increment(columnName);
                        break;
                    case TRACK_SKIP:
                        columnName = getLanguageSuffix() + "NumSkips";
                        challengeStats.increment(columnName);
                        break;
                }

                // The save runs on the task's background thread, so this blocking call does not
                // hold up the UI.
                challengeStats.save();
            }
            catch (ParseException e)
            {
                // NOP
            }

            return null;
        }
    }
}
