/*
 * Drives the app's full start through Host.start and waits for the bundled keywords, version 2.6,
 * to be in use. It then finds the sync alarm among those the shadow AlarmManager holds and fires
 * it. Robolectric only records service starts, so the test creates and starts the
 * TeltevikIntentService that the alarm launched. Last, it polls the sync checker until keywords
 * 2.7 and private config 1.1 are in use. Each wait needs the state the one before it sets up, so
 * the order matters.
 */
package com.talrivan.teltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import com.talrivan.Host;
import com.teltevik.data.TeltevikBackendSyncChecker;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.service.TeltevikIntentService;
import com.teltevik.service.utils.TeltevikServiceUtils;

/** Job 50: the app's start sets the sync alarm; when it goes off, the server's newer config and keywords are fetched and put in use. */
@RunWith(RobolectricTestRunner.class)
public class TeltevikSyncTest {

	@Test
	public void syncAlarmSetAtTheStartBringsTheServersNewerKeywordsIntoUse() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.start();
		// The parser stays empty until the bundled files are parsed, and 2.6 is the version the
		// sync must later replace.
		assertTrue(Host.waitFor(() -> !TeltevikPhraseReplacementData.getDataParser().isEmpty(), 30000));
		assertEquals("2.6", TeltevikPhraseReplacementData.getDataParser().getKeywordsVersion());

		// Android fires the alarm that Init's Teltevik.init set, and runs the service its receiver starts
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Alarms set with a listener have a null operation, so the filter checks it before reading
		// the saved intent.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().stream()
				.filter(a -> a.operation != null && TeltevikServiceUtils.ACTION_SYNC_WITH_SERVER.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				.findFirst().orElse(null);
		assertNotNull(alarm);
		// Clearing the record here means any service start found below comes from this alarm, not
		// from the app's start.
		shadowOf(app).clearStartedServices();
		alarm.operation.send();
		// A one-element array lets the lambda hand out the matching intent, since a captured local
		// must be effectively final.
		Intent[] sync = { null };
		assertTrue(Host.waitFor(() -> {
			// getNextStartedService removes each intent it returns, so starts of other services
			// are skipped and dropped.
			Intent started = shadowOf(app).getNextStartedService();
			if (started != null && TeltevikIntentService.class.getName().equals(started.getComponent().getClassName())) {
				sync[0] = started;
			}
			return sync[0] != null;
		}, 30000));
		// This runs onStartCommand with the captured intent, which the send above does not do
		// under Robolectric.
		Robolectric.buildService(TeltevikIntentService.class, sync[0]).create().startCommand(0, 1);

		// the sync thread's next pass chooses the newest files
		assertTrue(Host.waitFor(() -> {
			// Parsing on each poll keeps the check independent of when the sync thread's own pass
			// comes round.
			TeltevikBackendSyncChecker.parseConfingAndKeywordsIfNecessary(app, false, false);
			return "2.7".equals(TeltevikPhraseReplacementData.getDataParser().getKeywordsVersion());
		}, 30000));
		assertEquals("1.1", TeltevikPrivateConfig.getInstance().version);
	}
}
