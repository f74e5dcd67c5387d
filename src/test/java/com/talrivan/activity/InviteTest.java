/*
 * Checks the invite flow from both entry points and the invitation screen. A tap on the add
 * button, sent as raw touch events by touch, must start an ACTION_CHOOSER whose wrapped
 * ACTION_SEND intent carries the join_me subject and the invitation text. sharedText pops the next
 * started activity from the application's shadow, so each tap must be followed by one read of it,
 * and the chat tab and statistics screen must give identical text. The other test drains all
 * starts after one tap and counts choosers, so a tap firing twice would give 2.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.tab.PreferencesTest;

/** Invite friends (job 48): the share chooser from the chat tab and the statistics screen, and the invitation page. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

	/** A tap: the finger goes down and comes up again. */
	static void touch(View v) {
		// Down and up go through dispatchTouchEvent at point (1,1), so the view's touch handling
		// runs, which performClick would skip.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** The invitation the chooser offers to the apps the user picks from. */
	static String sharedText() {
		// getNextStartedActivity removes the intent from the queue, so a second call sees the next
		// start.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real share intent in EXTRA_INTENT; its action and subject are
		// checked before the text is returned.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.join_me), share.getStringExtra(Intent.EXTRA_SUBJECT));
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void oneTapOnTheStatisticsScreenOpensOneChooser() throws Exception {
		MultiPurposeTab tabs = Host.login("inviter2", "secret1");
		GraphList graph = Robolectric.buildActivity(GraphList.class, PreferencesTest.sideMenu(tabs, 4)).setup().get();
		touch(graph.findViewById(R.id.addBtn));
		int choosers = 0;
		// Drains every queued start and counts only chooser actions.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			choosers += Intent.ACTION_CHOOSER.equals(i.getAction()) ? 1 : 0;
		}
		assertEquals(1, choosers);
	}

	@Test
	public void chooserCarriesTheInvitationAndThePageOpens() throws Exception {
		MultiPurposeTab tabs = Host.login("inviter1", "secret1");
		// Tab 2 holds the messaging group, whose chat is a nested activity loaded later, hence the
		// wait for its add button.
		Init.tabHost.setCurrentTab(2);
		MessagingGroup group = (MessagingGroup) tabs.getLocalActivityManager().getCurrentActivity();
		assertTrue(Host.waitFor(() -> group.getLocalActivityManager().getCurrentActivity() != null
				&& group.getLocalActivityManager().getCurrentActivity().findViewById(R.id.addBtn) != null, 30000));
		Activity chat = group.getLocalActivityManager().getCurrentActivity();
		touch(chat.findViewById(R.id.addBtn));
		String text = sharedText();
		// The text must hold share_txt2 followed directly by the user name, for example share_txt2
		// + "inviter1".
		assertTrue(text, text.contains(chat.getString(R.string.share_txt2) + "inviter1"));

		GraphList graph = Robolectric.buildActivity(GraphList.class, PreferencesTest.sideMenu(tabs, 4)).setup().get();
		touch(graph.findViewById(R.id.addBtn));
		assertEquals(text, sharedText());

		// The intent sideMenu returns for entry 6 builds the invitation screen.
		Invitation page = Robolectric.buildActivity(Invitation.class, PreferencesTest.sideMenu(tabs, 6)).setup().get();
		// The WebView appears as the first child of the content frame, possibly after setup, so
		// the test waits for it.
		assertTrue(Host.waitFor(() -> page.findViewById(android.R.id.content) != null
				&& ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0) instanceof WebView, 30000));
		WebView web = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://socialauth.example", shadowOf(web).getLastLoadedUrl());
	}
}
