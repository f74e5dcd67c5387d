/*
 * Puts the Init image maps into one list: keyed bitmaps, drawables, smileys, cache files, bubble
 * pieces, heightLeft/heightRight, overlays, scaled middles and circleBitmap. It then walks that
 * list, treats each element as a Map.Entry whose value is a Bitmap, and recycles that value unless
 * it is already recycled. Any exception during the walk is caught and dropped, so the caller never
 * learns how far it got.
 */
package com.talrivan.util;

import android.graphics.Bitmap;

import com.talrivan.Init;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

class RecycleMessagingBitmapRunnable implements Runnable {
	final RecycleMessagingBitmapAsyncTask owner;

    RecycleMessagingBitmapRunnable(final RecycleMessagingBitmapAsyncTask o) {
        owner = o;
    }
    
    @SuppressWarnings("rawtypes")
    @Override
	public void run() {
    	try {
	    	// Raw WeakHashMap lets maps with differing generic types share one list; the add order
	    	// below only sets the order of the walk.
	    	ArrayList<WeakHashMap> al = new ArrayList<WeakHashMap>();
	    	
	    	al.add(Init.mBitmaps);
			al.add(Init.mStrBitmaps);
			al.add(Init.mDrawables);
			al.add(Init.smileys);
			
			al.add(Init.bitmapCacheFiles);
		
			al.add(Init.mFuserfaceIconHs);
			
			al.add(Init.bubbleChatLeftBitmap1);
			al.add(Init.bubbleChatLeftBitmap2);
			al.add(Init.bubbleChatLeftBitmap3);
			al.add(Init.bubbleChatLeftBitmap4);
			al.add(Init.bubbleChatLeftBitmap5);
			al.add(Init.bubbleChatLeftBitmap6);
			
			al.add(Init.bubbleChatRightBitmap1);
			al.add(Init.bubbleChatRightBitmap2);
			al.add(Init.bubbleChatRightBitmap3);
			al.add(Init.bubbleChatRightBitmap4);
			al.add(Init.bubbleChatRightBitmap5);
			al.add(Init.bubbleChatRightBitmap6);
			
			al.add(Init.fuserfaceIconBitmap);
			
			al.add(Init.heightLeft1);
			al.add(Init.heightLeft2);
			al.add(Init.heightLeft3);
			al.add(Init.heightLeft4);
			al.add(Init.heightLeft5);
			al.add(Init.heightLeft6);
			
			al.add(Init.heightRight1);
			al.add(Init.heightRight2);
			al.add(Init.heightRight3);
			al.add(Init.heightRight4);
			al.add(Init.heightRight5);
			al.add(Init.heightRight6);
			
			al.add(Init.heightUserface);
			al.add(Init.overlayLeft);
			al.add(Init.overlayRight);
			al.add(Init.overlayUserface);
			
			al.add(Init.scaledBitmapMiddle1);
			al.add(Init.scaledBitmapMiddle2);
			al.add(Init.scaledBitmapMiddle3);
			al.add(Init.scaledBitmapMiddle4);
			al.add(Init.scaledBitmapMiddle5);
			al.add(Init.scaledBitmapMiddle6);
			
			al.add(Init.circleBitmap);
	    	
	    	// Each list element is cast to Map.Entry and its value to Bitmap, and the isRecycled
	    	// check skips values already recycled.
	    	Iterator itr = al.listIterator();
	    	
	    	while (itr.hasNext()) {
				Map.Entry e = (Map.Entry)itr.next();
				if (!((Bitmap)e.getValue()).isRecycled()) {
					((Bitmap)e.getValue()).recycle();
				}
	    	}
    	} catch (Exception e) {
    		
    	}
	}
}
