/*
 * Checks the chat tab's group screen. It starts on the placeholder with addBtn and switches to the
 * conversation list once a chat is opened from the friends tab. Ending the only conversation from
 * the row's context menu returns it to the placeholder. A second opened chat is then removed with
 * the list's menu item 3, which must leave the list empty with addBtn showing.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.tab.ChatActivity;

/** Job 24: the chat tab shows the placeholder, then the open conversation; ending it brings the placeholder back, Close all empties the list. */
@RunWith(RobolectricTestRunner.class)
public class ChatTabTest {

	/** The screen the chat tab's group shows. */
	private static android.app.Activity shown(MessagingGroup group) {
		return group.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void openConversationIsListedAndEnded() throws Exception {
		MultiPurposeTab tabs = ChatScreens.loginWithFriend("tabann1", "tabbob1");
		// Tab index 2 is the chat tab, and its group is then read as the tab host's current
		// activity.
		Init.tabHost.setCurrentTab(2);
		MessagingGroup group = (MessagingGroup) tabs.getLocalActivityManager().getCurrentActivity();
		assertTrue(Host.waitFor(() -> shown(group).findViewById(R.id.addBtn) != null, 30000));

		ChatScreens.openChat(tabs, "tabbob1");
		MessagingList chats = (MessagingList) shown(group);
		ListView list = chats.getListView();
		// Measuring and laying out the list creates its row views, so getChildAt(0) is not null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertEquals(1, list.getAdapter().getCount());
		TextView name = (TextView) list.getChildAt(0).findViewById(R.id.username);
		assertEquals("tabbob1", name.getText().toString());

		name.performLongClick();
		// Context menu item id 1 ends the conversation, as the empty count and the return to
		// ChatActivity then show.
		chats.onContextItemSelected(new RoboMenuItem(1));
		assertTrue(Host.waitFor(() -> shown(group) instanceof ChatActivity, 30000));
		assertEquals(0, list.getAdapter().getCount());
		assertNotNull(shown(group).findViewById(R.id.addBtn));

		ChatScreens.openChat(tabs, "tabbob1");
		MessagingList again = (MessagingList) shown(group);
		assertEquals(1, again.getListAdapter().getCount());
		shadowOf(again).clickMenuItem(3);
		assertTrue(Host.waitFor(() -> again.getListAdapter().getCount() == 0 && again.findViewById(R.id.addBtn) != null, 30000));
	}
}
