/*
 * Checks that tapping a friend switches to the chat tab and opens a Messaging screen whose title
 * shows the friend's name and status message.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;

/** Tapping a friend opens the chat tab and the chat with that friend (job 11). */
@RunWith(RobolectricTestRunner.class)
public class OpenChatTest {

	@Test
	public void tappingAFriendOpensTheChat() throws Exception {
		Host.start();
		Friends.befriend("chatuser2", "chatfrnd2");
		Friends.online("chatfrnd2");
		// Sets the friend's status 0 and message "At home" as the friend's own app would, so the
		// chat title can later read "chatfrnd2: At home".
		Host.otherApp("action=updateOnlineStatus&username=chatfrnd2&password=secret1&status=0&sign=At+home");
		MultiPurposeTab tabs = Host.login("chatuser2", "secret1");
		FriendList friends = Friends.shown(tabs, 1);

		Friends.tap(friends, "chatfrnd2");
		assertEquals(2, tabs.getTabHost().getCurrentTab());
		// The chat screen is started from Init.instance rather than from the tab activity, so its
		// intent is read from that activity's shadow.
		Intent started = shadowOf(Init.instance).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(Messaging.class.getName(), started.getComponent().getClassName());
		Messaging chat = Robolectric.buildActivity(Messaging.class, started).setup().get();
		TextView title = (TextView) chat.findViewById(R.id.title);
		assertTrue(Host.waitFor(() -> "chatfrnd2: At home".equals(title.getText().toString()), 30000));
	}
}
