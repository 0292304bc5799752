/*
 * Drives referral codes and login end to end against a Parse server, using ServerTestSupport's
 * static helpers (fresh, reset, rest, find, waitFor, unique, pointer). Each test gets the
 * application from fresh() and a resumed ViralPopup. openDialog clicks the referral button and
 * finds the ReferralCodeDialog by tag. redeem types a code, presses OK and returns the toast text.
 * Coins are read from CoinManager, and rows are read back from the server with waitFor, because
 * answers arrive asynchronously.
 */
package com.melnobex.library.fenvivik;

import static com.melnobex.library.fenvivik.sync.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melnobex.library.fenvivik.sync.SettingsStore;
import com.melnobex.truthordarepg.R;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.ui.ParseLoginActivity;
import com.utils.goods.CoinManager;
import com.utils.goods.GoodsStore;
import com.utils.goods.RewardTracker;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The installation record, login through the Parse UI stand-in, and referral codes end to end */
@RunWith(RobolectricTestRunner.class)
public class ReferralLoginTest {
	/**
	 * These JSON members describe a code worth 100 coins with 0 of 5 uses taken. codeRow splices
	 * them after the code and type, so they must stay members without braces.
	 */
	private static final String OPEN = "\"numCoins\":100,\"maxUses\":5,\"numUses\":0";
	private FenviVikApplication app;
	private ViralPopup screen;

	/**
	 * Every test is followed by ServerTestSupport's reset(), whether the test passed or failed.
	 */
	@After
	public void tearDown() throws Exception {
		reset();
	}

	@Before
	public void setUp() throws Exception {
		// setup() takes ViralPopup through create, start and resume, so its buttons can be
		// clicked.
		app = fresh();
		screen = Robolectric.buildActivity(ViralPopup.class).setup().get();
	}

	private ReferralCodeDialog openDialog() {
		screen.findViewById(R.id.btnReferralCode).performClick();
		// The click only schedules the fragment transaction; running it now makes the dialog
		// findable by tag, where findFragmentByTag would otherwise return null.
		screen.getFragmentManager().executePendingTransactions();
		return (ReferralCodeDialog) screen.getFragmentManager().findFragmentByTag("ReferralCodeDialog");
	}

	private static View view(ReferralCodeDialog dialog, int id) {
		// The code field and the buttons sit in the dialog's own window, not the activity's, so
		// they are looked up there.
		return dialog.getDialog().findViewById(id);
	}

	private static String toastText() {
		// Toasts here use a custom view, so the text is read from its txtMessage view.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtMessage)).getText().toString();
	}

	/** Types the code into the dialog and waits for the toast that answers it */
	private String redeem(ReferralCodeDialog dialog, String code) throws Exception {
		// Clearing earlier toasts means the wait below ends only on this code's answer, not on one
		// left by a previous redeem.
		ShadowToast.reset();
		((EditText) view(dialog, R.id.editCode)).setText(code);
		view(dialog, R.id.btnOK).performClick();
		// The answer is asynchronous: the click returns before any toast, so the helper polls for
		// one.
		waitFor("the answer", () -> ShadowToast.getLatestToast() != null);
		return toastText();
	}

	private String codeRow(String fields) throws Exception {
		// A unique uppercased code keeps rows from different tests and runs apart on the shared
		// server.
		String code = unique("C").toUpperCase();
		// The row is posted straight through the REST API, so it exists before the dialog looks it
		// up.
		rest("POST", "classes/ReferralCodes", "{\"code\":\"" + code + "\",\"type\":\"referral\"," + fields + "}");
		return code;
	}

	@Test
	public void installationIsSavedAtStart() throws Exception {
		// The query matches this device's installation id, the package and version code 79.
		// Exactly one row must match, so a duplicate save would also fail the wait.
		String where = "{\"installationId\":\"" + ParseInstallation.getCurrentInstallation().getInstallationId()
				+ "\",\"package\":\"" + app.getPackageName() + "\",\"versionCode\":\"79\"}";
		waitFor("the installation", () -> find("_Installation", where).length() == 1);
	}

