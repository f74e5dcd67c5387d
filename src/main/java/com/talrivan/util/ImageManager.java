/*
 * Serves images from two places: in-memory maps on Init keyed by caller strings, or
 * Init.bitmapCache under keys built from a prefix, a name, width and radius. The cache-backed
 * methods check whether the key exists and, if it is missing or a recompile is asked for, build
 * the image through IMService.imageHelperSE and save any non-null result. The bitmap they return
 * is then read back from the cache, not taken from the build. Each of them swallows exceptions and
 * returns null instead. The two recycle methods only queue work on Init.threadPool and return
 * before it runs.
 */
package com.talrivan.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.talrivan.Init;
import com.talrivan.service.IMService;
import com.talrivan.util.ImageHelper.ImageHelperSerialExecutor.Params;

public class ImageManager {
	/**
	 * The first bitmap decoded for a key stays, so a later call with the same key but another
	 * resId still gets that first bitmap.
	 */
	public static Bitmap getBitmap(String key, int resId) {
    	if(!Init.mBitmaps.containsKey(key)) {
    		Init.mBitmaps.put(key, BitmapFactory.decodeResource(Init.instance.getResources(), resId));
        }

    	return Init.mBitmaps.get(key);
    }
	
	/**
	 * The passed bitmap is stored only if the key is absent; otherwise it is ignored and the
	 * earlier one is returned.
	 */
	public static Bitmap getBitmap(String key, Bitmap bitmap) {
    	if(!Init.mStrBitmaps.containsKey(key)) {
    		Init.mStrBitmaps.put(key, bitmap);
        }

    	return Init.mStrBitmaps.get(key);
    }
	
	public static Drawable getDrawable(String key, int resId) {
    	if (!Init.mDrawables.containsKey(key)) {
    		Init.mDrawables.put(key, Init.instance.getResources().getDrawable(resId));
        }
    	
    	return Init.mDrawables.get(key);
    }
	
	public static Bitmap getRoundedCornerBitmap(String senderName, int resId, int width, int height, int radius, boolean prioritize) {
		Bitmap b = null;
    	
    	try {
    		// Height is not part of the key. For example, sender "s1", width 96 and radius 12 give
    		// "roundbitmap_s1_96_12" for any height, so two heights share one entry.
    		String fname = "roundbitmap" + "_" + senderName + "_" + width + "_" + radius;
    		
    		if (!Init.bitmapCache.isBitmapExist(fname)) {
    			Bitmap bitmap = BitmapFactory.decodeResource(Init.instance.getResources(), resId);
    			
    			if (bitmap != null) {
       			 	// A null result from the helper leaves the cache unchanged, and the read below
       			 	// may then return null.
       			 	Params paramsHelper = new Params(null, bitmap, width, height, radius, false, false, "getRoundedCornerBitmap", prioritize);
       			 	Bitmap roundedCornerBitmap = IMService.imageHelperSE.exe(paramsHelper);
					
       			 	if (roundedCornerBitmap != null) {
       			 		Init.bitmapCache.save(fname, roundedCornerBitmap);
       			 	}
    			}
    		}
    		
    		b = Init.bitmapCache.getBitmap(fname, width, height);
    	} catch (Exception e) {
    		
    	}
    	
    	return b;
	}
	
	public static Bitmap getRoundedCornerBitmap(String senderName, Bitmap bitmap, int width, int height, int radius, boolean recompile, boolean prioritize) {
		Bitmap b = null;
    	
    	try {
    		String fname = "roundbitmap" + "_" + senderName + "_" + width + "_" + radius;
    		
    		// recompile forces a rebuild even when the key exists. With a null bitmap nothing is
    		// rebuilt, and the old entry, if any, is returned.
    		if (!Init.bitmapCache.isBitmapExist(fname) || recompile) {
    			if (bitmap != null) {
       			 	Params paramsHelper = new Params(null, bitmap, width, height, radius, false, false, "getRoundedCornerBitmap", prioritize);
       			 	Bitmap roundedCornerBitmap = IMService.imageHelperSE.exe(paramsHelper);
					
       			 	if (roundedCornerBitmap != null) {
       			 		Init.bitmapCache.save(fname, roundedCornerBitmap);
       			 	}
    			}
    		}
       		 
    		b = Init.bitmapCache.getBitmap(fname, width, height);
    	} catch (Exception e) {
    		
    	}
    	
    	return b;
	}
	
