/*
 * Turns the meditation reminder on in its settings dialog, then finds among the scheduled alarms
 * the PendingIntent whose saved intent has meditationReminder "true". Firing it by hand must post
 * a notification, looked up by the hashCode of a string built from the user name, whose content
 * text is time_to_meditate.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import com.talrivan.Host;
import com.talrivan.R;
import com.talrivan.service.IMService;
import com.talrivan.tab.Preferences;
import com.talrivan.tab.PreferencesTest;

/** Meditation mode (job 45): the daily reminder set in the settings rings at its time. */
@RunWith(RobolectricTestRunner.class)
public class MeditationReminderTest {

	@Test
	public void reminderSetInSettingsRingsAtItsTime() throws Exception {
		// Set before login so the app starts in meditation mode.
		IMService.isMeditation = true;
		MultiPurposeTab tabs = Host.login("meditator2", "secret1");
		Preferences settings = PreferencesTest.open(tabs);
		PreferencesTest.click(settings, "meditation_reminder");
		Dialog picker = ShadowDialog.getLatestDialog();
		((CheckBox) picker.findViewById(R.id.checkBox1)).setChecked(true);
		picker.findViewById(R.id.okBtn).performClick();

		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		PendingIntent reminder = null;
		// All scheduled alarms are scanned because others may exist; the last matching one is
		// kept.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if ("true".equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("meditationReminder"))) {
				reminder = alarm.operation;
			}
		}
		assertNotNull(reminder);
		// send() delivers the intent now instead of waiting for the alarm's time.
		reminder.send();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is an int, so the user-specific string's hashCode serves as the key.
		assertTrue(Host.waitFor(() -> shadowOf(nm).getNotification(("meditator2_meditation_reminder").hashCode()) != null, 30000));
		Notification n = shadowOf(nm).getNotification(("meditator2_meditation_reminder").hashCode());
		assertEquals(tabs.getString(R.string.time_to_meditate), shadowOf(n).getContentText().toString());
	}
}
