/*
 * Presses Back on the friends tab, which is current right after login. The test checks the
 * confirmation text and accepts. It then waits for the process kill and expects the tab screen
 * finishing, the service no longer authenticated and the user gone from the server's online list
 * as seen by another member.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;

/** Job 6: Back on the friends tab asks to exit; yes logs out at the server, closes the screens, stops the service and ends the app. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

	@Test
	public void backThenYesLogsOutAndExits() throws Exception {
		MultiPurposeTab tabs = Host.login("kevin1", "secret1");
		Host.otherMember("lena01");
		String search = "action=getMemberList&username=lena01&password=secret1&search=kevin1";
		assertTrue(Host.otherApp(search).contains("<monlinestatus>Online"));

		// Right after login the friends tab is current, so the current activity is a FriendList.
		FriendList friends = (FriendList) tabs.getLocalActivityManager().getCurrentActivity();
		// onKeyDown is called directly on the tab's activity, with a single ACTION_DOWN event.
		friends.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tabs.getString(R.string.logout_confirmation),
				((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertTrue(Host.waitFor(() -> ShadowProcess.wasKilled(Process.myPid()), 30000));
		assertTrue(tabs.isFinishing());
		// Init.imService can still be read because ShadowProcess only records the kill and the
		// objects stay alive.
		assertFalse(Init.imService.isUserAuthenticated());
		// The same search as before the logout now lacks the online status.
		assertFalse(Host.otherApp(search).contains("<monlinestatus>Online"));
	}
}
