/*
 * Hands the cache-clearing job from a new cached pool on to Init.threadPool. It returns true at
 * once without waiting for the submitted runnable, and onPostExecute does nothing.
 */
package com.talrivan.util;

import android.os.AsyncTask;

import com.talrivan.Init;

class ClearAllBitmapsAsyncTask extends AsyncTask<Integer, Void, Boolean> {
	final ClearAllBitmapsTask owner;
	
	ClearAllBitmapsAsyncTask(final ClearAllBitmapsTask clearAllBitmapsTask) {
		owner = clearAllBitmapsTask;
	}
	
	@Override
	protected Boolean doInBackground(Integer ... integer) {
		Init.threadPool.submit(new ClearAllBitmapsRunnable(this));
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean run) {
		
	}
}
