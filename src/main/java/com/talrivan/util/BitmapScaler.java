package com.talrivan.util;

import android.graphics.Bitmap;

/**
 * Scales a bitmap to a given width, keeping its aspect ratio.
 */
public class BitmapScaler {
	private final Bitmap scaled;

	public BitmapScaler(int width, Bitmap bitmap) {
		int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
		scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public Bitmap getScaled() {
		return scaled;
	}
}
