package com.talrivan.activity;

import java.io.IOException;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import com.talrivan.Host;
import com.talrivan.Init;

/** What other members' apps do for the friend tests: sign up, befriend, log in; and the friend list as the user sees it. */
final class Friends {

	private Friends() {
	}

	/** name asks friend to be friends and friend approves; both sign up first (password secret1). */
	static void befriend(String name, String friend) throws IOException {
		Host.otherMember(name);
		Host.otherMember(friend);
		Host.otherApp("action=addNewFriendRequest&username=" + name + "&password=secret1&fusername=" + friend);
		Host.otherApp("action=sendFriendsReqsResponse&username=" + friend + "&password=secret1&approve=" + name);
	}

	/** The member's app logs in: the member is online. */
	static void online(String name) throws IOException {
		Host.otherApp("action=login&username=" + name + "&password=secret1");
	}

	/** The friends tab (tab 0) once its list shows at least n rows. */
	static FriendList shown(MultiPurposeTab tabs, int n) throws InterruptedException {
		FriendList friends = (FriendList) tabs.getLocalActivityManager().getActivity("0");
		if (!Host.waitFor(() -> friends.getListAdapter() != null && friends.getListAdapter().getCount() >= n, 30000)) {
			throw new AssertionError("the friend list did not show " + n + " rows");
		}
		return friends;
	}

	/** The row of the friend list that shows name. */
	static int row(FriendList friends, String name) {
		for (int i = 0; i < Init.friendAdapter.getCount(); i++) {
			if (name.equals(Init.friendAdapter.getItem(i).fusername)) {
				return i;
			}
		}
		throw new AssertionError(name + " is not in the friend list");
	}

	/** The row that shows name, as the list draws it. */
	static View rowView(FriendList friends, String name) {
		return friends.getListAdapter().getView(row(friends, name), null, friends.getListView());
	}

	/** Taps the row of name (what the app started before is let go). */
	static void tap(FriendList friends, String name) {
		while (org.robolectric.Shadows.shadowOf(Init.instance).getNextStartedActivity() != null) {
		}
		ListView list = friends.getListView();
		list.performItemClick(rowView(friends, name), row(friends, name), 0);
	}

	/** Long-presses the row of name and picks the context menu entry itemId; returns the entry's text. */
	static String contextMenu(FriendList friends, String name, int itemId) {
		ListView list = friends.getListView();
		list.getOnItemLongClickListener().onItemLongClick(list, rowView(friends, name), row(friends, name), 0);
		String first = ((TextView) friends.findViewById(com.talrivan.R.id.hiddenTextView)).getText().toString();
		friends.onContextItemSelected(new RoboMenuItem(itemId));
		return first;
	}

	/** The text of the last toast shown (the app's toasts carry their own layout). */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : ((TextView) t.getView().findViewById(com.talrivan.R.id.text)).getText().toString();
	}

	/** The friend list the server gives name now, as name's app fetches it. */
	static String serverList(String name) {
		try {
			return Host.otherApp("action=getFriendList&username=" + name + "&password=secret1");
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}
}
