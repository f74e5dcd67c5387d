/*
 * Sets the view back to the background captured before selectCircle began, on the UI thread,
 * leaving the view as it started.
 */
package com.talrivan.util;

import android.graphics.drawable.Drawable;
import android.view.View;

class CircleRestoreEndUi implements Runnable {
	CircleRestoreEndUi(CircleRestoreEnd container, View view, Drawable bckCurr) {
		this.owner = container;
		this.view = view;
		this.bckCurr = bckCurr;
	}
	
    public void run() {
       view.setBackgroundDrawable(bckCurr);
    }

	final CircleRestoreEnd owner;
	private final View view;
	private final Drawable bckCurr;
}
