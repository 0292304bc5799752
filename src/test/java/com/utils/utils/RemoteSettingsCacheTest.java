package com.utils.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.melnobex.library.fenvivik.CoreFixture;
import com.melnobex.library.fenvivik.FenviVikApplication;
import com.melnobex.truthordarepg.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The remote settings when the server can't be reached (B8 tests them against the server) */
@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsCacheTest {

	private FenviVikApplication app;
	private final List<ParseException> answers = new ArrayList<ParseException>();
	private final FindCallback<ParseObject> callback = new FindCallback<ParseObject>() {
		@Override
		public void done(List<ParseObject> objects, ParseException e) {
			answers.add(e);
		}
	};

	private URL server;
	private long retryDelay;
	private ServerSocket silent;

	/** Sets a static of the Parse client; returns the value it had */
	private static Object parseStatic(String type, String name, Object value) throws Exception {
		Field field = Class.forName("com.parse." + type).getDeclaredField(name);
		field.setAccessible(true);
		Object before = field.get(null);
		field.set(null, value);
		return before;
	}

	/** As in a new process (Robolectric keeps the singleton between tests) */
	private static void notYetLoaded() throws Exception {
		CoreFixture.set(RemoteSettings.class, RemoteSettings.instance, "context", null);
		CoreFixture.set(RemoteSettings.class, RemoteSettings.instance, "loaded", false);
		CoreFixture.set(RemoteSettings.class, RemoteSettings.instance, "settings", new HashMap<String, String>());
		CoreFixture.set(RemoteSettings.class, RemoteSettings.instance, "callbacks", new ArrayList<Object>());
	}

	@Before
	public void silentServer() throws Exception {
		app = (FenviVikApplication) RuntimeEnvironment.getApplication();
		notYetLoaded();
		// a server that takes the connection and never answers
		silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		server = (URL) parseStatic("ParseRESTCommand", "server", new URL("http://127.0.0.1:" + silent.getLocalPort() + "/parse/"));
		retryDelay = (Long) parseStatic("ParseRequest", "defaultInitialRetryDelay", 1L);
	}

	/** The silent server goes away; Parse's last (quick) retries end here, before the next test */
	@After
	public void parseAsTheAppSetsItUp() throws Exception {
		silent.close();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		parseStatic("ParseRESTCommand", "server", server);
		parseStatic("ParseRequest", "defaultInitialRetryDelay", retryDelay);
		notYetLoaded();
	}

	@Test
	public void cachedValuesAnswerAndTheCallbackIsAnsweredWithoutServer() throws Exception {
		// values a previous run read from the server
		app.getSharedPreferences("RemoteSettings", Context.MODE_PRIVATE).edit().putString("app_version_code", "80")
				.putString("num_challenge_refreshes_limit", "many").commit();
		CoreFixture.open();
		RemoteSettings settings = RemoteSettings.instance;
		assertEquals("80", settings.getSetting("app_version_code"));
		assertEquals(80, settings.getSettingInt("app_version_code", 79));
		assertEquals(4, settings.getSettingInt("num_challenge_refreshes_limit", 4));
		assertEquals(app.getString(R.string.shareAppLinkUri), settings.getSettingOrResource("app_link", R.string.shareAppLinkUri));

		// FenviVik's startup waits for this callback
		settings.addCallback(callback);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(answers.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(1, answers.size());
		assertEquals(ParseException.TIMEOUT, answers.get(0).getCode());
		assertTrue(settings.isLoaded());
		// later callers are answered at once; the cached values still answer
		settings.addCallback(callback);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, answers.size());
		assertEquals("80", settings.getSetting("app_version_code"));
	}
}
