package app.fenvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnobex.library.fenvivik.FenviVikApplication;
import com.melnobex.library.fenvivik.IntSequence;
import com.melnobex.library.fenvivik.Question;
import com.melnobex.library.fenvivik.QuestionStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.fenvivik.GameProgress.Milestone;

@RunWith(RobolectricTestRunner.class)
public class GameProgressTest {

	private FenviVikApplication app;
	private final GameProgress progress = GameProgress.instance;

	@Before
	public void twoPlayers() {
		app = (FenviVikApplication) RuntimeEnvironment.getApplication();
		QuestionStore store = QuestionStore.INSTANCE;
		for (String name : new ArrayList<String>(store.getQuestionNames()))
			store.removeQuestion(store.getQuestion(name));
		store.addQuestion(new Question("Ann", Question.TYPE_BOTH));
		store.addQuestion(new Question("Bob", Question.TYPE_TRUTH));
		progress.reset();
	}

	@After
	public void bounceAsAtStart() {
		IntSequence.setBounceEnabled(true);
	}

	/** Plays n challenges; returns the last milestone */
	private Milestone play(int n) {
		Milestone last = null;
		for (int i = 0; i < n; i++)
			last = progress.advance();
		return last;
	}

	@Test
	public void countsRoundsAndLevelsAndEscalates() {
		// default settings: 5 rounds a level, the clean preset 1, 2, 3
		assertEquals(5, app.numDaresPerLevel);
		assertEquals(1, app.currentPreset().current());
		assertEquals(Milestone.ChallengeComplete, play(1));
		assertEquals(Milestone.RoundComplete, play(1));
		assertEquals(Milestone.EscalateDirtiness, play(8));
		assertEquals(5, progress.roundsCompleted);
		assertEquals(2, app.currentPreset().current());
		assertFalse(progress.isGameOver());
		assertEquals(Milestone.EscalateDirtiness, play(10));
		assertEquals(3, app.currentPreset().current());
		// 10 rounds make a game for two players
		assertTrue(progress.isGameOver());
		assertEquals(20, progress.completedCount);
		// past the top the preset bounces back to its middle
		assertEquals(Milestone.EscalateDirtiness, play(10));
		assertEquals(2, app.currentPreset().current());
	}

	@Test
	public void escalationRules() {
		// without bounce (remote is_dirtiness_loop_back 0) the top level stays
		IntSequence.setBounceEnabled(false);
		play(20);
		assertEquals(Milestone.LevelComplete, play(10));
		assertEquals(3, app.currentPreset().current());

		// the dirtiness button cycles
		assertTrue(app.currentPreset().advance(true));
		assertEquals(1, app.currentPreset().current());

		// a one-level preset never escalates, even with bounce
		IntSequence.setBounceEnabled(true);
		app.modeIndex = 1;
		assertEquals(Milestone.LevelComplete, play(10));
		assertEquals(6, app.currentPreset().current());

		// no levels when the dares per level are 0
		app.numDaresPerLevel = 0;
		assertEquals(Milestone.RoundComplete, play(10));
	}
}
