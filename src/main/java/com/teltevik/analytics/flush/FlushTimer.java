/*
 * Calls the given clock on a daemon Timer thread, 10 seconds after start and every 10 seconds
 * after that, until quit cancels the timer; start may be called again afterwards.
 */
package com.teltevik.analytics.flush;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the flush clock every FLUSH_INTERVAL_MILLIS until quit.
 */
public class FlushTimer {

	private static final long FLUSH_INTERVAL_MILLIS = 10000;

	private final Runnable mClock;
	private Timer mTimer;

	public FlushTimer(Runnable clock) {
		mClock = clock;
	}

	public synchronized void start() {
		mTimer = new Timer("TeltevikFlushTimer", true);
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mClock.run();
			}
		}, FLUSH_INTERVAL_MILLIS, FLUSH_INTERVAL_MILLIS);
	}

	public synchronized void quit() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
}
