package com.talrivan.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.talrivan.Log;

/**
 * Frees what a screen's views hold once the screen is gone, so that bitmaps and listeners (which
 * keep the activity alive) can be collected. Callers run these from onDestroy, some on the thread
 * pool; a view that refuses a change is skipped and the walk goes on.
 */
public class ViewUtil {
	private static final String TAG = "ViewUtil";

	/**
	 * Detaches the drawables of view and of every view below it from their views. With
	 * removeViews, view groups are also emptied (adapter views excepted: they manage their own
	 * children).
	 */
	public static void unbindDrawables(View view, boolean removeViews) {
		if (view == null)
			return;

		try {
			Drawable background = view.getBackground();
			if (background != null)
				background.setCallback(null);

			if (view instanceof ImageView) {
				Drawable d = ((ImageView) view).getDrawable();
				if (d != null)
					d.setCallback(null);
			}

			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					unbindDrawables(group.getChildAt(i), removeViews);
				}

				if (removeViews && !(view instanceof AdapterView)) {
					group.removeAllViews();
				}
			}
		} catch (RuntimeException e) {
			Log.d(TAG, "unbindDrawables: " + e);
		}
	}

	/**
	 * Drops the listeners and drawables of view and of every view below it.
	 */
	public static void unbindReferences(View view) {
		if (view == null)
			return;

		try {
			view.setOnFocusChangeListener(null);
			view.setOnKeyListener(null);
			view.setOnTouchListener(null);
			view.setOnCreateContextMenuListener(null);

			if (!(view instanceof AdapterView)) {
				// AdapterView refuses click listeners
				view.setOnClickListener(null);
				view.setOnLongClickListener(null);
			}

			Drawable background = view.getBackground();
			if (background != null)
				background.setCallback(null);

			if (view instanceof ImageView) {
				stripImageView((ImageView) view, false);
			}
		} catch (RuntimeException e) {
			Log.d(TAG, "unbindReferences: " + e);
		}

		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindReferences(group.getChildAt(i));
			}
		}
	}

	/**
	 * Takes the image and background off imageView. With recycle, a bitmap the image held is
	 * recycled as well (only for bitmaps that view alone uses).
	 */
	public static void stripImageView(ImageView imageView, boolean recycle) {
		if (imageView == null)
			return;

		try {
			Drawable d = imageView.getDrawable();

			if (d != null) {
				d.setCallback(null);
			}

			imageView.setImageDrawable(null);

			Drawable background = imageView.getBackground();
			if (background != null) {
				background.setCallback(null);
			}

			imageView.setBackground(null);

			if (recycle && d instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		} catch (RuntimeException e) {
			Log.d(TAG, "stripImageView: " + e);
		}
	}
}
