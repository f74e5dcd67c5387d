/*
 * Checks deleting one ticked conversation from the inbox. The test builds an inbox holding an
 * older and a newer conversation. It ticks the older row, runs the delete menu item and confirms
 * the dialog. Then it checks that only the other conversation is left in the list and on the
 * server.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.talrivan.Host;
import com.talrivan.R;

/** Delete the selected conversations of the inbox (job 35). */
@RunWith(RobolectricTestRunner.class)
public class EmailDeleteTest extends EmailScreens {

	@Test
	public void selectedConversationIsDeletedOthersStay() throws Exception {
		EmailList inbox = inboxWithMail("delete35", "sendr35", "Old", "remove me");
		Host.otherMember("keepr35");
		uploadHeader("keepr35");
		// Conversations are ordered by their time to the second, so the pause puts "Keep" above
		// "Old" and makes the rows checked below predictable.
		Thread.sleep(1100);
		mail("keepr35", "delete35", "Keep", "stay");
		assertTrue(Host.waitFor(() -> rows(inbox) == 2, 30000));
		assertEquals("Old", text(row(inbox, 1), R.id.title));

		// Row 1 is "Old", so its checkbox is the only one ticked before menu item 4 is run.
		row(inbox, 1).findViewById(R.id.checkbox).performClick();
		shadowOf(inbox).clickMenuItem(4);
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 30000));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(inbox.getString(R.string.delete_selected), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertTrue(Host.waitFor(() -> rows(inbox) == 1, 30000));
		assertEquals("Keep", text(row(inbox, 0), R.id.title));
		// The server's email list is checked directly, to show the delete reached the server and
		// not just the adapter.
		String list = Host.otherApp("action=getEmailList&username=delete35&password=secret1");
		assertFalse(list.contains("<msubject>Old</msubject>"));
		assertTrue(list.contains("<msubject>Keep</msubject>"));
	}
}
