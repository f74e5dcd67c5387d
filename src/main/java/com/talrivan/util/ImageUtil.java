/*
 * Bitmap helpers for a chat screen. They compose an overlay image with a highlight circle and
 * centered text, lay out a message with inline smiley drawables into a bitmap, decode photos
 * downsampled and rotated by their stored orientation, and recycle cached bitmaps away from the
 * caller's thread. overlay and overlay2 keep their canvas, paints and result in shared static
 * fields, which still hold the last values after each call returns. The photo path reads the image
 * bounds first, decodes with a sample size, and then rotates by the angle from getOrientation.
 */
package com.talrivan.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.activity.Messaging;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ImageUtil {

	private static final String TAG = "ImageUtil";

	/**
	 * Holds the last bitmap returned by overlay2.
	 */
	public static Bitmap scaledBitmap;
	/**
	 * Holds the last bitmap composed by overlay; overlay2 also uses it as the drawing target
	 * before scaling.
	 */
	public static Bitmap bmOverlay;
	private static Drawable drawable;
	private static CharSequence ellipsize;
	/**
	 * Text paint last used by overlay2; it is reset before that method returns.
	 */
	public static TextPaint paint;
	private static Canvas canvas;
	/**
	 * Paint last used by overlay; it is reset before that method returns.
	 */
	public static Paint mPaint;

	/**
	 * Recycles every Bitmap value in the map that is not yet recycled, then clears the map,
	 * without blocking the caller. The work passes through the shared thread pool, an AsyncTask on
	 * a new cached pool, the pool again, and finally a new thread. Values must be Bitmaps; any
	 * exception silently ends the pass before the map is cleared.
	 */
	public static void recycleBitmaps(final WeakHashMap<?, ?> mBitmaps) {
		Init.threadPool.submit(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<Integer, Void, Boolean>() {
					@SuppressWarnings("unchecked")
					@Override
					protected Boolean doInBackground(Integer... arg0) {
						Init.threadPool.submit(new Runnable() {
							@Override
							public void run() {
								// A null map is ignored.
								if (mBitmaps != null) {
									new Thread() {
										@SuppressWarnings("rawtypes")
										@Override
										public void run() {
											try {
												Iterator itr = mBitmaps.entrySet().iterator();
												Map.Entry e;
												while (itr.hasNext()) {
													e = (Map.Entry) itr.next();
													if (!((Bitmap) e.getValue()).isRecycled()) {
														((Bitmap) e.getValue()).recycle();
													}
												}
												mBitmaps.clear();
											} catch (Exception ex) {
											}
										}
									}.start();
								}
							}
						});

						return true;
					}

					@Override
					protected void onPostExecute(Boolean result) {

					}
				}.executeOnExecutor(Executors.newCachedThreadPool());
			}
		});
	}

	/**
	 * Draws bmp1 as the background of a new bitmap of the same size and config. It then draws bmp2
	 * at (left, top) with a pressed-circle image scaled over it, and finally each non-null text
	 * line. A left of -1 centers bmp2: on a 200px canvas a 120px bmp2 lands at (200-120)/2+2 = 42.
	 */
	public static Bitmap overlay(Context ctx, Bitmap bmp1, Bitmap bmp2, float left, float top, String[] text) {
		bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
		canvas = new Canvas(bmOverlay);

		mPaint = new Paint();
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

		float startPositionX;

		if (bmp1 != null) {
			canvas.drawBitmap(bmp1, new Matrix(), mPaint);
		}
		if (bmp2 != null) {
			float canvasWidth = canvas.getWidth();
			float sentenceWidth = bmp2.getWidth();
			if (left == -1) {
				startPositionX = ((canvasWidth - sentenceWidth) / 2) + 2f;
			} else {
				startPositionX = left;
			}
			Log.d(TAG, "overlay|startPositionX=" + startPositionX);

			canvas.drawBitmap(bmp2, startPositionX, top, mPaint);

			try {
				// The circle resized to bmp2's size is cached in Init.circleBitmap under a fixed
				// key. It is built once, and later calls reuse it even when bmp2 has a different
				// size.
				Bitmap resizedBitmap = Init.circleBitmap.get("circle_small_pressed");
				if (!Init.circleBitmap.containsKey("circle_small_pressed") || resizedBitmap == null) {
					Bitmap bitmapOrg = ImageManager.getBitmap("circle_small_pressed", R.drawable.circle_small_pressed);

					int width = bitmapOrg.getWidth();
					int height = bitmapOrg.getHeight();
					int newWidth = bmp2.getWidth();
					int newHeight = bmp2.getHeight();

					// These factors stretch the source circle to exactly bmp2's size; a 50px
					// circle onto a 100x40 bitmap gives 2.0 by 0.8.
					float scaleWidth = ((float) newWidth) / width;
					float scaleHeight = ((float) newHeight) / height;

					Matrix matrix = new Matrix();
					matrix.postScale(scaleWidth, scaleHeight);

					resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);

					Init.circleBitmap.put("circle_small_pressed", resizedBitmap);
				}
				if (resizedBitmap != null) {
					canvas.drawBitmap(resizedBitmap, startPositionX, top, mPaint);
				}
			} catch (Exception ex) {
			}
		}
		if (text != null && text.length > 0) {
			// Text size is the platform app icon size in pixels. The x offset comes from the first
			// line's width only, so all lines share that left edge.
			int scaledSize = ctx.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
			mPaint.setTextSize(scaledSize);
			float canvasWidth = canvas.getWidth();
			float sentenceWidth = mPaint.measureText(text[0]);
			startPositionX = ((canvasWidth - sentenceWidth) / 2) + 2f;

			int i = 0;
			for (String t : text) {
				if (t != null) {
					// The i-th non-null line has its baseline at top*(i+1), so top sets both the
					// first baseline and the spacing; top 30 gives 30, 60, 90.
					canvas.drawText(t, startPositionX, top * (i + 1), mPaint);
					i++;
				}
			}
		}

		mPaint.clearShadowLayer();
		// Resetting leaves the shared static paint in its default state for the next call.
		mPaint.reset();

		return bmOverlay;
	}

	/**
	 * Lays out fullText onto a copy of background scaled to 5/7 of maxWidth, drawing text runs as
	 * text and smiley keys as their drawables. It wraps to a new line when the x position passes
	 * that width. Each pass takes the run up to the next Messaging.specialChar delimiter, draws it
	 * and cuts it off the front of fullText. It adds another pass while text remains.
	 */
	public static Bitmap overlay2(Context ctx, Bitmap background, CharSequence fullText, int maxWidth, int left) {
		// maxWidth*5/7 is integer math, so maxWidth 350 gives 250px; the same bound is used for
		// ellipsizing and wrapping.
		bmOverlay = Bitmap.createScaledBitmap(background, (maxWidth) * 5 / 7, background.getHeight(), true);
		canvas = new Canvas(bmOverlay);
		canvas.drawColor(android.R.color.black);

		paint = new TextPaint();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		paint.setTextSize(16);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(canvas.getWidth());

		// textLine is the current line, textLastPostfix is the x of the next item, lastPosition is
		// the cut point within the run, and maxTokens grows by one for each pass that leaves text.
		int maxTokens = 1, token = 0, lastPosition = 0, textLine = 1, textLeft = 0, textLastPostfix = 0;
		String currentMaxTextStr;
		currentMaxTextStr = "";

		if (fullText != null && (!fullText.equals(""))) {
			for (token = 0; token < maxTokens; token++) {
				String currentText = fullText.toString();

				StringTokenizer st = new StringTokenizer(currentText);
				String maxTextStr = "";

				if (st.hasMoreTokens()) {
					try {
						maxTextStr = st.nextToken(Messaging.specialChar);
					} catch (NoSuchElementException ex) {
						Log.d(TAG, "NoSuchElementException: " + ex);
						maxTextStr = fullText.toString();
					}
				}

				boolean addLine = false;

				// ellipsize shortens the run to what fits in the 5/7 width; a result shorter than
				// the run means the run must wrap.
				ellipsize = TextUtils.ellipsize(maxTextStr, paint, (maxWidth * 5) / 7, TextUtils.TruncateAt.END);

				if ((!Init.smileys.containsKey(maxTextStr)) && (!maxTextStr.equals(" "))) {
					// When the run was cut, back up four characters from the ellipsized end, then
					// to the last space before that. This makes the drawn piece end on a word
					// boundary and flags a new line.
					if ((lastPosition <= ellipsize.length()) && (maxTextStr.length() > ellipsize.length())) {
						lastPosition = ellipsize.length() - 4;
						lastPosition = (ellipsize.subSequence(textLeft, lastPosition)).toString().lastIndexOf(" ");
						addLine = true;
					} else {
						lastPosition = ellipsize.length();
					}
					// The run is trimmed only when a positive cut was found; lastIndexOf returning
					// -1 leaves it whole.
					if (lastPosition > textLeft) {
						maxTextStr = (ellipsize.subSequence(textLeft, lastPosition)).toString();
					}
				} else {
					// For a smiley or a lone space, the previous run plus this one is measured; an
					// overflow moves to the next line and resets x.
					String currentTextStr = currentMaxTextStr + maxTextStr;
					ellipsize = TextUtils.ellipsize(currentTextStr, paint, (maxWidth * 5) / 7, TextUtils.TruncateAt.END);

					if ((lastPosition < ellipsize.length()) && (currentTextStr.length() > ellipsize.length())) {
						textLine = textLine + 1;
						textLastPostfix = 0;
					}
				}

				currentMaxTextStr = maxTextStr;
				int textLastPostfixTmp = 0;

				if (Init.smileys.containsKey(maxTextStr)) {
					drawable = ctx.getResources().getDrawable((Integer.valueOf(Init.smileys.get(maxTextStr).toString())).intValue());
					int y = 1;
					if (textLine == 2) {
						y = 12;
					}
					int top = (y * textLine) + (8 + 4);
					if (drawable != null) {
						canvas.drawBitmap(((BitmapDrawable) drawable).getBitmap(), textLastPostfix + (left), top, paint);
					}

					textLastPostfix = textLastPostfix + 30;
				} else if (!maxTextStr.equals("")) {
					canvas.drawText(maxTextStr.replaceAll("^\\s+", ""), textLastPostfix + (left), ((textLine * 20) + 10), paint);

					if (maxTextStr.equals(" ")) {
						// The advance is the measured width plus lastPosition, with 5px more for a
						// lone space.
						textLastPostfix = textLastPostfix + ((int) Math.ceil(paint.measureText(maxTextStr))) + lastPosition + 5;
					} else {
						textLastPostfix = textLastPostfix + ((int) Math.ceil(paint.measureText(maxTextStr))) + lastPosition;
					}
				}

				if (textLastPostfix > (maxWidth * 5) / 7) {
					addLine = true;
				}

				if (maxTextStr.length() > 0) {
					int maxTextStrLength = maxTextStr.length();
					if (Init.smileys.containsKey(maxTextStr)) {
						// For a smiley the cut also removes two delimiter lengths from fullText.
						maxTextStrLength = maxTextStrLength + (Messaging.specialChar.length() * 2);
					}

					// Cutting more than remains empties fullText and ends the loop.
					if (maxTextStrLength > fullText.length()) {
						fullText = "";
					} else {
						fullText = fullText.subSequence(maxTextStrLength, fullText.length());
					}

					if (!fullText.equals("")) {
						maxTokens = maxTokens + 1;
					}
				} else {
					// An empty run still adds a pass if the tokenizer has more tokens.
					if (st.hasMoreTokens()) {
						maxTokens = maxTokens + 1;
					}
				}

				if (addLine) {
					textLine = (int) (1.5 + textLine);
					if (textLastPostfixTmp > 0) {
						textLastPostfix = textLastPostfixTmp;
					} else {
						textLastPostfix = 0;
					}
				}
			}
		}

		int extraHeightRatio = 1;

		// With a ratio of 1 the height is kept; the scaled copy is drawn back onto the canvas and
		// returned.
		scaledBitmap = Bitmap.createScaledBitmap(bmOverlay, canvas.getWidth(), bmOverlay.getHeight() * extraHeightRatio, true);

		canvas.drawBitmap(scaledBitmap, 0, 0, null);

		paint.clearShadowLayer();

		paint.reset();

		return scaledBitmap;
	}

	/**
	 * Rotates the given bitmap according to the orientation stored for the
	 * photo, if necessary.
	 */
	public static Bitmap getCorrectlyOrientedImage(Context context, Uri photoUri, int maxImageDimension, Bitmap srcBitmap)
			throws IOException {

		// Only a positive stored orientation rotates; -1 (unknown) and 0 return srcBitmap itself.
		int orientation = getOrientation(context, photoUri);
		if (orientation > 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);

			srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
		}

		return srcBitmap;
	}

	/**
	 * Decodes the photo using two streams. The first pass reads only the bounds, swapping width
	 * and height for 90 or 270 degrees so the limit applies to the displayed shape. The second
	 * pass decodes with inSampleSize taken from the larger ratio to maxImageDimension. The result
	 * is then rotated by the stored orientation.
	 */
	public static Bitmap getCorrectlyOrientedImage(Context context, Uri photoUri, int maxImageDimension) throws IOException {

		InputStream is = context.getContentResolver().openInputStream(photoUri);
		BitmapFactory.Options dbo = new BitmapFactory.Options();
		dbo.inJustDecodeBounds = true;
		try {
			// Build.VERSION.SDK is the API level as a string; the purgeable and shareable flags
			// are set from level 4, and a parse failure leaves them off.
			int version = Integer.valueOf(android.os.Build.VERSION.SDK).intValue();
			if (version >= 4) {
				dbo.inPurgeable = true;
				dbo.inInputShareable = true;
			}
		} catch (Exception e) {
		}
		BitmapFactory.decodeStream(is, null, dbo);
		is.close();

		int width, height;
		int orientation = getOrientation(context, photoUri);

		if (orientation == 90 || orientation == 270) {
			width = dbo.outHeight;
			height = dbo.outWidth;
		} else {
			width = dbo.outWidth;
			height = dbo.outHeight;
		}

		Bitmap srcBitmap;
		is = context.getContentResolver().openInputStream(photoUri);
		if (width > maxImageDimension || height > maxImageDimension) {
			float widthRatio = ((float) width) / ((float) maxImageDimension);
			float heightRatio = ((float) height) / ((float) maxImageDimension);
			float maxRatio = Math.max(widthRatio, heightRatio);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// The cast truncates; a 4000x3000 photo with limit 1024 gives ratios 3.9 and 2.9, so
			// the sample size is 3.
			options.inSampleSize = (int) maxRatio;

			try {
				int version = Integer.valueOf(android.os.Build.VERSION.SDK).intValue();
				if (version >= 4) {
					options.inPurgeable = true;
					options.inInputShareable = true;
				}
			} catch (Exception e) {
			}

			srcBitmap = BitmapFactory.decodeStream(is, null, options);
		} else {
			srcBitmap = BitmapFactory.decodeStream(is);
		}
		is.close();

		if (orientation > 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);

			srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
		}

		return srcBitmap;
	}

	/**
	 * Reads the single "orientation" column for photoUri and returns its degrees. It returns -1
	 * when the query gives no cursor or not exactly one row, and it closes any cursor it got.
	 */
	public static int getOrientation(Context context, Uri photoUri) {
		Cursor cursor = context.getContentResolver().query(photoUri, new String[] { "orientation" }, null, null, null);
		if (cursor == null) {
			return -1;
		}

		try {
			if (cursor.getCount() != 1) {
				return -1;
			}

			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}
}
