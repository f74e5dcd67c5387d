package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.controller.FavoritesController;

/** Compose a new email to a favourite contact, with its gates: own photo, no unread earlier email (until it is read), restriction (job 34). */
@RunWith(RobolectricTestRunner.class)
public class ComposeEmailTest extends EmailScreens {

	/** The inbox menu's "Compose email": the contact list it opens. */
	static ComposeEmail openCompose(EmailList inbox) throws InterruptedException {
		shadowOf(inbox).clickMenuItem(2);
		return Robolectric.buildActivity(ComposeEmail.class, started(inbox, ComposeEmail.class)).setup().get();
	}

	/** Touches the email icon of the first contact; returns the toast text it shows ("" when none). */
	static String touchEmailIcon(ComposeEmail screen) throws InterruptedException {
		ShadowToast.reset();
		Dialog before = ShadowDialog.getLatestDialog();
		ListView list = screen.getListView();
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.email).dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		Host.waitFor(() -> ShadowToast.getLatestToast() != null
				|| ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.subject) != null, 30000);
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? "" : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void newEmailToAFavouriteOnlyWithOwnPhotoAndNoUnreadOne() throws Exception {
		Host.start();
		Host.otherMember("frien34");
		Host.otherMember("write34");
		Host.otherApp("action=addFavoritesRequest&username=write34&password=secret1&fusername=frien34");
		MultiPurposeTab tabs = Host.login("write34", "secret1");
		EmailList inbox = inbox(tabs);

		// the contact list comes from the favourites: refresh them, then open the list again
		shadowOf(openCompose(inbox)).clickMenuItem(0);
		assertTrue(Host.waitFor(() -> FavoritesController.getFavoritesInfo() != null, 30000));
		ComposeEmail screen = openCompose(inbox);
		assertTrue(Host.waitFor(() -> screen.getListView().getAdapter().getCount() == 1, 30000));
		ListView contacts = screen.getListView();
		assertEquals("frien34", text(contacts.getAdapter().getView(0, null, contacts), R.id.username));

		assertEquals(screen.getString(R.string.upload_userface), touchEmailIcon(screen));

		// the user sets a photo (a camera picture) in the friends tab's status dialog
		Dialog status = OnlineStatusTest.openStatus((FriendList) tabs.getLocalActivityManager().getActivity("0"));
		status.findViewById(R.id.dp).performClick();
		UserfaceGallery gallery = Robolectric.buildActivity(UserfaceGallery.class, started(tabs, UserfaceGallery.class)).setup().get();
		gallery.findViewById(R.id.btnCamera).performClick();
		Intent camera = shadowOf(gallery).getNextStartedActivityForResult().intent;
		shadowOf(gallery).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
		gallery.findViewById(R.id.btnOk).performClick();
		assertTrue(Host.waitFor(() -> FriendList.imageViewChange, 30000));
		status.findViewById(R.id.online_status_ok_button).performClick();
		assertTrue(Host.waitFor(() -> Init.imService.checkUserfaceExist() == 1, 30000));

		// with a photo of the user the compose dialog opens and sends
		assertEquals("", touchEmailIcon(screen));
		Dialog compose = ShadowDialog.getLatestDialog();
		assertEquals("frien34", ((TextView) compose.findViewById(R.id.to)).getText().toString());
		((EditText) compose.findViewById(R.id.subject)).setText("Coffee");
		((EditText) compose.findViewById(R.id.message_content)).setText("tomorrow at ten");
		compose.findViewById(R.id.button_send).performClick();
		String inboxOfFriend = "action=getEmailList&username=frien34&password=secret1";
		assertTrue(Host.waitFor(() -> call(inboxOfFriend).contains("<msubject>Coffee</msubject>"), 30000));
		assertTrue(Host.waitFor(() -> !compose.isShowing(), 30000));

		// a second new email waits until the first one is read
		assertEquals("frien34 " + screen.getString(R.string.unread_message), touchEmailIcon(screen));
		// once frien34 has read it, a new email may go
		String subject = call(inboxOfFriend).replaceAll("(?s).*<msubjectid>(\\d+)<.*", "$1");
		Host.otherApp("action=updateEmailToRead&username=frien34&password=secret1&subjectid=" + subject);
		assertEquals("", touchEmailIcon(screen));
		ShadowDialog.getLatestDialog().dismiss();

		// a member who shuts the writer out is behind the restriction
		Host.otherApp("action=blockMember&username=frien34&password=secret1&fusername=write34&block=true");
		assertEquals(screen.getString(R.string.country_restriction), touchEmailIcon(screen));
	}
}
