/*
 * Runs the user challenge sync against the local Parse server. Each test starts from fresh(),
 * mostly with a new signed-up user, and creates challenges either locally through the database or
 * on the server by REST. It then runs a sync to its end and checks both sides. syncAndWait
 * registers a listener, idles the main looper until state 6 or 7 is reported, and requires 6 as
 * the last one. Server ids and pushed rows can arrive after that state, so checks on them poll
 * with waitFor instead of asserting once.
 */
package com.melnobex.library.fenvivik.sync;

import static com.melnobex.library.fenvivik.sync.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.melnobex.library.fenvivik.Challenge;
import com.melnobex.library.fenvivik.DareChallenge;
import com.melnobex.library.fenvivik.DefaultChallenge;
import com.melnobex.library.fenvivik.FenviVikApplication;
import com.melnobex.library.fenvivik.ViewChallenges;
import com.melnobex.truthordarepg.R;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ChallengeSyncTest {
	private FenviVikApplication app;

	@After
	public void tearDown() throws Exception {
		// Clears the singletons and Parse, so the next test's fresh() starts again logged out.
		reset();
	}

	@Before
	public void setUp() throws Exception {
		app = fresh();
		app.initializeServices(null);
	}

	private Challenge customTruth(String description, Date modified) {
		Challenge c = DefaultChallenge.createDefault();
		c.description = description;
		c.isCustom = true;
		c.challengeId = app.database.getMaxChallengeId(c) + 1;
		// An epoch date makes the local copy older than any current date, which
		// theNewerSideWinsAnEdit uses to let a server edit win.
		c.lastModified = modified;
		app.database.insertChallenge(c);
		return c;
	}

	private Challenge localTruth(String description) {
		for (Challenge c : app.database.loadUserChallenges(DefaultChallenge.createDefault()))
			if (c.description.equals(description))
				return c;
		// Returns null when no local challenge has the text. Conditions inside waitFor then throw
		// a NullPointerException, which fails the test instead of waiting on.
		return null;
	}

	private void syncAndWait() throws Exception {
		final ArrayList<Integer> states = new ArrayList<Integer>();
		SyncCoordinator.syncChallengesWithListener(app, new SyncListener() {
			@Override
			public void onStateChanged(ParseSynchronizer sync, int state) {
				states.add(state);
			}
		});
		waitFor("the sync", () -> states.contains(6) || states.contains(7));
		// Reaching 7 also ends the wait, but the test then fails here because the last reported
		// state must be 6.
		assertEquals(Integer.valueOf(6), states.get(states.size() - 1));
	}

	@Test
	public void customChallengeIsPushedAndGetsItsServerId() throws Exception {
		ParseUser user = signUp();
		String text = unique("Sing a song ");
		customTruth(text, new Date(0));

		syncAndWait();

		// parseId stays empty until the pushed row's objectId has been written back locally.
		waitFor("the server id", () -> localTruth(text).parseId.length() > 0);
		JSONArray rows = find("UserChallenges", "{\"objectId\":\"" + localTruth(text).parseId + "\"}");
		assertEquals(text, rows.getJSONObject(0).getString("description"));
		assertEquals(user.getObjectId(), rows.getJSONObject(0).getJSONObject("pUser").getString("objectId"));
	}

	@Test
	public void challengeMadeOnTheServerForTheUserIsPulledIn() throws Exception {
		ParseUser user = signUp();
		String text = unique("Dare from the server ");
		String me = pointer("_User", user.getObjectId());
		// The master-key row names the owner twice, as the pUser pointer and in the user relation,
		// and its ACL grants access to this user alone. It is expected back among the dares loaded
		// below.
		rest("POST", "classes/UserChallenges", "{\"challenge_id\":1,\"description\":\"" + text + "\",\"dirtiness\":2,"
				+ "\"gender\":0,\"is_active\":true,\"is_by_user\":true,\"last_used\":" + date(0) + ",\"min_people\":2,"
				+ "\"orientation\":0,\"pack\":\"\",\"last_modified\":" + date(0) + ",\"challenge_type\":1,\"pUser\":" + me
				+ ",\"user\":{\"__op\":\"AddRelation\",\"objects\":[" + me + "]},\"ACL\":{\"" + user.getObjectId()
				+ "\":{\"read\":true,\"write\":true}}}");

		syncAndWait();

		ArrayList<Challenge> dares = app.database.loadUserChallenges(DareChallenge.createDefault());
		// The user is new, so the pulled row must be the only user dare.
		assertEquals(1, dares.size());
		assertEquals(text, dares.get(0).description);
		assertEquals(2, dares.get(0).dirtiness);
	}

	@Test
	public void theNewerSideWinsAnEdit() throws Exception {
		signUp();
		final String editedHere = unique("Edited here ");
		final String editedThere = unique("Edited there ");
		customTruth(editedHere + "old", new Date(0));
		customTruth(editedThere + "old", new Date(0));
		syncAndWait();
		waitFor("the server ids", () -> localTruth(editedHere + "old").parseId.length() > 0
				&& localTruth(editedThere + "old").parseId.length() > 0);

		Challenge here = localTruth(editedHere + "old");
		here.description = editedHere + "new";
		// A current date beats the epoch date the server copy still has, so this local edit should
		// be pushed.
		here.lastModified = new Date();
		app.database.saveChallenge(here);
		Challenge there = localTruth(editedThere + "old");
		// The server copy now gets a current date while the local copy stays at the epoch, so this
		// edit should be pulled.
		rest("PUT", "classes/UserChallenges/" + there.parseId, "{\"description\":\"" + editedThere + "new\","
				+ "\"last_modified\":" + date(System.currentTimeMillis()) + "}");

		syncAndWait();

		// If the pull did not happen, localTruth returns null and this assertion throws.
		assertEquals(editedThere + "new", localTruth(editedThere + "new").description);
		waitFor("the pushed edit", () -> find("UserChallenges", "{\"objectId\":\"" + here.parseId + "\"}")
				.getJSONObject(0).getString("description").equals(editedHere + "new"));
	}

	@Test
	public void aTruthAndADareOfTheSameIdAreBothPushed() throws Exception {
		signUp();
		String text = unique("Same id ");
		Challenge dare = DareChallenge.createDefault();
		dare.description = text + "dare";
		dare.isCustom = true;
		// The dare takes the truth's challenge id, so the two rows differ only in their type.
		dare.challengeId = customTruth(text + "truth", new Date(0)).challengeId;
		dare.lastModified = new Date(0);
		app.database.insertChallenge(dare);

		syncAndWait();

		// get(0) assumes the dare inserted above is the only user dare.
		waitFor("both server ids", () -> localTruth(text + "truth").parseId.length() > 0
				&& app.database.loadUserChallenges(DareChallenge.createDefault()).get(0).parseId.length() > 0);
	}

	private static String date(long time) {
		// Parse's JSON date form. Instant.toString gives ISO-8601, so date(0) yields the iso value
		// "1970-01-01T00:00:00Z".
		return "{\"__type\":\"Date\",\"iso\":\"" + java.time.Instant.ofEpochMilli(time) + "\"}";
	}

	private static String toastText() {
		// The toast carries a custom view, so its text is read from that view's txtMessage.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtMessage)).getText().toString();
	}

	@Test
	public void manualSyncInViewChallengesReportsDoneOrFailure() throws Exception {
		ViewChallenges screen = Robolectric.buildActivity(ViewChallenges.class).setup().get();
		// Clicking menu item id 1 while logged out gives the failure toast at once, without idling
		// the looper.
		shadowOf(screen).clickMenuItem(1);
		assertEquals(app.getString(R.string.msgSyncFailed), toastText());

		signUp();
		shadowOf(screen).clickMenuItem(1);
		// After sign-up the same item starts a real sync, whose done toast only appears once the
		// main looper runs.
		waitFor("the sync", () -> toastText().equals(app.getString(R.string.msgSyncDone)));
	}
}
