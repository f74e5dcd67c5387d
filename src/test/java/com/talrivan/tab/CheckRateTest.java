package com.talrivan.tab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.activity.MultiPurposeTab;
import com.talrivan.receiver.BackgroundReceiver;
import com.talrivan.service.IMService;

/** Settings (job 43): the check rate is the repeat time of the background checks, at once and after a restart. */
@RunWith(RobolectricTestRunner.class)
public class CheckRateTest {

	/** The repeat time of the alarm that wakes BackgroundReceiver for the periodic checks. */
	static long checkRate() {
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			Intent i = shadowOf(alarm.operation).getSavedIntent();
			if (i.getComponent() != null && i.getComponent().getClassName().equals(BackgroundReceiver.class.getName())
					&& i.getStringExtra("meditationReminder") == null) {
				return alarm.getIntervalMs();
			}
		}
		return 0;
	}

	@Test
	public void checkRateMovesTheAlarmAndStaysAfterARestart() throws Exception {
		MultiPurposeTab tabs = Host.login("rateuser1", "secret1");
		assertEquals(30 * 60 * 1000, checkRate());
		PreferencesTest.choose(PreferencesTest.open(tabs), "updateRate", "0");
		assertEquals(15 * 60 * 1000, checkRate());

		// the app ends; the next start is a new process, whose statics start afresh
		Init.imService.stopService();
		Init.imService = null;
		Init.mConnection = null;
		IMService.ALARM_PERIOD = 30 * 60 * 1000;
		Host.login("rateuser1", "secret1");
		assertEquals(15 * 60 * 1000, checkRate());
	}
}
