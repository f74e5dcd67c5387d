package com.talrivan.teltevik;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.talrivan.Host;
import com.talrivan.R;
import com.talrivan.activity.Messaging;
import com.teltevik.analytics.service.TeltevikAnalyticsService;

import backend.TeltevikBackend;

/** Job 55: a chat message sent is reported to the analytics queue, which its flush clock sends to the server without the message's text and with the keywords version in use. */
@RunWith(RobolectricTestRunner.class)
public class TeltevikAnalyticsTest {

	@Test
	public void sentChatMessageReachesTheAnalyticsServerWithoutItsText() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Messaging chat = TeltevikChat.openChat("tvstat1", "tvstat2");
		TeltevikAnalyticsService service = Robolectric.buildService(TeltevikAnalyticsService.class).create().get();
		shadowOf(app).clearStartedServices();
		((EditText) chat.findViewById(R.id.message)).append("see you at noon");
		chat.findViewById(R.id.sendMessageButton).performClick();

		// the host's part: each event the app starts the analytics service with is handed to it
		boolean[] sent = { false };
		assertTrue(Host.waitFor(() -> {
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				if (TeltevikAnalyticsService.class.getName().equals(started.getComponent().getClassName())) {
					service.onStartCommand(started, 0, 1);
					sent[0] |= String.valueOf(started.getStringExtra(TeltevikAnalyticsService.SERIALIZED_EVENT_KEY)).contains("Sent Message");
				}
			}
			return sent[0];
		}, 30000));

		// the library's flush clock sends the queue to the server
		assertTrue(Host.waitFor(() -> TeltevikBackend.ANALYTICS_BATCHES.stream().anyMatch(batch -> batch.contains("Sent Message")), 40000));
		// it reports the keywords in use: the bundled 2.6, or the server's 2.7 once synced
		assertTrue(TeltevikBackend.ANALYTICS_BATCHES.stream().anyMatch(batch -> batch.matches("(?s).*\"keywordsVersion\":\"2\\.[67]\".*")));
		assertFalse(TeltevikBackend.ANALYTICS_BATCHES.stream().anyMatch(batch -> batch.contains("see you at noon")));
		service.onDestroy();
	}
}
