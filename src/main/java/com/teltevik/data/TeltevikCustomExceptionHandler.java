package com.teltevik.data;

import com.teltevik.Log;
import com.teltevik.analytics.AnalyticsReporter;

/**
 * A wrapper for the android default exception handler. This enables us to report uncaught exception to
 * analytics in addition to just crashing the app
 * 
 * 
 */
class TeltevikCustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Holds the handler that was the default at construction. Errors are delegated to it, so the
	 * usual crash behaviour is kept.
	 */
	private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

	// constructor
	public TeltevikCustomExceptionHandler() {
		// get the default exception handler
		mDefaultUncaughtExceptionHandler = Thread
				.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread t, Throwable e) {
		Log.e(true, "UE", "Uncaught error!!", e);
		// Reporting is skipped when analytics is not initialized. The error is still passed on to
		// the default handler.
		if (AnalyticsReporter.isInitialized()) {

			AnalyticsReporter
					.reportError(TeltevikConfiguration.Verbosity.Error, "", "Uncaught Exception in thread: " + t.getName(), e, false, true);

		}
		mDefaultUncaughtExceptionHandler.uncaughtException(t, e);

	}

}
