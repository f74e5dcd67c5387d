/*
 * Shows the signed-in user's friends in a list and handles what can be done from it: opening a
 * chat, blocking or deleting a friend, showing a profile, sharing a photo, searching by username,
 * and changing your own online status, personal message and picture, with optional posting to
 * Facebook and Twitter. onResume registers MessageReceiver and, on the first pass, calls
 * showFriendList, downloadUserface and initOnlineStatus in that order. Later UPDATE_DATA
 * broadcasts reach updateData, which loads fresh arrays into the shared Init.friendAdapter (a
 * FriendListAdapter) and copies changes into FriendInfo.FADAPTER, the list of open chats. Much
 * state is static or lives in Init and IMService, and a long click must set lastPosition and
 * hiddenTextView before the context menu is built and its items are handled. Server work passes
 * through Init.handler, Init.threadPool and AsyncTasks, and UI updates return through
 * runOnUiThread.
 */
package com.talrivan.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.adapter.ChatCustomAdapter;
import com.talrivan.adapter.ImageAdapter;
import com.talrivan.controller.FriendController;
import com.talrivan.model.FriendInfo;
import com.talrivan.model.MemberInfo;
import com.talrivan.model.ProfileController;
import com.talrivan.model.ProfileInfo;
import com.talrivan.receiver.BackgroundReceiver;
import com.talrivan.service.IMService;
import com.talrivan.tab.ChatActivity;
import com.talrivan.tab.Preferences;
import com.talrivan.util.BackgroundSelector;
import com.talrivan.util.DeviceUtil;
import com.talrivan.util.ImageHelper;
import com.talrivan.util.ImageManager;
import com.talrivan.util.Logout;
import com.talrivan.util.NetworkUtil;
import com.talrivan.util.NewFriendAlertUtil;
import com.talrivan.util.PhotoToLoad;
import com.talrivan.util.ViewUtil;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthAdapter.Provider;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

/**
 * The activity is a ListActivity whose rows come from the inner FriendListAdapter. The annotations
 * silence lint for calls above the minimum SDK, such as AsyncTask.executeOnExecutor and the themed
 * AlertDialog.Builder constructor used throughout. Run-time checks of Build.VERSION.SDK separately
 * gate the SocialAuth sharing features.
 */
@SuppressLint({ "UseValueOf", "UseValueOf" })
@TargetApi(16) public class FriendList extends ListActivity {
    private static final String TAG = "FriendList";
    // Item ids for the friend context menu. CONTEXTMENU_HELP is -1, so the single item shown for
    // the admin row never collides with the ids 0 to 3 used for ordinary friends, and
    // onContextItemSelected can switch on all five in one place.
    private static final int CONTEXTMENU_HELP = -1;
    private static final int CONTEXTMENU_BLOCK_FRIEND = 0;
    private static final int CONTEXTMENU_DEL_FRIEND = 1;
    private static final int CONTEXTMENU_SHOW_PROFILE = 2;
    private static final int CONTEXTMENU_SEND_PHOTO = 3;
    // Item ids for the options menu, numbered after the context ids. onCreateOptionsMenu adds them
    // in group 1 and onMenuItemSelected switches on them.
    private static final int SEARCH_USERNAME_ID = 4;
    private static final int EDIT_PROFILE = 5;
    private static final int ONLINE_STATUS_APP_ID = 6;
    private static final int APPROVE_FRIEND_APP_ID = 7;
    private static final int PREFERENCES_APP_ID = 8;
    private static final int FAVORITES = 9;
    
    // Ids for showDialog and onCreateDialog. They reuse the values 0 to 2, but dialog ids and menu
    // ids are separate id spaces, so the overlap with the context-menu ids does no harm.
    private static final int ONLINE_STATUS_NOT_CONNECTED_TO_NETWORK = 0;
    private static final int BLOCK_FRIEND_NOT_CONNECTED_TO_NETWORK = 1;
    private static final int DEL_FRIEND_NOT_CONNECTED_TO_NETWORK = 2;
    
    // Personal-message field inside onlineStatusDG, bound by initOnlineStatus. The text watcher,
    // the OK handler, postToFb and postToTwitter all read it, so it must be bound before any of
    // them runs.
    private static EditText pMsgEditText;
    // Username label in the status dialog, set only when IMService.username is known. onDestroy
    // unbinds it.
    private static TextView pUsernameText;
    // Request code for the camera intent. onActivityResult handles only results carrying this code
    // and passes every other code to super.
    private static final int CAMERA_PIC_REQUEST = 1337;
    // Picture taken with the camera and waiting to be uploaded. The OK handler sends it only while
    // imageViewChange is true; Cancel and cleanUp drop it.
    public static Bitmap bitmapToUpload;
    // Picture view inside onlineStatusDG, assigned in showFriendList. It is static, so
    // downloadUserface, onActivityResult, the Cancel button and onDestroy all work on the same
    // view.
    public static ImageView imageView;
    // True only between a camera result and the next OK or Cancel. initOnlineStatus resets it so a
    // stale picture is not uploaded.
    public static boolean imageViewChange = false;
    // A single receiver instance per activity. onResume registers it and onDestroy unregisters it.
    public MessageReceiver messageReceiver = new MessageReceiver();
    // Broadcast actions this activity answers. onResume adds all five to one IntentFilter, and
    // MessageReceiver compares intent actions against these strings.
    public static final String UPDATE_DATA = "FriendList Update Data";
    public static final String OPEN_ONLINE_STATUS = "Open Online Status";
    public static final String OPEN_MENU = "FriendList Open Menu";
    public static final String OPEN_EDIT_PROFILE = "Edit Profile Menu";
    public static final String OPEN_FAVORITES = "Favorites Menu";
    // Shared by all instances: onResume registers only while it is false, and onDestroy sets it
    // back to false after unregistering, even if unregisterReceiver throws.
    private static boolean receiverRegistered = false;
    // Maps a friend's username to the drawable id of that row's new-message icon.
    // R.drawable.onlinenewmsg means unread and R.drawable.blank means nothing to show.
    // setFriendList seeds a blank entry for each new name.
    private HashMap<String, Integer> mNewMsgDataHM = new HashMap<String, Integer>();
    // Scratch fields reused on each getView call for the row's face and status icon. getView
    // resets both at the start of every row so a previous row's bitmap does not carry over.
    private Bitmap fuserfaceIcon = null;
    private Bitmap userstatusIcon = null;
    // Picture sent with the current status update. It is set on the background thread and read
    // again in the UI-thread follow-up, which rounds it into Init.usrCurrImageBitmap.
    private Bitmap bitmap = null;
    // Own picture produced by downloadUserface after rescaling. getView declares its own local bm,
    // which hides this field inside that method.
    private Bitmap bm = null;
    // searchUsernameDG is rebuilt on every search. onlineStatusDG is created once in
    // showFriendList and filled in once by initOnlineStatus.
    private Dialog searchUsernameDG, onlineStatusDG;
    // SocialAuth adapter, created in onCreate only on API level 10 or higher and outside
    // IMService.isMeditation mode. The Facebook and Twitter code runs under the same conditions or
    // checks this field for null first.
    private SocialAuthAdapter adapter;
    // Index of the most recently long-clicked row, -1 before any long click. The context-menu
    // handlers read it to find the friend.
    private static int lastPosition = -1;
    // Set to true only after blockUserFriend succeeds. The follow-up thread then writes the new
    // block state into the cached friend array and resets this flag to false.
    private static boolean blockFriend = false;
    // The OK handler clears this flag, and the background update runs only while it is false.
    private static boolean canceled = false;
    // Status index chosen in the spinner. It is seeded from the stored onlinestatus_ preference
    // and saved back after a successful update.
    private static int onlineStatus = 7;
    private String currentTxt;
    // Longest personal message allowed. pTextEditorWatcher rolls back any edit that would make the
    // text longer than 300 characters.
    private int maxChar = 300;
    // Value passed to blockUserFriend. It flips from the friend's current fisblocked value, and
    // when that value is neither 1 nor 2 it keeps whatever it held last.
    private static int block = 2;
    // Username captured on long click, used by the Show Profile item.
    private static String showProfileUsername = null;
    // String id for the toast shown after a block attempt. It starts as the failure message and
    // becomes the pending-effect message on success.
    private int blockResId;
    // Retry counters for the social posts. MessageListener.onError retries while a counter is
    // below 3, and authorization resets them to 0.
    private int postMsgToFBFailedCount = 0;
    private int postMsgToTwitterFailedCount = 0;
    // Button handed to SocialAuthAdapter.enable. This class never adds it to a layout.
    private Button shareBtn;
    private TextView editProfile;
    TextView editPrivacy;
    // False while the Facebook post is still the current step and true once the chain has moved on
    // to Twitter. ResponseListener.onComplete and MessageListener.onError use it to choose which
    // provider to post to or retry.
    private boolean isFBPosted = false;
    // Guards the rating prompt so only one is scheduled at a time. Both dialog buttons reset it.
    private boolean askRated = false;
    // Makes sure initOnlineStatus wires the dialog only once per activity instance, whether it is
    // reached from onResume or from openOnlineStatus.
    private boolean initOnlineStatusRunned = false;
    
