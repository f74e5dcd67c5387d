/*
 * First restore of changeColor's blink, at 200 ms: it hands ColorRestoreStartUi to the activity's
 * UI thread so that the original background shows again.
 */
package com.talrivan.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

class ColorRestoreStart implements Runnable {
	ColorRestoreStart(Activity activity, View view, Drawable bckCurr) {
		this.activity = activity;
		this.view = view;
		this.bckCurr = bckCurr;
	}
	
	public void run() {
	    activity.runOnUiThread(new ColorRestoreStartUi(this, view, bckCurr));
	}

	private final Activity activity;
	private final View view;
	private final Drawable bckCurr;
}
