/*
 * Opens a chat, then has the friend block the user through a direct server request and picks the
 * second options item. The test waits for an AlertDialog with the cannot-be-sent text and checks
 * that the history holds no "FLASH".
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.talrivan.Host;
import com.talrivan.R;

/** Job 28, refused: a friend who blocked the user gets no flash; the chat says it cannot be sent. */
@RunWith(RobolectricTestRunner.class)
public class ChatFlashRefusedTest {

	@Test
	public void flashToFriendWhoBlockedMeCannotBeSent() throws Exception {
		MultiPurposeTab tabs = ChatScreens.loginWithFriend("flsann2", "flsbob2");
		Messaging chat = ChatScreens.openChat(tabs, "flsbob2");
		// The block is made as the friend after the chat is open, so the chat screen cannot know
		// about it in advance.
		Host.otherApp("action=blockUserFriend&username=flsbob2&password=secret1&fusername=flsann2&block=1");

		// Menu.FIRST + 1 is the id of the second options item.
		shadowOf(chat).clickMenuItem(android.view.Menu.FIRST + 1);
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 30000));
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(chat.getString(R.string.flash_cannot_be_sent), message.getText().toString());
		assertFalse(ChatScreens.history(chat).contains("FLASH"));
	}
}
