package com.valretix.aggregationad.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One SharedPreferences file, opened by getInstance, read and written through the static accessors.
 * Before getInstance the getters answer their default and the setters do nothing.
 */
public class PreferenceUtil {

	private static PreferenceUtil sInstance;
	private static SharedPreferences sPreferences;

	private PreferenceUtil() {
	}

	public static synchronized PreferenceUtil getInstance(Context context, String prefsName) {
		if (sInstance == null) {
			sInstance = new PreferenceUtil();
		}
		sPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		return sInstance;
	}

	public static String getString(String key, String def) {
		return sPreferences == null ? def : sPreferences.getString(key, def);
	}

	public static void putString(String key, String value) {
		if (sPreferences != null) {
			sPreferences.edit().putString(key, value).commit();
		}
	}

	public static long getLong(String key, long def) {
		return sPreferences == null ? def : sPreferences.getLong(key, def);
	}

	public static void putLong(String key, long value) {
		if (sPreferences != null) {
			sPreferences.edit().putLong(key, value).commit();
		}
	}
}
