package com.utils.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Key/value settings set on the Parse server, in the class "Settings" (columns name, value and
 * package, the app's package name). The last values read are cached in preferences, so they
 * answer at once on the next start; values from the server win over the cached ones.
 * Each callback is answered once loading has ended, also when it failed or took longer than
 * LOAD_TIMEOUT_MS (the server's values are still kept when they come later).
 */
public class RemoteSettings {

	public static final RemoteSettings instance = new RemoteSettings();

	static final String PARSE_CLASS = "Settings";
	private static final String PREFS_NAME = "RemoteSettings";
	private static final long LOAD_TIMEOUT_MS = 10000;

	private final Map<String, String> settings = new HashMap<String, String>();
	private final List<FindCallback<ParseObject>> callbacks = new ArrayList<FindCallback<ParseObject>>();
	private Context context;
	private String packageName;
	private boolean loaded;
	private List<ParseObject> lastResult;
	private ParseException lastError;

	private RemoteSettings() {
	}

	public boolean isInitialized() {
		return context != null;
	}

	public void init(Context context, String packageName) {
		this.context = context.getApplicationContext();
		this.packageName = packageName;
	}

	/** Reads the cached settings, then starts loading them from the server */
	@SuppressWarnings("unchecked")
	public void loadCached() {
		synchronized (settings) {
			settings.putAll((Map<String, String>) getPrefs().getAll());
		}
		load();
	}

	private SharedPreferences getPrefs() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private void load() {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				finishLoading(null, new ParseException(ParseException.TIMEOUT, "Loading timed out"));
			}
		}, LOAD_TIMEOUT_MS);
		try {
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(PARSE_CLASS);
			query.whereEqualTo("package", packageName);
			query.findInBackground(new FindCallback<ParseObject>() {
				@Override
				public void done(List<ParseObject> objects, ParseException e) {
					if (e == null)
						store(objects);
					finishLoading(objects, e);
				}
			});
		} catch (RuntimeException e) {
			// Parse isn't set up: loading ends here
			finishLoading(null, new ParseException(ParseException.OTHER_CAUSE, String.valueOf(e.getMessage())));
		}
	}

	private void store(List<ParseObject> objects) {
		SharedPreferences.Editor editor = getPrefs().edit();
		synchronized (settings) {
			for (ParseObject object : objects) {
				String name = object.getString("name");
				Object value = object.get("value");
				if (name != null && value != null) {
					settings.put(name, String.valueOf(value));
					editor.putString(name, String.valueOf(value));
				}
			}
		}
		editor.apply();
	}

	private void finishLoading(final List<ParseObject> objects, final ParseException e) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (loaded)
					return;
				loaded = true;
				lastResult = objects;
				lastError = e;
				if (e != null)
					AppUtils.helper.log("utils.settings", "Remote settings not loaded: " + e.getMessage());
				List<FindCallback<ParseObject>> waiting = new ArrayList<FindCallback<ParseObject>>(callbacks);
				callbacks.clear();
				for (FindCallback<ParseObject> callback : waiting)
					callback.done(objects, e);
			}
		});
	}

	/** Whether loading from the server has ended, with or without success */
	public boolean isLoaded() {
		return loaded;
	}

	/** The callback is answered on the main thread once loading has ended */
	public void addCallback(final FindCallback<ParseObject> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (loaded)
					callback.done(lastResult, lastError);
				else
					callbacks.add(callback);
			}
		});
	}

	/** The value, or null when it isn't set */
	public String getSetting(String key) {
		synchronized (settings) {
			return settings.get(key);
		}
	}

	public String getSettingOrDefault(String key, String defaultValue) {
		String value = getSetting(key);
		return value == null ? defaultValue : value;
	}

	public String getSettingOrResource(String key, int resId) {
		String value = getSetting(key);
		return value == null ? context.getString(resId) : value;
	}

	public int getSettingInt(String key, int defaultValue) {
		String value = getSetting(key);
		try {
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
