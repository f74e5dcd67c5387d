package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.controller.FriendController;
import com.talrivan.model.FriendInfo;

/** Pending friend requests (job 17): listed, one approved (it joins the friends), one discarded, a requester's profile viewed. */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestsTest {

	/** The row of name in the requests list, as drawn. */
	static View row(UnApprovedFriendList screen, String name) {
		ListAdapter a = screen.getListAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, screen.getListView());
			if (name.equals(((TextView) v.findViewById(R.id.username)).getText().toString())) {
				return v;
			}
		}
		throw new AssertionError(name + " is not listed");
	}

	/** Ticks name and picks the menu entry (0 approve, 1 discard), then says yes. */
	static void answer(UnApprovedFriendList screen, String name, int menuId) throws InterruptedException {
		((CheckBox) row(screen, name).findViewById(R.id.checkbox)).setChecked(true);
		ShadowAlertDialog.reset();
		screen.onMenuItemSelected(0, new RoboMenuItem(menuId));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// the app's one worker drops what it is given while busy: the user taps when it is free
		Host.waitFor(() -> Init.threadPool.getActiveCount() == 0, 30000);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void requestsAreApprovedDiscardedAndViewed() throws Exception {
		Host.start();
		for (String who : new String[] { "reqfrom1", "reqfrom2", "reqfrom3" }) {
			Host.otherMember(who);
		}
		Friends.befriend("requser1", "reqbud01");
		for (String who : new String[] { "reqfrom1", "reqfrom2", "reqfrom3" }) {
			Host.otherApp("action=addNewFriendRequest&username=" + who + "&password=secret1&fusername=requser1");
		}
		MultiPurposeTab tabs = Host.login("requser1", "secret1");
		FriendList friends = Friends.shown(tabs, 1);
		while (shadowOf((Activity) tabs).getNextStartedActivity() != null) {
		}

		friends.onMenuItemSelected(0, new RoboMenuItem(7));
		assertTrue(Host.waitFor(() -> shadowOf((Activity) tabs).peekNextStartedActivity() != null, 30000));
		Intent open = shadowOf((Activity) tabs).getNextStartedActivity();
		assertEquals(UnApprovedFriendList.class.getName(), open.getComponent().getClassName());
		UnApprovedFriendList screen = Robolectric.buildActivity(UnApprovedFriendList.class, open).setup().get();
		assertTrue(Host.waitFor(() -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == 3, 30000));

		answer(screen, "reqfrom1", 0);
		// the friends list gets the new friend beside the old one, and never a request still pending
		Set<String> seen = new HashSet<>();
		assertTrue(Host.waitFor(() -> {
			Set<String> kept = new HashSet<>();
			for (FriendInfo f : FriendController.getFriendsInfo()) {
				kept.add(f.fusername);
			}
			seen.addAll(kept);
			return kept.equals(new HashSet<>(Arrays.asList("reqfrom1", "reqbud01")));
		}, 30000));
		assertFalse(seen.contains("reqfrom3"));
		assertTrue(Host.waitFor(() -> Friends.serverList("reqfrom1").contains("<fusername>requser1</fusername>"), 30000));
		// the friends tab lists the new friend
		assertTrue(Host.waitFor(() -> Init.friendAdapter.getItemByUsername("reqfrom1") != null
				&& "7".equals(Init.friendAdapter.getItemByUsername("reqfrom1").fuserstatus), 30000));

		answer(screen, "reqfrom2", 1);
		assertTrue(Host.waitFor(() -> !Friends.serverList("requser1").contains("reqfrom2"), 30000));
		assertFalse(Friends.serverList("reqfrom2").contains("requser1"));
		assertTrue(Host.waitFor(() -> screen.getListAdapter().getCount() == 1, 30000));

		// the requester's name opens the profile; the app drops a fetch that comes while another of its requests runs,
		// and the user taps again
		Intent profile = null;
		for (int i = 0; i < 3 && profile == null; i++) {
			Host.waitFor(() -> false, 1000);
			while (shadowOf(screen).getNextStartedActivity() != null) {
			}
			row(screen, "reqfrom3").findViewById(R.id.username).performClick();
			for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null;) {
				profile = Profile.class.getName().equals(next.getComponent().getClassName()) ? next : profile;
			}
		}
		assertEquals("reqfrom3", profile.getStringExtra("musername"));
	}
}
