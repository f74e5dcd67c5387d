/*
 * Shows the signed-in user's pending friend requests in a pull-to-refresh list with one checkbox
 * per row, and lets the user approve or discard the checked ones from the options menu. The rows
 * come from FriendController. The adapter lives in Init.unApprovedFriendListAdapter and the check
 * states in Init.unApprovedFrnCheckboxHM, keyed by username. onResume registers MessageReceiver
 * and loads the list once; broadcasts later reload or redraw it. Approve and discard collect the
 * checked names, show a progress dialog and send one response through Init.imService after 800 ms,
 * then update FriendController and ask for a fresh friend list.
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
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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
import com.talrivan.controller.FriendController;
import com.talrivan.model.FriendInfo;
import com.talrivan.model.ProfileController;
import com.talrivan.model.ProfileInfo;
import com.talrivan.service.IMService;
import com.talrivan.service.IMService.HttpPostSerialExecutor.Params;
import com.talrivan.service.OnSwipeTouchListener;
import com.talrivan.socket.SocketOperator;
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
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Executors;

/**
 * API level 11 is the first with AsyncTask.executeOnExecutor and the AlertDialog.Builder
 * constructor that takes a theme, and both are used throughout this class.
 */
@TargetApi(11)
public class UnApprovedFriendList extends ListActivity
{
	private static final String TAG = "UnApprovedFriendList";
	private PullToRefreshListView pullToRefreshView;
	/**
	 * Set by updateApprovedFriendList. While it is false, onResume does the first load and
	 * MessageReceiver ignores update broadcasts. It is an instance field, so each new instance of
	 * this activity loads the list once more.
	 */
	private boolean showUnApprovedFriendListLoaded = false;
	/**
	 * Records whether messageReceiver is registered, so that onResume registers it once and
	 * onDestroy unregisters only after a registration.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Scratch bitmap for the row being bound in getAmazingView. It is reset for each row and
	 * cleared by cleanUp.
	 */
	private Bitmap fuserfaceIcon = null;
	/**
	 * Set to false when a batch is collected and to true by the progress dialog's Cancel button.
	 * The delayed send step checks it 800 ms later and does nothing when it is true.
	 */
	private boolean canceled = false;
	/**
	 * Approved usernames joined with commas and no trailing comma, for example "ana,ben". cleanUp
	 * sets it to null, and setFriendList calls cleanUp.
	 */
	private StringBuilder approvedFriendNames;
	/**
	 * Discarded usernames, each followed by a comma, for example "ana,ben,". split(",") drops the
	 * trailing empty field, so that string yields two names.
	 */
	private String discardedFriendNames;
	/**
	 * Intent action that reloads the rows from FriendController. It is honoured only after the
	 * first load has set the loaded flag.
	 */
	public static final String UPDATE_UNAPPROVED_FRIENDLIST_DATA = "UnApprovedFriendList Update Data";
	/**
	 * Intent action that only redraws the adapter's current rows and does not reload the data.
	 */
	public static final String NOTIFY_DATA_CHANGED = "UnApprovedFriendList Notify Data Changed";
	/**
	 * One progress dialog shared by the approve, discard, refresh and first-load paths, and each
	 * path replaces it before use. Because the field is static, every instance of this activity
	 * uses the same field.
	 */
	private static ProgressDialog approveDialog = null;
	/**
	 * Static flags that record whether the last approve or discard call succeeded. The follow-up
	 * thread reads them to decide on a reconnect and clears them when it ends.
	 */
	private static boolean approve = false;
	private static boolean discard = false;
	/**
	 * The thread started for the current approve or discard batch. The follow-up thread polls
	 * whether this thread is still alive.
	 */
	private Thread thread;

	// Menu

	private static final int APPROVE_SELECTED_FRIENDS_ID = Menu.NONE;
	/**
	 * Menu.NONE is 0, so these item ids run from 0 to 3, and onMenuItemSelected switches on them.
	 */
	private static final int DISCARD_SELECTED_FRIENDS_ID = Menu.NONE + 1;
	private static final int REFRESH_UNAPPROVEDFRIENDLIST = Menu.NONE + 2;
	private static final int CLOSE_ID = Menu.NONE + 3;

	// Dialog

	private static final int APPROVE_FRIENDS_NOT_CONNECTED_TO_NETWORK = 0;
	/**
	 * Ids passed to showDialog when the device is offline. onCreateDialog builds the matching
	 * alert for each.
	 */
	private static final int DISCARD_FRIENDS_NOT_CONNECTED_TO_NETWORK = 1;

	// Gesture detection

