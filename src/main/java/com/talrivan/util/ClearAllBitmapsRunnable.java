/*
 * Empties Init.bitmapCache and then queues the messaging-bitmap recycle chain. An exception from
 * either step is swallowed, so nothing reports back.
 */
package com.talrivan.util;

import com.talrivan.Init;

class ClearAllBitmapsRunnable implements Runnable {
	final ClearAllBitmapsAsyncTask owner;

    ClearAllBitmapsRunnable(final ClearAllBitmapsAsyncTask o) {
        owner = o;
    }

    @Override
	public void run() {
    	try {
	    	Init.bitmapCache.clear();
	    	ImageManager.recycleMessagingBitmap();
    	} catch (Exception e) {
    		
    	}
	}
}
