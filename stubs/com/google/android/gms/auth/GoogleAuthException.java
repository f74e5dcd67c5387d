/*
 * Stand-in for GoogleAuthException of Google Play services auth: a token could not be had.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
