package com.talrivan.activity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talrivan.Host;
import com.talrivan.R;

/** The tab screen's email counter (job 9): an unread email waiting at login is counted before the email tab is opened. */
@RunWith(RobolectricTestRunner.class)
public class EmailBubbleTest extends EmailScreens {

	@Test
	public void unreadEmailIsCountedAtLogin() throws Exception {
		Host.start();
		Host.otherMember("bubsndr1");
		uploadHeader("bubsndr1");
		Host.otherMember("bubrcvr1");
		mail("bubsndr1", "bubrcvr1", "Hello", "waiting for you");
		MultiPurposeTab tabs = Host.login("bubrcvr1", "secret1");

		TextView bubble = (TextView) tabs.getTabWidget().getChildTabViewAt(3).findViewById(R.id.tab_count);
		assertTrue(Host.waitFor(() -> bubble.isShown() && bubble.getText().toString().equals("1"), 30000));
		assertNull(tabs.getLocalActivityManager().getActivity("3"));
	}
}
