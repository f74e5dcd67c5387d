package com.talrivan.service;

import com.talrivan.Log;

/**
 * Ends the app's process: the last step of exiting and of the crash handler.
 */
public class UIHelper {
	private static final String TAG = "UIHelper";

	/**
	 * With killSafely, finalizers run and the VM exits normally; otherwise the process is killed
	 * at once.
	 */
	public static void killApp(boolean killSafely) {
		Log.d(TAG, "killApp, safely: " + killSafely);
		if (killSafely) {
			System.runFinalization();
			System.exit(0);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
