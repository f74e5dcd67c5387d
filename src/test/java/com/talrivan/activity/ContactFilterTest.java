/*
 * Checks that setting the contact filter to hide blocked contacts shortens the friend list while
 * it is on screen. Server state is built through another member's app calls: one plain friend, and
 * a second friend who is then blocked. After login the test drives the preferences screen and
 * polls the friend list adapter until only the unblocked friend is left. It also checks the
 * preference summary.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talrivan.Host;
import com.talrivan.R;
import com.talrivan.model.FriendInfo;
import com.talrivan.tab.Preferences;
import com.talrivan.tab.PreferencesTest;

/** Settings (job 43), the contact filter: hiding blocked contacts takes them off the friend list at once. */
@RunWith(RobolectricTestRunner.class)
public class ContactFilterTest {

	@Test
	public void hidingBlockedContactsTakesThemOffTheFriendList() throws Exception {
		Host.start();
		Friends.befriend("filteruser1", "filterpal1");
		Host.otherMember("filterblk1");
		// filteruser1 asks filterblk1, filterblk1 approves, and only then does filteruser1 block
		// him, so the blocked member is still a friend when the list is first shown.
		Host.otherApp("action=addNewFriendRequest&username=filteruser1&password=secret1&fusername=filterblk1");
		Host.otherApp("action=sendFriendsReqsResponse&username=filterblk1&password=secret1&approve=filteruser1");
		Host.otherApp("action=blockUserFriend&username=filteruser1&password=secret1&fusername=filterblk1");
		MultiPurposeTab tabs = Host.login("filteruser1", "secret1");
		FriendList friends = Friends.shown(tabs, 2);

		Preferences screen = PreferencesTest.open(tabs);
		// Choosing value "1" must act on the friend list already open, so the count is polled
		// rather than read once.
		PreferencesTest.choose(screen, "filterContacts", "1");
		assertTrue(Host.waitFor(() -> friends.getListAdapter().getCount() == 1, 30000));
		assertEquals("filterpal1", ((FriendInfo) friends.getListAdapter().getItem(0)).fusername);
		assertEquals(screen.getString(R.string.filter_contacts_hide_blocked_contact_text), screen.findPreference("filterContacts").getSummary());
	}
}
