/*
 * Stand-in for SocialAuthDialog of SocialAuth for Android, the provider's web dialog (here a
 * Facebook share or invite page). Facebook is not available, so show() reports an error to the
 * listener instead of opening the page.
 */
package org.brickred.socialauth.android;

import org.brickred.socialauth.SocialAuthManager;

import android.app.Activity;

public class SocialAuthDialog {

	private final DialogListener mListener;

	public SocialAuthDialog(Activity activity, String url, SocialAuthAdapter.Provider provider,
			DialogListener listener, SocialAuthManager manager) {
		mListener = listener;
	}

	public void show() {
		mListener.onError(new SocialAuthError(SocialAuthAdapter.UNAVAILABLE, null));
	}
}
