package com.fentevia.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.UUID;

/**
 * Small helpers: device id, version, network state, display, strings, url kinds, numbers, time
 * and the soft keyboard.
 */
public class UUtil {

	/** preference key of the device id */
	private static final String PREF_DEVICE_UUID = "pref_device_uuid";

	/**
	 * A random UUID made on first use and kept in UPreferences, so UPreferences.clear makes a new
	 * one.
	 */
	public static String getDevicesUUID(Context context) {
		String uuid = UPreferences.getString(context, PREF_DEVICE_UUID);
		if (uuid.length() == 0) {
			uuid = UUID.randomUUID().toString();
			UPreferences.setString(context, PREF_DEVICE_UUID, uuid);
		}
		return uuid;
	}

	/** @return the manifest's versionName, or "" when it cannot be read */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean isNetConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** @return the display metrics of the activity's window */
	public static DisplayMetrics getDisplayInfo(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	public static String getString(Context context, int id) {
		return context.getString(id);
	}

	public static String getString(Context context, int id, Object... args) {
		return context.getString(id, args);
	}

	/** http:// or https:// */
	public static boolean isUrl(String url) {
		String s = url.toLowerCase();
		return s.startsWith("http://") || s.startsWith("https://");
	}

	/** market:// or the store's web address */
	public static boolean isGoogleMarket(String url) {
		return url.startsWith("market://") || url.contains("play.google.com/store");
	}

	/** intent: scheme */
	public static boolean isIntent(String url) {
		return url.startsWith("intent:");
	}

	/** @return the number, or 0 when the text (or null) is not one */
	public static int getInteger(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * @param now time in ms
	 * @param then earlier time in ms
	 * @return the lag in whole seconds
	 */
	public static long getTimeLag(long now, long then) {
		return (now - then) / 1000;
	}

	/** Same answer as UFile.isMounted. */
	public static boolean isSdCardMounted() {
		return UFile.isMounted();
	}

	/** @return a random number 0..n-1 (0 when n is 0) */
	public static int getRand(int n) {
		return (int) (Math.random() * n);
	}

	/** Hides the soft keyboard shown for the view. */
	public static void disableKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
