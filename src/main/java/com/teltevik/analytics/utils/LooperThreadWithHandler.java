package com.teltevik.analytics.utils;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A thread with its own looper, and a handler to post work to it once it is started.
 */
public class LooperThreadWithHandler extends HandlerThread {

	private Handler mHandler;

	public LooperThreadWithHandler(String name) {
		super(name);
	}

	/** Waits until the thread's looper is ready. */
	public synchronized Handler handler() {
		if (mHandler == null) {
			mHandler = new Handler(getLooper());
		}
		return mHandler;
	}
}
