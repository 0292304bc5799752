package com.utils.goods;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The codes the user has redeemed, each with its type (e.g. "referral"), kept in preferences.
 * Redeeming a code pays its coins.
 */
public class RedeemedCodeStore {

	private static final RedeemedCodeStore instance = new RedeemedCodeStore();

	private SharedPreferences prefs;

	private RedeemedCodeStore() {
	}

	public static void init(Context context) {
		instance.prefs = context.getApplicationContext().getSharedPreferences("RedeemedCodes", Context.MODE_PRIVATE);
	}

	public static RedeemedCodeStore getInstance() {
		return instance;
	}

	public boolean isRedeemed(String code) {
		return prefs.contains(code);
	}

	/** Whether a redeemed code has this type */
	public boolean containsCodeValue(String type) {
		for (Object value : prefs.getAll().values())
			if (type.equalsIgnoreCase(String.valueOf(value)))
				return true;
		return false;
	}

	public String[] getCodes() {
		return prefs.getAll().keySet().toArray(new String[0]);
	}

	public void saveCode(String code, String type) {
		prefs.edit().putString(code, type).commit();
	}

	/** Pays the code's coins unless it was redeemed before; the caller then saves the code */
	public void redeem(String code, int coins, CoinManager.AwardCallback callback) {
		if (isRedeemed(code)) {
			callback.onError("Code already redeemed: " + code);
			return;
		}
		award(coins, callback);
	}

	public void award(int coins, CoinManager.AwardCallback callback) {
		CoinManager.getInstance().award(coins, callback);
	}
}
