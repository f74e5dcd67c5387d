/*
 * Applies the pressed circle background on the UI thread; CirclePressed posts it 400 ms into
 * selectCircle's blink.
 */
package com.talrivan.util;

import android.graphics.drawable.Drawable;
import android.view.View;

class CirclePressedUi implements Runnable {
	CirclePressedUi(CirclePressed container, View view, Drawable bg) {
		this.owner = container;
		this.view = view;
		this.bg = bg;
	}
	
    public void run() {
    	view.setBackgroundDrawable(bg);
    }

	final CirclePressed owner;
	private final View view;
	private final Drawable bg;
}
