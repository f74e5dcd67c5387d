package com.talrivan.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.controller.MemberController;
import com.talrivan.model.MemberInfo;

/** What the user does on the members tab, for the tests of jobs 18-23 (one class per job: the app keeps its lists in statics). */
final class MemberListScreen {

	private MemberListScreen() {
	}

	/** Logs in, lets the tab screen preload the members and opens the members tab. */
	static MemberList openMembers(String me) throws Exception {
		MultiPurposeTab tabs = Host.login(me, "secret1");
		assertTrue(Members.waitFor(() -> MemberController.getMembersInfo() != null, 30000));
		Init.tabHost.setCurrentTab(1);
		MemberList members = (MemberList) tabs.getLocalActivityManager().getCurrentActivity();
		assertTrue(Members.waitFor(() -> members.getListView().findViewById(R.id.username) != null, 30000));
		return members;
	}

	/** The usernames the list's rows show, as the user sees them scrolling down. */
	static String shown(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.username);
			if (name != null) {
				sb.append(name.getText()).append(' ');
			}
		}
		return sb.toString();
	}

	/** The text of the last toast the app showed (its own toast layout). */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		TextView text = t == null || t.getView() == null ? null : (TextView) t.getView().findViewById(R.id.text);
		return text == null ? "" : text.getText().toString();
	}

	/** The message of the last alert dialog. */
	static String alert() {
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		TextView text = a == null ? null : (TextView) a.findViewById(android.R.id.message);
		return text == null ? "" : text.getText().toString();
	}

	/** Waits for a new dialog that holds the view id. */
	static Dialog dialogWith(Dialog before, int id) throws InterruptedException {
		assertTrue(Members.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(id) != null, 30000));
		return ShadowDialog.getLatestDialog();
	}

	/** Touches the search icon and waits for the search dialog. */
	static Dialog openSearch(MemberList members) throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		members.findViewById(R.id.imageView1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Dialog search = dialogWith(before, R.id.search_friend_ok_button);
		// the spinners report their first selections (and set each other) once the dialog is laid out
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
		return search;
	}

	/** The row on screen that shows the member; the list is scrolled to it when it is further down. */
	static View row(ListView list, String name) {
		for (int p = 0; p < list.getCount(); p++) {
			Object member = list.getItemAtPosition(p);
			if (member instanceof MemberInfo && name.equals(((MemberInfo) member).musername)
					&& (p < list.getFirstVisiblePosition() || p > list.getLastVisiblePosition())) {
				list.setSelection(p);
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			}
		}
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView username = (TextView) list.getChildAt(i).findViewById(R.id.username);
			if (username != null && name.equals(username.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(name + " is not on screen");
	}

	/** Long-presses the member's row, then picks the item of the member menu it opens; returns the name the menu shows. */
	static String memberMenu(MemberList members, String name, int item) {
		ListView list = members.getListView();
		View row = row(list, name);
		list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
		String shown = ((TextView) members.findViewById(R.id.hiddenTextView)).getText().toString();
		members.onContextItemSelected(new RoboMenuItem(item));
		return shown;
	}

	/** A member that logs in from another app just now, so the list shows it first (online, last seen). */
	static void onlineMember(String name) throws Exception {
		Host.otherMember(name);
		Host.otherApp("action=login&username=" + name + "&password=secret1");
	}

	/** A user with a header photo (the app lets only members with a photo search and add friends). */
	static void userWithPhoto(String name) throws Exception {
		Host.otherMember(name);
		Members.uploadHeaders(name, 1);
	}

	/** Members a man's default search (straight, 21 to 35 years) finds: women born in 2000. */
	static void youngWoman(String name) throws Exception {
		Host.otherApp("action=signUpUser&username=" + name + "&password=secret1&email=" + name + "@mail.example&sex=Female"
				+ "&birthDay=1&birthMonth=1&birthYear=2000&country=USA");
	}

	/** How many of the shown names start with prefix. */
	static int count(String shown, String prefix) {
		int n = 0;
		for (String name : shown.split(" ")) {
			n += name.startsWith(prefix) ? 1 : 0;
		}
		return n;
	}
}
