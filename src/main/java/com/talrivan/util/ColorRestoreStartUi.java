/*
 * Briefly shows the view's original background on the UI thread, until ColorPressed reapplies the
 * pressed one 200 ms later.
 */
package com.talrivan.util;

import android.graphics.drawable.Drawable;
import android.view.View;

class ColorRestoreStartUi implements Runnable {
	ColorRestoreStartUi(ColorRestoreStart container, View view, Drawable bckCurr) {
		this.owner = container;
		this.view = view;
		this.bckCurr = bckCurr;
	}
	
    public void run() {
       view.setBackgroundDrawable(bckCurr);
    }

	final ColorRestoreStart owner;
	private final View view;
	private final Drawable bckCurr;
}
