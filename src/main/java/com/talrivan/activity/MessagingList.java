/*
 * Shows the user's open chats in a list backed by the shared static FriendInfo.FADAPTER. Tapping a
 * row opens a conversation, and a long press offers open, close and show-profile actions. The
 * layout is built on the first resume rather than in onCreate: onResume waits 100 ms, passes
 * through Init.threadPool and an AsyncTask back to the UI thread, registers MessageReceiver and
 * calls showMessagingList once. An empty or missing adapter gets a no-chat layout whose invite
 * buttons send a share chooser or a Facebook message or share dialog, with SocialAuth as the last
 * fallback. Static state such as lastPosition, Init.chatCount and IMService fields is read and
 * written here and also seen by other screens.
 */
package com.talrivan.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.adapter.ChatCustomAdapter;
import com.talrivan.controller.FriendController;
import com.talrivan.model.FriendInfo;
import com.talrivan.model.ProfileController;
import com.talrivan.model.ProfileInfo;
import com.talrivan.service.IMService;
import com.talrivan.tab.ChatActivity;
import com.talrivan.util.BackgroundSelector;
import com.talrivan.util.DeviceUtil;
import com.talrivan.util.ImageHelper;
import com.talrivan.util.ImageManager;
import com.talrivan.util.SocialAuthShareUtil;
import com.talrivan.util.ViewUtil;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.concurrent.Executors;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;

