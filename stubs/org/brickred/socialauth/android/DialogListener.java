/*
 * Stand-in for DialogListener of SocialAuth for Android: the result of a sign-in or dialog.
 */
package org.brickred.socialauth.android;

import android.os.Bundle;

public interface DialogListener {

	void onComplete(Bundle values);

	void onError(SocialAuthError error);

	void onCancel();

	void onBack();
}
