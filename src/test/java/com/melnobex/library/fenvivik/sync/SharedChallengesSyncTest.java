/*
 * Exercises the two syncs that need no login, the built-in challenge catalogue and the
 * per-challenge play statistics, against the local Parse server. Each test posts rows with the
 * master key and records their paths, so the @After method can delete them before reset().
 * resyncAtNextStart imitates a later app start: it discards both synchronizers and the "sync"
 * preferences, calls resyncAll and waits for both to end in state 6. Results are read back from
 * the local database as built-in challenges matched by challenge id.
 */
package com.melnobex.library.fenvivik.sync;

import static com.melnobex.library.fenvivik.sync.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.melnobex.library.fenvivik.Challenge;
import com.melnobex.library.fenvivik.DefaultChallenge;
import com.melnobex.library.fenvivik.FenviVikApplication;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The shared catalogue and the challenge stats, which sync without login */
@RunWith(RobolectricTestRunner.class)
public class SharedChallengesSyncTest {
	private FenviVikApplication app;
	/**
	 * One entry per posted row, in the form "classes/Name/objectId", which is the path DELETE
	 * needs.
	 */
	private final ArrayList<String> created = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		app = fresh();
		app.initializeServices(null);
	}

	@After
	public void removeServerRows() throws Exception {
		// the catalogue and the stats are read by every test that starts the app
		for (String path : created)
			rest("DELETE", path, null);
		reset();
	}

	private String create(String className, String json) throws Exception {
		String id = rest("POST", "classes/" + className, json).getString("objectId");
		created.add("classes/" + className + "/" + id);
		return id;
	}

	private static long uniqueId() {
		// Random ids between 1,000,000 and about 1,001,000,000 keep rows of different tests and
		// runs from meeting on one id.
		return 1000000 + (long) (Math.random() * 1000000000);
	}

	private Challenge builtIn(long challengeId) {
		for (Challenge c : app.database.loadBuiltInChallenges(DefaultChallenge.createDefault()))
			if (c.challengeId == challengeId)
				return c;
		// Returns null when the id is not stored; callers read fields on the result directly.
		return null;
	}

	private void insertBuiltIn(long challengeId) {
		// Nothing marks this challenge custom, and the tests find it through
		// loadBuiltInChallenges.
		Challenge c = DefaultChallenge.createDefault();
		c.challengeId = challengeId;
		c.description = "Built-in " + challengeId;
		app.database.insertChallenge(c);
	}

	/** As at a start after the sync margin has passed */
	private void resyncAtNextStart() throws Exception {
		NewChallengeSync.instance = null;
		ChallengeStatsSynchronizer.instance = null;
		// Clearing the stored sync preferences is what stands in for the margin having passed, so
		// resyncAll runs both syncs again.
		app.getSharedPreferences("sync", Context.MODE_PRIVATE).edit().clear().commit();
		SyncCoordinator.resyncAll(app);
		waitFor("the syncs", () -> NewChallengeSync.instance.state >= 6 && ChallengeStatsSynchronizer.instance.state >= 6);
		assertEquals(6, NewChallengeSync.instance.state);
		assertEquals(6, ChallengeStatsSynchronizer.instance.state);
	}

	@Test
	public void catalogueBringsNewAndUpdatedChallengesWithoutLogin() throws Exception {
		assertNull(ParseUser.getCurrentUser());
		long cid = uniqueId();
		String id = create("Challenges", "{\"challenge_id\":" + cid + ",\"en\":\"Tell a joke\",\"dirtiness\":2,"
				+ "\"gender\":0,\"min_people\":2,\"orientation\":0,\"pack\":\"\",\"challenge_type\":0}");

		resyncAtNextStart();
		assertEquals("Tell a joke", builtIn(cid).description);
		assertEquals(2, builtIn(cid).dirtiness);

		// Only the "en" text changes, and the next sync must overwrite the stored description with
		// it.
		rest("PUT", "classes/Challenges/" + id, "{\"en\":\"Tell two jokes\"}");
		resyncAtNextStart();
		assertEquals("Tell two jokes", builtIn(cid).description);
	}

	@Test
	public void playsAndSkipsBecomeTheChallengesWeight() throws Exception {
		long liked = uniqueId(), neverSkipped = uniqueId(), fewPlays = uniqueId();
		for (long cid : new long[] { liked, neverSkipped, fewPlays })
			insertBuiltIn(cid);
		create("ChallengeStats", "{\"challengeId\":" + liked + ",\"enNumPlays\":90,\"enNumSkips\":30}");
		create("ChallengeStats", "{\"challengeId\":" + neverSkipped + ",\"enNumPlays\":120,\"enNumSkips\":0}");
		create("ChallengeStats", "{\"challengeId\":" + fewPlays + ",\"enNumPlays\":30,\"enNumSkips\":10}");

		resyncAtNextStart();

		// The expected 3.0 equals 90 plays over 30 skips, and with no skips the expected weight is
		// 10.0. Both challenges total 120 plays and skips, above the minimum.
		assertEquals(3.0f, builtIn(liked).weight, 0.001f);
		assertEquals(10.0f, builtIn(neverSkipped).weight, 0.001f);
		// below the minimum of 100 plays and skips: left as it was
		assertEquals(1.0f, builtIn(fewPlays).weight, 0.001f);
	}
}
