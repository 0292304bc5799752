package com.melnobex.library.fenvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import app.fenvivik.GameProgress;
import app.fenvivik.ImageStorage;

import com.melnobex.truthordarepg.R;
import com.utils.goods.RewardCounter;
import com.utils.goods.RewardTracker;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;

/**
 * For the game tests: the database populated from the built-in files as on a first run, the
 * default players Adam and Eve loaded from it and a third, Bob, added as the players screen does;
 * then ActivityGamePlay started as the home screen starts it, and its screens driven by their views.
 */
public class GameFixture {
	public FenviVikApplication app;
	public ActivityController<ActivityGamePlay> game;

	public static GameFixture threePlayers() throws Exception {
		// Robolectric keeps static state between tests: the singletons start again as in a new process
		QuestionStore.INSTANCE = newInstance(QuestionStore.class);
		GameProgress.instance = new GameProgress();
		CoreFixture.set(RewardTracker.class, null, "instance", null);
		CoreFixture.set(RewardCounter.class, null, "instance", null);
		CoreFixture.set(ImageStorage.class, null, "cachedEnabled", null);
		Field names = RewardNotifier.class.getDeclaredField("rewardedNames");
		names.setAccessible(true);
		((Collection<?>) names.get(RewardNotifier.getInstance())).clear();

		GameFixture f = new GameFixture();
		CoreFixture.Host host = CoreFixture.open();
		f.app = (FenviVikApplication) host.getApplication();
		QuestionStore.INSTANCE.setApplication(f.app);
		GameProgress.instance.setApplication(f.app);
		CoreFixture.populate(host);
		QuestionStore.INSTANCE.load();
		Question bob = new Question("Bob", Question.TYPE_TRUTH);
		assertTrue(f.app.database.insertPlayer(bob));
		QuestionStore.INSTANCE.addQuestion(bob);
		return f;
	}

	private static <T> T newInstance(Class<T> type) throws Exception {
		java.lang.reflect.Constructor<T> c = type.getDeclaredConstructor();
		c.setAccessible(true);
		return c.newInstance();
	}

	public GameFixture start() {
		if (game != null)
			game.pause().stop().destroy();
		game = Robolectric.buildActivity(ActivityGamePlay.class).setup();
		return this;
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	public BaseFragment screen() {
		return (BaseFragment) game.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	public View view(int id) {
		return screen().getView().findViewById(id);
	}

	public String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	public void click(int id) {
		assertTrue(view(id).performClick());
		idle(10);
	}

	/**
	 * The name the roulette shows last. Robolectric's ViewAnimator shadow keeps the displayed index
	 * apart from the field ViewSwitcher.getNextView reads, so TextSwitcher.setText always writes the
	 * same child: the one getNextView returns.
	 */
	public String shownName() {
		return ((TextView) ((TextSwitcher) view(R.id.txtPlayerName)).getNextView()).getText().toString();
	}

	/** Waits out the roulette, then presses Go; returns the player whose turn it is */
	public String go() {
		idle(3500);
		assertEquals(View.VISIBLE, view(R.id.btnGo).getVisibility());
		String name = shownName();
		click(R.id.btnGo);
		return name;
	}

	public void back() {
		game.get().onBackPressed();
		idle(10);
	}

	/** A finger down and up at one point of the yin-yang image */
	public void touch(int x, int y) {
		View image = view(R.id.yinYangImageView);
		long t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(10);
	}

	/** The truth (red, left) or the dare (black, right) half of the yin-yang image */
	public void pick(boolean truth) {
		touch(truth ? 60 : 180, 120);
	}

	/** Adds a challenge of the player's own, as the challenge editor does */
	public Challenge own(Challenge c, String description, int dirtiness, int minPeople, int gender) {
		c.description = description;
		c.dirtiness = dirtiness;
		c.minPeople = minPeople;
		c.gender = gender;
		c.isCustom = true;
		c.challengeId = app.database.getMaxChallengeId(c) + 1;
		assertTrue(app.database.insertChallenge(c));
		return c;
	}

	/** The text of the last toast (the app's toasts have their own layout) */
	public static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtMessage)).getText().toString();
	}

	public static ArrayList<String> names() {
		return new ArrayList<String>(QuestionStore.INSTANCE.getQuestionNames());
	}
}
