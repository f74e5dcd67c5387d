/*
 * Fills the stored history by having the friend's app send numbered lines, then checks which lines
 * the opened chat shows and what a pull from the top adds. The first test also clears the history
 * through the Settings confirm dialog and expects both the message_history table and a reopened
 * chat to be empty. The second test checks that the older page ends just below the oldest line
 * already shown.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.interfaces.ScrollViewExt;
import com.talrivan.tab.Preferences;
import com.talrivan.tab.PreferencesTest;

/** Job 27: the chat shows the newest page of the stored history, a pull from the top shows older lines; Settings' clear history empties it. */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {

	@Test
	public void historyIsPagedAndCleared() throws Exception {
		MultiPurposeTab tabs = ChatScreens.loginWithFriend("hisann1", "hisbob1");
		Host.waitFor(() -> Init.friendAdapter != null && Init.friendAdapter.getCount() > 0, 30000);
		for (int i = 1; i <= 20; i++) {
			// Zero-padded names keep each contains() check exact: "line01" cannot match inside
			// "line10".
			ChatScreens.receive("hisbob1", "hisann1", String.format("line%02d", i));
		}
		NotificationManager nm = (NotificationManager) Init.instance.getSystemService(Context.NOTIFICATION_SERVICE);
		// Twenty notifications show that every line has arrived before the chat is opened, so the
		// first page is taken from all 20.
		assertTrue(Host.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 20, 30000));

		Messaging chat = ChatScreens.openChat(tabs, "hisbob1");
		assertTrue(Host.waitFor(() -> ChatScreens.history(chat).contains("line20"), 30000));
		assertTrue(ChatScreens.history(chat).contains("line07"));
		// The first page holds the newest 14 lines: with 20 stored, line07 to line20 show and
		// line06 does not.
		assertFalse(ChatScreens.history(chat).contains("line06"));

		ScrollViewExt scroll = (ScrollViewExt) chat.findViewById(R.id.messageHistoryScrollView);
		Host.waitFor(() -> chat.findViewById(R.id.relativeLayout0).getVisibility() == View.GONE, 30000);
		// setRefreshing(true) triggers the older-page load of a pull from the top, and line01
		// appearing shows that the remaining six lines were added.
		scroll.setRefreshing(true);
		assertTrue(Host.waitFor(() -> ChatScreens.history(chat).contains("line01"), 30000));

		Preferences settings = PreferencesTest.open(tabs);
		PreferencesTest.click(settings, "clearMsgHistory");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Clearing is checked in the database first, then in a newly opened chat after
		// relativeLayout0 is hidden.
		assertTrue(Host.waitFor(() -> DatabaseUtils.queryNumEntries(Init.myDbHelper.getReadableDatabase(), "message_history") == 0, 30000));
		Messaging again = ChatScreens.openChat(tabs, "hisbob1");
		assertTrue(Host.waitFor(() -> again.findViewById(R.id.relativeLayout0).getVisibility() == View.GONE, 30000));
		assertFalse(ChatScreens.history(again).contains("line"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // a sandbox of its own: the app keeps the other test's friends list in its statics
	public void olderPageDoesNotRepeatShownLines() throws Exception {
		MultiPurposeTab tabs = ChatScreens.loginWithFriend("hisann2", "hisbob2");
		Host.waitFor(() -> Init.friendAdapter != null && Init.friendAdapter.getCount() > 0, 30000);
		for (int i = 1; i <= 30; i++) {
			ChatScreens.receive("hisbob2", "hisann2", String.format("line%02d", i));
		}
		assertTrue(Host.waitFor(() -> DatabaseUtils.queryNumEntries(Init.myDbHelper.getReadableDatabase(), "message_history") == 30, 30000));

		Messaging chat = ChatScreens.openChat(tabs, "hisbob2");
		assertTrue(Host.waitFor(() -> ChatScreens.history(chat).contains("line30"), 30000));
		// With 30 stored, the first page is line17 to line30, the same 14-line size as in the
		// first test.
		assertTrue(ChatScreens.history(chat).contains("line17"));
		Host.waitFor(() -> chat.findViewById(R.id.relativeLayout0).getVisibility() == View.GONE, 30000);
		((ScrollViewExt) chat.findViewById(R.id.messageHistoryScrollView)).setRefreshing(true);
		// The older page reaches line03, so it holds the 14 lines from line03 to line16.
		assertTrue(Host.waitFor(() -> ChatScreens.history(chat).contains("line03"), 30000));
		assertTrue(ChatScreens.history(chat).contains("line16"));
		assertFalse(ChatScreens.history(chat).contains("line17"));
	}
}
