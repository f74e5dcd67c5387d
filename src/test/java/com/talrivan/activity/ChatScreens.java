package com.talrivan.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;

/** The chat tests' steps: two members who are friends, the chat opened from the friends tab, a line typed and sent. */
final class ChatScreens {

	private ChatScreens() {
	}

	/** me and friend sign up and become friends (as their apps do); me logs in and gets the tab screen. */
	static MultiPurposeTab loginWithFriend(String me, String friend) throws Exception {
		Host.start();
		Host.otherMember(me);
		Host.otherMember(friend);
		Host.otherApp("action=addNewFriendRequest&username=" + friend + "&password=secret1&fusername=" + me);
		Host.otherApp("action=sendFriendsReqsResponse&username=" + me + "&password=secret1&approve=" + friend);
		return Host.login(me, "secret1");
	}

	/** Taps the friend in the friends tab, as the user opens a chat; returns the chat screen once it is ready. */
	static Messaging openChat(MultiPurposeTab tabs, String friend) throws Exception {
		FriendList friends = (FriendList) tabs.getLocalActivityManager().getActivity("0");
		if (!Host.waitFor(() -> friends.getListAdapter() != null && friends.getListAdapter().getCount() > 0, 30000)) {
			throw new AssertionError("the friends tab shows nobody");
		}
		ListView list = friends.getListView();
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		int row = -1;
		for (int i = 0; i < Init.friendAdapter.getCount(); i++) {
			if (friend.equals(Init.friendAdapter.getItem(i).fusername)) {
				row = i;
			}
		}
		list.performItemClick(list.getChildAt(row), row, row);
		Intent started = shadowOf(Init.instance).getNextStartedActivity();
		while (started != null && !Messaging.class.getName().equals(started.getComponent().getClassName())) {
			started = shadowOf(Init.instance).getNextStartedActivity();
		}
		if (started == null) {
			throw new AssertionError("no chat opened");
		}
		Messaging chat = Robolectric.buildActivity(Messaging.class, started).setup().get();
		Host.waitFor(() -> chat.findViewById(R.id.sendMessageButton).hasOnClickListeners(), 30000);
		return chat;
	}

	/** Types the line into the message box and taps Send. */
	static void send(Messaging chat, String line) {
		((EditText) chat.findViewById(R.id.message)).setText(line);
		chat.findViewById(R.id.sendMessageButton).performClick();
	}

	/** What the friend's app does to send me a line. */
	static String receive(String friend, String me, String line) throws Exception {
		return Host.otherApp("action=sendMessage&username=" + friend + "&password=secret1&fusername=" + me + "&msg="
				+ java.net.URLEncoder.encode(line, "UTF-8"));
	}

	/** The friend's app, logged in and listening for the server's pushed lines; its reader times out after 10 s. */
	static java.io.BufferedReader friendApp(String friend) throws Exception {
		try (java.net.ServerSocket listening = new java.net.ServerSocket(0)) {
			Host.otherApp("action=login&username=" + friend + "&password=secret1");
			Host.otherApp("action=getFriendList&username=" + friend + "&password=secret1&clientPort=" + listening.getLocalPort());
			java.net.Socket pushed = listening.accept();
			pushed.setSoTimeout(10000);
			return new java.io.BufferedReader(new java.io.InputStreamReader(pushed.getInputStream(), "UTF-8"));
		}
	}

	/** The next line pushed to the friend's app that contains part. */
	static String next(java.io.BufferedReader app, String part) throws Exception {
		for (String line = app.readLine(); line != null; line = app.readLine()) {
			if (line.contains(part)) {
				return java.net.URLDecoder.decode(line, "UTF-8");
			}
		}
		return null;
	}

	/** The history as the chat screen shows it. */
	static String history(Messaging chat) {
		return ((android.widget.TextView) chat.findViewById(R.id.messageHistoryEditText)).getText().toString();
	}
}
