package com.talrivan.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.service.IMService;
import com.talrivan.util.NetworkUtil;
import java.util.concurrent.Executors;

@SuppressWarnings("deprecation")
@SuppressLint("UseValueOf")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class UploadPhotos extends Activity {	
	private ProgressDialog dialog;
	private ProgressDialog showDialog;
	
	private Dialog changeStatusDG; 
	private ProgressDialog changeStatusDialog;
	private String type;
	private EditText reasonTxt;
	
	private boolean updateProfileResult;
	private TextView titleTxt;
	private Button saveBtn;
	
	private Bitmap b;
	
	private Spinner country, relationship;
	
	/**
	 * For defining change request
	 */
	@SuppressWarnings("deprecation")
	private void changeRequest(String maleOrFemale){
		// Any exception while the dialog is being built is swallowed. The dialog and the reminder
		// toast then simply do not appear.
		try{ 
 			// For defining layout separated from current activity
 			changeStatusDG = new Dialog(this);
 			// type is a field that is never reset here. If this dialog is closed without sending
 			// and opened again, the previous choice is still held even though the radio buttons
 			// start fresh.
 			changeStatusDG.setCanceledOnTouchOutside(true);
 			changeStatusDG.requestWindowFeature(Window.FEATURE_LEFT_ICON);
    		changeStatusDG.setContentView(R.layout.changerequest);
    		changeStatusDG.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_menu_contact_info);
    		changeStatusDG.setTitle(R.string.change_request);
    		changeStatusDG.setCancelable(true); 
    		
			RadioButton onlyManRadioBtn = (RadioButton) changeStatusDG.findViewById(R.id.specify_gender_man); 			
			onlyManRadioBtn.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View arg0) {
					// Set Change Request To Male here
					type = "Gender to Male";
				}
			});
			
			RadioButton onlyWomanRadioBtn = (RadioButton) changeStatusDG.findViewById(R.id.specify_gender_woman);	
			onlyWomanRadioBtn.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View arg0) {
					// Set Change Request To Female here
					type = "Gender to Female";
				}
			});					
			
			// setChecked does not fire the OnClickListener, so type stays unset until the user
			// actually taps a radio button. Until then OK shows the gender error toast. A null or
			// unrecognised value leaves both buttons enabled and unchecked.
			if (maleOrFemale != null) {
				if (maleOrFemale.equals("female")) {
					onlyWomanRadioBtn.setChecked(true);
					onlyManRadioBtn.setEnabled(false);
				} 
				else if (maleOrFemale.equals("male")) {
					onlyManRadioBtn.setChecked(true);
					onlyWomanRadioBtn.setEnabled(false);
				}	
			} 			
			
			Button okBtn = (Button)changeStatusDG.findViewById(R.id.request_ok_button);		
			okBtn.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View view) { 
					// The field is set at click time because the delayed runnable reads the reason
					// text later.
					reasonTxt = (EditText) changeStatusDG.findViewById(R.id.reason);			
					// With no network, showDialog(0) leads to onCreateDialog case 0, which shows
					// the network alert.
					if(!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE)){					
						showDialog(0);
					}	
					else{
						// Any missing piece keeps the dialog open and shows an error toast: no
						// gender choice, an empty reason, or no service. Nothing is sent in that
						// case.
						if (type == null || type.equals("") || reasonTxt.getText() == null || reasonTxt.getText().toString().equals("") || Init.imService == null) {
							LayoutInflater inflater = getLayoutInflater();
							View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));

							ImageView image = (ImageView) layout.findViewById(R.id.image);
							image.setImageResource(R.drawable.info);
							TextView toastTxt = (TextView) layout.findViewById(R.id.text);
							toastTxt.setText(getString(R.string.change_profile_gender_error));

							Toast toast = new Toast(Init.instance);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.setView(layout);
							toast.setDuration(Toast.LENGTH_LONG);
							toast.show();
						}
						else {					
							// A new progress dialog is created on every OK click. The timers below
							// dismiss the one held in the field when they fire.
							changeStatusDialog = new ProgressDialog(UploadPhotos.this, R.style.AppTheme);
							changeStatusDialog.setTitle("Change Request");
							changeStatusDialog.setMessage(getString(R.string.loading));	
								
							if(changeStatusDialog != null && !changeStatusDialog.isShowing()) {		
							    Init.handler.post(new Runnable() { 	    	    
							        public void run() {					    					        	
							    		runOnUiThread(new Runnable() {		
							    			@Override
							    			public void run() {		  
							    				try {							    					
							    					changeStatusDialog.onStart();
							    					changeStatusDialog.show();												    						    								    												    					
							    				} 
							    				catch(Exception e) {}
							    			}
							    		});	
							        }
							    });	
							}			
							
							Init.threadPool.submit(new Runnable() { 
					    		public void run() {

									// doInBackground does no work of its own; it only schedules
									// timers on Init.handler. The request is sent by the second
									// 800 ms runnable, not when this task completes, and
									// onPostExecute does nothing.
									new AsyncTask<Integer, Void, Boolean>() {
										@Override
										protected Boolean doInBackground(Integer... arg0) {
											Init.handler.post(new Runnable() { 
										    	public void run() {
										    		Init.handler.postDelayed(new Runnable() { 
										    	    	public void run() {
											    			// Dismiss the dialog after waiting for 0.8 seconds (if necessary)
											    			runOnUiThread(new Runnable() {		
											    				@Override
											    				public void run() {				    					
											    					try {
											    						// The dialog is made non-cancelable just before
											    						// dismissing, so a back press cannot cancel it in
											    						// the same instant.
											    						changeStatusDialog.setCancelable(false);
											    						changeStatusDialog.dismiss();
											    				    } 
											    					catch(Exception e) {}
											   					}
											    			});					
										    	    	}
										    		}, 800);
										    		
										    		Init.handler.postDelayed(new Runnable() { 
										    	    	public void run() {
										    	    		runOnUiThread(new Runnable() {		
									    						@Override
									    						public void run() {						    							
							    				    				// type and reasonTxt are read here, about 800 ms
							    				    				// after OK, not at the moment of the click. A radio
							    				    				// tap in that window changes what is sent.
							    				    				if(Init.imService.saveChangeRequest(type, reasonTxt.getText().toString())) { 
							    				    					try { 
							    				    						// Only a successful save closes the request dialog.
							    				    						// On failure it stays open with the reason text
							    				    						// kept, so the user can press OK again.
							    				    						changeStatusDG.dismiss();
										    							}
							    				    					catch(IllegalArgumentException e) {}
							    				    					
							    				    					// Show a toast that the change request was saved
							    				    					LayoutInflater inflater = getLayoutInflater();
							    				        				View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));
							    				    					
							    				    					ImageView image = (ImageView) layout.findViewById(R.id.image);
							    				    					image.setImageResource(R.drawable.info);
							    				    					TextView toastTxt = (TextView) layout.findViewById(R.id.text);
							    				    					toastTxt.setText(getString(R.string.save_profile_gender_change_request_success));
							    				    					
							    				    					Toast toast = new Toast(Init.instance);
							    				    					toast.setGravity(Gravity.CENTER, 0, 0);
							    				    					toast.setView(layout);
							    				    					toast.setDuration(Toast.LENGTH_LONG);
							    				    					toast.show();
							    				    				}
							    				    				else {
							    				    					LayoutInflater inflater = getLayoutInflater();
							    				        				View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));
							    				    					
							    				    					ImageView image = (ImageView) layout.findViewById(R.id.image);
							    				    					image.setImageResource(R.drawable.info);
							    				    					TextView toastTxt = (TextView) layout.findViewById(R.id.text);
							    				    					toastTxt.setText(getString(R.string.save_profile_gender_change_request_error));
								    				
							    				    					Toast toast = new Toast(Init.instance);
							    				    					toast.setGravity(Gravity.CENTER, 0, 0);
							    				    					toast.setView(layout);
							    				    					// The failure toast is short, while the success
							    				    					// toast is long.
							    				    					toast.setDuration(Toast.LENGTH_SHORT);
							    				    					toast.show();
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
										protected void onPostExecute(Boolean run) {}
									}.executeOnExecutor(Executors.newCachedThreadPool());
					    		}
					    	});										
							
							// A second timer also dismisses the progress dialog at 800 ms. The
							// dismiss inside the background task is the other one.
							Init.handler.post(new Runnable() {	    	    
						        public void run() { 
						        	Init.handler.postDelayed(new Runnable() {	    	    
							        	public void run() {  
							        		runOnUiThread(new Runnable() {		
							    				@Override
							    				public void run() {										
							    					changeStatusDialog.dismiss();
							 					}
							    			});	
							        	}
									}, 800); 	
						        }
						    });		 
						} 
					} 
				}  
	        });  		  
	
   			Button cancelBtn = (Button)changeStatusDG.findViewById(R.id.request_cancel_button);
   			cancelBtn.setOnClickListener(new Button.OnClickListener(){	 
			    public void onClick(View v){	
		    		try{
		    			changeStatusDG.dismiss();
					}
		    		catch(IllegalArgumentException e){} 
			    }
   	        }); 
   			
   			// Show change request dialog here  
			Init.handler.post(new Runnable() { 	    	    
		        public void run() { 
		        	runOnUiThread(new Runnable() {		
	    				@Override
	    				public void run() {
	    					changeStatusDG.show();	
	    				}
		    		});		        	
		        }
   		    }); 
   			
   			// Show reminder toast here
			LayoutInflater inflater = getLayoutInflater();
    		View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));
    		
    		ImageView image = (ImageView) layout.findViewById(R.id.image);
    		image.setImageResource(R.drawable.info);
    		
    		TextView toastTxt = (TextView) layout.findViewById(R.id.text);
    		toastTxt.setText(getString(R.string.change_profile_gender));
    		
    		Toast toast = new Toast(Init.instance);
    		toast.setGravity(Gravity.CENTER, 0, 0);
    		toast.setView(layout);
    		toast.setDuration(Toast.LENGTH_LONG);
    		toast.show(); 		
        }
		catch(Exception e){} 
	}
	
	/**
	 * Case 0 builds and shows the alert itself and returns null. The Activity therefore keeps no
	 * managed dialog, and every showDialog(0) builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id){
			case 0:
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog).setMessage(R.string.no_active_network);
				builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				
				AlertDialog alert = builder.create();
				alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
				alert.show();
				
				// Limit message width if displayed on smartphones
				if (!MultiPurposeTab.tabletSize) {
					TextView textView = (TextView) alert.findViewById(android.R.id.message);
					if(textView != null) {
						// On non-tablet screens the message width is capped at 250 pixels.
						textView.setMaxWidth(250);
					}
				}
				
				// Only a positive button is set on this alert, so the negative lookup below
				// returns null and is skipped.
				Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
				if(b != null) {
					b.setTextColor(0xFFFFFFFF); 
					b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
					b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
				}
				b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
				if(b != null) {
					b.setTextColor(0xFFFFFFFF); 
					b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
					b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
				}
			
				break;
			default:
				break;
		}
		return null;
	}
	
	// For saving profile
	public void saveProfile(final String headline, final String aboutme, final boolean publicview, final String relationships, final String intent, final boolean spotlight, final String birthdate, final int height, final String country, final String state, final String religious, final String languages, final String ethnic, final String bodytype, final String highestedu, final String occupation, final String sports, final String diet, final String smoke, final String drink, final String bodyart, final String havekids, final String wantkids, final String interest) {		
		try { 
			Log.d("UploadPhotos", "headline=" + headline);
			Log.d("UploadPhotos", "aboutme=" + aboutme);
			Log.d("UploadPhotos", "publicviewOn=" + publicview);
			Log.d("UploadPhotos", "relationship=" + relationships);
			Log.d("UploadPhotos", "intent=" + intent);
			Log.d("UploadPhotos", "spotlight=" + spotlight);
			Log.d("UploadPhotos", "birthdate=" + birthdate);
			Log.d("UploadPhotos", "height=" + height);
			Log.d("UploadPhotos", "country=" + country);
			Log.d("UploadPhotos", "state=" + state);
			Log.d("UploadPhotos", "religious=" + religious);
			Log.d("UploadPhotos", "languages=" + languages);
			Log.d("UploadPhotos", "ethnic=" + ethnic);
			Log.d("UploadPhotos", "bodytype=" + bodytype);
			Log.d("UploadPhotos", "highestedu=" + highestedu);			
			Log.d("UploadPhotos", "occupation=" + occupation);
			Log.d("UploadPhotos", "sports=" + sports);
			Log.d("UploadPhotos", "diet=" + diet);
			Log.d("UploadPhotos", "smoke=" + smoke);
			Log.d("UploadPhotos", "drink=" + drink);
			Log.d("UploadPhotos", "bodyart=" + bodyart);
			Log.d("UploadPhotos", "havekids=" + havekids);
			Log.d("UploadPhotos", "wantkids=" + wantkids);
			Log.d("UploadPhotos", "interest=" + interest);

			dialog = new ProgressDialog(this, R.style.AppTheme);
			dialog.setTitle(R.string.save_profile);
			dialog.setMessage(getString(R.string.loading));
					
			// dialog was just created, so it is never showing at this point and the show is always
			// scheduled.
			if(dialog != null && !dialog.isShowing()) {		
				Init.handler.post(new Runnable() { 
	        	    public void run() { 					    					        	
			    		runOnUiThread(new Runnable() {		
			    			@Override
			    			public void run() { 		  
			    				try {							    					
			    					dialog.onStart();
			    					dialog.show();									
			    				} 
			    				catch(Exception e) {} 
			    			}
			    		});			
	        	    }
			    }); 			
			}					
			
			// The save is started from Init.threadPool, and the AsyncTask runs on a new cached
			// thread pool made for this call.
			Init.threadPool.submit(new Runnable() { 
	    		public void run() {
	    			
			    	new AsyncTask<Integer, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Integer... arg0) {
		    				// The result is reset before scheduling because the dialog code below
		    				// reads this field later. The update runs on Init.handler after 200 ms
		    				// and the result dialog after 800 ms. A Handler runs its messages one
		    				// at a time in time order, so the read waits until updateProfile has
		    				// returned. Lowering 800 below 200 would show the failure dialog
		    				// before any result exists.
		    				updateProfileResult = false; 
			    			// updateProfile runs on Init.handler's thread, not on this background
			    			// thread. doInBackground only schedules work and returns true at once.
			    			Init.handler.postDelayed(new Runnable() { 
			    		    	public void run() {	
			    		    		updateProfileResult = Init.imService.updateProfile(headline, aboutme, publicview, relationships, intent, spotlight, birthdate, height, country, state, religious, languages, ethnic, bodytype, highestedu, occupation, sports, diet, smoke, drink, bodyart, havekids, wantkids, interest);
			    		    	}
			    		    }, 200);
			    			
			    			Init.handler.post(new Runnable() { 
					    	    public void run() { 
					    	    	Init.handler.postDelayed(new Runnable() { 
					    	    		public void run() {
							    	    	runOnUiThread(new Runnable() {		
							    				@Override
							    				public void run() {
							    					
							    					// Dismiss the dialog after waiting for 0.8 seconds (if necessary)
							    					try {				
							    						dialog.setCancelable(false);
							    						dialog.dismiss();
							    				    } 
							    					catch(Exception e) {} 
							    					
							    					final AlertDialog.Builder builder = new AlertDialog.Builder(UploadPhotos.this, R.style.Theme_Sherlock_Dialog);
							    					
							    					// Inform users that information is successfully saved. Set country value if it is not null to indicate that country field is changed fine.
							    					if (updateProfileResult) {	
														// The static IMService.country is updated only after
														// a successful save, and only when a non-empty
														// country was sent.
														if (country != null && !country.equals(""))
															IMService.country = country;
														
														// The title gets an " - EDITED" suffix, so it reads
														// as the update-profile text followed by " -
														// EDITED".
														titleTxt.setText(getString(R.string.update_profile) + " - EDITED");
														builder.setMessage(getString(R.string.update_profile_successful))
															.setCancelable(false)
															.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface d, int id) {	
																	try {
																		d.cancel();
																		// OK closes the alert and then leaves the screen
																		// through the back action.
																		onBackPressed();
																	} catch (Exception e){}
																} 
															});
														
														AlertDialog alert = builder.create();
														alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
														alert.show();
														
														// Limit message width if displayed on smartphones
														if (!MultiPurposeTab.tabletSize) {
															TextView textView = (TextView) alert.findViewById(android.R.id.message);
															if(textView != null) {
																textView.setMaxWidth(250);
															}
														}														
														
														Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
														if(b != null) {
															b.setTextColor(0xFFFFFFFF); 
															b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
															b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
														}
														b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
														if(b != null) {
															b.setTextColor(0xFFFFFFFF); 
															b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
															b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
														}
													}
													else { 		
														builder.setMessage(getString(R.string.update_profile_failed))
															.setCancelable(false)
															.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface d, int id) {	
																// YES retries by clicking the save button, which
																// runs whatever save handler that button has.
																saveBtn.performClick();
															}
														})
														.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int id) {
																// NO only closes the alert; the screen and the
																// entered values stay as they are.
																dialog.cancel();	        			
															}
														}); 										
														
														AlertDialog alert = builder.create();
														alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
														alert.show();
														
														// Limit message width if displayed on smartphones
														if (!MultiPurposeTab.tabletSize) {
															TextView textView = (TextView) alert.findViewById(android.R.id.message);
															if(textView != null) {
																textView.setMaxWidth(250);
															}
														}
														
														Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
														if(b != null) {
															b.setTextColor(0xFFFFFFFF); 
															b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
															b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
														}
														b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
														if(b != null) {
															b.setTextColor(0xFFFFFFFF); 
															b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
															b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
														}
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
						protected void onPostExecute(Boolean run) {}
					}.executeOnExecutor(Executors.newCachedThreadPool());     
			    			    			
	    		}
	    	});			
		}
		catch(Exception e) {}
	}
}
