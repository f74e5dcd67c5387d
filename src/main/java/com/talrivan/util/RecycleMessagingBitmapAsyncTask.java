/*
 * Second hop of the recycle chain. RecycleMessagingBitmapTask starts it on its own cached pool,
 * and it submits the recycling runnable to Init.threadPool and returns true immediately;
 * onPostExecute does nothing.
 */
package com.talrivan.util;

import android.os.AsyncTask;

import com.talrivan.Init;

class RecycleMessagingBitmapAsyncTask extends AsyncTask<Integer, Void, Boolean> {
	final RecycleMessagingBitmapTask owner;
	
	RecycleMessagingBitmapAsyncTask(final RecycleMessagingBitmapTask recycleMessagingBitmapTask) {
		owner = recycleMessagingBitmapTask;
	}
	
	@Override
	protected Boolean doInBackground(Integer ... integer) {
		Init.threadPool.submit(new RecycleMessagingBitmapRunnable(this));
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean run) {
		
	}
}
