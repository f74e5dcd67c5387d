package com.teltevik.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.service.utils.TeltevikServiceUtils;

/**
 * Receives the periodic sync alarm set by UpdateManager, and starts TeltevikIntentService to sync
 * the config and keywords with the server when a sync is due (or forced).
 */
public class TeltevikAlarmListener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		sendWakefulWork(context, false);
	}

	public void sendWakefulWork(Context context, boolean force) {
		if (force || TeltevikServiceUtils.shouldPerformSync(context)) {
			AnalyticsReporter.reportRequestBackendSync(System.currentTimeMillis() - TeltevikServiceUtils.getLastSuccessfulUpdate(context));
			Intent sync = new Intent(context, TeltevikIntentService.class);
			sync.setAction(TeltevikServiceUtils.ACTION_SYNC_WITH_SERVER);
			// A wake lock keeps the device awake until the service has synced.
			WakefulBroadcastReceiver.startWakefulService(context, sync);
		}
	}
}
