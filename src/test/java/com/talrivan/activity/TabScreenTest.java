/*
 * Logs in with one friend online and checks the tab screen. There are four tabs, the header shows
 * the user's name and status, and the friends tab title shows the count. A leftward swipe moves to
 * the members tab, and the preload fills MemberController's list. Item 1 of the side menu starts
 * Favorites.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.darvds.ribbonmenu.RibbonMenuView;
import com.talrivan.Host;
import com.talrivan.R;
import com.talrivan.controller.MemberController;

/** The tab screen (job 9): four tabs, swipe, side menu, the friends counter, own name and status, and the preload. */
@RunWith(RobolectricTestRunner.class)
public class TabScreenTest {

	@Test
	public void tabScreenShowsCountersSwipesOpensMenuAndPreloads() throws Exception {
		Host.start();
		Friends.befriend("tabuser1", "tabfrnd1");
		Friends.online("tabfrnd1");
		// Befriending and setting online come before login, so the first friend list already holds
		// an online friend.
		MultiPurposeTab tabs = Host.login("tabuser1", "secret1");

		assertEquals(4, tabs.getTabWidget().getTabCount());
		Friends.shown(tabs, 1);
		TextView userinfo = (TextView) tabs.findViewById(R.id.tab_userinfo);
		// The header text is the username, " - " and the status.
		assertTrue(Host.waitFor(() -> userinfo.getText().toString().equals("tabuser1 - Online"), 30000));
		TextView friendsTitle = (TextView) tabs.getTabWidget().getChildTabViewAt(0).findViewById(R.id.tab_title);
		// The single friend set up above gives the count " (1)" after the tab's label.
		assertTrue(Host.waitFor(() -> friendsTitle.getText().toString().equals(tabs.getString(R.string.tab_friends) + " (1)"), 30000));

		// a swipe to the left shows the members tab
		long t = SystemClock.uptimeMillis();
		// Down at x 600, move to 350, up at 100, all at y 300 within 60 ms: a 500 px leftward
		// fling.
		tabs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 300, 0));
		tabs.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 350, 300, 0));
		tabs.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 300, 0));
		// One swipe to the left moves from tab 0 to tab 1.
		assertEquals(1, tabs.getTabHost().getCurrentTab());
		assertEquals(tabs.getString(R.string.tab_members), ((TextView) tabs.findViewById(R.id.tab_separator)).getText().toString());

		// the preload fills the member list
		assertTrue(Host.waitFor(() -> MemberController.getMembersInfo() != null && MemberController.getMembersInfo().length > 0, 30000));

		// the side menu opens Favorites
		tabs.findViewById(R.id.menu_button).performClick();
		RibbonMenuView menu = (RibbonMenuView) tabs.findViewById(R.id.ribbon_menu);
		assertTrue(menu.isMenuShowing());
		// The menu's first child is the list of its entries.
		ListView items = (ListView) menu.getChildAt(0);
		items.performItemClick(null, 1, 1);
		// The cast picks the Activity overload of shadowOf for the tab screen.
		assertEquals(Favorites.class.getName(), shadowOf((android.app.Activity) tabs).getNextStartedActivity().getComponent().getClassName());
	}
}
