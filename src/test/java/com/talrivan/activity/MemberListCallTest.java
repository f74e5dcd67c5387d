/*
 * Makes caller1 and callee1 friends, registers callee1 for SIP and logs callee1 in, and installs
 * the SIP plugin package. It then taps callee1's photo three times under different server states:
 * callee1 blocking caller1, callee1 refusing all calls, and callee1 allowing all calls while the
 * caller has no credit. The first tap brings the data-usage alert, which is accepted before the
 * blocked toast comes. The last case expects a toast and a started BuyCallCredit activity.
 */
package com.talrivan.activity;

import static com.talrivan.activity.MemberListScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.talrivan.Host;
import com.talrivan.R;
import com.talrivan.controller.FriendController;

/** Job 23: tapping a video-call friend's photo calls through the SIP plugin; a callee who blocked the caller or the callee's privacy refuses it, and with no credit the app opens BuyCallCredit. */
@RunWith(RobolectricTestRunner.class)
public class MemberListCallTest {

	@Test
	public void callWithoutCreditLeadsToBuyCallCredit() throws Exception {
		Host.start();
		userWithPhoto("caller1");
		Host.otherMember("callee1");
		// The request and its approval make the two members friends on the server.
		Host.otherApp("action=addNewFriendRequest&username=caller1&password=secret1&fusername=callee1");
		Host.otherApp("action=sendFriendsReqsResponse&username=callee1&password=secret1&approve=caller1");
		Host.otherApp("action=regSIP&username=callee1&password=secret1");
		Host.otherApp("action=login&username=callee1&password=secret1");
		// the SIP plugin app is installed
		PackageInfo sip = new PackageInfo();
		sip.packageName = "com.droidmsgsip";
		// Only the package name is set, installed through Robolectric's shadow package manager.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(sip);
		MemberList members = openMembers("caller1");
		// The app must report callee1 as a friend before the test looks for callee1's row.
		assertTrue(Members.waitFor(() -> FriendController.isFriend("callee1"), 30000));
		// The same photo view is reused for all three taps, so the row must stay on screen.
		View photo = row(members.getListView(), "callee1").findViewById(R.id.userface);

		// callee1 has blocked the caller
		Host.otherApp("action=blockMember&username=callee1&password=secret1&fusername=caller1&block=true");
		photo.performClick();
		assertTrue(Members.waitFor(() -> members.getString(R.string.agree_data_usage).equals(alert()), 30000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Members.waitFor(() -> members.getString(R.string.call_blocked).equals(toast()), 30000));

		// unblocked, callee1 takes no calls for now
		Host.otherApp("action=blockMember&username=callee1&password=secret1&fusername=caller1&block=false");
		// With allowAll and friendsOnly both false, even a friend like caller1 is refused.
		Host.otherApp("action=saveCallRestriction&username=callee1&password=secret1&allowAll=false&friendsOnly=false");
		photo.performClick();
		assertTrue(Members.waitFor(() -> members.getString(R.string.call_privacy_error).equals(toast()), 30000));

		// now callee1 takes calls from everyone, but the caller has no credit
		Host.otherApp("action=saveCallRestriction&username=callee1&password=secret1&allowAll=true");
		photo.performClick();
		assertTrue(Members.waitFor(() -> members.getString(R.string.call_buy_credit_empty).equals(toast()), 30000));
		// A one-element array lets the lambda keep the matching intent across polls.
		Intent[] buy = new Intent[1];
		assertTrue(Members.waitFor(() -> {
			// getNextStartedActivity removes each intent it returns, so an intent is kept here
			// only when it targets BuyCallCredit, and other intents are passed over.
			Intent next = shadowOf(members).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(BuyCallCredit.class.getName())) {
				buy[0] = next;
			}
			return buy[0] != null;
		}, 30000));
		// The extra is compared as the string "true", not as a boolean.
		assertEquals("true", buy[0].getStringExtra(BuyCallCredit.IS_BUYCALLCREDIT));
	}
}
