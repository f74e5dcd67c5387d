/*
 * Stand-in for Tracker of the Google Analytics SDK v2 for Android: events are only logged, never
 * sent.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	private static final String TAG = "Tracker";

	Tracker() {
	}

	public void setStartSession(boolean startSession) {
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.d(TAG, "event " + category + "/" + action + "/" + label);
	}
}
