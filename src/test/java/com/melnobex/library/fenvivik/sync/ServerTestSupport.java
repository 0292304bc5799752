package com.melnobex.library.fenvivik.sync;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.melnobex.library.fenvivik.FenviVikApplication;
import com.melnobex.library.fenvivik.RewardNotifier;
import com.melnobex.truthordarepg.R;
import com.parse.Parse;
import com.parse.ParseUser;
import com.utils.goods.RewardCounter;
import com.utils.goods.RewardTracker;
import com.utils.utils.RemoteSettings;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * For the tests that run against the local Parse server. Robolectric keeps static state between the
 * tests of one JVM, while every test gets a new application: fresh() makes the process-wide objects
 * (the Parse client, the synchronizers, the remote settings and reward singletons) start again as in
 * a new process. Server rows are set up and read with plain REST calls and the master key.
 */
public final class ServerTestSupport {
	private static int counter;

	private ServerTestSupport() {
	}

	public static FenviVikApplication fresh() throws Exception {
		FenviVikApplication app = (FenviVikApplication) RuntimeEnvironment.getApplication();
		// a normal permission of the manifest, which a phone grants at install (Robolectric doesn't)
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		reset();
		Parse.initialize(new Parse.Configuration.Builder(app)
				.applicationId(app.getString(R.string.parse_id))
				.clientKey(app.getString(R.string.parse_client_key))
				.server(app.getString(R.string.parse_server_url))
				.build());
		return app;
	}

	/** Also called after each test, so that the next test's application starts Parse (logged out) and the rest anew */
	public static void reset() throws Exception {
		SyncCoordinator.instance = null;
		ChallengeSync.instance = null;
		NewChallengeSync.instance = null;
		ChallengeStatsSynchronizer.instance = null;
		GoodsSync.instance = null;
		RewardSync.instance = null;
		RewardedActionSync.instance = null;
		ReferralCodeSync.instance = null;
		setStatic(RewardTracker.class, "instance", null);
		setStatic(RewardCounter.class, "instance", null);
		((Collection<?>) get(RewardNotifier.getInstance(), "rewardedNames")).clear();
		RemoteSettings settings = RemoteSettings.instance;
		set(settings, "context", null);
		set(settings, "loaded", false);
		((Map<?, ?>) get(settings, "settings")).clear();
		((Collection<?>) get(settings, "callbacks")).clear();
		setStatic(Parse.class, "eventuallyQueue", null); // its destroy fails in a test process
		Method destroy = Parse.class.getDeclaredMethod("destroy");
		destroy.setAccessible(true);
		try {
			destroy.invoke(null);
		} catch (InvocationTargetException e) {
			// a queue that a previous test's background save was still building: drop it too
			setStatic(Parse.class, "eventuallyQueue", null);
			destroy.invoke(null);
		}
	}

	/** Runs the main looper until the condition holds (Parse callbacks and AsyncTask results arrive there) */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** A name no other test or run uses */
	public static String unique(String prefix) {
		return prefix + Long.toString(System.currentTimeMillis(), 36) + (counter++) + (int) (Math.random() * 1000);
	}

	/** Signs up a new user, who is then the current user */
	public static ParseUser signUp() throws Exception {
		ParseUser user = new ParseUser();
		user.setUsername(unique("b8user"));
		user.setPassword("secret");
		user.signUp();
		return user;
	}

	public static String pointer(String className, String objectId) {
		return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + objectId + "\"}";
	}

	/** A REST call with the master key; the answer is the JSON object the server sends back */
	public static JSONObject rest(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.parse_server_url) + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("X-Parse-Application-Id", "testAppId");
		c.setRequestProperty("X-Parse-Master-Key", "testMasterKey");
		c.setRequestProperty("Content-Type", "application/json");
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		int status = c.getResponseCode();
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			if (status >= 400)
				throw new AssertionError(method + " " + path + ": " + text);
			return new JSONObject(text);
		}
	}

	/** The rows of a class that match a JSON "where" */
	public static org.json.JSONArray find(String className, String where) throws Exception {
		return rest("GET", "classes/" + className + "?where=" + java.net.URLEncoder.encode(where, "UTF-8"), null)
				.getJSONArray("results");
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Object get(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	private static void set(Object o, String name, Object value) throws Exception {
		field(o.getClass(), name).set(o, value);
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		field(c, name).set(null, value);
	}
}
