package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talrivan.Host;
import com.talrivan.R;

/** Job 26: typing in the open chat tells the friend, and so does stopping; the friend's typing shows as "<name> is typing...". */
@RunWith(RobolectricTestRunner.class)
public class ChatTypingTest {

	@Test
	public void typingIsShownBothWays() throws Exception {
		MultiPurposeTab tabs = ChatScreens.loginWithFriend("typann1", "typbob1");
		java.io.BufferedReader bob = ChatScreens.friendApp("typbob1");
		Messaging chat = ChatScreens.openChat(tabs, "typbob1");

		((EditText) chat.findViewById(R.id.message)).setText("hel");
		String line = ChatScreens.next(bob, "type=typing");
		assertNotNull(line);
		assertTrue(line, line.contains("from=typann1&typing=true"));
		// a few seconds after the last edit the friend hears that typing stopped
		line = ChatScreens.next(bob, "type=typing");
		assertNotNull(line);
		assertTrue(line, line.contains("from=typann1&typing=false"));

		Host.otherApp("action=typing&username=typbob1&password=secret1&fusername=typann1&typing=true");
		TextView typing = (TextView) chat.findViewById(R.id.typing);
		assertTrue(Host.waitFor(() -> typing.getVisibility() == View.VISIBLE, 30000));
		assertEquals("typbob1 is typing...", typing.getText().toString());

		ChatScreens.receive("typbob1", "typann1", "done typing");
		assertTrue(Host.waitFor(() -> typing.getVisibility() == View.GONE, 30000));
	}
}
