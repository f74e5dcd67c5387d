/*
 * Each method hands its tag, message and optional Throwable to the android.util.Log method of the
 * same name and returns that call's result.
 */
package com.talrivan;

/**
 * The app's log: mirrors the static methods of android.util.Log that the app calls.
 */
public class Log {

	public static int d(String tag, String msg) {
		// String.valueOf(Object) turns a null message into the text "null", so a null msg still
		// logs a line.
		return android.util.Log.d(tag, String.valueOf(msg));
	}

	public static int d(String tag, String msg, Throwable tr) {
		return android.util.Log.d(tag, String.valueOf(msg), tr);
	}

	public static int e(String tag, String msg) {
		return android.util.Log.e(tag, String.valueOf(msg));
	}

	public static int e(String tag, String msg, Throwable tr) {
		return android.util.Log.e(tag, String.valueOf(msg), tr);
	}

	public static int i(String tag, String msg) {
		return android.util.Log.i(tag, String.valueOf(msg));
	}

	public static int i(String tag, String msg, Throwable tr) {
		return android.util.Log.i(tag, String.valueOf(msg), tr);
	}

	public static int w(String tag, String msg) {
		return android.util.Log.w(tag, String.valueOf(msg));
	}

	public static int w(String tag, String msg, Throwable tr) {
		return android.util.Log.w(tag, String.valueOf(msg), tr);
	}
}
