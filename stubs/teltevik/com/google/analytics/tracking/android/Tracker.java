/*
 * Stand-in for Google Analytics SDK v2's Tracker: hits are only written to the log (in debug mode),
 * never sent.
 */
package teltevik.com.google.analytics.tracking.android;

import android.util.Log;

/**
 * Drops session and custom-dimension settings, which the SDK's Tracker applies to later hits, and
 * ignores the fatal flag of exceptions.
 */
public class Tracker {

	private static final String TAG = "GAv2Tracker";

	private final String mTrackingId;
	private final boolean mDebug;

	Tracker(String trackingId, boolean debug) {
		mTrackingId = trackingId;
		mDebug = debug;
	}

	public void sendEvent(String category, String action, String label, Long value) {
		log("event " + category + "/" + action + "/" + label + "/" + value);
	}

	public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
		log("timing " + category + "/" + name + "/" + label + ": " + intervalInMilliseconds + " ms");
	}

	public void sendView(String appScreen) {
		log("view " + appScreen);
	}

	public void sendException(String description, boolean fatal) {
		log("exception " + description);
	}

	public void setStartSession(boolean startSession) {
	}

	public void setCustomDimension(int index, String value) {
	}

	private void log(String hit) {
		if (mDebug) {
			Log.d(TAG, mTrackingId + ": " + hit);
		}
	}
}
