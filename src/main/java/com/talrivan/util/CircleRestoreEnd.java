/*
 * Final step of selectCircle's blink, at 800 ms: from the handler's thread, it posts
 * CircleRestoreEndUi to the activity's UI thread to restore the original background.
 */
package com.talrivan.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

class CircleRestoreEnd implements Runnable {
	CircleRestoreEnd(Activity activity, View view, Drawable bckCurr) {
		this.activity = activity;
		this.view = view;
		this.bckCurr = bckCurr;
	}
	
	public void run() {
	    activity.runOnUiThread(new CircleRestoreEndUi(this, view, bckCurr));
	}
	
	private final Activity activity;
	private final View view;
	private final Drawable bckCurr;
}
