package com.talrivan.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.service.IMService;
import com.talrivan.util.ImageHelper;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;

/**
 * Profile screen with three photo slots that switch between header photos and regular photo
 * placeholders. Pressing back asks for confirmation before leaving a profile that is empty or has
 * changes.
 */
@SuppressLint("UseValueOf")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class UploadPhotos extends Activity {
	private String url;
	private SimpleDateFormat sdf;
	private EditText headline;
	private EditText aboutme;
	private EditText interest;
	private EditText languages;
	private EditText diet;
	private EditText birthdate;
	private Bitmap b;
	private Bitmap b2;
	private Bitmap b3;
	private Spinner country;
	private Spinner state;
	private Spinner religious;
	private Spinner ethnic;
	private Spinner height;
	private Spinner smoke;
	private Spinner drink;
	private Spinner bodyarts;
	private Spinner havekids;
	private Spinner wantkids;
	private Spinner relationship;
	private Spinner highestedu;
	private Spinner occupation;
	private Spinner intent;
	private Spinner bodytype;
	private Spinner sports;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean handled = false;
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_MENU:
			// The menu key is swallowed but reported as not handled.
			break;
		case KeyEvent.KEYCODE_BACK:
			// Both headline and aboutme being blank after trimming counts as an empty profile. If
			// either field is null, this branch is skipped and isChanged decides.
			if(headline != null && headline.getText().toString().trim().equals("") &&
			aboutme != null && aboutme.getText().toString().trim().equals(""))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog)
				.setMessage(R.string.ignore_update_profile)
				.setPositiveButton(R.string.update_my_profile_later, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
						}
				})
				.setNegativeButton(getString(R.string.delete_your_account), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						// Finishes this screen first, then brings NeedABreak forward with "delete"
						// set to true. REORDER_TO_FRONT reuses an existing NeedABreak instance
						// instead of stacking a new one.
						finish();
						Intent intent = new Intent(UploadPhotos.this, NeedABreak.class);
						intent.putExtra("delete", true);
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
				alert.show();
				// On phones the message width is capped at 250 px, so long text wraps inside the
				// dialog.
				if(!MultiPurposeTab.tabletSize)
				{
					TextView textView = (TextView) alert.findViewById(android.R.id.message);
					if(textView != null) textView.setMaxWidth(250);
		        }
				
				
				// Dialog buttons exist only once the dialog is shown, so this styling has to
				// follow show(). The null checks cover a dialog without that button.
				Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
				if (button != null) {
					button.setTextColor(Color.WHITE);
					button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
					button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
				}
				
				button = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
				if (button != null) {
					button.setTextColor(Color.WHITE);
					button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
					button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
				}
			}
			else if(isChanged){
				// Not cancelable, so the back key cannot close this prompt. YES saves and NO just
				// closes it; in both cases the activity stays open.
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog);
				builder.setMessage(getString(R.string.makesure_saveprofile))
			       .setCancelable(false)
			       .setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
			           @Override
			           public void onClick(final DialogInterface d, final int which) {
			        	   saveProfile();
			               
			           }
			       })
			       .setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
			           @Override
			           public void onClick(final DialogInterface dialog, final int id) {
			                dialog.cancel();
			           }
			       });
				AlertDialog alert = builder.create();
				alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
				alert.show();
				if(!MultiPurposeTab.tabletSize)
				{
					TextView textView = (TextView) alert.findViewById(android.R.id.message);
					if(textView != null) textView.setMaxWidth(250);
		        }
				Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
				if (button != null) {
					button.setTextColor(Color.WHITE);
					button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
					button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
				}
				
				button = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
				if (button != null) {
					button.setTextColor(Color.WHITE);
					button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
					button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
				}
			}
			else finish();
		    // Back is reported as handled in every branch, so the default back behaviour never
		    // runs and leaving happens only through finish().
		    handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, keyEvent);
			break;
		}
		
		return handled;
	}

	
	private void saveProfile() {
		// Any failure while reading the fields is swallowed and nothing is saved. For example, a
		// spinner with no selection returns null from getSelectedItem().
		try{
			Date date = new Date();
			try{
				// Text that Date(String) rejects leaves date at the current time, so an unparsable
				// birthdate is sent as today.
				date = new Date(birthdate.getText().toString());
			}catch(Exception ex2){}
			saveProfile(headline.getText().toString(), aboutme.getText().toString(), publicviewOn, 
				relationship.getSelectedItem().toString(), 
				intent.getSelectedItem().toString(), spotlightOn, sdf.format(date), 
				Integer.valueOf(heightInCm(height.getSelectedItem().toString())), 
				country.getSelectedItem().toString(), state.getSelectedItem().toString(), 
				religious.getSelectedItem().toString(), languages.getText().toString(), 
				ethnic.getSelectedItem().toString(), bodytype.getSelectedItem().toString(), 
				highestedu.getSelectedItem().toString(), occupation.getSelectedItem().toString(), 
				sports.getSelectedItem().toString(), diet.getText().toString(), 
				smoke.getSelectedItem().toString(), drink.getSelectedItem().toString(), 
				bodyarts.getSelectedItem().toString(), havekids.getSelectedItem().toString(), 
				wantkids.getSelectedItem().toString(), interest.getText().toString());
		}catch(Exception ex){
		}
	}

	// Toggles the three photo slots between the header photos and the regular photo placeholders.
	private void switchUpload() {
		// An exception part way through is swallowed. This can leave moreUpload and the button
		// label unchanged while some slots have already been redrawn.
		try{
		// moreUpload true means the header photos are shown next. The flag and the button label
		// flip at the end of each branch, so successive calls alternate between the two views.
		if (moreUpload) {
			if(textView00 != null)
			{
				if(b == null){
					// Every empty slot builds a new dialog in the shared field, so with all three
					// slots empty the field ends up holding the third one. The show and dismiss
					// runnables read the field when they run, not when they were posted.
					dialog = new ProgressDialog(UploadPhotos.this, R.style.AppTheme);
					dialog.setTitle(R.string.profile);
					dialog.setMessage(getString(R.string.loading));
					if (dialog!=null && !dialog.isShowing()){
						Init.handler.post(new Runnable(){
						@Override
						public void run() {
							runOnUiThread(new Runnable(){
								@SuppressWarnings("deprecation") 
								@Override
							    public void run(){
									try{
										dialog.onStart();
										dialog.show();
									} catch(Exception ex){
									}
								}
							});
						}
					});
					}
					Init.threadPool.submit(new Runnable(){
		                           @Override
		                           public void run() {
		                                   new AsyncTask<Integer, Void, Boolean>(){
		                                           @Override
		                                           protected Boolean doInBackground(Integer... params) {
		                                        	   // doInBackground only schedules work and returns at
		                                        	   // once. The bitmap load itself runs on Init.handler
		                                        	   // after 500 ms, not on the AsyncTask thread.
		                                        	   Init.handler.postDelayed(new Runnable(){
       	                                				@Override
	                   									public void run() {
		                                				// The request path is url + "/header_left" + apprStr
		                                				// + ".jpg", and the other two slots differ only in
		                                				// that name. If the load returns null, b stays null
		                                				// and the placeholder remains.
		                                				b = IMService.imageHelperSE.exe(new ImageHelper.ImageHelperSerialExecutor.Params(url + "/header_left" + apprStr + ".jpg", null, 128, 128, 360, false, false, "loadBitmap", true));
														if(b != null)
														{
															textView00.setText("");
															textView00.setBackgroundDrawable(new BitmapDrawable(b));
														}
		                                        	   		}
		                                        	    }, 500);
		                                        	   Init.handler.post(new Runnable(){
	                                        				@Override
                   									public void run() {
	                                        				// The dismiss fires about 800 ms after posting
	                                        				// whether or not the bitmap arrived. Because it goes
	                                        				// through the same Init.handler, it cannot run while
	                                        				// that handler is still inside the load runnable.
	                                        				Init.handler.postDelayed(new Runnable(){
	                                        				@Override
														public void run() {
	                                        				runOnUiThread(new Runnable(){
	                                        					@SuppressWarnings("deprecation") 
																@Override
	                                        				    public void run(){
	                                        						try{
	                                        							dialog.setCancelable(false);
	                                        							dialog.dismiss();
	                                        						} catch(Exception ex){
	                                        						}
	                                        					}
	                                        					});
													}
		                                        	   		}, 800);
	                                        	   			}
		                                        	    });
		                                                   return true;
		                                           }
		                                           @Override
		                                           protected void onPostExecute(Boolean result) {
		                                           }
		                                   }.executeOnExecutor(Executors.newCachedThreadPool());
		                           }
		                    });
				}
				// On the first visit b is still null here, because the load above only runs 500 ms
				// later. The placeholder shows until that runnable replaces it. Once loaded, b is
				// kept, so later switches reuse it without a new request or dialog.
				if(b != null)
				{
					textView00.setText("");
					textView00.setBackgroundDrawable(new BitmapDrawable(b));
				}
				else
				{
					textView00.setBackgroundResource(R.drawable.userface_default);
					textView00.setText(getString(R.string.header1));
				}
			}
			if(textView01 != null)
			{
				if(b2 == null){
					dialog = new ProgressDialog(UploadPhotos.this, R.style.AppTheme);
					dialog.setTitle(R.string.profile);
					dialog.setMessage(getString(R.string.loading));
					if (dialog!=null && !dialog.isShowing()){
						Init.handler.post(new Runnable(){
						@Override
						public void run() {
							runOnUiThread(new Runnable(){
								@SuppressWarnings("deprecation") 
								@Override
							    public void run(){
									try{
										dialog.onStart();
										dialog.show();
									} catch(Exception ex){
									}
								}
							});
						}
					});
					}
					Init.threadPool.submit(new Runnable(){
		                           @Override
		                           public void run() {
		                                   new AsyncTask<Integer, Void, Boolean>(){
		                                           @Override
		                                           protected Boolean doInBackground(Integer... params) {
		                                        	   Init.handler.postDelayed(new Runnable(){
       	                                				@Override
	                   									public void run() {
		                                				b2 = IMService.imageHelperSE.exe(new ImageHelper.ImageHelperSerialExecutor.Params(url + "/header_center" + apprStr + ".jpg", null, 128, 128, 360, false, false, "loadBitmap", true));
														if(b2 != null)
														{
															textView01.setText("");
															textView01.setBackgroundDrawable(new BitmapDrawable(b2));
														}
		                                        	   		}
		                                        	    }, 500);
		                                        	   Init.handler.post(new Runnable(){
	                                        				@Override
                   									public void run() {
	                                        				Init.handler.postDelayed(new Runnable(){
	                                        				@Override
														public void run() {
	                                        				runOnUiThread(new Runnable(){
	                                        					@SuppressWarnings("deprecation") 
																@Override
	                                        				    public void run(){
	                                        						try{
	                                        							dialog.setCancelable(false);
	                                        							dialog.dismiss();
	                                        						} catch(Exception ex){
	                                        						}
	                                        					}
	                                        					});
													}
		                                        	   		}, 800);
	                                        	   			}
		                                        	    });
		                                                   return true;
		                                           }
		                                           @Override
		                                           protected void onPostExecute(Boolean result) {
		                                           }
		                                   }.executeOnExecutor(Executors.newCachedThreadPool());
		                           }
		                    });
				}
				// As with the left slot, b2 is normally still null right after scheduling, so the
				// placeholder appears first.
				if(b2 != null)
				{
					textView01.setText("");
					textView01.setBackgroundDrawable(new BitmapDrawable(b2));
				}
				else
				{
					textView01.setBackgroundResource(R.drawable.userface_default);
					textView01.setText(getString(R.string.header2));
				}
			}
			if(textView02 != null)
			{
				if(b3 == null){
					dialog = new ProgressDialog(UploadPhotos.this, R.style.AppTheme);
					dialog.setTitle(R.string.profile);
					dialog.setMessage(getString(R.string.loading));
					if (dialog!=null && !dialog.isShowing()){
						Init.handler.post(new Runnable(){
						@Override
						public void run() {
							runOnUiThread(new Runnable(){
								@SuppressWarnings("deprecation") 
								@Override
							    public void run(){
									try{
										dialog.onStart();
										dialog.show();
									} catch(Exception ex){
									}
								}
							});
						}
					});
					}
					Init.threadPool.submit(new Runnable(){
		                           @Override
		                           public void run() {
		                                   new AsyncTask<Integer, Void, Boolean>(){
		                                           @Override
		                                           protected Boolean doInBackground(Integer... params) {
		                                        	   Init.handler.postDelayed(new Runnable(){
       	                                				@Override
	                   									public void run() {
		                                				b3 = IMService.imageHelperSE.exe(new ImageHelper.ImageHelperSerialExecutor.Params(url + "/header_right" + apprStr + ".jpg", null, 128, 128, 360, false, false, "loadBitmap", true));
														if(b3 != null)
														{
															textView02.setText("");
															textView02.setBackgroundDrawable(new BitmapDrawable(b3));
														}
		                                        	   		}
		                                        	    }, 500);
		                                        	   Init.handler.post(new Runnable(){
	                                        				@Override
                   									public void run() {
	                                        				Init.handler.postDelayed(new Runnable(){
	                                        				@Override
														public void run() {
	                                        				runOnUiThread(new Runnable(){
	                                        					@SuppressWarnings("deprecation") 
																@Override
	                                        				    public void run(){
	                                        						try{
	                                        							dialog.setCancelable(false);
	                                        							dialog.dismiss();
	                                        						} catch(Exception ex){
	                                        						}
	                                        					}
	                                        					});
													}
		                                        	   		}, 800);
	                                        	   			}
		                                        	    });
		                                                   return true;
		                                           }
		                                           @Override
		                                           protected void onPostExecute(Boolean result) {
		                                           }
		                                   }.executeOnExecutor(Executors.newCachedThreadPool());
		                           }
		                    });
				}
				// As with the left slot, b3 is normally still null right after scheduling, so the
				// placeholder appears first.
				if(b3 != null)
				{
					textView02.setText("");
					textView02.setBackgroundDrawable(new BitmapDrawable(b3));
				}
				else
				{
					textView02.setBackgroundResource(R.drawable.userface_default);
					textView02.setText(getString(R.string.header3));
				}
			}
			// The label now offers the regular photos, which the else branch shows on the next
			// call.
			moreBtn.setText(getString(R.string.upload_more_photos));
			moreUpload = false;
		}else{
			if(textView00 != null)
			{
				textView00.setBackgroundResource(R.drawable.userface_default);
				textView00.setText(getString(R.string.photo1));
			}
			if(textView01 != null)
			{
				textView01.setBackgroundResource(R.drawable.userface_default);
				textView01.setText(getString(R.string.photo2));
			}
			if(textView02 != null)
			{
				textView02.setBackgroundResource(R.drawable.userface_default);
				textView02.setText(getString(R.string.photo3));
			}
			
			moreBtn.setText(getString(R.string.upload_header_photo));
			moreUpload = true;
		}
		}catch(Exception ex){
			
		}
    } 
	private TextView textView00;
	private TextView textView01;
	private TextView textView02;
	
	private String apprStr;
	private boolean isChanged;
	private TextView moreBtn;
	private ProgressDialog dialog;
	private boolean spotlightOn;
	private boolean publicviewOn;
	private boolean moreUpload;
}
