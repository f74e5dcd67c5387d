package com.talrivan.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.appbrain.AppBrain;
import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.adapter.ImageAdapter;
import com.talrivan.model.ProfileController;
import com.talrivan.model.ProfileInfo;
import com.talrivan.service.IMService;
import com.talrivan.tab.Preferences;
import com.talrivan.util.ImageHelper;
import com.talrivan.util.ImageManager;
import com.talrivan.util.NetworkUtil;
import com.talrivan.util.TaskUtil;
import java.util.concurrent.Executors;
import org.brickred.socialauth.android.SocialAuthAdapter;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MemberList extends ListActivity implements AbsListView.OnScrollListener {
	
    private Toast toast = null;
    private TextView toastTxt;
    private boolean canceled = false;
    
    private int onlineStatus = 7;
    private Bitmap bitmap = null; 
	private EditText pMsgEditText;
	private static TextView pUsernameText;
	public static ImageView imageView; 
	
	private int postMsgToFBFailedCount = 0;
	private int postMsgToTwitterFailedCount = 0;
	private SocialAuthAdapter adapter;
	private SocialAuthAdapter adapterForOnlineStatus;
	private TextView message;
	private Dialog onlineStatusDG;
	
	public static boolean imageViewChange = false;
	public static Bitmap bitmapToUpload = null;
	private TextView editPrivacy;
	private TextView editProfile;
	
      
	public void initOnlineStatus()
    {
    	Init.handler.post(new Runnable() {
			
			@Override
			public void run() {

		    	// Cleared on every open so a picture picked during an earlier visit is not
		    	// uploaded unless a new one is chosen.
		    	imageViewChange = false;
		    	
		    	// Runs on Init.handler, so every view lookup and listener below is set up from
		    	// that handler's thread each time the dialog is prepared.
		    	onlineStatusDG.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, Init.currentOnlineResId);
		    	onlineStatusDG.setTitle (R.string.change_online_status);
		    	onlineStatusDG.setCancelable(true);
		    	
		    	String pMsgEditTxtTmp = "";
		    	if(Init.imService != null){
		    		pMsgEditTxtTmp = IMService.settings.getString("usersign_" + IMService.usernameOrEmail,"");
		    	}	    	
		    	pMsgEditText = (EditText)onlineStatusDG.findViewById(R.id.custom_msg);
		    	pMsgEditText.setText(pMsgEditTxtTmp);	
		    	
		    	
		    	CheckBox postToFB = (CheckBox)onlineStatusDG.findViewById(R.id.postToFB);
				// The Facebook and Twitter options are offered only on SDK 10 or later, outside
				// meditation mode, and only when the social auth adapter exists; in every other
				// case the box is hidden.
				if(Integer.valueOf(Build.VERSION.SDK).intValue() >= 10){
					//check if meditation the hidden checkbox for facebook and twitter
					if(IMService.isMeditation){
						postToFB.setVisibility(View.GONE);
					}else{
						if(adapter != null){
							// Defaults to true, so a user who never touched the box posts to
							// Facebook.
							boolean value = Init.settings.getBoolean("postToFB", true);
							postToFB.setChecked(value);			
							postToFB.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {					
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									Init.editor.putBoolean("postToFB", isChecked);
									Init.editor.commit();
								}
							});
						}else{
							postToFB.setVisibility(View.GONE);
						}
					}
				}else{
					postToFB.setVisibility(View.GONE);
				}
				
		    	CheckBox postToTwitter = (CheckBox)onlineStatusDG.findViewById(R.id.postToTwitter);
				if(Integer.valueOf(Build.VERSION.SDK).intValue() >= 10){
					//check if meditation the hidden checkbox for facebook and twitter
					if(IMService.isMeditation){
						postToTwitter.setVisibility(View.GONE);
					}else{
						if(adapter != null){
							// Defaults to true as well; Twitter is only used when Facebook posting
							// is off.
							boolean value = Init.settings.getBoolean("postToTwitter", true);
							postToTwitter.setChecked(value);
							postToTwitter.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
								
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									Init.editor.putBoolean("postToTwitter", isChecked);
									Init.editor.commit();
								}
							});			
						}else{
							postToTwitter.setVisibility(View.GONE);
						}
					}
				}else{
					postToTwitter.setVisibility(View.GONE);
				}
				
		    	//editProfile
		    	editProfile = (TextView) onlineStatusDG.findViewById(R.id.editProfile);
	    		// Underlined so the text reads as a link.
	    		editProfile.setPaintFlags(editProfile.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	    		editProfile.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						Intent i = new Intent(MemberList.this, UploadPhotos.class);
						startActivity(i);
						// Returning false leaves the touch unconsumed.
						return false;
					}
				});
		    	
				//editPrivacy
				editPrivacy = (TextView) onlineStatusDG.findViewById(R.id.editPrivacy);
				// This view may be absent from the dialog layout, unlike the other views looked up
				// here.
				if(editPrivacy != null){
					editPrivacy.setPaintFlags(editPrivacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					editPrivacy.setOnClickListener (new View.OnClickListener() {
						@Override
						public void onClick(View v) {
									Intent i = new Intent(MemberList.this, CallPrivacy.class);
									// Brings an existing privacy screen to the front instead of
									// stacking a new one.
									i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									startActivity(i);	
						}
					});					
				}
				
		    	//load imageView
		    	if(imageView != null){
					if(Init.usrCurrImageBitmap != null){
						imageView.setScaleType(ImageView.ScaleType.FIT_XY);
						imageView.setImageBitmap(Init.usrCurrImageBitmap);
					}
					imageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							// Tries the gallery first when storage is present, then the camera,
							// and otherwise only shows a toast.
							switch (view.getId()) {
								case R.id.dp:
									
									if (ImageHelper.isSdPresent())
									{
										Intent i = new Intent(MemberList.this, UserfaceGallery.class);
										i.putExtra("class", MemberList.class.getSimpleName());
									    startActivity(i);									    
									}
									else if (ImageHelper.isCameraPresent())
									{
										// Rotation is locked before the capture intent; request
										// code 1337 identifies this result when it comes back.
										MemberList.this.lockScreenRotation();
										Intent imageCaptureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
										MemberList.this.startActivityForResult(imageCaptureIntent, 1337);									
									}
									else
									{							
										LayoutInflater inflater = MemberList.this.getLayoutInflater();
										View layout = inflater.inflate(MultiPurposeTab.toastId, 
										  (ViewGroup) findViewById(R.id.toast_layout_root));
										ImageView image = (ImageView) layout.findViewById(R.id.image);
										image.setImageResource(R.drawable.info);
										TextView toastTxt = (TextView) layout.findViewById(R.id.text);
										toastTxt.setText(MemberList.this.getString(R.string.no_image_can_be_import));
										
										Toast toast = new Toast(Init.instance);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.setView(layout);
										toast.setDuration(Toast.LENGTH_SHORT);
										toast.show();										
									}								
									break;
							}							
						}
					});
		    	}
		    	
		    	//load the name
		    	if(IMService.username != null){
		    		pUsernameText = (TextView)onlineStatusDG.findViewById(R.id.username);
		    		pUsernameText.setText(IMService.username);
		    	}
		    	// The signature is set again after the watcher is attached, so the watcher sees
		    	// the loaded text.
		    	pMsgEditText.addTextChangedListener(pTextEditorWatcher);
		    	pMsgEditTxtTmp = "";
				if(Init.imService != null){
					pMsgEditTxtTmp = IMService.settings.getString("usersign_" + IMService.usernameOrEmail,"");
				}
		    	pMsgEditText.setText(pMsgEditTxtTmp);

		    	
		    	//spinner for the online status
		    	Spinner statusSpinner = (Spinner)onlineStatusDG.findViewById(R.id.online_status);
		    	// The saved index defaults to 0 and is only applied to the spinner when it is
		    	// within the adapter count; an out-of-range value still becomes onlineStatus and
		    	// drives the status icon.
		    	statusSpinner.setPadding(10, 0, 0, 0);
		    	ArrayAdapter<CharSequence> stateAdapter = ArrayAdapter.createFromResource (Init.instance, R.array.onlinestatus_array, R.layout.spinner_text_grey);
		    	stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    	statusSpinner.setAdapter(stateAdapter);
		    	
		    	int statusPost = 0;
				if(Init.imService != null){
					statusPost = IMService.settings.getInt("onlinestatus_" + IMService.usernameOrEmail,0);
				}

				onlineStatus = statusPost;
				int count = statusSpinner.getCount();
				if(count > 0 && statusPost < count){			
					statusSpinner.setSelection(statusPost, true);
				}
				Init.changeCurrentOnlineResIdStatus(statusPost);	
		    	statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    		public void onItemSelected(AdapterView<?> parent,
		    				View view, int position, long id) {
		    			// Only records the choice; nothing is sent until OK.
		    			onlineStatus = position;
		    		}
		    		public void onNothingSelected(AdapterView<?> parent) {
		    		}
		    	});

		    	//ok 
		    	Button okBtn = (Button)onlineStatusDG.findViewById(R.id.online_status_ok_button);
		    	// Dismissing a dialog whose window is no longer attached throws
		    	// IllegalArgumentException, which is ignored here.
		    	okBtn.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View view) {
		    			canceled = false;
		    			//close dialog
		    			try{
			    			onlineStatusDG.dismiss();
		    			}
		    			catch(IllegalArgumentException e){
		    				//do nothing
		    			}
		    			
		    			if(!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE)){
		    				// Offline: dialog 8 is shown and no update is attempted.
		    				MemberList.this.showDialog(8);
		    			}else{
		    				//send 
		    				if(Init.imService != null){
			    				// Start and end broadcasts bracket the update; the end is sent 800
			    				// ms after the press regardless of the outcome.
			    				Intent broadcastIntent = new Intent("Spinner Bar Start");
			    				broadcastIntent.putExtra("", "");
			    				sendBroadcast(broadcastIntent);	        		
			    				Init.threadPool.submit(new Runnable(){
			    		        	  public void run(){
					    					new AsyncTask<Integer, Void, Boolean>() {
					    						@Override
						    					protected Boolean doInBackground(Integer... params) {
					    							// doInBackground only schedules work on Init.handler
					    							// and returns at once; the update itself runs on the
					    							// UI thread 800 ms later.
					    							Init.handler.post(new Runnable(){
							    		        	  public void run() {
										    		        	Init.handler.postDelayed(new Runnable() {		
										    		        		public void run() {
										    		        			MemberList.this.runOnUiThread(new Runnable() {
																			public void run() {
																    				Intent broadcastIntent = new Intent("Spinner Bar End");
																    				broadcastIntent.putExtra("", "");
																    				sendBroadcast(broadcastIntent);		
																    			}
																    		});
										    		        		}
									    		        	  },800);
										    		        	Init.handler.postDelayed(new Runnable() {
											    		            	public void run() {									    		            		
											    		            		MemberList.this.runOnUiThread(new Runnable() {
																			public void run() {
																					// A cancel flag raised during the 800 ms delay drops
																					// the update entirely.
																					if(!canceled){	
													    		                    	String pMessage="";
													    		                	    if (pMsgEditText.length() > 0) {
													    		                	    	if (pMsgEditText.length() > 0) {
													    			    		                	pMessage=pMsgEditText.getText().toString();
													    		                	    	}
													    		        			}
													    		                	// Reset each time so a bitmap from an earlier
													    		                	// submission is never re-sent.
													    		                	bitmap = null;
															    					if(imageViewChange && bitmapToUpload != null)
															    						bitmap = bitmapToUpload;
													    		                	if(Init.imService.updateOnlineStatus(IMService.username, onlineStatus,pMessage,bitmap)) {
													    		                		// Social posting needs a non-empty message; Facebook
													    		                		// takes priority and Twitter is tried only when the
													    		                		// Facebook preference is off, so at most one
													    		                		// provider is authorized per update.
													    		                		if (pMessage != null && !pMessage.equals("") && Integer.valueOf(Build.VERSION.SDK).intValue() >= 10 && !IMService.isMeditation) {
													    		                			//post to facebook
													    		                			if(Init.settings.getBoolean("postToFB", true)){
													    		                				// The failure counter restarts for each new post.
													    		                				postMsgToFBFailedCount  = 0;
													    		                				adapterForOnlineStatus.authorize(MemberList.this, SocialAuthAdapter.Provider.FACEBOOK);																	    												
																					//post to twitter															                				
													    		                			}else if(Init.settings.getBoolean("postToTwitter", true)){
													    		                				postMsgToTwitterFailedCount  = 0;
													    		                				adapterForOnlineStatus.authorize(MemberList.this, SocialAuthAdapter.Provider.TWITTER);
													    		                			}
													    		        				}							
													    		                			
													    		                		// Status and signature are saved only after the
													    		                		// server accepted the update; the finally block
													    		                		// still refreshes the userface and profile if saving
													    		                		// throws.
													    		                		try{
													    			    					IMService.editor.putString("usersign_" + IMService.usernameOrEmail, pMessage);
													    			    					IMService.editor.putInt("onlinestatus_" + IMService.usernameOrEmail, onlineStatus);
													    			    					IMService.editor.commit();
													    			    					Init.changeCurrentOnlineResIdStatus(onlineStatus);
													    			    		    		boolean skip = false;
													    			    		    		if(IMService.settings != null){
													    			    		    			int onlinestatus = IMService.settings.getInt("onlinestatus_" + IMService.usernameOrEmail,0);
													    			    		    			// Status 7 skips the notification update; 7 is also
													    			    		    			// this activity's initial onlineStatus.
													    			    		    			if(onlinestatus == 7)
													    			    		    				skip = true;
													    			    		    		}
													    			    		    		if(!skip){
													    			    		    			Init.updateNotificationManager(Init.instance, Init.currentOnlineStatus);
													    			    		    		}
													    		                	    	}finally{

													    		                	    		boolean updateUserface = false;
													    		                	    		if(MemberList.this.bitmap != null){
													    		                	    			updateUserface = true;																	    		                	    			
													    		                	    			// Cached under the username plus "_userface" so
													    		                	    			// other screens pick up the new picture.
													    		                	    			Init.usrCurrImageBitmap = ImageManager.getRoundedCornerBitmap(IMService.username+"_userface", MemberList.this.bitmap, 48, 48, 360, true, true);
													    		                	    		}

													    		                	    		MultiPurposeTab.setUserinfo(MemberList.this.bitmap, updateUserface, false);
													    		                	    		
													    		                	    		Init.handler.post(new Runnable() {												    		                			
													    		 							public void run() {
													    		 									
													    		 									//refresh profile list
													    		 									IMService.httpPostSE.exe(new IMService.HttpPostSerialExecutor.Params(false, 0, IMService.username,
													    		                      				    null, null, null, null, null, null,
													    		                      				    "'"+IMService.username+"'", null, null,
													    		                      				    false, "getProfileList", true,false, false));							
													    		 									
													    		 									// Waits 1500 ms after asking for the profile list
													    		 									// before reading the profile, so the lookup can see
													    		 									// the refreshed data.
													    		 									Init.handler.postDelayed(new Runnable() {													    		                			
														    		 									public void run() {								
														    		 										
														    		 										ProfileInfo p = ProfileController.getProfileInfo(IMService.username);													    		 										
														    		 										if(p != null){
														    		 											// A missing approval state, or one that is neither
														    		 											// "approved" nor "pending", sends the user to upload
														    		 											// a photo.
														    		 											if(p.mphotoapproval == null || 														    		 													
														    		 													(!p.mphotoapproval.trim().equals("approved") && !p.mphotoapproval.trim().equals("pending"))){
														    		 												Intent i = new Intent(MemberList.this, UploadPhotos.class);
														    		 												startActivity(i);
														    		 											}														    		 											
														    		 										}											
														    		 									}
													    		 									},1500);
													    		 									}
													    		 								});	
													    		                	    	}   			                    		
													    		                	} else {
													    		                		 	// On failure a toast is shown and the dialog
													    		                		 	// reopens, so the user can retry with the same
													    		                		 	// entries.
													    		                		 	LayoutInflater inflater = MemberList.this.getLayoutInflater();
													    		                    		View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup) MemberList.this.findViewById(R.id.toast_layout_root));
													    		                    		ImageView image = (ImageView) layout.findViewById(R.id.image);
													    		                    		image.setImageResource(R.drawable.info);
													    		                    		TextView toastTxt = (TextView) layout.findViewById(R.id.text);
													    		                    		toastTxt.setText(MemberList.this.getString(R.string.change_online_status_failed));																	
													    		                    		Toast toast = new Toast(Init.instance);
													    		                    		toast.setGravity(Gravity.CENTER, 0, 0);
													    		                    		toast.setView(layout);
													    		                    		toast.setDuration(Toast.LENGTH_SHORT);
													    		                    		toast.show();
													    		                    		

													    		                    		Init.handler.post(new Runnable() {													    		                			
													 											public void run() {
													 												MemberList.this.runOnUiThread(new Runnable() {
																										public void run() {
																											onlineStatusDG.show();
											    																}
											    															});
													 											}
													 										});
													    		                	}
													    		                	// Runs after both success and failure, but not when
													    		                	// the update was canceled.
													    		                	ImageAdapter.mFileList.clear();
																				}
																			}

																	    });
											    		            	}
												    		        	},800);
					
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
		    			}
		    		}
		    	});
		    	
		    	//cancel the dialog
		    	Button cancelBtn = (Button)onlineStatusDG.findViewById(R.id.online_status_cancel_button);
		    	// Closing without OK leaves the saved status and signature untouched.
		    	cancelBtn.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v) {
		    			//close dialog
		    			try{
			    			onlineStatusDG.dismiss();
		    			}
		    			catch(IllegalArgumentException e){
		    				//do nothing
		    			}
		    		}
		    	});
				}
    	});
    }
	
	
	private void openFriendApproval()
	{   	   	
		// The intent is built with the application context, which needs FLAG_ACTIVITY_NEW_TASK;
		// REORDER_TO_FRONT reuses an existing approval screen.
		Init.handler.post(new Runnable() {			
			public void run() {
				MemberList.this.runOnUiThread(new Runnable() {
					public void run() {
						Intent i = new Intent(Init.instance, UnApprovedFriendList.class);  
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			    		startActivity(i);
									}
							});
			}
		});
	}            
	
	/**
	 * Does nothing unless this app's package is the current foreground package.
	 */
	public static void signout(Context ctx) 
	{
		//open the ad at logout time
		String pckg = ctx.getApplicationContext().getPackageName();        	
		if((TaskUtil.getCurrentPackage(Init.instance).contains(pckg))){  
			// The interstitial is attempted only when online, not on Amazon builds, on SDK 7 or
			// later, and while the "appbrainCrashed" setting is not "true"; any exception from it
			// is swallowed on the pool thread.
			if (NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE) && !Boolean.valueOf(IMService.settings.getString("appbrainCrashed", "false"))) {
				if(!IMService.isAmazon){
					if(Integer.valueOf(Build.VERSION.SDK).intValue() >= 7){
						Init.threadPool.submit(new Runnable() {
			                public void run() {
			                	try{
			                		AppBrain.getAds().maybeShowInterstitial(Init.instance); 
			                	}catch(Exception e){}
			                }
			            });		
					}
				}
			}									
			// Not cancelable: the user has to answer yes or no.
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.Theme_Sherlock_Dialog);
		    builder.setMessage(ctx.getString(R.string.logout_confirmation))
		         .setCancelable(false)
		         .setPositiveButton(ctx.getString(R.string.YES), new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog,int id) {
		            	 // Logging out only starts after the user confirms.
		            	 MemberList.exitNow(false, ctx);
		             }
		         })
		         .setNegativeButton(ctx.getString(R.string.NO), new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog, int id) {
		                  dialog.cancel();
		             }
		         });
		    AlertDialog alert = builder.create();
		    alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		    alert.show();
			
		    // The message width is capped at 250 only on non-tablet screens.
		    if(!MultiPurposeTab.tabletSize){
			    TextView textView = (TextView) alert.findViewById(android.R.id.message);
			    if (textView != null)
			    	textView.setMaxWidth(250);	    
		    }
		    
		    // The dialog buttons and message view exist only once the dialog is shown, so styling
		    // follows show() and each lookup is null-checked.
		    Button button = (Button) alert.getButton(DialogInterface.BUTTON_POSITIVE);
		    if (button != null) {
		        button.setTextColor(Color.WHITE);
		        button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
		  		button.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.button_background));
		    }
		    button = (Button) alert.getButton(DialogInterface.BUTTON_NEGATIVE);
		    if (button != null) {
		        button.setTextColor(Color.WHITE);
		        button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
		  		button.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.button_background));
		    }		   		    
		}    		
	}
	
	public static void exitNow(boolean force, Context ctx) 
	{
		// Sends the finish broadcast from the thread pool rather than the caller's thread.
		Init.threadPool.submit(new MemberListFinishBroadcastRunnable(ctx));
	}
	
	 @Override
	    public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    	boolean result = true;
	    	
	    	switch (item.getItemId()) {
		        // Init.next is set to 30 before the search starts.
		        case 3:
		        	Init.next = 30;
		        	searchFriend();
		            break;	     
		        case 4:
		        	addUserById();
		            break;
		        case 5:
		        	openOnlineStatus();
		            break;
		        case 8:
		        	signout(this);
		            break;
		        case 6:
		        	openFriendApproval();
		            break;
		        case 7:
		            // Posted to Init.handler and then moved to the UI thread before the
		            // preferences screen opens.
		            Init.handler.post(new Runnable() {				
						@Override
						public void run() {
							
							MemberList.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Intent i = new Intent(Init.instance, Preferences.class);			
						        	startActivity(i);
								}
							});
						}
					});
		            break;
	            default:       
	                // If we didn't handle it, let super handle it.
	                result = super.onMenuItemSelected(featureId, item);
		               break;
		    }

		    return result;
	    }
}
