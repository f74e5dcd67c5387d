/*
 * Checks two background behaviours: a new email raises a notification, and a low battery cancels
 * the periodic alarm that wakes BackgroundReceiver. The test waits for the inbox to load after
 * login, sends a mail from another member and waits for the notification under the expected id. It
 * then posts a sticky battery broadcast and fires the alarm's PendingIntent by hand. The checks
 * helper finds that alarm among all scheduled ones, and the test expects it to be gone afterwards.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.controller.EmailController;
import com.talrivan.receiver.BackgroundReceiver;

/** Background (job 49): a new email notifies, a low battery stops the periodic checks. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	/** The periodic alarm that wakes BackgroundReceiver for its checks, or null. */
	static PendingIntent checks(AlarmManager alarms) {
		// Returns the first matching alarm, or null once the list is exhausted.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			Intent i = shadowOf(alarm.operation).getSavedIntent();
			// Intents without an explicit component are skipped. The missing "meditationReminder"
			// extra tells the periodic check apart from reminder alarms aimed at the same
			// receiver.
			if (i.getComponent() != null && i.getComponent().getClassName().equals(BackgroundReceiver.class.getName())
					&& i.getStringExtra("meditationReminder") == null) {
				return alarm.operation;
			}
		}
		return null;
	}

	@Test
	public void newEmailNotifiesLowBatteryStopsTheChecks() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MultiPurposeTab tabs = Host.login("bguser1", "secret1");
		tabs.getTabHost().setCurrentTab(3);
		tabs.getTabHost().setCurrentTab(0);
		// the inbox comes from the tab screen's timer (MultiPurposeTabTask): its email check follows the
		// member-list checks, 5 s apart and three for an empty list, so about 15 s (real time) after login
		assertTrue(Host.waitFor(() -> EmailController.getEmailInfo() != null, 40000));
		Host.otherMember("bgsender1");
		EmailScreens.uploadHeader("bgsender1");
		EmailScreens.mail("bgsender1", "bguser1", "Hello", "Hi");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The test expects the notification id to be the hash of the user name followed by "99".
		int id = ("bguser1" + "99").hashCode();
		assertTrue(Host.waitFor(() -> shadowOf(nm).getNotification(id) != null, 30000));
		Notification mail = shadowOf(nm).getNotification(id);
		assertEquals(app.getString(R.string.new_email_exist), shadowOf(mail).getContentText().toString());

		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Taken before the battery changes, because afterwards checks returns null.
		PendingIntent checks = checks(alarms);
		assertNotNull(checks);
		// Sticky, so anything that reads the battery state later still gets it. Level 3 of scale
		// 100 is 3 percent, with the health reported as good.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_HEALTH,
				BatteryManager.BATTERY_HEALTH_GOOD).putExtra("level", 3).putExtra("scale", 100));
		// Fires the alarm's PendingIntent directly, as if the alarm had gone off.
		checks.send();
		assertTrue(Host.waitFor(() -> Init.isBatteryLow, 30000));
		// Null here means the periodic alarm was cancelled.
		assertNull(checks(alarms));
	}
}
