package com.talrivan.util;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.activity.MemberList;
import com.talrivan.service.IMService;

public class DeviceUtil {
	private static final String TAG = "DeviceUtil";

	/**
	 * True when a Google account is set up on the device (push registration needs one).
	 */
	public static boolean deviceHasGoogleAccount() {
		try {
			return AccountManager.get(Init.instance).getAccountsByType("com.google").length > 0;
		} catch (Exception e) {
			Log.d(TAG, "deviceHasGoogleAccount: " + e);
			return false;
		}
	}

	/**
	 * True when Google Play services are installed and enabled.
	 */
	public static boolean isGooglePlayServiceAvailable() {
		try {
			return Init.instance.getPackageManager().getApplicationInfo("com.google.android.gms", 0).enabled;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Asks whether to leave the app; yes exits (log out, stop, close) as the menu's sign-out does.
	 */
	public static void exitAppConfirmation(final Activity activity) {
		new AlertDialog.Builder(activity, R.style.Theme_Sherlock_Dialog)
			.setMessage(activity.getString(R.string.logout_confirmation))
			.setCancelable(false)
			.setPositiveButton(activity.getString(R.string.YES), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					MemberList.exitNow(true, activity);
				}
			})
			.setNegativeButton(activity.getString(R.string.NO), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.show();
	}

	/**
	 * Stops the background service and removes the app's notifications.
	 */
	public static void stopApp() {
		Log.d(TAG, "stopApp");
		if (Init.notificationManager != null) {
			Init.notificationManager.cancelAll();
		}
		Init.instance.stopService(new Intent(Init.instance, IMService.class));
	}
}
