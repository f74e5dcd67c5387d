/*
 * Stand-in for SocialAuthListener of SocialAuth for Android: the result of a post.
 */
package org.brickred.socialauth.android;

public interface SocialAuthListener<T> {

	void onExecute(String provider, T result);

	void onError(SocialAuthError error);
}
