package com.teltevik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Spannable;

/**
 * Small static helpers used across the library.
 */
public class Utils {

	private static final String TAG = "TeltevikUtils";

	public static boolean isAndroidVersionAtLeast(int version) {
		return Build.VERSION.SDK_INT >= version;
	}

	/**
	 * Flags for the library's SharedPreferences files: private, and visible to the library's
	 * service process.
	 */
	public static int getSharedPreferencesFlags() {
		return Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS;
	}

	/**
	 * "Major.Minor" with both parts numbers.
	 */
	public static boolean isVersionLegal(String version) {
		return version != null && version.matches("\\d+\\.\\d+");
	}

	/**
	 * Compares two "Major.Minor" versions: 1 when the first is newer, 0 when equal, -1 when older.
	 * Throws IllegalArgumentException for a version that is not legal.
	 */
	public static VersionComparisonResult compareVersionStrings(String first, String second) {
		if (!isVersionLegal(first) || !isVersionLegal(second)) {
			throw new IllegalArgumentException("Illegal version: " + first + " / " + second);
		}
		String[] a = first.split("\\.");
		String[] b = second.split("\\.");
		int result = Integer.compare(Integer.parseInt(a[0]), Integer.parseInt(b[0]));
		if (result == 0) {
			result = Integer.compare(Integer.parseInt(a[1]), Integer.parseInt(b[1]));
		}
		return new VersionComparisonResult(result);
	}

	/**
	 * The name of the connected network's type ("WIFI", "MOBILE", ...), or null when offline.
	 */
	@SuppressWarnings("deprecation")
	public static String isInternetAvailable(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				return info.getTypeName();
			}
		} catch (Throwable t) {
			Log.w(false, TAG, "Could not read the network state", t);
		}
		return null;
	}

	/**
	 * True when the span only touches [start, end) at one of its edges and does not overlap it.
	 */
	public static boolean isSpanAdjacentToRange(Spannable spannable, int start, int end, Object span) {
		int spanStart = spannable.getSpanStart(span);
		int spanEnd = spannable.getSpanEnd(span);
		return spanEnd == start || spanStart == end;
	}

	public static boolean isStringEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Orders a [start, end] pair so that start <= end.
	 */
	public static void setMaxMinStartEnd(int[] startEnd) {
		if (startEnd[0] > startEnd[1]) {
			int tmp = startEnd[0];
			startEnd[0] = startEnd[1];
			startEnd[1] = tmp;
		}
	}
}
