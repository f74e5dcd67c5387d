/*
 * Sets up menu01 with a header photo and a face picture, and has three members log in one after
 * another. Logging in in that order puts liked03, liked02 and liked01 in the first three rows.
 * Each row is long-pressed through memberMenu and menu items 0, 1 and 2 are picked, which send a
 * friend request, add a favourite and open an email compose dialog. Each result is checked on the
 * server.
 */
package com.talrivan.activity;

import static com.talrivan.activity.MemberListScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.talrivan.Host;
import com.talrivan.R;

/** Job 21: a long press on a member opens the member menu for that member: add as contact, add to favourites, send an email. */
@RunWith(RobolectricTestRunner.class)
public class MemberListMenuTest {

	@Test
	public void memberMenuActsOnThePressedRow() throws Exception {
		Host.start();
		userWithPhoto("menu01");
		Members.uploadFace("menu01");
		// The order of these logins sets the row order asserted below.
		onlineMember("liked01");
		onlineMember("liked02");
		onlineMember("liked03");
		MemberList members = openMembers("menu01");
		// the last to log in comes first: liked03, liked02, liked01 are the first, second and third rows
		ListView list = members.getListView();
		// liked03 sits at position getHeaderViewsCount(), so liked02 is one past it.
		assertEquals(list.getHeaderViewsCount() + 1, list.getPositionForView(row(list, "liked02")));
		assertEquals(list.getHeaderViewsCount() + 2, list.getPositionForView(row(list, "liked01")));

		// The returned name checks that the menu acts on the pressed row.
		assertEquals("liked03", memberMenu(members, "liked03", 0));
		assertTrue(Members.waitFor(() -> members.getString(R.string.request_sent).equals(toast()), 30000));
		assertTrue(Host.otherApp("action=getFriendList&username=liked03&password=secret1").contains("menu01"));

		// Item 1 also toasts request_sent, so the earlier toast is cleared to keep it from
		// satisfying the next wait.
		ShadowToast.reset();
		assertEquals("liked02", memberMenu(members, "liked02", 1));
		assertTrue(Members.waitFor(() -> members.getString(R.string.request_sent).equals(toast()), 30000));
		assertTrue(Host.otherApp("action=isFavorites&username=menu01&password=secret1&fusername=liked02").contains(">1<"));
		// The favourite goes only to liked02, not to liked03 from the earlier item.
		assertFalse(Host.otherApp("action=isFavorites&username=menu01&password=secret1&fusername=liked03").contains(">1<"));

		Dialog before = ShadowDialog.getLatestDialog();
		assertEquals("liked01", memberMenu(members, "liked01", 2));
		Dialog compose = dialogWith(before, R.id.button_send);
		// The compose dialog's recipient comes from the pressed row.
		assertEquals("liked01", ((TextView) compose.findViewById(R.id.to)).getText().toString());
		((EditText) compose.findViewById(R.id.subject)).setText("Hello there");
		((TextView) compose.findViewById(R.id.message_content)).setText("Nice profile");
		compose.findViewById(R.id.button_send).performClick();
		assertTrue(Members.waitFor(() -> members.getString(R.string.email_sent).equals(alert()), 30000));
		// Members.server returns "" when the server cannot be reached, so the condition just polls
		// again.
		assertTrue(Members.waitFor(() -> Members.server("action=getEmailList&username=liked01&password=secret1").contains("Hello"), 30000));
	}
}
