/*
 * Checks the coin balance, one-time rewards and redeemed referral codes through their singletons,
 * under Robolectric. Each test records callback answers in the answers list as "+amount" or
 * "error", so a whole run of awards is checked with one string comparison. Before each test,
 * freshProcess clears the cached reward singletons and the notifier's list of rewarded names, so
 * rewards behave as they would in a new process.
 */
package com.utils.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.melnobex.library.fenvivik.CoreFixture;
import com.melnobex.library.fenvivik.FenviVikApplication;
import com.melnobex.library.fenvivik.RewardNotifier;
import com.melnobex.truthordarepg.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoinsRewardsCodesTest {

	/**
	 * Taken from the singleton, so it sees the same balance that the rewards and code redemptions
	 * below change.
	 */
	private final CoinManager coins = CoinManager.getInstance();
	private final List<String> answers = new ArrayList<String>();

	/** Records the answers; on success saves the code, as ReferralCodeDialog does */
	private CoinManager.AwardCallback callback(final String code) {
		return new CoinManager.AwardCallback() {
			@Override
			public void onSuccess(int amount) {
				answers.add("+" + amount);
				// A null code records only the answer. A non-null code is also saved with the
				// value "referral", which the code test later finds through containsCodeValue.
				if (code != null)
					RedeemedCodeStore.getInstance().saveCode(code, "referral");
			}

			@Override
			public void onError(String message) {
				answers.add("error");
			}
		};
	}

	@Before
	public void freshProcess() throws Exception {
		// as in a new process: the reward objects hold the first application they met
		CoreFixture.set(RewardTracker.class, null, "instance", null);
		// Only the in-memory objects are reset here. Anything they saved stays, which
		// aRewardIsClaimedOnce relies on when it calls this method in the middle of the test.
		CoreFixture.set(RewardCounter.class, null, "instance", null);
		CoreFixture.set(RewardNotifier.class, RewardNotifier.getInstance(), "rewardedNames", new ArrayList<String>());
	}

	@Test
	public void coinsAreAwardedCountedAndCleared() {
		assertEquals(0, coins.getCoins());
		coins.award(30, callback(null));
		coins.award(20, callback(null));
		// A zero amount is refused through onError and leaves the balance at 30 + 20 = 50, as the
		// expected "[+30, +20, error]" shows.
		coins.award(0, callback(null));
		assertEquals("[+30, +20, error]", answers.toString());
		assertEquals(50, coins.getCoins());
		// Spending more than the 50 held fails. Spending 20 then succeeds and leaves 50 - 20 = 30.
		assertFalse(coins.spend(60));
		assertTrue(coins.spend(20));
		assertEquals(30, coins.getCoins());
		// as FenviVik does after creating a new database
		coins.clearCoins();
		assertEquals(0, coins.getCoins());
	}

	@Test
	public void aRewardIsClaimedOnce() throws Exception {
		FenviVikApplication app = (FenviVikApplication) RuntimeEnvironment.getApplication();
		CoreFixture.Host host = CoreFixture.open();
		RewardNotifier.getInstance().showReward(host, "reward_logged_in_parse", R.string.rewardLoggedIn);
		// Idling the main looper runs the work the notifier posted, so the coins and the toast
		// exist before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50, coins.getCoins());
		TextView message = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtMessage);
		assertEquals("Thanks for logging in! You earned 50 coins.", message.getText().toString());

		// The second claim in the same process and the third after freshProcess must both be
		// ignored: the balance stays 50, the count stays 1 and only one toast is shown.
		RewardNotifier.getInstance().showReward(host, "reward_logged_in_parse", R.string.rewardLoggedIn);
		// in a new process only the saved reward remembers the claim
		freshProcess();
		RewardNotifier.getInstance().showReward(host, "reward_logged_in_parse", R.string.rewardLoggedIn);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50, coins.getCoins());
		assertEquals(1, RewardCounter.getInstance(app).getRewardCount());
		assertEquals(1, ShadowToast.shownToastCount());
		// An unknown reward name answers onError. That is the only entry, since nothing else in
		// this test used the callback.
		RewardTracker.getInstance(app).claimReward("no_such_reward", callback(null));
		assertEquals("[error]", answers.toString());
	}

	@Test
	public void aRedeemedCodeIsRememberedAndNotRedeemedTwice() {
		RedeemedCodeStore codes = RedeemedCodeStore.getInstance();
		// as ReferralCodeDialog redeems a code found on the server
		codes.redeem("FRIEND1", 100, callback("FRIEND1"));
		// The first redemption adds 100 and saves the code. The repeat answers error and leaves
		// the balance at 100.
		codes.redeem("FRIEND1", 100, callback("FRIEND1"));
		assertEquals("[+100, error]", answers.toString());
		assertEquals(100, coins.getCoins());
		assertTrue(codes.isRedeemed("FRIEND1"));
		// a second referral code is refused by the dialog on this
		assertTrue(codes.containsCodeValue("referral"));
		assertFalse(codes.isRedeemed("FRIEND2"));
	}
}