	public static Bitmap loadBitmap(String senderName, String path, int width, int height, int radius, boolean adjust, boolean scale, boolean recompile, boolean prioritize) {
		Bitmap b = null;
		
    	try {
    		// Uses the same name/width/radius key scheme as the rounded-corner methods, but the
    		// loadBitmap prefix keeps the two apart.
    		String fname = "loadBitmap" + "_" + senderName + "_" + width + "_" + radius;
	
    		if (!Init.bitmapCache.isBitmapExist(fname) || recompile) {
    			if (path != null) {
    				Params paramsHelper = new Params(path, null, width, height, radius, adjust, scale, "loadBitmap", prioritize);
       			 	Bitmap bitmapOriginal = IMService.imageHelperSE.exe(paramsHelper);
       			 
       			 	if (bitmapOriginal != null) {
       			 		Init.bitmapCache.save(fname, bitmapOriginal);
       			 	}
    			}
    		}
    		
    		// Without adjust, the cache is read with 0, 0 instead of the requested width and
    		// height.
    		if (adjust) {
    			b = Init.bitmapCache.getBitmap(fname, width, height);
    		} else {
    			b = Init.bitmapCache.getBitmap(fname, 0, 0);
    		}
    	} catch (Exception e) {
    		
    	}
    	
    	return b;
	}
	
	public static Bitmap getFuserfaceIconBitmap(String fusername, String path, int width, int height, boolean recompile, boolean prioritize) {
		try {
			// A null or empty path, or one without a dot, returns null without touching the cache,
			// because the name is cut at the first dot below.
			if (path != null && path.length() > 0 && path.contains(".")) {
				String fname = "fuserface" + "_" + fusername + "_" + width;
				
	    		if (!Init.bitmapCache.isBitmapExist(fname) || recompile) {
	    			// The request size comes from Init.fourtyEightDp, not width. The part of the
	    			// name before the first dot gets "_small.gif", so "face.jpg" becomes
	    			// "face_small.gif".
	    			String fullpath = "http://images.example/uploader/image.php?width=" + Init.fourtyEightDp + "&height=" + Init.fourtyEightDp + "&image=/im/userface/" + fusername + "/" + path.substring(0, path.indexOf(".")) + "_small.gif";
	    			Params paramsHelper = new Params(fullpath, null, width, height, 360, true, false, "loadBitmap", prioritize);
	    			Bitmap bitmapFiles = IMService.imageHelperSE.exe(paramsHelper);
	    			
	    			if (bitmapFiles != null) {
	   			 		Init.bitmapCache.save(fname, bitmapFiles);
	   			 	}
	    		}
	    		
	    		return Init.bitmapCache.getBitmap(fname, width, height);
			}
    	} catch (Exception e) {
    		
    	}
		
		return null;
	}
	
	public static Bitmap getPhotoGalleryBitmap(String fusername, String filename, int width, int height, boolean recompile, boolean prioritize) {
		try {
			if (filename != null && filename.length() > 0 && filename.contains(".")) {
				// Every dot is removed for the key, so "a.b.png" becomes "abpng", while the
				// request below uses the filename unchanged.
				String fname = filename.replace(".", "");
								
				String fn = "photogallery" + "_" + fusername + "_" + fname + "_" + width;
				
	    		if (!Init.bitmapCache.isBitmapExist(fn) || recompile) {
	    			String fullpath = "http://images.example/uploader/image.php?width=" + Init.fourtyEightDp + "&height=" + Init.fourtyEightDp + "&image=/im/sharing/" + fusername + "/" + filename;
	    			Params paramsHelper = new Params(fullpath, null, width, height, 360, true, false, "loadBitmap", prioritize);
	    			Bitmap bitmapFiles = IMService.imageHelperSE.exe(paramsHelper);
	    			
	    			if (bitmapFiles != null) {
	   			 		Init.bitmapCache.save(fn, bitmapFiles);
	   			 	}
	    		}
	    		
	    		return Init.bitmapCache.getBitmap(fn, width, height);
			}
    	} catch (Exception e) {
    		
    	}
		
		return null;
	}
	
	public static void recycleAllBitmaps() {
		// Returns at once; the clear and the messaging recycle that follows it run later on other
		// threads.
		Init.threadPool.submit(new ClearAllBitmapsTask());
	}
	
	public static void recycleMessagingBitmap() {
		Init.threadPool.submit(new RecycleMessagingBitmapTask());
	}
}
