/*
 * Grants a named reward and shows a toast with the granted amount. This process-wide singleton
 * needs setApp before use. grantOnce skips keys already held by RewardTracker or already
 * requested, starts an asynchronous claim, and on success saves the reward, shows the toast on the
 * calling thread and syncs rewarded actions.
 */
package com.melnobex.library.fenvivik;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import com.melnobex.library.fenvivik.sync.SyncCoordinator;
import com.utils.goods.CoinManager;
import com.utils.goods.RewardTracker;
import com.utils.utils.AppUtils;

import java.util.ArrayList;

public class RewardNotifier {

	private FenviVikApplication app;

	private static RewardNotifier instance = new RewardNotifier();
	private ArrayList<String> rewardedNames;

	private RewardNotifier() {
		this.rewardedNames = new ArrayList<String>(1);
	}

	public static RewardNotifier getInstance() {
		return instance;
	}

	public void setApp(FenviVikApplication app) {
		this.app = app;
	}

	public void showReward(Activity activity, String rewardConstant, int messageId) {
		String message = this.app.getString(messageId);
		grantOnce(activity, rewardConstant, message);
	}

	/**
	 * The handler is built on the calling thread, so the toast runs there.
	 */
	public void grantOnce(final Activity activity, final String key, final String message) {
		if (!RewardTracker.getInstance(this.app).hasReward(key)
				&& !this.rewardedNames.contains(key)) {

			final Handler handler = new Handler();

			RewardTracker.getInstance(this.app).claimReward(key,
				new CoinManager.AwardCallback() {
					@Override
					public void onSuccess(int amount) {
						RewardTracker.getInstance(app).saveReward(key);

						handler.post(new Runnable() {
							@Override
							public void run() {
								int rewardAmount = RewardTracker.getInstance(app).getRewardAmount(key);
								// The "*1" placeholder is replaced by the amount; for example,
								// "Won *1 coins" with 50 gives "Won 50 coins".
								String toastMessage = message.replace("*1", String.valueOf(rewardAmount));
								app.showToast(activity, toastMessage, Toast.LENGTH_LONG).show();
								AppUtils.helper.log("sampleco.fenvivik", toastMessage);
							}
						});

						SyncCoordinator.syncRewardedActions(app);
					}

					@Override
					public void onError(String errorMessage) {
						AppUtils.helper.log("sampleco.fenvivik", "Reward failed: " + errorMessage);
					}
				}
			);

			// Recorded as soon as the claim starts, whatever its outcome, so later calls for this
			// key in this process do nothing.
			this.rewardedNames.add(key);
		}
	}
}
