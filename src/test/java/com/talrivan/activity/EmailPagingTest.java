package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talrivan.Host;
import com.talrivan.R;

/** The inbox holds the server's newest page; pulling the list brings the next, older page (job 31). */
@RunWith(RobolectricTestRunner.class)
public class EmailPagingTest extends EmailScreens {

	@Test
	public void pullingBringsOlderConversationsOfTheNextPage() throws Exception {
		Host.start();
		Host.otherMember("sendr3p");
		uploadHeader("sendr3p");
		Host.otherMember("pager31");
		String old = mail("sendr3p", "pager31", "Old", "long ago");
		Host.otherApp("action=updateEmailToRead&username=pager31&password=secret1&subjectid=" + old);
		Thread.sleep(1100);
		String chat = mail("sendr3p", "pager31", "New", "0");
		for (int i = 1; i < 20; i++) {
			mail("sendr3p", "pager31", "New", i + "&subjectid=" + chat);
		}
		EmailList inbox = inbox(Host.login("pager31", "secret1"));

		// a new message is pushed: the newest page (20 messages of one conversation) is one row
		mail("sendr3p", "pager31", "New", "20&subjectid=" + chat);
		assertTrue(Host.waitFor(() -> rows(inbox) == 1, 30000));
		assertEquals("20", text(row(inbox, 0), R.id.message));

		pull(inbox);
		assertTrue(Host.waitFor(() -> rows(inbox) == 2, 30000));
		assertEquals("New", text(row(inbox, 0), R.id.title));
		assertEquals("Old", text(row(inbox, 1), R.id.title));
	}
}
