/*
 * Blocks a friend and unblocks them again, watching both the server and the UI. The test makes two
 * members friends, puts the friend online and logs in. It picks the first context-menu entry on
 * the friend's row to block, then checks the toast and the server's fisblocked flag. Tapping the
 * row while blocked gives a toast and starts no activity. After unblocking through the same entry,
 * the flag changes and the tap opens Messaging.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;

/** Blocking a friend from the row's menu: the server keeps the block, the chat stays shut until unblocked (job 12). */
@RunWith(RobolectricTestRunner.class)
public class BlockFriendTest {

	@Test
	public void blockKeepsTheChatShutUntilUnblocked() throws Exception {
		Host.start();
		Friends.befriend("blockusr1", "blockfrn1");
		Friends.online("blockfrn1");
		MultiPurposeTab tabs = Host.login("blockusr1", "secret1");
		FriendList friends = Friends.shown(tabs, 1);
		// Loaded once up front so the waitFor lambda can compare against it.
		String wait = friends.getString(R.string.request_sent_wait_for_take_effect);

		// While the friend is unblocked, the first context-menu entry reads the block prompt
		// followed by the friend's name and a question mark.
		assertEquals(friends.getString(R.string.block_friend_start) + " blockfrn1?", Friends.contextMenu(friends, "blockfrn1", 0));
		assertTrue(Host.waitFor(() -> wait.equals(Friends.toast()), 30000));
		assertTrue(Friends.serverList("blockusr1").contains("<fisblocked>1</fisblocked>"));
		Friends.tap(friends, "blockfrn1");
		assertEquals(friends.getString(R.string.unblock_friend_first), Friends.toast());
		// Null means the tap started no chat.
		assertNull(shadowOf(Init.instance).getNextStartedActivity());

		assertEquals(friends.getString(R.string.unblock_friend_start) + " blockfrn1?", Friends.contextMenu(friends, "blockfrn1", 0));
		// The same entry now offers unblocking. The server flag moves from 1 to 2.
		assertTrue(Host.waitFor(() -> Friends.serverList("blockusr1").contains("<fisblocked>2</fisblocked>"), 30000));
		Friends.tap(friends, "blockfrn1");
		assertEquals(Messaging.class.getName(), shadowOf(Init.instance).getNextStartedActivity().getComponent().getClassName());
	}
}
