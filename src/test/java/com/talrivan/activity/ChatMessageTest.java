package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.TextView;

import com.talrivan.Host;
import com.talrivan.R;

/** Job 25: a chat line typed and sent reaches the friend; the friend's line, and a new personal message in the title, show in the open chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageTest {

	@Test
	public void sentLineReachesFriendAndReplyShows() throws Exception {
		MultiPurposeTab tabs = ChatScreens.loginWithFriend("msgann1", "msgbob1");
		java.io.BufferedReader bob = ChatScreens.friendApp("msgbob1");
		Messaging chat = ChatScreens.openChat(tabs, "msgbob1");
		ChatScreens.send(chat, "hello bob");
		assertTrue(Host.waitFor(() -> ChatScreens.history(chat).contains("hello bob"), 30000));
		String line = ChatScreens.next(bob, "type=message");
		assertTrue(line, line.contains("from=msgann1&msg=hello bob&flash=false"));

		assertEquals("<result><messaging>1</messaging></result>", ChatScreens.receive("msgbob1", "msgann1", "hi ann"));
		assertTrue(Host.waitFor(() -> ChatScreens.history(chat).contains("hi ann"), 30000));

		Host.otherApp("action=updateOnlineStatus&username=msgbob1&password=secret1&status=0&sign=gone+fishing");
		TextView title = (TextView) chat.findViewById(R.id.title);
		assertTrue(Host.waitFor(() -> title.getText().toString().equals("msgbob1: gone fishing"), 30000));
	}
}
