/*
 * Stand-in for SocialAuthError of SocialAuth for Android: why a sign-in or post failed.
 */
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception {

	public SocialAuthError(String message, Exception cause) {
		super(message, cause);
	}
}
