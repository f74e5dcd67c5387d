/*
 * Caches bitmaps by filename. It prefers image files in a shared cache directory and falls back to
 * an in-memory map of single-entry LruCaches when storage isn't mounted or a write fails. Reads
 * check the file first and then memory. Writes, deletes and cleanup each run as an AsyncTask on a
 * new cached thread pool, so they don't wait for one another and finish after the call returns.
 * The map is bounded by the constructor's size, and its remove recycles the entry's bitmap.
 */
package com.talrivan.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.LruCache;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.service.IMService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

@TargetApi(12)
public class BitmapCache {
	private static final String TAG = "BitmapCache";
	
	private final int MAXFILEAGE = 100; // maximum age of cached files, in milliseconds

	/**
	 * Keyed by filename; each value is an LruCache that holds only that filename's bitmap, under
	 * the same key.
	 */
	private Map<String, LruCache<String, Bitmap>> mBitmapCache;
	private int mCacheSize;
	
	public BitmapCache(int cacheSize) {
		mCacheSize = cacheSize;
		// Synchronized, as the pool threads that save, remove and clear change it together.
		mBitmapCache = Collections.synchronizedMap(new LinkedHashMap<String, LruCache<String, Bitmap>>(mCacheSize)
		{
			private static final long serialVersionUID = -4156123801558395154L;
			
			@Override
			protected boolean removeEldestEntry (Map.Entry<String, LruCache<String, Bitmap>> eldest)
			{
				// Evicts in insertion order: with a size of 2, putting a third filename drops the
				// oldest one.
				return size() > mCacheSize;
			}
						
			@Override
			public LruCache<String, Bitmap> remove(Object key) {	    
			    try {
			    	LruCache<String, Bitmap> cache = super.get(key);
			    	
			    	if (cache != null) {
			    		Bitmap bitmap = cache.get(key.toString());
			    		
			    		cache.remove(key.toString());
			    		
			    		if (bitmap != null) {
			    			com.talrivan.Log.d(TAG, "recyle " + key.toString() + "...");
			    			bitmap.recycle();
			    		}	
			    	}
			    } catch (Exception ex) {}
			    
			    return super.remove(key);
			}
		});
	}
	
	public boolean isBitmapExist(final String filename) {
		if (Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()) ) {
		    try {
		    	File file = new File(IMService.CACHE_DIR, filename);
		    
	    	    if (file != null && file.exists() && file.canRead()) {
	    		    return true;
	    	    }
		    } catch (Exception ex) {}
	    }
	    
	    LruCache<String, Bitmap> cache = mBitmapCache.get(filename);
	    
	    if (cache != null) {
	    	// A recycled bitmap counts as absent, since its pixels can no longer be drawn.
	    	if (cache.get(filename) != null && !cache.get(filename).isRecycled()) {
	    		Bitmap bitmap = cache.get(filename);
	    	
	    		if (bitmap != null) {
				    return true;
				}
	    	} 
	    }
    
