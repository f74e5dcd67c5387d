/*
 * Covers deleting a friend from a row's context menu. The test opens the menu on the friend's row
 * and confirms the alert that follows. It waits for the toast that the request was sent, then
 * checks on the server that neither member lists the other. Finally it checks that tapping the old
 * row starts no screen.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;

/** Deleting a friend from the row's menu, after a confirmation: the server ends the friendship, the row no longer opens (job 13). */
@RunWith(RobolectricTestRunner.class)
public class DeleteFriendTest {

	@Test
	public void confirmedDeleteEndsTheFriendship() throws Exception {
		Host.start();
		Friends.befriend("delusr01", "delfrn01");
		MultiPurposeTab tabs = Host.login("delusr01", "secret1");
		FriendList friends = Friends.shown(tabs, 1);

		// The confirmation dialog appears asynchronously, so the next line polls for it before
		// reading it.
		Friends.contextMenu(friends, "delfrn01", 1);
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The message is the resource text, a space, the friend's name, "?" and a trailing space,
		// so the expected string must match exactly.
		assertEquals(friends.getString(R.string.delete_selected2) + " delfrn01? ",
				((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		String wait = friends.getString(R.string.request_sent_wait_for_take_effect);
		// The toast confirms that the request was sent, and only after it are the server lists
		// queried.
		assertTrue(Host.waitFor(() -> wait.equals(Friends.toast()), 30000));
		// Both members' server lists are checked, because ending a friendship must remove it on
		// each side.
		assertFalse(Friends.serverList("delusr01").contains("delfrn01"));
		assertFalse(Friends.serverList("delfrn01").contains("delusr01"));
		Friends.tap(friends, "delfrn01");
		// A null next intent means the tap on the removed friend's row started no screen.
		assertNull(shadowOf(Init.instance).getNextStartedActivity());
	}
}
