/*
 * Tests how a logged-in user's goods, reward count, rewarded actions and redeemed referral codes
 * sync with the local Parse server. setUp starts a fresh application and signs up a new user,
 * whose pointer string goes into every server row. A test seeds data on both sides.
 * resyncAtNextStart then drops the four synchronizers and the "sync" preferences, runs resyncAll
 * and waits for each to end in state 6. Local results are checked at once, while server rows are
 * polled because pushes can land after the state is reported.
 */
package com.melnobex.library.fenvivik.sync;

import static com.melnobex.library.fenvivik.sync.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melnobex.library.fenvivik.FenviVikApplication;
import com.parse.ParseUser;
import com.utils.goods.GoodsStore;
import com.utils.goods.RedeemedCodeStore;
import com.utils.goods.RewardCounter;
import com.utils.goods.RewardTracker;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Goods, rewards, rewarded actions and redeemed codes of the logged-in user merge both ways */
@RunWith(RobolectricTestRunner.class)
public class UserDataSyncTest {
	private FenviVikApplication app;
	private ParseUser user;
	private String me;

	@After
	public void tearDown() throws Exception {
		reset();
	}

	@Before
	public void setUp() throws Exception {
		app = fresh();
		app.initializeServices(null);
		user = signUp();
		// The pointer JSON for this user, reused in row bodies and in "where" queries.
		me = pointer("_User", user.getObjectId());
	}

	private String ownedBy() {
		// Closes the JSON object, so callers open it and leave off the final brace. The user
		// appears both as the pUser pointer and as a member of the user relation.
		return ",\"package\":\"" + app.getPackageName() + "\",\"pUser\":" + me
				+ ",\"user\":{\"__op\":\"AddRelation\",\"objects\":[" + me + "]}}";
	}

	/** As at a start after the sync margins have passed */
	private void resyncAtNextStart() throws Exception {
		GoodsSync.instance = null;
		RewardSync.instance = null;
		RewardedActionSync.instance = null;
		ReferralCodeSync.instance = null;
		app.getSharedPreferences("sync", Context.MODE_PRIVATE).edit().clear().commit();
		SyncCoordinator.resyncAll(app);
		waitFor("the syncs", () -> GoodsSync.instance.state >= 6 && RewardSync.instance.state >= 6
				&& RewardedActionSync.instance.state >= 6 && ReferralCodeSync.instance.state >= 6);
		// Each synchronizer is asserted under its class name, so a failure tells which one ended
		// in another state.
		for (ParseSynchronizer sync : new ParseSynchronizer[] { GoodsSync.instance, RewardSync.instance,
				RewardedActionSync.instance, ReferralCodeSync.instance })
			assertEquals(sync.getClass().getSimpleName(), 6, sync.state);
	}

	private String codeRow(String code) throws Exception {
		// A promo code worth 10 coins with maxUses -1 and no uses yet. The returned objectId is
		// what UserReferralCodes rows point to.
		return rest("POST", "classes/ReferralCodes", "{\"code\":\"" + code + "\",\"type\":\"promo\",\"numCoins\":10,"
				+ "\"maxUses\":-1,\"numUses\":0}").getString("objectId");
	}

	private boolean serverHas(String className, String where) throws Exception {
		return find(className, where).length() > 0;
	}

	@Test
	public void goodsActionsAndCodesMergeBothWays() throws Exception {
		String remoteGoods = unique("pack_remote_"), localGoods = unique("pack_local_");
		String remoteCode = unique("R").toUpperCase(), localCode = unique("L").toUpperCase();
		rest("POST", "classes/UserVirtualGoods", "{\"goods_id\":\"" + remoteGoods + "\"" + ownedBy());
		rest("POST", "classes/UserRewardedActions", "{\"reward\":\"reward_game_completed\",\"user\":" + me + "}");
		// Both codes exist on the server, but only the remote one is linked to the user there; the
		// local one is only saved as redeemed on the device.
		String remoteCodeId = codeRow(remoteCode);
		String localCodeId = codeRow(localCode);
		rest("POST", "classes/UserReferralCodes", "{\"user\":" + me + ",\"code\":" + pointer("ReferralCodes", remoteCodeId) + "}");
		GoodsStore.instance.markPurchased(localGoods);
		RewardTracker.getInstance(app).saveReward("reward_pic_snapped");
		RedeemedCodeStore.getInstance().saveCode(localCode, "promo");

		resyncAtNextStart();

		assertTrue(GoodsStore.instance.isPurchased(remoteGoods));
		assertTrue(RewardTracker.getInstance(app).hasReward("reward_game_completed"));
		assertTrue(RedeemedCodeStore.getInstance().isRedeemed(remoteCode));
		waitFor("the pushed rows", () ->
				serverHas("UserVirtualGoods", "{\"goods_id\":\"" + localGoods + "\",\"pUser\":" + me + "}")
				&& serverHas("UserRewardedActions", "{\"reward\":\"reward_pic_snapped\",\"user\":" + me + "}")
				&& serverHas("UserReferralCodes", "{\"user\":" + me + ",\"code\":" + pointer("ReferralCodes", localCodeId) + "}"));
	}

	@Test
	public void rewardCountKeepsTheHigherSide() throws Exception {
		rest("POST", "classes/UserRewards", "{\"numRewards\":5" + ownedBy());
		// The local 2 is below the server's 5, so the sync should take 5.
		RewardCounter.getInstance(app).setRewardCount(2);
		resyncAtNextStart();
		assertEquals(5, RewardCounter.getInstance(app).getRewardCount());

		// Now the local 6 is above the server's 5, so the count should be pushed. Exactly one row
		// holding 6 shows the existing row was updated, not joined by a second one.
		RewardCounter.getInstance(app).setRewardCount(6);
		resyncAtNextStart();
		waitFor("the pushed count", () -> {
			JSONArray rows = find("UserRewards", "{\"pUser\":" + me + "}");
			return rows.length() == 1 && rows.getJSONObject(0).getInt("numRewards") == 6;
		});
	}
}
