/*
 * Maps the external storage state to two Init flags: mounted is readable and writable, mounted
 * read-only is readable only, and every other state is neither.
 */
package com.talrivan.util;

import android.os.Environment;

import com.talrivan.Init;

public class SDCardUtil {

	public static void checkAvailability() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			Init.mExternalStorageWriteable = true;
			Init.mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			Init.mExternalStorageAvailable = true;
			Init.mExternalStorageWriteable = false;
		} else {
			Init.mExternalStorageWriteable = false;
			Init.mExternalStorageAvailable = false;
		}
	}
}
