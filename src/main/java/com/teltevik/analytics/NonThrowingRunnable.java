package com.teltevik.analytics;

import com.teltevik.Log;

/**
 * A Runnable whose work (innerRun) never throws out of run(): a failure is logged, and reported to
 * analytics unless the runnable is part of the reporting itself (doNotReport), which would loop.
 */
public abstract class NonThrowingRunnable implements Runnable {

	private final String mTag;
	private final String mName;
	private final String mDetails;
	private final boolean mDoNotReport;

	public NonThrowingRunnable(String tag, String name, String details) {
		this(tag, name, details, false);
	}

	public NonThrowingRunnable(String tag, String name, String details, boolean doNotReport) {
		mTag = tag;
		mName = name;
		mDetails = details;
		mDoNotReport = doNotReport;
	}

	public abstract void innerRun();

	@Override
	public final void run() {
		try {
			innerRun();
		} catch (Throwable ex) {
			Log.e(!mDoNotReport, mTag, "Caught exception in " + mName + ". " + mDetails, ex);
		}
	}
}
