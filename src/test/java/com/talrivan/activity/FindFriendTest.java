/*
 * Checks finding a friend by username in two ways. The friends menu's search dialog reports a
 * stranger as not found and the user's own name as an error, and opens the Messaging screen for a
 * real friend. Then a search intent handed to SearchFriend switches to tab 2 and starts the chat
 * as well. Started intents are read from Init.instance, so its queue is emptied first.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;

/** Finding a friend by username: the menu's dialog and the search key's SearchFriend open the chat; others are not found (job 14). */
@RunWith(RobolectricTestRunner.class)
public class FindFriendTest {

	@Test
	public void searchByUsernameOpensTheChatWithThatFriend() throws Exception {
		Host.start();
		Friends.befriend("findusr1", "findfrn1");
		Host.otherMember("stranger1");
		MultiPurposeTab tabs = Host.login("findusr1", "secret1");
		FriendList friends = Friends.shown(tabs, 1);
		// Drains the intents started during login so the later getNextStartedActivity calls return
		// only the chat intents.
		while (shadowOf(Init.instance).getNextStartedActivity() != null) {
		}

		// Menu item id 4 opens the username search dialog.
		friends.onMenuItemSelected(0, new RoboMenuItem(4));
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 30000));
		Dialog search = ShadowDialog.getLatestDialog();
		EditText name = (EditText) search.findViewById(R.id.search_username);
		name.setText("stranger1");
		search.findViewById(R.id.search_username_ok_button).performClick();
		// The stranger exists on the server but is no friend, which gives the not-found toast.
		assertEquals(friends.getString(R.string.search_username_not_found), Friends.toast());
		name.setText("findusr1");
		search.findViewById(R.id.search_username_ok_button).performClick();
		// Searching for one's own name gives the error toast, not a chat.
		assertEquals(friends.getString(R.string.search_username_error), Friends.toast());
		name.setText("findfrn1");
		search.findViewById(R.id.search_username_ok_button).performClick();
		// A friend's name starts Messaging, with the name passed in the "fusername" extra.
		Intent chat = shadowOf(Init.instance).getNextStartedActivity();
		assertEquals(Messaging.class.getName(), chat.getComponent().getClassName());
		assertEquals("findfrn1", chat.getStringExtra("fusername"));
		// The dialog's dismissal may come later, so it is polled before the check on the next
		// line.
		Host.waitFor(() -> !search.isShowing(), 30000);
		assertTrue(!search.isShowing());

		// the search key: Android hands the query to SearchFriend
		Robolectric.buildActivity(SearchFriend.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "findfrn1")).setup();
		// SearchFriend switches the tab screen to tab 2 before starting the chat.
		assertEquals(2, tabs.getTabHost().getCurrentTab());
		chat = shadowOf(Init.instance).getNextStartedActivity();
		assertEquals("findfrn1", chat.getStringExtra("fusername"));
	}
}
