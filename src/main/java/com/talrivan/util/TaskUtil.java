/*
 * Reads the foreground task's top activity through ActivityManager and returns its class or
 * package name, or an empty string if the lookup throws. getCurrentClass also counts sightings of
 * one outgoing-call chooser activity in the shared Init.callChooserShownCnt; isCallChooserHang
 * resets the count and broadcasts a restart action once enough sightings have built up.
 * isPaidAppInstalled reports whether a fixed package name is known to PackageManager.
 */
package com.talrivan.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.talrivan.Init;
import com.talrivan.Log;

import java.util.List;

public class TaskUtil {

	private static final String TAG = "TaskUtil";
	
	private static final String PAID_APP_PACKAGE_NAME = "com.droidmsgnoads";
	
	
	public static String getCurrentClass(Context ctx) {
		
		String className = "";
		
		try {
	        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
	        // With a limit of 1, at most the most recent task is returned; an empty list makes
	        // get(0) throw, which the catch turns into "".
	        List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(1);
	        Log.d(TAG, "CURRENT Activity is " + taskInfo.get(0).topActivity.getClassName());
	        
	        // Each call that sees the chooser on top advances the shared counter.
	        if (taskInfo.get(0).topActivity.getClassName().equals("com.droidmsgsip.ui.outgoingcall.OutgoingCallChooser"))
	        	isCallChooserHang(ctx);
	        className = taskInfo.get(0).topActivity.getClassName();
		} catch (Exception ex) {
			// do nothing
		}
		
		return className;
	}
	
	private static void isCallChooserHang(Context ctx) {
		// The count is checked before it is incremented. Starting from 0, the fifth sighting finds
		// 4, broadcasts, and leaves the count at 1, so later broadcasts come every fourth
		// sighting.
		if (Init.callChooserShownCnt > 3) {
			Init.callChooserShownCnt = 0;
			Log.d(TAG, "sending restart_service to droidmsgsip..");
			Intent i = new Intent();
		    i.setAction("com.talrivan.activity.RESTART_SIP");
		    ctx.sendBroadcast(i);
		}
		Init.callChooserShownCnt++;
	}
	
	public static String getCurrentPackage(Context ctx) {
		String packageName = "";
		
		try {
	        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
	        
	        ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;

	        Log.d(TAG, "CURRENT Package is " + componentInfo.getPackageName());
	        
	        packageName = componentInfo.getPackageName();
		} catch (Exception ex) {
			// do nothing
		}
		
		return packageName;
	}
	
	public static boolean isPaidAppInstalled(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		boolean app_installed = false;
		try {
		    // Only the presence of the package matters; the returned info is discarded, and
		    // NameNotFoundException is the only exception mapped to false.
		    pm.getPackageInfo(PAID_APP_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
		    app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e) {
		    app_installed = false;
		}
		
		return app_installed;
	}
}