		return false;
	}
	
	/**
	 * Returns the file version decoded near width x height when it can be read, else the in-memory
	 * bitmap at whatever size it was stored, else null.
	 */
	public Bitmap getBitmap(final String filename, final int width, final int height) {
		Bitmap bitmap = null;
		
		if (Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()) ) {
			bitmap = readBitmapFromFile(filename, width, height);
			
			if (bitmap != null) {
				return bitmap;
			}
		}
		
		LruCache<String, Bitmap> cache = mBitmapCache.get(filename);
		
		if (cache != null) {
			if (cache.get(filename) != null && !cache.get(filename).isRecycled()) {
				bitmap = cache.get(filename);
		
		    	if (bitmap != null) {		    		
		    		return bitmap;
			    }
			}
		}
		
		return null;
	}

	/**
	 * Decodes a cached file, downsampled to near the requested size; returns null when the file is
	 * missing or unreadable, fails to decode, or runs out of memory.
	 */
	private Bitmap readBitmapFromFile(final String filename, final int width, final int height) {
		FileInputStream in = null;
		Bitmap bitmap = null;
		
		try {		
			File file = new File(IMService.CACHE_DIR, filename);
			
			if (file != null && file.exists() && file.canRead()) {
				in = new FileInputStream(file);
				if (in != null) {
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inDither = false;
					o.inTempStorage = new byte[1];
					o.inPreferredConfig = Bitmap.Config.ARGB_8888;
					o.inJustDecodeBounds = false;

					try {
						// Purgeable, input-shareable decoding lets the system reclaim pixel
						// memory; parsing the SDK string is guarded, since a non-numeric value
						// would throw.
						if (Integer.valueOf(Build.VERSION.SDK).intValue() >= 4) {
							o.inPurgeable = true;
							o.inInputShareable = true;
						}
					} catch (Exception ex) {}
					
					try {
						// The image's own size is read first, only when a size is asked for.
						if (width > 0 && height > 0) {
							// A bounds-only decode fills outWidth and outHeight without allocating
							// pixels.
							o.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(file.getAbsolutePath(), o);
							o.inJustDecodeBounds = false;
						}
						// The larger ratio becomes the sample size: a 1000x600 image asked for at
						// 200x200 gives ratios 5 and 3, so inSampleSize is 5.
						int height_ratio = (int) Math.ceil(o.outHeight / (float) height);
						int width_ratio = (int) Math.ceil(o.outWidth / (float) width);
						
						// When both ratios are 1 or less, the image already fits and is decoded at
						// full size.
						if (height_ratio > 1 || width_ratio > 1) {
							if (height_ratio > width_ratio) {
								o.inSampleSize = height_ratio;
							}
							else {
								o.inSampleSize = width_ratio;
							}
						} 
						
						try {
							bitmap = BitmapFactory.decodeStream(new ImageHelper.FlushedInputStream(in), null, o);
						} catch (OutOfMemoryError ex) {
							// If, for some reason, we don't have enough memory to decode a
							// bitmap, just return null
							return null;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} catch (Exception ex) {
       		ex.printStackTrace();
       	} finally {
       		if (in != null) {
				try {
					in.close();
				} catch (IOException e) {}
			}
       	}
       	
       	return bitmap;
	}
	
	/**
	 * Deletes the cache directory entry itself in the background; the result is ignored.
	 */
	public void delCacheDir() {
		new AsyncTask<Integer, Void, Boolean>() {
			@Override
			protected void onPostExecute(Boolean result) {}
			
			@Override
			protected Boolean doInBackground(Integer... arg0) {
				File file = new File(IMService.CACHE_DIR);
				
				if (file != null && file.exists()) {
				    file.delete();
			    }
				return true;
			}

		}.executeOnExecutor(Executors.newCachedThreadPool());
	}
	
	/**
	 * Writes the bitmap as a PNG into the cache directory, creating the directory if needed, and
	 * returns false if any step throws. The bitmap is recycled in every case, so callers must not
	 * use it afterwards.
	 */
	private boolean saveAsFile(final String filename, Bitmap bitmap) {
		ByteArrayOutputStream baos = null;
		FileOutputStream fos = null;
		boolean done = true;
		File cacheDir = new File(IMService.CACHE_DIR);

		if (cacheDir != null && !cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		// When the directory still doesn't exist, the shared static path is switched, which
		// redirects every later read and write in this class.
		if (!cacheDir.exists()) {
			// fall back to the application's internal cache directory
			IMService.CACHE_DIR = Init.instance.getCacheDir().getAbsolutePath();
		}

		try {
			File file = new File(IMService.CACHE_DIR, filename);
			
			if (file != null) {
				file.createNewFile();
				
				baos = new ByteArrayOutputStream();
				final int COMPRESSION_QUALITY = 80;
				// PNG is lossless, so the quality value of 80 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, COMPRESSION_QUALITY, baos);
				byte[] bdata = baos.toByteArray();
				fos = new FileOutputStream(file);
				fos.write(bdata);
			}
		} catch (Exception ex) {
			done = false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {}
			}
			
			if (baos != null) {
			    try {
					baos.close();
				} catch (IOException e) {}
			}
			
			try {
			    bitmap.recycle();
			} catch (Exception ex2) {}
		}
		
		return done;
	}

	/**
	 * Stores the bitmap in the background: as a file when storage is mounted, and otherwise, or
	 * after a failed write, as a one-entry LruCache in the map. Null or empty filenames and null
	 * bitmaps are ignored.
	 */
	public void save(final String filename, Bitmap bitmap) {
		new AsyncTask<Integer, Void, Boolean>() {
			@Override
			protected void onPostExecute(Boolean result) {}
			
			@Override
			protected Boolean doInBackground(Integer... arg0) {
				if (filename != null && !filename.equals("") && bitmap != null) {
					boolean done = false;
					
					if (Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()) ) {
					    done = saveAsFile(filename, bitmap);
				    }
					
				    if (!done) {
				    	LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(1);
				    	cache.put(filename, bitmap);
				    	// Putting a new filename may evict the oldest entry through
				    	// removeEldestEntry.
				    	mBitmapCache.put(filename, cache);
		            	
		            	try {
				           	bitmap.recycle();
				        } catch (Exception ex) {}
		            }
				}
				return true;
			}

		}.executeOnExecutor(Executors.newCachedThreadPool());
	}
	
	/**
	 * Checks in the background that the filename exists as a file or in memory, then hands it to
	 * remove on a further thread. remove touches only the in-memory map, so a file on storage is
	 * left in place.
	 */
	public void delete(final String filename) {
		new AsyncTask<Integer, Void, Boolean>() {
			@Override
			protected void onPostExecute(Boolean result) {}
			
			@Override
			protected Boolean doInBackground(Integer... arg0) {
				if (filename != null && !filename.equals("") && isBitmapExist(filename)) {
					Thread t = new Thread(){
						@Override
						public void run(){
			    	        try {
			    	        	remove(filename);
			    	        } catch (Exception ex) {}
				        }
				   };

				   t.start();
				}
				return true;
			}

		}.executeOnExecutor(Executors.newCachedThreadPool());
	}
	
	/**
	 * Drops a filename's in-memory entry and recycles its bitmap, on a thread started from the
	 * background task.
	 */
	private void remove(final String filename) {
		new AsyncTask<Integer, Void, Boolean>() {
			@Override
			protected void onPostExecute(Boolean result) {}
			
			@Override
			protected Boolean doInBackground(Integer... arg0) {
				if (filename != null && !filename.equals("")) {
					Thread t = new Thread(){
						@Override
						public void run(){
			    			LruCache<String, Bitmap> cache = mBitmapCache.get(filename);
			    			
							if (cache != null) {
					    		Bitmap bitmap = cache.get(filename);
					    		mBitmapCache.remove(filename);
					    		if (bitmap != null) {
					    			com.talrivan.Log.d(TAG, "recyle " + filename + "...");
					    			bitmap.recycle();
					    		}
				    		}
				        }
				   };

				   t.start();
				}
				return true;
			}

		}.executeOnExecutor(Executors.newCachedThreadPool());
	}
	
	/**
	 * Deletes cache files last changed more than MAXFILEAGE ms before now; for example, a file
	 * modified at t=5000 goes once the clock passes 5100. Files that stay, because they are
	 * younger or fail to delete, have their in-memory entry removed by name.
	 */
	public void deleteOldfile() {
		new AsyncTask<Integer, Void, Boolean>() {
			@Override
			protected void onPostExecute(Boolean result) {}
			
			@Override
			protected Boolean doInBackground(Integer... arg0) {
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
				    File cacheDir = new File(IMService.CACHE_DIR);
					
				    if (cacheDir != null && cacheDir.isDirectory()) {
				    	try {
				    	    String[] children = cacheDir.list();
				    	 
					  	    if (children != null && children.length > 0) {
							    for (int i = 0; i < children.length; i++) {
									File file = new File(cacheDir, children[i]);
									
									if (file != null) {
										Boolean done = false;
										Long lastModDate = file.lastModified();
										
										if (lastModDate + MAXFILEAGE < System.currentTimeMillis()) {
											if (file != null) {
												if (file.delete()) {
													done = true;
												    com.talrivan.Log.d(TAG, "delete " + children[i] + "...");
												}
											}
										}
										
										if (!done) {
											remove(file.getName());
										}
									}
							    }
					  	    }
					    } catch (Exception ex) {}
				    }
			    }
				return true;
			}

		}.executeOnExecutor(Executors.newCachedThreadPool());
	}
	
	/**
	 * Deletes every file in the cache directory when storage is mounted, then recycles each cached
	 * bitmap and empties the map.
	 */
	public void clear() {		
		new AsyncTask<Integer, Void, Boolean>() {
			@Override
			protected void onPostExecute(Boolean result) {}
			
			@Override
			protected Boolean doInBackground(Integer... arg0) {
				if (Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()) ) {
				    File cacheDir = new File(IMService.CACHE_DIR);
				    
				    if (cacheDir != null && cacheDir.isDirectory()) {
				    	String[] children = cacheDir.list();
						for (int i = 0; i < children.length; i++) {
						    new File(cacheDir, children[i]).delete();
						}
				    }
			    }
				
				// Iterating a synchronized map's key set requires holding the map's lock;
				// otherwise a concurrent save or remove could change the map mid-loop.
				if (mBitmapCache != null) synchronized (mBitmapCache) {
					Iterator<String> keys = mBitmapCache.keySet().iterator();
					
					while (keys.hasNext()) {
						String key = keys.next();
			    	
						LruCache<String, Bitmap> cache = mBitmapCache.get(key);
				    	
						if (cache != null) {
							Bitmap bitmap = cache.get(key);
							
							if (bitmap != null) {
							    bitmap.recycle();
							}
						}
					}
					// clear doesn't go through the overridden remove, so the loop above is what
					// recycles the bitmaps.
					mBitmapCache.clear();
				}
				
				return true;
			}

		}.executeOnExecutor(Executors.newCachedThreadPool());
	}
}
