/*
 * Stand-in for SocialAuthAdapter of SocialAuth for Android (not on Maven Central). Signing in to
 * Facebook or Twitter is not available here: every sign-in, and every post, reports an error to
 * its listener. Nothing is ever posted.
 */
package org.brickred.socialauth.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;

public class SocialAuthAdapter {

	public enum Provider {
		FACEBOOK, TWITTER
	}

	static final String UNAVAILABLE = "Sign-in to social networks is not available";

	private final DialogListener mListener;

	public SocialAuthAdapter(DialogListener listener, boolean showProviders) {
		mListener = listener;
	}

	public void addProvider(Provider provider, int logo) {
	}

	/** A click on the button asks for a sign-in, which fails. */
	public void enable(Button button, boolean showProviders) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onError(new SocialAuthError(UNAVAILABLE, null));
			}
		});
	}

	public void authorize(Activity activity, Provider provider) {
		mListener.onError(new SocialAuthError(UNAVAILABLE, null));
	}

	public void updateStatus(String message, SocialAuthListener<Integer> listener, boolean shareToAll) {
		listener.onError(new SocialAuthError(UNAVAILABLE, null));
	}

	public void uploadImageAsync(String message, String fileName, Bitmap bitmap, int quality,
			SocialAuthListener<Integer> listener) {
		listener.onError(new SocialAuthError(UNAVAILABLE, null));
	}
}
