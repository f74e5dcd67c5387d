/*
 * Each run starts the messaging-bitmap AsyncTask on a newly created cached thread pool.
 */
package com.talrivan.util;

import java.util.concurrent.Executors;

class RecycleMessagingBitmapTask implements Runnable {
	@Override
	public void run() {
		new RecycleMessagingBitmapAsyncTask(this).executeOnExecutor(Executors.newCachedThreadPool());
	}
}
