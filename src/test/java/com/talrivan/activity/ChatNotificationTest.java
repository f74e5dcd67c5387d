package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.model.FriendInfo;

/** Job 25: a line that arrives while no chat with its sender is open gives a notification and an open conversation; each sender's notification opens that sender's chat with the line. */
@RunWith(RobolectricTestRunner.class)
public class ChatNotificationTest {

	@Test
	public void lineWhileAwayNotifiesAndOpensChat() throws Exception {
		ChatScreens.loginWithFriend("ntfann1", "ntfbob1");
		NotificationManager nm = (NotificationManager) Init.instance.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.waitFor(() -> Init.friendAdapter != null && Init.friendAdapter.getCount() > 0, 30000);
		ChatScreens.receive("ntfbob1", "ntfann1", "are you there");

		assertTrue(Host.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 30000));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("ntfbob1", shadowOf(n).getContentTitle().toString());
		assertEquals("are you there", shadowOf(n).getContentText().toString());
		assertTrue(Host.waitFor(() -> FriendInfo.FADAPTER != null && FriendInfo.FADAPTER.checkExistItem("ntfbob1"), 30000));

		// a second friend writes: bob's notification still opens bob's chat
		Host.otherMember("ntfcar1");
		Host.otherApp("action=addNewFriendRequest&username=ntfcar1&password=secret1&fusername=ntfann1");
		Host.otherApp("action=sendFriendsReqsResponse&username=ntfann1&password=secret1&approve=ntfcar1");
		ChatScreens.receive("ntfcar1", "ntfann1", "me too");
		// (the friend request brings its own notification too)
		assertTrue(Host.waitFor(() -> titled(nm, "ntfcar1") != null, 30000));

		Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
		Messaging chat = Robolectric.buildActivity(Messaging.class, tapped).setup().get();
		assertTrue(Host.waitFor(() -> ChatScreens.history(chat).contains("are you there"), 30000));
		assertNull(titled(nm, "ntfbob1"));
		assertNotNull(titled(nm, "ntfcar1"));
	}

	/** The notification shown with the given title, or null. */
	static Notification titled(NotificationManager nm, String title) {
		for (Notification x : shadowOf(nm).getAllNotifications()) {
			if (title.equals(String.valueOf(shadowOf(x).getContentTitle()))) {
				return x;
			}
		}
		return null;
	}
}
