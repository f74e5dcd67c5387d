/*
 * Stand-in for PlusClient of Google Play services (Google+ sign-in; gone from current releases).
 * Google+ is not available: connect() reports a failed connection without resolution, and the
 * client never becomes connected.
 */
package com.google.android.gms.plus;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class PlusClient {

	private final GooglePlayServicesClient.OnConnectionFailedListener mFailedListener;

	private PlusClient(GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		mFailedListener = failedListener;
	}

	public void connect() {
		mFailedListener.onConnectionFailed(new ConnectionResult());
	}

	public boolean isConnected() {
		return false;
	}

	/** The signed-in account: none. */
	public String getAccountName() {
		return null;
	}

	public static class Builder {

		private final GooglePlayServicesClient.OnConnectionFailedListener mFailedListener;

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
				GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
			mFailedListener = failedListener;
		}

		public Builder setActions(String... actions) {
			return this;
		}

		public Builder setScopes(String... scopes) {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(mFailedListener);
		}
	}
}
