/*
 * Stand-in for UserRecoverableAuthException of Google Play services auth: the type the app
 * catches; the stand-in never throws it.
 */
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {

	public UserRecoverableAuthException(String message) {
		super(message);
	}
}
