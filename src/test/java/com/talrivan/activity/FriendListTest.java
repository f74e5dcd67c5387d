package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		Host.otherApp("action=addNewFriendRequest&username=listoff1&password=secret1&fusername=listuser1");
		Friends.online("listbusy1");
		Host.otherApp("action=updateOnlineStatus&username=listbusy1&password=secret1&status=1&sign=Working+late");
		MultiPurposeTab tabs = Host.login("listuser1", "secret1");
		Host.otherApp("action=sendFriendsReqsResponse&username=listuser1&password=secret1&approve=listoff1");

		FriendList friends = Friends.shown(tabs, 2);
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
		assertTrue(Host.waitFor(() -> shadowOf(nm).getNotification(R.string.new_friend_request_exist) != null, 30000));
		assertNotNull(shadowOf(nm).getNotification(R.string.new_friend_request_exist).contentIntent);
	}
}
