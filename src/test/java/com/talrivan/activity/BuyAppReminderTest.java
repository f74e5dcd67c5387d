package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;

/** The "Buy App" reminder: with ads on, the service's timer has the members tab offer the ads-free app; nothing is bought. */
@RunWith(RobolectricTestRunner.class)
public class BuyAppReminderTest {

	@Test
	public void membersTabRemindsToBuyTheApp() throws Exception {
		Host.start();
		Host.otherMember("buyapp02");
		MemberList members = MemberListScreen.openMembers("buyapp01");
		// no reminder was shown yet, so the service's next round (every 30 s) finds it due
		assertTrue(Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> MemberList.BUYAPP.equals(i.getAction())), 45000));

		// the user comes back to the members tab (Android pauses and resumes the tab's screen)
		Instrumentation host = new Instrumentation();
		host.callActivityOnPause(members);
		host.callActivityOnResume(members);
		assertTrue(Host.waitFor(() -> MemberListScreen.alert().startsWith(members.getString(R.string.buy_app)), 30000));

		// upgrading leads to the store's page of the ads-free app; the ads stay on
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent[] store = new Intent[1];
		assertTrue(Host.waitFor(() -> {
			for (Intent i; (i = shadowOf(members).getNextStartedActivity()) != null;) {
				if (Intent.ACTION_VIEW.equals(i.getAction())) store[0] = i;
			}
			return store[0] != null;
		}, 30000));
		assertEquals("market://details?id=com.droidmsgnoads", store[0].getDataString());
		assertFalse(Init.noAds);
	}
}
