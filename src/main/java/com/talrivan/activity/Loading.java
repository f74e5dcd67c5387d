/*
 * Shows a spinning progress wheel that finishes itself on whichever comes first: a HIDE_ANIMATE
 * broadcast, a 10-second timeout, or the activity being paused. onCreate lays out the screen,
 * applies the orientation passed in the intent extras and starts the spinner. onResume hops to the
 * UI thread through a delay, the pool and an AsyncTask. There it checks authentication, marks
 * Init.splashShown, registers MessageReceiver once and schedules hideTimeout on Init.handler.
 * onDestroy cancels that timeout, unregisters the receiver and later unbinds the views.
 */
package com.talrivan.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.util.ViewUtil;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.concurrent.Executors;

@TargetApi(11)
public class Loading extends Activity 
{
	/**
	 * Log tag used by MessageReceiver.
	 */
	private static final String TAG = "SplashScreen";
	/**
	 * The only action the receiver's filter accepts. A sender must use this exact string and
	 * attach extras for the broadcast to take effect.
	 */
	public static final String HIDE_ANIMATE = "Hide Animate";
    private RelativeLayout relativeLayout0;
	private ProgressWheel loadingImage;
	/**
	 * Lets onResume register at most once and lets onDestroy unregister only after a registration
	 * attempt.
	 */
	private boolean receiverRegistered = false;
	/**
	 * The pending 10-second finish. It is kept so that a later resume or onDestroy can cancel it.
	 */
	private Runnable hideTimeout;
	
