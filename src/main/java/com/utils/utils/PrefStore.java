/*
 * Singleton holding int values in a preferences file named by init; init must run before getInt or
 * putInt, because prefs stays null until then.
 */
package com.utils.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value pairs kept in one SharedPreferences file, named in init.
 */
public class PrefStore {

	private static final PrefStore instance = new PrefStore();

	private SharedPreferences prefs;

	private PrefStore() {
	}

	public static PrefStore getInstance() {
		return instance;
	}

	public void init(Context context, String prefsName) {
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	public int getInt(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}

	public void putInt(String key, int value) {
		// apply writes to disk in the background, but getInt returns the new value at once.
		prefs.edit().putInt(key, value).apply();
	}
}
