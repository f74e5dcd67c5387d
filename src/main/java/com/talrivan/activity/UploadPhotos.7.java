package com.talrivan.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.service.IMService;
import com.talrivan.util.ViewUtil;
import com.google.analytics.tracking.android.EasyTracker;
import java.io.File;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint("UseValueOf")
public class UploadPhotos extends Activity {
	/**
	 * Receives the "Check Image UploadPhotos" broadcast and marks header slots whose image was
	 * deleted. The flags are only recorded here; checkIfImageDeleted resets the views later.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			Init.threadPool.submit(new Runnable() {
				public void run() {
					new AsyncTask<Integer, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Integer... arg0) {
							// The flags are written on the UI thread, which is the same thread
							// that reads and clears them in checkIfImageDeleted.
							runOnUiThread(new Runnable() {
								public void run() {
									Log.d("UploadPhotos", "UploadPhotos | onReceive...");
									
									Bundle extra = intent.getExtras();
				                	
				                	if (extra != null) {
				                		String action = intent.getAction();
					                	
					                	if (action != null && action.equals("Check Image UploadPhotos")) {
					                		String filename = extra.getString("filename");
					                		
					                		// Checks run in the order left, center, right, and
					                		// only the first match is taken. A filename containing
					                		// both "left" and "right" marks only slot 1. A null or
					                		// unmatched filename changes nothing.
					                		if (filename != null && filename.contains("left")) {
					                			delImage1 = true;
					                		} else if (filename != null && filename.contains("center")) {
					                			delImage2 = true;
					                		} else if (filename != null && filename.contains("right")) {
					                			delImage3 = true;
					                		}
					                	}
				                	}
								}
							});

							return true;
						}

						@Override
						protected void onPostExecute(final Boolean success) {

						}
					}.executeOnExecutor(Executors.newCachedThreadPool());
				}
			});
		}
	}

	private HttpEntity resEntity;

	/**
	 * A null path or the literal "NONE" means no file is sent for that slot.
	 */
	private String selectedPath1;
	private String selectedPath2;
	private String selectedPath3;

	private boolean getProfileLoaded;

	protected CharSequence[] languages_options;
	protected boolean[] languages_selections;

	protected CharSequence[] diet_options;
	protected boolean[] diet_selections;

	private ProgressDialog dialog;
	public MessageReceiver messageReceiver;
	private TextView res;
	private boolean moreUpload;
	private boolean receiverRegistered;
	/**
	 * The pending-delete flag for each header slot. It is set by MessageReceiver and cleared once
	 * its view and cache entries have been reset.
	 */
	private boolean delImage1;
	private boolean delImage2;
	private boolean delImage3;
	private ScrollView scrollView00;
	private TextView textView00;
	private TextView textView01;
	private TextView textView02;
	private TextView titleTxt;
	private EditText diet;
	private EditText languages;
	private Spinner intent;
	private TextView username;

