/*
 * Plays whole turns through GameFixture with three players and checks the challenge screen: how
 * person codes in a challenge are filled from the players, what Done, Forfeit, Back and Change do
 * to scores and screens, the limit on changes, the shake sensor, the sixty-second timer, the
 * camera and read-aloud options, the sounds and the reward at fifty played challenges. Flags on
 * the fixture's application are set before start or between turns, and sounds are read from the
 * shadow of SoundManager's shared pool.
 */
package com.melnobex.library.fenvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;

import app.fenvivik.ImageStorage;
import app.fenvivik.SoundManager;

import com.melnobex.library.fenvivik.sync.SettingsStore;
import com.melnobex.truthordarepg.R;
import com.utils.goods.CoinManager;
import com.utils.goods.RewardTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ChallengeScreenTest {

	/**
	 * Asks the shadow of the shared SoundPool whether this raw resource has been played.
	 */
	private static boolean played(int sound) {
		return shadowOf(SoundManager.instance.soundPool).wasResourcePlayed(sound);
	}

	@Test
	public void theChallengeFitsThePlayerAndNamesTheOthers() throws Exception {
		GameFixture f = GameFixture.threePlayers();
		f.app.isMyChallengesOnly = true; // my challenges only
		// Going by their descriptions, the other three challenges each miss this man's turn, by
		// dirtiness, player count or gender. That leaves only this one at level 1 with three
		// players, and only "for a woman" for Eve.
		f.own(DefaultChallenge.createDefault(), "Ask {O1} about {O1.their} day. {O1.they} smiles at {S1}'s joke", 1, 3, 1);
		f.own(DefaultChallenge.createDefault(), "too dirty", 2, 2, 0);
		f.own(DefaultChallenge.createDefault(), "for more people", 1, 4, 0);
		f.own(DefaultChallenge.createDefault(), "for a woman", 1, 2, 2);
		f.start();
		// a turn of one of the men (Adam, Bob): Eve's turn is passed with Back
		String player = f.go();
		// Turns are drawn at random, so Back passes Eve's turns until one of the men comes up.
		while (player.equals("Eve")) {
			f.back();
			player = f.go();
		}
		f.pick(true);
		String other = player.equals("Adam") ? "Bob" : "Adam";
		// {O1} becomes the one player of the other gender, Eve, with her pronouns, capitalised at
		// the start of a sentence. {S1} becomes the other man.
		assertEquals("Ask Eve about her day. She smiles at " + other + "'s joke", f.text(R.id.lblChallenge));
		assertEquals(player, f.text(R.id.txtName));
		f.click(R.id.doneLayout);
		// Back is pressed until Eve's turn comes up, so that the same challenge pool is checked
		// for a woman.
		while (!f.go().equals("Eve"))
			f.back();
		f.pick(true);
		assertEquals("for a woman", f.text(R.id.lblChallenge));
	}

	@Test
	public void withoutBuiltInTruthsThePlaceholderShowsAndRepopulationIsOffered() throws Exception {
		GameFixture f = GameFixture.threePlayers();
		// Deleting every built-in truth leaves no candidate, so a truth turn falls back to the
		// placeholder text.
		for (Challenge c : f.app.database.loadBuiltInChallenges(DefaultChallenge.createDefault()))
			assertTrue(f.app.database.deleteChallenge(c));
		f.start();
		f.go();
		f.pick(true);
		assertEquals(f.app.getString(R.string.dummyChallenge), f.text(R.id.lblChallenge));
		// Besides the placeholder, the game screen starts RepopulateDB and passes a truth count of
		// 0.
		Intent repopulate = shadowOf(f.game.get()).getNextStartedActivity();
		assertEquals(RepopulateDB.class.getName(), repopulate.getComponent().getClassName());
		assertEquals(0, repopulate.getIntExtra("numTruths", -1));
		f.click(R.id.doneLayout);
		assertTrue(f.screen() instanceof SelectRandomNameFragment);
	}

	@Test
	public void doneForfeitBackAndChangeWithItsLimit() throws Exception {
		GameFixture f = GameFixture.threePlayers();
		f.app.isKeepingScore = true; // scores kept
		f.start();
		Question player = QuestionStore.INSTANCE.getQuestion(f.go());
		f.pick(true);
		String first = f.text(R.id.lblChallenge);
		// Starting the timer first shows that a change also hides the chronometer.
		f.click(R.id.layTimer);
		f.click(R.id.layChangeChallenge);
		assertNotEquals(first, f.text(R.id.lblChallenge));
		// With scores kept, each change costs one point.
		assertEquals("-1", f.text(R.id.txtScore));
		assertEquals(View.GONE, f.view(R.id.chronometer).getVisibility());
		f.click(R.id.layChangeChallenge);
		f.click(R.id.layChangeChallenge);
		assertFalse(played(R.raw.woosh));
		String fourth = f.text(R.id.lblChallenge);
		// Three changes are allowed. This fourth press keeps the challenge, hides the button and
		// plays the woosh, and the score stays at -3 from the three changes.
		f.click(R.id.layChangeChallenge);
		assertEquals(fourth, f.text(R.id.lblChallenge));
		assertEquals(View.INVISIBLE, f.view(R.id.layChangeChallenge).getVisibility());
		assertTrue(played(R.raw.woosh));
		assertEquals(-3, player.getScore());

		// A forfeit plays the womp, takes five more points (-3 to -8) and returns to name
		// selection.
		f.click(R.id.forfeitLayout);
		assertTrue(played(R.raw.womp));
		assertEquals(-8, player.getScore());
		assertTrue(f.screen() instanceof SelectRandomNameFragment);
		player = QuestionStore.INSTANCE.getQuestion(f.go());
		f.pick(false);
		// Back on a dare leaves this player at -5 and, like a change or a forfeit, does not count
		// as a played challenge.
		f.back();
		assertEquals(-5, player.getScore());
		assertTrue(f.screen() instanceof SelectRandomNameFragment);
		assertEquals(0, SettingsStore.getInstance().getNumChallengesPlayed());

		f.go();
		f.pick(false);
		// Only Done counts a played challenge, and with scores kept it leads to
		// ScorePerformanceFragment, not to name selection.
		f.click(R.id.doneLayout);
		assertEquals(1, SettingsStore.getInstance().getNumChallengesPlayed());
		assertTrue(f.screen() instanceof ScorePerformanceFragment);
	}

	@Test
	public void backOnAPreviewCostsNobodyPoints() throws Exception {
		GameFixture f = GameFixture.threePlayers();
		f.app.isKeepingScore = true;
		Bundle b = new Bundle();
		// The preview description is passed in a Bundle nested under the BUNDLE extra, as
		// ActivityPreviewChallenge reads it.
		b.putString("com.mangobid.library.fenvivik.PREVIEW_DESC", "Kiss {O1}");
		ActivityPreviewChallenge preview = Robolectric.buildActivity(ActivityPreviewChallenge.class,
				new Intent().putExtra("com.mangobid.library.fenvivik.BUNDLE", b)).setup().get();
		// The fragment handles Back itself (true) and finishes the preview activity.
		assertTrue(((BaseFragment) preview.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onBackPressed());
		assertTrue(preview.isFinishing());
		// Even with scores kept, no stored player loses points for leaving a preview.
		for (String name : GameFixture.names())
			assertEquals(0, QuestionStore.INSTANCE.getQuestion(name).getScore());
	}

	@Test
	public void aShakeChangesTheChallengeUnlessChangesAreOff() throws Exception {
		GameFixture f = GameFixture.threePlayers();
		SensorManager sensors = (SensorManager) f.app.getSystemService(Context.SENSOR_SERVICE);
		// A shadow accelerometer has to be added before start so the challenge screen can register
		// for it.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		f.start();
		f.go();
		f.pick(true);
		String first = f.text(R.id.lblChallenge);
		// Nine readings alternate between 0 and 20 on the x axis. Each is spaced by 120 ms of both
		// sleep and fixture idling, so the readings count as a shake whichever clock the detector
		// reads.
		for (int i = 0; i < 9; i++) {
			Thread.sleep(120);
			GameFixture.idle(120);
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { i % 2 * 20f, 0f, 0f }).setTimestamp(1).build());
		}
		assertNotEquals(first, f.text(R.id.lblChallenge));
		f.click(R.id.doneLayout);
		// Done unregisters the sensor listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());

		f.app.allowDareChanges = false; // changes not allowed
		f.go();
		f.pick(true);
		assertEquals(View.INVISIBLE, f.view(R.id.layChangeChallenge).getVisibility());
		// With changes off, the change button is hidden and no listener is registered at all.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void theTimerCountsDownFromSixty() throws Exception {
		GameFixture f = GameFixture.threePlayers().start();
		f.go();
		f.pick(false);
		assertEquals(View.GONE, f.view(R.id.chronometer).getVisibility());
		f.click(R.id.layTimer);
		assertEquals(View.VISIBLE, f.view(R.id.chronometer).getVisibility());
		// A second of idling shows the count at 60, and ten more seconds bring it to 50.
		GameFixture.idle(1000);
		assertEquals("60", f.text(R.id.chronometer));
		GameFixture.idle(10000);
		assertEquals("50", f.text(R.id.chronometer));
		f.click(R.id.chronometer); // pause
		GameFixture.idle(5000);
		assertEquals("50", f.text(R.id.chronometer));
		// Clicking again restarts from 60 rather than resuming at 50, and a full minute later the
		// count stops at 0.
		f.click(R.id.chronometer); // starts again from the full minute
		GameFixture.idle(1000);
		assertEquals("60", f.text(R.id.chronometer));
		GameFixture.idle(60000);
		assertEquals("0", f.text(R.id.chronometer));
		// A second tap on the timer button hides the chronometer again.
		f.click(R.id.layTimer);
		assertEquals(View.GONE, f.view(R.id.chronometer).getVisibility());
	}

	@Test
	public void thePhotoButtonNeedsACameraAndReadingAloudNeedsSpeech() throws Exception {
		GameFixture f = GameFixture.threePlayers();
		f.app.isSpeakingEnabled = true; // read aloud, speech not set up yet
		f.start();
		f.go();
		f.pick(true);
		// The camera row stays hidden while the device reports no camera.
		assertEquals(View.INVISIBLE, f.view(R.id.layCamera).getVisibility());
		// Reading aloud turned on while speech is not ready starts TtsHelper to set it up, and no
		// drumroll plays.
		Intent setup = shadowOf(f.game.get()).getNextStartedActivity();
		assertEquals(TtsHelper.class.getName(), setup.getComponent().getClassName());
		assertFalse(played(R.raw.drumroll));
		f.click(R.id.doneLayout);

		// Clearing ImageStorage's cachedEnabled makes the camera check run again after the camera
		// feature is set below.
		CoreFixture.set(ImageStorage.class, null, "cachedEnabled", null);
		shadowOf(f.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		f.app.tts = new TextToSpeech(f.app, null);
		f.app.ttsState = TtsHelper.TtsStatus.IS_READY;
		f.go();
		f.pick(false);
		// With speech ready, the dare's text is spoken and the clapping sound is left out.
		assertEquals(f.text(R.id.lblChallenge), shadowOf(f.app.tts).getLastSpokenText());
		assertFalse(played(R.raw.clapping));
		assertEquals(View.VISIBLE, f.view(R.id.layCamera).getVisibility());
		// The device has a camera but no app handles the request, so an error toast shows.
		f.click(R.id.layCamera); // no camera app
		assertEquals(f.app.getString(R.string.errorCantStartCamera), GameFixture.toast());
	}

	@Test
	public void theSoundsAndTheRewardForFiftyPlayed() throws Exception {
		GameFixture f = GameFixture.threePlayers();
		// The played count is seeded at 49 so this turn's Done makes it 50.
		f.app.getSharedPreferences("TRUTH_OR_DARE", Context.MODE_PRIVATE).edit().putInt("NUM_CHALLENGES_PLAYED", 49).commit();
		f.start();
		f.go();
		f.pick(true);
		// The shown truth is a built-in one at dirtiness 1 with all of its codes filled in, and as
		// a truth it plays the drumroll.
		Challenge truth = ((ChallengeFragment) f.screen()).currentChallenge;
		assertFalse(truth.isCustom);
		assertEquals(1, truth.dirtiness);
		assertFalse(f.text(R.id.lblChallenge).contains("{"));
		assertTrue(played(R.raw.drumroll));
		assertFalse(played(R.raw.clapping));
		f.click(R.id.doneLayout);
		assertEquals(50, SettingsStore.getInstance().getNumChallengesPlayed());

		// Coins and the reward amount are read first, so the new total can be checked as coins
		// plus reward.
		int coins = CoinManager.getInstance().getCoins();
		int reward = RewardTracker.getInstance(f.app).getRewardAmount("reward_50_challenges_played");
		assertTrue(reward > 0);
		f.go();
		f.pick(false);
		// The next turn's dare plays the clapping, shows the reward toast and adds the reward to
		// the coins.
		assertTrue(played(R.raw.clapping));
		assertEquals("50 challenges played! You earned " + reward + " coins.", GameFixture.toast());
		assertEquals(coins + reward, CoinManager.getInstance().getCoins());
	}
}
