/*
 * Checks how inbox rows are built from the server's email list. One test shows a single unread
 * conversation, then pushes a reply into it and a new conversation. It checks that the reply keeps
 * a single row and the new conversation goes on top, with the tab counter following. The other
 * test checks that two conversations sent within the same second both appear.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.talrivan.Host;
import com.talrivan.R;

/** Inbox: one row per conversation, unread marks, refresh (job 31). */
@RunWith(RobolectricTestRunner.class)
public class EmailInboxTest extends EmailScreens {

	@Test
	public void inboxShowsOneRowPerConversationWithUnreadMark() throws Exception {
		Host.start();
		Host.otherMember("sendr31");
		uploadHeader("sendr31");
		Host.otherMember("other31");
		uploadHeader("other31");
		Host.otherMember("inbox31");
		// `first` holds the subject id that the server returned, so later mail can join this
		// conversation.
		String first = mail("sendr31", "inbox31", "Hello", "first");
		MultiPurposeTab tabs = Host.login("inbox31", "secret1");
		EmailList inbox = inbox(tabs);
		pull(inbox);
		assertTrue(Host.waitFor(() -> rows(inbox) == 1, 30000));
		View r = row(inbox, 0);
		assertEquals("sendr31", text(r, R.id.username));
		assertEquals("Hello", text(r, R.id.title));
		assertEquals("first", text(r, R.id.message));
		assertEquals(inbox.getString(R.string.unread_email), text(r, R.id.action));
		assertTrue(Host.waitFor(() -> "1".equals(text(tabs.getTabWidget().getChildTabViewAt(3), R.id.tab_count)), 30000));

		// later mail is pushed: the same conversation keeps one row, a new one comes on top
		mail("sendr31", "inbox31", "Re: Hello", "second&subjectid=" + first);
		// The one-second gap gives "News" a later second than the reply, so it is ordered above
		// it.
		Thread.sleep(1100);
		mail("other31", "inbox31", "News", "third");
		// Both conditions are polled together: the row count alone could reach 2 before the older
		// row shows the reply text "second".
		assertTrue(Host.waitFor(() -> rows(inbox) == 2 && text(row(inbox, 1), R.id.message).equals("second"), 30000));
		assertEquals("other31", text(row(inbox, 0), R.id.username));
		assertEquals("sendr31", text(row(inbox, 1), R.id.username));
		// The tab counter must move from "1" to "2" once the pushed mail has arrived.
		assertTrue(Host.waitFor(() -> "2".equals(text(tabs.getTabWidget().getChildTabViewAt(3), R.id.tab_count)), 30000));
	}

	/** Runs in a sandbox of its own (GraphicsMode): the email tab keeps its state in statics. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void conversationsMailedInTheSameSecondBothShow() throws Exception {
		Host.start();
		Host.otherMember("sendr31a");
		uploadHeader("sendr31a");
		Host.otherMember("sendr31b");
		uploadHeader("sendr31b");
		Host.otherMember("inbox31b");
		// Sleeps to the start of the next second so the two mails below almost surely share one
		// second, the case where equal times must not merge rows.
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
		mail("sendr31a", "inbox31b", "Hello", "first");
		mail("sendr31b", "inbox31b", "News", "second");
		EmailList inbox = inbox(Host.login("inbox31b", "secret1"));
		pull(inbox);
		assertTrue(Host.waitFor(() -> rows(inbox) == 2, 30000));
	}
}