    public MessageReceiver messageReceiver = new MessageReceiver();
        	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create the main layout and display it on the screen
        setContentView(R.layout.loading);        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);        
        
        relativeLayout0 = (RelativeLayout)findViewById(R.id.relativeLayout0);
        loadingImage = (ProgressWheel)findViewById(R.id.loadingImage);
                
        // Lock to the orientation passed in by the caller
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) 
        {
            // A missing key falls back to ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, so an intent
            // without this extra leaves the rotation free.
            int currentOrientationFromSplash = extras.getInt("CURRENT_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // Passes the raw extra value to setRequestedOrientation.
            lockScreenRotation(currentOrientationFromSplash);
            
            // Resource Cleanup
            extras.clear();
        }
        
        // The spinner starts at once, before the authentication check in onResume.
        startAnimate();
    }
    
    private void startAnimate()
    {
		if(loadingImage != null)
		{
	    	// spin is only called when the wheel is not already spinning.
	    	if(!loadingImage.isSpinning())
			{
	    		loadingImage.spin();
			}
		}    	
    }
    
    private void stopAnimate()
    {
		if(loadingImage != null)
		{
			loadingImage.stopSpinning();			
		}    	
    }
    
    private void hideAnimate()
    {    	        
    	if(relativeLayout0 != null)
    	{
    		// GONE takes the wrapper out of layout, which hides the wheel inside it too.
    		relativeLayout0.setVisibility(View.GONE);
    	}
    }
        
    @Override
    protected void onPause()
    {
    	super.onPause();
    	// Pausing this screen ends it. After 100 ms and a pool and AsyncTask hop, onPaused is set,
    	// the wheel is hidden and stopped, and the activity finishes.
    	Init.handler.postDelayed(new Runnable(){    		
			@Override
			public void run() {
				Init.threadPool.submit(new Runnable(){
					@Override
					public void run() {
				    	new AsyncTask<Integer, Void, Boolean>(){
						      @Override
						      protected Boolean doInBackground(Integer... firstarg)
						      {						    	  
									// Set from the AsyncTask's background thread, not directly in
									// onPause as the other activities do.
									Init.onPaused = true;

									Init.handler.post(new Runnable(){    		
										@Override
										public void run() {
											Loading.this.runOnUiThread(new Runnable(){
												@Override
												public void run() {
									    			hideAnimate();									    			
									    			stopAnimate();
									    			Loading.this.finish();
        									}});
									}});
									
									return true;								
						      }

								@Override
								protected void onPostExecute(Boolean otResponse) {
									//do nothing
								}			
						}.executeOnExecutor(Executors.newCachedThreadPool());
				    	
				}});
				
			}}, 100);    	
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();    	
    	// Cancels the pending timeout so that its finish does not run after destruction.
    	Init.handler.removeCallbacks(hideTimeout);
    	if(messageReceiver != null)
    	{
    		if(receiverRegistered)
    		{
    			try
    			{
    				Loading.this.unregisterReceiver(messageReceiver);
    			}
    			catch(Exception e1){}
    			finally{
    				// Cleared in finally, so a failed unregister still leaves the flag false.
    				receiverRegistered = false;
    			}
    		}
    	}
    	// View cleanup runs 100 ms later on the UI thread. Hiding and stopping again stops a wheel
    	// that is still spinning.
    	Init.handler.postDelayed(new Runnable(){    		
			@Override
			public void run() {
				Loading.this.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						
						try
						{
							ViewUtil.unbindDrawables(Loading.this.getWindow().
									getDecorView().
									findViewById(android.R.id.content),
									true);
							
							ViewUtil.unbindReferences(Loading.this.getWindow().
									getDecorView().
									findViewById(android.R.id.content));
							
							if(Loading.this.relativeLayout0 != null)
							{
								ViewUtil.unbindReferences(Loading.this.relativeLayout0);
							}
							
							if(loadingImage != null)
							{
								ViewUtil.unbindReferences(loadingImage);
							}					
							
							Loading.this.hideAnimate();
							Loading.this.stopAnimate();
						}
						catch(Exception e){
							// Do nothing. Suppressed
						}
				}});	
			}}, 100);
    }    
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	Init.handler.postDelayed(new Runnable(){    		
			@Override
			public void run() {
				Init.threadPool.submit(new Runnable(){
					@Override
					public void run() {
						new AsyncTask<Integer, Void, Boolean>(){
						      @Override
						      protected Boolean doInBackground(Integer... firstarg)
						      {						    	  
									Loading.this.runOnUiThread(new Runnable(){
										@Override
										public void run() 
										{
								    			try 
								    			{				    				
									    		// When the user is not authenticated, Login is
									    		// started and the rest of this run is skipped.
									    		Init.onPaused = false;
								    			
								    			// Back to login when the service is gone or the user is not authenticated
								    			if(Init.imService == null || (Init.imService != null && !Init.imService.isUserAuthenticated()))
								    			{	
					   								try 
				    								{
					   		   							Loading.this.finish();
				   			   						}
					   		   						finally 
					   		   						{
							    			   			Intent loginActivityIntent = new Intent(Init.instance, Login.class);
							    						loginActivityIntent.setAction(Intent.ACTION_MAIN);
							    						loginActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);		
							    						Loading.this.startActivity(loginActivityIntent);
					   		   						}
					   		   						return;
								    			}							
								    			
												// Flag that splash is shown already
												Init.splashShown = true;
								    			
								    			// Register broadcast receivers
							   	    			if(messageReceiver != null)
							   	    			{
								    	    		if(!receiverRegistered)
								    	    		{
								    	    			// The flag is set before the attempt, so a failed
								    	    			// registration is not retried on later resumes, and
								    	    			// onDestroy will still try to unregister.
								    	    			receiverRegistered = true;
								    	    			
									    	    		IntentFilter myFilter = new IntentFilter();
									    	    		// Only HIDE_ANIMATE broadcasts reach the receiver.
									    	    		myFilter.addAction(HIDE_ANIMATE);    		    	    
									    	    		try
									    	    		{
									    	    			Loading.this.registerReceiver(messageReceiver, myFilter);
									    	    		}
									    	    		catch(Exception e){}
								    	    		}
							   	    			}
							   	    				
												// Hide the animation and finish after 10 seconds in case the broadcast never arrives
												if(hideTimeout != null)
												{
													Init.handler.removeCallbacks(hideTimeout);
												}
												hideTimeout = new Runnable(){    		
													// Replaces the callback of an earlier resume; onDestroy
													// cancels the pending one.
													@Override
													public void run() {
														Loading.this.runOnUiThread(new Runnable(){
															@Override
															public void run() {
												    			hideAnimate();												    			
												    			stopAnimate();												    			
												    			Loading.this.finish();
					    									}});										
													}};
												// Example: after a resume at t=0, this line runs at
												// about 100 ms, so with no broadcast the screen
												// finishes about 10.1 s after the resume.
												Init.handler.postDelayed(hideTimeout, 10000);
										}
										catch(Exception e){}
									}});
									
									return true;								
						      }

								@Override
								protected void onPostExecute(Boolean otResponse) {
									//do nothing
								}			
						}.executeOnExecutor(Executors.newCachedThreadPool());
					}});
				
			}}, 100);    	
    }    
    
    /**
     * Takes any ActivityInfo screen-orientation constant. SCREEN_ORIENTATION_UNSPECIFIED leaves
     * rotation free.
     */
    private void lockScreenRotation(int currentOrientationFromSplash)
	{
		setRequestedOrientation(currentOrientationFromSplash);
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Runs the same hide, stop and finish steps as the timeout. Finishing leads to onDestroy,
     * which cancels the still-pending timeout.
     */
    public class MessageReceiver extends BroadcastReceiver 
	{
		   @Override
		   public void onReceive(final Context context, final Intent intent) {
			Init.threadPool.submit(new Runnable(){
				@Override
				public void run() {
					new AsyncTask<Integer, Void, Boolean>(){									      
						@Override
						protected Boolean doInBackground(Integer... firstarg)
						{
							Loading.this.runOnUiThread(new Runnable(){
								@Override
								public void run() 
								{				    			   
									Log.d(TAG, "Loading | onReceive...");
									
									Bundle extra = intent.getExtras();
									// A broadcast without extras is ignored, even when its action
									// is correct.
									if (extra != null) 
									{
										String action = intent.getAction();
										if(action != null)
										{
											if(action.equals(HIDE_ANIMATE))
											{
												// Hide ProgressWheel Animate
												Init.handler.post(new Runnable(){    		
													@Override
													public void run() {
														Loading.this.runOnUiThread(new Runnable(){
															@Override
															public void run() {
												    			hideAnimate();												    			
												    			stopAnimate();												    			
												    			Loading.this.finish();
					    									}});										
													}}												
												);						    				    							    					
											}							
										}
									}
								}});
							return true;
					}
			
					@Override
					protected void onPostExecute(Boolean otResponse) {
						// Do nothing...
					}			
					}.executeOnExecutor(Executors.newCachedThreadPool());
				}});					      							
		}
	}    
}
