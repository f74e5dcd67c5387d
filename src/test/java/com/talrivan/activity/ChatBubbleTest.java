package com.talrivan.activity;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.talrivan.Host;
import com.talrivan.R;

/** The tab screen's counters (job 9): the chat bubble counts unread chats, the title open conversations; on a 320 dp screen a bubble has its room. */
@RunWith(RobolectricTestRunner.class)
public class ChatBubbleTest {

	@Test
	@Config(qualifiers = "w320dp-h533dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void bubbleCountsTheChatsLeftUnread() throws Exception {
		Host.start();
		Friends.befriend("bubann1", "bubbob1");
		Friends.befriend("bubann1", "bubcat1");
		MultiPurposeTab tabs = Host.login("bubann1", "secret1");
		Friends.shown(tabs, 2);
		ChatScreens.receive("bubbob1", "bubann1", "hello from bob");
		ChatScreens.receive("bubcat1", "bubann1", "hello from cat");
		View chatTab = tabs.getTabWidget().getChildTabViewAt(2);
		TextView bubble = (TextView) chatTab.findViewById(R.id.tab_count);
		TextView title = (TextView) chatTab.findViewById(R.id.tab_title);
		assertTrue(Host.waitFor(() -> bubble.isShown() && bubble.getText().toString().equals("2"), 30000));
		// on a 320 dp screen the friends bubble has the room for its number beside the title
		TextView friendsBubble = (TextView) tabs.getTabWidget().getChildTabViewAt(0).findViewById(R.id.tab_count);
		assertTrue(Host.waitFor(() -> friendsBubble.isShown() && friendsBubble.getWidth() >= friendsBubble.getPaddingLeft()
				+ friendsBubble.getPaddingRight() + friendsBubble.getPaint().measureText(friendsBubble.getText().toString()), 30000));

		ChatScreens.openChat(tabs, "bubbob1");
		assertTrue(Host.waitFor(() -> bubble.getText().toString().equals("1")
				&& title.getText().toString().equals(tabs.getString(R.string.tab_chat) + " (2)"), 30000));
	}
}
