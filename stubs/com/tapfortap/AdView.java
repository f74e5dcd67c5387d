/*
 * Stand-in for the banner AdView of the Tap for Tap SDK (not published on Maven Central): an empty
 * view that never shows an ad.
 */
package com.tapfortap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
