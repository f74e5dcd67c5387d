package com.teltevik.analytics;

/**
 * A destination for error reports (for example BugsnagReporter).
 */
public interface Reporter {

	void notify(String tag, String message, Throwable e);
}
