package com.talrivan.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.talrivan.Log;

import java.io.File;

/**
 * Decodes a new profile photo from its file off the UI thread, subsampled to about 320 pixels (the
 * size the picker's photos are read at); the result, or null when the file is no image, goes to
 * onPostExecute.
 */
public class ProcessProfilePhotoTask extends AsyncTask<File, Void, Bitmap> {
	private static final String TAG = "ProcessProfilePhotoTask";
	private static final int MAX_SIZE = 320;

	@Override
	protected Bitmap doInBackground(File... files) {
		if (files == null || files.length == 0 || files[0] == null)
			return null;

		String path = files[0].getAbsolutePath();
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_SIZE) {
			options.inSampleSize *= 2;
		}

		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			Log.d(TAG, "photo too big: " + e);
			return null;
		}
	}
}
