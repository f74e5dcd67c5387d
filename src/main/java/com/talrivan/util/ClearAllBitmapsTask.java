/*
 * Each run starts a clear-all AsyncTask on a newly created cached thread pool.
 */
package com.talrivan.util;

import java.util.concurrent.Executors;

class ClearAllBitmapsTask implements Runnable {
	@Override
	public void run() {
		new ClearAllBitmapsAsyncTask(this).executeOnExecutor(Executors.newCachedThreadPool());
	}
}
