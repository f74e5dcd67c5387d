/*
 * Searches members by the username given in an ACTION_SEARCH intent, from creation or a new
 * intent. Offline, it shows a dialog whose OK button finishes the activity. Otherwise it shows a
 * progress dialog and runs the request on searchThread through IMService.httpPostSE. The raw
 * result is stored in the static Intent i, under action "Take Member List" and extra "memberList".
 * finishThread then dismisses the progress dialog and finishes the activity. onPause and onResume
 * toggle Init.onPaused, and onDestroy schedules view cleanup.
 */
package com.talrivan.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.service.IMService;
import com.talrivan.util.NetworkUtil;
import com.talrivan.util.ViewUtil;

@TargetApi(11)
public class SearchUsername extends Activity {
	private static final String TAG = "SearchUsername";
	/**
	 * Static and overwritten by each completed search. It stays null until the first one returns,
	 * and outlives this activity for any code that reads it.
	 */
	public static Intent i = null;
	/**
	 * Its cancel button only dismisses the dialog: the search thread keeps running and still
	 * finishes the activity when it returns.
	 */
	private ProgressDialog searchDialog = null;
	private static final int SEARCH_USERNAME_NOT_CONNECTED_TO_NETWORK = 0;
	 
	@Override  
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
	    handleIntent(getIntent());
	}
	 
	@Override  
	protected void onNewIntent(Intent i) {
        setIntent(i);
        handleIntent(i);
	}
	 
	private void handleIntent(Intent intent) {
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	        String query = intent.getStringExtra(SearchManager.QUERY);
	        Log.d(TAG, "SearchUsername | query="+query);
	        final String username = query;
	        
	        if (!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE) == true){
	        	showDialog(SEARCH_USERNAME_NOT_CONNECTED_TO_NETWORK);
	        } else {
	        	searchDialog = new ProgressDialog(this, R.style.AppTheme);
	        	searchDialog.setTitle(getString(R.string.search_friend));
	        	searchDialog.setMessage(getString(R.string.loading));
	        	
	        	// The dialog is set up and shown from UI-thread runnables. The show is posted
	        	// again via Init.handler and is skipped if the dialog is already showing.
	        	runOnUiThread(new Runnable() {
	        		public void run() {
	        			searchDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int which){
	        					searchDialog.dismiss();
	        				}
	        			});
	        			if (searchDialog != null && !searchDialog.isShowing()){
	        				Init.handler.post(new Runnable() {
	        					public void run() {
	        						runOnUiThread(new Runnable() {
	        							public void run() {
	        								try{
	        									// Exceptions during show are ignored, for example
	        									// when the window is no longer valid.
	        									searchDialog.onStart();
	        									searchDialog.show();
	        								}catch(Exception e){}
	        							}
	        						});
	        					}
	        				});
	        			}
	        		}
	        	});
	        	
	        	// Created here but started only by searchThread after the request returns.
	        	// Dismissal and finish therefore always follow the network call.
	        	final Thread finishThread = new Thread(){
					public void run(){
						//dismiss search dialog
	    	        	if (searchDialog != null) {searchDialog.dismiss();}
	    	        	//dismiss current activity
	    	        	SearchUsername.this.finish();
					}
				};
				
	            Thread searchThread = new Thread(){
	            	public void run(){
	            		new String();
	            		// A blocking call on searchThread, off the UI thread, with the username as
	            		// the third argument and "getMemberListParams" naming the request.
	            		String rawMemberList = IMService.httpPostSE.exe(new IMService.HttpPostSerialExecutor.Params(false, 0, username, null, null, null, null, null, null, null, null, null, false, "getMemberListParams", true, false, false));
	            		// i is set before finishThread starts, so it holds this search's result by
	            		// the time the activity finishes.
	            		i = new Intent("Take Member List");
	            		i.putExtra("memberList", rawMemberList);
	            		finishThread.start();
	            	}
	            };
				searchThread.start();
	        }
	    }
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
		AlertDialog.Builder builder = null;
		AlertDialog alert = null;
		Button b;
	    switch(id) {
	    case SEARCH_USERNAME_NOT_CONNECTED_TO_NETWORK:
	    	builder = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog);
	    	// OK finishes the activity, ending the failed offline search.
	    	builder.setTitle(R.string.search_username).setMessage(R.string.not_connected_to_network).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton){
	    			//dismiss current activity
	    			SearchUsername.this.finish();
	            }
	        });
	        alert = builder.create();
	        alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
	        alert.show();
	        // On non-tablet layouts the message width is capped at 250 pixels.
	        if (!MultiPurposeTab.tabletSize){
	        	TextView textView = (TextView) alert.findViewById(android.R.id.message);
			    if (textView != null) {
			    	textView.setMaxWidth(250);
			    }
	        }
	        b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		    if (b != null) {
		    	b.setTextColor(Color.WHITE);
		        b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
		        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
		    }
		    // Both button lookups are null-checked, since only a positive button is set on this
		    // builder.
		    b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
		    if (b != null) {
		    	b.setTextColor(Color.WHITE);
		        b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
		        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
		    }
	        break;
	    default:
	        dialog = null;
	    } 
	    return dialog;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleanup runs 100 ms later on a pool thread. Exceptions are swallowed so unbinding a
		// torn-down window cannot fail the task.
		Init.handler.postDelayed(new Runnable() {
			public void run() {
				Init.threadPool.submit(new Runnable() {
					public void run() {
						try {
							//kill all references
							ViewUtil.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content), true);
							ViewUtil.unbindReferences(getWindow().getDecorView().findViewById(android.R.id.content));
						} catch (Exception e) {
						}
					}
				});
			}
		}, 100);
	}
	 
	@Override
	protected void onPause() {
		super.onPause();
		Init.onPaused = true;
	}
	 
	@Override
	protected void onResume() {
		super.onResume();
		// No deferred work on resume, so only the shared pause flag is cleared.
		Init.onPaused = false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
	}
}
