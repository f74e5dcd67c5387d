/*
 * Leaves the app by cancelling all notifications and launching the home screen. Even if that
 * fails, it then hibernates and stops the IM service when one exists.
 */
package com.talrivan.util;

import android.content.Intent;

import com.talrivan.Init;
import com.talrivan.Log;

public class Logout {

	private final static String TAG = "Logout";

	public static void exit() {
		try {
			if (Init.notificationManager != null) {
				Init.notificationManager.cancelAll();
			}

			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Init.instance.startActivity(i);
		} catch (Exception ex) {
			Log.d(TAG, "Exception: " + ex);
		} finally {
			// run() is called directly, so the service shutdown happens on the calling thread
			// before exit returns.
			new Thread() {
				@Override
				public void run() {
					if (Init.imService != null) {
						Init.imService.hibernate(null, null);
						Init.imService.stopService();
					}
				}
			}.run();
		}
	}
}
