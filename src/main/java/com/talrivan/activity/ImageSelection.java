/*
 * Lets the user pick a gallery image and hands its file path to PreviewScreen. onResume waits 100
 * ms, hops through the shared thread pool and an AsyncTask, then returns to the UI thread, clears
 * Init.onPaused and calls showImageSelection once. showImageSelection wires the preview
 * ImageView's click listener and prepares the Bundle and Intent. A tap launches the system picker.
 * onActivityResult resolves the chosen URI to a file path through the MediaStore DATA column,
 * starts PreviewScreen with it under "bitmap" and finishes. onDestroy releases view drawables and
 * references later, on a pool thread.
 */
package com.talrivan.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.util.ViewUtil;

import java.util.concurrent.Executors;

@TargetApi(11)
public class ImageSelection extends Activity implements
        View.OnClickListener {
    /**
     * Request code for the gallery pick. onClick passes the literal 0, which equals this value, so
     * the case in onActivityResult matches.
     */
    private static final int SELECT_IMAGE = 0;
    private ImageView selectimage;
    /**
     * Stops later resumes from rebuilding the listener, bundle and intent. Nothing in this class
     * resets it to false.
     */
    private boolean showImageSelectionLoaded = false;
    private String filepath;
    private Bundle fieldresults;
    private Intent intent;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        
        setContentView(R.layout.preview_screen);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    // Async
    private void showImageSelection() {	
		// Set first, so the check in onResume skips any later call for this instance.
		showImageSelectionLoaded = true;
		// ---get the ImageView and set it to listen to touch events---
		selectimage = (ImageView) findViewById(R.id.previewImageView);
		// Taps on the image do nothing until this runs, because the listener is only set here.
		selectimage.setOnClickListener(this);
		fieldresults = new Bundle();
		// Built once. onActivityResult needs both this and fieldresults to be non-null before it
		// can start PreviewScreen.
		intent = new Intent(ImageSelection.this, PreviewScreen.class);
    }

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.previewImageView:
			// --allow the user to select a photo---
			Intent pickIntent = new Intent(	Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(pickIntent, 0);
			break;
		}
	}

    @Override
    protected void onActivityResult(int requestcode,
            int resultcode,
            Intent imagereturnintent) {
			// ---check if the return is from the gallery---		
			super.onActivityResult(requestcode, resultcode, imagereturnintent);
			// A cancelled pick, or one that returns no URI, falls through without finishing and
			// leaves the screen open for another tap.
			if (resultcode == Activity.RESULT_OK
			    && imagereturnintent.getData() != null) {
			    switch (requestcode) {
			        case SELECT_IMAGE:
			            Uri selectedimage = imagereturnintent.getData();
			            
			            String[] filepathcolumn = { MediaStore.Images.Media.DATA };
			            Cursor cursor = null;
			   
			            try
			            {
				            // Asks the content resolver for only the DATA column of the picked
				            // item. If the provider returns no cursor, control goes straight to
				            // finish.
				            cursor = getContentResolver().query(
				            							selectedimage,
				            							filepathcolumn,
				            							null,
				            							null,
				            							null);
				   
				            if(cursor != null)
				            {
					            cursor.moveToFirst();
					   
					            int columnindex = cursor.getColumnIndex(filepathcolumn[0]);
					            // Reads the first row's value. A null path skips the hand-off
					            // below, but finish still runs.
					            filepath = cursor.getString(columnindex);
					            cursor.close();	        	
					            
					            if(intent != null && fieldresults != null && filepath != null)
					            {
						            // ---save the values in the Bundle---
						            fieldresults.putString("bitmap", filepath);						                            
						   
						            // ---attach the Bundle to the Intent---
						            intent.putExtras(fieldresults);
						   
						            // ---start the next Activity using the Intent---
						    		startActivity(intent);
					            }
				            }
				            
				            // Runs after any query that did not throw, whether or not
				            // PreviewScreen was started.
				            finish();			            		
			            }
			            finally
			            {
			            	// Closes the cursor if the query or a read threw before the close
			            	// above.
			            	if(cursor != null)
			            	{
			            		cursor.close();
			            	}
			            }
			   
			            break;				            
				}
			}
    }    
	
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// Cleanup runs 100 ms after destruction on Init.threadPool instead of inside onDestroy.
    	// Any exception is swallowed.
    	Init.handler.postDelayed(new Runnable(){    		
			@Override
			public void run() {
				Init.threadPool.submit(new Runnable(){
					@Override
					public void run() {
						try
						{			
							if(selectimage != null)
							{
								// Release references to drawables
								ViewUtil.stripImageView(selectimage, false);
							}
							
							ViewUtil.unbindDrawables(ImageSelection.this.getWindow().
									getDecorView().
									findViewById(android.R.id.content),
									true);
							
							ViewUtil.unbindReferences(ImageSelection.this.getWindow().
									getDecorView().
									findViewById(android.R.id.content));
							
							if(selectimage != null)
							{
								ViewUtil.unbindReferences(selectimage);
							}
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
    	// Shared flag across activities. The chain started in onResume clears it again.
    	Init.onPaused = true;
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();    	
    	// Work reaches the UI thread through a 100 ms delay, the shared pool and a fresh
    	// cached-pool AsyncTask. That task's background step only posts back to the UI thread.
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
								ImageSelection.this.runOnUiThread(new Runnable(){
									@Override
									public void run() {
										Init.onPaused = false;
										
										// Only the first resume of this instance builds the picker
										// wiring.
										if(showImageSelectionLoaded == false)
										{     		
											Init.handler.post(new Runnable(){    		
												@Override
												public void run() {
													ImageSelection.this.runOnUiThread(new Runnable(){
														@Override
														public void run() {
															showImageSelection();		    	    		
														}});
													}}
											);
										}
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
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }        
}
