/*
 * Runnable that hands a bitmap to the UI thread of the Activity owning an ImageView, where the
 * inner BitmapDisplayer sets it. The view's context must be an Activity, or the cast fails and the
 * exception is swallowed.
 */
package com.talrivan.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class PhotoToLoad implements Runnable {
	private ImageView imageView;
	private Bitmap bitmap;

	public PhotoToLoad(Bitmap b, ImageView i) {
		bitmap = b;
		imageView = i;
	}

	@Override
	public void run() {
		if (imageView != null && bitmap != null) {
			try {
				BitmapDisplayer bd = new BitmapDisplayer(bitmap);
				Activity a = (Activity) imageView.getContext();
				a.runOnUiThread(bd);
			} catch (Exception e) {
			}
		}
	}

	class BitmapDisplayer implements Runnable {
		private Bitmap bitmap;

		public BitmapDisplayer(Bitmap b) {
			bitmap = b;
		}

		public void run() {
			try {
				if (imageView != null && bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			} catch (Exception ex) {
			}
		}
	}
}
