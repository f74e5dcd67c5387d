package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrivan.Host;
import com.talrivan.R;
import com.talrivan.service.IMService;

/** Send a photo to a friend; received photos: list, refresh, full screen and save, delete (job 40). */
@RunWith(RobolectricTestRunner.class)
public class PhotoSharingTest {

	static void befriend(String a, String b) throws Exception {
		Host.otherApp("action=addNewFriendRequest&username=" + a + "&password=secret1&fusername=" + b);
		Host.otherApp("action=sendFriendsReqsResponse&username=" + b + "&password=secret1&approve=" + a);
	}

	/** What the friend's app sends when it shares a photo with name. */
	static void shareFrom(String friend, String name) throws Exception {
		Host.otherApp("action=sharePhoto&username=" + friend + "&password=secret1&fusername=" + name + "&photo="
				+ URLEncoder.encode(Base64.getEncoder().encodeToString(Members.jpeg(0x2288AA)), StandardCharsets.UTF_8));
	}

	/** Picks a photo through a file manager for the screen; the user's file stays where it is. */
	static void pick(Activity screen, ImageView photo, android.graphics.drawable.Drawable placeholder) throws Exception {
		// wider than tall, on the phone's tall screen
		File picked = new File(Environment.getExternalStorageDirectory(), "beach.jpg");
		Files.write(picked.toPath(), Members.jpeg(0xAA8822, 40, 30));
		TextView question = (TextView) screen.findViewById(R.id.question);
		screen.findViewById(R.id.btnLaunch).performClick();
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));
		assertTrue(Host.waitFor(() -> screen.getString(R.string.question).equals(question.getText().toString()), 30000));
		assertTrue(picked.exists());
		Host.waitFor(() -> photo.getDrawable() != placeholder, 1000);
	}

	@Test
	public void sendAPhotoThenListViewSaveAndDeleteReceivedOnes() throws Exception {
		Host.start();
		Host.otherMember("shme01");
		Host.otherMember("shpal01");
		befriend("shme01", "shpal01");
		Members.uploadFace("shpal01");
		MultiPurposeTab tabs = Host.login("shme01", "secret1");
		// the friend list has shown the friend's face: the app's image helper has run for this user
		assertTrue(Host.waitFor(() -> com.talrivan.Init.countImgHM.get(IMService.username) != null, 30000));

		// send: pick a landscape photo, see it, send, confirm
		Intent toFriend = new Intent(RuntimeEnvironment.getApplication(), PhotoSharing.class).putExtra("fusername", "shpal01");
		PhotoSharing sharing = Robolectric.buildActivity(PhotoSharing.class, toFriend).setup().get();
		// BitmapCache saves the scaled photo in the background and is read back at once: the first pick of
		// a session can come back empty, and the user picks again
		ImageView picture = (ImageView) sharing.findViewById(R.id.imgPhoto);
		android.graphics.drawable.Drawable placeholder = picture.getDrawable();
		for (int i = 0; i < 4 && picture.getDrawable() == placeholder; i++) {
			pick(sharing, picture, placeholder);
		}
		assertTrue(picture.getDrawable() != placeholder);
		sharing.findViewById(R.id.btnSend).performClick();
		UploadPhotosTest.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.waitFor(() -> Members.server("action=getPhotoGalleryList&username=shpal01&password=secret1").contains("<mfusername>shme01<"), 30000));

		// received: the list, which takes in a photo that comes while it is open; a refresh then adds no copies
		shareFrom("shpal01", "shme01");
		PhotoGalleryList gallery = FavoritesTest.openFromMenu(tabs, 2, PhotoGalleryList.class);
		ListView list = gallery.getListView();
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 1, 30000));
		shareFrom("shpal01", "shme01");
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 2, 30000));
		// the app fetches on a refresh once its period since the last fetch is over
		assertTrue(Host.waitFor(() -> com.talrivan.Init.imService.isTimerPeriodOverPeriod(), 45000));
		long now = SystemClock.uptimeMillis();
		gallery.findViewById(R.id.refresh).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		PullToRefreshListView pull = (PullToRefreshListView) gallery.findViewById(R.id.list);
		assertTrue(Host.waitFor(() -> !pull.isRefreshing() && !com.talrivan.Init.imService.isTimerPeriodOverPeriod(), 30000));
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2, 30000));
		assertEquals("shpal01", ((TextView) list.getChildAt(0).findViewById(R.id.username)).getText().toString());
		assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.mdatetime)).getText().length() > 0);

		// full screen and save; ImageManager hands back its cache's copy, which BitmapCache writes in the
		// background: on the first opening of a photo Save has no bitmap yet, the second opening has it
		File saved = null;
		for (int i = 0; i < 2 && (saved == null || saved.length() == 0); i++) {
			list.getChildAt(0).findViewById(R.id.username).performClick();
			Intent full = shadowOf(gallery).getNextStartedActivity();
			assertEquals(PhotoGalleryFullScreen.class.getName(), full.getComponent().getClassName());
			PhotoGalleryFullScreen photo = Robolectric.buildActivity(PhotoGalleryFullScreen.class, full).setup().get();
			String file = full.getStringExtra("filename");
			WebView web = (WebView) photo.findViewById(R.id.webview);
			assertTrue(Host.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 30000));
			assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().baseUrl.endsWith("/im/sharing/shpal01/" + file));
			shadowOf(photo).clickMenuItem(0);
			File target = saved = new File(IMService.DOWNLOAD_PATH, file);
			Host.waitFor(() -> target.length() > 0, 3000);
			photo.finish();
		}
		assertTrue(saved.length() > 0);
		String file = saved.getName();

		// delete the first of them
		((android.widget.CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).setChecked(true);
		shadowOf(gallery).clickMenuItem(android.view.Menu.FIRST);
		UploadPhotosTest.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.waitFor(() -> !Members.server("action=getPhotoGalleryList&username=shme01&password=secret1").contains(file), 30000));
		assertEquals(gallery.getString(R.string.request_sent_wait_for_take_effect), ProfileTest.toast());
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1, 30000));
		// and so after opening the list again
		gallery.finish();
		ListView again = FavoritesTest.openFromMenu(tabs, 2, PhotoGalleryList.class).getListView();
		assertTrue(Host.waitFor(() -> again.getChildCount() == 1, 30000));
		assertEquals(1, again.getAdapter().getCount());
	}
}
