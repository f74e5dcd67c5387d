/*
 * Shows a full-screen, title-less WebView page in a fixed orientation and sends users back to
 * Login when the IM service is missing or unauthenticated. onCreate only creates the WebView and
 * locks rotation to the current orientation. After a 100 ms delay, a pool hop and an AsyncTask,
 * onResume works on the UI thread: it clears Init.onPaused, checks authentication, starts
 * ShowWebviewTask once and sends an analytics event. ShowWebviewTask does its real work in
 * onPreExecute, where it configures the WebView, loads the page and makes the WebView the content
 * view. The back key walks the WebView history, and onStart and onStop report the activity to
 * EasyTracker.
 */
package com.talrivan.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.util.ViewUtil;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.concurrent.Executors;

@TargetApi(11)
public class Invitation extends Activity {	
	/**
	 * Created in onCreate but only set as the content view by ShowWebviewTask, so the screen shows
	 * no page until that task runs.
	 */
	private WebView webview;
	/**
	 * Set when ShowWebviewTask is launched, so only the first resume of this instance loads the
	 * page.
	 */
	private boolean showInvitationLoaded = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Remove notification bar
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); //Set the flag to Full Screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		this.webview = new WebView(this);		
		
		// Fixes the orientation that is current at creation time.
		lockScreenRotation();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean bRet = false;
    	
    	// Back goes to the previous page while the WebView has history. In every other case the
    	// key goes to the default Activity handling.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webview != null && this.webview.canGoBack())
    	{
    		this.webview.goBack();
    		bRet = true;
    	}
    	else
    	{
    		bRet = super.onKeyDown(keyCode, event);
    	}
		
		return bRet;
    }
	
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// 100 ms after destruction, a pool thread unbinds the content tree and the WebView.
    	// Failures are swallowed.
    	Init.handler.postDelayed(new Runnable(){    		
			@Override
			public void run() {
				Init.threadPool.submit(new Runnable(){
					@Override
					public void run() {
						try
						{
							ViewUtil.unbindDrawables(Invitation.this.getWindow().
									getDecorView().
									findViewById(android.R.id.content),
									true);
							
							ViewUtil.unbindReferences(Invitation.this.getWindow().
									getDecorView().
									findViewById(android.R.id.content));
							
							if(Invitation.this.webview != null)
							{
								ViewUtil.unbindReferences(Invitation.this.webview);
							}
						}
						catch(Exception e)
						{
							// do nothing, suppressed
						}
					}});
				}}, 100);
    }    
    
    @Override
    public void onStart() {
      super.onStart();
      EasyTracker.getInstance().activityStart(this);
      EasyTracker.getInstance().setContext(this);
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	// activityStop is delayed 100 ms and run on the UI thread, and any failure is swallowed.
    	Init.handler.postDelayed(new Runnable(){    		
			@Override
			public void run() {
				Invitation.this.runOnUiThread(new Runnable(){
					@Override
					public void run() {
			    	    try
			    	    {
			    	    	EasyTracker.getInstance().activityStop(Invitation.this);
			    	    }
			    	    catch(Exception e){
			    	    	// do nothing, suppressed
			    	    }
						}});					
				}}, 100);	    	
    }    
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	Init.onPaused = true;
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
								Invitation.this.runOnUiThread(new Runnable(){
									@Override
									public void run() {									
										try
										{
									    	Init.onPaused = false;
											
									    	// A null service or an unauthenticated user sends the
									    	// user to Login.
									    	if(Init.imService == null || (Init.imService != null && !Init.imService.isUserAuthenticated()))
											{	
												try 
												{				
													  // Login is started in the finally block, so it
													  // launches even if finish throws. No return follows,
													  // so the page load and analytics below still run.
													  Invitation.this.finish();
												} 
												finally 
												{
													Intent loginActivityIntent = new Intent(Init.instance, Login.class);
													loginActivityIntent.setAction(Intent.ACTION_MAIN);
													loginActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);		
													Invitation.this.startActivity(loginActivityIntent);
												}
											}
									    	
									    	if (showInvitationLoaded == false)
											{
									    		// Set before posting the task, so a second resume
									    		// cannot launch another one.
									    		showInvitationLoaded = true;
									    		
												Init.handler.post(new Runnable(){    		
													@Override
													public void run() {
														new ShowWebviewTask().executeOnExecutor(Executors.newCachedThreadPool());
													}}
												);										
											}
													
											// Starts a new analytics session and logs an
											// app_flow/invitation event on every resume that
											// reaches this point.
											EasyTracker.getTracker().setStartSession(true);
											EasyTracker.getTracker().sendEvent("app_flow", "invitation", "", null); 		
										}
										catch(Exception e){}
								}});
								
								return true;
						      }

								@Override
								protected void onPostExecute(Boolean otResponse)
								{
									// Do nothing...
								}			
						}.executeOnExecutor(Executors.newCachedThreadPool());
				}});	
			}}, 100);
	}
	
    private void lockScreenRotation()
    {	    	
  		// Maps the current configuration orientation to a fixed requested orientation. Any other
  		// value leaves the request unchanged.
  		Configuration config = getResources().getConfiguration();
  		
  		switch (config.orientation) {
       	case Configuration.ORIENTATION_LANDSCAPE:
       		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
             break;
       	case Configuration.ORIENTATION_PORTRAIT:
       		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
             break;	            
        default:
      	  	break;	            
       	}    	
    }	
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
	    try
	    {
			if(this.webview != null)
			{
			    // Portrait enables JavaScript and every other orientation disables it. The page is
			    // then reloaded so the change takes effect.
			    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			    	this.webview.getSettings().setJavaScriptEnabled(true);
			    }		    
			    else{
			    	this.webview.getSettings().setJavaScriptEnabled(false);
			    }
		   	    
		   	    this.webview.reload();
			}
	    }
	    catch(Exception e){}
	}  	

	/**
	 * The background and post-execute steps do nothing. Launching the task only serves to run
	 * onPreExecute, which posts the WebView setup to Init.handler and then to the UI thread.
	 */
	private class ShowWebviewTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... args) {
			// DUMMY METHOD
		    return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Init.handler.post(new Runnable(){    		
				@Override
				public void run() {
					Invitation.this.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if(Invitation.this.webview != null)
							{
								try
								{
									// The client is installed before loading, so its callbacks
									// also cover the first page.
									Invitation.this.webview.setWebViewClient(new WebViewClient(){
										@Override
										  public void onPageFinished(WebView view, String url) {
											 // Re-applies the same settings each time a page
											 // finishes loading.
											 Invitation.this.webview.getSettings().setJavaScriptEnabled(true);
											 
											 Invitation.this.webview.setWebChromeClient(new WebChromeClient());
											 Invitation.this.webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
											 Invitation.this.webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
											 Invitation.this.webview.getSettings().setUseWideViewPort(true);
											 Invitation.this.webview.getSettings().setLoadsImagesAutomatically(true);
											 Invitation.this.webview.requestFocus(View.FOCUS_DOWN);
										  }
										  		  
										  @Override
										  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
										  {
											 // On a load error, the current content is cleared and
											 // a white background with the blank drawable is
											 // shown.
											 Invitation.this.webview.clearView();
											 Invitation.this.webview.setBackgroundColor(0xFFFFFFFF);							 
											 Invitation.this.webview.setBackgroundResource(R.drawable.blank);
										  }
										});						
									 
									 Invitation.this.webview.setFocusable(true);
									 
									 // These settings are applied before loadUrl, so the first
									 // request already runs with JavaScript on and the cache
									 // disabled.
									 Invitation.this.webview.getSettings().setJavaScriptEnabled(true);
									 									 
									 Invitation.this.webview.setWebChromeClient(new WebChromeClient());
									 Invitation.this.webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
									 Invitation.this.webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
									 Invitation.this.webview.getSettings().setUseWideViewPort(true);
									 Invitation.this.webview.getSettings().setLoadsImagesAutomatically(true);
									 Invitation.this.webview.requestFocus(View.FOCUS_DOWN);
									 Invitation.this.webview.loadUrl("https://socialauth.example");
									 // The content view is set last, after the load has begun.
									 Invitation.this.setContentView(Invitation.this.webview);
								}
								catch(Exception e){
								}
							}
					}});
				}}
			);	    	
		}
		
		@Override
		protected void onPostExecute(String unused) {
			// DUMMY METHOD
		}
	}    
}
