/*
 * Logs a member in with one friend, then clears the active network in the shadowed
 * ConnectivityManager so the app sees no connection from then on. Blocking the friend from the
 * context menu must raise an alert with the not-connected text while the server's list still reads
 * fisblocked 2. Confirming the status dialog must hide it, raise the same alert, and bring the
 * same dialog back once the alert is accepted, with the custom message never reaching the friend's
 * server list.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;

/** Without a network, blocking a friend and changing the status send nothing and say so; the status dialog comes back. */
@RunWith(RobolectricTestRunner.class)
public class FriendsOfflineTest {

	static String message(AlertDialog alert) {
		return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void offlineBlockAndStatusChangeAreRefusedWithANotice() throws Exception {
		Host.start();
		Friends.befriend("offusr01", "offfrn01");
		MultiPurposeTab tabs = Host.login("offusr01", "secret1");
		FriendList friends = Friends.shown(tabs, 1);
		// Done only after the friend list is shown, so login and the first load still reach the
		// server.
		shadowOf((ConnectivityManager) Init.instance.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String offline = friends.getString(R.string.not_connected_to_network);

		// Cleared so the wait below can only be satisfied by an alert that the block action
		// raised.
		ShadowAlertDialog.reset();
		Friends.contextMenu(friends, "offfrn01", 0);
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
		assertEquals(offline, message(ShadowAlertDialog.getLatestAlertDialog()));
		// The test takes this unchanged value as the sign that no block request was sent.
		assertTrue(Friends.serverList("offusr01").contains("<fisblocked>2</fisblocked>"));

		ShadowAlertDialog.reset();
		Dialog status = OnlineStatusTest.openStatus(friends);
		((EditText) status.findViewById(R.id.custom_msg)).setText("Not sent");
		status.findViewById(R.id.online_status_ok_button).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(offline, message(alert));
		assertTrue(!status.isShowing());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The identity check (==) requires the very same dialog to be shown again, not a new one.
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() == status && status.isShowing(), 30000));
		assertTrue(!Friends.serverList("offfrn01").contains("Not sent"));
	}
}
