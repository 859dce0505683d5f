package com.fentevia.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, all kept in one SharedPreferences file. Unset values read as "", false or
 * 0 unless a default is given.
 */
public class UPreferences {

	private static final String PREF_NAME = "pref";

	private static SharedPreferences get(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/** @return the value, or "" when unset (never null) */
	public static String getString(Context context, String key) {
		return get(context).getString(key, "");
	}

	public static void setString(Context context, String key, String value) {
		get(context).edit().putString(key, value).apply();
	}

	public static boolean getBoolean(Context context, String key) {
		return getBoolean(context, key, false);
	}

	public static boolean getBoolean(Context context, String key, boolean def) {
		return get(context).getBoolean(key, def);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		get(context).edit().putBoolean(key, value).apply();
	}

	public static int getInt(Context context, String key) {
		return get(context).getInt(key, 0);
	}

	public static void setInt(Context context, String key, int value) {
		get(context).edit().putInt(key, value).apply();
	}

	/** Removes every value, the device id too (a new one is made on the next read). */
	public static void clear(Context context) {
		get(context).edit().clear().apply();
	}
}
