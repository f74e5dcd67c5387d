/*
 * Starts push-message registration when the device has a Google account. A forced run or an empty
 * registration id from the GCM library triggers a fresh registration with the sender id. An id the
 * library marks as registered on the server only sets the gcmInitRunned flag. Any other id is sent
 * to the server helper from a background task started on the app's thread pool.
 */
package com.talrivan.android.gcm;

import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;
import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.util.DeviceUtil;

public class GCM
{
	private static final String TAG = "GCM";
	/**
	 * Holds the running server-registration task; null before the first one starts and again after
	 * it finishes.
	 */
	static AsyncTask<Void, Void, Void> mRegisterTask;
	
	public static void init(boolean runForConnected)
	{
	    if (DeviceUtil.deviceHasGoogleAccount())
	    {
	    	GCMRegistrar.checkDevice(Init.instance);
		    final String regId = GCMRegistrar.getRegistrationId(Init.instance);
		    if (runForConnected || regId.equals(""))
		    {
		    	GCMRegistrar.register(Init.instance, CommonUtilities.SENDER_ID);
		    }
		    else if (GCMRegistrar.isRegisteredOnServer(Init.instance))
		    {
		    	Log.d(TAG, "Device is already registered on server.");
		    	Init.editor.putBoolean("gcmInitRunned", true);
		    	Init.editor.commit();
		    }
		    else
		    {
		    	Init.threadPool.submit(new Runnable()
		    	{
					public void run()
					{
						mRegisterTask = new AsyncTask<Void, Void, Void>()
				    	{
				    	    @Override
				    	    protected Void doInBackground(Void... params)
				    	    {
				    	        ServerUtilities.register(Init.instance, regId);
				    	        return null;
				    	    }
				
				    	    @Override
				    	    protected void onPostExecute(Void result) 
				    	    {
				    	        mRegisterTask = null;
				    	    }
				
				    	};
				    	mRegisterTask.execute(null, null, null);
					}
		    	});
		    }
	    }
	}
}
