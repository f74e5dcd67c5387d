/*
 * Wraps one static Google Analytics tracker and filters timing, screen and event reports. Each
 * filter compares the ordinal of a configured verbosity threshold with the ordinal of the call's
 * level. forceInit builds the tracker from TeltevikPrivateConfig, starts a session, sets custom
 * dimensions for the library and app versions, and dispatches; onConfigChange runs it again. The
 * send methods use sGaTracker directly, so forceInit must run before them, and isInitialized
 * reports whether it has.
 */
package com.teltevik.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import teltevik.com.google.analytics.tracking.android.GAServiceManager;
import teltevik.com.google.analytics.tracking.android.GoogleAnalytics;
import teltevik.com.google.analytics.tracking.android.Tracker;

import com.teltevik.Log;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPrivateConfig;

import java.util.Locale;

/**
 * This class is responsible for integration with Google Analytics.
 */
public class GoogleAnalyticsReporter {
    private static final String TAG = "TeltevikGoogleAnalyticsReporter";

	/**
	 * Null until forceInit runs, and replaced on every forceInit, so a new analytics id takes
	 * effect.
	 */
	private static Tracker sGaTracker = null;

	/**
	 * Sends only when the threshold ordinal is at or below the call's ordinal. For example, with a
	 * threshold ordinal of 1, a call at ordinal 2 sends and a call at ordinal 0 is dropped.
	 */
	static void ReportTiming(TeltevikConfiguration.Verbosity verbosity, long measuredTime, String category,
					  String name, String labelValueString) {
		if (TeltevikPrivateConfig.getInstance().gaTimingEventsVerbosity.ordinal() <= verbosity.ordinal())
			sGaTracker.sendTiming(category, measuredTime, name, labelValueString);
	}

	static void reportView(String name) {
		// Screen views are always rated Info, so they pass only when the screen threshold ordinal
		// is at most Info's.
		TeltevikConfiguration.Verbosity verbosity = TeltevikConfiguration.Verbosity.Info;
		if (TeltevikPrivateConfig.getInstance().gaScreenEventsVerbosity.ordinal() <= verbosity.ordinal())
			sGaTracker.sendView(name);
	}

	static void reportNewSession() {
		// Dispatches the hits already queued before the session-start flag is set on the tracker.
		if (!TeltevikPrivateConfig.getInstance().isGoogleAnalyticsDisabled()) {
			dispatchGaEvents();
			sGaTracker.setStartSession(true);
		}
	}

	/**
	 * Exceptions have no threshold of their own; they are checked against the general event
	 * threshold at the fixed Error level.
	 */
	static void reportException(String shortReplacedStack, Boolean b) {
		if (TeltevikPrivateConfig.getInstance().googleAnalyticsEventsVerbosity.ordinal()
				<= TeltevikConfiguration.Verbosity.Error.ordinal())
			sGaTracker.sendException(shortReplacedStack, b);

	}

	public static void reportEvent(TeltevikConfiguration.Verbosity verbosity, String category, String action, String label, long value) {
		if (TeltevikPrivateConfig.getInstance().googleAnalyticsEventsVerbosity.ordinal() <= verbosity.ordinal())
			sGaTracker.sendEvent(category, action, label, value);
	}

	static void dispatchGaEvents() {
		if (!TeltevikPrivateConfig.getInstance().isGoogleAnalyticsDisabled())
			GAServiceManager.getInstance().dispatch();
	}

	public static void forceInit(Context context) {
		String googleAnalyticsId = TeltevikPrivateConfig.getInstance().googleAnalyticsId;
        Log.i(TAG, "Calling init of GoogleAnalyticsReporter. New google analytics id is: " + googleAnalyticsId);

		GoogleAnalytics googleAnalyticsInstance = GoogleAnalytics.getInstance(context);
		GAServiceManager.getInstance().setDispatchPeriod(TeltevikPrivateConfig.getInstance().gaDispatchPeriod);
		googleAnalyticsInstance.setDebug(TeltevikPrivateConfig.getInstance().gaDebug);

		sGaTracker = googleAnalyticsInstance.getTracker(googleAnalyticsId);

		// Sets the application version
		PackageManager packageManager = context.getPackageManager();


		// Stays null if the lookup throws; the version fallbacks below handle that case.
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(true, TAG, "Could not get package name", e);
		}

		// Dispatches earlier queued hits before the dimensions below are set.
		reportNewSession();

		// Without package info, the version code falls back to 0 and the name to "Unknown". For
		// example, version name 1.4 with code 12 gives dimension 1 the value "2.2.32X1.4X12".
		int versionCode = packageInfo == null ? 0 : packageInfo.versionCode;
		String versionName = packageInfo == null ? "Unknown" : packageInfo.versionName;
		// Locale.US keeps the %d output in ASCII digits whatever the device locale is.
		reportCustomDimention(1, String.format(Locale.US, "%sX%sX%d", "2.2.32", versionName, versionCode));
		reportCustomDimention(2, String.format(Locale.US, "%s", "2.2.32"));
		reportCustomDimention(3, String.format(Locale.US, "%d", versionCode));

		reportCustomDimention(6, TeltevikPrivateConfig.getInstance().version + "x" + TeltevikPrivateConfig.getInstance().versionName);
		reportCustomDimention(7, TeltevikPrivateConfig.getInstance().appId);

		// Will cause us to dispatch the first new session event.
		GoogleAnalyticsReporter.dispatchGaEvents();
	}

    /**
     * Ignores the config argument; forceInit reads TeltevikPrivateConfig.getInstance() again and
     * builds a new tracker.
     */
    public static void onConfigChange(final TeltevikPrivateConfig config, Context context) {
		forceInit(context);
	}

	static boolean isInitialized() {
		return sGaTracker != null;
	}

	public static void reportCustomDimention(int index, String value) {
		// Skipped when Google Analytics is disabled in the private config.
		if (!TeltevikPrivateConfig.getInstance().isGoogleAnalyticsDisabled())
			sGaTracker.setCustomDimension(index, value);
	}

}
