/*
 * Broadcasts finish requests under three actions, each with an extra that has an empty key and
 * value. Then, even if sending fails, it schedules MemberListExitAppRunnable on Init.handler 500
 * ms later to log out and stop the app.
 */
package com.talrivan.activity;

import android.content.Context;
import android.content.Intent;

import com.talrivan.Init;
import com.talrivan.Log;

class MemberListFinishBroadcastRunnable implements Runnable {
	private final Context ctx;

	MemberListFinishBroadcastRunnable(Context ctx) {
		this.ctx = ctx;
	}

	@Override
	public void run() {
		try {
			 // All three sends share one try, so a failure skips the remaining broadcasts but
			 // never the scheduled exit.
			 Intent intent = new Intent("Meetme Finish");
			 intent.putExtra("", "");
			 ctx.sendBroadcast(intent);
			 
			 Intent myIntent = new Intent("Login Finish");
			 myIntent.putExtra("", "");
			 ctx.sendBroadcast(myIntent);
			 
			 Intent intent2 = new Intent("Multipurposetab Finish");
			 intent2.putExtra("", "");
			 ctx.sendBroadcast(intent2);	
		} catch (Exception e) {
			Log.d("MemberList", "Exception: " + e);
		} finally {
			// Exit app after the needed processes
			Init.handler.postDelayed(new MemberListExitAppRunnable(this), 500);
		}
	} 
}
