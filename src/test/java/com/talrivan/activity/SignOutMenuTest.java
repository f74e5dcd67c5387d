/*
 * Logs out from the members tab's options menu. A second member first sees peter1 online through
 * the server. The test selects menu item 8 and checks the confirmation text, then accepts. It
 * waits until the process is marked killed and the tab screen is finishing, and checks that the
 * server no longer lists peter1 as online.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Process;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;

/** Job 6 from the members tab's menu (MemberList.signout): asks, then logs out and ends the app. */
@RunWith(RobolectricTestRunner.class)
public class SignOutMenuTest {

	@Test
	public void menuLogoutAsksThenLogsOut() throws Exception {
		MultiPurposeTab tabs = Host.login("peter1", "secret1");
		Host.otherMember("quinn1");
		// The query runs as quinn1 and searches for peter1, so the reply shows peter1's online
		// status as others see it.
		String search = "action=getMemberList&username=quinn1&password=secret1&search=peter1";
		assertTrue(Host.otherApp(search).contains("<monlinestatus>Online"));
		// what Android reports while the app is in front
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(tabs, MultiPurposeTab.class);
		// Without this task list, the ActivityManager shadow does not report MultiPurposeTab as
		// the top activity.
		shadowOf((ActivityManager) tabs.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));

		// Tab 1 is the members tab, as TabScreenTest shows after a swipe.
		Init.tabHost.setCurrentTab(1);
		MemberList members = (MemberList) tabs.getLocalActivityManager().getCurrentActivity();
		// clickMenuItem returns false when no item with id 8 handled the click.
		assertTrue(shadowOf(members).clickMenuItem(8));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tabs.getString(R.string.logout_confirmation),
				((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Logout ends asynchronously, so this polls; ShadowProcess only records the kill and the
		// test JVM keeps running.
		assertTrue(Host.waitFor(() -> ShadowProcess.wasKilled(Process.myPid()), 30000));
		assertTrue(tabs.isFinishing());
		assertFalse(Host.otherApp(search).contains("<monlinestatus>Online"));
	}
}
