/*
 * Stand-in for Google Analytics SDK v2 (GoogleAnalytics, as the Teltevik library imports it under
 * teltevik.com.google.analytics.tracking.android). The SDK was never on Maven Central; nothing is
 * sent anywhere: trackers only log their hits.
 */
package teltevik.com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

	private boolean mDebug;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public void setDebug(boolean debug) {
		mDebug = debug;
	}

	public Tracker getTracker(String trackingId) {
		return new Tracker(trackingId, mDebug);
	}
}
