package com.teltevik.analytics.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

/**
 * Like android.app.IntentService, handles the started intents one at a time on a worker thread, but
 * does not stop when its queue is empty: the subclass decides when to stopSelf().
 */
public abstract class ContinuosIntentService extends Service {

	private final String mName;
	private boolean mRedelivery;
	private HandlerThread mThread;
	private Handler mHandler;

	public ContinuosIntentService(String name) {
		mName = name;
	}

	public void setIntentRedelivery(boolean enabled) {
		mRedelivery = enabled;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mThread = new HandlerThread("ContinuosIntentService[" + mName + "]");
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onHandleIntent(intent);
			}
		});
		return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mThread.quit();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	protected abstract void onHandleIntent(Intent intent);
}
