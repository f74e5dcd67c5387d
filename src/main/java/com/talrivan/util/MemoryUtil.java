/*
 * Logs native heap allocation, size and free space, plus the Java runtime's total, max and free
 * memory, in megabytes formatted with two decimals between banner lines.
 */
package com.talrivan.util;

import android.os.Debug;

import com.talrivan.Log;

import java.text.DecimalFormat;

public class MemoryUtil {
	private final static String TAG = "MemoryUtil";

	public static void logHeap() {
		// log debug values
		Double allocated = new Double(Debug.getNativeHeapAllocatedSize()) / new Double((1024 * 1024));
		Double available = new Double(Debug.getNativeHeapSize()) / 1048576.0;
		Double free = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);
		Log.d(TAG, "############################################");
		Log.d(TAG, "Debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");

		// log runtime values
		Log.d(TAG,
				"Debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory() / 1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576)) + "MB free)");

		Log.d(TAG, "############################################");
	}
}
