package com.utils.goods;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.melnobex.truthordarepg.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The rewards: each key (R.array.rewardKeys) pays its coins (R.array.rewardCoins) once. The
 * claimed keys are kept in preferences.
 */
public class RewardTracker {

	private static RewardTracker instance;

	private final SharedPreferences prefs;
	private final Map<String, Integer> amounts = new HashMap<String, Integer>();
	private final Context context;

	private RewardTracker(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("RewardTracker", Context.MODE_PRIVATE);
		Resources res = context.getResources();
		String[] keys = res.getStringArray(R.array.rewardKeys);
		int[] coins = res.getIntArray(R.array.rewardCoins);
		for (int i = 0; i < keys.length; i++)
			amounts.put(keys[i], coins[i]);
	}

	public static synchronized RewardTracker getInstance(Context context) {
		if (instance == null)
			instance = new RewardTracker(context.getApplicationContext());
		return instance;
	}

	/** The coins the reward pays, 0 for an unknown key */
	public int getRewardAmount(String key) {
		Integer amount = amounts.get(key);
		return amount == null ? 0 : amount;
	}

	public boolean hasReward(String key) {
		return prefs.getBoolean(key, false);
	}

	/** Marks the reward as claimed */
	public void saveReward(String key) {
		prefs.edit().putBoolean(key, true).commit();
	}

	/** The claimed rewards */
	public String[] getRewardKeys() {
		Set<String> keys = prefs.getAll().keySet();
		return keys.toArray(new String[0]);
	}

	/** Awards the reward's coins unless it was claimed before; the caller then saves it */
	public void claimReward(String key, CoinManager.AwardCallback callback) {
		if (hasReward(key)) {
			callback.onError("Reward already claimed: " + key);
			return;
		}
		int amount = getRewardAmount(key);
		if (amount <= 0) {
			callback.onError("Unknown reward: " + key);
			return;
		}
		RewardCounter.getInstance(context).increment();
		CoinManager.getInstance().award(amount, callback);
	}
}
