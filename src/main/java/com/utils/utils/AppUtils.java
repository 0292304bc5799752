package com.utils.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;

/**
 * Small helpers shared by the app: logging at several levels, the app's version from its
 * manifest, string and array helpers, email, and the custom font. One object, AppUtils.helper.
 */
public class AppUtils {

	public static final AppUtils helper = new AppUtils();

	private static final String RANDOM_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	private final Random random = new Random();
	private Typeface font;
	private String fontName;

	private AppUtils() {
	}

	// Logging

	public void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public void log(String tag, String msg) {
		Log.i(tag, msg);
	}

	public void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public void logError(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	// Version

	private PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** The manifest's versionName, or "" when it can't be read */
	public String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	public String getAppVersion(Context context) {
		return getVersionName(context);
	}

	/** The manifest's versionCode, or 0 when it can't be read */
	public int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	public int getOsVersion() {
		return Build.VERSION.SDK_INT;
	}

	// Strings and arrays

	public String join(List<String> values, String separator) {
		StringBuilder builder = new StringBuilder();
		for (String value : values) {
			if (builder.length() > 0)
				builder.append(separator);
			builder.append(value);
		}
		return builder.toString();
	}

	/** Comma-separated, e.g. for SQL column lists */
	public String join(List<String> values) {
		return join(values, ",");
	}

	public String joinArray(String[] values) {
		return join(Arrays.asList(values), ",");
	}

	public boolean contains(int[] values, int value) {
		if (values != null)
			for (int v : values)
				if (v == value)
					return true;
		return false;
	}

	public boolean contains(String[] values, String value) {
		if (values != null)
			for (String v : values)
				if (v == null ? value == null : v.equals(value))
					return true;
		return false;
	}

	/** The elements of a that are also in b, in a's order */
	public ArrayList<String> intersect(String[] a, String[] b) {
		ArrayList<String> result = new ArrayList<String>();
		for (String value : a)
			if (contains(b, value))
				result.add(value);
		return result;
	}

	/** The values without repeats, in their first order */
	public String[] unique(String[] values) {
		return new LinkedHashSet<String>(Arrays.asList(values)).toArray(new String[0]);
	}

	/** Upper-case letters and digits, leaving out the look-alikes I, O, 0 and 1 */
	public String randomString(int length) {
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			builder.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		return builder.toString();
	}

	// Intents

	/** Whether some activity handles the action */
	public boolean isActionAvailable(Context context, String action) {
		Intent intent = new Intent(action);
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public void sendEmail(Activity activity, String[] to, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		activity.startActivity(Intent.createChooser(intent, subject));
	}

	// Fonts

	/** Sets the font from the asset named by the string resource fontResId */
	public void setFont(Context context, TextView view, int fontResId) {
		String name = context.getString(fontResId);
		if (font == null || !name.equals(fontName)) {
			font = Typeface.createFromAsset(context.getAssets(), name);
			fontName = name;
		}
		view.setTypeface(font);
	}

	public void applyFont(Activity activity, TextView view, int fontResId) {
		setFont(activity, view, fontResId);
	}

	/** Notes which pack of the virtual goods the shown challenge belongs to */
	public void setVirtualGoods(String[] goods, String pack) {
		debug("utils.goods", "Showing pack '" + pack + "'" + (contains(goods, pack) ? " (virtual good)" : ""));
	}
}