    // Enforces maxChar on pMsgEditText. beforeTextChanged saves the text before each edit, and
    // onTextChanged puts the saved text back when the edit would go past the limit.
    private final TextWatcher pTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Remember the text so it can be restored when the limit is exceeded
            currentTxt = s.toString();
        }
        
        // Example: the field holds 300 characters and a paste adds 5. The new length of 305 is
        // above 300, so the field returns to the saved 300-character text and the cursor goes to
        // where the paste began.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s.length() > maxChar) {
                try {
                    // The watcher removes itself before setText because setText fires the watcher
                    // callbacks again. Without this it would re-enter this check and overwrite
                    // currentTxt.
                    pMsgEditText.removeTextChangedListener(this);
                    pMsgEditText.setText(currentTxt);
                    // start lies inside the saved text because the rejected edit began inside it,
                    // so this selection is always in range.
                    pMsgEditText.setSelection(start);
                    pMsgEditText.addTextChangedListener(this);
                } catch(Exception e) {}
            }
        }
        
        public void afterTextChanged(Editable s) {}
    };
    
    // Accepts folders that directly contain at least one image file
    FileFilter filterForImageFolders = new FileFilter() {
        // Returns true at the first child whose name ends in .png, .jpeg, .jpg, .bmp or .gif. A
        // null folder, a plain file, an unreadable directory or a folder with no match gives
        // false. The match is case-sensitive, so a file named PHOTO.JPG does not count.
        public boolean accept(File folder) {
            if(folder != null) {
                try {
                    if(folder.isDirectory()) {
                        // listFiles returns null when the directory cannot be read, which the null
                        // check below handles.
                        File[] listOfFiles = folder.listFiles();
                        
                        if(listOfFiles != null) {
                            String[] imageExtensions = {"png", "jpeg", "jpg", "bmp", "gif"};
                            
                            for(File file : listOfFiles) {
                                if(file != null) {
                                    for(String ext : imageExtensions) {
                                        if(file.getName() != null && file.getName().endsWith("." + ext)) {
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch(SecurityException e) {
                    Log.d(TAG, "FriendList | Access Denied");
                }
            }
            
            return false;
        }
    };
    
    // Sets up the layout, the optional sharing adapter and a custom scrollbar thumb. The friend
    // rows are filled later, when onResume calls showFriendList.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_screen_no_friend);
        // Keeps the soft keyboard closed when the list opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // Build.VERSION.SDK is the API level as a string. Sharing is set up only on level 10 and
        // above, and initOnlineStatus applies the same test when it decides whether to show the
        // post checkboxes.
        if(Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= 10) {
            // shareBtn starts as null on every new instance, so the button is created exactly once
            // here.
            if(shareBtn == null) {
                shareBtn = new Button(this);
                // In IMService.isMeditation mode no adapter is created, so adapter stays null and
                // the checkboxes are hidden later.
                if(!IMService.isMeditation) {
                    shareBtn.setVisibility(View.INVISIBLE);
                    // ResponseListener receives the authorization callbacks that start the actual
                    // posts.
                    adapter = new SocialAuthAdapter(new ResponseListener(), true);
                    adapter.addProvider(Provider.FACEBOOK, R.drawable.facebook);
                    adapter.addProvider(Provider.TWITTER, R.drawable.twitter);
                    // enable ties the provider chooser to the hidden button. The status flow later
                    // calls adapter.authorize directly instead of using the button.
                    adapter.enable(shareBtn, true);
                } else {
                    shareBtn.setVisibility(View.GONE);
                }
            }
        }
        
        // Replaces the default list divider with the app drawable.
        getListView().setDivider(getResources().getDrawable(R.drawable.list_divider));
        
        // Custom ScrollBar Thumb
        try {
            // Uses reflection on private View internals to swap the vertical scrollbar thumb
            // drawable. If a field or method is missing on the running platform version, the call
            // throws, the exception is dropped, and the default thumb stays.
            Field mScrollCacheField = View.class.getDeclaredField("mScrollCache");
            mScrollCacheField.setAccessible(true);
            Object mScrollCache = mScrollCacheField.get(getListView());
            Field scrollBarField = mScrollCache.getClass().getDeclaredField("scrollBar");
            scrollBarField.setAccessible(true);
            Object scrollBar = scrollBarField.get(mScrollCache);
            Method method = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", new Class[]{Drawable.class});
            method.setAccessible(true);
            method.invoke(scrollBar, getResources().getDrawable(R.drawable.scrollbar));
        } catch(Exception e) {}
    }
    
    // Starts analytics tracking for this activity and points the tracker at this context.
    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
        EasyTracker.getInstance().setContext(this);
    }
    
    // Reports the stop to the tracker 100 ms after onStop returns, through Init.handler and then
    // runOnUiThread. Any exception from the tracker is dropped.
    @Override
    public void onStop() {
        super.onStop();
        Init.handler.postDelayed(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            EasyTracker.getInstance().activityStop(FriendList.this);
                        } catch(Exception e) {}
                    }
                });
            }
        },100);
    }
    
    // Runs while Init.showFriendListLoaded is false, and sets that flag at the end. It binds the
    // shared adapter, builds onlineStatusDG, applies the stored status, installs the long-click
    // and context-menu listeners, and finally broadcasts Login Finish.
    private void showFriendList() {
        // The adapter is created once with this activity's context. Later instances reuse the same
        // Init.friendAdapter object.
        if(Init.friendAdapter == null) {
            Init.friendAdapter = new FriendListAdapter(this);
        }
        setListAdapter(Init.friendAdapter);
        
        // Only the dialog shell is created here. initOnlineStatus fills in its widgets and
        // handlers before openOnlineStatus first shows it.
        onlineStatusDG = new Dialog(this);
        onlineStatusDG.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        onlineStatusDG.setCanceledOnTouchOutside(true);
        // requestWindowFeature must come before setContentView on a Dialog, otherwise Android
        // throws.
        onlineStatusDG.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        onlineStatusDG.setContentView(R.layout.online_status);
        imageView = (ImageView)onlineStatusDG.findViewById(R.id.dp);
        // CENTER keeps the 96 by 96 default picture at its natural size. Later code switches to
        // FIT_XY once a real picture arrives.
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        // Initialize userface
        Init.threadPool.submit(new PhotoToLoad(ImageManager.getRoundedCornerBitmap("userface_default_big", R.drawable.userface_default_big, 96, 96, 360, true), imageView));
        // Falls back to status 0 when the service or the user key is missing. The preference key
        // is onlinestatus_ followed by the user's name or email.
        int statusPost = 0;
        if(Init.imService != null && IMService.usernameOrEmail != null) {
            statusPost = IMService.settings.getInt("onlinestatus_" + IMService.usernameOrEmail, 0);
        }
        onlineStatus = statusPost;
        // Hands the stored status to Init. initOnlineStatus later reads Init.currentOnlineResId
        // for the dialog's left icon.
        Init.changeCurrentOnlineResIdStatus(statusPost);
        // Hidden view used to pass a value from one listener to another. The long-click listener
        // writes either the block or unblock question or the marker text Help into it, and the
        // context-menu listener reads it back to decide which items to add.
        final TextView hiddenTextView = (TextView)findViewById(R.id.hiddenTextView);
        getListView().setSmoothScrollbarEnabled(true);
        getListView().setFastScrollEnabled(true);
        getListView().setScrollingCacheEnabled(true);
        // Returns false so the event is not consumed and the list goes on to show the context menu
        // registered below. Because this listener fires first, lastPosition and hiddenTextView are
        // current when the menu is built.
        getListView().setOnItemLongClickListener(new OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
                BackgroundSelector.changeColor(v, Init.handler, FriendList.this);
                // Stored statically so onContextItemSelected can find the same row after the menu
                // closes.
                lastPosition = position;
                int resId;
                // The position comes straight from the list, so getItem returns the friend drawn
                // at that row.
                FriendInfo friend = Init.friendAdapter.getItem(lastPosition);
                showProfileUsername = friend.fusername;
                
                // The admin row gets only the help entry. Writing Help here makes
                // onCreateContextMenu take its single-item branch.
                if(friend != null && friend.fusername != null && friend.fusername.equals("admin")) {
                    hiddenTextView.setText("Help");
                    
                } else {
                    // The block wording is the default. When fisblocked parses as an integer and
                    // equals 1, the unblock wording is used. Example: a friend named friend42 with
                    // fisblocked 1 gets the unblock_friend_start text, a space, friend42 and a
                    // question mark.
                    resId = R.string.block_friend_start;
                    if(friend != null && friend.fisblocked != null && Init.isInteger.matcher(friend.fisblocked).matches()) {
                        switch(Integer.valueOf(friend.fisblocked)) {
                            case 1:
                                resId = R.string.unblock_friend_start;
                            break;
                            case 2:
                                resId = R.string.block_friend_start;
                            break;
                        }
                    }
                    hiddenTextView.setText(getString(resId) + " " + friend.fusername + "?");
                }
                
                // Returning false lets the context menu appear after the long click.
                return false;
            }
        });
        
        // Builds the menu from hiddenTextView. The exact text Help produces one help item; any
        // other text produces four items, and the first item's title is the question the long
        // click prepared.
        getListView().setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo contextMenuInfo) {
                final String text = hiddenTextView.getText().toString();
                
                if(text != null) {
                    // The check must match the marker exactly; a friend's question text never
                    // equals Help because it always ends with a question mark.
                    if(text.equals("Help")) {
                        menu.add(0, CONTEXTMENU_HELP, 0, getString(R.string.need_help));
                    } else {
                        // The whole prepared question becomes the title, so the block item reads
                        // as block or unblock depending on the friend.
                        menu.add(0, CONTEXTMENU_BLOCK_FRIEND, 0, text);
                        FriendInfo friend = Init.friendAdapter.getItem(lastPosition);
                        menu.add(0, CONTEXTMENU_DEL_FRIEND, 1, getString(R.string.del_friend_start) + " " + friend.fusername + "?");
                        menu.add(0, CONTEXTMENU_SHOW_PROFILE, 2, R.string.show_profile);
                        menu.add(0, CONTEXTMENU_SEND_PHOTO, 3, getString(R.string.share_photo) + "?");
                    }
                }
            }
        });
        
        Init.showFriendListLoaded = true;
        
        Intent i = new Intent("Login Finish");
        i.putExtra("", "");
        sendBroadcast(i);
    }
    
    // Keeps Init.friendCount in step with the new-message icons and passes it to
    // MultiPurposeTab.setFriendCount. With clear set, it lowers the count for the named user,
    // never below zero. Otherwise it marks the row unread, raises the count only if the row was
    // not already unread, and plays a sound when sound is set. It acts only when the name appears
    // both in the adapter and in FriendController.getFriendsInfo().
    public static void updateFirstNewMsgData(String fusername, boolean clear, boolean sound) {
        // Empty then-branch: the method returns early for a null or empty name, a missing adapter
        // or an empty adapter.
        if(fusername != null && !fusername.equals("") && Init.friendAdapter != null && Init.friendAdapter.getCount() > 0) {
        } else {
            return;
        }
        
        // The outer loop walks adapter rows and the inner loop walks the controller array, which
        // is fetched again for each row. A name present once in each array therefore matches
        // exactly once.
        for(int j = 0; j < Init.friendAdapter.getCount(); j++) {
            FriendInfo[] frn  =  FriendController.getFriendsInfo();
            
            if(frn != null) {
                for(FriendInfo f : frn) {
                    if(f != null && f.fusername != null && f.fusername.equals(fusername)) {
                        if(Init.friendAdapter.getItem(j) != null && Init.friendAdapter.getItem(j).fusername != null && Init.friendAdapter.getItem(j).fusername.equals(fusername)) {
                            // clear does not reset the icon. Callers such as openMessaging clear
                            // the icon themselves and call this only when the row had been unread.
                            if(clear) {
                                Log.d("FriendList", "FriendList | Init.friendAdapter.clearNewMsgIcon[" + fusername + "]");
                                
                                // Clamp: a count already at 0 stays at 0 instead of going
                                // negative.
                                if(Init.friendCount > 0) {
                                    Init.friendCount--;
                                } else {
                                    Init.friendCount = 0;
                                }
                                
                                MultiPurposeTab.setFriendCount(Init.friendCount);
                            } else {
                                // The icon check prevents double counting. A second message from a
                                // friend who is already unread leaves the count unchanged but can
                                // still play the sound.
                                if(Init.friendAdapter.getNewMsgIcon(fusername) != R.drawable.onlinenewmsg) {
                                    Log.d("FriendList", "FriendList | Init.friendAdapter.updateNewMsgIcon[" + fusername + "]");
                                    Init.friendAdapter.updateNewMsgIcon(fusername, R.drawable.onlinenewmsg);
                                    Init.friendCount++;
                                    MultiPurposeTab.setFriendCount(Init.friendCount);
                                }
                                
                                if(sound) {
                                    // Playback is queued on Init.soundHelperSE instead of being
                                    // played on the calling thread.
                                    Init.soundHelperSE.exe(new Init.SoundHelperSerialExecutor.Params(1, "playSound", false, false));
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    // Handles the admin help item and the four friend actions, all keyed to lastPosition from the
    // preceding long click. It returns true for every id, including ids it does not know.
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        switch(aItem.getItemId()) {
            // For the admin row, help opens the admin conversation through the same gate as a
            // normal tap.
            case CONTEXTMENU_HELP:
                if(lastPosition != -1) {
                    openMessaging(Init.friendAdapter.getItem(lastPosition));
                }
            break;
            // Block toggle. It checks the network, then hands the server call through a new
            // thread, the pool, an AsyncTask and Init.handler. On success it updates the cached
            // friend array and the open-chat list FADAPTER. Once the call has been attempted, a
            // toast shows blockResId.
            case CONTEXTMENU_BLOCK_FRIEND:
                if(lastPosition != -1) {
                    
                    final FriendInfo friend = Init.friendAdapter.getItem(lastPosition);
                    
                    Init.handler.post(new Runnable() {
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if(friend != null && friend.fisblocked != null && Init.isInteger.matcher(friend.fisblocked).matches()) {
                                        switch(Integer.valueOf(friend.fisblocked)) {
                                            default:
                                            break;
                                        }
                                    }
                                    
                                    // When offline, blockFriend is cleared and the not-connected
                                    // dialog is shown, and no request is sent.
                                    if(!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE)) {
                                        blockFriend = false;
                                        showDialog(BLOCK_FRIEND_NOT_CONNECTED_TO_NETWORK);
                                    } else {
                                        // With no service bound nothing happens and no toast is
                                        // shown.
                                        if(Init.imService != null) {
                                            Thread thread = new Thread() {
                                                public void run() {
                                                    // Starts as the failure message and is replaced only
                                                    // when blockUserFriend returns true.
                                                    blockResId = R.string.new_friend_unable_block;
                                                    
                                                    Init.threadPool.submit(new Runnable() {
                                                        public void run() {
                                                            new AsyncTask<Integer, Void, Boolean>() {
                                                                @Override
                                                                protected Boolean doInBackground(Integer...params) {
                                                                    // doInBackground only posts to Init.handler and
                                                                    // returns true at once. blockUserFriend runs
                                                                    // wherever Init.handler dispatches, and
                                                                    // onPostExecute does nothing.
                                                                    Init.handler.post(new Runnable() {
                                                                        public void run() {
                                                                            // Flips the block state: a fisblocked of 1 sends
                                                                            // block 2, and 2 sends block 1. Example: a friend
                                                                            // with fisblocked 2 is sent block 1 and, on success,
                                                                            // gets fisblocked 1 in the cached array.
                                                                            if(friend != null && friend.fisblocked != null) {
                                                                                if(Integer.valueOf(friend.fisblocked).intValue() == 1) {
                                                                                    block = 2;
                                                                                } else if(Integer.valueOf(friend.fisblocked).intValue() == 2) {
                                                                                    block = 1;
                                                                                }
                                                                            }
                                                                            
                                                                            // A null or empty username leaves blockFriend false,
                                                                            // so only the failure toast follows.
                                                                            if(friend != null && friend.fusername != null) {
                                                                                if(!friend.fusername.equals("")) {
                                                                                    // The boolean result decides which toast text is
                                                                                    // shown and whether the local state changes.
                                                                                    if(Init.imService.blockUserFriend(friend.fusername, block)) {
                                                                                        blockResId = R.string.request_sent_wait_for_take_effect;
                                                                                        blockFriend = true;
                                                                                        
                                                                                        runOnUiThread(new Runnable() {
                                                                                            public void run() {
                                                                                                // Removes the friend from the open-chat adapter,
                                                                                                // whose entries are usernames. If that leaves it
                                                                                                // empty, the messaging tab is swapped back to
                                                                                                // ChatActivity.
                                                                                                if(FriendInfo.FADAPTER != null && FriendInfo.FADAPTER.getCount() > 0) {
                                                                                                    for(int j = 0; j < FriendInfo.FADAPTER.getCount(); j++) {
                                                                                                        if(friend.fusername.equals(FriendInfo.FADAPTER.getItem(j))) {
                                                                                                            FriendInfo.FADAPTER.clearItem(friend.fusername, j);
                                                                                                            
                                                                                                            if(FriendInfo.FADAPTER.getCount() == 0) {
                                                                                                                // ChatActivity is started through MessagingGroup's
                                                                                                                // LocalActivityManager under the fixed id
                                                                                                                // ChatActivity, with FLAG_ACTIVITY_CLEAR_TOP, and
                                                                                                                // its decor view replaces the tab content.
                                                                                                                Intent i = new Intent(MessagingGroup.group, ChatActivity.class);
                                                                                                                View view = MessagingGroup.group.getLocalActivityManager().startActivity("ChatActivity", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
                                                                                                                MessagingGroup.group.replaceView(view);
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        });
                                                                                    } else {
                                                                                        blockFriend = false;
                                                                                    }
                                                                                } else {
                                                                                    blockFriend = false;
                                                                                }
                                                                            } else {
                                                                                blockFriend = false;
                                                                            }
                                                                            
                                                                            // Copied into a final local so the toast shows the
                                                                            // value in effect at this point, even if another
                                                                            // block attempt changes the field later.
                                                                            final int lastResId = blockResId;
                                                                            
                                                                            // Follow-up thread. On success it writes the new
                                                                            // fisblocked into the first matching entry of the
                                                                            // cached array and stores the array again with
                                                                            // FriendController.setFriendsInfo. Then it shows the
                                                                            // toast and clears blockFriend.
                                                                            Thread thread = new Thread() {
                                                                                public void run() {
                                                                                    try {
                                                                                        // A failed attempt skips the array update but still
                                                                                        // shows the failure toast.
                                                                                        if(blockFriend) {
                                                                                            FriendInfo[] friends = FriendController.getFriendsInfo();
                                                                                            
                                                                                            if(friends != null) {
                                                                                                for(FriendInfo f : friends) {
                                                                                                    if(friend.fusername != null && f != null && f.fusername != null && friend.fusername.equals(f.fusername)) {
                                                                                                        f.fisblocked = String.valueOf(block);
                                                                                                        FriendController.setFriendsInfo(friends);
                                                                                                        
                                                                                                        break;
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                        
                                                                                        try {
                                                                                            runOnUiThread(new Runnable() {
                                                                                                public void run() {
                                                                                                    // Custom toast used across this class: inflate the
                                                                                                    // MultiPurposeTab.toastId layout, set the info icon
                                                                                                    // and the text, centre it and show it briefly.
                                                                                                    LayoutInflater inflater = getLayoutInflater();
                                                                                                    View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));
                                                                                                    ImageView image = (ImageView)layout.findViewById(R.id.image);
                                                                                                    image.setImageResource(R.drawable.info);
                                                                                                    TextView toastTxt = (TextView)layout.findViewById(R.id.text);
                                                                                                    toastTxt.setText(getString(lastResId));
                                                                                                    Toast toast = new Toast(Init.instance);
                                                                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                                                                    toast.setView(layout);
                                                                                                    toast.setDuration(Toast.LENGTH_SHORT);
                                                                                                    toast.show();
                                                                                                }
                                                                                            });
                                                                                        } catch(IllegalArgumentException iae) {}
                                                                                        
                                                                                        // Reset here so the next block attempt starts from
                                                                                        // false.
                                                                                        blockFriend = false;
                                                                                    } catch(Exception e) {}
                                                                                }
                                                                            };
                                                                            
                                                                            thread.start();
                                                                        }
                                                                    });
                                                                    
                                                                    return true;
                                                                }
                                                                
                                                                @Override
                                                                protected void onPostExecute(final Boolean run) {}
                                                            }.executeOnExecutor(Executors.newCachedThreadPool(), new Integer[0]);
                                                        }
                                                    });
                                                }
                                            };
                                            
                                            thread.start();
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
                
            break;
            // Delete. The admin row is refused with a toast; any other friend gets a Yes/No
            // confirmation. On Yes with a network, delUserFriend is called. Success marks the name
            // in Init.disableItemClickHM, so taps on the row are ignored until the next
            // setFriendList clears that map, and removes the friend locally.
            case CONTEXTMENU_DEL_FRIEND:
                if(lastPosition != -1) {
                    final FriendInfo friend = Init.friendAdapter.getItem(lastPosition);
                    
                    if(friend != null) {
                        // The builder is created here but configured and shown inside the posted
                        // runnable below.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog);
                        Init.handler.post(new Runnable() {
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Admin is matched by the exact username admin, the same
                                        // test the long-click listener uses.
                                        if(friend.fusername != null && friend.fusername.equals("admin")) {
                                            try {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        LayoutInflater inflater = getLayoutInflater();
                                                        View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));
                                                        ImageView image = (ImageView)layout.findViewById(R.id.image);
                                                        image.setImageResource(R.drawable.info);
                                                        TextView toastTxt = (TextView)layout.findViewById(R.id.text);
                                                        toastTxt.setText(getString(R.string.del_admin_error));
                                                        Toast toast = new Toast(Init.instance);
                                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                                        toast.setView(layout);
                                                        toast.setDuration(Toast.LENGTH_SHORT);
                                                        toast.show();
                                                    }
                                                });
                                            } catch(IllegalArgumentException iae) {}
                                        } else if(friend.fusername != null && !friend.fusername.equals("")) {
                                            // The confirmation names the friend, and
                                            // setCancelable(false) forces a choice of Yes or No.
                                            builder.setMessage(getString(R.string.delete_selected2) + " " + friend.fusername + "? ")
                                                .setCancelable(false)
                                                .setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // When offline, the not-connected dialog replaces
                                                        // the request.
                                                        if(!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE)) {
                                                            showDialog(DEL_FRIEND_NOT_CONNECTED_TO_NETWORK);
                                                        } else {
                                                            if(Init.imService != null) {
                                                                Thread thread = new Thread() {
                                                                    public void run() {
                                                                        Init.threadPool.submit(new Runnable() {
                                                                            public void run() {
                                                                                new AsyncTask<Integer, Void, Boolean>() {
                                                                                    @Override
                                                                                    protected Boolean doInBackground(Integer... params) {
                                                                                        Init.handler.post(new Runnable() {
                                                                                            public void run() {
                                                                                                // Starts as the failure text and becomes the
                                                                                                // pending-effect text only if delUserFriend returns
                                                                                                // true.
                                                                                                int resId = R.string.new_friend_unable_delete;
                                                                                                
                                                                                                // Runs on the Init.handler thread, not inside
                                                                                                // doInBackground, which only posts this runnable.
                                                                                                if(Init.imService.delUserFriend(friend.fusername)) {
                                                                                                    // Flags the row so openMessaging ignores taps until
                                                                                                    // the server sends a new list.
                                                                                                    Init.disableItemClickHM.put(friend.fusername, true);
                                                                                                    resId = R.string.request_sent_wait_for_take_effect;
                                                                                                    
                                                                                                    runOnUiThread(new Runnable() {
                                                                                                        public void run() {
                                                                                                            // Builds a same-length copy of the friend array with
                                                                                                            // the deleted friend's slot left null; the length
                                                                                                            // does not shrink. Example: deleting b from a, b, c
                                                                                                            // stores a, null, c.
                                                                                                            FriendInfo[] currFriends = FriendController.getFriendsInfo();
                                                                                                            int currFriendCount = currFriends.length;
                                                                                                            FriendInfo[] friends = new FriendInfo[currFriendCount];
                                                                                                            
                                                                                                            if(friends != null) {
                                                                                                                for(int i = 0; i < currFriendCount; i++) {
                                                                                                                    if(currFriends[i] != null && !(currFriends[i].fusername != null && currFriends[i].fusername.equals(friend.fusername)))
                                                                                                                    friends[i] = currFriends[i];
                                                                                                                }
                                                                                                                
                                                                                                                FriendController.setFriendsInfo(friends);
                                                                                                            }
                                                                                                            
                                                                                                            // Drops the row's new-message entry and flags its
                                                                                                            // face bitmap key in Init.bitmapCacheFiles.
                                                                                                            Init.friendAdapter.clearItem(friend.fusername);
                                                                                                            
                                                                                                            // Same open-chat clean-up as in the block flow:
                                                                                                            // remove the entry, and fall back to ChatActivity
                                                                                                            // when no chats remain.
                                                                                                            if(FriendInfo.FADAPTER != null && FriendInfo.FADAPTER.getCount() > 0) {
                                                                                                                for(int j = 0; j < FriendInfo.FADAPTER.getCount(); j++) {
                                                                                                                    if(friend.fusername.equals(FriendInfo.FADAPTER.getItem(j))) {
                                                                                                                        FriendInfo.FADAPTER.clearItem(friend.fusername, j);
                                                                                                                        
                                                                                                                        if(FriendInfo.FADAPTER.getCount() == 0) {
                                                                                                                            Intent i = new Intent(MessagingGroup.group, ChatActivity.class);
                                                                                                                            View view = MessagingGroup.group.getLocalActivityManager().startActivity("ChatActivity", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
                                                                                                                            MessagingGroup.group.replaceView(view);
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    });
                                                                                                }
                                                                                                
                                                                                                // Copied into a final local so the toast thread can
                                                                                                // read it.
                                                                                                final int lastResId = resId;
                                                                                                
                                                                                                Thread thread = new Thread() {
                                                                                                    public void run() {
                                                                                                        try {
                                                                                                            runOnUiThread(new Runnable() {
                                                                                                                public void run() {
                                                                                                                    LayoutInflater inflater = getLayoutInflater();
                                                                                                                    View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));
                                                                                                                    ImageView image = (ImageView)layout.findViewById(R.id.image);
                                                                                                                    image.setImageResource(R.drawable.info);
                                                                                                                    TextView toastTxt = (TextView)layout.findViewById(R.id.text);
                                                                                                                    toastTxt.setText(getString(lastResId));
                                                                                                                    Toast toast = new Toast(Init.instance);
                                                                                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                                                                                    toast.setView(layout);
                                                                                                                    toast.setDuration(Toast.LENGTH_SHORT);
                                                                                                                    toast.show();
                                                                                                                }
                                                                                                            });
                                                                                                        } catch(Exception e) {}
                                                                                                    }
                                                                                                };
                                                                                                
                                                                                                thread.start();
                                                                                            }
                                                                                        });
                                                                                        
                                                                                        return true;
                                                                                    }
                                                                                    
                                                                                    @Override
                                                                                    protected void onPostExecute(final Boolean run) {}
                                                                                }.executeOnExecutor(Executors.newCachedThreadPool(), new Integer[0]);
                                                                            }
                                                                        });
                                                                    }
                                                                };
                                                                
                                                                thread.start();
                                                            }
                                                        }
                                                    }
                                                })
                                                .setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                });
                                            
                                            // The alert gets a transparent window background and
                                            // restyled buttons. On phones, where
                                            // MultiPurposeTab.tabletSize is false, the message
                                            // width is capped at 250 pixels.
                                            AlertDialog alert = builder.create();
                                            alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
                                            alert.show();
                                            // setMaxWidth takes pixels, and the view is looked up
                                            // by the platform id android.R.id.message after show.
                                            if(!MultiPurposeTab.tabletSize) {
                                                TextView textView = (TextView)alert.findViewById(android.R.id.message);
                                                if(textView  != null) {
                                                    textView.setMaxWidth(250);
                                                }
                                            }
                                            // getButton returns a button only after show, which is
                                            // why the styling comes after alert.show().
                                            Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                                            if(b != null) {
                                                b.setTextColor(Color.WHITE);
                                                b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                                                b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
                                            }
                                            b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                                            if(b != null) {
                                                b.setTextColor(Color.WHITE);
                                                b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                                                b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            break;
            // Uses the username captured on long click; a null or empty name does nothing.
            case CONTEXTMENU_SHOW_PROFILE:
                if(showProfileUsername != null && !showProfileUsername.equals("")) {
                    showProfile(showProfileUsername);
                }
            break;
            // Opens PhotoSharing for the long-clicked friend, passing the username as the
            // fusername extra.
            case CONTEXTMENU_SEND_PHOTO:
                FriendInfo friend = Init.friendAdapter.getItem(lastPosition);
                if(friend != null && friend.fusername != null) {
                    Intent i = new Intent(this, PhotoSharing.class);
                    i.putExtra("fusername", friend.fusername);
                    startActivity(i);
                }
            break;
        }
        
        return true;
    }
    
    // Requests the profile from the server only when ProfileController has no cached copy, then
    // looks again after a fixed 500 ms. If the profile is there by then, all its fields go as
    // extras to the Profile activity; if not, a Hide Animate broadcast and a failure toast follow.
    private void showProfile(final String fusername) {
        Init.threadPool.submit(new Runnable() {
            public void run() {
                new AsyncTask<Integer, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Integer...params) {
                        Init.handler.post(new Runnable() {
                            public void run() {
                                // A cached profile skips the request, but the same 500 ms delay
                                // still applies before the activity opens.
                                if(ProfileController.getProfileInfo(fusername) == null) {
                                    // The username is wrapped in single quotes before it is sent
                                    // with the getProfileList request through
                                    // IMService.httpPostSE.
                                    IMService.httpPostSE.exe(new IMService.HttpPostSerialExecutor.Params(false, 0, IMService.username, null, null, null, null, null, null, "'" + fusername + "'", null, null, false, "getProfileList", true, true, false));
                                }
                                // The lookup happens after a fixed 500 ms delay instead of in a
                                // callback from the request, so a reply arriving after that is not
                                // used by this call.
                                Init.handler.postDelayed(new Runnable() {
                                    public void run() {
                                        ProfileInfo profileInfo = ProfileController.getProfileInfo(fusername);
                                        
                                        if(profileInfo != null) {
                                            // Every ProfileInfo field is copied as a separate
                                            // string extra under its own name.
                                            Intent i = new Intent(FriendList.this, com.talrivan.activity.Profile.class);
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
                                            // Tells Profile which activity opened it.
                                            i.putExtra("activity", FriendList.class.getSimpleName());
                                            Init.showProfileHomePressed = false;
                                            // FLAG_ACTIVITY_CLEAR_TOP is set on a copy of the
                                            // intent built above.
                                            startActivity(new Intent(i).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                        } else {
                                            // Hide Animate is broadcast before the failure toast
                                            // is shown.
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
                        });
                        
                        return true;
                    }
                    
                    @Override
                    protected void onPostExecute(final Boolean run) {}
                }.executeOnExecutor(Executors.newCachedThreadPool(), new Integer[0]);
            }
        });
    }
    
    // Applies a fresh friend list. It stores the list in Init.friendAdapter, then for each open
    // chat in FriendInfo.FADAPTER copies a changed status, a changed non-blank personal message
    // and a newer cached 48 px face from the matching friend. Separately it raises the
    // new-friend-request notification when requests are waiting, and cancels it when the list of
    // requests is empty. NM and notif only gate the second part; the notification itself goes
    // through a freshly fetched NotificationManager.
    public void updateData(final FriendInfo[] friends, final FriendInfo[] unApprovedFriends, final NotificationManager NM, final Notification notif) {
        if(friends != null && Init.friendAdapter != null) {
            // setFriendList also refreshes the unread map, the online count and the disabled-tap
            // map.
            Init.friendAdapter.setFriendList(friends);
            if(FriendInfo.FADAPTER != null && FriendInfo.FADAPTER.getCount() > 0) {
                // Nested loop over open chats and friends, so the work is their product. Example:
                // 3 open chats and 50 friends give 150 comparisons per update.
                for(int j = 0; j < FriendInfo.FADAPTER.getCount(); j++) {
                    for(int k = 0; k < Init.friendAdapter.getCount(); k++) {
                        final FriendInfo friend = Init.friendAdapter.getItem(k);
                        // A status change updates the chat entry and asks Messaging to redraw its
                        // online icon.
                        if(friend != null && friend.fusername != null && friend.fuserstatus != null && FriendInfo.FADAPTER.getItem(j) != null && FriendInfo.FADAPTER.getItem(j).equals(friend.fusername) && !FriendInfo.FADAPTER.getOnlineStatusData(friend.fusername).equals(friend.fuserstatus)) {
                            Log.d(TAG, "FriendList | FriendInfo.FADAPTER.updateOnlineStatusData[" + friend.fusername + ", " + friend.fuserstatus + "]");
                            FriendInfo.FADAPTER.updateOnlineStatusData(friend.fusername, friend.fuserstatus);
                            Messaging.setOnlineIcon();
                        }
                        
                        String currFusersign = friend.fusersign;
                        
                        // Only non-empty, non-whitespace messages are copied, so the chat entry
                        // keeps its previous text when a friend's message becomes blank.
                        if(
                            friend != null &&
                            friend.fusername != null &&
                            currFusersign != null &&
                            !currFusersign.equals("") &&
                                (currFusersign.trim().length() > 0) &&
                            FriendInfo.FADAPTER.getItem(j) != null &&
                            FriendInfo.FADAPTER.getItem(j).equals(friend.fusername) &&
                                (FriendInfo.FADAPTER.getUsersign(friend.fusername) == null || !FriendInfo.FADAPTER.getUsersign(friend.fusername).equals(friend.fusersign))
                        ) {
                            Log.d(TAG, "FriendList | FriendInfo.FADAPTER.updateUsersign[" + friend.fusername + ", " + friend.fusersign + "]");
                            FriendInfo.FADAPTER.updateUsersign(friend.fusername, friend.fusersign);
                        }
                        
                        // Faces are taken from the bitmap cache only when Init.mFuserfaceIconHs
                        // has no entry for the friend. The cache key is fuserface_ followed by the
                        // name and _48.
                        if(Init.mFuserfaceIconHs.get(friend.fusername) == null) {
                            Bitmap bm = null;
                            
                            if(Init.bitmapCache.isBitmapExist("fuserface_" + friend.fusername + "_48")) {
                                bm = Init.bitmapCache.getBitmap("fuserface_" + friend.fusername + "_48", 0, 0);
                            }
                            
                            // Bitmap.equals is object identity, so any different, non-recycled
                            // Bitmap instance counts as new and replaces the chat entry's face.
                            if(
                                 friend != null &&
                                 friend.fusername != null &&
                                 FriendInfo.FADAPTER.getItem(j) != null &&
                                 FriendInfo.FADAPTER.getItem(j).equals(friend.fusername) &&
                                 bm != null &&
                                 !bm.isRecycled() &&
                                 (FriendInfo.FADAPTER.getFuserfaceIcon(j) == null || (FriendInfo.FADAPTER.getFuserfaceIcon(j) != null && !FriendInfo.FADAPTER.getFuserfaceIcon(j).equals(bm)))
                            ) {
                                Log.d(TAG, "FriendList | FriendInfo.FADAPTER.updateFuserfaceIcon[" + friend.fusername + "]");
                                // The face is updated by the open-chat index j together with the
                                // username.
                                FriendInfo.FADAPTER.updateFuserfaceIcon(j, bm, friend.fusername);
                                
                                if(friend.fuserface != null) {
                                    FriendInfo.FADAPTER.updateFuserface(j, friend.fuserface);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // The notification part needs both arguments non-null and a non-null unapproved array.
        if(NM != null && notif != null) {
            // null skips this part entirely, while an empty array cancels any earlier
            // notification.
            if(unApprovedFriends != null) {
                if(unApprovedFriends.length > 0) {
                    // The alert fires when no unapproved-friends adapter exists yet, or when
                    // NewFriendAlertUtil.alert accepts that adapter's count, and only while
                    // Init.alerted is false. After posting, Init.alerted becomes true, so later
                    // updates do not alert again.
                    if(
                        (
                            (Init.unApprovedFriendListAdapter == null) ||
                            ((Init.unApprovedFriendListAdapter != null) && (NewFriendAlertUtil.alert(Init.unApprovedFriendListAdapter.getCount())))
                        )
                        && !Init.alerted
                    ) {
                        // In both branches vibration runs unless the per-user silentMode_
                        // preference holds the string true; Boolean.valueOf ignores case.
                        if(Init.screenOff) {
                            if(!Boolean.valueOf(IMService.settings.getString("silentMode_" + IMService.usernameOrEmail, "false"))) {
                                Init.vibrateHelperSE.exe(new Init.VibrateHelperSerialExecutor.Params(-1, "vibrate"));
                            }
                        } else {
                            if(!Boolean.valueOf(IMService.settings.getString("silentMode_" + IMService.usernameOrEmail, "false"))) {
                                Init.vibrateHelperSE.exe(new Init.VibrateHelperSerialExecutor.Params(-1, "vibrate"));
                            }
                        }
                        
                        try {
                            String msg = Init.instance.getString(R.string.new_friend_request_text);
                            // In IMService.isMeditation mode the notification shows only its
                            // title.
                            if(IMService.isMeditation) {
                                msg = "";
                            }
                            NotificationCompat.Builder n	= new NotificationCompat.Builder(getApplicationContext())
                                .setSmallIcon(R.drawable.onlinenewmsg)
                                .setContentTitle(getText(R.string.new_friend_request_exist))
                                .setContentText(msg);
                            // The notification is posted through a freshly fetched
                            // NotificationManager rather than the NM argument.
                            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            Intent i = new Intent(this, UnApprovedFriendList.class);
                            // NEW_TASK is required for an activity launched from a notification,
                            // and REORDER_TO_FRONT reuses an existing UnApprovedFriendList instead
                            // of stacking another.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            PendingIntent it = PendingIntent.getActivity(getApplicationContext(), 0 , i, 0);
                            n.setContentIntent(it);
                            Notification notification = n.build();
                            // AUTO_CANCEL removes the notification when tapped. INSISTENT repeats
                            // its sound until the notification is cancelled or the notification
                            // window is opened.
                            notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
                            // The string resource id doubles as the notification id, so the cancel
                            // below removes this same notification.
                            nm.notify(R.string.new_friend_request_exist, notification);
                        } catch(Exception e) {}
                        
                        // Set even if building the notification threw, since the catch above
                        // swallows the error.
                        Init.alerted = true;
                    }
                } else {
                    // Cancels by the same id when no requests are pending.
                    NM.cancel(R.string.new_friend_request_exist);
                }
            }
        }
    }
    
    // A tap opens the chat, except that a user whose IMService.userpower is the string 3 gets a
    // chat-blocked toast for every friend but admin. Exceptions from openMessaging are dropped
    // here.
    @Override
    protected void onListItemClick(final ListView l, final View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Gives the tapped row its highlight through BackgroundSelector.
        BackgroundSelector.changeColor(v, Init.handler, this);
        FriendInfo friend = Init.friendAdapter.getItem(position);
        
        // The admin row is exempt, so such users can still reach admin.
        if(friend.fusername != null && !friend.fusername.equals("admin") && IMService.userpower != null && IMService.userpower.equals("3")) {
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
        } else {
            try {
                openMessaging(friend);
            } catch(Exception e) {}
        }
    }
    
	// Gate: the friend needs a username, a status and a block flag, the status must not be 8 and
	// fisblocked must not be 1; any other case shows the unblock-first toast. The admin row never
	// opens a chat here. If its personal message contains plugin, a store page opens; otherwise a
	// status above 5 shows an offline toast and may schedule a rating prompt, and an admin at
	// status 5 or below gets no action. For other friends, unread state is cleared, MessagingList
	// opens in the messaging tab and Messaging opens as a new task.
	private void openMessaging(final FriendInfo friend) {
		// Integer.valueOf parses the numeric strings, so a non-numeric status or block flag throws
		// NumberFormatException. onListItemClick catches it; the help menu path does not.
		if(friend.fusername != null && friend.fuserstatus != null && friend.fisblocked != null && Integer.valueOf(friend.fuserstatus).intValue() != 8 && Integer.valueOf(friend.fisblocked).intValue() != 1) {
		    // Admin is recognised by the exact username admin.
		    if(friend.fusername.equals("admin")) {
                if(
                    (friend.fusersign != null) &&
                    (friend.fusersign.toLowerCase(Locale.ENGLISH).contains("plugin"))
                ) {
                    boolean error = false;
                    
                    try {
                        // When IMService.isAmazon is set, a web page from a string resource opens
                        // and the method returns. Any failure there also returns, without trying
                        // the market link.
                        if(IMService.isAmazon) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.amazon_droidmsgsip_url)));
                            startActivity(i);
                            return;
                        }
                    } catch(Exception e1) {
                        return;
                    }
                    
                    // A market details link; if no app can handle it, the error flag triggers the
                    // web fallback below.
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.droidmsgsip"));
                        startActivity(i);
                    } catch(Exception e1) {
                        error = true;
                    }
                    
                    // Web fallback built from the droidmsgsip_url string resource; a failure here
                    // is ignored.
                    if(error)	{
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("http://" + getString(R.string.droidmsgsip_url)));
                            startActivity(i);
                        } catch(Exception e1) {}
                    }
                } else if(Integer.valueOf(friend.fuserstatus).intValue() > 5) {
                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));
                    ImageView image = (ImageView)layout.findViewById(R.id.image);
                    image.setImageResource(R.drawable.info);
                    TextView toastTxt = (TextView)layout.findViewById(R.id.text);
                    // The toast text differs in IMService.isMeditation mode.
                    if(!IMService.isMeditation) {
                        toastTxt.setText(getString(R.string.admin_is_offline));
                    } else {
                        toastTxt.setText(getString(R.string.meditation_admin_is_offline));
                    }
                    final Toast toast = new Toast(Init.instance);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.setView(layout);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.show();
                    
                    // The rating prompt is scheduled only once at a time, and only when admin's
                    // message contains rating in any case.
                    if(
                        !askRated &&
                        friend.fusersign != null &&
                        friend.fusersign.toLowerCase(Locale.ENGLISH).contains("rating")
                    ) {
                        askRated = true;

                        // Two seconds later the offline toast is cancelled and replaced by the
                        // rating dialog.
                        Init.handler.postDelayed(new Runnable() {
                            public void run() {
                                if(toast != null) {
                                    toast.cancel();
                                }
                                
                                String msg = getString(R.string.help_us_rate_it) + " " + getString(R.string.thank_you);
                                final AlertDialog.Builder builder = new AlertDialog.Builder(FriendList.this, R.style.Theme_Sherlock_Dialog)
                                    .setMessage(msg)
                                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            try {
                                                // Outside IMService.isAmazon mode, a market link is
                                                // tried on API level 8 and up, with the app id
                                                // chosen by IMService.isMeditation. Below level 8,
                                                // or when the market link fails, the review_url web
                                                // page opens. In IMService.isAmazon mode only the
                                                // amazon_free_url page is tried.
                                                if(!IMService.isAmazon) {
                                                    boolean error = false;
                                                    
                                                    // On levels below 8 the market link is never
                                                    // attempted; the error flag is set directly.
                                                    if(Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= 8) {
                                                        if(!IMService.isMeditation) {
                                                            try {
                                                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talrivan"));
                                                                startActivity(i);
                                                            } catch(Exception e) {
                                                                error = true;
                                                            }
                                                        } else {
                                                            try {
                                                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.breath2meditate"));
                                                                startActivity(i);
                                                            } catch(Exception e) {
                                                                error = true;
                                                            }
                                                        }
                                                    } else {
                                                        error = true;
                                                    }
                                                    
                                                    // Reached after a failed market start or on an old
                                                    // platform level.
                                                    if(error) {
                                                        try {
                                                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.review_url)));
                                                            startActivity(i);
                                                        } catch(Exception e) {}
                                                    }
                                                } else {
                                                    try {
                                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.amazon_free_url)));
                                                        startActivity(i);
                                                    } catch(Exception e) {
                                                        
                                                    }
                                                }
                                            } finally {
                                                // finally clears askRated whichever link path ran,
                                                // so a later offline tap can prompt again.
                                                askRated = false;
                                            }
                                        }
                                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Cancel also clears the guard, allowing a later
                                            // prompt.
                                            askRated = false;
                                            dialog.cancel();
                                        }
                                    });
                                
                                AlertDialog alert = builder.create();
                                alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
                                alert.show();
                                if(!MultiPurposeTab.tabletSize) {
                                    TextView textView = (TextView)alert.findViewById(android.R.id.message);
                                    textView.setPadding(5, 0, 5, 0);
                                }
                                Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                                
                                if(b != null) {
                                    b.setTextColor(Color.WHITE);
                                    b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                                    b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
                                }
                                
                                b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                                
                                if(b != null) {
                                    b.setTextColor(Color.WHITE);
                                    b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                                    b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
                                }
                            }
                        },2000);
                    }
                }
		    } else {
		        // Rows flagged in Init.disableItemClickHM after a delete request ignore taps until
		        // setFriendList clears the map.
		        boolean click = true;
		        
		        // A missing key or a false value leaves the tap enabled.
		        if(Init.disableItemClickHM != null && !Init.disableItemClickHM.isEmpty() && Init.disableItemClickHM.containsKey(friend.fusername) && Init.disableItemClickHM.get(friend.fusername).booleanValue()) {
		            click = false;
		        }
		        
		        if(click) {
		            // Must be read before clearNewMsgIcon overwrites the entry with blank. It
		            // decides below whether the unread count is lowered.
		            boolean hadNewMsg = Init.friendAdapter.getNewMsgIcon(friend.fusername) == R.drawable.onlinenewmsg;
		            // Also calls notifyDataSetChanged, so the unread icon disappears from the row.
		            Init.friendAdapter.clearNewMsgIcon(friend.fusername);
		            
		            try {
		                // Switches Init.tabHost to tab index 2; any failure is ignored.
		                Init.tabHost.setCurrentTab(2);
		            } catch(Exception e) {}
		            
		            // MessagingList goes into the tab group; the friend's name and face are passed
		            // as extras.
		            final Intent i = new Intent(this, MessagingList.class);
		            i.putExtra("fusername", friend.fusername);
		            i.putExtra("fuserface", friend.fuserface);
		            // Adds the friend to FADAPTER only if not already there, so opening the same
		            // chat twice keeps one entry. A new entry gets the cached face bitmap and a
		            // blank icon.
		            boolean found = false;
		            
		            if(FriendInfo.FADAPTER != null && FriendInfo.FADAPTER.getCount() > 0) {
		                for(int j = 0; j < FriendInfo.FADAPTER.getCount(); j++) {
		                    if(FriendInfo.FADAPTER.getItem(j) != null && FriendInfo.FADAPTER.getItem(j).equals(friend.fusername)) {
		                        found = true;
		                        break;
		                    }
		                }
		            }
		            
		            // When FADAPTER is null, nothing is added and the chat still opens.
		            if(FriendInfo.FADAPTER != null && !found) {
		                FriendInfo.FADAPTER.addItem(friend.fusername, friend.fusersign, friend.fuserstatus, FriendInfo.FADAPTER.getFuserfaceIconBitmap(friend.fusername), friend.fuserface, friend.fusergender, R.drawable.blank);
		            }
		            
		            try {
		                // The tab content is replaced through MessagingGroup's
		                // LocalActivityManager under the id MessagingListActivity.
		                View view = MessagingGroup.group.getLocalActivityManager().startActivity("MessagingListActivity", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		                MessagingGroup.group.replaceView(view);
		            } catch(Exception e) {}
		            
		            // Messaging is started through Init.instance with NEW_TASK and CLEAR_TOP.
		            // showhistory is passed as the string true.
		            final Intent msgIntent = new Intent(Init.instance, Messaging.class);
		            msgIntent.putExtra("fusername", friend.fusername);
		            msgIntent.putExtra("fusersign", friend.fusersign);
		            msgIntent.putExtra("fuserface", friend.fuserface);
		            msgIntent.putExtra("showhistory", String.valueOf(true));
		            msgIntent.putExtra("fuserstatus", friend.fuserstatus);
		            msgIntent.putExtra("fusergender", friend.fusergender);
		            
		            try {
		                Init.instance.startActivity(new Intent(msgIntent).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP));
		            } catch(Exception e) {}
		            
		            // The unread count drops only when this row had actually been unread, which
		            // keeps it from going out of step.
		            if(hadNewMsg) {
		                updateFirstNewMsgData(friend.fusername, true, false);
		            }
		            // Also clears this friend's unread state in ChatCustomAdapter.
		            ChatCustomAdapter.updateNewMsgData(friend.fusername, true, false, 0);
		        }
		    }
		} else {
		    // Shown for a blocked friend, a missing field, or status 8.
		    LayoutInflater inflater = getLayoutInflater();
		    View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));
		    ImageView image = (ImageView)layout.findViewById(R.id.image);
		    image.setImageResource(R.drawable.info);
		    TextView toastTxt = (TextView)layout.findViewById(R.id.text);
		    toastTxt.setText(getString(R.string.unblock_friend_first));
		    Toast toast = new Toast(Init.instance);
		    toast.setGravity(Gravity.CENTER, 0, 0);
		    toast.setView(layout);
		    toast.setDuration(Toast.LENGTH_SHORT);
		    toast.show();
		}
	}
    
    // Adds six items in group 1 with orders 0 to 5. The result of super is returned unchanged.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // super is called first so platform items stay in the menu.
        boolean result = super.onCreateOptionsMenu(menu);
        
        menu.add(1, SEARCH_USERNAME_ID, 0, R.string.search_username).setIcon(R.drawable.ic_menu_search);
        menu.add(1, EDIT_PROFILE, 1, R.string.edit_profile).setIcon(R.drawable.ic_menu_contact_info);
        menu.add(1, ONLINE_STATUS_APP_ID, 2, R.string.change_online_status).setIcon(R.drawable.ic_menu_online_status);
        menu.add(1, APPROVE_FRIEND_APP_ID, 3, R.string.friend_approval).setIcon(R.drawable.ic_menu_approve_friend);
        menu.add(1, PREFERENCES_APP_ID, 4, R.string.preferences).setIcon(R.drawable.ic_menu_preferences);
        menu.add(1, FAVORITES, 5, R.string.favorites).setIcon(R.drawable.ic_menu_favorite);
        
        return result;
    }
    
    // Goes through Init.handler and a new thread and back to the UI thread before starting
    // Favorites, so the start always happens on the UI thread. FLAG_ACTIVITY_BROUGHT_TO_FRONT is
    // set on the intent.
    private void openFavorite() {
        Init.handler.post(new Runnable() {
            public void run() {
                Thread thread = new Thread() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Intent i = new Intent(Init.instance, Favorites.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                startActivity(i);
                            }
                        });
                    }
                };
                
                thread.start();
            }
        });
    }
    
    // Opens UploadPhotos directly on the calling thread.
    private void openEditProfile() {
        Intent i = new Intent(Init.instance, UploadPhotos.class);
        startActivity(i);
    }
    
    // Handles the options items. Every known id returns true after scheduling its work, and
    // unknown ids go to super.
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch(item.getItemId()) {
            case SEARCH_USERNAME_ID:
                // A new search dialog is built each time. Its content is set inside the posted
                // runnable, after requestWindowFeature, as Dialog requires.
                searchUsernameDG = new Dialog(this);
                searchUsernameDG.setCanceledOnTouchOutside(true);
                
                Init.handler.post(new Runnable() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // The feature must be requested before setContentView; the icon
                                // drawable can only be set after it.
                                searchUsernameDG.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                                searchUsernameDG.setContentView(R.layout.search_username);
                                searchUsernameDG.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_menu_search);
                                searchUsernameDG.setTitle(R.string.search_username);
                                searchUsernameDG.setCancelable(true);
                                
                                Button okBtn = (Button)searchUsernameDG.findViewById(R.id.search_username_ok_button);
                                final EditText editText = (EditText)searchUsernameDG.findViewById(R.id.search_username);
                                // A final alias of the dialog for the button listeners.
                                final Dialog d = searchUsernameDG;
                                
                                okBtn.setOnClickListener(new OnClickListener() {
                                    public void onClick(View v) {
                                        // Searching for your own username gives an error toast and
                                        // leaves the dialog open.
                                        if(IMService.username != null && IMService.username.equals(editText.getText().toString())) {
                                            LayoutInflater inflater = getLayoutInflater();
                                            View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));
                                            ImageView image = (ImageView)layout.findViewById(R.id.image);
                                            image.setImageResource(R.drawable.info);
                                            TextView toastTxt = (TextView)layout.findViewById(R.id.text);
                                            toastTxt.setText(getString(R.string.search_username_error));
                                            Toast toast = new Toast(Init.instance);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.setView(layout);
                                            toast.setDuration(Toast.LENGTH_SHORT);
                                            toast.show();
                                        } else {
                                            // Exact lookup through FriendController.getFriendInfo.
                                            // A hit opens Messaging directly, skipping the tab
                                            // switch and the MessagingList step that openMessaging
                                            // performs, clears unread state the same way and
                                            // closes the dialog. A miss shows a not-found toast
                                            // and leaves the dialog open.
                                            final FriendInfo friend = FriendController.getFriendInfo(editText.getText().toString());
                                            
                                            if(friend != null) {
                                                // Read before the icon is cleared, as in
                                                // openMessaging, so the unread count is lowered only
                                                // for a row that had been unread.
                                                boolean hadNewMsg = Init.friendAdapter.getNewMsgIcon(friend.fusername) == R.drawable.onlinenewmsg;
                                                Init.friendAdapter.clearNewMsgIcon(friend.fusername);
                                                
                                                final Intent msgIntent = new Intent(Init.instance, Messaging.class);
                                                msgIntent.putExtra("fusername", friend.fusername);
                                                msgIntent.putExtra("fusersign", friend.fusersign);
                                                msgIntent.putExtra("fuserface", friend.fuserface);
                                                msgIntent.putExtra("showhistory", String.valueOf(true));
                                                msgIntent.putExtra("fuserstatus", friend.fuserstatus);
                                                msgIntent.putExtra("fusergender", friend.fusergender);
                                                
                                                try {
                                                    Init.instance.startActivity(new Intent(msgIntent).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                                } catch(Exception e) {}
                                                
                                                if(hadNewMsg) {
                                                    FriendList.updateFirstNewMsgData(friend.fusername, true, false);
                                                }
                                                ChatCustomAdapter.updateNewMsgData(friend.fusername, true, false, 0);
                                                
                                                try {
                                                    // The dialog is dismissed last, after the chat has
                                                    // started.
                                                    d.dismiss();
                                                } catch(Exception e) {}
                                            } else {
                                                LayoutInflater inflater = getLayoutInflater();
                                                View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));
                                                ImageView image = (ImageView)layout.findViewById(R.id.image);
                                                image.setImageResource(R.drawable.info);
                                                TextView toastTxt = (TextView)layout.findViewById(R.id.text);
                                                toastTxt.setText(getString(R.string.search_username_not_found));
                                                Toast toast = new Toast(Init.instance);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.setView(layout);
                                                toast.setDuration(Toast.LENGTH_SHORT);
                                                toast.show();
                                            }
                                        }
                                    }
                                });
                                
                                Button cancelBtn = (Button)searchUsernameDG.findViewById(R.id.search_username_cancel_button);
                                
                                cancelBtn.setOnClickListener(new OnClickListener() {
                                    public void onClick(View v) {
                                        try {
                                            d.dismiss();
                                        } catch(Exception e) {}
                                    }
                                });
                                
                                // Showing is posted once more, so it runs after the content and
                                // listeners above are in place.
                                Init.handler.post(new Runnable() {
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                searchUsernameDG.show();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            break;
            // Builds the status dialog on first use and then shows it.
            case ONLINE_STATUS_APP_ID:
                openOnlineStatus();
            break;
            // Preferences and friend approval use the same handler, thread and UI-thread route as
            // openFavorite.
            case PREFERENCES_APP_ID:
                Init.handler.post(new Runnable() {
                    public void run() {
                        Thread thread = new Thread() {
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Intent i = new Intent(Init.instance, Preferences.class);
                                        startActivity(i);
                                    }
                                });
                            }
                        };
                        
                        thread.start();
                    }
                });
            break;
            // NEW_TASK with REORDER_TO_FRONT reuses an existing UnApprovedFriendList, as the
            // notification intent does.
            case APPROVE_FRIEND_APP_ID:
                Init.handler.post(new Runnable() {
                    public void run() {
                        Thread thread = new Thread() {
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Intent i = new Intent(Init.instance, UnApprovedFriendList.class);
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        startActivity(i);
                                    }
                                });
                            }
                        };
                        
                        thread.start();
                    }
                });
            break;
            case EDIT_PROFILE:
            	openEditProfile();
	        break;
            case FAVORITES:
            	openFavorite();
            break;
            default:
                return super.onMenuItemSelected(featureId, item);
        }
        
        return true;
    }
    
    // Wires the dialog on first use, then shows it on the UI thread. If showFriendList has not yet
    // created onlineStatusDG, nothing is shown.
    public void openOnlineStatus() {
        if(!initOnlineStatusRunned) {
            initOnlineStatus();
            initOnlineStatusRunned = true;
        }
        
        // initOnlineStatus only posts its work, so this show is posted too and runs after that
        // setup.
        if(onlineStatusDG != null) {
            Init.handler.post(new Runnable() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onlineStatusDG.show();
                        }
                    });
                }
            });
        }
    }
    
    // Fills onlineStatusDG once: icon and title, the stored message, the Facebook and Twitter
    // checkboxes bound to Init.settings, the edit-profile and privacy links, the picture picker,
    // the username, the status spinner and the OK and Cancel handlers. All of it runs in a
    // runnable posted through Init.handler and runOnUiThread, so callers return before the widgets
    // are set up. The outer try covers only the posting.
    public void initOnlineStatus() {
        try {
            Init.handler.post(new Runnable() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Clears any earlier camera flag so an old picture is not uploaded
                            // with the next status.
                            imageViewChange = false;
                            onlineStatusDG.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, Init.currentOnlineResId);
                            onlineStatusDG.setTitle(R.string.change_online_status);
                            onlineStatusDG.setCancelable(true);
                            String pMsgEditTxtTmp = "";
                            
                            // The stored message is read from the usersign_ preference for the
                            // current user; without a service it stays empty.
                            if(Init.imService != null) {
                                pMsgEditTxtTmp = IMService.settings.getString("usersign_" + IMService.usernameOrEmail, "");
                            }
                            
                            pMsgEditText = (EditText)onlineStatusDG.findViewById(R.id.custom_msg);
                            pMsgEditText.setText(pMsgEditTxtTmp);
                            CheckBox postToFB = (CheckBox)onlineStatusDG.findViewById(R.id.postToFB);
                            
                            // A checkbox is shown only on API level 10 and up, outside
                            // IMService.isMeditation mode, and only when adapter exists; it starts
                            // checked unless the stored value says otherwise.
                            if(Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= 10) {
                                if(IMService.isMeditation) {
                                    postToFB.setVisibility(View.GONE);
                                } else {
                                    if(adapter != null) {
                                        // The postToFB and postToTwitter keys are shared app-wide
                                        // in Init.settings, not stored per user.
                                        boolean value = Init.settings.getBoolean("postToFB", true);
                                        postToFB.setChecked(value);
                                        postToFB.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                // Each toggle is committed at once, so the OK
                                                // handler reads the current choice.
                                                Init.editor.putBoolean("postToFB", isChecked);
                                                Init.editor.commit();
                                            }
                                        });
                                    } else {
                                        postToFB.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                postToFB.setVisibility(View.GONE);
                            }
                            
                            // Same visibility rules as the Facebook checkbox.
                            CheckBox postToTwitter = (CheckBox)onlineStatusDG.findViewById(R.id.postToTwitter);
                            
                            if(Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= 10) {
                                if(IMService.isMeditation) {
                                    postToTwitter.setVisibility(View.GONE);
                                } else {
                                    if(adapter != null) {
                                        boolean value = Init.settings.getBoolean("postToTwitter", true);
                                        postToTwitter.setChecked(value);
                                        postToTwitter.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                Init.editor.putBoolean("postToTwitter", isChecked);
                                                Init.editor.commit();
                                            }
                                        });
                                    } else {
                                        postToTwitter.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                postToTwitter.setVisibility(View.GONE);
                            }
                            
                            // The link look comes from adding the underline flag to the existing
                            // paint flags.
                            editProfile = (TextView)onlineStatusDG.findViewById(R.id.editProfile);
                            editProfile.setPaintFlags(editProfile.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                            // Acts only on ACTION_UP, so a touch opens UploadPhotos once.
                            // Returning false leaves the event unconsumed.
                            editProfile.setOnTouchListener(new OnTouchListener() {
                                public boolean onTouch(View v, MotionEvent event) {
                                    if(event.getAction() != MotionEvent.ACTION_UP) {
                                        return false;
                                    }
                                    Intent i = new Intent(FriendList.this, UploadPhotos.class);
                                    startActivity(i);
                                    return false;
                                }
                            });

                            // The privacy link may be absent from the layout, hence the null
                            // check; REORDER_TO_FRONT reuses an existing CallPrivacy.
                            editPrivacy = (TextView)onlineStatusDG.findViewById(R.id.editPrivacy);
                            if(editPrivacy != null) {
                                editPrivacy.setPaintFlags(editPrivacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                editPrivacy.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent i = new Intent(FriendList.this, CallPrivacy.class);
                                        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        startActivity(i);
                                    }
                                });
                            }
                            
                            // The current own picture, when known, replaces the default and is
                            // stretched with FIT_XY.
                            if(imageView != null) {
                                if(Init.usrCurrImageBitmap != null) {
                                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                    imageView.setImageBitmap(Init.usrCurrImageBitmap);
                                }
                                // Picks a picture source: the gallery activity when an SD card is
                                // present, otherwise the camera, otherwise a toast saying no image
                                // can be imported.
                                imageView.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        switch(view.getId()) {
                                            case R.id.dp:
                                                // UserfaceGallery receives this class's simple name
                                                // as the class extra.
                                                if(ImageHelper.isSdPresent()) {
                                                    Intent i = new Intent(FriendList.this, UserfaceGallery.class);
                                                    i.putExtra("class", FriendList.class.getSimpleName());
                                                    startActivity(i);
                                                } else {
                                                    if(ImageHelper.isCameraPresent()) {
                                                        // Rotation is locked to the current orientation
                                                        // before the camera opens, and the result arrives in
                                                        // onActivityResult under CAMERA_PIC_REQUEST.
                                                        lockScreenRotation();
                                                        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                        startActivityForResult(i, CAMERA_PIC_REQUEST);
                                                    } else {
                                                        LayoutInflater inflater = getLayoutInflater();
                                                        View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));
                                                        ImageView image = (ImageView)layout.findViewById(R.id.image);
                                                        image.setImageResource(R.drawable.info);
                                                        TextView toastTxt = (TextView)layout.findViewById(R.id.text);
                                                        toastTxt.setText(getString(R.string.no_image_can_be_import));
                                                        Toast toast = new Toast(Init.instance);
                                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                                        toast.setView(layout);
                                                        toast.setDuration(Toast.LENGTH_SHORT);
                                                        toast.show();
                                                    }
                                                }
                                            break;
                                        }
                                    }
                                });
                            }
                            
                            // When the username is null, the label keeps its layout text.
                            if(IMService.username != null) {
                                pUsernameText = (TextView)onlineStatusDG.findViewById(R.id.username);
                                pUsernameText.setText(IMService.username);
                            }
                            // The watcher is attached after the first setText, and the message is
                            // set again just below with the watcher active.
                            pMsgEditText.addTextChangedListener(pTextEditorWatcher);
                            pMsgEditTxtTmp = "";
                            
                            if(Init.imService != null) {
                                pMsgEditTxtTmp = IMService.settings.getString("usersign_" + IMService.usernameOrEmail, "");
                            }
                            pMsgEditText.setText(pMsgEditTxtTmp);
                            Spinner statusSpinner = (Spinner)onlineStatusDG.findViewById(R.id.online_status);
                            // Spinner entries come from R.array.onlinestatus_array. The selected
                            // position is used directly as the status number sent to the server
                            // and stored.
                            ArrayAdapter<CharSequence> stateAdapter = ArrayAdapter.createFromResource(Init.instance, R.array.onlinestatus_array, R.layout.spinner_text_grey);
                            stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            statusSpinner.setAdapter(stateAdapter);
                            
                            // Re-reads the stored status so the spinner reflects the latest saved
                            // value each time the dialog is built.
                            int statusPost = 0;
                            if(Init.imService != null) {
                                statusPost = IMService.settings.getInt("onlinestatus_" + IMService.usernameOrEmail, 0);
                            }
                            onlineStatus = statusPost;
                            int count = statusSpinner.getCount();
                            // The stored index is selected only when the spinner has that many
                            // entries. Example: with 8 entries a stored 7 is selected, while a
                            // stored 9 leaves the default first entry.
                            if(count > 0 && statusPost < count) {
                                statusSpinner.setSelection(statusPost, true);
                            }
                            
                            // Passes the stored status to Init so the current status icon follows
                            // it.
                            Init.changeCurrentOnlineResIdStatus(statusPost);
                            // Only records the choice; nothing is sent until OK is pressed.
                            statusSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    onlineStatus = position;
                                }
                                
                                public void onNothingSelected(AdapterView<?> arg0) {}
                            });
                            
                            Button okBtn = (Button)onlineStatusDG.findViewById(R.id.online_status_ok_button);
                            // OK first dismisses the dialog. When offline, the not-connected
                            // dialog appears, and its OK reopens this one. When online, after a 10
                            // ms delay the update runs in an AsyncTask, sending the message, the
                            // status and any new picture through updateOnlineStatus.
                            okBtn.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    canceled = false;
                                    
                                    try {
                                        onlineStatusDG.dismiss();
                                    } catch(Exception e) {}
                                    
                                    // The network check happens after dismissal, so an offline
                                    // attempt is recovered through the not-connected dialog's OK
                                    // button.
                                    if(!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE)) {
                                        showDialog(ONLINE_STATUS_NOT_CONNECTED_TO_NETWORK);
                                    } else {
                                        if(Init.imService != null) {
                                            // The delay lets the dismissal finish before the
                                            // background work starts.
                                            Init.handler.postDelayed(new Runnable() {
                                                public void run() {
                                                    Init.threadPool.submit(new Runnable() {
                                                        public void run() {
                                                            new AsyncTask<Integer, Void, Boolean>() {
                                                                @Override
                                                                protected void onPreExecute() {}

                                                                @Override
                                                                protected Boolean doInBackground(Integer...params) {
                                                                    try {
                                                                        // canceled is cleared at the start of this click
                                                                        // handler, so the update proceeds unless something
                                                                        // sets it again in between.
                                                                        if(!canceled) {
                                                                            // An empty field sends an empty message.
                                                                            String pMessage = "";
                                                                            
                                                                            if(pMsgEditText.length() > 0 && pMsgEditText.length() > 0) {
                                                                                pMessage = pMsgEditText.getText().toString();
                                                                            }
                                                                            
                                                                            // Reset first, so a picture from an earlier update
                                                                            // is not sent again.
                                                                            bitmap = null;
                                                                            if(imageViewChange && bitmapToUpload != null) {
                                                                                bitmap = bitmapToUpload;
                                                                            }
                                                                            // This call runs directly on the AsyncTask worker
                                                                            // thread, unlike the block and delete flows, which
                                                                            // post their server calls to Init.handler.
                                                                            if(Init.imService.updateOnlineStatus(IMService.username, onlineStatus, pMessage, bitmap)) {
                                                                                final String pMsg = pMessage;
                                                                                
                                                                                runOnUiThread(new Runnable() {
                                                                                    public void run() {
                                                                                        //Update SIP Silent Mode
                                                                                        updateSIPToSilent();
                                                                                        // Starts the sharing chain only for a non-empty
                                                                                        // message: Facebook is authorized when its box is
                                                                                        // checked, otherwise Twitter when its box is
                                                                                        // checked. The matching retry counter is reset
                                                                                        // first.
                                                                                        if(pMsg != null && !pMsg.equals("")) {
                                                                                            if(Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= 10) {
                                                                                                if(!IMService.isMeditation) {
                                                                                                    // The chain continues in
                                                                                                    // ResponseListener.onComplete, which posts, and then
                                                                                                    // in MessageListener, which may go on to Twitter.
                                                                                                    if(Init.settings.getBoolean("postToFB", true)) {
                                                                                                        postMsgToFBFailedCount = 0;
                                                                                                        adapter.authorize(FriendList.this, Provider.FACEBOOK);
                                                                                                    } else if(Init.settings.getBoolean("postToTwitter", true)) {
                                                                                                        postMsgToTwitterFailedCount = 0;
                                                                                                        adapter.authorize(FriendList.this, Provider.TWITTER);
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                        
                                                                                        try {
                                                                                            // Stores the message and status per user in
                                                                                            // IMService.editor and commits them before the icon
                                                                                            // and notification are refreshed.
                                                                                            IMService.editor.putString("usersign_" + IMService.usernameOrEmail, pMsg);
                                                                                            IMService.editor.putInt("onlinestatus_" + IMService.usernameOrEmail, onlineStatus);
                                                                                            IMService.editor.commit();
                                                                                            Init.changeCurrentOnlineResIdStatus(onlineStatus);
                                                                                            boolean skip = false;
                                                                                            
                                                                                            // A stored status of exactly 7 skips
                                                                                            // Init.updateNotificationManager; every other value
                                                                                            // refreshes it.
                                                                                            if(IMService.settings != null && IMService.settings.getInt("onlinestatus_" + IMService.usernameOrEmail, 0) == 7) {
                                                                                                skip = true;
                                                                                            }
                                                                                            
                                                                                            if(!skip) {
                                                                                                Init.updateNotificationManager(Init.instance, Init.currentOnlineStatus);
                                                                                            }
                                                                                        } finally {
                                                                                            // The finally part runs even if saving the
                                                                                            // preferences throws. A new picture becomes the
                                                                                            // rounded 48 px Init.usrCurrImageBitmap,
                                                                                            // MultiPurposeTab and MemberList show it, and the
                                                                                            // own profile is fetched again.
                                                                                            boolean updateUserface = false;
                                                                                            
                                                                                            if(bitmap != null) {
                                                                                                updateUserface = true;
                                                                                                // Rounded to 48 by 48 under the key formed from the
                                                                                                // username and _userface.
                                                                                                Init.usrCurrImageBitmap = ImageManager.getRoundedCornerBitmap(IMService.username + "_userface", bitmap, 48, 48, 360, true, true);
                                                                                            }
                                                                                            
                                                                                            // updateUserface is true only when a new picture was
                                                                                            // sent in this update.
                                                                                            MultiPurposeTab.setUserinfo(bitmap, updateUserface, false);
                                                                                            if(bitmap != null && MemberList.imageView != null) {
                                                                                                MemberList.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                                                                                MemberList.imageView.setImageBitmap(bitmap);
                                                                                            }
                                                                                            
                                                                                            // Requests the user's own profile again, then checks
                                                                                            // its photo-approval state 1.5 s later.
                                                                                            Init.handler.post(new Runnable() {
                                                                                                public void run() {
                                                                                                    IMService.httpPostSE.exe(new IMService.HttpPostSerialExecutor.Params(false, 0, IMService.username, null, null, null, null, null, null, "'" + IMService.username + "'", null, null, false, "getProfileList", true, true, false));
                                                                                                    // 1500 ms is the only wait between the request and
                                                                                                    // the lookup.
                                                                                                    Init.handler.postDelayed(new Runnable() {
                                                                                                        public void run() {
                                                                                                            ProfileInfo p = ProfileController.getProfileInfo(IMService.username);
                                                                                                            
                                                                                                            // Opens UploadPhotos when the profile exists and
                                                                                                            // mphotoapproval is null or, after trimming, neither
                                                                                                            // approved nor pending. Example: an empty string
                                                                                                            // opens it, while approved with surrounding spaces
                                                                                                            // counts as approved.
                                                                                                            if(
                                                                                                                (p != null) &&
                                                                                                                (
                                                                                                                    (p.mphotoapproval == null) ||
                                                                                                                    (
                                                                                                                        !p.mphotoapproval.trim().equals("approved") &&
                                                                                                                        !p.mphotoapproval.trim().equals("pending")
                                                                                                                    )
                                                                                                                )
                                                                                                           ) {
                                                                                                                Intent i = new Intent(FriendList.this, UploadPhotos.class);
                                                                                                                startActivity(i);
                                                                                                            }
                                                                                                        }
                                                                                                    },1500);
                                                                                                    updateSIPToSilent();
                                                                                                }
                                                                                            });
                                                                                        }
                                                                                    }
                                                                                });
                                                                            } else {
                                                                                // On failure a toast explains, and the dialog is
                                                                                // shown again so the user can retry.
                                                                                runOnUiThread(new Runnable() {
                                                                                    public void run() {
                                                                                        LayoutInflater inflater = getLayoutInflater();
                                                                                        View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));
                                                                                        ImageView image = (ImageView)layout.findViewById(R.id.image);
                                                                                        image.setImageResource(R.drawable.info);
                                                                                        TextView toastTxt = (TextView)layout.findViewById(R.id.text);
                                                                                        toastTxt.setText(getString(R.string.change_online_status_failed));
                                                                                        Toast toast = new Toast(Init.instance);
                                                                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                                                                        toast.setView(layout);
                                                                                        toast.setDuration(Toast.LENGTH_SHORT);
                                                                                        toast.show();
                                                                                    }
                                                                                });
                                                                                
                                                                                // The reopen is posted separately so it runs after
                                                                                // the toast.
                                                                                Init.handler.post(new Runnable() {
                                                                                    public void run() {
                                                                                        runOnUiThread(new Runnable() {
                                                                                            public void run() {
                                                                                                onlineStatusDG.show();
                                                                                            }
                                                                                        });
                                                                                    }
                                                                                });
                                                                            }
                                                                            
                                                                            // Runs after both success and failure, but is
                                                                            // skipped when an exception is thrown earlier in
                                                                            // this block.
                                                                            ImageAdapter.mFileList.clear();
                                                                        }
                                                                    } catch(Exception e) {}
                                                                    
                                                                    return true;
                                                                }

                                                                @Override
                                                                protected void onPostExecute(final Boolean run) {}
                                                            }.executeOnExecutor(Executors.newCachedThreadPool(), new Integer[0]);
                                                        }
                                                    });
                                                }
                                            }, 10);
                                        }
                                    }
                                }
                            });
                            
                            Button cancelBtn = (Button)onlineStatusDG.findViewById(R.id.online_status_cancel_button);
                            // Cancel restores the current picture, drops any camera picture and
                            // closes the dialog. The message and status stay as edited until the
                            // dialog is built again.
                            cancelBtn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    try {
                                        if(imageView != null) {
                                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                            // Restores the previous own picture through the pool's
                                            // PhotoToLoad.
                                            Init.threadPool.submit(new PhotoToLoad(Init.usrCurrImageBitmap, imageView));
                                            imageViewChange = false;
                                            bitmapToUpload = null;
                                        }
                                        
                                        onlineStatusDG.dismiss();
                                    } catch(Exception e) {}
                                }
                            });
                        }
                    });
                }
            });
        } catch(Exception e) {}
    }
    
    // Only status 1, which getView labels Busy, makes calls silent. Every other status, for
    // example 0, turns silent mode off through BackgroundReceiver.setCallSilentMode.
    private void updateSIPToSilent() {
        boolean isSilent = false;
        
        // onlineStatus holds the value just saved, because both callers run after a successful
        // update.
        if(onlineStatus == 1) {
            isSilent = true;
        }
        
        BackgroundReceiver.setCallSilentMode(getApplicationContext(), isSilent);
    }
    
    // Posts the field's current text, not the text saved when OK was pressed; empty text posts
    // nothing. The result arrives in MessageListener.
    private void postToFb() {
        if(adapter != null && pMsgEditText.getText() != null && !pMsgEditText.getText().toString().equals("")) {
            adapter.updateStatus(pMsgEditText.getText().toString(), new MessageListener(), false);
        }
    }
    
    // Adds a space and the add_to_twitter string to the message before posting to Twitter.
    private void postToTwitter() {
        if(adapter != null && pMsgEditText.getText() != null && !pMsgEditText.getText().toString().equals("")) {
            adapter.updateStatus(pMsgEditText.getText().toString() + " " + getString(R.string.add_to_twitter), new MessageListener(), false);
        }
    }
    
    // Callback for updateStatus. On success it shows a toast and, when Twitter posting is enabled,
    // moves on to Twitter authorization. On error it retries the current provider up to 3 times, 2
    // s apart.
    private final class MessageListener implements SocialAuthListener<Integer> {
        @Override
        public void onExecute(String provider, Integer status) {
            // Passes when the provider is facebook or twitter, or when the status is 200, 201 or
            // 204; any other provider with another status falls through with no toast.
            if((provider != null && provider.equals("facebook")) || (provider != null && provider.equals("twitter")) || (status.intValue() == 200) || (status.intValue() == 201) || (status.intValue() == 204)) {
                // Enabling Twitter here switches isFBPosted to true, so the next onComplete posts
                // to Twitter instead of Facebook.
                if((Init.settings.getBoolean("postToTwitter", true))) {
                    isFBPosted = true;
                    adapter.authorize(FriendList.this, Provider.TWITTER);
                }
                // The toast names Twitter only when the provider string is twitter.
                String message = getString(R.string.post_msg_to_fb_complete);
                if(provider != null && provider.equals("twitter")) {
                    message = getString(R.string.post_msg_to_twitter_complete);
                }
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));
                ImageView image = (ImageView)layout.findViewById(R.id.image);
                image.setImageResource(R.drawable.info);
                TextView toastTxt = (TextView)layout.findViewById(R.id.text);
                toastTxt.setText(message);
                Toast toast = new Toast(Init.instance);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setView(layout);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
            }
        }
        
        @Override
        public void onError(SocialAuthError e) {
            // Retry example: starting at 0, three errors give three retries, which raise the
            // counter to 1, 2 and 3; a fourth error finds 3 and stops.
            if(!isFBPosted) {
                if(postMsgToFBFailedCount < 3) {
                    postMsgToFBFailedCount++;
                    Init.handler.postDelayed(new Runnable() {
                        public void run() {
                            postToFb();
                        }
                    }, 2000);
                }
            } else {
                // Same three-retry limit for Twitter once the chain has reached it.
                if(postMsgToTwitterFailedCount < 3) {
                    postMsgToTwitterFailedCount++;
                    Init.handler.postDelayed(new Runnable() {
                        public void run() {
                            postToTwitter();
                        }
                    }, 2000);
                }
            }
        }
    }
    
    // Adapter over the friends array. Each row shows the face, name, status label and icon,
    // personal message and unread icon. Faces are kept in the shared Init.mFuserfaceIconHs map and
    // unread icons in the outer mNewMsgDataHM.
    public class FriendListAdapter extends BaseAdapter {
        private FriendInfo[] friends = null;
        private LayoutInflater mInflater;
        
        /**
         * Creating the adapter also installs a new ImageAdapter as MemberInfo.IAADAPTER, built on
         * the same inflater.
         */
        public FriendListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            if(mInflater != null) {
                MemberInfo.IAADAPTER = new ImageAdapter(mInflater);
            }
        }
        
        /**
         * Returns null when no face is held for the name.
         */
        public Bitmap getFUserFaceIcon(String username) {
            return Init.mFuserfaceIconHs.get(username);
        }
        
        /**
         * Stores the face when there is no entry yet. An existing entry is replaced only when it
         * is not recycled and is a different object.
         */
        public void updateFUserFaceIcon(Bitmap fUserfaceIcon, String username) {
            if(
                (Init.mFuserfaceIconHs.get(username) == null) ||
                (
                    (Init.mFuserfaceIconHs.get(username) != null) &&
                    !Init.mFuserfaceIconHs.get(username).isRecycled() &&
                    !Init.mFuserfaceIconHs.get(username).equals(fUserfaceIcon)
                )
            ) {
                Init.mFuserfaceIconHs.put(username, fUserfaceIcon);
            }
        }
        
        /**
         * Nested ternary: a null or unknown name gives R.drawable.blank; otherwise the stored icon
         * id is returned.
         */
        public int getNewMsgIcon(String username) {
            return (username != null) ? (mNewMsgDataHM.containsKey(username)) ? mNewMsgDataHM.get(username).intValue() : R.drawable.blank : R.drawable.blank;
        }
        
        /**
         * Marks or changes the row icon and redraws the list.
         */
        public void updateNewMsgIcon(String username, int mNewMsgIconId) {
            if(username != null) {
                mNewMsgDataHM.put(username, mNewMsgIconId);
                notifyDataSetChanged();
            }
        }
        
        /**
         * Drops the unread entry and puts true for the friend's face key in Init.bitmapCacheFiles,
         * as getView does on a cache miss. It does not call notifyDataSetChanged.
         */
        public void clearItem(String username) {
            if(username != null && mNewMsgDataHM.containsKey(username)) {
                mNewMsgDataHM.remove(username);
            }
            
            Init.bitmapCacheFiles.put("fuserface_" + username + "_48", true);
        }
        
        /**
         * Sets blank instead of removing the key, so getView still takes the icon branch and draws
         * the blank drawable.
         */
        public void clearNewMsgIcon(String username) {
            if(username != null) {
                mNewMsgDataHM.put(username, R.drawable.blank);
                notifyDataSetChanged();
            }
        }
        
        /**
         * Null or empty input keeps the previous array but still notifies, clears
         * Init.disableItemClickHM and may start downloadUserface. A non-empty array replaces the
         * list, seeds a blank icon for new names so existing unread marks survive, and counts
         * friends with a status below 6 as online for MultiPurposeTab.showOnlineCount. Example:
         * statuses 0, 3, 6 and 7 give an online count of 2.
         */
        public void setFriendList(FriendInfo[] friends) {
            if(friends != null && friends.length > 0) {
                this.friends = friends;
                int onlineCount = 0;
                
                if(friends != null) {
                    for(FriendInfo f : friends) {
                        if(f != null) {
                            // Only names without an entry get blank, so a friend marked unread
                            // keeps the mark across updates.
                            if(f.fusername != null && mNewMsgDataHM.get(f.fusername) == null) {
                                mNewMsgDataHM.put(f.fusername, R.drawable.blank);
                            }
                            // The string status is parsed with Integer.valueOf, so the value must
                            // be numeric.
                            if(f.fuserstatus != null && Integer.valueOf(f.fuserstatus).intValue() < 6) {
                                onlineCount++;
                            }
                        }
                    }
                }
                
                MultiPurposeTab.showOnlineCount(onlineCount);
            }
            notifyDataSetChanged();
            // Clearing this map re-enables taps on rows flagged by a delete request.
            Init.disableItemClickHM.clear();
            
            // The own picture is downloaded only while Init.usrCurrImageBitmap is still unknown.
            if(Init.usrCurrImageBitmap == null) {
                Init.handler.post(new Runnable() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                downloadUserface();
                            }
                        });
                    }
                });
            }
        }

        /**
         * An adapter with no list reports zero rows.
         */
        public int getCount() {
            return (friends != null) ? friends.length : 0;
        }
        
        /**
         * A position at or past the end gives null instead of throwing.
         */
        public FriendInfo getItem(int position) {
            return (friends != null) ? ((position < friends.length) ? friends[position] : null) : null;
        }
        
        /**
         * Linear scan returning the first friend whose username matches, or null.
         */
        public FriendInfo getItemByUsername(String username) {
            FriendInfo friendInfo = null;
            if(friends != null && username != null) {
                for(FriendInfo f : friends) {
                    if(f != null && f.fusername != null && username.equals(f.fusername)) {
                        friendInfo = f;
                        break;
                    }
                }
            }
            return friendInfo;
        }
        
        /**
         * Every row reports id 0; nothing here relies on row ids.
         */
        public long getItemId(int position) {
            return 0;
        }
        
        /**
         * Reuses row views through a ViewHolder: the row is inflated and the holder bound on first
         * use, then fetched from the tag. Then it picks the face (from the memory map, the bitmap
         * cache, or a default for the gender), reports changes in admin's free call state, and
         * fills the name, the status label and icon with a block variant, the personal message and
         * the unread icon. Finally it broadcasts Stop Spin for the progress wheel.
         */
        public View getView(int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            
            // Only new rows pay for inflation and the findViewById lookups; recycled rows carry
            // their holder as the tag.
            if(convertView == null) {
                holder = new ViewHolder();
                if(mInflater != null) {
                    convertView = mInflater.inflate(R.layout.friend_list_screen, null);
                }
                if(convertView != null) {
                    holder.linearLayout0 = (LinearLayout)convertView.findViewById(R.id.linearLayout0);
                    holder.userface = (ImageView)convertView.findViewById(R.id.userface);
                    holder.username = (TextView)convertView.findViewById(R.id.username);
                    holder.onlineStatus = (TextView)convertView.findViewById(R.id.onlinestatus);
                    holder.personalMsg = (TextView)convertView.findViewById(R.id.personalmsg);
                    holder.firstNewMsgCcon = (ImageView)convertView.findViewById(R.id.firstnewmsgicon);
                    holder.icon = (ImageView)convertView.findViewById(R.id.icon);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            // Reset for every row so the previous row's face is never drawn here.
            fuserfaceIcon = null;
            
            if(friends != null && friends[position] != null) {
                // A local bm hides the outer field of the same name within this method.
                Bitmap bm = null;
                
                // The memory map is checked first; the bitmap cache is consulted only when the map
                // has no entry.
                if(getFUserFaceIcon(friends[position].fusername) != null) {
                    fuserfaceIcon = getFUserFaceIcon(friends[position].fusername);
                } else {
                    if(Init.bitmapCache.isBitmapExist("fuserface_" + friends[position].fusername + "_48")) {
                        bm = Init.bitmapCache.getBitmap("fuserface_" + friends[position].fusername + "_48", 0, 0);
                    }
                    
                    if(bm != null && !bm.isRecycled()) {
                        updateFUserFaceIcon(bm, friends[position].fusername);
                        fuserfaceIcon = Init.mFuserfaceIconHs.get(friends[position].fusername);
                    } else {
                        // On a cache miss the face key is marked true in Init.bitmapCacheFiles.
                        Init.bitmapCacheFiles.put("fuserface_" + friends[position].fusername + "_48", true);
                    }
                }
                
                // For the admin row, a personal message containing free call, in any case, sets
                // isFreeCall.
                if(friends[position].fusername.equals("admin")) {
                    boolean isFreeCall;
                    
                    if(
                        (friends[position].fusersign != null) &&
                        (friends[position].fusersign.toLowerCase(Locale.ENGLISH).contains("free call"))
                    ) {
                        isFreeCall = true;
                    } else {
                        isFreeCall = false;
                    }
                    // The isFreeCall broadcast goes out only when the value changes, carrying the
                    // own username and true or false as a string.
                    if(Init.isLastFreeCall != isFreeCall) {
                        Init.isLastFreeCall = isFreeCall;
                        Intent i = new Intent("isFreeCall");
                        i.putExtra("username", IMService.username);
                        i.putExtra("freecalltxt", String.valueOf(isFreeCall));
                        sendBroadcast(i);
                    }
                }
            }
            
            // Fallback when no real face is available yet.
            if(fuserfaceIcon == null) {
                // A face file name other than default.gif is recorded as true in Init.softHashMap
                // under the friend's name.
                if(friends[position] != null && friends[position].fuserface != null && !friends[position].fuserface.equals("default.gif")) {
                    Init.softHashMap.put(friends[position].fusername, true);
                }
                // Use woman userface
                if(friends[position].fusergender != null && friends[position].fusergender.equals("2")) {
                    fuserfaceIcon = ImageManager.getRoundedCornerBitmap("userface_woman_small", ((BitmapDrawable)ImageManager.getDrawable("userface_woman_small", R.drawable.userface_woman_small)).getBitmap(), 48, 48, 360, false, true);
                } else {
                    if(friends[position].fusergender != null && friends[position].fusergender.equals("1")) {
                        fuserfaceIcon = ImageManager.getRoundedCornerBitmap("userface_man_small", ((BitmapDrawable)ImageManager.getDrawable("userface_man_small", R.drawable.userface_man_small)).getBitmap(), 48, 48, 360, false, true);
                    } else {
                        fuserfaceIcon = ImageManager.getRoundedCornerBitmap("userface_loading_small", ((BitmapDrawable)ImageManager.getDrawable("userface_loading_small", R.drawable.userface_loading_small)).getBitmap(), 48, 48, 360, false, true);
                    }
                }
            }
            
            // Bitmaps are loaded into the row through the pool with PhotoToLoad instead of
            // directly.
            if(fuserfaceIcon != null) {
                if(holder.userface != null) {
                    Init.threadPool.submit(new PhotoToLoad(fuserfaceIcon, holder.userface));
                }
            }
            
            if(friends != null) {
                if(holder.username != null) {
                    holder.username.setPadding(5, 0, 0, 0);
                    holder.username.setTextColor(Color.parseColor("#365C84"));
                    holder.username.setText(friends[position].fusername);
                }
            }
            
            userstatusIcon = null;
            // Defaults to Offline when the status is missing or not an integer.
            String onlineStatus = "Offline";
            
            if(friends != null && friends[position] != null && friends[position].fuserstatus != null && Init.isInteger.matcher(friends[position].fuserstatus).matches()) {
                // Only when the signed-in user is admin does status 6 show as Invisible. For
                // everyone else 6 and 7 both show as Offline. Values outside 0 to 7 keep the
                // Offline label and fall back to the offline icon below.
                if(Init.imService != null && IMService.username != null && IMService.username.equals("admin") && Integer.valueOf(friends[position].fuserstatus).intValue() == 6) {
                    userstatusIcon = ImageManager.getBitmap("invisible", R.drawable.invisible);
                    onlineStatus = "Invisible";
                } else {
                    switch(Integer.valueOf(friends[position].fuserstatus)) {
                        case 0:
                            userstatusIcon = ImageManager.getBitmap("online", R.drawable.online);
                            onlineStatus = "Online";
                        break;
                        case 1:
                            userstatusIcon = ImageManager.getBitmap("busy", R.drawable.busy);
                            onlineStatus = "Busy";
                        break;
                        case 2:
                            userstatusIcon = ImageManager.getBitmap("away", R.drawable.away);
                            onlineStatus = "Be Right Back";
                        break;
                        case 3:
                            userstatusIcon = ImageManager.getBitmap("away", R.drawable.away);
                            onlineStatus = "Away";
                        break;
                        case 4:
                            userstatusIcon = ImageManager.getBitmap("busy", R.drawable.busy);
                            onlineStatus = "On The Phone";
                        break;
                        case 5:
                            userstatusIcon = ImageManager.getBitmap("away", R.drawable.away);
                            onlineStatus = "Out To Lunch";
                        break;
                        case 6:
                        case 7:
                            userstatusIcon = ImageManager.getBitmap("offline", R.drawable.offline);
                            onlineStatus = "Offline";
                        break;
                    }
                }
                // Covers statuses with no case in the switch.
                if(userstatusIcon == null) {
                    userstatusIcon = ImageManager.getBitmap("offline", R.drawable.offline);
                }
                // A friend with fisblocked 1 gets a block version of the icon: offlineblock when
                // the label is Offline, and onlineblock for any other label, such as Busy.
                if(friends[position].fisblocked != null && !friends[position].fisblocked.equals("") && Init.isInteger.matcher(friends[position].fisblocked).matches() && Integer.valueOf(friends[position].fisblocked).intValue() == 1) {
                    if(onlineStatus.equals("Offline")) {
                        userstatusIcon = ImageManager.getBitmap("offlineblock", R.drawable.offlineblock);
                    } else {
                        userstatusIcon = ImageManager.getBitmap("onlineblock", R.drawable.onlineblock);
                    }
                }
            }
            
            if(holder.onlineStatus != null) {
                holder.onlineStatus.setPadding(3, 0, 0, 0);
                holder.onlineStatus.setText("(" + onlineStatus + ")");
                // Any label other than Offline is drawn in the accent colour; Offline is grey.
                if(!onlineStatus.equals("Offline")) {
                    holder.onlineStatus.setTextColor(Color.parseColor("#D32E01"));
                } else {
                    holder.onlineStatus.setTextColor(Color.parseColor("#727272"));
                }
            }
            
            if(holder.personalMsg != null) {
                // Shows a dash for a blank message; a real message is shown as it is.
                String fusersign = "-";
                String currFusersign = friends[position].fusersign;
                if(currFusersign != null && !currFusersign.equals("") && (currFusersign.trim().length() > 0)) {
                    fusersign = friends[position].fusersign;
                }
                holder.personalMsg.setPadding(5, 0, 0, 0);
                holder.personalMsg.setText(fusersign);
                
                // A message containing plugin, in any case, gets the accent colour, matching the
                // plugin test in openMessaging.
                if(fusersign.toLowerCase(Locale.ENGLISH).contains("plugin")) {
                    holder.personalMsg.setTextColor(Color.parseColor("#D32E01"));
                } else {
                    holder.personalMsg.setTextColor(Color.parseColor("#666666"));
                }
            }
            
            // The unread icon is decoded from its drawable id on every call. Rows with no entry
            // get the blank drawable directly.
            if(mInflater != null && mNewMsgDataHM != null && !mNewMsgDataHM.isEmpty() && friends != null && holder.firstNewMsgCcon != null && friends[position] != null && friends[position].fusername != null && mNewMsgDataHM.containsKey(friends[position].fusername)) {
                Init.threadPool.submit(new PhotoToLoad(BitmapFactory.decodeResource(Init.instance.getResources(), getNewMsgIcon(friends[position].fusername)), holder.firstNewMsgCcon));
            } else {
                holder.firstNewMsgCcon.setImageResource(R.drawable.blank);
            }
            
            if(holder.icon != null) {
                Init.threadPool.submit(new PhotoToLoad(userstatusIcon, holder.icon));
            }
            
            // The first time the last row is drawn, only the fully-loaded flag is set. Every other
            // getView call on a non-empty list broadcasts Stop Spin, so the broadcast repeats
            // during ordinary scrolling.
            if(!Init.showFriendListFullyLoaded && position == getCount() - 1) {
                Init.showFriendListFullyLoaded = true;
            } else {
                if(getCount() >= 1) {
                    Log.d(TAG, "Stop progress wheel spin........");
                    Intent it = new Intent("Stop Spin");
                    it.putExtra("", "");
                    Init.instance.sendBroadcast(it);
                }
            }
            
            return convertView;
        }
    }
    
    // Every broadcast passes through the pool and an AsyncTask and back to the UI thread, then is
    // dispatched by action. Intents without extras are ignored, so a sender must add at least one
    // extra.
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // onReceive returns right away; the intent is read later on the UI thread.
            Init.threadPool.submit(new Runnable() {
                public void run() {
                    new AsyncTask<Integer, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Integer...params) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.d(TAG, "FriendList | onReceive...");
                                    Bundle extra = intent.getExtras();
                                    
                                    // getExtras returns null when no extras were put, which drops
                                    // the broadcast.
                                    if(extra != null) {
                                        String action = intent.getAction();
                                        
                                        // UPDATE_DATA is ignored until showFriendList has run,
                                        // because updateData needs Init.friendAdapter.
                                        if(Init.showFriendListLoaded && action != null && action.equals(UPDATE_DATA)) {
                                            Init.handler.post(new Runnable() {
                                                public void run() {
                                                    runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            Log.d(TAG, "updateData()...");
                                                            updateData(FriendController.getFriendsInfo(), FriendController.getUnapprovedFriendsInfo(), Init.notificationManager, Init.notification);
                                                        }
                                                    });
                                                }
                                            });
                                        } else if(action != null && action.equals(OPEN_ONLINE_STATUS)) {
                                            Init.handler.post(new Runnable() {
                                                public void run() {
                                                    runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            openOnlineStatus();
                                                        }
                                                    });
                                                }
                                            });
                                        } else if(action != null && action.equals(OPEN_MENU)) {
                                            // The remaining three actions run on the UI thread
                                            // that is already executing this runnable.
                                            openOptionsMenu();
                                        } else if(action != null && action.equals(OPEN_FAVORITES)) {
                                            openFavorite();
                                        } else if(action != null && action.equals(OPEN_EDIT_PROFILE)) {
                                            openEditProfile();
                                        }
                                    }
                                }
                            });
                            
                            return true;
                        }
                        
                        @Override
                        protected void onPostExecute(final Boolean run) {}
                    }.executeOnExecutor(Executors.newCachedThreadPool(), new Integer[0]);
                }
            });
        }
    }
    
    // Loads the own 96 px picture through ImageManager.loadBitmap when IMService.userface names a
    // file (it contains a dot) and imageView exists. It rescales the picture and shows it in the
    // status dialog. It then passes either a rounded 48 px version or the cached rounded bitmap to
    // MultiPurposeTab.setUserinfo.
    private void downloadUserface() {
        if(
            (Init.imService != null) &&
            (IMService.userface != null) &&
            !IMService.userface.equals("") &&
            (imageView != null) &&
            (IMService.userface.length() > 0) &&
            IMService.userface.contains(".")
        ) {
            try {
                // The request asks the server for a 96 by 96 image of the user's current face
                // file.
                bm = ImageManager.loadBitmap(IMService.username + "_userface", "http://www.app-server.example/uploader/image.php?width=" + "96" + "&height=" + "96" + "&image=/im/userface/" + IMService.username + "/" + IMService.userface, 96, 96, 360, false, false, true, true);
                
                if(bm != null) {
                    Float width = new Float(bm.getWidth());
                    Float height = new Float(bm.getHeight());
                    // scaleWidth is the floor of 96 times width over height, divided by width, and
                    // scaleHeight is 96 over height. The result is 96 px tall, keeping its aspect
                    // ratio with the width rounded down. Example: 200 by 100 gives 192 over 200,
                    // which is 0.96, and 96 over 100, also 0.96, so the result is 192 by 96.
                    float scaleWidth = (int)(96 * Float.valueOf(width / height)) / width;
                    float scaleHeight = (float)96/height;
                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleWidth, scaleHeight);
                    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                    
                    if(bm != null) {
                        Init.usrCurrImageBitmap = bm;
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setImageBitmap(Init.usrCurrImageBitmap);
                    } else {
                        if(Init.bitmapCache.isBitmapExist("roundbitmap_" + IMService.username + "_userface_48_48")) {
                            Init.usrCurrImageBitmap = Init.bitmapCache.getBitmap("roundbitmap_" + IMService.username + "_userface_48_48", 0 , 0);
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            imageView.setImageBitmap(Init.usrCurrImageBitmap);
                        }
                    }
                }
            } catch(Exception e) {}
        }
        // Whether or not the download ran, the header gets a picture. A known bitmap is rounded to
        // 48 px and marked as updated; otherwise the cached rounded bitmap is passed with the last
        // flag false.
        if(Init.usrCurrImageBitmap != null) {
            MultiPurposeTab.setUserinfo(ImageManager.getRoundedCornerBitmap(IMService.username + "_userface", Init.usrCurrImageBitmap, 48, 48, 360, true, true), true, true);
        } else {
            MultiPurposeTab.setUserinfo(Init.bitmapCache.getBitmap("roundbitmap_" + IMService.username + "_userface_48_48", 0, 0), true, false);
        }
    }
    
    // Views looked up once per inflated row and kept as its tag.
    static class ViewHolder {
        LinearLayout linearLayout0;
        ImageView userface;
        ImageView firstNewMsgCcon;
        TextView separator;
        TextView username;
        TextView onlineStatus;
        TextView personalMsg;
        ImageView icon;
    }
    
    // Builds and shows the network alerts itself and returns null. Returning null keeps showDialog
    // from caching anything, so each showDialog call builds a new alert.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case BLOCK_FRIEND_NOT_CONNECTED_TO_NETWORK:
                // Only OK is offered; it closes the alert without further action.
                dialog = null;
                
                final AlertDialog.Builder builder1 = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog)
                    .setTitle(R.string.block_friend)
                    .setMessage(R.string.not_connected_to_network)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {}
                    });
                final AlertDialog alert1 = builder1.create();
                // Same styling as the other alerts: a transparent window, a width cap on phones,
                // and white buttons on the app background.
                alert1.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
                alert1.show();
                if(!MultiPurposeTab.tabletSize) {
                    TextView textView1 = (TextView)alert1.findViewById(android.R.id.message);
                    if(textView1  != null) {
                        textView1.setMaxWidth(250);
                    }
                }
                Button b = alert1.getButton(DialogInterface.BUTTON_POSITIVE);
                
                if(b != null) {
                    b.setTextColor(Color.WHITE);
                    b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                    b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
                }
                b = alert1.getButton(DialogInterface.BUTTON_NEGATIVE);
                
                if(b != null) {
                    b.setTextColor(Color.WHITE);
                    b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                    b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
                }
                
            break;
            case DEL_FRIEND_NOT_CONNECTED_TO_NETWORK:
                dialog = null;
                
                final AlertDialog.Builder builder2 = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog)
                    .setTitle(R.string.del_friend)
                    .setMessage(R.string.not_connected_to_network)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {}
                    });
                final AlertDialog alert2 = builder2.create();
                alert2.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
                alert2.show();
                if(!MultiPurposeTab.tabletSize) {
                    TextView textView2 = (TextView)alert2.findViewById(android.R.id.message);
                    if(textView2  != null) {
                        textView2.setMaxWidth(250);
                    }
                }
                b = alert2.getButton(DialogInterface.BUTTON_POSITIVE);
                
                if(b != null) {
                    b.setTextColor(Color.WHITE);
                    b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                    b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
                }
                b = alert2.getButton(DialogInterface.BUTTON_NEGATIVE);
                
                if(b != null) {
                    b.setTextColor(Color.WHITE);
                    b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                    b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
                }
                
            break;
            case ONLINE_STATUS_NOT_CONNECTED_TO_NETWORK:
                dialog = null;
                
                // Used both for a failed status update and for a failed social authorization while
                // offline.
                final AlertDialog.Builder builder0 = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog)
                        .setTitle(R.string.change_online_status)
                        .setMessage(R.string.not_connected_to_network)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK reopens the status dialog so the user can retry once
                                // connected.
                                if(onlineStatusDG != null) {
                                    Init.handler.post(new Runnable() {
                                        public void run() {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    onlineStatusDG.show();
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                final AlertDialog alert0 = builder0.create();
                alert0.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
                alert0.show();
                if(!MultiPurposeTab.tabletSize) {
                    TextView textView0 = (TextView)alert0.findViewById(android.R.id.message);
                    if(textView0  != null) {
                        textView0.setMaxWidth(250);
                    }
                }
                b = alert0.getButton(DialogInterface.BUTTON_POSITIVE);
                
                if(b != null) {
                    b.setTextColor(Color.WHITE);
                    b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                    b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
                }
                b = alert0.getButton(DialogInterface.BUTTON_NEGATIVE);
                
                if(b != null) {
                    b.setTextColor(Color.WHITE);
                    b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                    b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
                }
                
            break;
            default:
                dialog = null;
        }
        
        // Always null, for the reason given above.
        return dialog;
    }
    
    // Returns the MediaStore DATA path for a content Uri, or null when the query finds no rows.
    // The cursor is closed in finally.
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        
        try {
            cursor = managedQuery(contentUri, proj, null, null, null);
            // The first row's DATA column is the file path.
            if(cursor.getCount() > 0) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                return cursor.getString(column_index);
            } else {
                return null;
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }
    
    // A camera intent without an output target returns a small Bitmap under the extras key data.
    // It is shown, flagged through imageViewChange, and kept in bitmapToUpload until OK uploads it
    // or Cancel drops it. A cancelled capture returns no such extra and changes nothing.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == CAMERA_PIC_REQUEST) {
            // Each step of the chain is checked, since a cancelled capture can return null data or
            // no extras.
            if(data != null && data.getExtras() != null && data.getExtras().get("data") != null) {
                Object obj = data.getExtras().get("data");
                if(obj != null) {
                    imageViewChange = true;
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    Init.threadPool.submit(new PhotoToLoad((Bitmap)obj, imageView));
                    // Kept for the upload, not just for display; the same bitmap was handed to the
                    // view just above.
                    bitmapToUpload = (Bitmap)obj;
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    // Clears the shared maps and nulls the bitmap fields, including the static bitmapToUpload.
    private void cleanUp() {
        if(Init.disableItemClickHM != null) {
            Init.disableItemClickHM.clear();
        }
        if(mNewMsgDataHM != null) {
            mNewMsgDataHM.clear();
        }
        if(fuserfaceIcon != null) {
            fuserfaceIcon = null;
        }
        if(userstatusIcon != null) {
            userstatusIcon = null;
        }
        if(bitmap != null) {
            bitmap = null;
        }
        if(bm != null) {
            bm = null;
        }
        if(bitmapToUpload != null) {
            bitmapToUpload = null;
        }
    }
    
    // The search key opens SearchFriend and consumes the event; every other key goes to super.
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean returnType;
        
        if(keyCode == KeyEvent.KEYCODE_SEARCH) {
            Intent i = new Intent(this, SearchFriend.class);
            startActivity(i);
            returnType = true;
        } else {
            returnType = super.onKeyUp(keyCode, event);
        }
        
        return returnType;
    }
    
    // Back asks to leave the app when Init.rbmView is set and the sliding menu is hidden;
    // otherwise it closes the menu and shows the content. Back is always consumed. The menu key
    // returns false without calling super.
    @SuppressLint("NewApi")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean z;
        
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // getParent() is the hosting activity, which the exit confirmation is attached to.
            if(Init.rbmView != null && MultiPurposeTab.smenu.isMenuShowing() == false) {
                DeviceUtil.exitAppConfirmation(getParent());
            } else {
                MultiPurposeTab.smenu.showContent();
            }
            z = true;
        } else if(keyCode == KeyEvent.KEYCODE_MENU) {
            // Returning false leaves the menu key unconsumed; this class does not handle it.
            z = false;
        } else {
            z = super.onKeyDown(keyCode, event);
        }
        
        return z;
    }
    
    // The receiver is unregistered at once and the static flag reset so the next instance
    // registers again. The rest of the cleanup runs 100 ms later on the pool.
    @Override
    protected void onDestroy() {
        // The receiver comes off at once and the static flag is reset, so the next instance
        // registers again.
        super.onDestroy();
        // Only an instance with a registered receiver tries to unregister; any error is dropped
        // and the flag is still reset.
        if(messageReceiver != null && receiverRegistered) {
            try {
                unregisterReceiver(messageReceiver);
            } catch(Exception e) {
                
            } finally {
                receiverRegistered = false;
            }
        }
        // Strips drawables and references from the views, clears both maps and calls cleanUp,
        // which also nulls the bitmap fields. Exceptions are dropped.
        Init.handler.postDelayed(new Runnable() {
            public void run() {
                Init.threadPool.submit(new Runnable() {
                    public void run() {
                        try {
                            if(imageView != null) {
                                ViewUtil.stripImageView(imageView, false);
                            }
                            // Unbinds the list and the whole content view so their drawables and
                            // references go away.
                            ViewUtil.unbindDrawables(getListView(), true);
                            ViewUtil.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content), true);
                            ViewUtil.unbindReferences(getWindow().getDecorView().findViewById(android.R.id.content));
                            if(pUsernameText != null) {
                                ViewUtil.unbindReferences(pUsernameText);
                            }
                            if(pMsgEditText != null) {
                                ViewUtil.unbindReferences(pMsgEditText);
                            }
                            if(imageView != null) {
                                ViewUtil.unbindReferences(imageView);
                            }
                            if(mNewMsgDataHM != null) {
                                mNewMsgDataHM.clear();
                            }
                            if(Init.disableItemClickHM != null) {
                                Init.disableItemClickHM.clear();
                            }
                            cleanUp();
                        } catch(Exception e) {}
                    }
                });
            }
        },100);
    }
    
    // Init.onPaused stays true until the delayed work in onResume clears it.
    @Override
    protected void onPause() {
        super.onPause();
        Init.onPaused = true;
    }
    
    // After 500 ms, on the UI thread: clear Init.onPaused, exit through Logout when Init.minimized
    // is set and the list is fully loaded, and register the receiver once. Then either run
    // first-time setup or, on later resumes, show the privacy reminder after 5 s until the user
    // confirms it. Finally dismiss a visible login dialog and send an analytics event.
    @Override
    protected void onResume() {
        super.onResume();
        Init.handler.postDelayed(new Runnable() {
            public void run() {
                Init.threadPool.submit(new Runnable() {
                    public void run() {
                        new AsyncTask<Integer, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Integer...params) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            Init.onPaused = false;
                                            // Both flags must be set; Init.minimized is reset
                                            // before Logout.exit runs.
                                            if(Init.minimized && Init.showFriendListFullyLoaded) {
                                                Init.minimized = false;
                                                Logout.exit();
                                            }
                                            // The flag is set before registering, so a failed
                                            // registerReceiver still leaves it true.
                                            if(messageReceiver != null && !receiverRegistered) {
                                                receiverRegistered = true;
                                                IntentFilter i = new IntentFilter();
                                                i.addAction(UPDATE_DATA);
                                                i.addAction(OPEN_ONLINE_STATUS);
                                                i.addAction(OPEN_MENU);
                                                i.addAction(OPEN_FAVORITES);
                                                i.addAction(OPEN_EDIT_PROFILE);
                                                
                                                try {
                                                    registerReceiver(messageReceiver, i);
                                                } catch(Exception e) {}
                                            }
                                            
                                            // Order matters: showFriendList creates onlineStatusDG
                                            // and assigns imageView, which downloadUserface and
                                            // initOnlineStatus both need.
                                            if(!Init.showFriendListLoaded) {
                                                Init.handler.post(new Runnable() {
                                                    public void run() {
                                                        runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                showFriendList();
                                                                downloadUserface();
                                                                
                                                                if(!initOnlineStatusRunned) {
                                                                    initOnlineStatus();
                                                                    initOnlineStatusRunned = true;
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                            } else {
                                                // Later resumes wait 5 s before the reminder.
                                                Init.handler.postDelayed(new Runnable() {
                                                    public void run() {
                                                        runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                // The reminder reappears on every resume until OK
                                                                // stores true under the per-user
                                                                // review_privacy_settings_reminder_ key.
                                                                if(!Init.settings.getBoolean("review_privacy_settings_reminder_" + IMService.usernameOrEmail, false)) {
                                                                    AlertDialog.Builder builder = new AlertDialog.Builder(FriendList.this, R.style.Theme_Sherlock_Dialog)
                                                                        .setMessage(getString(R.string.review_privacy_settings_reminder))
                                                                        .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                                Init.editor.putBoolean("review_privacy_settings_reminder_" + IMService.usernameOrEmail, true);
                                                                                Init.editor.commit();
                                                                            }
                                                                        });
                                                                    AlertDialog alert = builder.create();
                                                                    alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
                                                                    alert.show();
                                                                    if(!MultiPurposeTab.tabletSize) {
                                                                        TextView textView = (TextView)alert.findViewById(android.R.id.message);
                                                                        if(textView  != null) {
                                                                            textView.setMaxWidth(250);
                                                                        }
                                                                    }
                                                                    Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);

                                                                    if(b != null) {
                                                                        b.setTextColor(Color.WHITE);
                                                                        b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                                                                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
                                                                    }
                                                                }
                                                            }
                                                        });
                                                    }
                                                },5 * 1000);
                                            }

                                            // Dismiss login dialog
                                            if(Init.loginDialog != null && Init.loginDialog.isShowing()) {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        try {
                                                            Init.loginDialog.dismiss();
                                                        } catch(IllegalArgumentException iae) {}
                                                    }
                                                });
                                            }
                                            // Each resume opens a new analytics session and
                                            // records a friend_list event.
                                            EasyTracker.getTracker().setStartSession(true);
                                            EasyTracker.getTracker().sendEvent("app_flow", "friend_list", "", null);
                                        } catch(Exception e) {}
                                    }
                                });
                                
                                return true;
                            }
                            
                            @Override
                            protected void onPostExecute(final Boolean run) {}
                        }.executeOnExecutor(Executors.newCachedThreadPool(), new Integer[0]);
                    }
                });
            }
        },500);
    }
    
    // Trackball events are consumed and ignored, both at dispatch and at the activity.
    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        return true;
    }
    
    // Returning true marks the event as handled, so nothing moves.
    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        return true;
    }
    
    // Locks the requested orientation to the current one. Other orientation values leave the
    // request unchanged.
    private void lockScreenRotation() {
        //Stop the screen orientation changing during an event
        switch(this.getResources().getConfiguration().orientation) {
            // Portrait and landscape each map to the matching fixed request.
            case Configuration.ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
            case Configuration.ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
        }
    }
    
    // Only passes the change to super.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    // Receives SocialAuthAdapter authorization results. Success posts to Facebook or Twitter
    // depending on isFBPosted, an error shows the network dialog only when offline, and cancel and
    // back only log or do nothing.
    private final class ResponseListener implements DialogListener {
        @Override
        public void onComplete(Bundle values) {
            // The same listener serves both providers, and isFBPosted tells which one was just
            // authorized.
            if(!isFBPosted) {
                postToFb();
            } else {
                postToTwitter();
            }
        }
        
        /**
         * When online, an authorization error is only logged; no dialog is shown.
         */
        @Override
        public void onError(SocialAuthError error) {
            Log.d(TAG, "Authentication Error");
            if(!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE)) {
                Init.handler.post(new Runnable() {
                    public void run() {
                        showDialog(ONLINE_STATUS_NOT_CONNECTED_TO_NETWORK);
                    }
                });
            }
        }
        
        /**
         * Cancelling authorization ends the chain for this update.
         */
        @Override
        public void onCancel() {
            Log.d(TAG, "Authentication Cancelled");
        }

        @Override
        public void onBack() {}
    }
}
