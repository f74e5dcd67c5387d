/*
 * Checks that sending a photo to a member who is not a friend fails and shows the photo_fail
 * message in an alert.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.talrivan.Host;
import com.talrivan.R;

/** Sending a photo when the server refuses it (job 40). */
@RunWith(RobolectricTestRunner.class)
public class PhotoSharingRulesTest {

	/** The server takes photos for friends only: to anyone else the sending fails and the user is told. */
	@Test
	public void photoToNonFriendFails() throws Exception {
		Host.start();
		// shstr01 exists but never becomes a friend of shlone01, which is what makes the server
		// refuse the photo.
		Host.otherMember("shstr01");
		Host.login("shlone01", "secret1");
		PhotoSharing sharing = Robolectric.buildActivity(PhotoSharing.class,
				new Intent(RuntimeEnvironment.getApplication(), PhotoSharing.class).putExtra("fusername", "shstr01")).setup().get();
		ImageView picture = (ImageView) sharing.findViewById(R.id.imgPhoto);
		android.graphics.drawable.Drawable placeholder = picture.getDrawable();
		// Picks again, up to four times, until the image leaves the placeholder, because a pick
		// can come back empty.
		for (int i = 0; i < 4 && picture.getDrawable() == placeholder; i++) {
			PhotoSharingTest.pick(sharing, picture, placeholder);
		}
		sharing.findViewById(R.id.btnSend).performClick();
		// Confirms the send, so the refusal comes from the server and not from the user
		// cancelling.
		UploadPhotosTest.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.waitFor(() -> sharing.getString(R.string.photo_fail).equals(
				String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 30000));
	}
}
