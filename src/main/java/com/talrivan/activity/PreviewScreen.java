/*
 * Shows a preview of an image whose file path arrives in the "bitmap" intent extra, with save and
 * cancel buttons. The view is built lazily: onResume waits 100 ms on Init.handler, goes through
 * Init.threadPool and an AsyncTask, then back to the UI thread. There it checks Init.imService,
 * and either redirects to Login or calls showPreviewScreen, at most once. onPause and onResume
 * toggle the shared Init.onPaused flag, and onDestroy schedules ViewUtil cleanup of the image and
 * view references.
 */
package com.talrivan.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.util.PhotoToLoad;
import com.talrivan.util.ViewUtil;

import java.util.concurrent.Executors;

@TargetApi(11)
public class PreviewScreen extends Activity {
	private ImageView gallerypic;
	private Button saveButton, cancelButton;
	private String filepath;
	/**
	 * Set at the start of showPreviewScreen and never reset, so later resumes of the same instance
	 * do not rebuild the preview.
	 */
	private boolean showPreviewScreenLoaded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_screen);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	private void showPreviewScreen() {
		showPreviewScreenLoaded = true;
		Bitmap bmp;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The path is read before the bundle is cleared. With no extras or no "bitmap" key,
			// filepath stays null and only the buttons get wired.
			filepath = extras.getString("bitmap");
			extras.clear();
		}
		if (filepath != null) {
			// The file is decoded here on the UI thread. Only the hand-off of the bitmap and its
			// target view goes to Init.threadPool as a PhotoToLoad task.
			bmp = BitmapFactory.decodeFile(filepath);
			gallerypic = (ImageView)findViewById(R.id.previewImageView);
			Init.threadPool.submit(new PhotoToLoad(bmp, gallerypic));
		}
		saveButton = (Button)findViewById(R.id.saveButton);
		cancelButton = (Button)findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing leads to onDestroy, which schedules the reference cleanup.
				finish();
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleanup runs 100 ms later on a pool thread, and any exception is swallowed. The fields
		// are null if showPreviewScreen never ran, for example after an unauthenticated resume,
		// which is why each is checked before unbinding.
		Init.handler.postDelayed(new Runnable() {
			public void run() {
				Init.threadPool.submit(new Runnable() {
					public void run() {
						try {
							//kill img
							ViewUtil.stripImageView(gallerypic, false);
							//kill all references
							ViewUtil.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content), true);
							ViewUtil.unbindReferences(getWindow().getDecorView().findViewById(android.R.id.content));
							if (saveButton != null) {ViewUtil.unbindReferences(saveButton);}
							if (cancelButton != null) {ViewUtil.unbindReferences(cancelButton);}
							if (gallerypic != null) {ViewUtil.unbindReferences(gallerypic);}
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
		// Init.onPaused is shared: each of these activities sets it true on pause and false on
		// resume.
		Init.onPaused = true;
	}
	 
	@Override
	protected void onResume() {
		super.onResume();
		// Whatever the thread hops, the body finally runs on the UI thread: 100 ms delay, then
		// pool, then an AsyncTask on a new cached pool, then runOnUiThread.
		Init.handler.postDelayed(new Runnable() {
			public void run() {
				Init.threadPool.submit(new Runnable() {
					public void run() {
						new AsyncTask<Integer, Void, Boolean>() {
							protected Boolean doInBackground(Integer... paramVarArgs){
								runOnUiThread(new Runnable() {
									public void run() {
										Init.onPaused = false;
										// With no service or an unauthenticated user, the activity
										// finishes and Login is launched as a MAIN/LAUNCHER
										// intent. The finally block starts Login even if finish
										// throws, and return skips the preview.
										if (Init.imService == null || (Init.imService != null && !Init.imService.isUserAuthenticated())){
											try{
								    			finish();
											} finally {
								    			Intent i = new Intent(Init.instance, Login.class);
								    			i.setAction(Intent.ACTION_MAIN);
								    			i.addCategory(Intent.CATEGORY_LAUNCHER);
								    			startActivity(i);
											}
											return;
										}
										// Reached only when authenticated; the preview is built
										// once, on the first such resume.
										if (!showPreviewScreenLoaded) {
											// Posting again queues showPreviewScreen behind the
											// current UI message instead of running it inline.
											Init.handler.post(new Runnable() {
												public void run() {
													runOnUiThread(new Runnable() {
														public void run() {
															showPreviewScreen();
												        }
												    });
												}
											});
										}
									}
								});
								return true;
							}
							protected void onPostExecute(Boolean result){
							}
						}.executeOnExecutor(Executors.newCachedThreadPool());
					}
				});
			}
		}, 100);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
	}
}
