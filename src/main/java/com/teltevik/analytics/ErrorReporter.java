package com.teltevik.analytics;

/**
 * Holds the error reporter set at init and forwards errors to it. Nothing is sent before one is set.
 */
public class ErrorReporter {

	private static volatile Reporter sReporter;

	public static void setReporter(Reporter reporter) {
		sReporter = reporter;
	}

	public static void notify(String tag, String msg, Throwable ex) {
		Reporter reporter = sReporter;
		if (reporter != null) {
			reporter.notify(tag, msg, ex);
		}
	}
}
