/*
 * Stand-in for the Bugsnag Android notifier 2.x (com.bugsnag.android.Bugsnag, re-packaged by the
 * Teltevik library under com.teltevik.bugsnag.android). The real client posts metrics and error
 * reports to notify.bugsnag.com, an outside service: this one only writes the reports to the log.
 */
package com.teltevik.bugsnag.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.teltevik.bugsnag.MetaData;

public class Bugsnag {

	private static final String TAG = "Bugsnag";

	private static String sAppVersion;

	public static void register(Context context, String apiKey) {
	}

	public static void setAppVersion(String appVersion) {
		sAppVersion = appVersion;
	}

	public static void notify(Throwable e, MetaData metaData) {
		Log.w(TAG, "Error report (app version " + sAppVersion + "): " + metaData, e);
	}

	public static void onActivityCreate(Activity activity) {
	}

	public static void onActivityResume(Activity activity) {
	}

	public static void onActivityPause(Activity activity) {
	}

	public static void onActivityDestroy(Activity activity) {
	}
}
