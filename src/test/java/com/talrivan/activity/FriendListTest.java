/*
 * Checks what the friends tab shows. The first test covers presence and personal message in the
 * rows, the tab title count, the unread-message bubble and the friend-request notification. The
 * second draws the whole window and checks that a friend without a photo shows his gender's
 * default face. The face is checked at the pixel where the row's face view sits. `text` and `draw`
 * are the shared helpers.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.talrivan.Host;
import com.talrivan.R;

/** Friends with presence, personal message and new-message marks; a friend request is notified (job 10). */
@RunWith(RobolectricTestRunner.class)
public class FriendListTest {

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void friendsShowPresenceMessageNewMessageMarkAndRequestNotice() throws Exception {
		Host.start();
		Friends.befriend("listuser1", "listbusy1");
		Host.otherMember("listoff1");
		// listoff1's request is approved by listuser1 only after login, so this friend joins while
		// the list is live and stays offline.
		Host.otherApp("action=addNewFriendRequest&username=listoff1&password=secret1&fusername=listuser1");
		Friends.online("listbusy1");
		// Status 1 with a sign makes the row show "(Busy)" and the personal message "Working
		// late".
		Host.otherApp("action=updateOnlineStatus&username=listbusy1&password=secret1&status=1&sign=Working+late");
		MultiPurposeTab tabs = Host.login("listuser1", "secret1");
		Host.otherApp("action=sendFriendsReqsResponse&username=listuser1&password=secret1&approve=listoff1");

		FriendList friends = Friends.shown(tabs, 2);
		// Friends.row gives the friend's position, and getView binds that row afresh so its texts
		// can be read.
		View busy = friends.getListAdapter().getView(Friends.row(friends, "listbusy1"), null, friends.getListView());
		assertEquals("(Busy)", text(busy, R.id.onlinestatus));
		assertEquals("Working late", text(busy, R.id.personalmsg));
		View off = friends.getListAdapter().getView(Friends.row(friends, "listoff1"), null, friends.getListView());
		assertEquals("(Offline)", text(off, R.id.onlinestatus));
		TextView title = (TextView) tabs.getTabWidget().getChildTabViewAt(0).findViewById(R.id.tab_title);
		assertTrue(Host.waitFor(() -> title.getText().toString().endsWith("(1)"), 30000));

		// a message from a friend whose chat is not open marks the friends tab
		Host.otherApp("action=sendMessage&username=listbusy1&password=secret1&fusername=listuser1&msg=hi&flash=false&rand=1");
		TextView bubble = (TextView) tabs.getTabWidget().getChildTabViewAt(0).findViewById(R.id.tab_count);
		assertTrue(Host.waitFor(() -> bubble.getVisibility() == View.VISIBLE && bubble.getText().toString().equals("1"), 30000));

		// a new friend request brings the notification
		Host.otherMember("listnew1");
		Host.otherApp("action=addNewFriendRequest&username=listnew1&password=secret1&fusername=listuser1");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the id new_friend_request_exist, and it must carry an
		// intent to open when tapped.
		assertTrue(Host.waitFor(() -> shadowOf(nm).getNotification(R.string.new_friend_request_exist) != null, 30000));
		assertNotNull(shadowOf(nm).getNotification(R.string.new_friend_request_exist).contentIntent);
	}

	/** A friend whose photo has not come shows the default face of his gender, and the friends tab is drawn with it (job 10). */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void friendsTabIsDrawnWithThePlaceholderFace() throws Exception {
		Host.start();
		Friends.befriend("faceme01", "facepal1");
		MultiPurposeTab tabs = Host.login("faceme01", "secret1");
		FriendList friends = Friends.shown(tabs, 1);
		assertTrue(Host.waitFor(() -> friends.getListView().getChildCount() > 0, 30000));
		ImageView face = (ImageView) friends.getListView().getChildAt(0).findViewById(R.id.userface);
		View root = tabs.getWindow().getDecorView();
		// The first draw happens before the friend comes online, so the row is drawn with its
		// first picture.
		draw(root);
		// the friend comes online: the row is bound again, now with the app's round copy of the man's face
		Friends.online("facepal1");
		// This is the loading picture set in the layout; the wait ends once the row has bound
		// another bitmap.
		Bitmap layoutPicture = ((BitmapDrawable) friends.getResources().getDrawable(R.drawable.userface_loading_small)).getBitmap();
		assertTrue(Host.waitFor(() -> ((BitmapDrawable) face.getDrawable()).getBitmap() != layoutPicture, 30000));
		Bitmap shot = draw(root);
		int[] at = new int[2];
		face.getLocationInWindow(at);
		Bitmap placeholder = BitmapFactory.decodeResource(friends.getResources(), R.drawable.userface_man_small);
		// Pixel (24, 24) is the centre of the 48 px man's face, compared with the screen pixel at
		// the centre of the face view.
		assertEquals(placeholder.getPixel(24, 24), shot.getPixel(at[0] + face.getWidth() / 2, at[1] + face.getHeight() / 2));
	}

	/**
	 * Draws the view into an ARGB_8888 bitmap of the view's own size, so window coordinates index
	 * it directly.
	 */
	static Bitmap draw(View root) {
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		return shot;
	}
}
