package com.teltevik.service.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.service.TeltevikAlarmListener;
import com.teltevik.service.utils.TeltevikServiceUtils;

/**
 * Starts the periodic sync with the Teltevik server: an inexact repeating alarm, every
 * syncAlarmScheduleInterval, that wakes TeltevikAlarmListener (the first one right away).
 */
public class UpdateManager {

	public static void startUpdates(Context context) {
		Intent alarm = new Intent(context, TeltevikAlarmListener.class);
		alarm.setAction(TeltevikServiceUtils.ACTION_SYNC_WITH_SERVER);
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, alarm,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
				TeltevikPrivateConfig.getInstance().syncAlarmScheduleInterval, pending);
	}
}
