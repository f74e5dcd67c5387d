/*
 * Runs on the handler's thread and forwards the pressed circle background to the activity's UI
 * thread, where CirclePressedUi applies it.
 */
package com.talrivan.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

class CirclePressed implements Runnable {
	CirclePressed(Activity activity, View view, Drawable bg) {
		this.activity = activity;
		this.view = view;
		this.bg = bg;
	}
	
	public void run() {
	    activity.runOnUiThread(new CirclePressedUi(this, view, bg));
	}

	private final Activity activity;
	private final View view;
	private final Drawable bg;
}
