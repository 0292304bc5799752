package com.utils.goods;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The coin balance, kept in preferences. GoodsStore.init gives it its context.
 */
public class CoinManager {

	/** Answers an award; it may be called on any thread */
	public interface AwardCallback {
		void onSuccess(int amount);
		void onError(String message);
	}

	private static final CoinManager instance = new CoinManager();
	private static final String KEY_COINS = "coins";

	private SharedPreferences prefs;

	private CoinManager() {
	}

	public static CoinManager getInstance() {
		return instance;
	}

	void init(Context context) {
		prefs = context.getSharedPreferences("Coins", Context.MODE_PRIVATE);
	}

	public synchronized int getCoins() {
		return prefs.getInt(KEY_COINS, 0);
	}

	/** Adds the coins; the callback gets the amount added */
	public void award(int amount, AwardCallback callback) {
		if (amount <= 0) {
			callback.onError("Nothing to award: " + amount);
			return;
		}
		synchronized (this) {
			prefs.edit().putInt(KEY_COINS, getCoins() + amount).commit();
		}
		callback.onSuccess(amount);
	}

	/** Takes the coins when the balance covers them */
	public synchronized boolean spend(int amount) {
		int coins = getCoins();
		if (amount < 0 || coins < amount)
			return false;
		prefs.edit().putInt(KEY_COINS, coins - amount).commit();
		return true;
	}

	public synchronized void clearCoins() {
		prefs.edit().putInt(KEY_COINS, 0).commit();
	}
}
