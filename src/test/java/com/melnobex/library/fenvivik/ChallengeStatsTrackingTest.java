/*
 * Checks, against the live server that ServerTestSupport talks to over REST, that a played and a
 * skipped built-in truth each add one to that challenge's ChallengeStats row. The test stores a
 * truth with a random challenge id and creates a stats row for it with zero counts. It then shows
 * the truth in a TruthFragment for the only truth player, presses Done and Change, and polls the
 * row until both counts reach one. The row is deleted afterwards and the shared state is reset
 * after each test.
 */
package com.melnobex.library.fenvivik;

import static com.melnobex.library.fenvivik.sync.ServerTestSupport.*;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.melnobex.truthordarepg.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A play or a skip of a built-in challenge counts on the server's ChallengeStats row of that challenge */
@RunWith(RobolectricTestRunner.class)
public class ChallengeStatsTrackingTest {
	@After
	public void tearDown() throws Exception {
		// Reset runs after every test, whatever the outcome, so the next test starts from fresh
		// shared state.
		reset();
	}

	@Test
	public void playAndSkipIncrementTheChallengesStatsRow() throws Exception {
		FenviVikApplication app = fresh();
		app.initializeServices(null);
		// Math.random() times 1,000,000,000 lies in [0, 1e9), so the id falls in [1,000,000,
		// 1,001,000,000). This keeps it away from small ids and from other runs' rows.
		long cid = 1000000 + (long) (Math.random() * 1000000000);
		Challenge truth = DefaultChallenge.createDefault();
		truth.challengeId = cid;
		truth.description = "Name your favourite song";
		app.database.insertChallenge(truth);
		String player = unique("Ann"), other = unique("Bob");
		QuestionStore.INSTANCE.addQuestion(new Question(player, Question.TYPE_TRUTH));
		QuestionStore.INSTANCE.addQuestion(new Question(other, Question.TYPE_BOTH));
		// The POST answers with the new row's objectId, which is appended to the class path for
		// the later GET and DELETE.
		String stats = "classes/ChallengeStats/"
				+ rest("POST", "classes/ChallengeStats", "{\"challengeId\":" + cid + ",\"enNumPlays\":0,\"enNumSkips\":0}").getString("objectId");
		try {
			Bundle args = new Bundle();
			args.putString("com.melnobex.library.fenvivik.NAME", player);
			TruthFragment fragment = TruthFragment.newInstance(args);
			// A no-op listener lets the fragment report its result without a game activity.
			fragment.setListener((resultCode, data) -> { });
			FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
			// commitNow attaches the fragment at once, so its view exists for the clicks below.
			host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

			fragment.getView().findViewById(R.id.doneLayout).performClick();
			// Done counts a play of the shown truth, and Change then counts a skip of the one
			// shown next. With a single stored truth, both go to the same row.
			fragment.getView().findViewById(R.id.layChangeChallenge).performClick();

			// The counts reach the server asynchronously, so the row is polled until both are 1.
			waitFor("the counts", () -> {
				JSONObject row = rest("GET", stats, null);
				return row.getInt("enNumPlays") == 1 && row.getInt("enNumSkips") == 1;
			});
		} finally {
			// The stats row is deleted even when the wait fails.
			rest("DELETE", stats, null);
		}
	}
}