	@Test
	public void loginThroughTheDialogResyncsRewardsOnceAndGivesAUniqueCode() throws Exception {
		// The pack is bought before any login; after login the resync must upload it under the new
		// user.
		String pack = unique("pack_");
		GoodsStore.instance.markPurchased(pack);
		ReferralCodeDialog dialog = openDialog();
		view(dialog, R.id.btnSignup).performClick();
		// The signup button starts the login screen for a result. The same intent builds that
		// screen and is used to hand its result back.
		Intent login = shadowOf(screen).getNextStartedActivityForResult().intent;
		ParseLoginActivity loginScreen = Robolectric.buildActivity(ParseLoginActivity.class, login).setup().get();
		// The form is the content view's first child, and its fields are addressed by position.
		ViewGroup form = (ViewGroup) ((ViewGroup) loginScreen.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText(unique("b8login"));
		((EditText) form.getChildAt(1)).setText("secret");
		form.getChildAt(3).performClick(); // Sign up
		// Sign-up goes to the server, so the test waits until the login screen finishes itself.
		waitFor("the login", loginScreen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(loginScreen).getResultCode());

		// This delivers RESULT_OK to ViralPopup as the framework would. The reward, the code and
		// the resync checked below follow from it.
		shadowOf(screen).receiveResult(login, Activity.RESULT_OK, null);

		// The expected coins equal the configured reward amount, because the test starts from zero
		// coins.
		int reward = RewardTracker.getInstance(app).getRewardAmount("reward_logged_in_parse");
		waitFor("the reward", () -> CoinManager.getInstance().getCoins() == reward);
		assertTrue(RewardTracker.getInstance(app).hasReward("reward_logged_in_parse"));
		// The referral code appears in SettingsStore after login. Its server row must exist
		// exactly once and point at the logged-in user.
		waitFor("the code", () -> SettingsStore.getInstance().getReferralCode() != null);
		String code = SettingsStore.getInstance().getReferralCode();
		JSONArray rows = find("ReferralCodes", "{\"code\":\"" + code + "\"}");
		assertEquals(1, rows.length());
		assertEquals(ParseUser.getCurrentUser().getObjectId(), rows.getJSONObject(0).getJSONObject("user").getString("objectId"));
		// the user's data resyncs: the pack bought before login reaches the server
		waitFor("the resync", () -> find("UserVirtualGoods", "{\"goods_id\":\"" + pack + "\",\"pUser\":"
				+ pointer("_User", ParseUser.getCurrentUser().getObjectId()) + "}").length() == 1);

		// A second call to the login reward must not pay again: coins stay at one reward.
		app.onLoggedInReward(screen);
		assertEquals(reward, CoinManager.getInstance().getCoins());
	}

	@Test
	public void friendsCodeIsRedeemedOnceForItsCoins() throws Exception {
		String code = codeRow(OPEN);
		ReferralCodeDialog dialog = openDialog();

		// On the first redeem the message names the code and 100 coins, and coins go from 0 to
		// 100.
		assertEquals(String.format(app.getString(R.string.msgRewardCode), code, 100), redeem(dialog, code));
		assertEquals(100, CoinManager.getInstance().getCoins());
		// The server's use count goes from 0 to 1; it is polled because it is written
		// asynchronously.
		waitFor("the use", () -> find("ReferralCodes", "{\"code\":\"" + code + "\"}").getJSONObject(0).getInt("numUses") == 1);

		dialog = openDialog();
		// Redeeming the same code again is refused by name, and coins stay at 100.
		assertEquals(String.format(app.getString(R.string.msgCodeAlreadyRedeemed), code), redeem(dialog, code));
		assertEquals(100, CoinManager.getInstance().getCoins());
	}

	@Test
	public void aSecondTapWhileACodeIsCheckedIsNotTaken() throws Exception {
		// Both codes are valid and worth 100 coins each, so taking both would give 200.
		String first = codeRow(OPEN), second = codeRow(OPEN);
		ReferralCodeDialog dialog = openDialog();
		View ok = view(dialog, R.id.btnOK);
		((EditText) view(dialog, R.id.editCode)).setText(first);
		ok.performClick();
		((EditText) view(dialog, R.id.editCode)).setText(second);
		// performClick calls the listener even on a disabled view, so this check imitates what a
		// real tap would do.
		if (ok.isEnabled()) // a disabled button takes no tap
			ok.performClick();
		// both checks run before either answer reaches the screen
		CountDownLatch checked = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order. Once this marker runs, every task
		// queued before it has finished its background part, including both checks.
		AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
		assertTrue(checked.await(30, TimeUnit.SECONDS));

		// The test waits for the first payout, then drains the main looper so any second result is
		// applied too. One code's 100 coins must remain, not 200.
		waitFor("the reward", () -> CoinManager.getInstance().getCoins() > 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(100, CoinManager.getInstance().getCoins());
	}

	@Test
	public void ownExpiredUsedUpUnknownAndSecondReferralCodesAreRefused() throws Exception {
		String own = codeRow(OPEN);
		// Storing this code as the user's own makes it the one refused with msgCannotUseOwnCode.
		SettingsStore.getInstance().setReferralCode(own);
		// expires is a Parse Date in the past, so the code counts as expired.
		String expired = codeRow(OPEN + ",\"expires\":{\"__type\":\"Date\",\"iso\":\"2001-01-01T00:00:00.000Z\"}");
		// numUses already equals maxUses, 5 of 5.
		String usedUp = codeRow("\"numCoins\":100,\"maxUses\":5,\"numUses\":5");
		String unknown = unique("X").toUpperCase();
		String second = codeRow(OPEN);
		// A referral code is already recorded as redeemed locally, so even the valid second code
		// is refused with msgAlreadyRedeemedReferral.
		com.utils.goods.RedeemedCodeStore.getInstance().saveCode("EARLIER", "referral");
		ReferralCodeDialog dialog = openDialog();

		assertEquals(String.format(app.getString(R.string.msgCannotUseOwnCode), own), redeem(dialog, own));
		assertEquals(String.format(app.getString(R.string.msgCodeExpired), expired), redeem(dialog, expired));
		assertEquals(String.format(app.getString(R.string.msgCodeMaxUses), usedUp), redeem(dialog, usedUp));
		assertEquals(String.format(app.getString(R.string.msgCodeNotFound), unknown), redeem(dialog, unknown));
		assertEquals(app.getString(R.string.msgAlreadyRedeemedReferral), redeem(dialog, second));
		// All five refusals go through one dialog, and none of them adds coins.
		assertEquals(0, CoinManager.getInstance().getCoins());
	}

	@Test
	public void referrerIsPaidForEachNewUseUpToMaxUses() throws Exception {
		ParseUser referrer = signUp();
		// numUses 7 exceeds maxUses 5, and 3 uses are already rewarded. So only uses 4 and 5 pay:
		// (5 - 3) × 50 = 100 coins.
		String code = codeRow("\"maxUses\":5,\"numUses\":7,\"numUsesRewarded\":3,\"numCoins\":50,\"user\":"
				+ pointer("_User", referrer.getObjectId()));
		// The activity is only created; the task is run by hand rather than through startup.
		FenviVik home = Robolectric.buildActivity(FenviVik.class).create().get();

		// ReferralRewardTask is an inner class, so it is built on this activity.
		home.new ReferralRewardTask().execute();
		// numUsesRewarded rises to maxUses (5), not to numUses (7).
		waitFor("the payout", () -> find("ReferralCodes", "{\"code\":\"" + code + "\"}").getJSONObject(0).getInt("numUsesRewarded") == 5);
		assertEquals(100, CoinManager.getInstance().getCoins());

		FenviVik.ReferralRewardTask again = home.new ReferralRewardTask();
		again.execute();
		// Nothing on the server changes on the second run, so the test waits for the task itself
		// to finish. The unchanged coins then show that nothing more was paid.
		waitFor("the second check", () -> again.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(100, CoinManager.getInstance().getCoins());
	}
}
