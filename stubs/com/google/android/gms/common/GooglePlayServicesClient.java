/*
 * Stand-in for GooglePlayServicesClient of Google Play services (an AAR only; the class is gone
 * from current releases): the connection callbacks that PlusClient reports to.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
