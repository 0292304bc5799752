/*
 * Keeps a single persistent reward count in the "RewardCounter" preferences, behind a lazily
 * created singleton bound to the application context.
 */
package com.utils.goods;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * How many rewards the user has been given, kept in preferences.
 */
public class RewardCounter {

	private static RewardCounter instance;

	private final SharedPreferences prefs;

	private RewardCounter(Context context) {
		prefs = context.getSharedPreferences("RewardCounter", Context.MODE_PRIVATE);
	}

	public static synchronized RewardCounter getInstance(Context context) {
		if (instance == null)
			instance = new RewardCounter(context.getApplicationContext());
		return instance;
	}

	public int getRewardCount() {
		return prefs.getInt("count", 0);
	}

	public void setRewardCount(int count) {
		prefs.edit().putInt("count", count).commit();
	}

	/**
	 * Synchronized so two increments can't both read the same count and each write count + 1;
	 * commit writes the new value before returning.
	 */
	synchronized void increment() {
		setRewardCount(getRewardCount() + 1);
	}
}
