/*
 * Static device facts: the app context, the SDK level read at class load, and the screen dpi,
 * height and width set from outside.
 */
package com.elvoria.messenger.util;

import android.content.Context;
import android.os.Build;

/**
 * Facts about the device, filled in by StartActivity.
 */
public class Info {
	public static Context appContext;
	public static int OSVersion = Build.VERSION.SDK_INT;

	/**
	 * 160 is the density at which UtilsActions.getDip returns its input unchanged.
	 */
	private static int dpi = 160;
	private static int height;
	private static int width;

	public static void setDpi(int dpi) {
		Info.dpi = dpi;
	}

	public static int getDpi() {
		return dpi;
	}

	public static void setHeight(int height) {
		Info.height = height;
	}

	public static void setWidth(int width) {
		Info.width = width;
	}
}
