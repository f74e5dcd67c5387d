/*
 * Stand-in for AdLayout of the Amazon Mobile Ads SDK (not on Maven Central): an empty view that
 * never loads an ad.
 */
package com.amazon.device.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout {

	public AdLayout(Context context) {
		super(context);
	}

	public AdLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean loadAd(AdTargetingOptions options) {
		return false;
	}
}
