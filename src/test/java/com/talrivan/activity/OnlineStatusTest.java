/*
 * Drives the own-status dialog end to end under Robolectric. openStatus picks menu item 6 on the
 * friends tab and returns the dialog once it shows and its OK button has a listener; the gallery
 * test reuses it. The test clicks the photo, builds the photo screen from the intent the tab
 * activity started, feeds it a camera result, and waits for FriendList.imageViewChange. It then
 * sets status and message, confirms, and checks both the tab header and what the friend's server
 * list holds.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import com.talrivan.Host;
import com.talrivan.R;

/** Changing the own online status, personal message and photo (a camera picture) from the friends tab's menu (job 15). */
@RunWith(RobolectricTestRunner.class)
public class OnlineStatusTest {

	/** Opens the status dialog from the menu, as the user does. */
	static Dialog openStatus(FriendList friends) throws InterruptedException {
		friends.onMenuItemSelected(0, new RoboMenuItem(6));
		// Waiting for the OK button's listener as well as the dialog matters, because a
		// performClick on a button with no listener does nothing.
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.online_status_ok_button).hasOnClickListeners(), 30000));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void newStatusMessageAndPhotoReachFriendsAndHeader() throws Exception {
		Host.start();
		Friends.befriend("statusr1", "statfrn1");
		MultiPurposeTab tabs = Host.login("statusr1", "secret1");
		FriendList friends = Friends.shown(tabs, 1);
		Dialog status = openStatus(friends);
		assertEquals("statusr1", ((TextView) status.findViewById(R.id.username)).getText().toString());

		// a new photo from the camera, through the photo screen
		status.findViewById(R.id.dp).performClick();
		// The tab activity starts the photo screen, not the dialog, and Robolectric does not
		// launch it, so the screen is built by hand from this intent.
		Intent pick = shadowOf((Activity) tabs).getNextStartedActivity();
		assertEquals(UserfaceGallery.class.getName(), pick.getComponent().getClassName());
		UserfaceGallery gallery = Robolectric.buildActivity(UserfaceGallery.class, pick).setup().get();
		gallery.findViewById(R.id.btnCamera).performClick();
		Intent camera = shadowOf(gallery).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap picture = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF2E7D32);
		// An image-capture result carries its picture as a Bitmap in the "data" extra, so that is
		// where the green 160×120 bitmap goes.
		shadowOf(gallery).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		gallery.findViewById(R.id.btnOk).performClick();
		assertTrue(Host.waitFor(() -> FriendList.imageViewChange, 30000));

		Spinner spinner = (Spinner) status.findViewById(R.id.online_status);
		// Entry 1 is the one the spinner shows as "Busy", and the server stores it as fuserstatus
		// 1, as checked below.
		spinner.setSelection(1);
		((EditText) status.findViewById(R.id.custom_msg)).setText("Out for coffee");
		// the dialog takes the choice once it is laid out, as the spinner shows it
		assertTrue(Host.waitFor(() -> spinner.getSelectedView() != null && "Busy".equals(((TextView) spinner.getSelectedView()).getText().toString()), 30000));
		status.findViewById(R.id.online_status_ok_button).performClick();

		TextView userinfo = (TextView) tabs.findViewById(R.id.tab_userinfo);
		// The header reads "name - status", here "statusr1 - Busy", once the confirmed change
		// comes back.
		assertTrue(Host.waitFor(() -> userinfo.getText().toString().equals("statusr1 - Busy"), 30000));
		assertNotNull(((ImageView) tabs.findViewById(R.id.tab_userface)).getDrawable());
		String seen = Friends.serverList("statfrn1");
		assertTrue(seen, seen.contains("<fuserstatus>1</fuserstatus>"));
		assertTrue(seen, seen.contains("<fusersign>Out for coffee</fusersign>"));
		// The friend's list no longer gives default.gif as the face, so the camera photo reached
		// the server.
		assertTrue(seen, !seen.contains("<fuserface>default.gif</fuserface>"));
	}
}
