/*
 * Writes screen views and events to the Android log under one tag instead of sending them
 * anywhere. All screen methods funnel into screen(), and all event methods into event(), so many
 * public names with different parameter shapes produce the same two line formats. A Context,
 * Activity or Class argument is reduced to its simple class name. The instance holds no state
 * beyond the constant tag, so the shared instance can be used from any caller without setup. init
 * only logs the package name.
 */
package app.analytics.tracking;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Records screens and events. No analytics service is available, so each one is written to the
 * log under the tag "Analytics". The methods keep the names their callers use.
 */
public class AnalyticsTracker {

	private static final String TAG = "Analytics";
	/**
	 * Created with the class and returned by getInstance(); it has no fields to initialise.
	 */
	private static final AnalyticsTracker instance = new AnalyticsTracker();

	public static AnalyticsTracker getInstance() {
		return instance;
	}

	/**
	 * Static and independent of the instance, so calling it is not needed before the tracking
	 * methods.
	 */
	public static void init(Context context) {
		Log.i(TAG, "Tracking " + context.getPackageName());
	}

	private void screen(String screen) {
		Log.i(TAG, "screen " + screen);
	}

	private void event(String category, String action, String label, long value) {
		// A null label drops its segment, so ("Game", "start", null, 3) logs "event Game / start =
		// 3" and with label "easy" logs "event Game / start / easy = 3".
		Log.i(TAG, "event " + category + " / " + action + (label == null ? "" : " / " + label) + " = " + value);
	}

	private static String name(Context context) {
		// A null context gives "", so sendPageName(null, "home") logs "screen /home".
		return context == null ? "" : context.getClass().getSimpleName();
	}

	// Screens

	public void activityResumed(Activity activity) {
		// The screen is the activity's simple class name, such as "MainActivity".
		screen(name(activity));
	}

	public void trackActivityResume(Activity activity) {
		activityResumed(activity);
	}

	public void trackScreen(Activity activity, String screen) {
		screen(screen);
	}

	public void trackScreen(String screen) {
		screen(screen);
	}

	public void logScreen(String screen) {
		screen(screen);
	}

	public void sendPageName(Context context, String page) {
		// Joins class name and page with a slash, such as "MainActivity/home".
		screen(name(context) + "/" + page);
	}

	public void sendClassPageName(Class<?> cls, String page) {
		screen(cls.getSimpleName() + "/" + page);
	}

	public void logScreenView(Class<?> cls) {
		screen(cls.getSimpleName());
	}

	public void trackScreenView(Class<?> cls) {
		screen(cls.getSimpleName());
	}

	// Events

	public void logEvent(String screen, String action) {
		event(screen, action, null, 0);
	}

	public void logEvent(Context context, String action) {
		event(name(context), action, null, 0);
	}

	public void logEvent(Class<?> cls, String action) {
		event(cls.getSimpleName(), action, null, 0);
	}

	/**
	 * Callers pass an int value, which widens to the long that event() takes.
	 */
	public void logEvent(Activity activity, String action, int value) {
		event(name(activity), action, null, value);
	}

	public void logClassEvent(Class<?> cls, String action) {
		event(cls.getSimpleName(), action, null, 0);
	}

	public void logEventValue(String screen, String action, int value) {
		event(screen, action, null, value);
	}

	public void logEventValue(Context context, String action, int value) {
		event(name(context), action, null, value);
	}

	public void logLabeledEvent(String screen, String action, String label, int value) {
		event(screen, action, label, value);
	}

	public void logEventLabelValue(String screen, String action, String label, int value) {
		event(screen, action, label, value);
	}

	public void sendEvent(Context context, String action, int value) {
		event(name(context), action, null, value);
	}

	public void sendLabeledEvent(Context context, String action, String label, int value) {
		event(name(context), action, label, value);
	}

	public void track(Activity activity, String action) {
		event(name(activity), action, null, 0);
	}

	public void trackAction(String screen, String action) {
		event(screen, action, null, 0);
	}

	public void trackCount(String screen, String action, int count) {
		event(screen, action, null, count);
	}

	public void trackEvent(String category, String action, String label, int value) {
		event(category, action, label, value);
	}

	public void trackEvent(Activity activity, String action) {
		event(name(activity), action, null, 0);
	}
}
