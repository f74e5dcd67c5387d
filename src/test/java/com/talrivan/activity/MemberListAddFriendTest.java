/*
 * Runs the members tab's "New friend" dialog against the server. It first makes oldpal1 a friend
 * through a request and an approval. It then opens the dialog from menu item 4 and submits an
 * unknown name, the existing friend and a new member, waiting for each answer as a toast or an
 * alert. The request to target1 is confirmed by reading target1's friend list on the server.
 * Finally it reopens the dialog after the success to check that the next answer still appears.
 */
package com.talrivan.activity;

import static com.talrivan.activity.MemberListScreen.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.talrivan.Host;
import com.talrivan.R;

/** Job 20: "New friend" in the members tab's menu sends a friend request to the typed username (not to a friend already), and answers each request after a success too. */
@RunWith(RobolectricTestRunner.class)
public class MemberListAddFriendTest {

	@Test
	public void addFriendByName() throws Exception {
		Host.start();
		Host.otherMember("target1");
		userWithPhoto("adder1");
		Host.otherMember("oldpal1");
		// oldpal1 asks adder1 and adder1 approves, so the two are friends before the screen opens.
		Host.otherApp("action=addNewFriendRequest&username=oldpal1&password=secret1&fusername=adder1");
		Host.otherApp("action=sendFriendsReqsResponse&username=adder1&password=secret1&approve=oldpal1");
		MemberList members = openMembers("adder1");

		// The dialog in place before the click lets dialogWith tell the new dialog from the old
		// one.
		Dialog before = ShadowDialog.getLatestDialog();
		shadowOf(members).clickMenuItem(4);
		Dialog add = dialogWith(before, R.id.new_friend_ok_button);
		((EditText) add.findViewById(R.id.new_friend)).setText("nobody99");
		add.findViewById(R.id.new_friend_ok_button).performClick();
		// nobody99 was never signed up, so the server finds no such member.
		assertTrue(Members.waitFor(() -> members.getString(R.string.new_friend_not_found).equals(toast()), 30000));

		// a friend already: the app says so
		((EditText) add.findViewById(R.id.new_friend)).setText("oldpal1");
		add.findViewById(R.id.new_friend_ok_button).performClick();
		assertTrue(Members.waitFor(() -> ("oldpal1 " + members.getString(R.string.new_friend_exist_end)).equals(toast()), 30000));

		((EditText) add.findViewById(R.id.new_friend)).setText("target1");
		add.findViewById(R.id.new_friend_ok_button).performClick();
		// A sent request is reported in an alert, not a toast, so this check reads alert().
		assertTrue(Members.waitFor(() -> members.getString(R.string.request_sent).equals(alert()), 30000));
		assertTrue(Host.otherApp("action=getFriendList&username=target1&password=secret1").contains("adder1"));

		// after a success, the next request's answer shows again
		Dialog sent = ShadowDialog.getLatestDialog();
		shadowOf(members).clickMenuItem(4);
		Dialog again = dialogWith(sent, R.id.new_friend_ok_button);
		// The same "already a friend" text was toasted before, so toast() alone would already
		// match; the wait also requires a toast shown after this count.
		int toasts = ShadowToast.shownToastCount();
		((EditText) again.findViewById(R.id.new_friend)).setText("oldpal1");
		again.findViewById(R.id.new_friend_ok_button).performClick();
		assertTrue(Members.waitFor(() -> ShadowToast.shownToastCount() > toasts
				&& ("oldpal1 " + members.getString(R.string.new_friend_exist_end)).equals(toast()), 30000));
	}
}
