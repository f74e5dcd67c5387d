/*
 * Drives a flash both ways between two signed-up friends. The logged-in member sends one from the
 * chat menu, and the test checks both the chat history and the line pushed to the friend's
 * listening socket. It then cancels the vibration already running and has the friend's app send a
 * flash, so the last wait passes only if the incoming flash starts the vibrator again.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talrivan.Host;
import com.talrivan.Init;

/** Job 28: Send flash from the chat's menu buzzes the friend; the friend's flash makes this phone vibrate and shows in the chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatFlashTest {

	@Test
	public void flashGoesBothWays() throws Exception {
		MultiPurposeTab tabs = ChatScreens.loginWithFriend("flsann1", "flsbob1");
		java.io.BufferedReader bob = ChatScreens.friendApp("flsbob1");
		Messaging chat = ChatScreens.openChat(tabs, "flsbob1");

		shadowOf(chat).clickMenuItem(android.view.Menu.FIRST + 1);
		assertTrue(Host.waitFor(() -> ChatScreens.history(chat).contains("FLASH"), 30000));
		String line = ChatScreens.next(bob, "type=message");
		assertNotNull(line);
		assertTrue(line, line.contains("from=flsann1&msg=FLASH&flash=true"));

		Vibrator vibrator = (Vibrator) Init.instance.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(Host.waitFor(() -> shadowOf(vibrator).isVibrating(), 30000));
		// Cancelling here makes the final wait depend on the friend's flash alone.
		vibrator.cancel();
		Host.otherApp("action=sendMessage&username=flsbob1&password=secret1&fusername=flsann1&msg=FLASH&flash=true");
		assertTrue(Host.waitFor(() -> shadowOf(vibrator).isVibrating(), 30000));
	}
}
