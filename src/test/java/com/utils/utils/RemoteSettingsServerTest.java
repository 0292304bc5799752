/*
 * Checks against a live Parse server that RemoteSettings first answers from the values cached in
 * the "RemoteSettings" preferences. Once loaded, it takes the server's value for this app's
 * package and writes it back to that cache. The rest, fresh, unique, waitFor and reset helpers
 * come from ServerTestSupport, and tearDown calls reset after each test.
 */
package com.utils.utils;

import static com.melnobex.library.fenvivik.sync.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melnobex.library.fenvivik.FenviVikApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsServerTest {
	@After
	public void tearDown() throws Exception {
		reset();
	}

	@Test
	public void serverValuesWinOverTheCachedOnesOnceLoaded() throws Exception {
		FenviVikApplication app = fresh();
		String name = unique("b8_setting_"), otherAppsName = unique("b8_setting_");
		app.getSharedPreferences("RemoteSettings", Context.MODE_PRIVATE).edit().putString(name, "cached").commit();
		String mine = rest("POST", "classes/Settings", "{\"name\":\"" + name + "\",\"value\":\"server\",\"package\":\""
				+ app.getPackageName() + "\"}").getString("objectId");
		// A row under another package, which must never appear among this app's settings.
		String others = rest("POST", "classes/Settings", "{\"name\":\"" + otherAppsName + "\",\"value\":\"x\",\"package\":\"other.app\"}")
				.getString("objectId");
		// The finally block deletes both server rows even when a check fails, so no test row is
		// left behind.
		try {
			app.initializeServices(null);
			// Right after initializeServices, the cached value still answers and loading is not
			// yet done.
			assertEquals("cached", RemoteSettings.instance.getSetting(name));
			assertFalse(RemoteSettings.instance.isLoaded());

			// as FenviVik's wait for the settings
			final ArrayList<Object> answers = new ArrayList<Object>();
			// The callback stores the object list on success or the exception on failure, so the
			// List check below tells which one arrived.
			RemoteSettings.instance.addCallback((objects, e) -> answers.add(e == null ? objects : e));
			waitFor("the settings", () -> !answers.isEmpty());

			assertEquals(1, answers.size());
			assertTrue("loaded without error", answers.get(0) instanceof java.util.List);
			assertEquals("server", RemoteSettings.instance.getSetting(name));
			assertNull(RemoteSettings.instance.getSetting(otherAppsName));
			// The server value has also replaced the cached one in the preferences.
			assertEquals("server", app.getSharedPreferences("RemoteSettings", Context.MODE_PRIVATE).getString(name, null));
		} finally {
			rest("DELETE", "classes/Settings/" + mine, null);
			rest("DELETE", "classes/Settings/" + others, null);
		}
	}
}
