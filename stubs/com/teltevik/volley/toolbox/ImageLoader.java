/*
 * Stand-in for ImageLoader of Volley's toolbox (the Teltevik library's modified copy under
 * com.teltevik.volley, not published): an image loader with memory and disk cache over
 * HttpURLConnection.
 */
package com.teltevik.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.teltevik.Log;
import com.teltevik.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads icon images by URL: from memory, then from the disk cache (file named after the URL's last
 * part), then over HTTP. Results are delivered on the main thread. As in Volley, get() first
 * answers at once with what the memory cache holds (possibly a null bitmap).
 */
public class ImageLoader {

	private static final String TAG = "TeltevikImageLoader";
	private static final int TIMEOUT_MILLIS = 15000;

	private final LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private final File mDiskCacheDir;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);

	public interface ImageListener {
		void onErrorResponse(VolleyError error);

		void onResponse(ImageContainer response, boolean isImmediate);
	}

	public class ImageContainer {
		private Bitmap mBitmap;
		private final String mRequestUrl;
		private volatile boolean mCancelled;

		ImageContainer(Bitmap bitmap, String requestUrl) {
			mBitmap = bitmap;
			mRequestUrl = requestUrl;
		}

		public void cancelRequest() {
			mCancelled = true;
		}

		public Bitmap getBitmap() {
			return mBitmap;
		}

		public String getRequestUrl() {
			return mRequestUrl;
		}
	}

	ImageLoader(File diskCacheDir) {
		mDiskCacheDir = diskCacheDir;
	}

	private static String cacheKey(String url, int maxWidth, int maxHeight) {
		return "#W" + maxWidth + "#H" + maxHeight + url;
	}

	private File diskFile(String fileName) {
		return new File(mDiskCacheDir, fileName);
	}

	private static String fileNameOf(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/**
	 * The image from memory or the disk cache, or null when it was never loaded.
	 */
	public Bitmap getCached(String url, int maxWidth, int maxHeight, String fileName) {
		String key = cacheKey(url, maxWidth, maxHeight);
		Bitmap bitmap = mMemoryCache.get(key);
		if (bitmap == null) {
			File file = diskFile(fileName);
			if (file.exists()) {
				bitmap = decode(file, maxWidth, maxHeight);
				if (bitmap != null) {
					mMemoryCache.put(key, bitmap);
				}
			}
		}
		return bitmap;
	}

	/**
	 * Starts loading the image unless memory holds it. The last argument is unused.
	 */
	public ImageContainer get(final String url, final ImageListener listener, final int maxWidth, final int maxHeight, boolean unused) {
		final String key = cacheKey(url, maxWidth, maxHeight);
		Bitmap cached = mMemoryCache.get(key);
		if (cached != null) {
			ImageContainer container = new ImageContainer(cached, url);
			listener.onResponse(container, true);
			return container;
		}
		final ImageContainer container = new ImageContainer(null, url);
		listener.onResponse(container, true);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				VolleyError error = null;
				try {
					File file = diskFile(fileNameOf(url));
					if (!file.exists()) {
						download(url, file);
					}
					bitmap = decode(file, maxWidth, maxHeight);
					if (bitmap == null) {
						file.delete();
						error = new VolleyError("Could not decode image: " + url);
					} else {
						mMemoryCache.put(key, bitmap);
					}
				} catch (Throwable t) {
					error = t instanceof VolleyError ? (VolleyError) t : new VolleyError(t);
				}
				final Bitmap result = bitmap;
				final VolleyError finalError = error;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (container.mCancelled) {
							return;
						}
						if (finalError != null) {
							listener.onErrorResponse(finalError);
						} else {
							container.mBitmap = result;
							listener.onResponse(container, false);
						}
					}
				});
			}
		});
		return container;
	}

	private void download(String url, File file) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		try {
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new VolleyError("HTTP " + code + " for " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, read);
			}
			in.close();
			mDiskCacheDir.mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(bytes.toByteArray());
			out.close();
			Log.d(TAG, "Downloaded " + url);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Decodes the file, scaled down by powers of two to fit maxWidth x maxHeight (0 = no limit).
	 */
	private static Bitmap decode(File file, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		int sample = 1;
		while ((maxWidth > 0 && options.outWidth / (sample * 2) >= maxWidth)
				|| (maxHeight > 0 && options.outHeight / (sample * 2) >= maxHeight)) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}
}
