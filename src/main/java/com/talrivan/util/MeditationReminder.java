/*
 * Fires a pending meditation reminder only while Init's scheduled flag is set. It stops the alarm,
 * clears notifications, vibrates unless silent mode is on, and plays a sound. It then posts a
 * notification that opens Login with a clearNotif extra, clears the flag and restarts the alarm.
 */
package com.talrivan.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.activity.Login;
import com.talrivan.service.IMService;

public class MeditationReminder {
	public static void run(String username, Context ctx) {
		if (Init.meditationReminderScheduled) {
			Init.imService.stopAlarmMeditation();
			Init.notificationManager.cancelAll();
			// Silent mode is stored per user under silentMode_ plus the username or email, as the
			// text "true" or "false", defaulting to false.
			if (!Boolean.valueOf((IMService.settings.getString("silentMode_" + IMService.usernameOrEmail, "false")))) {
				Init.vibrateHelperSE.exe(new Init.VibrateHelperSerialExecutor.Params(-1, "vibrate"));
			}
			Init.soundHelperSE.exe(new Init.SoundHelperSerialExecutor.Params(1, "playSound", false, true));
			Intent i = new Intent(Init.instance, Login.class);
			i.setAction(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("clearNotif", "true");

			PendingIntent contentIntent = PendingIntent.getActivity(Init.instance, 0, i, 0);
			Init.notification.setLatestEventInfo(Init.instance, ctx.getString(R.string.new_meditation_reminder), ctx.getText(R.string.time_to_meditate), contentIntent);
			// The id is the hash of the username plus a fixed suffix, so each user's new reminder
			// replaces the previous one.
			IMService.mNM.notify((username + "_meditation_reminder").hashCode(), Init.notification);

			Init.meditationReminderScheduled = false;

			Init.imService.startAlarmMeditation();
		}
	}
}
