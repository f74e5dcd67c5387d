/*
 * Stand-in for ConnectionResult of Google Play services: the result of a failed connection. The
 * stand-in service is never available and offers no resolution.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

	public boolean hasResolution() {
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		throw new IntentSender.SendIntentException("Google Play services are not available");
	}
}
