/*
 * Keeps the process-wide session id, the context and the helper objects in static fields that
 * every call shares. Each reporting method checks any required ids, replaces null property or
 * trait bags with empty ones, and attaches a context holding the config data and session id. It
 * then queues the payload and raises the matching statistics counter. startNewSession replaces the
 * session id, and later payloads pick up the new one because the context is built anew on each
 * call.
 */
package com.teltevik.analytics;

import android.content.Context;
import android.content.Intent;

import com.teltevik.analytics.db.JsonPayloadSerializer;
import com.teltevik.analytics.info.Config;
import com.teltevik.analytics.models.Alias;
import com.teltevik.analytics.models.BasePayload;
import com.teltevik.analytics.models.EventProperties;
import com.teltevik.analytics.models.Identify;
import com.teltevik.analytics.models.Log;
import com.teltevik.analytics.models.Screen;
import com.teltevik.analytics.models.Timing;
import com.teltevik.analytics.models.Track;
import com.teltevik.analytics.models.Traits;
import com.teltevik.analytics.service.TeltevikAnalyticsService;
import com.teltevik.analytics.stats.AnalyticsStatistics;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPrivateConfig;

import java.util.Calendar;
import java.util.UUID;

/**
 * Static entry point: each call builds a payload stamped with the global context, serializes it to
 * JSON and hands it to TeltevikAnalyticsService through an intent. Every reporting method needs
 * initialize() first, because the evaluator, serializer and statistics are null until then.
 */
public class TeltevikAnalyticsReporter {

	/**
	 * Guards initialize, so a second call keeps the first context and the first statistics object.
	 */
	private static boolean initialized;
	/**
	 * Null until startNewSession runs with analytics enabled; from then on, payloads carry it
	 * under the key "sessionId".
	 */
	private static String sessionId;
	private static Context sContext;

	private static DynamicPropertiesEvaluator dynamicPropertiesEvaluator;
	private static AnalyticsStatistics statistics;
	private static JsonPayloadSerializer serializer;

	public static AnalyticsStatistics getStatistics() {
		return statistics;
	}

	static void initialize(final Context context) {
		if (!initialized) {
			sContext = context;
			statistics = new AnalyticsStatistics();
			serializer = new JsonPayloadSerializer();

			// Builds a new context on every call and reads sessionId each time, so a replaced id
			// shows up in later payloads.
			dynamicPropertiesEvaluator = new DynamicPropertiesEvaluator() {

				@Override
				public com.teltevik.analytics.models.Context getGlobalDynamicProperties() {
					com.teltevik.analytics.models.Context result = new com.teltevik.analytics.models.Context();

					result.put(Config.getKey(), Config.get(context));
					result.put("sessionId", sessionId);
					return result;
				}
			};

			// Set before startNewSession runs; if analytics is disabled, sessionId stays null and
			// payloads carry a null session.
			initialized = true;
			startNewSession();
		}
	}

	static void identify(String userId, Traits traits, Calendar timestamp) {
		// Checked first, so a null or empty id raises IllegalArgumentException even before
		// initialize has run.
		if (userId == null || userId.length() == 0) {
			throw new IllegalArgumentException("analytics-android #identify must be initialized with a valid user id.");
		}

		com.teltevik.analytics.models.Context context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
		if (traits == null) {
			traits = new Traits();
		}
		BasePayload payload = new Identify(userId, traits, timestamp, context);
		enqueue(payload);
		// The counter is raised only after enqueue returns without throwing.
		statistics.updateIdentifies(1);
	}

	static void track(EventProperties properties, Calendar timestamp) {
		com.teltevik.analytics.models.Context context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
		if (properties == null) {
			properties = new EventProperties();
		}

		BasePayload payload = new Track(properties, timestamp, context);
		enqueue(payload);
		statistics.updateTracks(1);
	}

	/**
	 * Shares the track counter with track and trackError, so the statistics do not count logs
	 * apart from tracks.
	 */
	static void trackLog(EventProperties properties, Calendar timestamp) {
		com.teltevik.analytics.models.Context context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
		if (properties == null) {
			properties = new EventProperties();
		}

		BasePayload payload = new Log(properties, timestamp, context);
		enqueue(payload);
		statistics.updateTracks(1);
	}

	static void trackError(TeltevikConfiguration.Verbosity severity, EventProperties properties, Calendar timestamp) {
		com.teltevik.analytics.models.Context context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
		if (properties == null) {
			properties = new EventProperties();
		}

		// The severity is sent as the enum's toString text.
		BasePayload payload = new com.teltevik.analytics.models.Error(severity.toString(), properties, timestamp, context);
		enqueue(payload);
		statistics.updateTracks(1);
	}

	static void screen(String screenName, EventProperties properties, Calendar timestamp) {
		if (screenName == null || screenName.length() == 0) {
			throw new IllegalArgumentException("analytics-android #screen must be initialized with a valid screen name.");
		}

		com.teltevik.analytics.models.Context context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
		if (properties == null) {
			properties = new EventProperties();
		}
		BasePayload payload = new Screen(screenName, properties, timestamp, context);
		enqueue(payload);
		statistics.updateScreens(1);
	}

	static void timing(long measuredTime, EventProperties properties, Calendar timestamp) {
		com.teltevik.analytics.models.Context context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();

		if (properties == null) {
			properties = new EventProperties();
		}

		BasePayload payload = new Timing(measuredTime, properties, timestamp, context);
		enqueue(payload);
		statistics.updateTiming(1);
	}

	static void alias(String from, String to, Calendar timestamp) {
		if (from == null || from.length() == 0) {
			throw new IllegalArgumentException("analytics-android #alias must be initialized with a valid from id.");
		}

		// Both ids must be non-empty; a failure on either one throws before any payload is built.
		if (to == null || to.length() == 0) {
			throw new IllegalArgumentException("analytics-android #alias must be initialized with a valid to id.");
		}

		com.teltevik.analytics.models.Context context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
		BasePayload payload = new Alias(from, to, timestamp, context);
		enqueue(payload);
		statistics.updateAlias(1);
	}

	static boolean isInitialized() {
		return initialized;
	}

	static void startNewSession() {
		// When analytics is disabled, the previous session id is kept, not cleared.
		if (!TeltevikPrivateConfig.getInstance().isAnalyticsDisabled()) {
			sessionId = UUID.randomUUID().toString();
		}
	}

	private static void enqueue(BasePayload basePayload) {
		// Serialization runs on the caller's thread; only the JSON string is passed to the
		// service.
		String payload = serializer.serialize(basePayload);
		Intent intent = new Intent(sContext, TeltevikAnalyticsService.class);
		// The action and the extra key are plain strings, so the receiving service has to be kept
		// in step with them.
		intent.setAction("Enqueue");
		intent.putExtra("event", payload);
		// startService only delivers the intent, so this method returns before the payload is
		// stored.
		sContext.startService(intent);
	}

	private static String getSessionId() {
		return sessionId;
	}
}
