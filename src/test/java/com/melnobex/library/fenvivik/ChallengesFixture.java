package com.melnobex.library.fenvivik;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.melnobex.truthordarepg.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** For the challenge screens' tests: the database as a screen opens it, and rows in it */
public class ChallengesFixture {

	public static FenviVikApplication app() {
		return (FenviVikApplication) RuntimeEnvironment.getApplication();
	}

	/** Opens the database as BaseActivity.onCreate does */
	public static ChallengeDatabase db() {
		app().initializeServices(Robolectric.buildActivity(Activity.class).get());
		return app().database;
	}

	/** A truth (truth = true) or dare, not stored yet */
	public static Challenge make(boolean truth, String desc, int dirtiness, boolean custom, boolean active, long challengeId) {
		Challenge c = truth ? DefaultChallenge.createDefault() : DareChallenge.createDefault();
		c.description = desc;
		c.dirtiness = dirtiness;
		c.isCustom = custom;
		c.isActive = active;
		c.challengeId = challengeId;
		return c;
	}

	public static Challenge add(boolean truth, String desc, int dirtiness, boolean custom, boolean active, long challengeId) {
		return add(make(truth, desc, dirtiness, custom, active, challengeId));
	}

	/** Stores it; returns it as read back (with its row id) */
	public static Challenge add(Challenge c) {
		if (!db().insertChallenge(c))
			fail("insert " + c.description);
		return find(c, c.description);
	}

	public static Challenge find(Challenge type, String desc) {
		ArrayList<Challenge> all = db().loadUserChallenges(type);
		all.addAll(db().loadBuiltInChallenges(type));
		for (Challenge c : all)
			if (c.description.equals(desc))
				return c;
		return null;
	}

	/** Challenge id, text, dirtiness, minimum players, gender, orientation, active, custom */
	public static String fields(Challenge c) {
		return c.challengeId + " " + c.description + " " + c.dirtiness + " " + c.minPeople + " " + c.gender
				+ " " + c.orientation + " " + c.isActive + " " + c.isCustom;
	}

	public static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtMessage)).getText().toString();
	}

	/** Runs the main looper until the condition holds (the AsyncTasks run on their own threads) */
	public static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
