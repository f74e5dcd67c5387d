package com.teltevik.analytics.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.db.PayloadDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import backend.Backend;
import backend.TeltevikBackend;

@RunWith(RobolectricTestRunner.class)
public class TeltevikAnalyticsServiceTest {

	private Backend backend;

	@Before
	public void startBackend() throws Exception {
		backend = Backend.start(0);
		backend.setAsProxy();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	@Test
	public void queuedEventsReachTheServerOnFlush() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TeltevikAnalyticsService service = Robolectric.buildService(TeltevikAnalyticsService.class).create().get();
		UUID messageId = UUID.randomUUID();
		AnalyticsReporter.reportMessageSentEvent(messageId, "hello");
		// the host's part: each event the reporter starts the service with is handed to it
		assertTrue(waitFor(() -> {
			Intent started = shadowOf(app).getNextStartedService();
			if (started == null || !TeltevikAnalyticsService.class.getName().equals(started.getComponent().getClassName())) {
				return false;
			}
			service.onStartCommand(started, 0, 1);
			return started.getStringExtra(TeltevikAnalyticsService.SERIALIZED_EVENT_KEY).contains(messageId.toString());
		}));
		service.onStartCommand(new Intent(TeltevikAnalyticsService.ACTION_FLUSH), 0, 2);

		assertTrue(waitFor(() -> TeltevikBackend.ANALYTICS_BATCHES.stream().anyMatch(batch -> batch.contains(messageId.toString()))));
		assertTrue(waitFor(() -> PayloadDatabase.getInstance(app).getRowCount() == 0));
		service.onDestroy();
	}

	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
