/*
 * Stand-in for GoogleAuthUtil of Google Play services auth: Google sign-in is not available, so no
 * token is ever issued.
 */
package com.google.android.gms.auth;

import java.io.IOException;

import android.content.Context;

public final class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		throw new GoogleAuthException("Google sign-in is not available");
	}
}
