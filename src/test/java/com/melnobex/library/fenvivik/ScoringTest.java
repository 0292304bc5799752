/*
 * Plays three-player games through GameFixture with score keeping on and checks points, sounds,
 * the scoreboard and the ends of rounds, levels and games. Each turn runs go() for the next
 * player's name, then pick() with a boolean choice, then done or forfeit. On the scoring screen a
 * heart gives 1 to 5 points. Scores are read back from QuestionStore by player name. GameProgress
 * and SoundManager are process-wide singletons that the tests read and sometimes set directly.
 */
package com.melnobex.library.fenvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.fenvivik.GameProgress;
import app.fenvivik.SoundManager;

import com.melnobex.truthordarepg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScoringTest {
	/**
	 * The hearts are in order, so HEARTS[n - 1] is the heart worth n points.
	 */
	private static final int[] HEARTS = { R.id.heart1, R.id.heart2, R.id.heart3, R.id.heart4, R.id.heart5 };

	private static int score(String name) {
		// Each player's score lives on the QuestionStore entry named after the player.
		return QuestionStore.INSTANCE.getQuestion(name).getScore();
	}

	private static GameFixture keepingScore() throws Exception {
		GameFixture f = GameFixture.threePlayers();
		// The flag must be set before start(), so the game is built with score keeping on.
		f.app.isKeepingScore = true;
		return f.start();
	}

	/** The name in row i of the scoreboard */
	private static String row(GameFixture f, int i) {
		ListView list = (ListView) f.view(R.id.lstScores);
		// The row view comes straight from the adapter, without a layout pass. The result reads as
		// "name score", for example "Adam 5".
		View row = list.getAdapter().getView(i, null, list);
		return ((TextView) row.findViewById(R.id.txtName)).getText() + " " + ((TextView) row.findViewById(R.id.txtScore)).getText();
	}

	@Test
	public void theHeartsAddPointsAndTheRoundEndsOnTheScoreboard() throws Exception {
		GameFixture f = keepingScore();
		ShadowSoundPool sounds = shadowOf(SoundManager.instance.soundPool);
		// The three players get 4, 2 and 5 points, so the third leads and the second is last.
		int[] points = { 4, 2, 5 };
		String[] players = new String[3];
		for (int i = 0; i < 3; i++) {
			players[i] = f.go();
			f.pick(i == 1);
			// During the first round the score shown on the challenge is still 0.
			assertEquals("0", f.text(R.id.txtScore));
			f.click(R.id.doneLayout);
			assertEquals("How well did " + players[i] + " do?", f.text(R.id.txtScoreMsg));
			// The judge is the prompt with its suffix removed, and must be a player other than the
			// one being judged.
			String judge = f.text(R.id.txtAnotherPlayer).replace(", you are the judge.", "");
			assertTrue(GameFixture.names().contains(judge) && !judge.equals(players[i]));
			f.click(HEARTS[points[i] - 1]);
			assertEquals(points[i], score(players[i]));
			// The coin sound loops points - 1 times, so 4 points plays it 4 times. Playback i is
			// this turn's.
			assertEquals(points[i] - 1, sounds.getResourcePlaybacks(R.raw.coin).get(i).loop);
		}
		// Three turns make a round, so after the third player the scoreboard shows.
		assertTrue(f.screen() instanceof ScoreboardFragment);
		assertEquals("Round 1 is over!", f.text(R.id.txtIsRoundOver));
		assertEquals("Round 2 of 10", f.text(R.id.txtRoundNumber));
		assertEquals(players[2], f.text(R.id.txtLeader));
		assertEquals("is leading!", f.text(R.id.txtLeader2));
		assertEquals(View.INVISIBLE, f.view(R.id.btnStartNewGame).getVisibility());
		// Rows are sorted by score, highest first: 5, 4, 2.
		assertEquals(Arrays.asList(players[2] + " 5", players[0] + " 4", players[1] + " 2"),
				Arrays.asList(row(f, 0), row(f, 1), row(f, 2)));
		f.click(R.id.btnContinue);
		assertEquals(players[2], f.text(R.id.txtCurrentLeader));

		// the score on the challenge covers it with the scoreboard; Continue comes back to it
		String player = f.go();
		f.pick(true);
		String challenge = f.text(R.id.lblChallenge);
		// Tapping the score covers the challenge with the scoreboard. The round-over line is gone
		// because the round is still running.
		f.click(R.id.txtScore);
		assertTrue(f.screen() instanceof ScoreboardFragment);
		assertEquals(View.GONE, f.view(R.id.txtIsRoundOver).getVisibility());
		f.click(R.id.btnContinue);
		assertTrue(f.screen() instanceof TruthFragment);
		assertEquals(challenge, f.text(R.id.lblChallenge));
		// Back on the scoring screen gives the three hearts it shows first
		f.click(R.id.doneLayout);
		int before = score(player);
		// Back on the scoring screen counts as three hearts, and play moves on to the next name.
		f.back();
		assertEquals(before + 3, score(player));
		assertTrue(f.screen() instanceof SelectRandomNameFragment);
	}

	@Test
	public void aHeartClickCountsAfterARatingOfNone() {
		View view = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.scoreperformance, null);
		int[] rated = { 0 };
		// A rating of 0 means no heart is selected; a tap on the second heart must still report 2.
		new HeartRating(view, 0, r -> rated[0] = r).setRating(0);
		view.findViewById(R.id.heart2).performClick();
		assertEquals(2, rated[0]);
	}

	@Test
	public void aLevelEscalatesAndAGameCanEndInATie() throws Exception {
		GameFixture f = GameFixture.threePlayers();
		f.app.isKeepingScore = true;
		f.app.numDaresPerLevel = 1; // one round a level
		f.start();
		// Nine rounds are completed out of 10, so this round ends the game.
		GameProgress.instance.roundsCompleted = 9; // the last round
		for (int i = 0; i < 3; i++) {
			f.go();
			f.pick(true);
			// Every player forfeits, so the game ends with all scores level.
			f.click(R.id.forfeitLayout);
		}
		ShadowSoundPool sounds = shadowOf(SoundManager.instance.soundPool);
		// A tie plays the trumpet and small applause; the full applause is heard only in the test
		// with a winner.
		assertTrue(sounds.wasResourcePlayed(R.raw.trumpet));
		assertTrue(sounds.wasResourcePlayed(R.raw.small_applause));
		assertFalse(sounds.wasResourcePlayed(R.raw.applause));
		assertEquals(f.app.getString(R.string.txtLeaderTiedOver), f.text(R.id.txtLeader));
		assertEquals(View.VISIBLE, f.view(R.id.imgGameOver).getVisibility());
		assertEquals(View.INVISIBLE, f.view(R.id.btnStartNewGame).getVisibility());
		f.click(R.id.btnContinue);
		// Continue after game over resets the rounds and the scores. The next challenge then shows
		// dirtiness 2.
		assertEquals(0, GameProgress.instance.roundsCompleted);
		assertEquals(0, score("Adam"));
		f.go();
		assertEquals("Dirtiness 2", f.text(R.id.dirtiness));
	}

	@Test
	public void anUnfinishedGameIsOfferedWhenTheGameStartsAgain() throws Exception {
		GameFixture f = keepingScore();
		String player = f.go();
		f.pick(false);
		f.click(R.id.doneLayout);
		f.click(R.id.heart5);
		f.back();
		// Back in the middle of a round finishes the game activity, with a score of 5 kept.
		assertTrue(f.game.get().isFinishing());

		// A new start offers the unfinished game on the scoreboard, and Start new game is visible
		// this time.
		f.start();
		assertTrue(f.screen() instanceof ScoreboardFragment);
		assertEquals(player, f.text(R.id.txtLeader));
		assertEquals(View.VISIBLE, f.view(R.id.btnStartNewGame).getVisibility());
		// With roundsCompleted forced to 1, Continue is shown to reset the round count while it
		// keeps the scores.
		GameProgress.instance.roundsCompleted = 1;
		f.click(R.id.btnContinue);
		assertTrue(f.screen() instanceof SelectRandomNameFragment);
		assertEquals(0, GameProgress.instance.roundsCompleted);
		assertEquals(5, score(player));
		assertEquals(player, f.text(R.id.txtCurrentLeader));

		f.back();
		f.start();
		// Start new game drops the old scores.
		f.click(R.id.btnStartNewGame);
		assertTrue(f.screen() instanceof SelectRandomNameFragment);
		assertEquals(0, score(player));
		f.back();
		f.start();
		// After that empty new game, a further start goes straight to choosing a name, without a
		// scoreboard.
		assertTrue(f.screen() instanceof SelectRandomNameFragment);
	}

	@Test
	public void turningThePhoneKeepsTheScreenAndDropsACoveringScoreboard() throws Exception {
		GameFixture f = keepingScore();
		String player = f.go();
		// recreate() imitates turning the phone, and idle(10) lets the new screens settle before
		// they are read.
		f.game.recreate();
		GameFixture.idle(10);
		assertEquals(player, f.text(R.id.txtName));
		f.pick(true);
		f.click(R.id.txtScore);
		// After recreation the covering scoreboard is gone and the challenge underneath is shown.
		f.game.recreate();
		GameFixture.idle(10);
		assertTrue(f.screen() instanceof TruthFragment);
		f.click(R.id.doneLayout);
		assertEquals("How well did " + player + " do?", f.text(R.id.txtScoreMsg));
	}

	@Test
	public void threePlayersPlayFromTheFirstTurnToGameOver() throws Exception {
		GameFixture f = keepingScore();
		int turns = 0, rounds = 0;
		while (true) {
			String player = f.go();
			// The pick alternates from turn to turn.
			f.pick(turns % 2 == 0);
			f.click(R.id.doneLayout);
			// Adam does best, Bob worst
			f.click(player.equals("Adam") ? R.id.heart5 : player.equals("Eve") ? R.id.heart3 : R.id.heart1);
			turns++;
			// Every third turn ends a round; on the tenth round the scoreboard shows game over
			// instead.
			if (f.screen() instanceof ScoreboardFragment) {
				rounds++;
				if (f.view(R.id.imgGameOver).getVisibility() == View.VISIBLE)
					break;
				assertEquals("Round " + rounds + " is over!", f.text(R.id.txtIsRoundOver));
				f.click(R.id.btnContinue);
			}
			assertTrue(f.screen() instanceof SelectRandomNameFragment);
		}
		// 10 rounds × 3 players = 30 turns. Adam gets 10 × 5 = 50, Eve 10 × 3 = 30 and Bob 10 × 1
		// = 10.
		assertEquals(30, turns);
		assertEquals(10, rounds);
		assertEquals(Arrays.asList(50, 30, 10), Arrays.asList(score("Adam"), score("Eve"), score("Bob")));
		assertEquals("Adam", f.text(R.id.txtLeader));
		assertEquals("wins the game!", f.text(R.id.txtLeader2));
		assertTrue(shadowOf(SoundManager.instance.soundPool).wasResourcePlayed(R.raw.applause));
		assertEquals(1, GameProgress.instance.gamesCompleted);
		assertTrue(GameFixture.toast().startsWith("Game completed!"));
		assertEquals(3, f.app.currentPreset().current()); // escalated after rounds 5 and 10

		// Continue after game over starts a fresh game: scores are zero, and with everyone tied
		// the leader line says so.
		f.click(R.id.btnContinue);
		assertTrue(f.screen() instanceof SelectRandomNameFragment);
		assertEquals(0, score("Adam"));
		assertEquals(f.app.getString(R.string.txtCurrentLeaderTied), f.text(R.id.txtCurrentLeader));
	}
}
