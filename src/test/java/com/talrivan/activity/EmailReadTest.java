package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talrivan.Host;
import com.talrivan.R;

/** Opening a conversation shows it and marks it read (job 32). */
@RunWith(RobolectricTestRunner.class)
public class EmailReadTest extends EmailScreens {

	@Test
	public void openingAConversationShowsItAndMarksItRead() throws Exception {
		EmailList inbox = inboxWithMail("reader32", "sendr32", "Dinner", "tonight?");
		EmailDetails details = open(inbox);
		ListView thread = details.getListView();
		assertEquals("tonight?", text(thread.getAdapter().getView(0, null, thread), R.id.message));

		// the server learns it was read: the sender may write a new email again
		String ask = "action=checkNoUnreadMessage&username=sendr32&password=secret1&fusername=reader32";
		assertTrue(Host.waitFor(() -> call(ask).contains("<newmsg>1<"), 30000));
		assertTrue(Host.waitFor(() -> text(row(inbox, 0), R.id.action).isEmpty(), 30000));
	}
}