	private OnSwipeTouchListener gestureDetector = new OnSwipeTouchListener(
			Init.instance)
	{
		// Every touch on the list is passed to onTouchEvent, and its return value decides whether
		// the list still gets the event.
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			return onTouchEvent(event);
		}
	};

	/**
	 * Receives the two actions declared above. onResume registers it and onDestroy unregisters it.
	 */
	public MessageReceiver messageReceiver = new MessageReceiver();

	/** Called when the activity is first created. */

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and the title layout
		// can only be set after setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.list_screen_no_friend_request);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		TextView titleTxt = (TextView) findViewById(R.id.title);
		titleTxt.setText(getString(R.string.new_friend_request_exist));
		Button homeBtn = (Button) findViewById(R.id.home);
		homeBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					onBackPressed();
				}
				catch (Exception e)
				{
				}
			}
		});
		TextView menuTxt = (TextView) findViewById(R.id.menuTxt);
		menuTxt.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				// Touching the menu text or the menu button opens the options menu. Returning
				// false lets the view go on handling the touch.
				UnApprovedFriendList.this.openOptionsMenu();
				return false;
			}
		});
		Button menu = (Button) findViewById(R.id.menu);
		menu.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				UnApprovedFriendList.this.openOptionsMenu();
				return false;
			}
		});
		Button call = (Button) findViewById(R.id.call);
		call.setVisibility(View.GONE);
		final Button refresh = (Button) findViewById(R.id.refresh);
		refresh.setVisibility(View.VISIBLE);
		// onTouch runs for every event of a gesture, so each down, move and up repeats this work.
		// The button is disabled 200 ms after a touch and enabled again 2000 ms after it. While it
		// is disabled the touch listener is not called.
		refresh.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				try
				{
					Init.handler.postDelayed(new Runnable()
					{
						public void run()
						{
							refresh.setEnabled(false);
						}
					}, 200);
					if (pullToRefreshView != null)
					{
						// Puts the pull-to-refresh view into its refreshing state. GetDataTask
						// ends that state with onRefreshComplete.
						pullToRefreshView.setRefreshing(true);
					}
				}
				finally
				{
					// Re-enabling sits in finally, so the button comes back even if setRefreshing
					// throws.
					Init.handler.postDelayed(new Runnable()
					{
						public void run()
						{
							refresh.setEnabled(true);
						}
					}, 2000);
				}
				return false;
			}
		});
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The plain ListActivity list and the pull-to-refresh view both get the same swipe
		// listener.
		getListView().setOnTouchListener(gestureDetector);
		pullToRefreshView = (PullToRefreshListView) findViewById(R.id.list);
		if (pullToRefreshView != null)
		{
			pullToRefreshView.setOnTouchListener(gestureDetector);
			pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
			{
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView)
				{
					// A pull starts GetDataTask on a new cached pool. Its onPostExecute updates
					// the request count and ends the refreshing state.
					new GetDataTask().executeOnExecutor(Executors.newCachedThreadPool());
				}
			});
			pullToRefreshView.setDividerDrawable(getResources().getDrawable(R.drawable.list_divider));
		}
		Init.handler.postDelayed(new Runnable()
		{
			public void run()
			{
				if (pullToRefreshView != null)
				{
					pullToRefreshView.demo();
				}
			}
		}, 200);
		getListView().setDivider(getResources().getDrawable(R.drawable.list_divider));
		// Set scroll bar thumb drawable
		try
		{
			// Replaces the vertical scrollbar thumb by reaching private platform members:
			// View.mScrollCache, its scrollBar field and setVerticalThumbDrawable. Any lookup or
			// call failure is swallowed, and the default thumb then stays.
			Field f = View.class.getDeclaredField("mScrollCache");
			f.setAccessible(true);
			Object scrollabilityCache = f.get(getListView());
			f = scrollabilityCache.getClass().getDeclaredField("scrollBar");
			f.setAccessible(true);
			Object scrollBarDrawable = f.get(scrollabilityCache);
			Method method = scrollBarDrawable.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
			method.setAccessible(true);
			method.invoke(scrollBarDrawable, getResources().getDrawable(R.drawable.scrollbar));
		}
		catch (Exception e)
		{
		}
	}

	@Override
    public void onStart() 
	{
		super.onStart();
		// Starts analytics tracking for this activity. onStop stops it.
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getInstance().setContext(this);
    }
    
	@Override
    public void onStop() 
	{
        super.onStop();
		// Stopping the tracker waits 100 ms and then runs on the UI thread. Errors from the
		// tracker are ignored.
		Init.handler.postDelayed(new Runnable()
		{
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						// Stop the tracker when it is no longer needed.
						try
						{
					    	EasyTracker.getInstance().activityStop(UnApprovedFriendList.this);
						}
						catch (Exception e)
						{
						}
					}
				});
			}
		}, 100);
    }
    
	/**
	 * Binds the shared adapter, creating it when none exists or another activity holds it, and
	 * cancels the friend-request notification. It then reloads the unapproved users. Setting the
	 * loaded flag lets broadcast updates through and stops onResume from loading again.
	 */
	private void updateApprovedFriendList()
	{
		// getListAdapter returns null on a new instance, so each new activity builds its own
		// adapter. The adapter is an inner class, and its setFriendList and row binding use this
		// activity's list view and showProfile, so an adapter built by another instance is not
		// reused.
		if (Init.unApprovedFriendListAdapter == null || getListAdapter() != Init.unApprovedFriendListAdapter)
		{
			Init.unApprovedFriendListAdapter = new UnApprovedFriendListAdapter(this);
		}
		setListAdapter(Init.unApprovedFriendListAdapter);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The string resource id serves as the notification id, the same id that onResume cancels
		// when the clearNotif extra is set.
		notificationManager.cancel(R.string.new_friend_request_exist);
		FriendInfo[] friendInfo = FriendController.getUnapprovedFriendsInfo();
		// setFriendList also resets the check state of every listed username to false.
		Init.unApprovedFriendListAdapter.setFriendList(friendInfo);
		getListView().setSmoothScrollbarEnabled(true);
		getListView().setFastScrollEnabled(true);
		getListView().setScrollingCacheEnabled(true);
		showUnApprovedFriendListLoaded = true;
	}

	/**
	 * Opens the profile of one requester. It starts the Loading screen first, fetches the profile
	 * into ProfileController when it is not cached, and then reads the cache again.
	 */
	private void showProfile(final String fusername, final View view)
	{
		Intent i = new Intent(this, Loading.class);
		startActivity(i);
		BackgroundSelector.changeColor(view, Init.handler, UnApprovedFriendList.this);
		ProfileInfo profileInfo = null;
		if (ProfileController.getProfileInfo(fusername) == null)
		{
            // The username is wrapped in single quotes before it is sent, so ana becomes 'ana'. If
            // this request fills the cache before it returns, the second lookup below finds the
            // profile; otherwise the failure branch runs.
            IMService.httpPostSE.exe(new Params(false, 0, IMService.username, null, null, null, null, null, null, "'" + fusername + "'", null, null, false, "getProfileList", true, true, false));
		}
		profileInfo = ProfileController.getProfileInfo(fusername);
		if (profileInfo != null)
		{
			Intent i1 = new Intent(this, Profile.class);
			// Call the Profile activity class and pass value
			i1.putExtra("musername", profileInfo.musername);
			i1.putExtra("msex", profileInfo.msex);
			i1.putExtra("monlinestatus", profileInfo.monlinestatus);
			i1.putExtra("mheadline", profileInfo.mheadline);
			i1.putExtra("maboutuser", profileInfo.maboutuser);
			i1.putExtra("mage", profileInfo.mage);
			i1.putExtra("mstate", profileInfo.mstate);
			i1.putExtra("mcity", profileInfo.mcity);
			i1.putExtra("mcountry", profileInfo.mcountry);
			i1.putExtra("muserstatus", profileInfo.muserstatus);
			i1.putExtra("mphotoapproval", profileInfo.mphotoapproval);
			i1.putExtra("mfromage", profileInfo.mfromage);
			i1.putExtra("mtoage", profileInfo.mtoage);
			i1.putExtra("mrelationship", profileInfo.mrelationship);
			i1.putExtra("mbodytype", profileInfo.mbodytype);
			i1.putExtra("methnic", profileInfo.methnic);
			i1.putExtra("mreligious", profileInfo.mreligious);
			i1.putExtra("mheight", profileInfo.mheight);
			i1.putExtra("msmoke", profileInfo.msmoke);
			i1.putExtra("mdrink", profileInfo.mdrink);
			i1.putExtra("mexercise", profileInfo.mexercise);
			i1.putExtra("mdiet", profileInfo.mdiet);
			i1.putExtra("mintent", profileInfo.mintent);
			i1.putExtra("meducation", profileInfo.meducation);
			i1.putExtra("moccupation", profileInfo.moccupation);
			i1.putExtra("msign", profileInfo.msign);
			i1.putExtra("mbodyarts", profileInfo.mbodyarts);
			i1.putExtra("mhavekids", profileInfo.mhavekids);
			i1.putExtra("mwantkids", profileInfo.mwantkids);
			i1.putExtra("minterest", profileInfo.minterest);
			i1.putExtra("mlanguages", profileInfo.mlanguages);
			i1.putExtra("allowshare", profileInfo.allowshare);
			// Tells the Profile screen which activity opened it.
			i1.putExtra("activity", UnApprovedFriendList.class.getSimpleName());
			Init.showProfileHomePressed = false;
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing Profile activity in the task to the front
			// and finishes the activities above it, instead of stacking a new one.
			startActivity(new Intent(i1).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		else
		{
			// With no profile available, this sends "Hide Animate" with an empty-keyed extra, so
			// the receiver's getExtras is not null. It then shows a centred custom toast.
			Intent new_intent = new Intent("Hide Animate");
			new_intent.putExtra("", "");
			sendBroadcast(new_intent);
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));
			ImageView image = (ImageView) layout.findViewById(R.id.image);
			image.setImageResource(R.drawable.info);
			TextView toastTxt = (TextView) layout.findViewById(R.id.text);
			toastTxt.setText(getString(R.string.show_profile_failed));
			Toast toast = new Toast(Init.instance);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setView(layout);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Adds the approve, discard and close items with orders 0, 1 and 3.
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, APPROVE_SELECTED_FRIENDS_ID, 0,
				R.string.approve_selected_friends).setIcon(
				R.drawable.ic_menu_add);
		menu.add(0, DISCARD_SELECTED_FRIENDS_ID, 1,
				R.string.discard_selected_friends).setIcon(R.drawable.ic_menu_disable);
		menu.add(0, CLOSE_ID, 3, R.string.close).setIcon(
				R.drawable.ic_menu_lock_power_off);
		return result;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId())
		{
			case (APPROVE_SELECTED_FRIENDS_ID):
			{
				try
				{
					// The confirmation opens when the check map holds any username, checked or
					// not. An empty selection later leaves the name list empty, and nothing is
					// sent.
					if (Init.unApprovedFrnCheckboxHM.size() > 0)
					{
						// setCancelable(false) stops back and outside taps from closing the
						// confirmation, so only YES or NO closes it.
						AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog);
						builder.setMessage(getString(R.string.approve_selected))
							   .setCancelable(false)
							   .setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener()
						{
							// On YES a new progress dialog is prepared. The batch then passes
							// through the shared thread pool, a fresh AsyncTask and Init.handler
							// before it reaches the UI thread, where the checked names are read.
							public void onClick(DialogInterface dialog, int which)
							{
								// Prepare the progress dialog
				        		approveDialog = new ProgressDialog(UnApprovedFriendList.this, R.style.AppTheme);
				        		approveDialog.setTitle(getString(R.string.approve_friend));
				        		approveDialog.setMessage(getString(R.string.loading));
								Init.threadPool.submit(new Runnable()
								{
									public void run()
									{
			                			// doInBackground only posts to Init.handler and returns
			                			// true at once. The empty onPostExecute means nothing
			                			// waits for the work.
			                			new AsyncTask<Integer, Void, Boolean>()
			                        	{
			                				@Override
			                		        protected Boolean doInBackground(Integer... number)
			                		        {
												Init.handler.post(new Runnable()
												{
													public void run()
													{
			                					        runOnUiThread(new Runnable()
			                					        {
			                					        	public void run()
			                					        	{
																// Collection runs on the UI thread, so it reads the
																// check map in the state the rows' checkboxes left
																// it.
																canceled = false;
																approvedFriendNames = new StringBuilder();
																Set<String> approvedFriendList = Init.unApprovedFrnCheckboxHM.keySet();
																Iterator<String> i = approvedFriendList.iterator();
			                					        		while (i.hasNext())
			                					        		{
			                					        			String username = i.next();
																	// Only entries mapped to true count. Names that no
																	// longer match a row in the adapter, and rows with
																	// an empty username, are skipped.
																	if (Init.unApprovedFrnCheckboxHM.get(username) != null && Init.unApprovedFrnCheckboxHM.get(username) == true)
																	{
						                					        	FriendInfo friendInfo = Init.unApprovedFriendListAdapter.getItemByUsername(username);
																		if (friendInfo != null && friendInfo.fusername != null && !friendInfo.fusername.equals(""))
																		{
																			// A comma goes before every name except the first,
																			// so two names give "ana,ben".
																			if (approvedFriendNames.length() > 0)
																			{
																				approvedFriendNames.append(",");
																			}
																			approvedFriendNames.append(friendInfo.fusername);
																		}
																	}
			                					        		}
																// When offline nothing is sent, approve is set to
																// false and the alert from onCreateDialog is shown.
																if (!NetworkUtil.isNetworkConnected(UnApprovedFriendList.this, CONNECTIVITY_SERVICE))
																{
																	approve = false;
																	showDialog(APPROVE_FRIENDS_NOT_CONNECTED_TO_NETWORK);
																}
																else
																{
																	// Cancel marks the batch as canceled and dismisses
																	// the dialog, so the send step, still up to 800 ms
																	// away, does nothing. An IllegalArgumentException
																	// from dismiss is ignored.
																	approveDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
							        								{
							        									public void onClick(DialogInterface dialog, int which)
							        									{
							        										canceled = true;
							        										try
							        										{
							        											approveDialog.dismiss();
							        										}
							        										catch (IllegalArgumentException e) 
							        										{
							        										}
							        									}
							        								});
																	// The dialog was just created, so it is shown
																	// whenever it exists. Showing it goes through the
																	// handler and the UI thread once more.
																	if (approveDialog != null && !approveDialog.isShowing())
																	{
																		Init.handler.post(new Runnable()
																		{
																			public void run()
																			{
																				runOnUiThread(new Runnable()
																				{
																					public void run()
																					{
																						try
																						{
																							approveDialog.onStart();
																							approveDialog.show();
																						}
																						catch (Exception e)
																						{
																						}
																					}
																				});
																			}
																		});
																	}
																	// This thread only posts two runnables 800 ms ahead
																	// and then ends: first the dialog dismissal, then
																	// the send step. Both use the same delay and are
																	// posted in that order, so the dismissal is queued
																	// ahead of the send.
																	thread = new Thread()
																	{
																		public void run()
																		{
																			Init.handler.postDelayed(new Runnable()
																    		{
																    			public void run()
																    			{
																    				runOnUiThread(new Runnable()
																    				{
																    					public void run()
																    					{
																    						try
																    						{
																    							approveDialog.setCancelable(false);
																    							approveDialog.dismiss();
																    						}
																    						catch (Exception e)
																    						{
																    						}
																    					}
																    				});
																    				}
																    			}, 800);
																			Init.handler.postDelayed(new Runnable()
																    		{
																    			public void run()
																    			{
																    				runOnUiThread(new Runnable()
																	        		{
																	        			public void run()
																		        		{
																	        				if (!canceled)
																	        				{
																	        					if (approvedFriendNames != null && approvedFriendNames.length() > 0)
																		        				{
																	        						// Sends the approved names as the first argument and
																	        						// no discarded names. A result of false shows the
																	        						// failure toast and leaves approve false.
																	        						Boolean imRet = Init.imService.sendFriendsReqsResponse(approvedFriendNames.toString(), null);
																	        						if (imRet == true)
																	        						{
																			        					approve = true;
																		        						// Move the approved users into the friend list and remember them in UsernameJustApproved
																										Vector<FriendInfo> mFriends = new Vector<FriendInfo>();
																										String[] approvedUsernameArray = approvedFriendNames.toString().split(",");
																										// The fsyscode lookup for each name uses this array,
																										// which is fetched before any name is removed from
																										// FriendController.
																										FriendInfo[] unapprovedFriendInfo = FriendController.getUnapprovedFriendsInfo();
																										for (String a : approvedUsernameArray)
																										{
																										    if (a != null)
																										    {
																										    	// Each name leaves the unapproved store even when no
																										    	// fsyscode is found for it. Only names that have an
																										    	// fsyscode are added to the friend list and to
																										    	// Init.usernameJustApproved.
																										    	FriendController.removeUnapprovedFriendsInfo(a);
																										    	FriendInfo friend = new FriendInfo();
																										    	friend.fusername = a;
																										    	for (FriendInfo u : unapprovedFriendInfo)
																										    	{
																								        				if (friend.fusername != null && u != null && u.fusername != null && friend.fusername.equals(u.fusername))
																														{
																								        					friend.fsyscode = u.fsyscode;
																															break;
																														}
																										    	}
																										    	if (friend.fusername != null && friend.fsyscode != null)
																												{
																										    		Log.d(TAG, "UnApprovedFriendList | mFriends.add[" + friend.fsyscode + "]");
																										    		mFriends.add(friend);
																													Log.d(TAG, "UnApprovedFriendList | Init.usernameJustApproved.add[" + friend.fusername + "]");
																										    		Init.usernameJustApproved.add(friend.fusername);
																												}
																										    }
																										}
																										int approvedFriendCount = mFriends.size();
														        						        FriendInfo[] currFriends = FriendController.getFriendsInfo();
																										int currFriendCount = currFriends != null ? currFriends.length : 0;
														        						        // The new array holds the approved entries first,
														        						        // then the friends already listed. With 2 approved
														        						        // and 3 friends, indices 0 to 1 are approved and
														        						        // 2 to 4 are the friends, 5 in all.
														        						        FriendInfo[] friends = new FriendInfo[approvedFriendCount + currFriendCount];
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
																	        						}
																	        						else
																	        						{
																										LayoutInflater inflater = getLayoutInflater();
																										View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));
																										ImageView image = (ImageView) layout.findViewById(R.id.image);
																										image.setImageResource(R.drawable.info);
																										TextView toastTxt = (TextView) layout.findViewById(R.id.text);
																										toastTxt.setText(getString(R.string.approve_selected_friends_failed));
																										Toast toast = new Toast(Init.instance);
																										toast.setGravity(Gravity.CENTER, 0, 0);
																										toast.setView(layout);
																									    toast.setDuration(Toast.LENGTH_SHORT);
																									    toast.show();
																									    approve = false;
																	        						}
																		        				}
																	        					else
																		        				{
																	        						approve = false;
																		        				}
																	        					// thread2 takes a final copy of the batch thread,
																	        					// because the field can be replaced by a later
																	        					// batch.
																	        					final Thread th = thread;
																	        					Thread thread2 = new Thread()
																	        					{
																	        						public void run()
																	        						{
																	        							// Waits while the batch thread is alive, checking
																	        							// every 200 ms for at most 50 checks, about 10
																	        							// seconds. Once that thread has ended, a successful
																	        							// approve with a running socket service triggers a
																	        							// reconnect and a "Take Friend List" broadcast. If
																	        							// the thread is still alive after 50 checks, neither
																	        							// happens.
																	        							for (int i = 0; i < 50; i++)
																	            						{
																	            							if (th.isAlive())
																	            							{
																	            								try
																	            								{
																	            									Thread.sleep(200);
																	            								}
																	            								catch (InterruptedException e)
																	            								{
																	            								}
																	            							}
																	            							else
																	            							{
																	            								if (approve && SocketOperator.pimService != null)
																		            							{
																	            									SocketOperator.reconnect(false);
																	            									Intent intent = new Intent("Take Friend List");
													    				                							intent.putExtra("", "");
													    				                							sendBroadcast(intent);
																		            							}
																	            								break;
																	            							}
																	            						}
																	        							// The flag is cleared after every batch, whatever
																	        							// the outcome.
																	        							approve = false;
																	        						}
																	        					};
																	        					// Only a successful approve reloads the rows from
																	        					// FriendController, which also resets the check
																	        					// states, and starts the follow-up thread.
																	        					if (approve)
																        					    {
																	        						FriendInfo[] friendInfo = FriendController.getUnapprovedFriendsInfo();
																									Init.unApprovedFriendListAdapter.setFriendList(friendInfo);
																	        						thread2.start();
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
			                				
			                		        protected void onPostExecute(Boolean run)
			                		        {	                		        	
			                		        }
			                        	}.executeOnExecutor(Executors.newCachedThreadPool());
									}
								});
							}
						})
						.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});
						AlertDialog alert = builder.create();
						alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
						// Invoke the AlertDialog Box
						alert.show();
						if (MultiPurposeTab.tabletSize)
						{
							// Do nothing
						}
						else
						{
							TextView textView = (TextView) alert.findViewById(android.R.id.message);
							if (textView != null)
							{
								textView.setMaxWidth(250);
							}
						}
						// Set positive button color
						Button b = alert.getButton(Dialog.BUTTON_POSITIVE);
						if (b != null)
						{
							b.setTextColor(Color.WHITE);
							b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
					        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
						}
						// Set negative button color
						b = alert.getButton(Dialog.BUTTON_NEGATIVE);
						if (b != null)
						{
							b.setTextColor(Color.WHITE);
							b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
					        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
						}
					}
				}
				catch (Exception e) 
				{
					// Do nothing
				}
				break;
			}
			case (DISCARD_SELECTED_FRIENDS_ID):
			{
				try
				{
					if (Init.unApprovedFrnCheckboxHM.size() > 0)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog);
						builder.setMessage(getString(R.string.discard_selected))
							   .setCancelable(false)
							   .setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Prepare the progress dialog
				        		approveDialog = new ProgressDialog(UnApprovedFriendList.this, R.style.AppTheme);
				        		approveDialog.setTitle(getString(R.string.discard_friend));
				        		approveDialog.setMessage(getString(R.string.loading));
								Init.threadPool.submit(new Runnable()
								{
									public void run()
									{
										new AsyncTask<Integer, Void, Boolean>()
			                        	{
			                				@Override
			                		        protected Boolean doInBackground(Integer... number)
			                		        {
												Init.handler.post(new Runnable()
												{
													public void run()
													{
			                					        runOnUiThread(new Runnable()
			                					        {
			                					        	public void run()
			                					        	{
																canceled = false;
																// Starts from an empty string, and each checked name
																// is appended with a comma after it.
																discardedFriendNames = new String();
																Set<String> discardedFriendList = Init.unApprovedFrnCheckboxHM.keySet();
																Iterator<String> i = discardedFriendList.iterator();
			                					        		while (i.hasNext())
			                					        		{
			                					        			String username = i.next();
																	if (Init.unApprovedFrnCheckboxHM.get(username) != null && Init.unApprovedFrnCheckboxHM.get(username) == true)
																	{
						                					        	FriendInfo friendInfo = Init.unApprovedFriendListAdapter.getItemByUsername(username);
																		if (friendInfo != null && friendInfo.fusername != null && !friendInfo.fusername.equals(""))
																		{
																			// concat returns a new string each time, so the
																			// field is reassigned on every append.
																			discardedFriendNames = discardedFriendNames.concat(friendInfo.fusername).concat(",");
																		}
																	}
			                					        		}
																if (!NetworkUtil.isNetworkConnected(UnApprovedFriendList.this, CONNECTIVITY_SERVICE))
																{
																	discard = false;
																	showDialog(DISCARD_FRIENDS_NOT_CONNECTED_TO_NETWORK);
																}
																else
																{
																	approveDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
							        								{
							        									public void onClick(DialogInterface dialog, int which)
							        									{
							        										canceled = true;
							        										try
							        										{
							        											approveDialog.dismiss();
							        										}
							        										catch (IllegalArgumentException e) 
							        										{
							        										}
							        									}
							        								});
																	if (approveDialog != null && !approveDialog.isShowing())
																	{
																		Init.handler.post(new Runnable()
																		{
																			public void run()
																			{
																				runOnUiThread(new Runnable()
																				{
																					public void run()
																					{
																						try
																						{
																							approveDialog.onStart();
																							approveDialog.show();
																						}
																						catch (Exception e)
																						{
																						}
																					}
																				});
																			}
																		});
																	}
																	thread = new Thread()
																	{
																		public void run()
																		{
																			Init.handler.postDelayed(new Runnable()
																    		{
																    			public void run()
																    			{
																    				runOnUiThread(new Runnable()
																    				{
																    					public void run()
																    					{
																    						try
																    						{
																    							approveDialog.setCancelable(false);
																    							approveDialog.dismiss();
																    						}
																    						catch (Exception e)
																    						{
																    						}
																    					}
																    				});
																    				}
																    			}, 800);
																			Init.handler.postDelayed(new Runnable()
																    		{
																    			public void run()
																    			{
																    				runOnUiThread(new Runnable()
																	        		{
																	        			public void run()
																		        		{
																	        				if (!canceled)
																	        				{
																	        					if (discardedFriendNames != null && discardedFriendNames.length() > 0)
																		        				{
																	        						// Sends no approved names and the comma-terminated
																	        						// list of discarded names.
																	        						Boolean imRet = Init.imService.sendFriendsReqsResponse(null, discardedFriendNames);
																	        						if (imRet == true)
																	        						{
																			        					discard = true;
																			        					// For "ana,ben," the split gives ana and ben. Each
																			        					// name is removed from the unapproved store; unlike
																			        					// approve, nothing is added to the friend list.
																			        					String[] discardUsernameArray = discardedFriendNames.toString().split(",");
																										for (String a : discardUsernameArray)
																										{
																										    if (a != null)
																										    {
																										    	FriendController.removeUnapprovedFriendsInfo(a);
																										    }
																										}
																	        						}
																	        						else
																	        						{
																										LayoutInflater inflater = getLayoutInflater();
																										View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));
																										ImageView image = (ImageView) layout.findViewById(R.id.image);
																										image.setImageResource(R.drawable.info);
																										TextView toastTxt = (TextView) layout.findViewById(R.id.text);
																										toastTxt.setText(getString(R.string.discard_selected_friends_failed));
																										Toast toast = new Toast(Init.instance);
																										toast.setGravity(Gravity.CENTER, 0, 0);
																										toast.setView(layout);
																									    toast.setDuration(Toast.LENGTH_SHORT);
																									    toast.show();
																									    discard = false;
																	        						}
																		        				}
																	        					else
																		        				{
																	        						discard = false;
																		        				}
																	        					// The same follow-up as approve, driven by the
																	        					// discard flag and the same 50 checks of 200 ms
																	        					// each.
																	        					final Thread th = thread;
																	        					Thread thread2 = new Thread()
																	        					{
																	        						public void run()
																	        						{
																	        							for (int i = 0; i < 50; i++)
																	            						{
																	            							if (th.isAlive())
																	            							{
																	            								try
																	            								{
																	            									Thread.sleep(200);
																	            								}
																	            								catch (InterruptedException e)
																	            								{
																	            								}
																	            							}
																	            							else
																	            							{
																	            								if (discard && SocketOperator.pimService != null)
																		            							{
																	            									SocketOperator.reconnect(false);
																	            									Intent intent = new Intent("Take Friend List");
													    				                							intent.putExtra("", "");
													    				                							sendBroadcast(intent);
																		            							}
																	            								break;
																	            							}
																	            						}
																	        							discard = false;
																	        						}
																	        					};
																	        					// On success the rows are reloaded from
																	        					// FriendController before the follow-up thread
																	        					// starts.
																	        					if (discard)
																        					    {
																	        						FriendInfo[] friendInfo = FriendController.getUnapprovedFriendsInfo();
																									Init.unApprovedFriendListAdapter.setFriendList(friendInfo);
																	        						thread2.start();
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
			                				
			                		        protected void onPostExecute(Boolean run)
			                		        {	                		        	
			                		        }
			                        	}.executeOnExecutor(Executors.newCachedThreadPool());
									}
								});
							}
						})
						.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});
						AlertDialog alert = builder.create();
						alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
						// Invoke the AlertDialog Box
						alert.show();
						if (MultiPurposeTab.tabletSize)
						{
							// Do nothing
						}
						else
						{
							TextView textView = (TextView) alert.findViewById(android.R.id.message);
							if (textView != null)
							{
								textView.setMaxWidth(250);
							}
						}
						// Set positive button color
						Button b = alert.getButton(Dialog.BUTTON_POSITIVE);
						if (b != null)
						{
							b.setTextColor(Color.WHITE);
							b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
					        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
						}
						// Set negative button color
						b = alert.getButton(Dialog.BUTTON_NEGATIVE);
						if (b != null)
						{
							b.setTextColor(Color.WHITE);
							b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
					        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
						}
					}
				}
				catch (Exception e) 
				{
					// Do nothing
				}
				break;
			}
			case (REFRESH_UNAPPROVEDFRIENDLIST):
			{
				refresh();
				break;
			}
			case (CLOSE_ID):
			{
					try
					{
						finish();
					}
					finally
					{
						if (Init.showFriendListLoaded)
						{
							try
							{
								Init.multiPurposeTabPendingIntent.send();
							}
							catch (PendingIntent.CanceledException e) {}
						}
					}
					break;
			}
			default:
				result = super.onMenuItemSelected(featureId, item);
				break;
		}
		return result;
	}
	
	/**
	 * Shows the shared progress dialog with the updating title, then has Init.handler start an
	 * HttpPostSerialExecutorTask for "getMemberList" on a new cached pool.
	 */
	private void refresh()
	{
		approveDialog = new ProgressDialog(UnApprovedFriendList.this, R.style.AppTheme);
		approveDialog.setTitle(getString(R.string.updating_friend_request));
		approveDialog.setMessage(getString(R.string.loading));
		runOnUiThread(new Runnable()
		{
			public void run()
			{    				
				if (approveDialog != null && !approveDialog.isShowing())
				{
					Init.handler.post(new Runnable()
					{
						public void run()
						{
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									try
									{
										approveDialog.onStart();
										approveDialog.show();
									}
									catch (Exception e)
									{
									}
								}
							});
						}
					});
				}
			}
		});
		Init.threadPool.submit(new Runnable()
		{
			public void run()
			{
				new AsyncTask<Integer, Void, Boolean>()
	        	{
					@Override
			        protected Boolean doInBackground(Integer... number)
			        {
						Init.handler.post(new Runnable()
						{
							public void run()
							{
								try
								{
									HttpPostSerialExecutorTask hset = new HttpPostSerialExecutorTask();
									hset.setParam(false, 0, IMService.username, null, null, null, null, null, null, null, null, null, false, "getMemberList", false, false, false);
									// executeOnExecutor returns once the task is queued, so the
									// dismissal below does not wait for the request to finish.
									hset.executeOnExecutor(Executors.newCachedThreadPool());
								}
								finally
								{
									// Dismiss is called from a new thread. Dialog.dismiss posts
									// itself to the dialog's handler when it is called off that
									// handler's thread.
									Thread thread = new Thread()
	    				            {
	    					            public void run()
	    					            {
											approveDialog.dismiss();
	    					            }
	    				            };
	    				            thread.start();
								}
							}
						});
			        	return true;
	        		}
			        
			        protected void onPostExecute(Boolean run)
			        {	                		        	
			        }
	        	}.executeOnExecutor(Executors.newCachedThreadPool());
			}
		});
	}
	
	/**
	 * Each case builds, styles and shows its own alert and then returns null. showDialog then
	 * keeps no managed dialog for the id, so every offline attempt builds a fresh alert.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder builder;
		AlertDialog alert;
		Button b;
		switch (id)
		{
			case (APPROVE_FRIENDS_NOT_CONNECTED_TO_NETWORK):
			{
				builder = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog)
						.setTitle(R.string.approve_selected_friends).setMessage(R.string.not_connected_to_network)
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// OK only closes the alert.
						;
					}
				});
				alert = builder.create();
				alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
				// Invoke the AlertDialog Box
				alert.show();
				// On phones the message text is limited to 250 pixels wide, and tablets keep the
				// default width. Both buttons are then styled white on the app's button
				// background.
				if (MultiPurposeTab.tabletSize)
				{
					// Do nothing
				}
				else
				{
					TextView textView = (TextView) alert.findViewById(android.R.id.message);
					if (textView != null)
					{
						textView.setMaxWidth(250);
					}
				}
				// Set positive button color
				b = alert.getButton(Dialog.BUTTON_POSITIVE);
				if (b != null)
				{
					b.setTextColor(Color.WHITE);
					b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
			        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
				}
				// Set negative button color
				b = alert.getButton(Dialog.BUTTON_NEGATIVE);
				if (b != null)
				{
					b.setTextColor(Color.WHITE);
					b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
			        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
				}
				break;
			}
			// The same offline alert for discard, with the discard title.
			case (DISCARD_FRIENDS_NOT_CONNECTED_TO_NETWORK):
			{
				builder = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog)
						.setTitle(R.string.discard_selected_friends).setMessage(R.string.not_connected_to_network)
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						;
					}
				});
				alert = builder.create();
				alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
				// Invoke the AlertDialog Box
				alert.show();
				if (MultiPurposeTab.tabletSize)
				{
					// Do nothing
				}
				else
				{
					TextView textView = (TextView) alert.findViewById(android.R.id.message);
					if (textView != null)
					{
						textView.setMaxWidth(250);
					}
				}
				// Set positive button color
				b = alert.getButton(Dialog.BUTTON_POSITIVE);
				if (b != null)
				{
					b.setTextColor(Color.WHITE);
					b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
			        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
				}
				// Set negative button color
				b = alert.getButton(Dialog.BUTTON_NEGATIVE);
				if (b != null)
				{
					b.setTextColor(Color.WHITE);
					b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
			        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
				}
				break;
			}
			default:
				break;
		}
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back closes this screen. When the friend list has been loaded,
		// Init.multiPurposeTabPendingIntent is sent as well; the send sits in finally, so it runs
		// even if finish throws. Returning true keeps the default back handling from running.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			try
			{
				finish();
			}
			finally
			{
				if (Init.showFriendListLoaded)
				{
					try
					{
						Init.multiPurposeTabPendingIntent.send();
					}
					catch (PendingIntent.CanceledException e)
					{
					}
				}
			}
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			// The menu key is reported as not handled here and does not reach the superclass.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Gives the adapter the profile data used for the headlines and redraws the rows. Without an
	 * adapter the data is dropped.
	 */
	public void updateData(ProfileInfo[] profile)
	{
		if (Init.unApprovedFriendListAdapter != null)
		{
			Init.unApprovedFriendListAdapter.setProfileInfo(profile);
		}
	}

	/**
	 * Backs the pull-to-refresh gesture. It loads nothing in the background and does all its work
	 * in onPostExecute on the UI thread.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]>
	{
		@Override
		protected String[] doInBackground(Void... params)
		{
			return null;
		}

		@Override
		protected void onPostExecute(String[] result)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Stores the number of pending requests in Init.next_new_frn_request, or 0
					// when there is no array; three pending requests store 3.
					if (FriendController.getUnapprovedFriendsInfo() != null)
					{
						int cnt = FriendController.getUnapprovedFriendsInfo().length;
						if (cnt > 0)
						{
							Init.next_new_frn_request = cnt;
						}
						else
						{
							Init.next_new_frn_request = 0;
						}
					}
					else
					{
						Init.next_new_frn_request = 0;
					}
					// The friend list is fetched again only when the IM service reports its timer
					// period as over. The read time is stamped first, and the request runs on its
					// own thread.
					if (Init.imService.isTimerPeriodOverPeriod())
					{
						IMService.timerPeriodLastReadTime = System.currentTimeMillis();
						new Thread()
						{
							public void run()
							{
								IMService.httpPostSE.exe(new Params(false, Init.no, IMService.username, IMService.password, null, null, null, null, null, null, null, null, false, "getFriendList", false, false, false));
							}
						}.start();
					}
					pullToRefreshView.scrollTo(0, 0);
					// Ends the refreshing state started by a pull or by the refresh button.
					pullToRefreshView.onRefreshComplete();
			        }
			});
			super.onPostExecute(result);
		}
	}

	/**
	 * Hands each broadcast on to the thread pool, an AsyncTask and then the UI thread. An intent
	 * with no extras is ignored whatever its action.
	 */
	public class MessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			Init.threadPool.submit(new Runnable()
			{
				public void run()
				{
					new AsyncTask<Integer, Void, Boolean>()
		        	{
		        		@Override
						protected Boolean doInBackground(Integer... number)
		        		{
		        			runOnUiThread(new Runnable()
		        			{
		        				public void run()
		        				{
									Log.d(TAG, "UnApprovedFriendList | onReceive...");
									Bundle extra = intent.getExtras();
									if (extra != null)
									{
										String action = intent.getAction();
										if (action != null && action.equals(UnApprovedFriendList.UPDATE_UNAPPROVED_FRIENDLIST_DATA))
										{
											// This if governs the whole AsyncTask statement below,
											// so before the first load nothing is scheduled. After
											// the first load, the reload runs after two nested 200
											// ms delays, about 400 ms in all.
											if (showUnApprovedFriendListLoaded)
											new AsyncTask<Integer, Void, Boolean>()
								        	{
								        		@Override
												protected Boolean doInBackground(Integer... number)
								        		{
								        			Init.handler.postDelayed(new Runnable()
									        		{
									                    public void run()
									                    {
									                    	Init.handler.postDelayed(new Runnable()
									                		{
									        					public void run()
									        					{
									        						runOnUiThread(new Runnable()
													                {
													        			public void run()
														        		{
																			updateApprovedFriendList();
														        		}
													        		});
									        					}
									                		}, 200);
									                    }
									        		}, 200);
								        			return true;
								        		}
								        		
							        	        protected void onPostExecute(Boolean run)
							        	        {	                		        	
							        	        }
								        	}.executeOnExecutor(Executors.newCachedThreadPool());
										}
										else if (action != null && action.equals(UnApprovedFriendList.NOTIFY_DATA_CHANGED))
										{		
											if (Init.unApprovedFriendListAdapter != null)
											{
												// The list is set GONE for the notify and VISIBLE
												// after it, the same steps that setFriendList and
												// setProfileInfo use.
												getListView().setVisibility(View.GONE);
												Init.unApprovedFriendListAdapter.notifyDataSetChanged();
												getListView().setVisibility(View.VISIBLE);
											}
										}
									}
		        				}
		        			});
		        			return true;
		        		}
				        
				        protected void onPostExecute(Boolean run)
				        {	                		        	
				        }
		        	}.executeOnExecutor(Executors.newCachedThreadPool());
				}
			});	
		}
	}

	/**
	 * Adapter over a FriendInfo array, with profile data used only for the headlines. It has no
	 * sections or paging, so those overrides return empty values.
	 */
	public class UnApprovedFriendListAdapter extends AmazingAdapter
	{		
		private LayoutInflater mInflater;
		private ProfileInfo[] profile = null;
		private FriendInfo[] friends = null;

		public UnApprovedFriendListAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Calls the activity's cleanUp, which clears approvedFriendNames, and then marks every
		 * listed username as unchecked. Names from earlier lists keep their old value in the check
		 * map, and the approve and discard steps skip them because getItemByUsername finds no row
		 * for them.
		 */
		public void setFriendList(FriendInfo[] friends)
		{
			cleanUp();
			this.friends = friends;
			if (friends != null)
			{
				for (FriendInfo f : friends)
				{
					if (f != null && f.fusername != null)
					{
						Init.unApprovedFrnCheckboxHM.put(f.fusername, false);
					}
				}	
			}
			getListView().setVisibility(View.GONE);
			notifyDataSetChanged();
			getListView().setVisibility(View.VISIBLE);
		}
	    
		public void setProfileInfo(ProfileInfo[] profile)
	    {
			this.profile = profile;
			getListView().setVisibility(View.GONE);
			notifyDataSetChanged();
			getListView().setVisibility(View.VISIBLE);
	    }
		
		/**
		 * A null or empty array gives 0 rows.
		 */
		public int getCount()
		{
			return (friends != null && friends.length > 0) ? friends.length : 0;
		}

		public FriendInfo getItem(int position)
		{
			// Returns null past the end of the array or when there is no array.
			return (friends != null && position < friends.length) ? friends[position] : null;
		}
		
		/**
		 * Linear search by exact username that returns the first match or null. The username
		 * passed in must not be null.
		 */
		public FriendInfo getItemByUsername(String username)
		{
			FriendInfo friendInfo = null;
			if (friends != null)
			{
				for (FriendInfo f : friends)
				{
					if (f != null && f.fusername != null && username.equals(f.fusername))
					{
				        friendInfo = f;
				        break;
					}
				}	
			}
			return friendInfo;
		}
		
		/**
		 * The same search over the profile array, matching on musername.
		 */
		public ProfileInfo getProfileInfoByUsername(String username)
		{
			ProfileInfo profileInfo = null;
			if (profile != null)
			{
				for (ProfileInfo p : profile)
				{
					if (p != null && p.musername != null && username.equals(p.musername))
					{
				        profileInfo = p;
				        break;
					}
				}	
			}
			return profileInfo;
		}

		public long getItemId(int position)
		{
			// Every row reports id 0.
			return 0;
		}
		
		/**
		 * No paging and no section headers, so these overrides do nothing.
		 */
		@Override
	    protected void onNextPageRequested(int page)
		{
	    }

		@Override
		protected void bindSectionHeader(View view, int position,
				boolean displaySectionHeader)
		{
		}

		/**
		 * Binds one request row. A new row view is inflated and its child views are cached in a
		 * ViewHolder tag, and a recycled view reuses that holder. All binding sits inside a try
		 * whose errors are ignored, so a step that fails leaves the rest of the row unset.
		 */
		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				if (mInflater != null)
				{
					convertView = mInflater.inflate(R.layout.unapproved_friend_list, null);
				}
				holder = new ViewHolder();
				if (convertView != null)
				{
					holder.linearLayout0 = (LinearLayout) convertView.findViewById(R.id.linearLayout0);
					holder.relativeLayout0 = (RelativeLayout) convertView.findViewById(R.id.relativeLayout0);
					holder.userface = (ImageView) convertView.findViewById(R.id.userface);
					holder.username = (TextView) convertView.findViewById(R.id.username);
					holder.mheadline = (TextView) convertView.findViewById(R.id.mheadline);
					holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
					convertView.setTag(holder);
				}
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			try
			{
				if (position < friends.length)
				{
					if (friends[position] != null && friends[position].fusername != null)
					{
						fuserfaceIcon = null;
						// "default.gif" counts as no picture. The bitmap cache is then tried under
						// a key such as "loadBitmap_ana_48_48" for user ana at 48 by 48.
						if (friends[position].fuserface == null || (friends[position].fuserface != null && friends[position].fuserface.equals("default.gif")))
						{
							// No user face supplied: try the cached bitmap for this user
							String fname = "loadBitmap_" + friends[position].fusername + "_48_48";
							fuserfaceIcon = Init.bitmapCache.getBitmap(fname, 48, 48);
						}
						else
						{
							Bitmap b = ImageManager.getFuserfaceIconBitmap(friends[position].fusername, friends[position].fuserface, 48,
									48, false, false);
							if (b != null)
							{
								fuserfaceIcon = b;
							}
						}
						// Gender code "2" picks the woman icon, "1" the man icon, and anything
						// else, including null, the loading icon. Each icon is rounded at 48 by
						// 48.
						if (fuserfaceIcon == null)
						{
							// Fall back to the user's gender specific user image
							if (friends[position].fusergender != null && friends[position].fusergender.equals("2"))
							{
								fuserfaceIcon = ((BitmapDrawable) ImageManager.getDrawable("userface_woman_small", R.drawable.userface_woman_small)).getBitmap();
								fuserfaceIcon = ImageManager.getRoundedCornerBitmap("userface_woman_small", fuserfaceIcon, 48, 48, 360, false, false);
							}
							else if (friends[position].fusergender != null && friends[position].fusergender.equals("1"))
							{
								fuserfaceIcon = ((BitmapDrawable) ImageManager.getDrawable("userface_man_small", R.drawable.userface_man_small)).getBitmap();
								fuserfaceIcon = ImageManager.getRoundedCornerBitmap("userface_man_small", fuserfaceIcon, 48, 48, 360, false, false);
							}
							else
							{
								fuserfaceIcon = ((BitmapDrawable) ImageManager.getDrawable("userface_loading_small", R.drawable.userface_loading_small)).getBitmap();
								fuserfaceIcon = ImageManager.getRoundedCornerBitmap("userface_loading_small", fuserfaceIcon, 48, 48, 360, false, false);
							}
						}

						// The listeners capture this row's view and username, so a recycled view
						// gets new listeners for its new row.
						View view = convertView;
						final String fusername = friends[position].fusername;
						if (holder.relativeLayout0 != null)
						{
							holder.relativeLayout0.setOnClickListener(new View.OnClickListener()
							{
								public void onClick(View v)
								{
									showProfile(fusername, view);
								}
							});
						}
						if (holder.userface != null)
						{
							// The chosen bitmap is handed to a PhotoToLoad job on the shared pool
							// together with the target image view.
							Init.threadPool.submit(new PhotoToLoad(fuserfaceIcon, holder.userface));
							holder.userface.setOnClickListener(new View.OnClickListener()
							{
								public void onClick(View v)
								{
									showProfile(fusername, view);
								}
							});
						}
						if (holder.username != null)
						{
							holder.username.setPadding(5, 0, 0, 0);
							holder.username.setText(friends[position].fusername);
							holder.username.setOnClickListener(new View.OnClickListener()
							{
								public void onClick(View v)
								{
									showProfile(fusername, view);
								}
							});
						}
						if (holder.mheadline != null)
						{
							holder.mheadline.setPadding(5, 0, 0, 0);
							// The headline comes from the profile data set through setProfileInfo.
							// It is cleared first, so a recycled row never keeps another user's
							// headline.
							ProfileInfo profileInfo = getProfileInfoByUsername(friends[position].fusername);
							holder.mheadline.setText("");
							if (profileInfo != null && profileInfo.mheadline != null && !profileInfo.mheadline.equals(""))
							{
								try
								{
									// Headlines are stored URL-encoded and decoded as UTF-8. If
									// decoding fails, the text view stays empty.
									holder.mheadline.setText(URLDecoder.decode(profileInfo.mheadline, "UTF-8"));
								}
								catch (Exception e)
								{
								}
							}
						}
						if (holder.checkbox != null)
						{
							// Every bound row shows its stored check state. The previous listener is
							// detached before the box is set, so setting it never writes another
							// row's username into the map.
							boolean checked = Boolean.TRUE.equals(Init.unApprovedFrnCheckboxHM.get(fusername));
							holder.checkbox.setOnCheckedChangeListener(null);
							holder.checkbox.setChecked(checked);
							holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
							{
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
								{
									if (isChecked)
									{
										Init.unApprovedFrnCheckboxHM.put(fusername, true);
									}
									else
									{
										Init.unApprovedFrnCheckboxHM.put(fusername, false);
									}
								}
							});
						}
					}
				}
			}
			catch (Exception e)
			{
			}
			// Returns the view even when binding failed or the position was out of range.
			return convertView;
		}

		@Override
		public Object[] getSections()
		{
			return null;
		}

		@Override
		public int getPositionForSection(int section)
		{
			return 0;
		}

		@Override
		public int getSectionForPosition(int position)
		{
			return 0;
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha)
		{
		}
	}

	/**
	 * Holds the child views of one row, so a recycled view needs no new lookups.
	 */
	static class ViewHolder
	{
		LinearLayout linearLayout0;
		RelativeLayout relativeLayout0;
		ImageView userface;
		TextView username;
		TextView mheadline;
		CheckBox checkbox;
	}
	
	/**
	 * Drops the references to the approved-name builder and the scratch row bitmap. setFriendList
	 * and the delayed destroy step both call it.
	 */
	private void cleanUp()
	{
		if (approvedFriendNames != null)
		{
			approvedFriendNames = null;
		}
		if (fuserfaceIcon != null)
		{
			fuserfaceIcon = null;
		}
	}
	
	/**
	 * The receiver, if registered, is unregistered at once. The flag is reset in finally so the
	 * receiver is never unregistered twice. The rest of the cleanup runs on the thread pool 100 ms
	 * after destruction and unbinds drawables and references.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (messageReceiver != null && receiverRegistered)
		{
			try
			{
				unregisterReceiver(messageReceiver);
			}
			catch (Exception e)
			{
			}
			finally
			{
				receiverRegistered = false;
			}
		}
		Init.handler.postDelayed(new Runnable()
		{	
			@Override
			public void run()
			{
		        // The unbinding runs on a pool thread, not on the UI thread, and any failure is
		        // ignored.
		        Init.threadPool.submit(new Runnable()
		        {
		        	public void run()
		        	{
				        try 
				        {
							ViewUtil.unbindDrawables(getListView(), true);
							ViewUtil.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content), true);	
							ViewUtil.unbindReferences(getWindow().getDecorView().findViewById(android.R.id.content));
							cleanUp();
				        }
				        catch (Exception e)
				        {
				        }
		        	}
		        });
			}
		}, 100);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Init.onPaused is shared state, and onResume clears it only after its 100 ms delay.
		Init.onPaused = true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// All resume work starts 100 ms later and reaches the UI thread through the thread pool
		// and an AsyncTask.
		Init.handler.postDelayed(new Runnable()
		{	
			@Override
			public void run()
			{
				Init.threadPool.submit(new Runnable()
				{
					public void run()
					{
						new AsyncTask<Integer, Void, Boolean>()
			        	{
			        		@Override
							protected Boolean doInBackground(Integer... number)
			        		{
			        			runOnUiThread(new Runnable()
			        			{
			        				public void run()
			        				{
									try
									{
										Init.onPaused = false;
										// Without an IM service or an authenticated user, the
										// screen finishes and the Login screen starts as a
										// launcher-style main intent. The remaining resume steps
										// still run.
										if (Init.imService == null || (Init.imService != null && !Init.imService.isUserAuthenticated()))
										{
											try
											{
												finish();
											} 
											finally
											{
												Intent i = new Intent(Init.instance, Login.class);
												i.setAction(Intent.ACTION_MAIN);
												i.addCategory(Intent.CATEGORY_LAUNCHER);
												startActivity(i);
											}
										}
										if (messageReceiver != null && !receiverRegistered)
										{
											// The flag is set before the call, so a failed
											// registration still counts as registered, and
											// onDestroy ignores the failure when it then
											// unregisters.
											receiverRegistered = true;
											IntentFilter i = new IntentFilter();
											i.addAction(UnApprovedFriendList.UPDATE_UNAPPROVED_FRIENDLIST_DATA);
											i.addAction(UnApprovedFriendList.NOTIFY_DATA_CHANGED);
											try
											{
												registerReceiver(messageReceiver, i);
											}
											catch (Exception e)
											{
											}
										}
										if (Init.notificationManager != null)
										{
											Bundle extras = getIntent().getExtras();
											if (extras != null)
											{
												String clearNotif = extras.getString("clearNotif");
												// Boolean.valueOf is true only for "true" in any
												// letter case. A missing extra or any other text
												// leaves the notification in place.
												if (Boolean.valueOf(clearNotif))
												{
													Init.notificationManager.cancel(R.string.new_friend_request_exist);
												}
											}
										}
										// The first resume shows the loading dialog, loads the
										// list 800 ms later and dismisses the dialog. Once the
										// loaded flag is set, later resumes of this instance skip
										// this step.
										if (!showUnApprovedFriendListLoaded)
										{
											new AsyncTask<Integer, Void, Boolean>()
								        	{
								        		@Override
												protected Boolean doInBackground(Integer... number)
								        		{
								        			Init.handler.post(new Runnable()
								        			{
								        				public void run()
								        				{
								        					runOnUiThread(new Runnable()
								                        	{
								                        		public void run()
								                        		{
								                        			approveDialog = new ProgressDialog(UnApprovedFriendList.this, R.style.AppTheme);
								                        			approveDialog.setMessage(getString(R.string.loading));
								                        			if (approveDialog != null && !approveDialog.isShowing())
																	{
																		Init.handler.post(new Runnable()
																		{
																			public void run()
																			{
																				runOnUiThread(new Runnable()
																				{
																					public void run()
																					{
																						try
																						{
																							approveDialog.onStart();
																							approveDialog.show();
																						}
																						catch (Exception e)
																						{
																						}
																					}
																				});
																			}
																		});
																	}
								                        			new AsyncTask<Integer, Void, Boolean>()
									        			        	{
									        			        		@Override
									        							protected Boolean doInBackground(Integer... number)
									        			        		{
									        			        			Init.handler.post(new Runnable()
									        			        			{
									        			        				public void run()
									        			        				{
									        		        			        	Init.handler.postDelayed(new Runnable()
									        			        		    		{
									        			        		                public void run()
									        			        		                {
									        			        		                	runOnUiThread(new Runnable()
															                    		{
															                    			public void run()
															                    			{
															                    				try
															                    				{
																                    				updateApprovedFriendList();
																									approveDialog.setCancelable(false);
																									approveDialog.dismiss();
															                    				}
															                    				catch (Exception e)
															                    				{
															                    				}
															                    			}
															                    		});
									        			        		                }
									        			        		    		}, 800);
									        			        				}
									        			        			});
									        			        			return true;
									        			        		}
									        			        		
											        	        		protected void onPostExecute(Boolean run)
											        	        		{	                		        	
											        	        		}
										        			        }.executeOnExecutor(Executors.newCachedThreadPool());
								                        		}
								                        	});
								        				}
								        			});
								        			return true;
								        		}
								        		
							        	        protected void onPostExecute(Boolean run)
							        	        {	                		        	
							        	        }
								        	}.executeOnExecutor(Executors.newCachedThreadPool());
										}
										// Starts a new analytics session and sends one app_flow
										// event for this screen on each resume.
										EasyTracker.getTracker().setStartSession(true);
										EasyTracker.getTracker().sendEvent("app_flow", "approve_friend_list", "", null);
									}
									catch (Exception e)
									{
									}
				        			}
								});
								return true;
			        		}
					        
					        protected void onPostExecute(Boolean run)
					        {	                		        	
					        }
			        	}.executeOnExecutor(Executors.newCachedThreadPool());
					}
				});
			}	
		}, 100);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
}
