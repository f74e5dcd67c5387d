/*
 * Stand-in for GCMRegistrar of Google Cloud Messaging (gcm.jar, withdrawn by Google). There is no
 * push service here: the device has no registration id, registering never completes, and the
 * app's server never counts as told.
 */
package com.google.android.gcm;

import android.content.Context;
import android.util.Log;

public final class GCMRegistrar {

	private static final String TAG = "GCMRegistrar";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
	}

	/** The registration id, or "" when the device has none. */
	public static String getRegistrationId(Context context) {
		return "";
	}

	public static void register(Context context, String... senderIds) {
		Log.d(TAG, "push registration is not available");
	}

	public static boolean isRegisteredOnServer(Context context) {
		return false;
	}
}
