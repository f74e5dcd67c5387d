/*
 * Shows the user's received shared photos as a pull-to-refresh list with a checkbox on each row,
 * and lets the user refresh the list, delete the checked photos, or open one photo full screen.
 * The row data is the array held by PhotoGalleryController. The adapter keeps a reference to that
 * array and resets the shared Init.photoGalleryCheckboxHM map, which is keyed by photo filename;
 * checkbox clicks and the delete flow read and write that same map. onResume registers
 * MessageReceiver for the REFRESH and UPDATE_PHOTO_GALLERY_DATA actions, may start a server fetch,
 * and rebinds the list 800 ms later. Broadcasts rebind it again from the controller. Most work
 * hops between Init.threadPool, AsyncTasks and Init.handler, ends in runOnUiThread, and often runs
 * after a short fixed delay.
 */
package com.talrivan.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.controller.PhotoGalleryController;
import com.talrivan.model.PhotoGalleryInfo;
import com.talrivan.service.IMService;
import com.talrivan.service.OnSwipeTouchListener;
import com.talrivan.util.BackgroundSelector;
import com.talrivan.util.ImageManager;
import com.talrivan.util.NetworkUtil;
import com.talrivan.util.PhotoToLoad;
import com.talrivan.util.ViewUtil;
import com.talrivan.widget.AmazingAdapter;
import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.Executors;

/**
 * Activity - Photo Gallery List.
 */
@TargetApi(11)
public class PhotoGalleryList extends ListActivity {
	private static final String TAG = "PhotoGalleryList";

	/**
	 * Broadcast action. MessageReceiver handles it only while Init.showFriendListLoaded is true:
	 * it waits 200 ms, then pushes the controller's current array into the adapter and rebinds.
	 */
	public static final String UPDATE_PHOTO_GALLERY_DATA = "Photo Gallery Data";
 	/**
 	 * Options-menu id. Menu.FIRST is 1, so the three menu ids are 0, 1 and 2 and never collide.
 	 */
 	private static final int REFRESH_PHOTOLIST = 0;
 	/**
 	 * Broadcast action that rebinds the list only when the controller holds at least one entry; a
 	 * null or empty array leaves the list as it is.
 	 */
 	public static final String REFRESH = "Refresh";
	/**
	 * Editor for the per-user preferences file. photoGalleryList assigns it and calls clear() on
	 * it.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * Holds the most recent worker thread started by the delete flow. That thread's only job is to
	 * post the two delayed delete steps.
	 */
	private Thread thread = null;
	/**
	 * Pairs receiver registration in onResume with unregistration in onDestroy, so the receiver is
	 * registered at most once while this flag is true.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Scratch field that getAmazingView overwrites for every row. It only holds the bitmap of the
	 * row currently being bound.
	 */
	private Bitmap photoBitmap = null;
	
	/**
	 * Base name of the preferences file. The per-user file is this base plus "_" plus
	 * IMService.usernameOrEmail, e.g. "photoGalleryListSharePref_user1".
	 */
	private String sharePrefName = "photoGalleryListSharePref";
	private PhotoGalleryListAdapter photoGalleryListAdapter;
	private SharedPreferences settings;
	private PullToRefreshListView pullToRefreshView;
	
	/**
	 * Replaced by both onResume and the refresh menu item, so only the latest dialog is reachable
	 * through this field.
	 */
	private ProgressDialog refreshDialog = null;
	private ProgressDialog deleteDialog = null;
	/**
	 * Result of the latest delete attempt. It is true only after delPhotoGallery reports success,
	 * and it decides in the same runnable whether the list is fetched again.
	 */
	private static boolean delete = false;
	
	/**
	 * Set to true by the Cancel button on the delete progress dialog and reset to false at the
	 * start of each delete run. It is checked when the 800 ms delete step fires, so cancelling
	 * before then skips the server call.
	 */
	private boolean canceled = false;
	/**
	 * Comma-joined list of single-quoted filenames to delete. Checked files a.jpg and b.jpg give
	 * "'a.jpg','b.jpg'".
	 */
	private StringBuilder deletePhotoNames;

	/**
	 * Created in the constructor, so it already exists when onResume first tries to register it.
	 */
	public MessageReceiver messageReceiver;

    private OnSwipeTouchListener gestureDetector;
    
	/**
	 * Dialog ids are separate from menu ids, so DELETE_PHOTO_NOT_CONNECTED_TO_NETWORK can share
	 * the value 0 with REFRESH_PHOTOLIST.
	 */
	private static final int DELETE_SELECTED_PHOTO_ID = Menu.FIRST;
	private static final int CLOSE_ID = Menu.FIRST + 1;	
	private static final int DELETE_PHOTO_NOT_CONNECTED_TO_NETWORK = 0;    

	/**
	 * Builds the receiver and the swipe listener before onCreate runs. The listener is constructed
	 * with Init.instance as its context, not this activity.
	 */
	public PhotoGalleryList() {
		messageReceiver = this.new MessageReceiver();
        gestureDetector = new OnSwipeTouchListener(Init.instance) {  
  		    @Override
  		    public boolean onTouch(View v, MotionEvent event) {
	            // Forwards every touch to the listener's own onTouchEvent and returns its result
	            // as the consumed flag.
	            return this.onTouchEvent(event);
	        }
		};
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title must be requested before setContentView and set with setFeatureInt after
		// it; reversing the order fails at runtime.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

    	setContentView(R.layout.photo_gallery);

    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.title);

		// find reference to TextView.
		TextView titleTxt = (TextView) findViewById(R.id.title);
		titleTxt.setText(getString(R.string.received_photo));
		
