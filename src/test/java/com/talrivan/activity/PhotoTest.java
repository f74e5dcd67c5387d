package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;

/** A member's photos full screen and deleting one of my photos (job 38). */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

	/** The photo the web view shows: the base URL of its last page, or "" while none is loaded. */
	static String shown(Photo photo) {
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) photo.findViewById(R.id.webview)).getLastLoadDataWithBaseURL();
		return page == null || !page.data.contains("data:image/jpeg;base64,") ? "" : page.baseUrl;
	}

	@Test
	public void browseMemberPhotosFromProfileThenDeleteOneOfMine() throws Exception {
		Host.start();
		Host.otherMember("phmem1");
		Members.uploadHeaders("phmem1", 3);
		Host.otherMember("phme01");
		Members.uploadHeaders("phme01", 2);
		MultiPurposeTab tabs = Host.login("phme01", "secret1");

		// another member's photos, from the profile's middle header photo
		Profile profile = ProfileTest.openFromMembers(tabs, "phmem1");
		assertTrue(Host.waitFor(() -> profile.findViewById(R.id.centerImage).isClickable(), 30000));
		profile.findViewById(R.id.centerImage).performClick();
		Intent open = shadowOf(profile).getNextStartedActivity();
		assertEquals(Photo.class.getName(), open.getComponent().getClassName());
		Photo photo = Robolectric.buildActivity(Photo.class, open).setup().get();
		TextView page = (TextView) photo.findViewById(R.id.pageNo);
		assertTrue(Host.waitFor(() -> shown(photo).endsWith("/users/photos/phmem1/center.jpg"), 30000));
		assertEquals("2 / 3", page.getText().toString());
		photo.findViewById(R.id.nextButton).performClick();
		assertTrue(Host.waitFor(() -> shown(photo).endsWith("/users/photos/phmem1/right.jpg"), 30000));
		assertEquals("3 / 3", page.getText().toString());
		// like from the photo (job 37): the member becomes a favourite
		photo.findViewById(R.id.likeBtn).performClick();
		assertTrue(Host.waitFor(() -> Members.server("action=isFavorites&username=phme01&password=secret1&fusername=phmem1").contains(">1<"), 30000));

		// my own first photo, from the profile editor's photo button, deleted from the menu
		UploadPhotos editor = FavoritesTest.openFromMenu(tabs, 0, UploadPhotos.class);
		editor.findViewById(R.id.photoBtn).performClick();
		Photo own = Robolectric.buildActivity(Photo.class, Host.started(Photo.class, 30000)).setup().get();
		assertTrue(Host.waitFor(() -> shown(own).endsWith("/users/photos/phme01/left.jpg"), 30000));
		shadowOf(own).clickMenuItem(3);
		assertTrue(Host.waitFor(() -> own.getString(R.string.delete_photo_success).equals(ProfileTest.toast()), 30000));
		assertTrue(Host.otherApp("action=getNoOfPhotos&username=phme01&password=secret1&fusername=phme01").contains("<newphoto>1<"));
		// the profile editor that opened it is told which of its photos went
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(
				i -> "Check Image UploadPhotos".equals(i.getAction()) && "header_left.jpg".equals(i.getStringExtra("filename"))));
	}

	/** An email written from a member's photo while the network is gone is not sent, and the user is told so. */
	@Test
	public void emailFromPhotoWhileOfflineSaysItCannotBeSent() throws Exception {
		Host.start();
		Host.otherMember("phmem1");
		Members.uploadHeaders("phmem1", 3);
		Host.otherMember("phme01");
		Members.uploadFace("phme01");
		// the app keeps the other test's lists in its statics: the same two members meet through the favourites
		Profile profile = ProfileTest.openFromFavorites("phme01", "phmem1");
		assertTrue(Host.waitFor(() -> profile.findViewById(R.id.centerImage).isClickable(), 30000));
		profile.findViewById(R.id.centerImage).performClick();
		Photo photo = Robolectric.buildActivity(Photo.class, shadowOf(profile).getNextStartedActivity()).setup().get();
		assertTrue(Host.waitFor(() -> shown(photo).endsWith("/users/photos/phmem1/center.jpg"), 30000));

		shadowOf(photo).clickMenuItem(4);
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.subject) != null, 30000));
		Dialog compose = ShadowDialog.getLatestDialog();
		Host.waitFor(() -> false, 1500);
		assertTrue(compose.isShowing());
		((EditText) compose.findViewById(R.id.subject)).setText("Hi there");
		((TextView) compose.findViewById(R.id.message_content)).setText("Nice photos");
		shadowOf((ConnectivityManager) Init.instance.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		compose.findViewById(R.id.button_send).performClick();
		assertTrue(Host.waitFor(() -> {
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			return alert != null && photo.getString(R.string.email_cannot_be_sent).equals(FriendsOfflineTest.message(alert));
		}, 30000));
		assertTrue(!Members.server("action=getEmailList&username=phmem1&password=secret1").contains("Hi there"));
	}
}
