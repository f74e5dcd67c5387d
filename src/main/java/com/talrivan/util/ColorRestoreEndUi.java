/*
 * Puts back the background captured before changeColor ran, on the UI thread, ending the blink
 * with the view as it started.
 */
package com.talrivan.util;

import android.graphics.drawable.Drawable;
import android.view.View;

class ColorRestoreEndUi implements Runnable {
	ColorRestoreEndUi(ColorRestoreEnd container, View view, Drawable bckCurr) {
		this.owner = container;
		this.view = view;
		this.bckCurr = bckCurr;
	}
	
    public void run() {
       view.setBackgroundDrawable(bckCurr);
    }

	final ColorRestoreEnd owner;
	private final View view;
	private final Drawable bckCurr;
}
