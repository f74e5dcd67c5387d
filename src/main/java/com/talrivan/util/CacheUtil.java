package com.talrivan.util;

import android.content.Context;

import com.talrivan.Log;

import java.io.File;

public class CacheUtil {
	private static final String TAG = "CacheUtil";

	/**
	 * Deletes the files of the app's cache folder (and its subfolders) last changed more than
	 * numDays days ago; 0 deletes them all. Returns how many files were deleted.
	 */
	public static int clearCache(Context ctx, int numDays) {
		int deleted = clearFolder(ctx.getCacheDir(), System.currentTimeMillis() - numDays * 86400000L);
		Log.d(TAG, "clearCache: " + deleted + " files deleted");
		return deleted;
	}

	private static int clearFolder(File dir, long before) {
		int deleted = 0;
		File[] files = dir == null ? null : dir.listFiles();

		if (files == null)
			return 0;

		for (File f : files) {
			if (f.isDirectory()) {
				deleted += clearFolder(f, before);
				f.delete(); // only goes when emptied
			} else if (f.lastModified() <= before && f.delete()) {
				deleted++;
			}
		}
		return deleted;
	}
}
