/*
 * Static preferences: readPreferences reads noHttps from the private preferences file, while
 * dBsLoaded is only set by its setter and starts false.
 */
package com.elvoria.messenger.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * User preferences, read once at start from "VKMPrefsFile".
 */
public class Settings {
	/**
	 * Defaults to true, the same as readPreferences' default for a missing key.
	 */
	private static boolean noHttps = true;
	private static boolean dBsLoaded;

	public static void readPreferences(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("VKMPrefsFile", Context.MODE_PRIVATE);
		noHttps = preferences.getBoolean("nohttps", true);
	}

	public static boolean isNoHttps() {
		return noHttps;
	}

	public static boolean isDBsLoaded() {
		return dBsLoaded;
	}

	public static void setDBsLoaded(boolean dBsLoaded) {
		Settings.dBsLoaded = dBsLoaded;
	}
}