	/**
	 * Sends the selected slots as one multipart POST. execute() blocks until the server responds,
	 * so this must not run on the main thread. Every view update is posted with runOnUiThread.
	 */
	private void doFileUpload() {
		try {
			HttpClient httpclient = new DefaultHttpClient();
            httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpPost httppost = new HttpPost(IMService.UPDATE_PROFILE_PATH);
            MultipartEntity reqEntity = new MultipartEntity();
            
            // The "more" part is sent only when moreUpload is set. It is omitted entirely
            // otherwise.
            if (moreUpload) {
            	reqEntity.addPart("more", new StringBody("true"));
            }
            
            // Each slot adds two numbered parts, filenameN and uploadedfileN. A skipped slot
            // leaves a gap, so sending only slots 1 and 3 gives parts 1 and 3 with no 2.
            if (selectedPath1 != null) {
            	if (!selectedPath1.equals("NONE")) {
            		File file1 = new File(selectedPath1);
	                FileBody bin1 = new FileBody(file1);
	                bin1.getMediaType();
	                reqEntity.addPart("filename1", new StringBody(file1.getName()));
	                reqEntity.addPart("uploadedfile1", bin1);
            	}
            }
            
            if (selectedPath2 != null) {
            	if (!selectedPath2.equals("NONE")) {
            		File file2 = new File(selectedPath2);
	                FileBody bin2 = new FileBody(file2);
	                bin2.getMediaType();
	                reqEntity.addPart("filename2", new StringBody(file2.getName()));
	                reqEntity.addPart("uploadedfile2", bin2);
            	}
            }
            
            if (selectedPath3 != null) {
            	if (!selectedPath3.equals("NONE")) {
            		File file3 = new File(selectedPath3);
	                FileBody bin3 = new FileBody(file3);
	                bin3.getMediaType();
	                reqEntity.addPart("filename3", new StringBody(file3.getName()));
	                reqEntity.addPart("uploadedfile3", bin3);
            	}
            }
            
            // The username part is always sent, even when no image slot is filled.
            reqEntity.addPart("username", new StringBody(IMService.username));
            httppost.setEntity(reqEntity);
            HttpResponse response = httpclient.execute(httppost);
            resEntity = response.getEntity();

            // EntityUtils.toString consumes the entity's stream, so the body can be read only
            // once. It is kept in response_str for the UI runnable.
            final String response_str = EntityUtils.toString(resEntity).trim();
            
            if (resEntity != null) {
                Log.d("UploadPhotos", response_str);
                
                runOnUiThread(new Runnable() {
        			@Override
        			public void run() {
        				titleTxt.setText(getString(R.string.update_profile) + " - pending");
        				
		                try {
		                	res.setTextColor(Color.parseColor("#365C84"));
			                res.setText(response_str);
			                
			            	LayoutInflater inflater = getLayoutInflater();
			            	
							View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup) findViewById(R.id.toast_layout_root));

							ImageView image = (ImageView) layout.findViewById(R.id.image);
							image.setImageResource(R.drawable.info);
							
							TextView text = (TextView) layout.findViewById(R.id.text);
							text.setText(getString(R.string.photo_upload_completed));
							
							Toast toast = new Toast(Init.instance);
							toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
							toast.setView(layout);
							toast.setDuration(Toast.LENGTH_SHORT);
							toast.show();
			                
			                scrollView00.scrollTo(0, 0);
		                } catch (Exception e) {
		                	e.printStackTrace();
		                }
        			}
        		});
            }
		} catch (final Exception ex) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					res.setTextColor(Color.RED);
			        res.setText("Upload failed... Please try again.");
			        res.setVisibility(View.VISIBLE);
			        
			        scrollView00.scrollTo(0, 0);
			        Log.e("UploadPhotos", "error: " + ex.getMessage(), ex);
				}
			});
        }
	}

	/**
	 * Joins the labels of the selected diets with "," and no spaces. For example, options {A,B,C}
	 * with selections {true,false,true} give "A,C", and nothing selected gives "". If an exception
	 * is thrown, the field keeps its old text.
	 */
	protected void setDiets() {
		try {
			StringBuilder text = new StringBuilder();

			for (int i=0; i<diet_options.length; i++) {
				if (diet_selections[i]) {
					if (text.length() > 0) {
						text.append(",");
					}

					text.append(diet_options[i]);
				}
			}

			diet.setText(text);
		} catch (Exception e) {

		}
	}

	/**
	 * Same join as setDiets, applied to the language options and field.
	 */
	protected void setLanguages() {
		try {
			StringBuilder text = new StringBuilder();

			for (int i=0; i<languages_options.length; i++) {
				if (languages_selections[i]) {
					if (text.length() > 0) {
						text.append(",");
					}

					text.append(languages_options[i]);
				}
			}

			languages.setText(text);
		} catch (Exception e) {

		}
	}

	/**
	 * Shows a loading dialog, then after 800 ms resets every flagged header view to the default
	 * image and label. It deletes the plain and approved cached bitmaps for that slot, clears the
	 * flag, and finally dismisses the dialog.
	 */
	protected void checkIfImageDeleted() {
		// show dialog if needed
		try {
			dialog = new ProgressDialog(this, R.style.AppTheme);
	    	
		    dialog.setTitle(R.string.profile);
		    dialog.setMessage(getString(R.string.loading));
		    
		    if (dialog != null && !dialog.isShowing()) {
		    	Init.handler.post(new Runnable() {
	        		@Override
	        		public void run() {
	        			runOnUiThread(new Runnable() {
		            		@Override
		            		public void run() {
		            			try {
		            				dialog.onStart();
			            			dialog.show();
		            			} catch (Exception e) {
		            				
		            			}
		            		}
		            	});
	        		}
	        	});
		    }
			
			Init.threadPool.submit(new Runnable() {
				@Override
				public void run() {
					new AsyncTask<Integer, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Integer... arg0) {
							Init.handler.postDelayed(new Runnable() {
				        		@Override
				        		public void run() {
				        			runOnUiThread(new Runnable() {
						            	@Override
						        		public void run() {
						            		try {
						            			// Clearing the flag first means a slot is reset once
						            			// per delete broadcast, not on every resume.
						            			if (delImage1) {
							            			delImage1 = false;
							            			textView00.setBackgroundResource(R.drawable.userface_default);
							            			textView00.setText(getString(R.string.header1));
							            			textView00.setWidth(96);
							            			textView00.setHeight(96);
							            			
							            			// Keys are built from the username, so "bob" gives
							            			// "loadBitmap_bob_header_left_100_360". Only entries
							            			// stored under exactly these strings are removed.
							            			Init.bitmapCache.delete("loadBitmap_" + IMService.username + "_header_left_100_360");
							            			Init.bitmapCache.delete("loadBitmap_" + IMService.username + "_header_left_approved_100_360");
							            		}
							            		
							            		if (delImage2) {
							            			delImage2 = false;
							            			textView01.setBackgroundResource(R.drawable.userface_default);
							            			textView01.setText(getString(R.string.header2));
							            			textView01.setWidth(96);
							            			textView01.setHeight(96);
							            			
							            			Init.bitmapCache.delete("loadBitmap_" + IMService.username + "_header_center_100_360");
							            			Init.bitmapCache.delete("loadBitmap_" + IMService.username + "_header_center_approved_100_360");
							            		}
							            		
							            		if (delImage3) {
							            			delImage3 = false;
							            			textView02.setBackgroundResource(R.drawable.userface_default);
							            			textView02.setText(getString(R.string.header3));
							            			textView02.setWidth(96);
							            			textView02.setHeight(96);
							            			
							            			Init.bitmapCache.delete("loadBitmap_" + IMService.username + "_header_right_100_360");
							            			Init.bitmapCache.delete("loadBitmap_" + IMService.username + "_header_right_approved_100_360");
							            		}
						            		} catch (Exception e) {
						            			
						            		}
						            		
						            		// The dismiss is posted after the resets have run, so
						            		// the dialog stays up until the views are updated.
						            		Init.handler.post(new Runnable() {
						                		@Override
						                		public void run() {
						                			runOnUiThread(new Runnable() {
										            	@Override
										        		public void run() {
										            		try {
										            			dialog.setCancelable(false);
													    		dialog.dismiss();
										            		} catch (Exception e) {
										            			
										            		}
										            	}
										            });
						                		}
						                	});
						            	}
						            });
				        		}
				        	}, 800);
							
							return true;
						}
						
						@Override
						protected void onPostExecute(final Boolean success) {

						}
					}.executeOnExecutor(Executors.newCachedThreadPool());
				}
			});
		} catch (Exception e) {
			
		}
	}

	/**
	 * Cleanup runs 100 ms after destruction on Init.threadPool, not inline.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		Init.handler.postDelayed(new Runnable() {
			public void run() {
				Init.threadPool.submit(new Runnable() {
					@Override
					public void run() {
						try {
							ViewUtil.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content), true);
							ViewUtil.unbindReferences(getWindow().getDecorView().findViewById(android.R.id.content));
							
							if (textView00 != null) {
								ViewUtil.unbindReferences(textView00);
							}
							
							if (textView01 != null) {
								ViewUtil.unbindReferences(textView01);
							}
							
							if (textView02 != null) {
								ViewUtil.unbindReferences(textView02);
							}
							
							// The receiver is unregistered only when it was registered, since
							// unregistering an unknown receiver throws. The finally block clears
							// the flag even when unregisterReceiver throws and the catch returns.
							if (messageReceiver != null && receiverRegistered) {
			        			try {
			        				unregisterReceiver(messageReceiver);
			        			} catch (Exception e) {
			        				return;
			        			} finally {
			        				receiverRegistered = false;
			        			}
			        		}
						} catch (Exception e) {
							
						}
					}
				});
			}
		}, 100);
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

		// activityStop is delayed 100 ms and run on the UI thread. Any exception from it is
		// swallowed.
		Init.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							EasyTracker.getInstance().activityStop(UploadPhotos.this);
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
		// The flag is set at once on pause but cleared only by the delayed path in onResume, so it
		// stays true for at least 100 ms after resuming.
		Init.onPaused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		Init.handler.postDelayed(new Runnable() {
			public void run() {
				Init.threadPool.submit(new Runnable() {
					@Override
					public void run() {
						new AsyncTask<Integer, Void, Boolean>() {
							@Override
							protected Boolean doInBackground(Integer... arg0) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Init.onPaused = false;

										try {
											// The flag is set before registerReceiver is called. A
											// registration that throws therefore still counts as
											// registered and is not retried on later resumes. With
											// a null messageReceiver, nothing is ever registered.
											if (messageReceiver != null && !receiverRegistered) {
												receiverRegistered = true;
												IntentFilter i = new IntentFilter();
												i.addAction("Check Image UploadPhotos");
												
												try {
													registerReceiver(messageReceiver, i);
												} catch (Exception e) {
			
												}
											}
											
											// While getProfileLoaded is false, each resume
											// requests the profile again. The thread only hands
											// getProfileInfo back to the UI thread.
											if (!getProfileLoaded) {
												Init.handler.post(new Runnable() {
							            			@Override
							            			public void run() {
								                    	Thread thread = new Thread() {
								        					@Override
								        					public void run() {
								        						runOnUiThread(new Runnable() {
											        				@Override
											        				public void run() {
											        					getProfileInfo();
											        				}
											        			});
								        				    }
								        				};
								        				
								        				thread.start();
						                			}
							    				});
											}
											
											// Deletes broadcast while the activity was paused are
											// applied here on resume.
											if (delImage1 || delImage2 || delImage3) {
												checkIfImageDeleted();
											}

				                            EasyTracker.getTracker().setStartSession(true);
				                            EasyTracker.getTracker().sendEvent("app_flow", "upload_photos", "", null);
				                        } catch (Exception e) {

				                        }
									}
								});

								return true;
							}

							@Override
							protected void onPostExecute(final Boolean success) {
								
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

	/**
	 * This handler only logs. The selection arrays are not written here.
	 */
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
		public void onClick(DialogInterface dialog, int clicked, boolean selected) {
			Log.d("UploadPhotos", languages_options[clicked] + " selected: " + selected);
		}
	}
	
	/**
	 * Only the positive button rebuilds the languages field. Every other button is ignored.
	 */
	public class LanguagesClickHandler implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int clicked) {
		    switch (clicked) {
		        case DialogInterface.BUTTON_POSITIVE:
		            setLanguages();
		            break;
	        }
		}
	}
	
	public class DietSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
		public void onClick(DialogInterface dialog, int clicked, boolean selected) {
			Log.d("UploadPhotos", diet_options[clicked] + " selected: " + selected);
		}
	}
	
	/**
	 * Only the positive button rebuilds the diet field. Every other button is ignored.
	 */
	public class DietClickHandler implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int clicked) {
		    switch (clicked) {
		        case DialogInterface.BUTTON_POSITIVE:
		            setDiets();
		            break;
	        }
		}
	}
}