/**
 * A ListActivity whose adapter is the static FriendInfo.FADAPTER, so every clear, count and lookup
 * here acts on data shared beyond this instance. The HONEYCOMB target covers
 * AsyncTask.executeOnExecutor, which needs API 11.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MessagingList extends ListActivity
{
	/**
	 * Set only by showMessagingList and never reset. onResume checks it so the layout and list
	 * listeners are built on the first resume of an instance and not again.
	 */
	private boolean showMessagingLoaded = false;
	private static final String TAG = "MessagingList";
	/**
	 * OPEN_MENU and OPEN_CONTEXTMENU are the intent actions MessageReceiver is registered for in
	 * onResume. Senders must also attach at least one extra, because intents without extras are
	 * ignored.
	 */
	public static final String OPEN_MENU = "MessagingList Open Menu";
	public static final String OPEN_CONTEXTMENU = "Open Context Menu";
	
	/**
	 * Static, so it is shared by every instance of this activity. onResume sets it just before
	 * registering the receiver, and onDestroy clears it in a finally block after unregistering.
	 */
	private static boolean receiverRegistered = false;
	
	private Button addBtn;
	private Button inviteBtn;
	
	/**
	 * Row index of the last tap or long press, or -1 before any. The context-menu actions act on
	 * this index instead of the menu info. Because it is static, the value outlives the instance.
	 */
	public static int lastPosition = -1;
	
	public MessageReceiver messageReceiver = new MessageReceiver();
	
	private float mDownY;
	private float mDownX;
	private float mDownX2;
	private boolean isOnClick;
	
	/**
	 * Context-menu item ids 0 to 2, matched in onContextItemSelected.
	 */
	private static final int CONTEXTMENU_OPEN_CHAT = 0;
    private static final int CONTEXTMENU_CLOSE_CHAT = 1;
    private static final int CONTEXTMENU_SHOW_PROFILE = 2;
    
    /**
     * Holds the profile found by the show-profile action. It is written when the menu item is
     * handled and written again 500 ms later when the delayed check runs.
     */
    private ProfileInfo profileInfo;
    
    /**
     * Options-menu ids 3 to 5, kept apart from the context-menu ids and matched in
     * onMenuItemSelected.
     */
    private static final int CLOSE_ALL_ID = 3;
    private static final int VIEW_WEBSITE = 4;
    private static final int RECEIVED_PHOTO = 5;
    
	/**
	 * Created in invite() only when IMService.isMeditation is false. It is used only as the last
	 * fallback when neither Facebook dialog can be shown, so it may still be null at that point.
	 */
	private SocialAuthAdapter adapter;
    /**
     * Created in onCreate with a null session callback and then fed onPause, onResume,
     * onActivityResult and onDestroy, so a share dialog tracked with trackPendingDialogCall can
     * report back through onActivityResult.
     */
    private UiLifecycleHelper uiHelper;
    
    /**
     * All four callbacks are empty, so completion, error, cancel and back from SocialAuth dialogs
     * have no effect here.
     */
    private final class ResponseListener implements DialogListener
    {
		
		@Override
		public void onComplete(Bundle values)
		{
		}
		
		@Override
		public void onError(SocialAuthError error)
		{
		}
		
		@Override
		public void onCancel()
		{
		}
		
		@Override
		public void onBack()
		{
		}
	}
    
    /**
     * Sets up only the window, the list divider and the Facebook helper. The content view is
     * chosen later by showMessagingList, on the first resume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
        // Calling getListView here makes ListActivity install its default list. showMessagingList
        // later replaces the content view and sets the divider again on the list that the new
        // layout brings.
        getListView().setDivider(getResources().getDrawable(R.drawable.list_divider));
        
        uiHelper = new UiLifecycleHelper(this, null);
        // uiHelper must be created before this call, and it receives the saved state so that
        // pending dialog calls can be restored.
        uiHelper.onCreate(savedInstanceState);
    }
    
    @Override
	public void onStart()
    {
    	super.onStart();
    	// activityStart runs before setContext, and onStop balances it with activityStop.
    	EasyTracker.getInstance().activityStart(this);
    	EasyTracker.getInstance().setContext(this);
    }
	
    @Override
	public void onStop()
    {
    	super.onStop();

    	// activityStop is delayed 100 ms through Init.handler and then run on the UI thread. Any
    	// exception it throws is dropped, so onStop itself never fails because of analytics.
    	Init.handler.postDelayed(new Runnable()
    	{
			@Override
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
				    	try {
				    		EasyTracker.getInstance().activityStop(MessagingList.this);
				    	} catch (Exception e)
					    {	
					    }
					}
				});
			}
    	}, 100);
    }
    
    /**
     * Wires the two invite buttons of the no-chat layout. It is called after that layout is set,
     * either in showMessagingList or on close-all. Each button is looked up and null-checked, and
     * when IMService.isMeditation is true both buttons are hidden instead of wired. A fresh
     * listener is attached on every call, replacing the previous one.
     */
    private void invite()
    {
    	addBtn = (Button)this.findViewById(R.id.addBtn);
    	if (addBtn != null)
    	{
    		if (!IMService.isMeditation)
    		{
    	    	// onTouch runs for each MotionEvent the button receives; the chooser starts only on
    	    	// the one that ends a tap. Returning false leaves the event to the button's own handling.
    	    	addBtn.setOnTouchListener(new View.OnTouchListener()
    	    	{
    				@Override
    				public boolean onTouch(View view, MotionEvent event)
    				{
    					if (event.getAction() != MotionEvent.ACTION_UP) {
    						return false;
    					}
                		// The finally block builds and starts the chooser even if setEnabled
                		// throws. Because startActivity returns at once, the button is disabled
                		// only for the length of this call.
                		try {
            				addBtn.setEnabled(false);
                		} finally {
                			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                			intent.setType("text/plain");
                			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.join_me));
                			// The text is share_txt1, a space, share_txt2 with the username
                			// appended, a blank line, share_txt3, a newline and share_txt4. The
                			// Facebook description below uses the same text.
                			intent.putExtra(Intent.EXTRA_TEXT,
                				getString(R.string.share_txt1) + " " +
                				getString(R.string.share_txt2) + IMService.username + "\n\n" +
                				getString(R.string.share_txt3) + "\n" +
                				getString(R.string.share_txt4)
                			);
                			startActivity(Intent.createChooser(intent, "Invite with:"));
                			addBtn.setEnabled(true);
                		}
    					
    					// Returning false leaves pressed-state and click handling to the button
    					// even though the chooser has already been started.
    					return false;
    				}
    	    	});
    		} else {
    			addBtn.setVisibility(View.GONE);
    		}
    	}
		
    	inviteBtn = (Button)this.findViewById(R.id.inviteBtn);
    	if (inviteBtn != null)
    	{
    		if (!IMService.isMeditation)
    		{
    	        // Built once per invite() call. The touch listener below reads this field when its
    	        // task runs.
    	        adapter = new SocialAuthAdapter(new ResponseListener(), true);
    			
    	        inviteBtn.setOnTouchListener(new View.OnTouchListener()
    	    	{
    				@Override
    				public boolean onTouch(View view, MotionEvent event)
    				{
    					if (event.getAction() != MotionEvent.ACTION_UP) {
    						return false;
    					}
    					// Every tap on this button runs a new task. onPreExecute runs on the UI
    					// thread, disabling the button and starting the Loading activity.
    					// doInBackground picks a picture and shows a dialog. onPostExecute sends
    					// "Hide Animate" and enables the button again.
    					AsyncTask<Integer, Void, Boolean> task = new AsyncTask<Integer, Void, Boolean>()
    		        	{
    				        @Override
    						protected void onPreExecute()
    				        {
    				        	super.onPreExecute();
    				        	inviteBtn.setEnabled(false);
    				        	
    				        	Intent i = new Intent(MessagingList.this, Loading.class);
    		 	                startActivity(i);
    				        }
    				        
    						@Override
    						protected Boolean doInBackground(final Integer... params)
    						{
    				            try {
    						        // Image request sized Init.threeHundredEightySixDp in both
    						        // width and height, pointing at the user's headerimg folder.
    						        // Each candidate file name is appended to this base.
    						        String url = "http://www.messenger.example/uploader/image.php?width=" +
    						        	Init.threeHundredEightySixDp + "&height=" + Init.threeHundredEightySixDp +
    						    		"&image=/users/headerimg/" + IMService.username;
    				        
    						        // Use the first header image the user has uploaded, else the default graphic
    						        String testUrl = url + "/header_center.jpg";
    						        // The feature_graphic string is the default. Up to six
    						        // isImageExist checks run in turn, and the first hit wins.
    						        // Example: if only header_left_approved.jpg exists, the
    						        // center, left, right and center_approved checks fail, the
    						        // fifth check succeeds, and the right_approved check never
    						        // runs.
    						        String imgUrl = getString(R.string.feature_graphic);
    						        if (ImageHelper.isImageExist(testUrl))
    						        {
    						        	imgUrl = testUrl;
    						        } else {
    						        	testUrl = url + "/header_left.jpg";
    						        	if (ImageHelper.isImageExist(testUrl))
    						        	{
    						        		imgUrl = testUrl;
    						        	} else {
    						        		testUrl = url + "/header_right.jpg";
    						        		if (ImageHelper.isImageExist(testUrl))
    						        		{
    						        			imgUrl = testUrl;
    						        		} else {
    						        			testUrl = url + "/header_center_approved.jpg";
    						        			if (ImageHelper.isImageExist(testUrl))
    						        			{
    						        				imgUrl = testUrl;
    						        			} else {
    						        				testUrl = url + "/header_left_approved.jpg";
    						        				if (ImageHelper.isImageExist(testUrl))
    						        				{
    						        					imgUrl = testUrl;
    						        				} else {
    						        					testUrl = url + "/header_right_approved.jpg";
    						        					if (ImageHelper.isImageExist(testUrl))
    						        					{
    						        						imgUrl = testUrl;
    						        					}
    						        				}
    						        			}
    						        		}
    						        	}
    						        }
    				                        	                        
    	    				        // The dialogs are built on MessagingGroup.group, not on this
    	    				        // activity. The name reads as the username, " @" and
    	    				        // feature_name, and the link is fb_link followed by the
    	    				        // username.
    	    				        FacebookDialog.MessageDialogBuilder builder = new FacebookDialog.MessageDialogBuilder(MessagingGroup.group)
    	                                .setLink(getString(R.string.fb_link) + IMService.username)
    	                                .setName(IMService.username + " @" + getString(R.string.feature_name))
    	                                .setCaption(getString(R.string.join_me))
    	                                .setPicture(imgUrl)
    	                                .setDescription(
    					                        getString(R.string.share_txt1) + " " +
    					                        getString(R.string.share_txt2) + IMService.username + "\n\n" +
    					                        getString(R.string.share_txt3) + "\n" +
    					                        getString(R.string.share_txt4)
    	                                );
    	                        
    	                        // Tried in order: the Facebook message dialog with picture and
    	                        // text; otherwise a share dialog carrying only the link; otherwise
    	                        // SocialAuth shareAll with checkout_url on the parent activity,
    	                        // skipped when adapter is null.
    	                        if (builder.canPresent())
    	                        {
    	                        	FacebookDialog dialog = builder.build();
    	                        	dialog.present();
    	                        } else {
    	                            if (FacebookDialog.canPresentShareDialog(MessagingGroup.group,
    	                                    FacebookDialog.ShareDialogFeature.SHARE_DIALOG))
    	                            {
    	                            	FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(MessagingGroup.group)
    	                                        .setLink(getString(R.string.fb_link) + IMService.username)
    	                                        .build();
    	                                
    	                                // Registering the call with uiHelper lets onActivityResult
    	                                // match the result of the share dialog to it.
    	                                uiHelper.trackPendingDialogCall(shareDialog.present());
    	                            } else {
	                        			if (adapter != null)
	                        			{
	                        				SocialAuthShareUtil.shareAll(adapter, Init.instance.getString(R.string.checkout_url), getParent(), false);
	                        			}
    	                            }
    	                        }
    	                    } catch (Exception e)
    	                    {
    	                    }
    						
    						// Any exception while probing or presenting is dropped and true is
    						// returned regardless. onPostExecute ignores the value, so the
    						// broadcast is sent and the button re-enabled whether or not the work
    						// failed.
    						return true;
    						}
    				        
    				        @Override
    				        protected void onPostExecute(final Boolean run)
    				        {
    				        	Intent i = new Intent("Hide Animate");
    				        	i.putExtra("", "");
    				        	sendBroadcast(i);
    				        	
    							inviteBtn.setEnabled(true);
    				        }
    				    };
    				    // Each task runs on its own new cached thread pool rather than the default
    				    // executor, so it does not queue behind other AsyncTasks.
    				    task.executeOnExecutor(
    				    		Executors.newCachedThreadPool(), new Integer[0]
    				    );
    					
    					return false;
    				}
    	    	});
    		} else
	        {
    			inviteBtn.setVisibility(View.GONE);
	        }
    	}
    }
    
    /**
     * Builds the content once, choosing the layout from the shared adapter. A count above zero
     * gets the blank layout. A count of zero, or a null adapter, gets no_chat_open and the invite
     * buttons. It then attaches the adapter, which may be null, and the tap, long-press and
     * context-menu listeners.
     */
    private void showMessagingList()
    {
    	showMessagingLoaded = true;
    	
    	if (FriendInfo.FADAPTER != null)
    	{
    		if (FriendInfo.FADAPTER.getCount() > 0)
    		{
    			setContentView(R.layout.blank);
    		} else
            {
            	setContentView(R.layout.no_chat_open);
            	invite();
            }
    	} else
    	{
    		setContentView(R.layout.no_chat_open);
    		invite();
        }
		// Set after setContentView so the adapter goes to the list of the layout just chosen.
		setListAdapter(FriendInfo.FADAPTER);
		// Captured once as a final local so the tap handler can use the launching intent's
		// "fuserface" extra as a fallback.
		final Bundle extras = getIntent().getExtras();
		
		getListView().setSmoothScrollbarEnabled(true);
		getListView().setScrollingCacheEnabled(true);
		
    	getListView().setOnItemClickListener(
    		new AdapterView.OnItemClickListener()
    		{
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    			{
    				// The tap handler shows the row's selection colour first. It then either
    				// blocks the chat or marks the row read and opens Messaging for that name, and
    				// records the position in either case.
    				Log.d(TAG, "MessagingList | onItemClick...");
    				
    				BackgroundSelector.changeColor(view, Init.handler, MessagingList.this);
    				
    				// A row whose name is not "admin" is blocked when IMService.userpower equals
    				// "3". In that case only a centred chat_blocked toast is shown and no chat
    				// opens.
    				if (FriendInfo.FADAPTER.getItem(position) != null &&
						!FriendInfo.FADAPTER.getItem(position).equals("admin") &&
						IMService.userpower != null && IMService.userpower.equals("3")
    				)
    	    	    {
    		            LayoutInflater inflater = getLayoutInflater();
    		            // The toast uses a custom view inflated from MultiPurposeTab.toastId, the
    		            // same pattern used for the other toasts in this class.
    		            View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));
    		            ImageView image = (ImageView)layout.findViewById(R.id.image);
    		            image.setImageResource(R.drawable.info);
    		            TextView toastTxt = (TextView)layout.findViewById(R.id.text);
     		            toastTxt.setText(getString(R.string.chat_blocked));
    		            Toast toast = new Toast(Init.instance);
    		            toast.setGravity(Gravity.CENTER, 0, 0);
    		            toast.setView(layout);
    		            toast.setDuration(Toast.LENGTH_SHORT);
    		            toast.show();
     		        } else
    		        {
    					Log.d(TAG, "MessagingList | ChatCustomAdapter.updateNewMsgData, position[" + position + "]");
    					// The row is marked read before Messaging starts.
    					ChatCustomAdapter.updateNewMsgData(FriendInfo.FADAPTER.getItem(position), true, false, 0);
    					// Only when Init.friendAdapter shows the onlinenewmsg icon for this name
    					// is that icon cleared and FriendList's first-new-message data updated.
    					if (Init.friendAdapter.getNewMsgIcon(FriendInfo.FADAPTER.getItem(position)) == R.drawable.onlinenewmsg) {
    						Init.friendAdapter.clearNewMsgIcon(FriendInfo.FADAPTER.getItem(position));
    						FriendList.updateFirstNewMsgData(FriendInfo.FADAPTER.getItem(position), true, false);
    					}
    					   			
    					Intent i = new Intent(MessagingList.this, Messaging.class);           			
    		
    					i.putExtra("fusername", FriendInfo.FADAPTER.getItem(position));
    					i.putExtra("fusersign", FriendInfo.FADAPTER.getUsersign(FriendInfo.FADAPTER.getItem(position)));
    					i.putExtra("showhistory", String.valueOf(true));
    					i.putExtra("fuserstatus", FriendInfo.FADAPTER.getOnlineStatusData(FriendInfo.FADAPTER.getItem(position)));
    					i.putExtra("fusergender", FriendInfo.FADAPTER.getUsergender(FriendInfo.FADAPTER.getItem(position)));
    					
    					// The face comes from the adapter by position. When it is null, the
    					// launching intent's "fuserface" extra is used and the extras are then
    					// cleared, so only the first such tap can fall back to it.
    					String userface = FriendInfo.FADAPTER.getFuserface(position);
    					if (userface == null && extras != null)
    					{
    			    		userface = extras.getString("fuserface");
    			    		extras.clear();
    					}
    					
    					i.putExtra("fuserface", userface);
    					
    					// The active friend is set before Messaging starts.
    					FriendController.setActiveFriend(FriendInfo.FADAPTER.getItem(position));
     						
    					try {
    						// A copy of the intent is started with NEW_TASK and CLEAR_TOP. A
    						// failure to start is dropped, and lastPosition is still recorded
    						// afterwards.
    						startActivity(new Intent(i).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
    								Intent.FLAG_ACTIVITY_CLEAR_TOP)
    						);
    					} catch (Exception e)
    		    	    {
        				}
  			        }
    	    	    
    	    	    lastPosition = position;
    	    	}
    		}
    	);
    	
    	getListView().setOnItemLongClickListener(
    		new AdapterView.OnItemLongClickListener()
    		{
    			@Override
    			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    			{
    	    	   	// Only records the row. Returning false leaves the long click unconsumed, so
    	    	   	// the list goes on to build the context menu below.
    	    	   	lastPosition = position;  
    	    	   	
    	    	   	return false;
    			}
    		}
    	);
    	
    	// The three items carry no row info. onContextItemSelected takes the row from
    	// lastPosition, which the long press has just set.
    	getListView().setOnCreateContextMenuListener(
    			new View.OnCreateContextMenuListener()
    			{
    				@Override
    		        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    		        {
    		        	menu.add(0, CONTEXTMENU_OPEN_CHAT, 0, R.string.open_chat);
    		        	menu.add(0, CONTEXTMENU_CLOSE_CHAT, 1, R.string.end_chat);
    		        	menu.add(0, CONTEXTMENU_SHOW_PROFILE, 2, R.string.show_profile_context);
    		        }
    			}
    	);
    	
    	getListView().setDivider(getResources().getDrawable(R.drawable.list_divider));
    }
    
    /**
     * Each case does nothing while lastPosition is -1. Otherwise the work is posted through
     * Init.handler and then runOnUiThread, so it runs after this method returns and reads
     * lastPosition at that later time. It returns true for every item id, including unknown ones.
     */
    @Override
	public boolean onContextItemSelected(final MenuItem aItem)
    {
        switch (aItem.getItemId())
        {
            case CONTEXTMENU_OPEN_CHAT:
            	if (lastPosition != -1)
            	{        			
        			// The name is taken now, while the other extras are read by position when the
        			// posted runnable runs. The same "admin" and userpower "3" rule as the tap
        			// handler applies.
        			final String fusername = FriendInfo.FADAPTER.getItem(lastPosition);
        			if (fusername != null &&
	        			!fusername.equals("admin") &&
	        			IMService.userpower != null && IMService.userpower.equals("3")
        			)
    	    	    {
    		            LayoutInflater inflater = getLayoutInflater();
    		            View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));
    		            ImageView image = (ImageView)layout.findViewById(R.id.image);
    		            image.setImageResource(R.drawable.info);
    		            TextView toastTxt = (TextView)layout.findViewById(R.id.text);
     		            toastTxt.setText(getString(R.string.chat_blocked));
    		            Toast toast = new Toast(Init.instance);
    		            toast.setGravity(Gravity.CENTER, 0, 0);
    		            toast.setView(layout);
    		            toast.setDuration(Toast.LENGTH_SHORT);
    		            toast.show();
     		        } else
    		        {
        				Init.handler.post(new Runnable()
            			{
            				@Override
            				public void run()
                			{  
            					runOnUiThread(new Runnable()
                    			{
            						@Override
            						public void run()
            						{
                        				Intent i = new Intent(MessagingList.this, Messaging.class);
			        					i.putExtra("fusername", fusername);            			        					
	    			   					i.putExtra("fusersign", FriendInfo.FADAPTER.getUsersign(FriendInfo.FADAPTER.getItem(lastPosition)));
	    			   					i.putExtra("fuserface", FriendInfo.FADAPTER.getFuserface(lastPosition));

	    			   					i.putExtra("showhistory", String.valueOf(true));
	    			   					i.putExtra("fuserstatus", FriendInfo.FADAPTER.getOnlineStatusData(FriendInfo.FADAPTER.getItem(lastPosition)));
	    			   					// Unlike the tap path, this path also passes the face icon
	    			   					// bitmap and does not fall back to the launching intent's
	    			   					// face.
	    			   					i.putExtra("fuserfaceiconbitmap", FriendInfo.FADAPTER.getFuserfaceIcon(lastPosition));
	    			   					i.putExtra("fusergender", FriendInfo.FADAPTER.getUsergender(FriendInfo.FADAPTER.getItem(lastPosition)));
	    			   					
	     								try {
		     								startActivity(new Intent(i).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
		     										Intent.FLAG_ACTIVITY_CLEAR_TOP)
		     								);
	   		   							} catch (Exception e)
		     		   		    	    {
	   		   		       				}
			        					
	     								// Here the row is marked read after Messaging is started,
	     								// and only the updateNewMsgData step runs.
	     								ChatCustomAdapter.updateNewMsgData(fusername, true, false, 0);
            						}
                    			});
            				}
            			});
        			}
            	}
            	break;
            case CONTEXTMENU_CLOSE_CHAT:
            	if (lastPosition != -1)
            	{
                    Init.handler.post(new Runnable()
        			{
        				@Override
        				public void run()
            			{
        					runOnUiThread(new Runnable()
        					{
        						@Override
        						public void run()
        						{
        		        		 	// The row is removed by both name and position, and the shared
        		        		 	// unread chat counter goes down only for a row marked unread, never below zero.
        		        		 	String fusername = FriendInfo.FADAPTER.getItem(lastPosition);
        		        		 	// The unread state is read before clearItem removes the row,
        		        		 	// because afterwards it can no longer be looked up.
        		        		 	boolean hadNewMsg = FriendInfo.FADAPTER.getNewMsgIcon(lastPosition) == R.drawable.onlinenewmsg;
        		        		 	FriendInfo.FADAPTER.clearItem(fusername, lastPosition);
        		        		 	
        		        			// Example: chatCount 2 and closing an unread row gives 1.
        		        			// Closing a row not marked unread, or any row while chatCount
        		        			// is 0, sets chatCount to 0.
        		        			if (hadNewMsg && Init.chatCount > 0)
        		        			{
        		        				Init.chatCount--;
        		        			} else
        		        			{
        		        				Init.chatCount = 0;
        		        			}
        		        			
        		        			// The tab badge is refreshed with the new count on both
        		        			// branches.
        		        			MultiPurposeTab.setChatCount(Init.chatCount);
        		        	
        		        			// When the last row is closed, ChatActivity is started in
        		        			// MessagingGroup's LocalActivityManager under the id
        		        			// "ChatActivity" with CLEAR_TOP, and its decor view replaces
        		        			// the group's current view.
        		        			if (FriendInfo.FADAPTER.getCount() == 0)
        		        			{
        		        				Intent i = new Intent(MessagingGroup.group, ChatActivity.class);
        		        			    View view = MessagingGroup.group.getLocalActivityManager().startActivity(
        		        			            "ChatActivity", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        		        			    ).getDecorView();
        		        			    MessagingGroup.group.replaceView(view);
        		        			}
        						}
        					});
            			}
            		});
            	}
            	break;
            case CONTEXTMENU_SHOW_PROFILE:
            	if (lastPosition != -1)
            	{        			
                    Init.handler.post(new Runnable()
        			{
        				@Override
        				public void run()
            			{
        					runOnUiThread(new Runnable()
        					{
        						@Override
        						public void run()
        						{
        		        			// The show-profile handler reads ProfileController's stored
        		        			// profile for the name. A null name does nothing.
        		        			final String fusername = FriendInfo.FADAPTER.getItem(lastPosition);
        		        			if (fusername != null)
        		        			{
        		        				profileInfo = ProfileController.getProfileInfo(fusername);
        		        				
            		        			if (profileInfo == null)
            		        			{
                			    			// When no profile is stored, a "getProfileList"
                			    			// request is sent through the serial executor with the
                			    			// name wrapped in single quotes, and the same request
                			    			// is queued again 500 ms later.
                			    			IMService.httpPostSE.exe(new IMService.HttpPostSerialExecutor.Params(
                			                    false, 0, IMService.username, null, null,
                			                    null, null, null, null, "'" + fusername + "'",
                			                    null, null, false, "getProfileList",
                			                    true, false, false
                			                ));
                			    			
                			    			Init.handler.postDelayed(new Runnable()
                			                {
                			                    @Override
                			                    public void run()
                			                    {
                	    			    			IMService.httpPostSE.exe(new IMService.HttpPostSerialExecutor.Params(
                	    			                    false, 0, IMService.username, null, null,
                	    			                    null, null, null, null, "'" + fusername + "'",
                	    			                    null, null, false, "getProfileList",
                	    			                    true, false, false
                	    			                ));
                			                    }
                			                }, 500);
            		        			}
            			    			            
            			                // The check runs once, about 500 ms after the item is
            			                // handled. It is posted after the retry with the same
            			                // delay. If no profile is stored by then, the failure
            			                // toast is shown and nothing retries further.
            			                Init.handler.postDelayed(new Runnable()
            			                {
            			                    @Override
            			                    public void run()
            			                    {
            			                    	profileInfo = ProfileController.getProfileInfo(fusername);
            			                    	if (profileInfo != null)
            			                    	{
	        	    			    				// Every profile field is copied into an extra under
	        	    			    				// the same name as the field.
	        	    			    				Intent i = new Intent(MessagingList.this, Profile.class);    			        				
	        	    			        			i.putExtra("musername", profileInfo.musername);
	        	    			        			
	        	    			        			i.putExtra("msex", profileInfo.msex);
	        	    			        			i.putExtra("monlinestatus", profileInfo.monlinestatus);
	        	    			        			i.putExtra("mheadline", profileInfo.mheadline);
	        	    			        			i.putExtra("maboutuser", profileInfo.maboutuser);
	        	    			        			i.putExtra("mage", profileInfo.mage);
	        	    			        			i.putExtra("mstate", profileInfo.mstate);
	        	    			        			i.putExtra("mcity", profileInfo.mcity);
	        	    			       				i.putExtra("mcountry", profileInfo.mcountry);
	        	    			        			i.putExtra("muserstatus", profileInfo.muserstatus);
	        	    			       				i.putExtra("mphotoapproval", profileInfo.mphotoapproval);
	        	    			        			i.putExtra("mfromage", profileInfo.mfromage);
	        	    			        			i.putExtra("mtoage", profileInfo.mtoage);
	        	    			        			i.putExtra("mrelationship", profileInfo.mrelationship);
	        	    			        			i.putExtra("mbodytype", profileInfo.mbodytype);
	        	    			        			i.putExtra("methnic", profileInfo.methnic);
	        	    			        			i.putExtra("mreligious", profileInfo.mreligious);
	        	    			        			i.putExtra("mheight", profileInfo.mheight);
	        	    			        			i.putExtra("msmoke", profileInfo.msmoke);
	        	    			        			i.putExtra("mdrink", profileInfo.mdrink);
	        	    			        			i.putExtra("mexercise", profileInfo.mexercise);
	        	    			        			i.putExtra("mdiet", profileInfo.mdiet);
	        	    			        			i.putExtra("mintent", profileInfo.mintent);
	        	    			        			i.putExtra("meducation", profileInfo.meducation);
	        	    			        			i.putExtra("moccupation", profileInfo.moccupation);
	        	    			        			i.putExtra("msign", profileInfo.msign);
	        	    			        			i.putExtra("mbodyarts", profileInfo.mbodyarts);
	        	    			        			i.putExtra("mhavekids", profileInfo.mhavekids);
	        	    			        			i.putExtra("mwantkids", profileInfo.mwantkids);
	        	    			        			i.putExtra("minterest", profileInfo.minterest);
	        	    			        			i.putExtra("mlanguages", profileInfo.mlanguages);
	        	    			        			i.putExtra("allowshare", profileInfo.allowshare);
	        	    			        			
	        	    			        			// The "activity" extra is FriendList's simple class
	        	    			        			// name, not this class's.
	        	    			        			i.putExtra("activity", FriendList.class.getSimpleName());
	        	    			        			
	        	    			        			// Reset before Profile starts, with CLEAR_TOP only.
	        	    			        			Init.showProfileHomePressed = false;
	        	    			        			
	        	    		     		   			startActivity(new Intent(i).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                			                    } else
                			                    {
                			                    	// "Hide Animate" is broadcast before the
                			                    	// show_profile_failed toast.
                			                    	Intent i = new Intent("Hide Animate");
            			    			        	i.putExtra("", "");
            			    			        	sendBroadcast(i);
            					            		
                			                    	LayoutInflater inflater = getLayoutInflater();
	        	    					            View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));
	        	    					            ImageView image = (ImageView)layout.findViewById(R.id.image);
	        	    					            image.setImageResource(R.drawable.info);
	        	    					            TextView toastTxt = (TextView)layout.findViewById(R.id.text);
	        	     					            toastTxt.setText(getString(R.string.show_profile_failed));
	        	    					            Toast toast = new Toast(Init.instance);
	        	    					            toast.setGravity(Gravity.CENTER, 0, 0);
	        	    					            toast.setView(layout);
	        	    					            toast.setDuration(Toast.LENGTH_SHORT);
	        	    					            toast.show();
                			                    }
            			                    }
            			    			}, 500);
        		    	    		}
    	    	    				
        	    	    	    }
        					});
            			}
            		});
            	}
            	break;
        }
    	
    	return true;
    }
    
    /**
     * Adds group 1 items at orders 1 to 3 after whatever the superclass added, and returns the
     * superclass result.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(1, CLOSE_ALL_ID, 1, R.string.close_all).setIcon(R.drawable.ic_menu_lock_power_off);
		menu.add(1, VIEW_WEBSITE, 2, R.string.view_website).setIcon(R.drawable.ic_menu_home);
		menu.add(1, RECEIVED_PHOTO, 3, R.string.received_photo).setIcon(R.drawable.ic_menu_gallery);
		return result;
	}

	/**
	 * Known ids post their work through Init.handler and then runOnUiThread, and return true. Any
	 * other id goes to the superclass.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
			case CLOSE_ALL_ID:
				Init.handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// Close-all empties the shared adapter and notifies it, unbinds
								// the current content's drawables with the false flag, switches to
								// no_chat_open, wires the invite buttons and zeroes the chat count
								// and badge.
								FriendInfo.FADAPTER.clearAllItem();								
								FriendInfo.FADAPTER.notifyDataSetChanged();
								
								// The old views are unbound before setContentView discards them.
								ViewUtil.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content), false);
								setContentView(R.layout.no_chat_open);
								invite();
								
								Init.chatCount = 0;
								MultiPurposeTab.setChatCount(Init.chatCount);
								
								if (Init.tabHost != null)
								{
									try {
										// When tab 2 is current, switching to tab 1 and back makes
										// the tab host show tab 2 again. Any exception from this
										// is dropped.
										if (Init.tabHost.getCurrentTab() == 2)
										{
											Init.tabHost.setCurrentTab(1);
											Init.tabHost.setCurrentTab(2);
										}
									} catch (Exception e)
									{
									}
								}
								
								new Thread()
								{
							        @Override
							        public void run()
							        {
							        	// Bitmap recycling runs on its own plain thread, off the
							        	// UI thread.
							        	ImageManager.recycleMessagingBitmap();
							        }
								}.start();
							}
						});
					}
				});
				break;
			case VIEW_WEBSITE:
    			Init.handler.post(new Runnable()
    			{
    				@Override
    				public void run()
        			{  
    					runOnUiThread(new Runnable()
            			{
    						@Override
    						public void run()
    						{
								// Opens the site's URL with ACTION_VIEW, so whichever app handles
								// the link shows it.
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.messenger.example"));
				        		startActivity(i);
    						}
            			});
    				}
    			});
            	break;
			case RECEIVED_PHOTO:
    			Init.handler.post(new Runnable()
    			{
    				@Override
    				public void run()
        			{  
    					runOnUiThread(new Runnable()
            			{
    						@Override
    						public void run()
    						{
								// Opens PhotoGalleryList with a plain intent and no extras.
								Intent i = new Intent(MessagingList.this, PhotoGalleryList.class);
				        		startActivity(i);
    						}
            			});
    				}
    			});
            	break;
			default:
				return super.onMenuItemSelected(featureId, item);
		}
		return true;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded to uiHelper so a tracked Facebook dialog can finish. The callback
        // only logs the error or success.
        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback()
        {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data)
            {
                Log.e("Activity", String.format("Error: %s", error.toString()));
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data)
            {
                Log.i("Activity", "Success!");
            }
        });
    }
    
	/**
	 * MENU returns false without calling the superclass. BACK is always consumed: when
	 * Init.rbmView is null or the sliding menu is showing, the content is shown, and otherwise the
	 * parent asks to confirm exit. Other keys go to the superclass.
	 */
	@Override
	@SuppressLint("NewApi")
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		boolean consumed = false;
		
 		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			consumed = false;
		} else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (Init.rbmView == null || MultiPurposeTab.smenu.isMenuShowing())
			{
	    		MultiPurposeTab.smenu.showContent();
			} else
			{
				DeviceUtil.exitAppConfirmation(getParent());
			}
			
			consumed = true;
		} else
		{
			consumed = super.onKeyDown(keyCode, msg);
		}
		
		return consumed;
	}
    
	/**
	 * The receiver is unregistered at once if this class registered it. The finally block clears
	 * the flag even when unregistering throws.
	 */
	@Override
	protected void onDestroy()
	{
	    super.onDestroy();
	    
	    if (messageReceiver != null && receiverRegistered)
	    {
	    	try {
	    		unregisterReceiver(messageReceiver);
	    	} catch (Exception e)
	    	{
	    	} finally
	    	{
	    		receiverRegistered = false;
	    	}
	    }
	    
	    // The rest of the cleanup waits 100 ms, then goes through Init.threadPool into an
	    // AsyncTask, so it runs off the UI thread after super.onDestroy. A failure in any step skips
	    // the steps after it.
	    Init.handler.postDelayed(new Runnable()
	    {
			@Override
			public void run()
			{				
		    	Init.threadPool.submit(new Runnable()
		    	{
					@Override
					public void run()
					{
						AsyncTask<Integer, Void, Boolean> task = new AsyncTask<Integer, Void, Boolean>()
			        	{
			    			@Override
							protected Boolean doInBackground(final Integer... params)
							{
			    				try {
				    				// Runs in order: uiHelper.onDestroy, unbinding the list's
				    				// drawables, unbinding the content's drawables with the true
				    				// flag, and unbinding the content's references.
				    				uiHelper.onDestroy();
				        			        			   
				    		        ViewUtil.unbindDrawables(getListView(), true);
				    		        ViewUtil.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content), true);
				            		ViewUtil.unbindReferences(getWindow().getDecorView().findViewById(android.R.id.content));
			    				} catch (Exception e)
    		    	    	    {
			    				}
			    					
				    			return true;
							}
				            
				            @Override
				            protected void onPostExecute(Boolean result)
				            {
				            }
			    		};
			    		task.executeOnExecutor(
			    				Executors.newCachedThreadPool(), new Integer[0]
			    		);
					}
		    	});
			}
	    }, 100);
	}

	/**
	 * After 100 ms, and via the thread pool and an AsyncTask, it sets the shared Init.onPaused
	 * flag and calls uiHelper.onPause on a background thread.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
	    Init.handler.postDelayed(new Runnable()
	    {
			@Override
			public void run()
			{
		    	Init.threadPool.submit(new Runnable()
		    	{
					@Override
					public void run()
					{
						AsyncTask<Integer, Void, Boolean> task = new AsyncTask<Integer, Void, Boolean>()
			        	{
							@Override
							protected Boolean doInBackground(final Integer... params)
							{
								Init.onPaused = true;
								
								uiHelper.onPause();
								
					    		return true;
							}
							
							@Override
				            protected void onPostExecute(Boolean result)
				            {
				            }
			    		};
			    		task.executeOnExecutor(
			    				Executors.newCachedThreadPool(), new Integer[0]
			    		);
					}
		    	});
			}
	    }, 100);
	}

	/**
	 * After 100 ms, via the thread pool and an AsyncTask, the UI work is posted back to the main
	 * thread. onPostExecute then calls uiHelper.onResume.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
	    Init.handler.postDelayed(new Runnable()
	    {
			@Override
			public void run()
			{
		    	Init.threadPool.submit(new Runnable()
		    	{
					@Override
					public void run()
					{
						AsyncTask<Integer, Void, Boolean> task = new AsyncTask<Integer, Void, Boolean>()
			        	{
							@Override
							protected Boolean doInBackground(final Integer... params)
							{
					    		runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{  	
							    		// Cleared here and set again by onPause. The static flag
							    		// keeps the receiver from being registered a second time
							    		// on later resumes.
							    		Init.onPaused = false;
										
							    		if (messageReceiver != null && !receiverRegistered)
										{
											receiverRegistered = true;
												
											IntentFilter i = new IntentFilter();
											i.addAction(MessagingList.OPEN_MENU);
											i.addAction(MessagingList.OPEN_CONTEXTMENU);
											try {
												registerReceiver(messageReceiver, i);
											} catch (Exception e)
											{
											}
										}
							    		
										// Only the first resume builds the list, posted once more
										// through Init.handler and runOnUiThread.
										if (!showMessagingLoaded)
										{
											Init.handler.post(new Runnable()
											{
												@Override
												public void run()
												{
													runOnUiThread(new Runnable()
													{
														@Override
														public void run()
														{
															showMessagingList();
														}
													});
												}
											});
										}
										
										// A new analytics session is marked and a "messaging_list"
										// event is sent on every resume.
										EasyTracker.getTracker().setStartSession(true);
										EasyTracker.getTracker().sendEvent("app_flow", "messaging_list", "", null);
									}
								});
					    		
					    		return true;
							}
							
							@Override
				            protected void onPostExecute(Boolean result)
				            {
								uiHelper.onResume();
				            }
			    		};
			    		task.executeOnExecutor(
			    				Executors.newCachedThreadPool(), new Integer[0]
			    		);
					}
		    	});
			}
	    }, 100);
	}
	
	/**
	 * Each broadcast passes through Init.threadPool and an AsyncTask, then is handled on the UI
	 * thread. Intents with no extras or no action are ignored.
	 */
	public class MessageReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context con, final Intent intent)
		{
	    	Init.threadPool.submit(new Runnable()
	    	{
				@Override
				public void run()
				{
					AsyncTask<Integer, Void, Boolean> task = new AsyncTask<Integer, Void, Boolean>()
		        	{
						@Override
						protected Boolean doInBackground(final Integer... params)
						{
				    		runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{ 
									Log.d(TAG, "MessagingList | onReceive...");
									
						    		Bundle extra = intent.getExtras();
						    		if (extra != null)
						    		{
						    			String action = intent.getAction();
		    		        			if (action != null)
				        				{
		    		        				if (action.equals(OPEN_MENU))
		    		        				{
		    		        					// Opens the options panel as if a MENU key-down had
		    		        					// arrived, showing the items from
		    		        					// onCreateOptionsMenu.
		    		        					getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, new KeyEvent(
	    		        							KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)
	    		        						);
		    		        				} else if (action.equals(OPEN_CONTEXTMENU))
		    		        				{
		    		        					try {
			    		        					// The view stored under "messaging" in
			    		        					// Init.convertView is the anchor. When it is absent
			    		        					// nothing opens, and any exception is dropped.
			    		        					View v = Init.convertView.get("messaging");
			    		        					if (v != null)
			    				        			{
			    		        						MessagingGroup.group.openContextMenu(v);
			    				        			}
		    		        					} catch (Exception e)
	    		    				        	{
		    				           			}
		    		        				}
				        				}
						    		}
								}
				    		});
				    		
	    					return true;
	    				}
				    			
		    			@Override
		    			protected void onPostExecute(Boolean result)
		    			{
                        }
		    		};
		    		task.executeOnExecutor(
		    				Executors.newCachedThreadPool(), new Integer[0]
		    		);
				}
	    	});
        }
	}
	
	/**
	 * Returning true without calling the superclass means trackball events are never dispatched,
	 * so trackball input has no effect on this screen.
	 */
	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev)
	{
	    return Boolean.TRUE;
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent ev)
	{
		return Boolean.TRUE;
	}
	
	/**
	 * Only calls the superclass, so this activity does no work of its own on a configuration
	 * change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
}
