package com.talrivan.activity;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.controller.FriendController;
import com.talrivan.model.FriendInfo;
import com.talrivan.service.IMService;
import com.talrivan.util.NetworkUtil;
import java.util.Vector;
import java.util.concurrent.Executors;

/**
 * Honeycomb is the first level with AsyncTask.executeOnExecutor, which this class calls.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MemberList extends ListActivity implements AbsListView.OnScrollListener
{
		
	//Add resource	
	private Dialog addNewFriendDG;	
	private Dialog onlineStatusDG;
					
	private Toast toast = null;						
	private TextView toastTxt;							
			
	//init status of users	
	private boolean initOnlineStatusRunned = false;
	/**
	 * Last result of addNewFriendRequest: 0 failed, 1 added, 2 not found, 3 already a friend.
	 */
	private int addFriendResult = 0;
	/**
	 * Once true, later results close the add dialog instead of showing the toast, because nothing
	 * here sets it back to false.
	 */
	private boolean dismissDialog = false;		
	
	
	/**
	 * Builds and shows the add-friend dialog. All view setup is pushed onto the UI thread through
	 * Init.handler.
	 */
	private void addUserById()
	{
		addNewFriendDG = new Dialog(this);
		addNewFriendDG.setCanceledOnTouchOutside(true);
		Init.handler.post(new Runnable()
		{
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						// The window feature has to be requested before setContentView, or the
						// dialog throws when it is requested later.
						addNewFriendDG.requestWindowFeature(Window.FEATURE_LEFT_ICON);
						addNewFriendDG.setContentView(R.layout.add_new_friend);
						addNewFriendDG.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.add_contact_icon);
					
						addNewFriendDG.setTitle(R.string.new_friend);
						addNewFriendDG.setCancelable(true);
						Button okBtn = (Button) addNewFriendDG.findViewById(R.id.new_friend_ok_button);
						final EditText editText = (EditText) addNewFriendDG.findViewById(R.id.new_friend);
						
						// Final copy so the listeners below can dismiss this exact dialog even if
						// addNewFriendDG is replaced.
						final Dialog d = addNewFriendDG;
						okBtn.setOnClickListener(new android.view.View.OnClickListener()
						{
							public void onClick(View v)
							{
								// Empty input closes the dialog and shows dialog 0 instead of
								// sending a request.
								if(editText.length() > 0)
								{								
									// With no connection the dialog closes and dialog 4 is shown.
									// Nothing is sent.
									if (!NetworkUtil.isNetworkConnected(Init.instance,Context.CONNECTIVITY_SERVICE))
									{								
										try
										{
											d.dismiss();		
										} 
										catch (IllegalArgumentException iae){}
										showDialog(4);
									} 
									else if (Init.imService != null)
									{
										Init.handler.post(new Runnable() 
						        	    {
						        			public void run()
						        			{									
						        				runOnUiThread(new Runnable()
						        		    	{
						        		    		public void run()
						        		    		{   		        		    		        		    		
						        		    			// Starts the spinner. The delayed runnable below
						        		    			// always broadcasts "Spinner Bar End", whatever the
						        		    			// result.
						        		    			Intent i = new Intent("Spinner Bar Start");
						        		    			i.putExtra("", "");
						        		    			sendBroadcast(i);
						       		   			
						        		    		}
						        		    	});
												
												Init.threadPool.submit(new Runnable() 
												{
													public void run() 
													{
														AsyncTask<Integer, Void, Boolean> task = new AsyncTask<Integer, Void, Boolean>()
													    {
													        protected Boolean doInBackground(Integer... args)
													        {		
													        	
													         	// The task thread only posts this work and returns
													         	// true at once. The checks and requests run wherever
													         	// Init.handler runs, and onPostExecute has nothing
													         	// to do.
													         	Init.handler.post(new Runnable() 
									        					{
													        		public void run()
													        		{
						        												        		
													    		    	LayoutInflater inflater = getLayoutInflater();
									        						// A new toast is built for every request, so
									        						// toastTxt always points at the current one.
									        						View layout = inflater.inflate(MultiPurposeTab.toastId,
									        								(ViewGroup) findViewById(R.id.toast_layout_root));
									        						ImageView toastImg = (ImageView) layout.findViewById(R.id.image);
									        						toastImg.setImageResource(R.drawable.info);					
									        						toastTxt = (TextView) layout.findViewById(R.id.text);									        						
									        						toast = new Toast(Init.instance);					        						
									        						toast.setGravity(Gravity.CENTER, 0, 0);
									        						toast.setView(layout);
									        						toast.setDuration(Toast.LENGTH_SHORT);									        						
													        		// The checks start 200 ms after the toast is built.
													        		Init.handler.postDelayed(new Runnable() 
								        		 					{		
														        		public void run()
														        		{						        		
																		// Entering your own username is refused with
																		// request_error.
																		if (!editText.getText().toString().equals(IMService.username))
																		{				
																			// Photo check result: 0 is failure and gets one
																			// retry, 2 means the profile is incomplete, 1 lets
																			// the request go ahead.
																			int rs = Init.imService.checkPhotoExist();
																			if(rs == 0) {				
																				rs = Init.imService.checkPhotoExist(); //Make 2 request						
																			}
																			if(rs == 0) {
																				toastTxt.setText(getString(R.string.new_friend_failed));
																			} else if(rs == 2) {
																				toastTxt.setText(getString(R.string.complete_profile));	
																				// Opens UploadPhotos 2000 ms later, after the toast
																				// has been shown.
																				Init.handler.postDelayed(new Runnable() {		
													        		        	     	public void run()
													        		        	     	{	
													        		        	     		Intent i = new Intent(MemberList.this, UploadPhotos.class);
													        		        	     		startActivity(i);
													        		        	     	}
													        		        	    }, 2000);
																			} else if(rs == 1) {
																				// A syscode of -1 or 0 means the user was not found.
																				int fsyscode = Init.imService.getUserSysCode(editText.getText().toString());
																				if(fsyscode == -1) {
																					toastTxt.setText(getString(R.string.new_friend_not_found));
																				} else if (fsyscode == 0) {
																					toastTxt.setText(getString(R.string.new_friend_not_found));
																				} else {
																					addFriendResult =  Init.imService.addNewFriendRequest(editText.getText().toString());
																					if(rs == 0) addFriendResult =  Init.imService.addNewFriendRequest(editText.getText().toString());
																					//Обрабатываем результат
																					if(addFriendResult == 0) {
																						toastTxt.setText(getString(R.string.new_friend_failed));
																					} else if(addFriendResult == 1) {
																						
																						//Automatically approve
																						
																						dismissDialog = true;
						        																// Adding succeeded, so the friend goes into the
						        																// local list right away without waiting for a
						        																// refresh.
						        																showDialog(5);
						        																Vector<FriendInfo> mFriends = new Vector<FriendInfo>();
						        								                        		        	
						        							     		                            	FriendInfo friend = new FriendInfo();
						        							     		                            	friend.fusername = editText.getText().toString();
						        							     		                            	friend.fsyscode = String.valueOf(fsyscode);
						        							     		                            	if (friend.fusername != null && friend.fsyscode != null)
						        							     		                            	{
						        							     		                            		mFriends.add(friend);		
																							Log.d("MemberList", "MemberList | Init.usernameJustApproved.add[" + friend.fusername + "]");
						        							     		                            		// Records the name as just approved so other code
						        							     		                            		// can tell it apart from older friends.
						        							     		                            		Init.usernameJustApproved.add(friend.fusername);
						        							     		                            	} 
						        							     		                            	int approvedFriendCount = mFriends.size();
						        		                                   		        	
						        		                                   		        	FriendInfo[] currFriends = FriendController.getFriendsInfo();
						        		                                   		        	int currFriendCount = currFriends.length;
						        		                                   		        	
						        		                                   		        	
						        		                                   		        	// The new friend comes first and the current ones
						        		                                   		        	// follow in order. Example: 1 new and 5 current give
						        		                                   		        	// 6 entries, the new one at index 0 and the current
						        		                                   		        	// ones at 1 to 5.
						        		                                   		        	FriendInfo[] friends = new FriendInfo[currFriendCount + approvedFriendCount];
						        		                                   		        	int i;
						        		                                   		        	for (i = 0; i < approvedFriendCount; i++)
						        		                                   		        	{
						        		                                   		        		friends[i] = mFriends.get(i);
						        		                                 	            	}
						        		                                   		        	for (i = 0; i < currFriendCount; i++)
						        		                                   		        	{
						        		                                   		        		friends[i + approvedFriendCount] = currFriends[i];
						        		                                   		        	}
						        		                                   		        	FriendController.setFriendsInfo(friends);
																								
																					} else if(addFriendResult == 2) { 
																						toastTxt.setText(getString(R.string.new_friend_not_found));
																					} else if(addFriendResult == 3) {		 
																						toastTxt.setText(editText.getText().toString() + " " + getString(R.string.new_friend_exist_end));
																					}
																				}				
																			}
																			
																		} else {
																			toastTxt.setText(getString(R.string.request_error));
																		}
																		// On success the dialog closes silently. In every
																		// other case the toast shows the result text set
																		// above.
																		if(dismissDialog) {
																			try
																			{
																				d.dismiss();		
																			}
																			catch (IllegalArgumentException iae) {}
																		} 
																		else 
																		{
																			if(toast != null) toast.show();				
																		}
																		
															        	Intent i = new Intent("Spinner Bar End");
													        			i.putExtra("", "");
													        			sendBroadcast(i);
													        		}
													    		}, 200);    		
									        		 		}
							        		    		});				          
														return true;
													 }
													 
													 protected void onPostExecute(final Boolean success)
													 { 	
														 
													 }	
												};		 
												// Each request makes its own cached thread pool.
												task.executeOnExecutor(Executors.newCachedThreadPool());
                                            }                      
                                        });
						        			}                                        
						        	    });
									}
								} 
								else
								{
									try
									{
										d.dismiss();		
									}
									catch (IllegalArgumentException iae)
									{
										
									}
									showDialog(0);
								}
							}
						});

						Button cancelBtn = (Button) addNewFriendDG.findViewById(R.id.new_friend_cancel_button);
						cancelBtn.setOnClickListener(new android.view.View.OnClickListener()
						{
							public void onClick(View v)
							{
								try
								{
									d.dismiss();		
								}
								catch (IllegalArgumentException iae)
								{
									
								}
							}
						});
						// Shown only after both buttons have their listeners.
						Init.handler.post(new Runnable()
						{
							public void run()
							{
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										addNewFriendDG.show();			
									}
								});
							}
						});								
					}
				});
			}
		});
	}	
	
	/**
	 * Builds the status dialog on the first call only, then shows it if it exists.
	 */
	public void openOnlineStatus()
	{
		if (!initOnlineStatusRunned)
		{
			initOnlineStatus();
			// The flag is set after the call, so if initOnlineStatus throws, the next call tries
			// again.
			initOnlineStatusRunned = true;
		}
		if (onlineStatusDG != null)
		{
			Init.handler.post(new Runnable()
			{
				public void run()
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							onlineStatusDG.show();		
						}
					});
				}
			});
		}
	}		
}
