/*
 * Robolectric tests of the pick screen, where a touch on the yin-yang image chooses truth or dare.
 * They cover how the game mode and the auto-truth threshold force one side, and how the dirtiness
 * label steps the level. The tests run turns through GameFixture and compare the image's bitmap by
 * identity to tell the mixed image from the one-colour image.
 */
package com.melnobex.library.fenvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import app.fenvivik.GameProgress;

import com.melnobex.truthordarepg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PickTruthOrDareTest {

	private static Bitmap image(GameFixture f) {
		// The bitmap of the yin-yang view; assertSame compares it by identity.
		return ((BitmapDrawable) ((ImageView) f.view(R.id.yinYangImageView)).getDrawable()).getBitmap();
	}

	@Test
	public void aTouchOnTheRedHalfPicksTruthAndOnTheBlackHalfDare() throws Exception {
		GameFixture f = GameFixture.threePlayers().start();
		String player = f.go();
		Bitmap both = image(f);
		// A touch on a transparent corner picks nothing and leaves the pick screen open.
		f.touch(0, 0); // a transparent corner
		assertTrue(f.screen() instanceof PickFenviVikFragment);
		f.pick(true);
		assertTrue(f.screen() instanceof TruthFragment);
		assertEquals(player, f.text(R.id.txtName));
		assertEquals(1, ((ChallengeFragment) f.screen()).dirtiness);
		f.click(R.id.doneLayout);

		f.go();
		// The next turn reuses the same mixed bitmap object.
		assertSame(both, image(f));
		f.pick(false);
		assertTrue(f.screen() instanceof DareFragment);
	}

	@Test
	public void theModeAndTheAutoTruthThresholdForceASide() throws Exception {
		GameFixture f = GameFixture.threePlayers();
		f.app.isRandomTurns = false;
		// Fixed turns and a threshold of 2 mean six dares give each of the three players two.
		f.app.autoTruthThreshold = 2;
		f.start();
		// two dares each, played through: then truth is forced
		for (int i = 0; i < 6; i++) {
			f.go();
			f.pick(false);
			f.click(R.id.doneLayout);
		}
		f.go();
		// This truth-only bitmap is kept to compare with the truth-only mode later.
		Bitmap truthOnly = image(f);
		f.pick(false); // the whole image is the truth colour now
		assertTrue(f.screen() instanceof TruthFragment);
		f.click(R.id.forfeitLayout);

		// two truths each, as a played truth is recorded: then dare is forced
		for (String name : GameFixture.names()) {
			// Two finished challenges each reach the threshold of 2, so a truth pick then gives a
			// dare.
			QuestionStore.INSTANCE.getQuestion(name).addFinishedChallenge(DefaultChallenge.createDefault());
			QuestionStore.INSTANCE.getQuestion(name).addFinishedChallenge(DefaultChallenge.createDefault());
		}
		f.go();
		f.pick(true);
		assertTrue(f.screen() instanceof DareFragment);
		f.click(R.id.doneLayout);

		// a threshold of 0 forces nothing; the mode forces all truths or all dares
		f.app.autoTruthThreshold = 0;
		f.go();
		f.pick(true);
		assertTrue(f.screen() instanceof TruthFragment);
		f.click(R.id.doneLayout);
		// Mode 1 shows the truth-only image and turns a dare pick into truth. Mode 2 with the
		// threshold back at 2 turns a truth pick into a dare.
		f.app.gameMode = 1;
		f.go();
		assertSame(truthOnly, image(f));
		f.pick(false);
		assertTrue(f.screen() instanceof TruthFragment);
		f.click(R.id.doneLayout);
		f.app.gameMode = 2;
		f.app.autoTruthThreshold = 2;
		f.go();
		f.pick(true);
		assertTrue(f.screen() instanceof DareFragment);
	}

	@Test
	public void tappingTheDirtinessLabelStepsTheLevel() throws Exception {
		GameFixture f = GameFixture.threePlayers().start();
		f.go();
		assertEquals("Dirtiness 1", f.text(R.id.dirtiness));
		// With two challenges done in level 1, a tap steps to level 2 and resets the count to 0.
		// The truth then drawn carries level 2.
		GameProgress.instance.challengesInLevel = 2;
		f.click(R.id.dirtiness);
		assertEquals("Dirtiness 2", f.text(R.id.dirtiness));
		assertEquals(0, GameProgress.instance.challengesInLevel);
		f.pick(true);
		ChallengeFragment truth = (ChallengeFragment) f.screen();
		assertEquals(2, truth.dirtiness);
		assertEquals(2, truth.currentChallenge.dirtiness);
		f.click(R.id.doneLayout);
		f.go();
		// Two more taps bring the label back to level 1.
		f.click(R.id.dirtiness);
		f.click(R.id.dirtiness);
		assertEquals("Dirtiness 1", f.text(R.id.dirtiness));
	}
}