		Button homeBtn = (Button) findViewById(R.id.home);
		homeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Any exception from the back navigation is swallowed, so a tap on home never
			    // propagates an error.
			    try {
			    	PhotoGalleryList.this.onBackPressed();
			    }
			    catch(Exception e){}
			}
		}); 

    	TextView menuTxt = (TextView) findViewById(R.id.menuTxt);
    	// onTouch runs for every touch event (down, move, up), so openOptionsMenu may be called
    	// several times per gesture. Returning false lets the view keep handling the event.
    	menuTxt.setOnTouchListener(new OnTouchListener() {           		
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {    		
    			openOptionsMenu(); 
    			return false; 
    		}            		
    	});	    	

    	Button menu = (Button) findViewById(R.id.menu);
    	menu.setOnTouchListener(new OnTouchListener() {           		
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {    		
    			openOptionsMenu(); 
    			return false;
    		}            		
    	});	    	

		Button call = (Button) findViewById(R.id.call);
		call.setVisibility(View.GONE);

		Button refresh = (Button) findViewById(R.id.refresh);
		refresh.setVisibility(View.VISIBLE);
		// The button is disabled after 200 ms and enabled again after 2000 ms, which blocks repeat
		// taps for about 1.8 s. The re-enable is posted in finally, so it is scheduled even if
		// setRefreshing throws.
		refresh.setOnTouchListener(new OnTouchListener() {   
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {    
        		try {
               		Init.handler.postDelayed(new Runnable() {
    					@Override
    					public void run() {
    						refresh.setEnabled(false);
    					}			
    				}, 200);

    				if(pullToRefreshView != null) {
    					pullToRefreshView.setRefreshing(true);
    				}
        	    } finally {
               		Init.handler.postDelayed(new Runnable() {
    					@Override
    					public void run() {
    						refresh.setEnabled(true);
    					}			
    				}, 2000);
        	    }	                			
        		
    			return false; 
    		}            		
    	});

    	// The adapter is installed before touch and refresh listeners are attached, so the first
    	// pull finds it in place.
    	photoGalleryListAdapter = new PhotoGalleryListAdapter(this);
		setListAdapter(photoGalleryListAdapter);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	

		getListView().setOnTouchListener(gestureDetector);

		pullToRefreshView = (PullToRefreshListView) findViewById(R.id.list);
		if(pullToRefreshView != null) {
			pullToRefreshView.setOnTouchListener(gestureDetector);
			
			pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Each pull builds a new cached thread pool to run GetDataTask. The task does
                    // nothing in the background; its work happens in onPostExecute.
                    new GetDataTask().executeOnExecutor(Executors.newCachedThreadPool());
				}
			});
		
			pullToRefreshView.setDividerDrawable(getResources().getDrawable(R.drawable.list_divider));
		}						

		Init.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(pullToRefreshView != null) {
					pullToRefreshView.demo();
				}
			}			
		}, 200);

		// Sets the divider on the activity's ListView as well; the pull-to-refresh view got its
		// own divider above.
		getListView().setDivider(getResources().getDrawable(R.drawable.list_divider));
		
		// Reaches through View's hidden scroll cache to swap the vertical scrollbar thumb for
		// R.drawable.scrollbar. If any hidden field or method is missing, the exception is
		// swallowed and the default thumb stays.
		try {
		   Field mScrollCacheField = View.class.getDeclaredField("mScrollCache");
		   mScrollCacheField.setAccessible(true);
		   Object mScrollCache = mScrollCacheField.get(getListView());

		   Field scrollBarField = mScrollCache.getClass().getDeclaredField("scrollBar");
		   scrollBarField.setAccessible(true);
		   Object scrollBar = scrollBarField.get(mScrollCache);

		   Method method = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
		   method.setAccessible(true);
		
		   @SuppressWarnings("deprecation") 
		   Drawable drawable = getResources().getDrawable(R.drawable.scrollbar);
		   method.invoke(scrollBar, drawable);
		} catch (Exception e) {}			
	}

	/**
	 * Finishes a pull-to-refresh. It records how many entries are loaded, may trigger a new fetch
	 * from IMService, and then ends the refreshing state.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		
		@Override
		protected void onPostExecute(String[] result) {
			// onPostExecute already runs on the UI thread, so this Runnable runs at once rather
			// than being queued.
			PhotoGalleryList.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(PhotoGalleryController.getPhotoGalleryInfo() != null) {
						// Init.next_photo_gallery becomes the number of loaded entries, e.g. 12
						// entries give 12; a null or empty array gives 0.
						int cnt = PhotoGalleryController.getPhotoGalleryInfo().length;
	
						if(cnt > 0) {
							Init.next_photo_gallery = cnt;
						} else {
							Init.next_photo_gallery = 0;
						}
					} else {
						Init.next_photo_gallery = 0;
					}

					// A fetch starts only when the service reports its timer period is over. The
					// read time is stamped first, so a second pull right after does not start
					// another fetch.
					if(Init.imService.isTimerPeriodOverPeriod()) {
						// update timer period through time remaining.
						IMService.timerPeriodLastReadTime = System.currentTimeMillis();
	
						// retrieve photo gallery.
						new Thread() {
							public void run() {
								Init.imService.getPhotoGalleryList(false);
							}
						}.start();
					}

					// Runs whether or not a fetch was started, so the spinner always stops and the
					// list returns to the top.
					pullToRefreshView.scrollTo(0, 0);
					pullToRefreshView.onRefreshComplete();
				}
			}); 
			super.onPostExecute(result);
		}

		@Override
		protected String[] doInBackground(Void... params) {
			return null;
		}
	}

	/**
	 * Rebinds the list from the controller's current array. Because the adapter resets the
	 * checkbox map, every selection is dropped. It also cancels the notification whose id is
	 * R.string.new_shared_photo_exist.
	 */
	private void photoGalleryList() {
		if(Init.imService != null) {
			if(IMService.usernameOrEmail != null) {
				// Opened only when both the service and the username or email are set; otherwise
				// settings and editor keep their previous values.
				settings = getSharedPreferences(sharePrefName+"_"+IMService.usernameOrEmail, 0);
				if(settings != null) {
					editor = settings.edit();
					editor.clear();
				}
			}
		}
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(R.string.new_shared_photo_exist);

		PhotoGalleryInfo[] photoGalleryInfo = PhotoGalleryController.getPhotoGalleryInfo();
		photoGalleryListAdapter.setPhotoGalleryInfo(photoGalleryInfo);

		getListView().setSmoothScrollbarEnabled(true);
		getListView().setFastScrollEnabled(true);
		getListView().setScrollingCacheEnabled(true);
	}

	/**
	 * Handles REFRESH and UPDATE_PHOTO_GALLERY_DATA broadcasts. It hops from Init.threadPool
	 * through an AsyncTask to runOnUiThread, so the handling always finishes on the UI thread
	 * after onReceive has returned.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
             Init.threadPool.submit(new Runnable() {
				@Override
				public void run() {
					new AsyncTask<Integer, Void, Boolean>(){
						protected Boolean doInBackground(Integer... params) {
							PhotoGalleryList.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Log.d(TAG, TAG + " | onReceive...");

									Bundle extra = intent.getExtras();
									// An intent without extras is ignored even when its action
									// matches one of the two actions.
									if(extra != null) {
										String action = intent.getAction();
			
										if(action != null && action.equals(UPDATE_PHOTO_GALLERY_DATA)) {
												if(Init.showFriendListLoaded) {
													new AsyncTask<Integer, Void, Boolean>() {
														@Override
														protected Boolean doInBackground(Integer... params) {
                															Init.handler.postDelayed(new Runnable() {
															    @Override
															    public void run() {
																PhotoGalleryList.this.runOnUiThread(new Runnable() {
																    @Override
																    public void run() {
																    	// updateData and photoGalleryList both set the
																    	// adapter data, so the checkbox map is cleared and
																    	// reseeded twice.
																    	PhotoGalleryList.this.updateData(PhotoGalleryController.getPhotoGalleryInfo());	
																    	photoGalleryList();
																    }
															    });
															    }
													        }, 200);										
															return true;
													    }
														@Override
														protected void onPostExecute(Boolean result) {
														}						
														}.executeOnExecutor(Executors.newCachedThreadPool());
													}	
										}else if(action != null && action.equals(REFRESH)) {
											Init.handler.post(new Runnable() {
											   @Override
											   public void run() {
												PhotoGalleryList.this.runOnUiThread(new Runnable() {
												   @Override
												   public void run() {
													PhotoGalleryInfo[] photoGalleryInfo = PhotoGalleryController.getPhotoGalleryInfo();
													// A null or empty array skips the rebind, so the
													// rows on screen stay as they are.
													if(photoGalleryInfo != null && photoGalleryInfo.length > 0) {
														photoGalleryList();
													}
												   }
											    });
											    }
										    });
										}
									}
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
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        // Items are ordered 0, 1, 2 as refresh, delete, close. The method returns super's result,
        // not a fixed true.
        menu.add(0, REFRESH_PHOTOLIST, 0, R.string.refresh_photos).setIcon(R.drawable.ic_menu_refresh);	
		menu.add(0, DELETE_SELECTED_PHOTO_ID, 1, R.string.delete_photo).setIcon(R.drawable.ic_menu_delete);				
		menu.add(0, CLOSE_ID, 2, R.string.close).setIcon(R.drawable.ic_menu_lock_power_off);		
        return result;
    }

	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;

        switch (item.getItemId()) {
			case REFRESH_PHOTOLIST:	
				// The dialog is kept in a field that onResume also replaces.
				refreshDialog = new ProgressDialog(PhotoGalleryList.this, R.style.AppTheme);
				refreshDialog.setTitle(getString(R.string.refresh_photos));
				refreshDialog.setMessage(getString(R.string.loading));	
	
				// The dialog show is posted through several hops. The fetch request and the
				// dismiss below run in the same handler Runnable, right after that post is queued.
				Init.threadPool.submit(new Runnable() {
					@Override
					public void run() {
						new AsyncTask<Integer, Void, Boolean>(){
							protected Boolean doInBackground(Integer... params) {
                        					Init.handler.post(new Runnable() {
								@Override
								public void run() {
									PhotoGalleryList.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if( refreshDialog != null ){
												if(!refreshDialog.isShowing()) {
													Init.handler.post(new Runnable() {
														@Override
														public void run() {
															PhotoGalleryList.this.runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	try {
																		refreshDialog.onStart();
																		refreshDialog.show();
																	} catch(Exception e) {} 				
																}
															});
														}
													});
												}
											}										
										}
									});	
				
									try {
								   		HttpPostSerialExecutorTask hset = new HttpPostSerialExecutorTask();
								   		// Starts the server request named "getPhotoGalleryList" on
								   		// a fresh cached thread pool.
								   		hset.setParam(false, 0, null, null, null, null, null, null, null, null, null, null, false, "getPhotoGalleryList", false, false, false);
								   		hset.executeOnExecutor(Executors.newCachedThreadPool());
									}
									finally {
										// Started in finally, so the dismiss is issued even if
										// starting the request throws. It does not wait for the
										// request to finish. Dialog.dismiss from a non-UI thread
										// is posted to the dialog's own handler.
										Thread tread = new Thread() {
											@Override
											public void run() {
												refreshDialog.dismiss();
											}
										};										
									
										tread.start();			
									}					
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
        		break;			
			case DELETE_SELECTED_PHOTO_ID:
				// The map holds an entry for every loaded row, checked or not, so this test means
				// the list is non-empty, not that a photo is checked.
				if(Init.photoGalleryCheckboxHM.size() > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(PhotoGalleryList.this, R.style.Theme_Sherlock_Dialog);
					builder.setMessage(getString(R.string.delete_selected))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteDialog = new ProgressDialog(PhotoGalleryList.this, R.style.AppTheme);
							deleteDialog.setTitle(getString(R.string.delete_photo));
							deleteDialog.setMessage(getString(R.string.loading));	

							Init.threadPool.submit(new Runnable() {
								@Override
								public void run() {
									new AsyncTask<Integer, Void, Boolean>(){
										protected Boolean doInBackground(Integer... params) {
											Init.handler.post(new Runnable() {
												@Override
												public void run() {
													PhotoGalleryList.this.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															// Reset on each run so that a Cancel from an earlier
															// delete does not block this one.
															canceled = false;

															if(Init.photoGalleryCheckboxHM.size() > 0) {
																deletePhotoNames = new StringBuilder();

																Iterator<?> iterator = Init.photoGalleryCheckboxHM.keySet().iterator();  
																while (iterator.hasNext()) {   
																	String mphotofilename = (String) iterator.next();  
																	// Only entries whose value is true are collected.
																	// Each filename is wrapped in single quotes and
																	// separated by commas, e.g. "'a.jpg','b.jpg'".
																	if(Init.photoGalleryCheckboxHM.get(mphotofilename) != null &&
																	   Init.photoGalleryCheckboxHM.get(mphotofilename) == true) { 
																		if(deletePhotoNames.length() > 0)
																			deletePhotoNames.append(",");

																		deletePhotoNames.append("'"+mphotofilename+"'");   		
																	}					    			
																} 			    			
															}

															// When offline, no request is made. delete is set to
															// false and the id-0 dialog is shown through
															// onCreateDialog.
															if(!NetworkUtil.isNetworkConnected(PhotoGalleryList.this, Context.CONNECTIVITY_SERVICE)) {
																delete = false;

																showDialog(DELETE_PHOTO_NOT_CONNECTED_TO_NETWORK);
															} else {
																// Cancel only sets the flag and closes the dialog;
																// the delete step checks the flag when its 800 ms
																// timer fires.
																deleteDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialog, int which) {						    										
																		canceled = true;

																		try {
																			deleteDialog.dismiss();
																		} catch(IllegalArgumentException e) {}
																	}
																});			

																if( deleteDialog != null ){
																	if(!deleteDialog.isShowing()) {
																		Init.handler.post(new Runnable() {
																			@Override
																			public void run() {
																				PhotoGalleryList.this.runOnUiThread(new Runnable() {
																					@Override
																					public void run() {
																						try {
																							deleteDialog.onStart();
																							deleteDialog.show();
																						} catch(Exception e) {} 				
																					}
																				});
																			}
																		});
																	}
																}							    				

																// Both steps are posted with the same 800 ms delay,
																// so the dismissal is queued ahead of the delete
																// step and the dialog closes before the request is
																// sent.
																thread = new Thread() {
																	@Override
																	public void run() {
																		Init.handler.postDelayed(new Runnable() {
																			@Override
																			public void run() {
																				PhotoGalleryList.this.runOnUiThread(new Runnable() {
																					@Override
																					public void run() {
																						try {
																							deleteDialog.setCancelable(false);
																							deleteDialog.dismiss();
																						} catch(Exception e) {} 				
																					}
																				});	
																			}	
																		}, 800);	

																		Init.handler.postDelayed(new Runnable() {
																			@Override
																			public void run() {
																				PhotoGalleryList.this.runOnUiThread(new Runnable() {
																					@Override
																					public void run() {						
																						if(!canceled) {
																							// With no checked rows the string is empty, so no
																							// request is sent and delete stays false.
																							if(deletePhotoNames == null || deletePhotoNames.length() <= 0) {			
																								delete = false;
																							} else {				
																								// The service call runs inside this UI-thread
																								// Runnable.
																								Boolean result = Init.imService.delPhotoGallery(deletePhotoNames.toString());
																								if(result) {
																									// update delete status to true.
																									delete = true;

																									// Splitting on "," keeps the quotes, so
																									// removePhotoGalleryInfo receives each token as
																									// written, e.g. "'a.jpg'".
																									String[] deleteUsernameArray = deletePhotoNames.toString().split(",");
																									for(String name : deleteUsernameArray) {
																										if(name != null) { 
																											PhotoGalleryController.removePhotoGalleryInfo(name);
																										}
																									}
																								} else {
																									// The failure toast uses the custom layout
																									// MultiPurposeTab.toastId, centred, with an info
																									// icon.
																									LayoutInflater inflater = getLayoutInflater();
																									View layout = inflater.inflate(MultiPurposeTab.toastId,
																									(ViewGroup) findViewById(R.id.toast_layout_root));

																									final ImageView image = (ImageView) layout.findViewById(R.id.image);
																									image.setImageResource(R.drawable.info);
																									final TextView toastTxt = (TextView) layout.findViewById(R.id.text);
																									toastTxt.setText(getString(R.string.delete_selected_gallery_failed));

																									final Toast toast = new Toast(Init.instance);
																									toast.setGravity(Gravity.CENTER, 0, 0);
																									toast.setView(layout);
																									toast.setDuration(Toast.LENGTH_SHORT);
																									toast.show();

																									delete = false;
																								}
																							}		                			

																							if(delete) {
																								// the list is fetched again from its first page
																								Init.next_photo_gallery = 0;

																								// retrieve photo gallery data.
																								HttpPostSerialExecutorTask hset = new HttpPostSerialExecutorTask();
																								// First of two identical "getPhotoGalleryList"
																								// requests in this branch; the second is issued
																								// after the confirmation toast.
																								hset.setParam(false, 0, null, null, null, null, null, null, null, null, null, null, false, "getPhotoGalleryList", false, false, false);
																								hset.executeOnExecutor(Executors.newCachedThreadPool());	

																								try {
																									PhotoGalleryList.this.runOnUiThread(new Runnable() {												            
																										@Override
																										public void run() {
																											LayoutInflater inflater = getLayoutInflater();
																											View layout = inflater.inflate(MultiPurposeTab.toastId,
																											(ViewGroup) findViewById(R.id.toast_layout_root));

																											ImageView image = (ImageView) layout.findViewById(R.id.image);
																											image.setImageResource(R.drawable.info);
																											TextView toastTxt = (TextView) layout.findViewById(R.id.text);
																											toastTxt.setText(getString(R.string.request_sent_wait_for_take_effect));

																											Toast toast = new Toast(Init.instance);
																											toast.setGravity(Gravity.CENTER, 0, 0);
																											toast.setView(layout);
																											toast.setDuration(Toast.LENGTH_SHORT);
																											toast.show();
																										}						            	
																									});
																								} catch(IllegalArgumentException e) {}				    					

																								// retrieve photo gallery data.
																								HttpPostSerialExecutorTask hset1 = new HttpPostSerialExecutorTask();
																								hset1.setParam(false, 0, null, null, null, null, null, null, null, null, null, null, false, "getPhotoGalleryList", false, false, false);
																								hset1.executeOnExecutor(Executors.newCachedThreadPool());
																							}
																						}
																					}
																				});
																			}
																		}, 800);
																	}
																};

																thread.start();
															}
														}
													});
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
					})
					.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Closes the confirmation without touching any selection.
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();		

					// The styling runs after show(), because the message view and the buttons are
					// looked up on the shown dialog.
					alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
					alert.show();

					// On non-tablet screens the message is capped at 250 pixels wide.
					if(MultiPurposeTab.tabletSize == false) {
						TextView textView = (TextView) alert.findViewById(android.R.id.message);
						if(textView != null) {
							textView.setMaxWidth(250);
						}
					}

					Button button = (Button) alert.getButton(DialogInterface.BUTTON_POSITIVE);
					if(button != null) {
						button.setTextColor(Color.WHITE);
						button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));				

						button.setBackgroundDrawable(getResources().getDrawable( R.drawable.button_background));       
					}

					button = (Button) alert.getButton(DialogInterface.BUTTON_NEGATIVE);
					if(button != null) {
						button.setTextColor(Color.WHITE);
						button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));				

						button.setBackgroundDrawable(getResources().getDrawable( R.drawable.button_background));      	
					}					 	  	
				}	
				break;
			case CLOSE_ID:
				// The pending intent is sent in finally, so it goes out even if finish throws, but
				// only when Init.showFriendListLoaded is true. A cancelled intent is ignored.
				try {
					finish();
				} finally {
		    		if(Init.showFriendListLoaded){
		    			try {
			    			Init.multiPurposeTabPendingIntent.send();
		    			} catch(PendingIntent.CanceledException e){}
			         }
			     }
				break;
			default:
				// Ids this switch does not handle go to the framework; the handled ones return
				// true.
				result = super.onMenuItemSelected(featureId, item);
		}
	    return result;
    }
	
	/**
	 * Builds and shows the offline notice itself and returns null. The activity therefore keeps no
	 * managed dialog for the id, and each showDialog call runs this method again and builds a new
	 * dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
      	AlertDialog alert;   	     	
      	Button button;

    	switch (id) {
    		case DELETE_PHOTO_NOT_CONNECTED_TO_NETWORK:
    			builder = new AlertDialog.Builder(PhotoGalleryList.this, R.style.Theme_Sherlock_Dialog)
    			    .setTitle(R.string.approve_selected_friends)
    			    .setMessage(R.string.not_connected_to_network)
    			    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
   				   			// The OK handler is empty; pressing OK just closes the dialog.
   				   			public void onClick(DialogInterface dialog, int whichButton) {
   				 		    }
   				 	    });
			  
    	      		alert = builder.create();		

       	      		alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
       	      		alert.show();

       		        if(MultiPurposeTab.tabletSize == false) {
       		      	  TextView textView = (TextView) alert.findViewById(android.R.id.message);
       		      	  if(textView != null) {
       		      	  	textView.setMaxWidth(250);
       		      	  }
       		        }
       		
    			    button = (Button) alert.getButton(DialogInterface.BUTTON_POSITIVE);
       			    if(button != null) {
       			      	button.setTextColor(Color.WHITE);
       			      	button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
				
       			    	button.setBackgroundDrawable(getResources().getDrawable( R.drawable.button_background));       
       			    }
			
       		        button = (Button) alert.getButton(DialogInterface.BUTTON_NEGATIVE);
       			    if(button != null) {
       			    	button.setTextColor(Color.WHITE);
       			    	button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));				
				
       			    	button.setBackgroundDrawable(getResources().getDrawable( R.drawable.button_background));       
       			    }					   	          	       				   	
		        break;		        	
		}
		// Returned for every id, including unknown ids, which show nothing.
		return null;
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		// Back is handled like the Close menu item: the activity finishes and the tab pending
		// intent is sent when the friend list is loaded. The key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				finish();
			}
			finally {
	 			if(Init.showFriendListLoaded){
	 				try {
	 		    	    Init.multiPurposeTabPendingIntent.send();
	 				} catch(PendingIntent.CanceledException e){}
	 			}
			}
		    result = true;
		} else if(keyCode == KeyEvent.KEYCODE_MENU) {
			// Returns false without calling super, so the Menu key is not handled by this method.
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
	    }
			
	    return result;
	}
	
	/**
	 * Used by MessageReceiver to push fresh data into the adapter; it delegates to
	 * setPhotoGalleryInfo, which also resets selections.
	 */
	public void updateData(PhotoGalleryInfo[] photo) {
		photoGalleryListAdapter.setPhotoGalleryInfo(photo);
	}
	
	/**
	 * Backs the list with the controller's photo array and draws each row with a thumbnail, the
	 * sender's name, the date and a selection checkbox. It has no paging and no section headers.
	 */
	public class PhotoGalleryListAdapter extends AmazingAdapter {
		private LayoutInflater mInflater;
		private PhotoGalleryInfo[] photoGallery = null;

		public PhotoGalleryListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Stores the array by reference and clears the shared checkbox map, then seeds false for
		 * each entry whose filename is non-null. Every rebind therefore clears all selections.
		 * Duplicate filenames collapse into one map key, so those rows share one checked state.
		 */
		public void setPhotoGalleryInfo(PhotoGalleryInfo[] photo) {
			this.photoGallery = photo;
			
			Init.photoGalleryCheckboxHM.clear();
			
			if(photo != null && photo.length > 0) {
			  for(PhotoGalleryInfo info : photo) {			 			
			    if(info != null && info.mphotofilename != null) {
				  Init.photoGalleryCheckboxHM.put(info.mphotofilename, false);
			    }
			  }
			}

			// The list is hidden around notifyDataSetChanged and then shown again in the same
			// call.
			getListView().setVisibility(View.GONE);
			this.notifyDataSetChanged();
			getListView().setVisibility(View.VISIBLE);
		}

		@Override
		public int getCount() {
			// Returns 0 for a null or empty array, so the list shows no rows before data arrives.
			if (photoGallery != null && photoGallery.length > 0)
			  return photoGallery.length;

			return 0;
		}

		@Override
		public PhotoGalleryInfo getItem(int position) {
			// Only the upper bound is checked; a position at or past the end returns null.
			if (position < photoGallery.length)
				return photoGallery[position];

			return null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so item ids do not tell rows apart.
			return 0;
		}

		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view;

			// A new row view is inflated once and its child views are cached in a ViewHolder
			// stored as the tag; recycled views reuse that holder.
			if(convertView == null) {
				if(mInflater != null)
			 	   convertView = mInflater.inflate(R.layout.photo_gallery_list, null);
			
				holder = new ViewHolder();

				if(convertView != null) {
				   holder.linearLayout0 = (LinearLayout) convertView.findViewById(R.id.linearLayout0);
				   holder.relativeLayout0 = (RelativeLayout) convertView.findViewById(R.id.relativeLayout0);
				   holder.userphoto = (ImageView) convertView.findViewById(R.id.userphoto);
				   holder.username = (TextView) convertView.findViewById(R.id.username);
				   holder.mdatetime = (TextView) convertView.findViewById(R.id.mdatetime);

				   // reference to checkbox.
				   holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
				   convertView.setTag(holder);
				}
		    } else {
			   holder = (ViewHolder) convertView.getTag();
		    }	
			
		  	// Cleared first so that a bitmap from the previous row never carries over. The row's
		  	// 48x48 thumbnail is tried first and the rounded placeholder is used when none is
		  	// found.
		  	photoBitmap = null;			
	  
		  	// load photo if any.			
		  	Bitmap thumbnail = ImageManager.getPhotoGalleryBitmap(photoGallery[position].mfusername, photoGallery[position].mphotofilename, 
		  							                              48, 48, false, false); 
		  	if(thumbnail != null) {
		  		photoBitmap = thumbnail;
		  	}
		  	if(photoBitmap == null) {
             	photoBitmap = ImageManager.getRoundedCornerBitmap(
             	    "userface_not_completed_small",
                 	R.drawable.userface_not_completed_small,			
                 	48, 48, 360,
                 	false);      	
		  	}				

			// Captured as finals for the click listeners. The layout, the photo and the name all
			// open the same photo.
			final String mfusername = photoGallery[position].mfusername;
			final String mphotofilename = photoGallery[position].mphotofilename;   
			view = convertView;

			if(holder.relativeLayout0 != null) {
               holder.relativeLayout0.setOnClickListener(new View.OnClickListener() {
  				   @Override
  				   public void onClick(View v) {
  					   showPhoto(mfusername,mphotofilename,view);
  				   }
			   });
			}

			if(holder.userphoto != null) {
		  		// load photo - async task.				   
              	Init.threadPool.submit(new PhotoToLoad(photoBitmap, holder.userphoto));
            
              	holder.userphoto.setOnClickListener(new View.OnClickListener() {
           		  @Override
           		  public void onClick(View v) {
           			  showPhoto(mfusername,mphotofilename,view);
           		  }
        	    });			   
			}
		    			
		    if(holder.username != null) {
		    	// A left padding of 5 pixels, set on every bind.
		    	holder.username.setPadding(5, 0, 0, 0);
		    	holder.username.setText(photoGallery[position].mfusername);
			
		    	holder.username.setOnClickListener(new View.OnClickListener() {
       			  @Override
       			  public void onClick(View v) {
      				  showPhoto(mfusername,mphotofilename,view);
       			  }
    	      	});
		    } 
		
		    if(holder.mdatetime != null) {
		    	// The text view is updated only when the date is non-empty and parses with
		    	// Init.sdf; it is then shown in Init.formatter's format. A ParseException is
		    	// swallowed without changing the text.
		    	if(photoGallery[position].mdatetime != null &&
		    	  !photoGallery[position].mdatetime.equals("")) {
		    		holder.mdatetime.setPadding(5, 0, 0, 0);
			
		    		try {
		    		  Date date = Init.sdf.parse(photoGallery[position].mdatetime);
		    		  holder.mdatetime.setText(Init.formatter.format(date));
		    		} catch(ParseException e){
		    		}
		    	}
		    }

			// set checkbox state.
			if(holder.checkbox != null) {
			   // For a recycled row, the listener from its previous bind is detached before
			   // setChecked runs, and each row is drawn from the state the map holds for its
			   // filename.
			   boolean checked = Boolean.TRUE.equals(Init.photoGalleryCheckboxHM.get(mphotofilename));
			   holder.checkbox.setOnCheckedChangeListener(null);
			   holder.checkbox.setChecked(checked);

			   final int lastPosition = position;
			   // Writes true or false under this row's filename, so the delete flow sees the
			   // selection. The array entry is read when the click happens, not when the row is
			   // bound.
			   holder.checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				   @Override
				   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					   if(isChecked) {
						  Init.photoGalleryCheckboxHM.put(photoGallery[lastPosition].mphotofilename, true);
					   } else {
						  Init.photoGalleryCheckboxHM.put(photoGallery[lastPosition].mphotofilename, false);
					   }
				   }
			   }); 
			}				   

			return convertView;
		}

		@Override
		protected void onNextPageRequested(int page) {
		}

		@Override
		protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
		}

		@Override
		public int getPositionForSection(int section) {
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			return null;
		}
	}

	/**
	 * One holder per inflated row, stored as the row view's tag so later binds skip findViewById.
	 */
	static class ViewHolder {
		LinearLayout linearLayout0;
		RelativeLayout relativeLayout0;
		ImageView userphoto;
    	TextView  username;
		TextView mdatetime;
		CheckBox checkbox;		
	}

	/**
	 * Starts the Loading activity before the full-screen view and passes the tapped row to
	 * BackgroundSelector.changeColor. The sender and the filename go to PhotoGalleryFullScreen as
	 * the extras "fusername" and "filename".
	 */
	private void showPhoto(String fusername, String photofilename, View view) {
		// Show loading.
		Intent loadingIntent = new Intent(PhotoGalleryList.this,Loading.class);				
		startActivity(loadingIntent);

		BackgroundSelector.changeColor(view, Init.handler,PhotoGalleryList.this);

		Intent fullScreenIntent = new Intent(PhotoGalleryList.this, PhotoGalleryFullScreen.class);
		fullScreenIntent.putExtra("fusername", fusername);
		fullScreenIntent.putExtra("filename", photofilename);

		startActivity(fullScreenIntent);
	}

  
	/**
	 * Drops the pending delete list and clears the shared checkbox map. A list built later starts
	 * with no selections until the adapter reseeds the map.
	 */
	private void cleanUp() {
	 	// clean up
	 	if(deletePhotoNames != null) {
   		   deletePhotoNames = null;
	 	}
	 	
	 	if(Init.photoGalleryCheckboxHM != null) {
	       Init.photoGalleryCheckboxHM.clear();
	 	}
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered at once; the rest of the teardown runs 100 ms later on the
		// thread pool. receiverRegistered is reset in finally, so it reads false even when
		// unregistering throws.
		super.onDestroy();

		if (messageReceiver != null && receiverRegistered) {
			try {
				PhotoGalleryList.this.unregisterReceiver(messageReceiver);
			} catch(Exception ex) {} 
			finally {
				receiverRegistered = false;
			}
		}
  
        // The view teardown runs on a pool thread 100 ms after super.onDestroy. It unbinds
        // drawables and references from the list and the content view, then clears the map; any
        // exception is swallowed.
        Init.handler.postDelayed(new Runnable() {
		  @Override
   	      public void run() {
		    Init.threadPool.submit(new Runnable() {
			  @Override
			  public void run() {
			    try {
			      ViewUtil.unbindDrawables(PhotoGalleryList.this.getListView(), true);
				  ViewUtil.unbindDrawables(PhotoGalleryList.this.getWindow().getDecorView().findViewById(android.R.id.content), true);
			      ViewUtil.unbindReferences(PhotoGalleryList.this.getWindow().getDecorView().findViewById(android.R.id.content));
			
			       if(Init.photoGalleryCheckboxHM != null ) {
			         Init.photoGalleryCheckboxHM.clear();
			       }
			
			       cleanUp();
			    } catch(Exception e) {}
			  }
		    });
		  }
        }, 100);
	}
		
	@Override
	public void onStart() {	
		super.onStart();
		
		// Analytics start and context are set on every start; onStop pairs it with a delayed
		// activityStop.
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getInstance().setContext(this);
	}
		
	@Override
	public void onStop() {	
		super.onStop();

		// activityStop is deferred 100 ms and run on the UI thread; any failure is swallowed.
		Init.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				PhotoGalleryList.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {																						
							EasyTracker.getInstance().activityStop(PhotoGalleryList.this);
						} catch(Exception e) {}	
					}
				});	
			}
	    }, 100);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

        // All resume work waits 100 ms, then goes through the pool and an AsyncTask onto the UI
        // thread. Init.onPaused therefore stays true for that time after the activity resumes.
        Init.handler.postDelayed(new Runnable() {		
		  @Override
   	      public void run() {
		    Init.threadPool.submit(new Runnable() {	
			  public void run() {
		        new AsyncTask<Integer, Void, Boolean>(){
			      protected Boolean doInBackground(Integer... params) {
			    	PhotoGalleryList.this.runOnUiThread(new Runnable() {		
			          @Override
			          public void run() {
			        	try {  
			        		Init.onPaused = false;
			      
			        		// Without a service or an authenticated user, the activity finishes
			        		// and Login is started as a launcher entry. The rest of the resume
			        		// code still runs after that.
			        		if(Init.imService == null || 
			        		  (Init.imService != null && !Init.imService.isUserAuthenticated())) {
					           try {
						          finish();
						       } 
				    	       finally {
	
								    Intent loginIntent = new Intent(Init.instance, Login.class);
									loginIntent.setAction(Intent.ACTION_MAIN);
									loginIntent.addCategory(Intent.CATEGORY_LAUNCHER);
									startActivity(loginIntent);						    	
						       }  	   
			        		}   
			      
			        		if(messageReceiver != null && !receiverRegistered) {
			        			// The flag is set before registerReceiver runs and stays true even
			        			// if that call throws, so onDestroy still attempts an unregister.
			        			receiverRegistered = true;
		   				    
			        			IntentFilter filter = new IntentFilter();
			        			filter.addAction(REFRESH);			   				   
			        			filter.addAction(UPDATE_PHOTO_GALLERY_DATA);

			        			try {
			        				PhotoGalleryList.this.registerReceiver(messageReceiver, filter);
			        			}catch(Exception e){}	   				    
			        		}
						
							boolean reload = false;
						
							Bundle extras =  getIntent().getExtras();												
							if(extras != null) {		
								String getPhotoGalleryList = extras.getString("getPhotoGalleryList");
								// Boolean.valueOf is true only for "true" in any letter case; a
								// missing extra or any other text gives false.
								if(Boolean.valueOf(getPhotoGalleryList)) {
		    						if(IMService.mNM != null) {
		    							IMService.mNM.cancel(String.valueOf(IMService.usernameOrEmail + getString(R.string.new_shared_photo_exist)).hashCode());
		    						}			
						
									// reload.
									reload=true;
								}
							}
						
							// A reload is also forced when the controller holds no entries, so an
							// empty list triggers a fetch even without the extra.
							if(PhotoGalleryController.getPhotoGalleryInfo() == null ||
							  (PhotoGalleryController.getPhotoGalleryInfo() != null && PhotoGalleryController.getPhotoGalleryInfo().length == 0)) {
								// reload.
								reload=true;		
							}

							if(reload) {
			            		new Thread() {
                                  @Override
								  public void run() {
		    					  	// retrieve photo gallery data.
		    						HttpPostSerialExecutorTask hset = new HttpPostSerialExecutorTask();
		    						// The request is started from a new Thread and runs on a fresh
		    						// cached pool. Its thirteenth argument is true here, where the
		    						// menu and delete paths pass false.
		    						hset.setParam(false, 0, null, null, null, null, null, null, null, null, null, null, true, "getPhotoGalleryList", false, false, false);
		    						hset.executeOnExecutor(Executors.newCachedThreadPool());		    					
                                  }
			            		}.start();
							}
							
							new AsyncTask<Integer, Void, Boolean>() {
							    @Override
							    protected Boolean doInBackground(Integer... params) {
						        	Init.handler.post(new Runnable() {									
										@Override
										public void run() {
											PhotoGalleryList.this.runOnUiThread(new Runnable() {
											    @Override
											    public void run() {	
											    	// A new dialog replaces any earlier one in the field
											    	// on each resume. Its show is posted, and 800 ms
											    	// later the list is rebound from whatever the
											    	// controller holds then and the dialog is dismissed.
											    	// The rebind does not wait for the fetch above.
											    	refreshDialog = new ProgressDialog(PhotoGalleryList.this, R.style.AppTheme);
											    	refreshDialog.setMessage(getString(R.string.loading));
											    	if( refreshDialog != null ){
												    	if(!refreshDialog.isShowing()) {
												    		Init.handler.post(new Runnable() {
																@Override
																public void run() {
																	PhotoGalleryList.this.runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			try {
																				refreshDialog.onStart();
																				refreshDialog.show();
																			} catch(Exception e) {} 				
																		}
																	});
																}
															});
												    	}
											    	}
	
											    	new AsyncTask<Integer, Void, Boolean>() {
												        @Override
												        protected Boolean doInBackground(Integer... params) {
											        		Init.handler.post(new Runnable() {
											        			@Override
											        			public void run() {
													        		Init.handler.postDelayed(new Runnable() {
															      	    @Override
																        public void run() { 	   
												          					PhotoGalleryList.this.runOnUiThread(new Runnable() {
														        				@Override
														        				public void run() {
														        		 
														        					try {								     
							    													  photoGalleryList();
													    	    		    	      refreshDialog.setCancelable(false);
													    	    		    	      refreshDialog.dismiss();
														        					} catch(Exception e) {}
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
								    	});
								    	return true;
								    }

								    @Override
								    protected void onPostExecute(Boolean result) {
								    }	
							    }.executeOnExecutor(Executors.newCachedThreadPool());
						
							if(IMService.mNM != null) {
								try {
									// This cancel builds its notification id from
									// IMService.username, while the cancel above uses
									// usernameOrEmail; each id is the hashCode of the name joined
									// with the string.
									IMService.mNM.cancel(String.valueOf(IMService.username + getString(R.string.new_shared_photo_exist)).hashCode());
								} catch(Exception e) {}
							}

							// Starts an analytics session and records a "photo_gallery_list" flow
							// event on every resume.
							EasyTracker.getTracker().setStartSession(true);			
							EasyTracker.getTracker().sendEvent("app_flow", "photo_gallery_list", "", null);			
					    } catch(Exception ex) {}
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
        }, 100);	
	}
	
    @Override
    protected void onPause() {
       super.onPause();
      
       // Set at once on pause, but cleared on resume only after the 100 ms delayed chain in
       // onResume runs.
       Init.onPaused = true;
    }
    
	/**
	 * Called by the system when the device configuration changes while the activity is running.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    // Only super runs, so no views are rebuilt here; the adapter and the list keep their
	    // state.
	    super.onConfigurationChanged(newConfig);
	}
}
