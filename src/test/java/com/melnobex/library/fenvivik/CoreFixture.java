package com.melnobex.library.fenvivik;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melnobex.library.fenvivik.sync.SettingsStore;
import com.melnobex.truthordarepg.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * For the core tests: a screen of the app (a BaseActivity, which opens the database through
 * app.initializeServices) that takes PopulateDatabase's result, as FenviVik does.
 */
public class CoreFixture {

	public static class Host extends BaseActivity implements PopulateDatabase.PopulateCallback {
		public Integer populateCode;

		@Override
		public void onPopulateDone(int status) {
			populateCode = status;
		}
	}

	public static Host open() {
		return Robolectric.buildActivity(Host.class).setup().get();
	}

	/** Runs the population chain as FenviVik.startPopulating does, with Start pressed; the code is in host.populateCode */
	public static PopulateDatabase populate(Host host) throws Exception {
		PopulateDatabase populate = new PopulateDatabase(host,
				SettingsStore.getInstance().getOldDbVersion(), SettingsStore.getInstance().getNewDbVersion());
		clickStartAndWait(host);
		return populate;
	}

	/** Presses Start on the population dialog and waits for the chain's result */
	public static void clickStartAndWait(Host host) throws Exception {
		ShadowDialog.getLatestDialog().findViewById(R.id.btnStartPopulate).performClick();
		long end = System.currentTimeMillis() + 30000;
		while (host.populateCode == null) {
			if (System.currentTimeMillis() > end)
				fail("population did not finish");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Sets a field of a process-wide object (Robolectric keeps static state between tests) */
	public static void set(Class<?> type, Object target, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
