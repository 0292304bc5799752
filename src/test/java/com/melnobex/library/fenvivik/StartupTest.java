/*
 * Launches the splash and FenviVik and follows the home screen's startup state machine. The
 * machine's private fsmState and fsmHistory are read by reflection. The tests cover the licence
 * dialog, database population, onboarding tips, registration and update screens, the EULA, the
 * store and the final rewards. Before each test newProcess re-initialises Parse and the
 * process-wide objects, and tests call it again when the server or the cached settings must
 * change. Screens started for a result are built with open(), answered through their buttons and
 * returned with answer(). tapOverlays then clears the tips until the machine reaches DONE.
 */
package com.melnobex.library.fenvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.fenvivik.SoundManager;
import com.android.billingclient.api.BillingClient;
import com.melnobex.library.fenvivik.sync.ServerTestSupport;
import com.melnobex.library.fenvivik.sync.SettingsStore;
import com.melnobex.truthordarepg.R;
import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.utils.goods.CoinManager;
import com.utils.goods.GoodsStore;
import com.utils.goods.RewardTracker;
import com.utils.goods.StoreFront;
import com.utils.utils.Eula;
import com.utils.utils.PrefStore;
import com.utils.utils.RemoteSettings;
import com.utils.utils.ShowUpdateMsg;
import com.utils.utils.UpdateApp;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** From the launcher to the home screen: the splash and every state FenviVik's startup waits in. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	// FenviVik's FSM states the tests wait for
	static final int LICENSE_FAILED = 3, POPULATING_DB = 6, UPDATE_DLG_SHOWING = 9, REPOPULATING = 11,
			WAITING_FOR_SETTINGS = 13, SHOWING_UPDATE_APP = 15, DONE = 20, SHOW_EULA = 21, SHOWING_STORE = 25,
			SHOWING_ONBOARDING = 28;
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;

	@Before
	public void newProcess() throws Exception {
		// Each test starts against the configured server URL; one test later calls newProcess with
		// an unreachable port.
		newProcess(app().getString(R.string.parse_server_url));
	}

	/** A new start of the app, with Parse pointed at the given server */
	static void newProcess(String server) throws Exception {
		// Robolectric keeps static state between tests while each test gets a new application:
		// the process-wide objects start again as in a new process.
		ServerTestSupport.reset();
		// Billing starts unpaid in every test, and only the store test switches it to paid.
		BillingClient.setPaidForTest(false);
		// Parse is initialised again with the given server, so a changed URL takes effect for this
		// start.
		Parse.initialize(new Parse.Configuration.Builder(app()).applicationId(app().getString(R.string.parse_id))
				.clientKey(app().getString(R.string.parse_client_key)).server(server).build());
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE); // as an install does
	}

	// ---- helpers ----

	static FenviVikApplication app() {
		return (FenviVikApplication) RuntimeEnvironment.getApplication();
	}

	static Field field(Class<?> c, String name) throws Exception {
		// getDeclaredField sees only fields declared on that exact class, not inherited ones.
		// setAccessible lets private fields be read and written.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(Object o, String name) throws Exception {
		// The field is looked up on the object's runtime class, so a field declared in a
		// superclass is not found.
		return field(o.getClass(), name).get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		// A Class argument means a static field, which is set with a null receiver.
		if (o instanceof Class)
			field((Class<?>) o, name).set(null, value);
		else
			field(o.getClass(), name).set(o, value);
	}

	static int fsm(FenviVik home) throws Exception {
		// Reflection returns the int field boxed, hence the cast to Integer.
		return (Integer) get(home, "fsmState");
	}

	/** How often the FSM went through a state */
	static int visits(FenviVik home, int state) throws Exception {
		int n = 0;
		// Each entry equal to the state counts, so a state re-entered after a retry counts again.
		// For example, a licence dialog shown twice gives 2.
		for (Object s : (List<?>) get(home, "fsmHistory"))
			if ((Integer) s == state)
				n++;
		return n;
	}

	/** Runs the main looper until the condition holds (tasks and the server answer there) */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 600 rounds of 20 ms each, about 12 seconds of real time. Each round runs the main
		// looper's tasks, so posted results get delivered.
		for (int i = 0; i < 600 && !condition.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// The condition is checked once more after the loop, so a timeout fails with "timed out".
		assertTrue("timed out", condition.call());
	}

	static List<String> toasts() {
		List<String> texts = new java.util.ArrayList<String>();
		// The shadow application keeps every toast shown so far in show order, so the list grows
		// during a test.
		for (Toast t : shadowOf(app()).getShownToasts())
			texts.add(((TextView) t.getView().findViewById(R.id.txtMessage)).getText().toString());
		return texts;
	}

	static AlertDialog licenceDialog() {
		// This assumes the latest dialog is the licence AlertDialog; the cast fails if another
		// dialog came last.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Starts the home screen; the licence stand-in refuses, so it waits in the licence dialog */
	static FenviVik launch() throws Exception {
		FenviVik home = Robolectric.buildActivity(FenviVik.class).setup().get();
		// Both must hold: the machine is in LICENSE_FAILED and its dialog is on screen.
		waitFor(() -> fsm(home) == LICENSE_FAILED && licenceDialog().isShowing());
		return home;
	}

	/** Presses a button of the licence dialog (which hands the click on through its handler) */
	static void press(int button) {
		licenceDialog().getButton(button).performClick();
		// Idling runs whatever the click posted, so the state has already moved when press
		// returns.
		ShadowLooper.idleMainLooper();
	}

	static void checkLater() {
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Taps the onboarding tips until startup goes on */
	static void tapOverlays(FenviVik home) throws Exception {
		int[] ids = { R.id.overlay_main_grab_friends, R.id.overlay_main_press_go_layout,
				R.id.overlay_main_add_your_own_layout, R.id.overlay_main_menu_layout };
		// Each pass taps only the first visible tip, with at most as many passes as there are
		// tips. Tapping stops as soon as the machine leaves SHOWING_ONBOARDING.
		for (int taps = 0; fsm(home) == SHOWING_ONBOARDING && taps < ids.length; taps++)
			for (int id : ids)
				if (home.findViewById(id).getVisibility() == View.VISIBLE) {
					home.findViewById(id).performClick();
					break;
				}
	}

	/** A first run as a user goes through it, to the home screen */
	static FenviVik firstRun() throws Exception {
		FenviVik home = launch();
		checkLater();
		// After Check later, the latest dialog is the populate dialog, and its start button fills
		// the database.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnStartPopulate).performClick();
		waitFor(() -> fsm(home) == SHOWING_ONBOARDING);
		tapOverlays(home);
		assertEquals(DONE, fsm(home));
		return home;
	}

	/** The activity the home screen started for a result, checked by class */
	static Intent started(Activity a, Class<?> cls) {
		// This takes the next activity started for a result, so results must be taken in start
		// order.
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Hands a screen's result back to the home screen */
	static void answer(FenviVik home, Intent intent, Activity screen) throws Exception {
		// The screen must have finished itself. Its result code then goes to the home screen with
		// no data.
		assertTrue(screen.isFinishing());
		shadowOf(home).receiveResult(intent, shadowOf(screen).getResultCode(), null);
	}

	// ---- the splash ----

	@Test
	public void splashPlaysThemeAndOnlyATapOnTheDrawnAreaStartsHome() {
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(shadowOf(SoundManager.instance.soundPool).wasResourcePlayed(R.raw.theme));
		View image = splash.findViewById(R.id.mainPlayImageView);
		long t = SystemClock.uptimeMillis();
		// A release at (2, 2) lies outside the drawn area and starts nothing. A release at the
		// centre starts FenviVik and finishes the splash.
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 2, 2, 0));
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(splash.isFinishing());
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, image.getWidth() / 2, image.getHeight() / 2, 0));
		assertEquals(FenviVik.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	// ---- FenviVik's startup ----

	@Test
	public void firstRunGoesThroughLicencePopulateAndOnboardingToTheHomeScreen() throws Exception {
		FenviVik home = launch();
		checkLater(); // starts the grace period now
		// The first-run date is set to now, within a minute of this check.
		assertTrue(System.currentTimeMillis() - LicenseChecker.getFirstRunDate(app()).getTime() < 60000);
		assertTrue(toasts().get(0).startsWith("You can play until"));
		assertEquals(POPULATING_DB, fsm(home));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnStartPopulate).performClick();
		waitFor(() -> fsm(home) == SHOWING_ONBOARDING);
		// Population leaves 45 built-in challenges and the two default names, Adam and Eve.
		assertEquals(45, app().database.countBuiltInChallenges(DareChallenge.createDefault()));
		ListView names = home.findViewById(R.id.lstNames);
		assertEquals(2, names.getAdapter().getCount());
		assertEquals("Adam", names.getAdapter().getItem(0));
		assertEquals("Eve", names.getAdapter().getItem(1));
		// one tip per tap, each remembered
		home.findViewById(R.id.overlay_main_grab_friends).performClick();
		// PrefStore's "FenviVik" value is 1 after the first tip and 3 once onboarding is done.
		assertEquals(1, PrefStore.getInstance().getInt("FenviVik", 0));
		assertEquals(View.VISIBLE, home.findViewById(R.id.overlay_main_press_go_layout).getVisibility());
		assertEquals(SHOWING_ONBOARDING, fsm(home));
		home.findViewById(R.id.overlay_main_press_go_layout).performClick();
		assertEquals(DONE, fsm(home));
		assertEquals(3, PrefStore.getInstance().getInt("FenviVik", 0));
	}

	@Test
	public void licenceDialogBuyAndCheckAgainRecheckAndCheckLaterRefusesAfterTheGracePeriod() throws Exception {
		FenviVik home = launch();
		press(DialogInterface.BUTTON_NEGATIVE); // Buy
		// Buy opens this package's market page, and the machine comes back to the licence dialog
		// on its second visit.
		Intent market = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + home.getPackageName(), market.getDataString());
		waitFor(() -> visits(home, LICENSE_FAILED) == 2 && licenceDialog().isShowing());
		press(DialogInterface.BUTTON_NEUTRAL); // Check again
		waitFor(() -> visits(home, LICENSE_FAILED) == 3 && licenceDialog().isShowing());

		// A first run 31 days back is past the grace period, so Check later is refused with a
		// toast and the dialog returns. A first run 29 days back is still within it.
		Date firstRun = new Date(System.currentTimeMillis() - 31 * DAY);
		LicenseChecker.setFirstRunDate(app(), firstRun);
		checkLater();
		assertTrue(toasts().contains(app().getString(R.string.dlgBuyGracePeriodOver)));
		waitFor(() -> visits(home, LICENSE_FAILED) == 4 && licenceDialog().isShowing());
		// Population is never reached while the period is over.
		assertEquals(0, visits(home, POPULATING_DB));

		firstRun = new Date(System.currentTimeMillis() - 29 * DAY); // the period runs from the first run
		LicenseChecker.setFirstRunDate(app(), firstRun);
		checkLater();
		assertEquals(POPULATING_DB, fsm(home));
		// Check later keeps an existing first-run date and does not reset it to now.
		assertEquals(firstRun, LicenseChecker.getFirstRunDate(app()));
	}

	@Test
	public void populationErrorsAreReportedAndNamesStillLoad() throws Exception {
		FenviVik home = launch();
		checkLater();
		// a built-in record already there: its insert fails
		DefaultChallenge taken = DefaultChallenge.createDefault();
		taken.description = "taken";
		// A challenge with id 1001 inserted before population takes a built-in record's place, so
		// that built-in insert fails.
		taken.challengeId = 1001;
		app().database.insertChallenge(taken);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnStartPopulate).performClick();
		waitFor(() -> fsm(home) == SHOWING_ONBOARDING);
		// The failure starts EmailError with a log naming it. Startup still reaches onboarding,
		// and both names still load.
		Intent report = shadowOf(home).getNextStartedActivity();
		assertEquals(EmailError.class.getName(), report.getComponent().getClassName());
		assertTrue(report.getStringExtra("log").contains("Unable to populate challenge"));
		assertEquals(2, ((ListView) home.findViewById(R.id.lstNames)).getAdapter().getCount());
	}

	@Test
	public void missingBuiltInChallengesAreRepopulatedAndTheNextTipsShow() throws Exception {
		firstRun();
		// With the challenge table cleared, the next launch counts 0 built-in challenges and goes
		// to REPOPULATING.
		app().database.clearTable(DareChallenge.createDefault());
		FenviVik home = launch();
		checkLater();
		assertEquals(REPOPULATING, fsm(home));
		Intent intent = started(home, RepopulateDB.class);
		RepopulateDB repopulate = open(RepopulateDB.class, intent);
		assertTrue(((TextView) repopulate.findViewById(R.id.txtMsg)).getText().toString().contains("0"));
		repopulate.findViewById(R.id.btnRepopulateDB).performClick();
		// Repopulating shows the same populate dialog as the first run.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnStartPopulate).performClick();
		waitFor(() -> repopulate.isFinishing());
		assertEquals(45, app().database.countBuiltInChallenges(DareChallenge.createDefault()));
		answer(home, intent, repopulate);
		// the tips left from the first run show now
		assertEquals(SHOWING_ONBOARDING, fsm(home));
		assertEquals(View.VISIBLE, home.findViewById(R.id.overlay_main_add_your_own_layout).getVisibility());
		tapOverlays(home);
		assertEquals(DONE, fsm(home));
		// The tip value goes from 3 after the first run to 5 once the remaining tips are tapped.
		assertEquals(5, PrefStore.getInstance().getInt("FenviVik", 0));
	}

	@Test
	public void registrationMessageShowsForAnotherRegisteredVersion() throws Exception {
		firstRun();
		// A stored version code of 80 differs from the app's, so the registration message shows.
		// Accepting it stores the app's code, 79.
		app().getSharedPreferences("TRUTH_OR_DARE", 0).edit().putInt("VERSION_CODE", 80).commit();
		FenviVik home = launch();
		checkLater();
		assertEquals(UPDATE_DLG_SHOWING, fsm(home));
		Intent intent = started(home, ShowUpdateMsg.class);
		ShowUpdateMsg msg = open(ShowUpdateMsg.class, intent);
		msg.findViewById(R.id.btnPromptPositive).performClick();
		answer(home, intent, msg);
		assertEquals(79, SettingsStore.getInstance().getVersionCode());
		tapOverlays(home);
		assertEquals(DONE, fsm(home));
	}

	@Test
	public void waitsForRemoteSettingsUntilTheyTimeOutThenOffersAHigherAppVersion() throws Exception {
		firstRun();
		// a new start of the app, the server out of reach: the settings answer from the cache
		newProcess(app().getString(R.string.parse_server_url).replace(":1337/", ":1/"));
		// A cached app_version_code of 80 is higher than the app's, so the update screen is
		// offered once the settings wait times out.
		app().getSharedPreferences("RemoteSettings", 0).edit().putString("app_version_code", "80").commit();
		FenviVik home = launch();
		checkLater();
		assertEquals(WAITING_FOR_SETTINGS, fsm(home));
		// Moving the looper clock on by 10 seconds ends the settings wait without a server answer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(SHOWING_UPDATE_APP, fsm(home));
		Intent intent = started(home, UpdateApp.class);
		UpdateApp update = open(UpdateApp.class, intent);
		update.findViewById(R.id.btnPromptNegative).performClick(); // Later
		answer(home, intent, update);
		tapOverlays(home);
		assertEquals(DONE, fsm(home));
	}

	@Test
	public void eulaDeclinedClosesTheAppAndAcceptedGoesOn() throws Exception {
		firstRun();
		newProcess();
		// is_show_eula set to "1" in the cached settings makes startup show the EULA.
		app().getSharedPreferences("RemoteSettings", 0).edit().putString("is_show_eula", "1")
				.putString("app_version_code", "79").commit(); // not higher than the app's: no update offered
		FenviVik home = launch();
		checkLater();
		waitFor(() -> fsm(home) == SHOW_EULA);
		// No update screen was shown on the way to the EULA.
		assertEquals(0, visits(home, SHOWING_UPDATE_APP));
		Intent intent = started(home, Eula.class);
		Eula eula = open(Eula.class, intent);
		eula.findViewById(R.id.btnPromptNegative).performClick(); // Decline
		answer(home, intent, eula);
		// Declining finishes the home screen. The next launch asks again, and accepting is then
		// stored.
		assertTrue(home.isFinishing());

		FenviVik again = launch();
		checkLater();
		waitFor(() -> fsm(again) == SHOW_EULA);
		intent = started(again, Eula.class);
		eula = open(Eula.class, intent);
		eula.findViewById(R.id.btnPromptPositive).performClick(); // Accept
		answer(again, intent, eula);
		tapOverlays(again);
		assertEquals(DONE, fsm(again));
		assertTrue(Eula.isAccepted(app()));
	}

	@Test
	public void usedUpDaresOpenTheStoreWhereAPackBoughtWithCoinsBecomesPlayable() throws Exception {
		firstRun();
		// Every dare outside a pack (pack "") is marked used, so no clean dare is left and startup
		// opens the store.
		for (Challenge dare : app().database.loadBuiltInChallenges(DareChallenge.createDefault()))
			if (dare.pack.equals(""))
				app().database.updateLastUsed(dare);
		FenviVik home = launch();
		checkLater();
		waitFor(() -> fsm(home) == SHOWING_STORE);
		Intent intent = started(home, StoreFront.class);
		StoreFront store = open(StoreFront.class, intent);
		assertEquals("You have played all the clean dares. Get more here!",
				((TextView) store.findViewById(R.id.txtStoreTitle)).getText().toString());
		TextView coins = store.findViewById(R.id.txtStoreCoins);
		assertEquals("Your coins: 0", coins.getText().toString());
		ListView items = store.findViewById(R.id.lstStoreItems);
		// Row 0 of the store list is fetched from the adapter without a layout pass.
		View dares = items.getAdapter().getView(0, null, items); // Extra dares, 200 coins
		dares.findViewById(R.id.btnStoreItemBuy).performClick();
		// With 0 coins the 200-coin pack is not bought.
		assertFalse(GoodsStore.instance.isPurchased("com.melnobex.fenvivik.pack_dares_1"));
		store.findViewById(R.id.btnStoreBuyCoins).performClick(); // money: the billing stand-in answers unpaid
		// An unpaid coin purchase adds nothing.
		assertEquals(0, CoinManager.getInstance().getCoins());

		BillingClient.setPaidForTest(true);
		store.findViewById(R.id.btnStoreBuyCoins).performClick();
		// A paid purchase gives 500 coins. The pack then costs 200, leaving 300, and its 5 dares
		// count as unused.
		assertEquals("Your coins: 500", coins.getText().toString());
		dares.findViewById(R.id.btnStoreItemBuy).performClick();
		assertTrue(GoodsStore.instance.isPurchased("com.melnobex.fenvivik.pack_dares_1"));
		assertEquals("Your coins: 300", coins.getText().toString());
		assertEquals(5, app().database.countUnusedChallenges(DareChallenge.createDefault(), 1, 3));
		store.findViewById(R.id.btnStoreClose).performClick();
		answer(home, intent, store);
		tapOverlays(home);
		assertEquals(DONE, fsm(home));
	}

	@Test
	public void finishStartupResyncsRewardsANewDayAndPaysReferrals() throws Exception {
		firstRun(); // a first run pays no launch reward
		assertEquals(0, CoinManager.getInstance().getCoins());
		Date yesterday = new Date(System.currentTimeMillis() - DAY);
		// DATES_PLAYED holds only yesterday, so today counts as a new day and pays the 10-coin
		// launch reward.
		app().getSharedPreferences("DATES_PLAYED", 0).edit().clear().putLong(yesterday.toString(), yesterday.getTime()).commit();
		// With the sync preferences cleared, the resync runs again and writes its timestamp.
		app().getSharedPreferences("sync", 0).edit().clear().commit();
		newProcess(app().getString(R.string.parse_server_url));
		ParseUser user = new ParseUser();
		user.setUsername("b4user" + System.nanoTime());
		user.setPassword("secret");
		user.signUp();
		// The referrer's code has 7 uses, 3 already rewarded and maxUses 5, at 50 coins a use.
		ParseObject code = new ParseObject("ReferralCodes");
		code.put("user", user);
		code.put("type", "referral");
		code.put("code", "B4" + System.nanoTime());
		code.put("numUses", 7);
		code.put("numUsesRewarded", 3);
		code.put("maxUses", 5);
		code.put("numCoins", 50);
		code.save();

		FenviVik home = launch();
		checkLater();
		tapOverlays(home);
		assertEquals(DONE, fsm(home));
		assertTrue(RewardTracker.getInstance(app()).hasReward("reward_app_launch_2"));
		// (5 - 3) uses of 50 coins
		waitFor(() -> CoinManager.getInstance().getCoins() == 110
				&& toasts().contains("Your friends used your code: you earned 100 coins. Thanks for sharing Truth or Dare!"));
		// The total of 110 is this 10-coin daily reward plus the 100 from referrals.
		assertTrue(toasts().contains("Welcome back! You earned 10 coins for playing today."));
		// On the server, numUsesRewarded rises to maxUses.
		waitFor(() -> ParseQuery.getQuery("ReferralCodes").get(code.getObjectId()).getInt("numUsesRewarded") == 5);
		// the resync: the challenge syncs that need no login ran
		waitFor(() -> app().getSharedPreferences("sync", 0).contains("sync_newchallenges_timestamp"));
		// Logging out leaves no current user behind for the next test.
		ParseUser.logOut();
	}
}
