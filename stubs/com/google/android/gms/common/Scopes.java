/*
 * Stand-in for Scopes of Google Play services: the OAuth 2.0 scope names the app asks for.
 */
package com.google.android.gms.common;

public final class Scopes {

	public static final String PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
	public static final String PROFILE = "profile";

	private Scopes() {
	}
}
