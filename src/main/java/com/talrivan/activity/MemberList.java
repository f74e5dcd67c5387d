/*
 * Shows a paged list of members from a server search, with per-row actions (report, block, email,
 * share, like, befriend, call) and dialogs for search filters, adding a friend, online status and
 * upgrading. search() builds the request from the filter fields; results come back through the
 * "MemberList Update Data" broadcast, which MessageReceiver passes to updateData and
 * MemberListAdapter.setMemberList to replace or append rows. Scrolling near the end starts the
 * next page through the countdown timer, onNextPageRequested and loadMore. onResume must run
 * first: it registers the receiver and calls showMemberList, which installs the adapter and
 * creates onlineStatusDG for initOnlineStatus. State is shared through fields and static Init
 * members; pMsgEditText points at whichever dialog set it last.
 */
package com.talrivan.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.talrivan.model.MemberInfo;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.Vector;
import java.util.WeakHashMap;
import org.brickred.socialauth.android.SocialAuthAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.util.DeviceUtil;
import com.talrivan.util.ImageManager;
import com.talrivan.util.NetworkUtil;
import com.talrivan.util.PhotoToLoad;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.talrivan.controller.FriendController;
import com.talrivan.service.IMService;
import com.talrivan.sip.api.SipProfile;
import com.talrivan.sip.api.SipUri;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.AdBuddizDelegate;
import com.purplebrain.adbuddiz.sdk.AdBuddizError;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthError;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View.OnCreateContextMenuListener;
import android.widget.ImageView.ScaleType;
import com.talrivan.controller.MemberController;
import com.talrivan.model.FriendInfo;
import com.talrivan.util.BackgroundSelector;
import android.text.SpannableString;
import android.view.View.OnClickListener;
import com.teltevik.Teltevik;
import com.talrivan.model.ProfileController;
import com.talrivan.model.ProfileInfo;
import java.util.Locale;
import java.util.TimerTask;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.TableRow;
import com.talrivan.controller.SpotlightController;
import com.talrivan.country.Country;
import com.talrivan.country.CountrySignUpArrayAdapter;
import com.talrivan.country.CountryParser;
import com.talrivan.model.SpotlightInfo;
import com.talrivan.util.EmailValidator;
import java.io.InputStream;
import java.util.List;
import android.graphics.Paint;
import com.appbrain.AppBrain;
import com.talrivan.adapter.ImageAdapter;
import com.talrivan.tab.Preferences;
import com.talrivan.util.ImageHelper;
import com.talrivan.util.TaskUtil;
import android.graphics.Matrix;
import com.facebook.widget.FacebookDialog;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import com.talrivan.util.AdmobUtil;
import com.talrivan.util.ViewUtil;
import com.talrivan.widget.AmazingAdapter;
import com.google.android.gms.ads.AdListener;
import android.os.SystemClock;
import android.widget.RelativeLayout;
import com.talrivan.util.FormatNumber;
import com.talrivan.util.ValidateCall;
import java.net.URLDecoder;
import java.text.ParseException;
import android.content.BroadcastReceiver;
import org.brickred.socialauth.android.SocialAuthListener;

/**
 * A list screen that also receives scroll callbacks from its list. TargetApi tells lint that the
 * HONEYCOMB-level calls here are intended.
 *
 * Member list screen with its adapter and paged loading of members.
 *
 * API 11 is needed for AsyncTask.executeOnExecutor and the AlertDialog.Builder constructor that
 * takes a theme.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MemberList extends ListActivity  implements
	AbsListView.OnScrollListener {
	
	private static final String TAG = "MemberList";
	
	private static final int CONTEXTMENU_ADD_CONTACT = 0;
	private static final int CONTEXTMENU_ADD_FAVORITES = 1;
	private static final int CONTEXTMENU_SEND_EMAIL = 2;
	
	private static final int TYPE_FRIEND_USERNAME = 0;
	private static final int TYPE_SEARCH_USERNAME = 1;
	
	/**
	 * These ids are the values passed to showDialog and matched by the cases of onCreateDialog: 2
	 * add-contact offline, 3 search offline, 4 add-friend offline, 5 request sent, 6 and 8 no
	 * active network, 7 email failed. Names that share a value select the same case, so the
	 * number, not the name, decides which alert appears.
	 */
	private static final int ADD_CONTACT_NOT_CONNECTED_TO_NETWORK = 2;
	private static final int SEARCH_FRIEND_ID = 3;
	private static final int SEARCH_FRIEND_NOT_CONNECTED_TO_NETWORK = 3;
	private static final int ADD_NEW_FRIEND_ID = 4;
	private static final int ADD_NEW_FRIEND_NOT_CONNECTED_TO_NETWORK = 4;
	private static final int ADD_NEW_FRIEND_REQUEST_SENT = 5;
	private static final int ONLINE_STATUS_APP_ID = 5;
	private static final int APPROVE_FRIEND_APP_ID = 6;
	private static final int NOT_CONNECTED_TO_NETWORK = 6;
	private static final int PREFERENCES_APP_ID = 7;
	private static final int EMAIL_FAILED = 7;
	private static final int EXIT_APP_ID = 8;
	private static final int DIALOG_NOT_CONNECTED_TO_NETWORK = 8;
	
	/**
	 * Action strings that MessageReceiver compares against. onResume registers the same texts as
	 * literals, so a value changed here must also change there, or the receiver stops getting that
	 * broadcast.
	 */
	public static final String OPEN_ADD_USER = "Add User Menu";
	public static final String OPEN_SEARCH = "Search Menu";
	public static final String OPEN_ONLINE_STATUS = "Online Status Menu";
	public static final String OPEN_MENU = "MemberList Open Menu";
	public static final String UPDATE_USERSTATUS = "MemberList Update User Status";
	public static final String UPDATE_ONLINESTATUS = "MemberList Update Online Status";
	public static final String UPDATE_DATA = "MemberList Update Data";
	public static final String NOTIFY_DATA_CHANGED = "MemberList Notify Data Changed";
	public static final String MEMBERLIST_NO_RECORDS = "MemberList No Records";
	public static final String BUYAPP = "Buy App";
	public static final String EXIT_NOW = "Exit Now";
	public static final String CALL = "Call";
	public static final String LOAD_VIDEO_CALL_USERS
							= "Load Video Call Users";

    private EditText usernameEditText;
    private EditText subject;
    private EditText pMsgEditText;
    private Spinner fbySpinner;
    private TextView message;
    private Button shareBtn;
    private Button shareBtnForOnlineStatus;
    
    private CheckBox blockCheckbox;
    private CheckBox reportCheckbox;
    public static boolean imageViewChange = false;
    
    private AlertDialog buyAlert;
    
    private TextView editProfile;
    private TextView editPrivacy;
    
    private static TextView pUsernameText;
    private static TextView textRemaining;
    private TextView footer1;
    private TextView loadingTxt;
    private TextView toastTxt;
    private View footerView;
    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView stoploading;
    
    /**
     * Minimum gap in milliseconds between two page reads. isTimerOverPeriodLimit compares the time
     * since timerLastReadTime against it, and both onNextPageRequested and the Load Video Call
     * Users branch act on that answer.
     */
    private static int timerMaxTimeout = 1000;
    /**
     * volatile, so a write from one thread is seen by reads on other threads. It starts at
     * class-load time, not when the activity is created.
     * Static and volatile, so every instance and thread sees the latest read time.
     * Static and volatile because a background task writes it.
     */
    private static volatile long timerLastReadTime = System.currentTimeMillis();
    /**
     * Created anew by each email send in sendEmail. Its task retries composeEmail every 3000 ms,
     * and once it stops it cancels itself and sets this field back to null.
     */
    private Timer timer;
    
	/**
	 * Pairs registerReceiver in onResume with unregisterReceiver in onDestroy, so the receiver is
	 * registered at most once per instance and unregistered only when it was registered.
	 */
	private boolean receiverRegistered = false;
    
    /**
     * Captured when the activity instance is created and never advanced; getAmazingView uses it as
     * the current time when it decides whether a member still counts as new.
     */
    private Calendar c1 = Calendar.getInstance();
    
    private Dialog reportDG;
    private String reportUser = "";
    
    private boolean isOnClick;
    private float mDownX;
    
    /**
     * Countdown created by setMemberList whenever appending is possible. onScrollStateChanged
     * starts it once the search dialog has been opened, and its onFinish asks the adapter for the
     * next page. stopLoad cancels it and sets it to null.
     */
    private CountDownTimer cd;
    
    /**
     * Most recent result toast. stopLoad, updateData and onPause cancel it, and the search button
     * cancels it before a new search. Several flows replace it with a freshly built Toast before
     * showing it.
     */
    private Toast toast = null;
    
    @SuppressWarnings("unused")
	private String mSeekinga = null;
    /**
     * Seven search filter texts sent with every member search: 0 filter by, 1 order by, 2 intent,
     * 3 near by, 4 miles, 5 photo only, 6 religion. searchFriendNow allocates a new array each
     * time it builds the search dialog, and each spinner keeps its slot current.
     */
    private String[] filterSearch = null;
    
    /**
     * Set when a new search starts. The next setMemberList then replaces the list instead of
     * appending to it, and clears the flag again.
     */
    public static boolean cleanSearch = false;
    
    private UiLifecycleHelper uiHelper;
    /**
     * Two SocialAuth adapters. This one is enabled on shareBtn and reports to ResponseListener for
     * profile sharing; adapterForOnlineStatus reports to ResponseListenerForOnlineStatus for
     * posting the status message. Both stay null when the meditation flag is set or the SDK level
     * is below 10.
     */
    private SocialAuthAdapter adapter;
    private SocialAuthAdapter adapterForOnlineStatus;
    
    /**
     * Interstitial loaded by showAdmob. InterstitialAdListener shows it as soon as it loads, and
     * may place a pending call when it closes or fails to load.
     */
    private PublisherInterstitialAd interstitialAd;
    
    private static final int CAMERA_PIC_REQUEST = 1337;  
    
    /**
     * True while code, not the user, changes blockCheckbox. The block listener then skips the
     * server call and the spinner broadcasts.
     */
    private boolean stopBlock = false;
    /**
     * Current age range, country and state for the search. The search dialog spinners set them and
     * search() sends them; the ages are parsed from the text of the selected spinner item.
     */
    private int mFromAge = 0;
    private int mToAge = 0;
    private String mCountry = null;
    private String mState = null;
    
    /**
     * Set on a worker thread and read later by the toast thread. Its value from the last request
     * remains until the next one overwrites it.
     * Last result of addNewFriendRequest: 0 failed, 1 added, 2 not found, 3 already a friend.
     */
    private int addFriendResult = 0;
    /**
     * Last result of the add-to-favorites request as the result toast reads it: 0 failed, 1
     * request sent, 2 already a favorite. It is set to 2 without any request when the member is
     * already marked as a favorite.
     */
    private int addFavoritesResult = 0;
    
    private boolean canceled = false;
    /**
     * Online status position to send. initOnlineStatus loads it from settings, and the status
     * spinner updates it on each selection.
     */
    private int onlineStatus = 7;
    
    /**
     * Makes onResume call showMemberList only once per instance, so the adapter binding and the
     * online status dialog are not rebuilt on every resume.
     */
    private boolean showMemberListLoaded = false;
    
    /**
     * True after a successful add, so that result closes the dialog instead of showing the toast;
     * each new request sets it back to false.
     */
    private boolean dismissDialog = false;
    
    /**
     * Scratch bitmaps for the row being bound in getAmazingView. cleanUp drops these references
     * when the activity is destroyed.
     */
    private Bitmap muserfaceIcon = null;
    private Bitmap dUIcon = null;
    private Bitmap userstatusIcon = null;
    
    private Dialog onlineStatusDG;
    private Dialog addNewFriendDG;
    private Dialog buyappDG;
    private Dialog searchFriendDG;
    
    /**
     * Picture sent with an online status update. It is reset to null before each update and set
     * only when imageViewChange is true and bitmapToUpload holds a picture.
     */
    private Bitmap bitmap = null;
    /**
     * This field is static, so the newest dialog's picture view replaces the one from any earlier
     * instance.
     * Static, so it outlives this activity instance. onDestroy strips it and unbinds its references
     * for that reason.
     */
    public static ImageView imageView;
    /**
     * Picture waiting to be uploaded. onActivityResult stores the camera result here and the
     * online status OK button sends it; being public and static, it is shared by every instance.
     */
    public static Bitmap bitmapToUpload;
    
    /**
     * Footer progress bar. Static, so the footer of the most recently created instance is the one
     * every method shows and hides.
     */
    public static ProgressBar progressBar;
    
    /**
     * Maximum length for pMsgEditText, enforced by pTextEditorWatcher in both the report dialog
     * and the online status dialog.
     */
    private int maxChar = 300;
    /**
     * Text as it was before the latest edit, kept by pTextEditorWatcher so an edit that passes
     * maxChar can be undone.
     */
    private String currentTxt;
    
    /**
     * Username to provider name of the last profile share. ResponseListener skips a share when the
     * same username is already mapped to the same provider, and hands the map to UserfaceTask
     * along with the provider.
     */
    private HashMap<String,String> shareHM = new HashMap<String,String>();
    private String providerName = null;
    
    /**
     * MessageListener sets this to true after a finished post when Twitter posting is enabled.
     */
    private boolean isFBPosted = false;
    /**
     * Retry counts for failed status posts. MessageListener.onError retries while the matching
     * count is below 3, and the online status OK button resets the count of the network it starts
     * with.
     */
    private int postMsgToFBFailedCount = 0;
    private int postMsgToTwitterFailedCount = 0;
    /**
     * Failed composeEmail attempts counted by the email retry timer. It is a field, so the count
     * carries into the next email sent from this instance.
     */
    private int msgTryCount;
    
    /**
     * Set by the Buy App broadcast unless the upgrade alert is already showing. onResume clears it
     * and shows the upgrade alert.
     */
    private boolean buyapp = false;
    private Bitmap bm = null;
    
    /**
     * Page-request task made by onNextPageRequested. A new request cancels the previous one, and
     * stopLoad cancels it and sets it to null.
     */
    private AsyncTask<Integer,Void,Boolean> backgroundTask;
    /**
     * Keeps onScrollStateChanged from starting another load while one is pending. It is set there
     * and cleared at the end of loadMore's worker thread.
     */
    private boolean backgroundTaskRunned = false;
    
    /**
     * Layout resource id last used: the screen layout in onCreate, then the row layout each time
     * getAmazingView inflates a new row.
     */
    private int currContentId = -1;
    /**
     * Member to call, set by the Call broadcast and read by call and calNow.
     */
    private String callusername = null;
    
    /**
     * Member the current action applies to. The long press, the friend icon and the email button
     * set it before the context menu handler or sendEmail reads it.
     */
    private MemberInfo memberInfo;
    /**
     * Working list addAll uses to build the appended array. setMemberList sets it to null on a
     * replace, and the next addAll seeds it again from the current members.
     */
    private Vector<MemberInfo> filteredMember;
    /**
     * Weak keys let an entry drop once nothing else holds its key string, so a missing key cannot
     * be taken to mean it was never loaded.
     * Usernames whose row menu has been expanded. Keys are held weakly, so an entry can disappear
     * once its username string is no longer referenced elsewhere, and that row's menu then shows
     * collapsed again.
     */
    private WeakHashMap<String, Boolean> loadedHM = new WeakHashMap<String, Boolean>();
    
    /**
     * Set once searchFriendNow has built the search dialog. From then on, a scroll near the end
     * starts the countdown instead of going through searchFriend.
     */
    private boolean isSearchDialogOpened = false;
    private boolean isCall = false;
    /**
     * Whether the last like click recorded a favorite. It gates the favorites refresh and the
     * liked toast, and is one field shared by every row.
     */
    private boolean updFav = false;
    private PullToRefreshListView pullToRefreshView;
    
    /**
     * Makes initOnlineStatus run once; openOnlineStatus and onResume both check and set it.
     */
    private boolean initOnlineStatusRunned = false;
    
    
    
    /**
     * Shared watcher for pMsgEditText in the report and online status dialogs. It keeps the text
     * within maxChar and ticks the report box as soon as anything is typed.
     */
    private final TextWatcher pTextEditorWatcher = new TextWatcher() {
          public void beforeTextChanged(CharSequence s, int start,
              int count, int after) {
        	  // Saves the text before the change so onTextChanged can put it back.
        	  currentTxt = s.toString();
          }

          public void onTextChanged(CharSequence s, int start, int before,
              int count) {
        	  // Any text at all checks the report box. reportCheckbox stays null until a report
        	  // dialog has been built, so typing in the status dialog alone never touches it.
        	  if(reportCheckbox != null && s.length() >= 1){
        		  reportCheckbox.setChecked(true);
        	  }
        	  // Over the limit, the whole edit is undone. Example: 298 characters plus a pasted 10
        	  // gives 308 > 300, so the 298-character text returns and the cursor goes to where
        	  // the paste began. The listener is removed first because setText would otherwise
        	  // call this watcher again.
        	  if(s.length() > maxChar ){
        		  pMsgEditText.removeTextChangedListener(this);
        		  pMsgEditText.setText(currentTxt);
        		  pMsgEditText.setSelection(start);
        		  pMsgEditText.addTextChangedListener(this);
        	  }
          }

          public void afterTextChanged(Editable s) {
        	  
          }
    };
    
    public MessageReceiver messageReceiver = new MessageReceiver();

  /**
   * Opens the report dialog for one member: avatar, reason spinner, description, report box and
   * block box. The block box reads the current block state from the server and changes it as soon
   * as the user toggles it. The OK button sends the report only when the report box is checked.
   * The dialog is built in runOnUiThread after hops through the thread pool, an AsyncTask and
   * Init.handler.
   */
  public void openReport(final String username, final String msex)
  {
    Init.threadPool.submit(new Runnable()
    {
      public void run()
      {
        new AsyncTask<Integer, Void, Boolean>()
        {
          @Override
          protected Boolean doInBackground(Integer... params)
          {
            Init.handler.post(new Runnable()
            {
              public void run()
              {
                runOnUiThread(new Runnable()
                {
                  public void run()
                  {
                    // reportDG is a field, so a second report replaces the reference that the
                    // buttons and the reopen after a failed report use.
                    reportDG = new Dialog(MemberList.this);
                    reportDG.setCanceledOnTouchOutside(true);
                    reportDG.requestWindowFeature(Window.FEATURE_LEFT_ICON);

                    reportDG.setContentView(R.layout.report);
                    reportDG.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_menu_contact_info);
                    reportDG.setTitle(username);
                    reportDG.setCancelable(false);
                    Bitmap b;
                    imageView2 = (ImageView) reportDG.findViewById(R.id.dp);
                    imageView2.setScaleType(ImageView.ScaleType.FIT_XY);

                    // Uses the cached 128 avatar under the same key scheme as the list rows. On a
                    // miss a gender placeholder is drawn; with no gender match no picture is set
                    // and the noimg text stays.
                    b = Init.bitmapCache.getBitmap("loadBitmap_muserfaceicon_" + username + "_128_360", 0, 0);

                    if (b == null && msex != null)
                    {
                      if (msex.equals("Female"))// Female
                      {
                        b = ImageManager.getRoundedCornerBitmap("headerimg_woman", R.drawable.userface_woman_big, 96, 96, 360, true);
                      }
                      else if (msex.equals("Male"))
                      {
                        b = ImageManager.getRoundedCornerBitmap("headerimg_man", R.drawable.userface_man_big, 96, 96, 360, true);
                      }
                    }

                    if (b != null)
                    {
                      ((TextView) reportDG.findViewById(R.id.noimg)).setText("");
                      // Once a picture exists, the noimg text is cleared and the picture is loaded
                      // into the view through PhotoToLoad on the pool.
                      imageView2.setBackgroundColor(Color.TRANSPARENT);
                      imageView2.setScaleType(ImageView.ScaleType.FIT_XY);
                      Init.threadPool.submit(new PhotoToLoad(b, imageView2));
                    }

                    // pMsgEditText now points at this dialog's description. The online status
                    // dialog reassigns it, so whichever dialog was built last owns it.
                    pMsgEditText = (EditText) reportDG.findViewById(R.id.description);

                    pMsgEditText.addTextChangedListener(pTextEditorWatcher);

                    reportCheckbox = ((CheckBox) reportDG.findViewById(R.id.reportCheckbox));

                    blockCheckbox = ((CheckBox) reportDG.findViewById(R.id.blockCheckbox));

                    // Reads the block state on its own task. stopBlock is raised around setChecked
                    // so this initial value does not reach the listener's server call.
                    Init.threadPool.submit(new Runnable()
                    {
                      public void run()
                      {
                        new AsyncTask<Integer, Void, Boolean>()
                        {
                          @Override
                          protected Boolean doInBackground(Integer... params)
                          {
                            return true;
                          }

                          protected void onPostExecute(Boolean run)
                          {
                            Init.handler.post(new Runnable()
                            {
                              public void run()
                              {
                                stopBlock = true;
                                blockCheckbox.setChecked(Init.imService.isMemberBlocked(username));
                                stopBlock = false;
                              }
                            });

                          }
                        }.executeOnExecutor(Executors.newCachedThreadPool());
                      }
                    });

                    blockCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                      @Override
                      public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
                      {
                        // Only user toggles get past this check. blockMember is called with the
                        // new checked state 800 ms after the spinner start broadcast.
                        if (!stopBlock)
                        {
                          Init.handler.post(new Runnable()
                          {
                            public void run()
                            {
                              runOnUiThread(new Runnable()
                              {
                                public void run()
                                {
                                  Intent i = new Intent("Spinner Bar Start");
                                  i.putExtra("", "");
                                  sendBroadcast(i);
                                  Init.handler.postDelayed(new Runnable()
                                  {
                                    public void run()
                                    {
                                      Init.threadPool.submit(new Runnable()
                                      {
                                        public void run()
                                        {
                                          new AsyncTask<Integer, Void, Boolean>()
                                          {
                                            @Override
                                            protected Boolean doInBackground(Integer... params)
                                            {
                                              runOnUiThread(new Runnable()
                                              {
                                                public void run()
                                                {
                                                  // blockMember runs inside runOnUiThread; true means
                                                  // the block or unblock took effect on the server.
                                                  if (Init.imService.blockMember(username, isChecked))
                                                  {
                                                    String blkStr = getString(R.string.block_member_success);
                                                    if (!isChecked)
                                                    {
                                                      blkStr = getString(R.string.unblock_member_success);
                                                    }

                                                    // With no description typed, the user is asked
                                                    // whether to go on reporting: Yes closes only this
                                                    // question, No also closes the report dialog. With a
                                                    // description already typed, a short toast is
                                                    // enough.
                                                    if (pMsgEditText.getText() != null && pMsgEditText.getText().length() == 0)
                                                    {
                                                      AlertDialog.Builder builder = new AlertDialog.Builder(MemberList.this, R.style.Theme_Sherlock_Dialog);
                                                      builder.setMessage(blkStr + " " + getString(R.string.unblock_member_contine_report)).setCancelable(false).setPositiveButton(getString(R.string.YES),
                                                          new DialogInterface.OnClickListener()
                                                          {
                                                            public void onClick(DialogInterface d, int which)
                                                            {
                                                              d.dismiss();
                                                            }
                                                          }).setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener()
                                                      {
                                                        public void onClick(DialogInterface d, int id)
                                                        {
                                                          try
                                                          {
                                                            reportDG.dismiss();
                                                          }
                                                          catch (IllegalArgumentException e)
                                                          {
                                                            // NOP
                                                          }
                                                          d.cancel();
                                                        }
                                                      });
                                                      AlertDialog alert = builder.create();
                                                      alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
                                                      alert.show();

                                                      // On phones the message width is capped at 250
                                                      // pixels; tablets keep the default width.
                                                      if (!MultiPurposeTab.tabletSize)
                                                      {
                                                        TextView textView = (TextView) alert.findViewById(android.R.id.message);
                                                        if (textView != null)
                                                        {
                                                          textView.setMaxWidth(250);
                                                        }
                                                      }

                                                      // Buttons are styled after show, since getButton
                                                      // returns null before the dialog is created; the
                                                      // null checks cover a button that does not exist.
                                                      Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                                                      if (b != null)
                                                      {
                                                        b.setTextColor(Color.WHITE);
                                                        b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                                                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
                                                      }

                                                      b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                                                      if (b != null)
                                                      {
                                                        b.setTextColor(Color.WHITE);
                                                        b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                                                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
                                                      }
                                                    }
                                                    else
                                                    {
                                                      LayoutInflater inflater = getLayoutInflater();
                                                      View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup) findViewById(R.id.toast_layout_root));
                                                      ((ImageView) layout.findViewById(R.id.image)).setImageResource(R.drawable.info);

                                                      TextView toastTxt = (TextView) layout.findViewById(R.id.text);
                                                      toastTxt.setText(blkStr);

                                                      Toast toast = new Toast(Init.instance);
                                                      toast.setGravity(Gravity.CENTER, 0, 0);
                                                      toast.setView(layout);
                                                      toast.setDuration(Toast.LENGTH_SHORT);
                                                      toast.show();
                                                    }
                                                  }
                                                  else
                                                  {
                                                    // On failure the box is put back to its previous
                                                    // state, with stopBlock raised so that revert does
                                                    // not call the server again.
                                                    stopBlock = true;

                                                    LayoutInflater inflater = getLayoutInflater();
                                                    View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup) findViewById(R.id.toast_layout_root));
                                                    ((ImageView) layout.findViewById(R.id.image)).setImageResource(R.drawable.info);

                                                    TextView toastTxt = (TextView) layout.findViewById(R.id.text);
                                                    toastTxt.setText(getString(R.string.unblock_member_failed));

                                                    Toast toast = new Toast(Init.instance);
                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                    toast.setView(layout);
                                                    toast.setDuration(Toast.LENGTH_SHORT);
                                                    toast.show();

                                                    blockCheckbox.setChecked(!isChecked);

                                                    stopBlock = false;
                                                  }
                                                }
                                              });
                                              return true;
                                            }

                                            protected void onPostExecute(Boolean run)
                                            {
                                              Init.handler.post(new Runnable()
                                              {
                                                public void run()
                                                {
                                                  runOnUiThread(new Runnable()
                                                  {
                                                    public void run()
                                                    {
                                                      Intent i = new Intent("Spinner Bar End");
                                                      i.putExtra("", "");
                                                      sendBroadcast(i);
                                                    }
                                                  });
                                                }
                                              });
                                            }
                                          }.executeOnExecutor(Executors.newCachedThreadPool());

                                        }
                                      });

                                    }
                                  }, 800);
                                }
                              });
                            }
                          });
                        }
                      }
                    });

                    // The chosen reason becomes the prefix of the report text.
                    final Spinner reportSpinner = (Spinner) reportDG.findViewById(R.id.report_user);
                    reportSpinner.setPadding(10, 0, 0, 0);

                    ArrayAdapter<CharSequence> reportAdapter = ArrayAdapter.createFromResource(Init.instance, R.array.report_array, R.layout.spinner_text_grey);
                    reportAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    reportSpinner.setAdapter(reportAdapter);
                    reportSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                      @Override
                      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                      {
                        reportUser = reportSpinner.getSelectedItem().toString();
                      }

                      @Override
                      public void onNothingSelected(AdapterView<?> arg0)
                      {
                      }
                    });

                    Button okBtn = (Button) reportDG.findViewById(R.id.report_ok_button);
                    okBtn.setOnClickListener(new View.OnClickListener()
                    {
                      @Override
                      public void onClick(View view)
                      {
                        try
                        {
                          // The dialog closes first; a failed report shows it again further down.
                          reportDG.dismiss();
                        }
                        catch (IllegalArgumentException e)
                        {
                          // NOP
                        }

                        // Offline shows dialog 8; otherwise the report is handled 800 ms after the
                        // spinner start broadcast.
                        if (!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE))
                        {
                          showDialog(8);
                        }
                        else
                        {
                          if (Init.imService != null)
                          {
                            Intent i = new Intent("Spinner Bar Start");
                            i.putExtra("", "");
                            sendBroadcast(i);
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
                                      // Nothing is sent unless the report box is checked; the text
                                      // sent is reason, a bar and the description, for example
                                      // "Spam | sends links".
                                      if (reportCheckbox != null && reportCheckbox.isChecked())
                                      {
                                        String desc = null;

                                        if (pMsgEditText.length() > 0 && pMsgEditText.length() > 0)
                                        {
                                          desc = reportUser + " | " + pMsgEditText.getText().toString();
                                        }

                                        // An empty description or a failed report shows a toast
                                        // and reopens the same dialog, so the text can be edited
                                        // and sent again. The spinner end broadcast follows in
                                        // either case.
                                        if (pMsgEditText.getText().toString().length() <= 0 || desc == null || !Init.imService.report(username, desc))
                                        {
                                          LayoutInflater inflater = getLayoutInflater();
                                          View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup) findViewById(R.id.toast_layout_root));
                                          ((ImageView) layout.findViewById(R.id.image)).setImageResource(R.drawable.info);

                                          TextView toastTxt = (TextView) layout.findViewById(R.id.text);

                                          if (pMsgEditText.getText().toString().length() == 0)
                                          {
                                            toastTxt.setText(getString(R.string.report_description_error));
                                          }
                                          else
                                          {
                                            toastTxt.setText(getString(R.string.report_failed));
                                          }

                                          Toast toast = new Toast(Init.instance);
                                          toast.setGravity(Gravity.CENTER, 0, 0);
                                          toast.setView(layout);
                                          toast.setDuration(Toast.LENGTH_SHORT);
                                          toast.show();

                                          Init.handler.post(new Runnable()
                                          {
                                            public void run()
                                            {
                                              runOnUiThread(new Runnable()
                                              {
                                                public void run()
                                                {
                                                  reportDG.show();
                                                }
                                              });
                                            }
                                          });

                                        }
                                      }

                                      Init.handler.post(new Runnable()
                                      {
                                        public void run()
                                        {
                                          runOnUiThread(new Runnable()
                                          {
                                            public void run()
                                            {
                                              Intent i = new Intent("Spinner Bar End");
                                              i.putExtra("", "");
                                              sendBroadcast(i);
                                            }
                                          });
                                        }
                                      });
                                    }
                                    catch (Exception e1)
                                    {
                                      // NOP
                                    }
                                  }
                                });

                              }
                            }, 800);
                          }
                        }
                      }
                    });

                    Button cancelBtn = (Button) reportDG.findViewById(R.id.report_cancel_button);
                    cancelBtn.setOnClickListener(new View.OnClickListener()
                    {
                      @Override
                      public void onClick(View v)
                      {
                        try
                        {
                          reportDG.dismiss();
                        }
                        catch (IllegalArgumentException e)
                        {
                          // NOP
                        }
                      }
                    });

                    Init.handler.post(new Runnable()
                    {
                      public void run()
                      {
                        runOnUiThread(new Runnable()
                        {
                          public void run()
                          {
                            reportDG.show();
                          }
                        });
                      }
                    });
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

  /**
   * Example with the 1000 ms window: a last read at 10,000 and a call at 11,200 gives 1,200 >
   * 1,000, so true; a call at 10,800 gives 800 and false.
   */
  private boolean isTimerOverPeriodLimit()
  {
    return (System.currentTimeMillis() - timerLastReadTime > timerMaxTimeout) ? true : false;
  }

  /**
   * Starts loading more rows when the last visible row comes within a margin of the end. The
   * margin grows with the list: 20 below 30 rows, 30 from 30, 40 from 40, 60 from 60. Example: 45
   * rows gives 40, so loading starts once row 5 is the last visible; 70 rows gives 60, starting at
   * row 10.
   */
  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState)
  {
    if (!backgroundTaskRunned)
    {
      if (view != null && cd != null && loadingTxt != null && !loadingTxt.equals("Stopped") || view.getLastVisiblePosition() == view.getCount())
      {
        int x = 20;
        if (view.getCount() >= 60)
        {
          x = 60;
        }
        else if (view.getCount() >= 40)
        {
          x = 40;
        }
        else if (view.getCount() >= 30)
        {
          x = 30;
        }

        if (view.getLastVisiblePosition() >= view.getCount() - x || view.getLastVisiblePosition() == view.getCount())
        {
          // Raised before starting, so later scroll events skip until loadMore's worker clears it.
          // Once the search dialog has been opened the countdown starts, and its finish requests
          // the next page; before that, searchFriend runs its checks and opens the dialog.
          backgroundTaskRunned = true;
          if (isSearchDialogOpened)
          {
            cd.start();
          }
          else
          {
            searchFriend();
          }
        }
      }
    }
  }

  /**
   * Only logs when the visible window reaches the end while the adapter holds more rows than the
   * list reports; no load is started here.
   */
  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
  {
    boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
    if (Init.memberAdapter != null && loadMore)
    {
      if (totalItemCount < Init.memberAdapter.getCount())
      {
        Log.d("MemberList", "MemberList | onScroll loadmore...");
      }
    }
  }

  /**
   * Menu key returns false without reaching super. Back shows the content of the sliding menu when
   * it is open or Init.rbmView is null, and otherwise asks the parent activity to confirm exiting.
   * Other keys go to the default handling.
   */
  @Override
  @SuppressLint("NewApi")
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean handled = false;
    if (keyCode == KeyEvent.KEYCODE_MENU)
    {
      return false;
    }
    else if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      if (Init.rbmView == null || MultiPurposeTab.smenu.isMenuShowing())
      {
        MultiPurposeTab.smenu.showContent();
      }
      else
      {
        DeviceUtil.exitAppConfirmation(getParent());
      }
      handled = true;
    }
    else
    {
      handled = super.onKeyDown(keyCode, event);
    }
    return handled;
  }

	/**
	 * Used by the Call broadcast with true and by a profile-photo tap with false. Passing true
	 * places the call right away, before the ad appears.
	 */
	public void displayInterstitial(boolean isCall) {
		this.isCall = false;
		if (isCall)
			call(true);
		createInterstitialAd();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Disable title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature has to run before any content is set, which is why it precedes
		// super.onCreate and setContentView.
		super.onCreate(savedInstanceState);

		// Only the non-meditation layout has the search icon; touching it goes through
		// searchFriend's checks before the search dialog.
		if (!IMService.isMeditation) {
			currContentId = R.layout.list_screen_no_member;
			setContentView(currContentId);

			// For search members.
			imageView1 = (ImageView) findViewById(R.id.imageView1);
			imageView1.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					searchFriend();
					// Returning false leaves the touch event to the view's normal handling.
					return false;
				}
			});
		} else {
			currContentId = R.layout.list_screen_no_activity;
			setContentView(currContentId);
		}

		// Keeps the keyboard hidden when the activity is launched.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Refresh and pull down feature.
		pullToRefreshView = (PullToRefreshListView) findViewById(R.id.list);
		if (pullToRefreshView != null) {
			pullToRefreshView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
						public void onRefresh(PullToRefreshBase<ListView> refreshView) {
							// Pull-to-refresh runs GetDataTask, which moves the offset back one
							// page before searching.
							new GetDataTask().executeOnExecutor(Executors.newCachedThreadPool());
						}
					});
			// Sets the divider drawable.
			pullToRefreshView.setDividerDrawable(getResources().getDrawable(
					R.drawable.list_divider));
		}

		Init.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (pullToRefreshView != null) {
					pullToRefreshView.demo();
				}
			}
		}, 200);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer holds the load-more text, progress bar and stop button. It is inflated in
		// every mode so those fields are never null, but attached to the list only outside
		// meditation.
		footerView = inflater.inflate(R.layout.more_result, null, false);
		if (!IMService.isMeditation) {
			getListView().addFooterView(footerView);
		}

		// Build.VERSION.SDK is the API level as a string; it is parsed here and at the other SDK
		// checks in this class.
		if (Integer.valueOf(Build.VERSION.SDK).intValue() >= 10) {

			// Social Auth.
			if (shareBtn == null || shareBtnForOnlineStatus == null) {
				shareBtn = new Button(this);
				shareBtnForOnlineStatus = new Button(this);

				if (!IMService.isMeditation) {
					shareBtn.setVisibility(View.INVISIBLE);

					// Dialog listener is implemented by applications to receive
					// events from social auth library.
					adapter = new SocialAuthAdapter(new ResponseListener(), true);

					// Add providers
					adapter.addProvider(SocialAuthAdapter.Provider.FACEBOOK,
							R.drawable.facebook);
					adapter.addProvider(SocialAuthAdapter.Provider.TWITTER,
							R.drawable.twitter);

					// Enable the share button.
					adapter.enable(shareBtn, true);

					// For Online Status.
					adapterForOnlineStatus = new SocialAuthAdapter(
							new ResponseListenerForOnlineStatus(), true);
					adapterForOnlineStatus.addProvider(
							SocialAuthAdapter.Provider.FACEBOOK,
							R.drawable.facebook);
					adapterForOnlineStatus.addProvider(
							SocialAuthAdapter.Provider.TWITTER,
							R.drawable.twitter);
					adapterForOnlineStatus.enable(shareBtnForOnlineStatus, true);
				} else {
					shareBtn.setVisibility(View.GONE);
					shareBtnForOnlineStatus.setVisibility(View.GONE);
				}
			}
		}

		// Inflate the Progress Bar.
		progressBar = (ProgressBar) footerView.findViewById(R.id.progressBar1);

		loadingTxt = (TextView) footerView.findViewById(R.id.loadingTxt);
		stoploading = (ImageView) footerView.findViewById(R.id.stoploading);
		stoploading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopLoad();
			}
		});

		footer1 = (TextView) footerView.findViewById(R.id.footer_1);
		LinearLayout linearLayout0 = (LinearLayout) footerView
				.findViewById(R.id.linearLayout0);
		// The footer row acts as a more button while no load is running. With no service or no
		// search type chosen it goes through searchFriend; offline it shows dialog 6; otherwise
		// loadMore fetches the next page.
		linearLayout0.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (progressBar.getVisibility() != View.VISIBLE) {
					if (Init.imService == null || mSeekinga == null
							|| mSeekinga.equals("")) {
						searchFriend();
					} else {
						if (!NetworkUtil.isNetworkConnected(
								Init.instance, Context.CONNECTIVITY_SERVICE)) {
							Init.handler.post(new Runnable() {
								@Override
								public void run() {
									showDialog(6);
								}
							});
						} else {
							loadMore();
						}
					}
				}
			}
		});

		// Create the interstitial.
		interstitialAd = new PublisherInterstitialAd(this);
		interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");

		// Create ad listener.
		interstitialAd.setAdListener(new InterstitialAdListener());

		// Ad setup waits 500 ms after creation. When AdBuddiz has no ad to show, the request falls
		// back to the interstitial through showAdmob.
		Init.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Initialize AdBuddiz.
				AdBuddiz.setPublisherKey("YOUR_ADBUDDIZ_PUBLISHER_KEY");
				AdBuddiz.cacheAds(MemberList.this);
				AdBuddiz.setDelegate(new AdBuddizDelegate() {
					@Override
					public void didCacheAd() {
						// Called when an ad has finished caching, meaning that
						// you can
						// show it after.
					}

					@Override
					public void didShowAd() {
						// Called when an ad is displayed on the screen
					}

					@Override
					public void didFailToShowAd(AdBuddizError error) {
						// Called when there is no ad to show.
						showAdmob();
					}

					@Override
					public void didClick() {
						// Called when the user clicked on the displayed ad
					}

					@Override
					public void didHideAd() {
						// Called when the ad view was closed
					}
				});
			}
		}, 500);

		// Apply to list view
		getListView().setDivider(getResources().getDrawable(R.drawable.list_divider));

		// Sets a custom vertical scrollbar thumb via reflection.
		try {
			// The custom scrollbar thumb is set through the private framework fields mScrollCache
			// and scrollBar and the method setVerticalThumbDrawable. If any of them is absent, the
			// exception is dropped and the default thumb stays.
			Field f = View.class.getDeclaredField("mScrollCache"); f.setAccessible(true);
			Object sc = f.get(getListView());
			f = sc.getClass().getDeclaredField("scrollBar"); f.setAccessible(true);
			sc = f.get(sc);
			Method m = sc.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class); m.setAccessible(true);
			m.invoke(sc, getResources().getDrawable(R.drawable.scrollbar));
		} catch (Exception e) {}

		// uiHelper carries the Facebook dialog lifecycle; onResume, onPause, onActivityResult and
		// onDestroy all forward to it.
		uiHelper = new UiLifecycleHelper(this, null);
	    uiHelper.onCreate(savedInstanceState);
	}

	/**
	 * Starts loading the interstitial; InterstitialAdListener.onAdLoaded shows it when it is
	 * ready.
	 */
	private void showAdmob() {
		// Create an ad request.
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

		// Begin loading your interstitial.
		interstitialAd.loadAd(adRequest);
	}

	/**
	 * Picks one of the two ad sources at random, each about half the time.
	 */
	public void createInterstitialAd() {
		if (new Random().nextBoolean()) {
			AdBuddiz.showAd(MemberList.this);
		} else {
			showAdmob();
		}
	}

	/**
	 * Calls need data-usage consent stored per user under agree_data_usage_ plus the username or
	 * email. With consent, a bypass or a friend is called at once and a non-friend gets a toast.
	 * Without consent, a dialog asks; Allow stores true and calls calNow directly, skipping the
	 * friend check, while No stores false.
	 */
	private void call(boolean bypass) {
		if (Init.settings.getBoolean("agree_data_usage_" + IMService.usernameOrEmail,
					false)) {
				if (bypass || (callusername != null && FriendController.isFriend(callusername))) {
					calNow();
				} else {
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(MultiPurposeTab.toastId,
							(ViewGroup) findViewById(R.id.toast_layout_root));

					ImageView image = (ImageView) layout.findViewById(R.id.image);
					image.setImageResource(R.drawable.info);

					TextView text = (TextView) layout.findViewById(R.id.text);
					text.setText(getString(R.string.call_isfriend));

					Toast toast = new Toast(Init.instance);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setView(layout);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (!Init.agreeDataDialog) {
			// This flag keeps a second consent dialog from opening while one is up. Either button,
			// or leaving the dialog with Back, clears the flag again.
			Init.agreeDataDialog = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this,
					R.style.Theme_Sherlock_Dialog);
			AlertDialog alert;
			builder.setMessage(getString(R.string.agree_data_usage))
					.setPositiveButton(
							R.string.allow_data_usage,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Init.agreeDataDialog = false;
									Init.editor.putBoolean(
											"agree_data_usage_" + IMService.usernameOrEmail, true);
									Init.editor.commit();
									calNow();
								}
							})
					.setNegativeButton(getString(R.string.NO),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Init.agreeDataDialog = false;
									Init.editor.putBoolean(
											"agree_data_usage_" + IMService.usernameOrEmail, false);
									Init.editor.commit();
									dialog.cancel();
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									Init.agreeDataDialog = false;
								}
							});

			alert = builder.create();
			alert.getWindow().setBackgroundDrawableResource(
					R.drawable.transparent);
			alert.show();

			if (!MultiPurposeTab.tabletSize) {
				TextView textview = ((TextView) alert
						.findViewById(android.R.id.message));
				if (textview != null)
					textview.setMaxWidth(250);
			}

			Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
			if (b != null) {
				b.setTextColor(Color.WHITE);
				b.setTypeface(Typeface.create("sans-serif",
						Typeface.NORMAL));
				b.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.button_background));
			}
			b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (b != null) {
				b.setTextColor(Color.WHITE);
				b.setTypeface(Typeface.create("sans-serif",
						Typeface.NORMAL));
				b.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.button_background));
			}
		}
	}

	/**
	 * Asks the server whether the call may go ahead and acts on the code from allowCall. Zero and
	 * below, except -11 and -111, show an error toast; above 60 or -111 start the call; everything
	 * else, which is 1 to 60 and -11, shows the insufficient-credit toast and opens BuyCallCredit.
	 * Example: 45 is insufficient, 120 calls.
	 */
	private void calNow() {
		if (!NetworkUtil.isNetworkConnected(Init.instance,
				Context.CONNECTIVITY_SERVICE))
			showDialog(8);
		else if (callusername != null) {
			try {
				int r = Init.imService.allowCall(callusername);
				// Error codes: 0 opens BuyCallCredit after 2 s, -99 opens UploadPhotos after 2 s,
				// -999 and -9999 have their own texts, and any other code shows the connection
				// error.
				if (r <= 0 && r != -11 && r != -111) {
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(MultiPurposeTab.toastId,
							(ViewGroup) findViewById(R.id.toast_layout_root));

					ImageView image = (ImageView) layout.findViewById(R.id.image);
					image.setImageResource(R.drawable.info);

					TextView text = (TextView) layout.findViewById(R.id.text);
					if (r == 0) {
						text.setText(getString(R.string.call_buy_credit_empty));

						Init.handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Intent i = new Intent(Init.instance,
										BuyCallCredit.class);
								i.putExtra(BuyCallCredit.IS_BUYCALLCREDIT, "true");
								i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivity(i);
							}
						}, 2000);
					} else if (r == -99) {
						text.setText(getString(R.string.call_no_photo));

						Init.handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Intent i = new Intent(Init.instance,
										UploadPhotos.class);
								startActivity(i);
							}
						}, 2000);
					} else if (r == -999)
						text.setText(getString(R.string.call_blocked));
					else if (r == -9999)
						text.setText(getString(R.string.call_privacy_error));
					else
						text.setText(getString(R.string.call_connection_error));

					Toast toast = new Toast(Init.instance);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setView(layout);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.show();
				} else if (r > 60 || r == -111) {
					// Set up the sip profile.
					Intent in = new Intent("Setup SIP Profile");
					in.putExtra("isCall", "true");
					sendBroadcast(in);
					SipProfile acc = MultiPurposeTab.builtProfile;
					if (acc != null) {
						// The admin account is never called; that case shows an offline toast
						// instead.
						if (!callusername.equals("admin")) {
							Intent i = new Intent(
								Intent.ACTION_CALL);

							// The call intent carries a SIP URI for the callee and is limited to
							// one package, with the caller's id, username and this app's package
							// as extras.
							i.setData(SipUri.forgeSipUri(
									"droidmsgsip", callusername));
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.setPackage("com.droidmsgsip");
							i.putExtra("userid", IMService.userid);
							i.putExtra("callusername",
									IMService.username);
							i.putExtra("package", getApplicationContext()
									.getPackageName());
							startActivity(i);
						} else {
							LayoutInflater inflater = getLayoutInflater();
							View layout = inflater
									.inflate(
											MultiPurposeTab.toastId,
											(ViewGroup) findViewById(R.id.toast_layout_root));

							ImageView image = (ImageView) layout
									.findViewById(R.id.image);
							image.setImageResource(R.drawable.info);

							TextView text = (TextView) layout
									.findViewById(R.id.text);
							text.setText(getString(R.string.admin_is_offline));

							Toast toast = new Toast(Init.instance);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.setView(layout);
							toast.setDuration(Toast.LENGTH_LONG);
							toast.show();
						}
					}
				} else {
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(MultiPurposeTab.toastId,
							(ViewGroup) findViewById(R.id.toast_layout_root));

					ImageView image = (ImageView) layout.findViewById(R.id.image);
					image.setImageResource(R.drawable.info);

					TextView text = (TextView) layout.findViewById(R.id.text);
					text.setText(getString(R.string.call_buy_credit_insufficient));

					Toast toast = new Toast(Init.instance);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setView(layout);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.show();

					Init.handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent i = new Intent(Init.instance,
									BuyCallCredit.class);
							i.putExtra(BuyCallCredit.IS_BUYCALLCREDIT, "true");
							i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(i);
						}
					}, 2000);

				}
			} catch (Exception ex2) {
				// Any exception, including a missing service, ends in a log line and the
				// connection error toast.
				Log.e(TAG, "calNow failed: " + ex2);
				Toast.makeText(Init.instance, getString(R.string.call_connection_error),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
    public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getInstance().setContext(this);
    }

    /**
     * The analytics stop is sent 100 ms later on the UI thread, and any exception from it is
     * ignored.
     */
    @Override
    public void onStop() {
		super.onStop();
		Init.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						try {
							EasyTracker.getInstance().activityStop(MemberList.this);
						} catch (Exception e) {
						}
					}
				});
			}
		}, 100);
    }

	/**
	 * Stops paging: cancels the toast, the countdown and the page task, nulls both so later checks
	 * see them gone, and swaps the footer back to the more row. The Stopped text is set while its
	 * view is hidden.
	 */
	private void stopLoad() {
		if (toast != null)
			toast.cancel();

		if (cd != null) {
			cd.cancel();
			cd = null;
		}

		if (backgroundTask != null) {
			backgroundTask.cancel(true);
			backgroundTask = null;
		}

		loadingTxt.setText("Stopped");
		loadingTxt.setVisibility(View.INVISIBLE);
		stoploading.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		footer1.setVisibility(View.VISIBLE);
	}

	/**
	 * Fetches the next page. After 1.5 s the footer shows progress, then a plain thread calls
	 * search(false, false), which moves Init.next forward 30 before requesting. An empty result
	 * hides the progress 1 s later and ends the spinner; a non-empty one leaves the progress up
	 * until updateData resets the footer. Either way backgroundTaskRunned is cleared for the next
	 * scroll.
	 */
	private void loadMore() {
		Init.handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				loadingTxt.setText("");
				loadingTxt.setVisibility(View.INVISIBLE);
				stoploading.setVisibility(View.INVISIBLE);
				footer1.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.VISIBLE);

				Init.handler.post(new Runnable() {
					@Override
					public void run() {
						Thread thread = new Thread() {
							@Override
							public void run() {
								String result = search(false, false);

								if (result == null
										|| (result != null && result
												.equals(""))) {
									MemberList.this
											.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Init.handler
															.postDelayed(
																	new Runnable() {
																		@Override
																		public void run() {
																			loadingTxt
																					.setVisibility(View.INVISIBLE);
																			stoploading
																					.setVisibility(View.INVISIBLE);
																			progressBar
																					.setVisibility(View.INVISIBLE);
																			footer1.setVisibility(View.VISIBLE);
																		}
																	}, 1000);
													Intent i = new Intent(
															"Spinner Bar End");
													i.putExtra("", "");
													sendBroadcast(i);
												}
											});
								}

								backgroundTaskRunned = false;
							}
						};
						thread.start();
					}
				});
			}
		}, 1500);
	}

	/** Post to Facebook Online Status. */
	@SuppressWarnings("deprecation")
	private void postToFb() {
		// Posts whatever pMsgEditText holds right now, which is the status message when reached
		// from the online status flow; an empty text posts nothing. The result goes to
		// MessageListener.
		if (adapterForOnlineStatus != null && pMsgEditText.getText() != null
				&& !pMsgEditText.getText().toString().equals("")) {

			// For post to user's wall.
			adapterForOnlineStatus.updateStatus(pMsgEditText.getText()
					.toString(), new MessageListener(), false);
		}
	}

	/** Post to Twitter Online Status. */
	@SuppressWarnings("deprecation")
	private void postToTwitter() {
		// Same as postToFb, with the add_to_twitter text appended after a space.
		if (adapterForOnlineStatus != null && pMsgEditText.getText() != null
				&& !pMsgEditText.getText().toString().equals("")) {
			String msg = pMsgEditText.getText().toString() + " "
					+ getString(R.string.add_to_twitter);

			adapterForOnlineStatus.updateStatus(msg, new MessageListener(), false);
		}
	}

	// To receive authentication response.
	private final class ResponseListenerForOnlineStatus implements DialogListener {
		@Override
		public void onComplete(Bundle values) {
			// Authentication completes before posting. isFBPosted selects Facebook when false and
			// Twitter when true.
			// It also picks which failure counter MessageListener.onError uses.
			if (!isFBPosted)
				postToFb();
			else
				postToTwitter();
		}

		@Override
		public void onBack() {
		}

		@Override
		public void onCancel() {
			Log.d("MemberList", "Authentication Cancelled");
		}

		/**
		 * Only an offline failure shows dialog 8; other authorization errors are just logged.
		 */
		@Override
		public void onError(SocialAuthError socialAuthError) {
			Log.d("MemberList", "Authentication Error");
			if (!NetworkUtil.isNetworkConnected(
					Init.instance, Context.CONNECTIVITY_SERVICE)) {
				Init.handler.post(new Runnable() {
					@Override
					public void run() {
						showDialog(8);
					}
				});
			}
		}
	}

	/**
	 * Installs the member adapter, loads the current members into it, prepares the online status
	 * dialog and wires long-press, context menu and scroll handling. The adapter is created once
	 * and kept in Init.memberAdapter, so a later instance reuses it. This must run before
	 * initOnlineStatus, which fills the onlineStatusDG created here.
	 */
	private void showMemberList(boolean isVideocall) {
		showMemberListLoaded = true;

		if (Init.memberAdapter == null) {
			Init.memberAdapter = new MemberListAdapter(MemberList.this);
		}
		setListAdapter(Init.memberAdapter);
		Init.threadPool.submit(new Runnable() {
			public void run() {
				new AsyncTask<Integer, Void, Boolean>() {
					protected Boolean doInBackground(Integer... result) {
						Init.handler.post(new Runnable() {
							public void run() {
								MemberList.this.runOnUiThread(new Runnable() {
									public void run() {
										// Loads whatever MemberController holds now, so rows
										// appear without a new server request.
										updateData(MemberController.getMembersInfo(), isVideocall);
									}
								});
							}
						});
						return true;
					}

					protected void onPostExecute(Boolean result) {
					}
				}.executeOnExecutor(Executors
						.newCachedThreadPool(), new Integer[] {
						});
			}
		});

		onlineStatusDG = new Dialog(MemberList.this);
		onlineStatusDG.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		onlineStatusDG.setCanceledOnTouchOutside(true);
		onlineStatusDG.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		onlineStatusDG.setContentView(R.layout.online_status);
		// imageView is static, so this dialog's picture view is the one onActivityResult and
		// downloadUserface later update. It starts with the default avatar.
		imageView = ((ImageView) onlineStatusDG.findViewById(R.id.dp));
		if (imageView != null) {
			imageView.setScaleType(ScaleType.CENTER);
			Init.threadPool
					.submit(new PhotoToLoad(ImageManager
							.getRoundedCornerBitmap("userface_default_big", R.drawable.userface_default_big,
									96, 96, 360, true), imageView));
		}

		final TextView hiddenTextView = (TextView) findViewById(R.id.hiddenTextView);

		getListView().setSmoothScrollbarEnabled(true);
		getListView().setFastScrollEnabled(true);
		getListView().setScrollingCacheEnabled(true);
		getListView().setOnItemLongClickListener(
				new android.widget.AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View v, int index, long id) {
						// Positions above 0 are shifted down one, so list position 1 maps to
						// adapter item 0; position 0 also maps to item 0.
						if (index > 0)
							index = index - 1;
						BackgroundSelector
								.changeColor(v, Init.handler, MemberList.this);
						memberInfo = Init.memberAdapter.getItem(index);
						// hiddenTextView passes the chosen username to the context menu builder;
						// admin or a missing member leaves it empty, which yields an empty menu.
						// Returning false lets the long press go on to open the context menu.
						if (memberInfo != null
								&& !memberInfo.musername.equals("admin"))
							hiddenTextView.setText(memberInfo.musername);
						else
							hiddenTextView.setText("");

						return false;
					}
				});

		getListView().setOnCreateContextMenuListener(
				new OnCreateContextMenuListener() {
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenuInfo menuInfo) {
						// Items 0 and 1 appear for any named member; item 2, send email, only when
						// the member is not the current user. The ids match the cases in
						// onContextItemSelected.
						String username = hiddenTextView.getText().toString();
						if (username != null && !username.equals("")) {
							menu.add(0, 0, 0,
									"Add " + username + " as friend?");
							menu.add(0, 1, 1,
									"Add " + username + " to favorites?");
							if (!username.equals(IMService.username))
								menu.add(0, 2, 2, getString(R.string.sendmsgto)
										+ " " + username + "?");
						}
					}
				});

		getListView().setOnScrollListener(this);
	}

	/**
	 * Handles the three context items for memberInfo: 0 sends a friend request, 1 adds to
	 * favorites, 2 opens sendEmail. The friend and favorites cases hop through the pool, an
	 * AsyncTask, Init.handler and runOnUiThread, check the network and that the member is not the
	 * current user, make the request, then start a thread whose only job is to post the result
	 * toast.
	 */
	public boolean onContextItemSelected(MenuItem item) {


		switch (item.getItemId()) {
		case 0:
			// add as friend
			Init.threadPool.submit(new Runnable() {
				public void run() {
					new AsyncTask<Integer, Void, Boolean>() {
						protected Boolean doInBackground(Integer... result) {
							if (memberInfo != null) {
								Init.handler.post(new Runnable() {
									public void run() {
										MemberList.this.runOnUiThread(new Runnable() {
											public void run() {
												// This thread only posts to Init.handler; it runs
												// after the request and turns addFriendResult into
												// the toast text.
												final Thread killToastTh = new Thread() {
													public void run() {
														Init.handler.post(new Runnable() {
															public void run() {
																
																// Checks that the current user has a photo, asking a
																// second time when the first answer is 0. 0 fails, 2
																// asks to complete the profile and opens
																// UploadPhotos after 2 s, 1 shows the request
																// result.
																int rs = Init.imService.checkPhotoExist();

																LayoutInflater inflater = getLayoutInflater();
																View layout = inflater.inflate(
																		MultiPurposeTab.toastId,
																		(ViewGroup) findViewById(R.id.toast_layout_root));

																ImageView image = (ImageView) layout
																		.findViewById(R.id.image);
																image.setImageResource(R.drawable.info);

																TextView toastTxt = (TextView) layout
																		.findViewById(R.id.text);

																toast = new Toast(
																		Init.instance);
																toast.setGravity(
																		Gravity.CENTER, 0,
																		0);
																toast.setView(layout);
																// Duration 0 is the value of Toast.LENGTH_SHORT.
																toast.setDuration(0);

																if (rs == 0) {
																	rs = Init.imService.checkPhotoExist();
																}
																
																if (rs == 0) {
																	toastTxt
																			.setText(getString(R.string.new_friend_failed));
																} else if (rs == 2) { 
																	toastTxt
																			.setText(getString(R.string.complete_profile));
																	Init.handler.postDelayed(new Runnable() {
																		public void run() {
																				Intent i = new Intent(MemberList.this,
																						UploadPhotos.class);
																				startActivity(i);																			
																		}

																	}, 2000);

																} else if (rs == 1) {
																	
																	if ((Init.imService != null)
																			&& (memberInfo.musername != null)
																			&& (IMService.username != null)
																			&& (!memberInfo.musername
																				.equals(IMService.username))) {
																			
																		// Maps the stored result: 0 failed, 1 request sent,
																		// 2 not found, 3 already a friend, shown as the name
																		// followed by the exist text.
																		if (addFriendResult == 0)
																			toastTxt
																				.setText(getString(R.string.new_friend_failed));
																		else if (addFriendResult == 1)
																			toastTxt
																				.setText(getString(R.string.request_sent));
																		else if (addFriendResult == 2)
																			toastTxt
																			.setText(getString(R.string.new_friend_not_found));
																		else if (addFriendResult == 3)
																			toastTxt
																			.setText(memberInfo.musername
																					+ " "
																					+ getString(R.string.new_friend_exist_end));
																		
																	} else {
																		toastTxt
																		.setText(getString(R.string.request_error));
																	}
																}
																

																if (toast != null) {
																	toast.setGravity(
																			Gravity.CENTER,
																			0, 0);
																	toast.show();
																}
															}
														});
													}
												};

												// Offline shows dialog 2. The current user's own
												// row, a missing name or a missing service skips the
												// request and starts the toast thread directly.
												if (!NetworkUtil.isNetworkConnected(
														Init.instance,
														Context.CONNECTIVITY_SERVICE))
													showDialog(2);
												else if ((Init.imService != null)
														&& (memberInfo.musername != null)
														&& (IMService.username != null)
														&& (!memberInfo.musername
																.equals(IMService.username))) {
													LayoutInflater inflater = getLayoutInflater();
													View layout = inflater
															.inflate(
																	MultiPurposeTab.toastId,
																	(ViewGroup) findViewById(R.id.toast_layout_root));

													ImageView image = (ImageView) layout
															.findViewById(R.id.image);
													image.setImageResource(R.drawable.info);

													toast = new Toast(
															Init.instance);
													toast.setGravity(
															Gravity.CENTER, 0,
															0);
													toast.setView(layout);
													toast.setDuration(0);

													Init.threadPool.submit(new Runnable() {
														public void run() {
															new AsyncTask<Integer, Void, Boolean>() {
																protected Boolean doInBackground(Integer... result) {
																	Init.handler.post(new Runnable() {
																		public void run() {
																			final Thread thread = new Thread() {
																				public void run() {
																					runOnUiThread(new Runnable() {
																						public void run() {
																							Intent i = new Intent(
																									"Spinner Bar Start");
																							i.putExtra("", "");
																							sendBroadcast(i);
																						}
																					});

																					// The request is made only when the user has a
																					// photo; otherwise nothing is sent and the toast
																					// thread reports from its own photo check.
																					if (Init.imService.checkPhotoExist() == 1) {

																						// A system code of 0 is fetched once more; if it is
																						// still 0, failure is shown and no request is sent.
																						int fsyscode = Init.imService.getUserSysCode(memberInfo.musername);

																					
																						TextView toastTxt = (TextView) layout
																								.findViewById(R.id.text);
																						if (fsyscode == 0) {
																							fsyscode = Init.imService.getUserSysCode(memberInfo.musername);
																						}
																						
																						if (fsyscode == 0) {
																							toastTxt
																									.setText(getString(R.string.new_friend_failed));
																						} else {
																							// A 0 result is retried once. On 1 the new friend is
																							// put at the front of the local friend list and
																							// recorded in Init.usernameJustApproved.
																							addFriendResult = Init.imService.addNewFriendRequest(memberInfo.musername);
																							if (addFriendResult == 0) {
																								addFriendResult = Init.imService.addNewFriendRequest(memberInfo.musername);
																							}
																							if (addFriendResult == 1) {
																										
																								Vector<FriendInfo> friendProfileWithVirtualCams = new Vector<FriendInfo>();
			
																								FriendInfo fInfo = new FriendInfo();
			
																								fInfo.fusername = memberInfo.musername;
																								fInfo.fsyscode = String
																										.valueOf(fsyscode);
																								
			
																								
			
																								if (fInfo.fusername != null && fInfo.fsyscode != null) {
																									friendProfileWithVirtualCams.add(fInfo);
																									Log.d("MemberList", "MemberList | Init.usernameJustApproved.add[" + fInfo.fsyscode + "]");
																									Init.usernameJustApproved.add(fInfo.fusername);
																								}
			
									
																								int approvedFriendCount = friendProfileWithVirtualCams.size();
			
																								FriendInfo[] oldFriendsInfo = FriendController.getFriendsInfo();
			
																								int oldFriendCount = oldFriendsInfo.length;
			
																							
																								// Merged array: new entries first, then the old
																								// list. Example: 1 new and 12 old friends give 13
																								// entries, with the new one at index 0.
																								FriendInfo[] refinedFriendProfileWithVirtual = new FriendInfo[approvedFriendCount + oldFriendCount];
			
																								for (int i2 = 0; i2 < approvedFriendCount; i2++)
																									refinedFriendProfileWithVirtual[i2] = friendProfileWithVirtualCams.get(i2);
			
																								for (int i2 = 0; i2 < oldFriendCount; i2++)
																									refinedFriendProfileWithVirtual[i2 + approvedFriendCount] = oldFriendsInfo[i2];
			
																								FriendController.setFriendsInfo(refinedFriendProfileWithVirtual);
																							}
																						}
																					}

																					runOnUiThread(new Runnable() {
																						public void run() {
																							Intent i = new Intent(
																									"Spinner Bar End");
																							i.putExtra("", "");
																							sendBroadcast(i);

																							// The toast thread starts only after the request has
																							// finished and the spinner has ended, so it reads
																							// the updated addFriendResult.
																							killToastTh.start();
																									
																						}
																					});

																				}
																			};

																			thread.start();
																		}
																	});

																	return true;
																}

																protected void onPostExecute(Boolean result) {
																}
															}.executeOnExecutor(Executors
																	.newCachedThreadPool(),
																	new Integer[] {
																	});
														}
													});
												} else
													MemberList.this.runOnUiThread(new Runnable() {
														public void run() {
															killToastTh.start();
														}
													});
											}
										});
									}
								});
							}
							return true;
						}

						protected void onPostExecute(Boolean result) {
						}
					}.executeOnExecutor(Executors.newCachedThreadPool(),
							new Integer[] {
							});
				}
			});
			break;
		// Favorites: a member already marked as a favorite gets result 2 with no request;
		// otherwise addFavoritesRequest decides. The toast thread then ends the spinner and shows
		// the result.
		case 1:	
			// add to favorites
			Init.threadPool.submit(new Runnable() {
				public void run() {
					new AsyncTask<Integer, Void, Boolean>() {
						protected Boolean doInBackground(Integer... result) {
							if (memberInfo != null) {
								Init.handler.post(new Runnable() {
									public void run() {
										MemberList.this.runOnUiThread(new Runnable() {
											public void run() {
												final Thread killToastTh = new Thread() {
													public void run() {
														Init.handler.post(new Runnable() {
															public void run() {
																Intent i = new Intent(
																		"Spinner Bar End");
																i.putExtra("", "");
																sendBroadcast(i);

																LayoutInflater inflater = getLayoutInflater();
																View layout = inflater
																		.inflate(
																				MultiPurposeTab.toastId,
																				(ViewGroup) findViewById(R.id.toast_layout_root));

																ImageView image = (ImageView) layout
																		.findViewById(R.id.image);
																image.setImageResource(R.drawable.info);

																TextView toastTxt = (TextView) layout
																		.findViewById(R.id.text);

																toast = new Toast(
																		Init.instance);
																toast.setGravity(
																		Gravity.CENTER, 0,
																		0);
																toast.setView(layout);
																toast.setDuration(0);

																if ((Init.imService != null)
																		&& (memberInfo.musername != null)
																		&& (IMService.username != null)
																		&& (!memberInfo.musername
																				.equals(IMService.username))) {
																	if (addFavoritesResult == 0)
																		toastTxt
																				.setText(getString(R.string.add_favorites_failed));
																	else if (addFavoritesResult == 1) {
																		// On a sent request, the favorites list is requested
																		// again and the current members are fed back into
																		// the adapter so the rows redraw.
																		toastTxt
																				.setText(getString(R.string.request_sent));

																		Init.handler.post(new Runnable() {
																			public void run() {
																				final Thread thread = new Thread() {
																					public void run() {																						
																						runOnUiThread(new Runnable() {
																							public void run() {
																								HttpPostSerialExecutorTask hset = new HttpPostSerialExecutorTask();
																								hset.setParam(false, 0, IMService.username, null, null, null, null, null, null, null, null, null, false, "getFavoritesList", false, false, false);
																								hset.executeOnExecutor(Executors.newCachedThreadPool(), new String[] {});																							
																								updateData(MemberController.getMembersInfo(), false); 
																							}
																						});																						
																					}
																				};

																				thread.start();
																			}
																		});																		
																	} else if (addFavoritesResult == 2)
																		toastTxt
																				.setText(memberInfo.musername
																						+ " "
																						+ getString(R.string.add_favorites_exist_end));
																} else
																	toastTxt
																			.setText(getString(R.string.request_error));

																if (toast != null)
																	toast.show();
															}
														});
													}
												};

												if (!NetworkUtil.isNetworkConnected(
														Init.instance,
														Context.CONNECTIVITY_SERVICE))
													showDialog(2);
												else if ((Init.imService != null)
														&& (memberInfo.musername != null)
														&& (IMService.username != null)
														&& (!memberInfo.musername
																.equals(IMService.username))) {
													final Thread thread = new Thread() {
														public void run() {
															MemberList.this
																	.runOnUiThread(new Runnable() {
																		public void run() {
																			Intent i = new Intent(
																					"Spinner Bar Start");
																			i.putExtra("",
																					"");
																			sendBroadcast(i);
																		}
																	});

															Init.threadPool
																	.submit(new Runnable() {
																		public void run() {
																			new AsyncTask<Integer, Void, Boolean>() {
																				protected Boolean doInBackground(
																						Integer... result) {
																					Init.handler
																							.post(new Runnable() {
																								public void run() {
																									// isFavorites on the member skips the request and
																									// yields 2, shown as already in favorites.
																									if (memberInfo.isFavorites) {
																										addFavoritesResult = 2;
																									}
																									else {
																										addFavoritesResult = Init.imService
																												.addFavoritesRequest(
																														memberInfo.musername,
																														IMService.username);
																									}

																									MemberList.this
																											.runOnUiThread(new Runnable() {
																												public void run() {
																													Intent i = new Intent(
																															"Spinner Bar End");
																													i.putExtra(
																															"",
																															"");
																													sendBroadcast(i);

																													killToastTh
																															.start();
																												}
																											});
																								}
																							});

																					return true;
																				}

																				protected void onPostExecute(
																						Boolean result) {
																				}
																			}.executeOnExecutor(
																					Executors
																							.newCachedThreadPool(),
																					new Integer[] {
																					});
																		}
																	});
														}
													};

													thread.start();
												} else
													MemberList.this.runOnUiThread(new Runnable() {
														public void run() {
															killToastTh.start();
														}
													});

											}
										});
									}
								});
							}
							return true;
						}

						protected void onPostExecute(Boolean result) {
						}
					}.executeOnExecutor(Executors.newCachedThreadPool(),
							new Integer[] {
							});
				}
			});
			break;
		case 2:
			try {
				// Exceptions from building the email dialog are dropped.
				sendEmail();
			} catch (Exception e) {
			}
			break;
		}
		return true;
	}

	/**
	 * Adds six items in group 1 with ids 3 to 8, which onMenuItemSelected handles: search, new
	 * friend, online status, friend approval, preferences, logout. Returns whatever super
	 * returned.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean support = super.onCreateOptionsMenu(menu);

		menu.add(1, 3, 0, R.string.search_friend).setIcon(
				R.drawable.ic_menu_search);
		menu.add(1, 4, 1, R.string.new_friend).setIcon(R.drawable.ic_menu_add);
		menu.add(1, 5, 2, R.string.change_online_status).setIcon(
				R.drawable.ic_menu_online_status);
		menu.add(1, 6, 3, R.string.friend_approval).setIcon(
				R.drawable.ic_menu_approve_friend);
		menu.add(1, 7, 4, R.string.preferences).setIcon(
				R.drawable.ic_menu_preferences);
		menu.add(1, 8, 5, R.string.logout).setIcon(
				R.drawable.ic_menu_lock_power_off);

		return support;
	}

	/**
	 * Opens the compose dialog addressed to memberInfo, so memberInfo must be set first. Send
	 * needs a subject and a non-empty message and then retries composeEmail on a timer. One second
	 * after opening, a separate check may close the dialog with a toast: no picture of the user, a
	 * country restriction, or an unread message already waiting for that member.
	 */
	private void sendEmail() {
		final Dialog dialog = new Dialog(MemberList.this, R.style.customTheme);
		dialog.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Runnable task = new Runnable() {
			public void run() {
				new AsyncTask<Integer, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(Integer... args) {
						Init.handler.post(new Runnable() {
							public void run() {
								runOnUiThread(new Runnable() {
									public void run() {
										// set title
										dialog.setCanceledOnTouchOutside(true);
										// requestWindowFeature must come before setContentView;
										// the custom title layout is set afterwards.
										dialog.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
										dialog.setContentView(R.layout.compose_email);
										dialog.getWindow().setFeatureInt(
												Window.FEATURE_CUSTOM_TITLE,
												R.layout.title);
										Button homeBtn = (Button) dialog
												.findViewById(R.id.home);
										TextView titleTxt = (TextView) dialog
												.findViewById(R.id.title);
										titleTxt.setText(getString(R.string.compose_email));
										homeBtn.setOnClickListener(new OnClickListener() {
											public void onClick(View v) {
												// Asks before discarding only when something was
												// typed. The message is measured after
												// Teltevik.getOriginalString, so only the original
												// text inside its spans counts. An empty subject and
												// empty message close the dialog with no prompt.
												if ((message != null
														&& message.getText() != null && Teltevik
																.getOriginalString(
																		Init.instance,
																		new SpannableString(
																				message.getText()))
																.length() > 0)
														|| (subject != null
														&& subject
																.getText() != null && subject
																.getText()
																.length() > 0)) {
													AlertDialog.Builder builder = new AlertDialog.Builder(
															MemberList.this,
															R.style.Theme_Sherlock_Dialog);
													builder.setMessage(
															getString(R.string.discard_email))
															.setCancelable(false)
															.setPositiveButton(
																	getString(R.string.YES),
																	new DialogInterface.OnClickListener() {
																		public void onClick(
																				DialogInterface d,
																				int which) {
																			dialog.dismiss();
																			d.dismiss();
																		}
																	})
															.setNegativeButton(
																	getString(R.string.NO),
																	new DialogInterface.OnClickListener() {
																		public void onClick(
																				DialogInterface d,
																				int id) {
																			d.cancel();
																		}
																	});

													AlertDialog alert = builder
															.create();
													alert.getWindow()
															.setBackgroundDrawableResource(
																	R.drawable.transparent);
													alert.show();
													if (!MultiPurposeTab.tabletSize) {
														TextView textView = (TextView) alert
																.findViewById(android.R.id.message);
														if (textView != null)
															textView.setMaxWidth(250);
													}

													Button b = alert
															.getButton(DialogInterface.BUTTON_POSITIVE);
													if (b != null) {
														b.setTextColor(Color.WHITE);
														b.setTypeface(Typeface.create(
																"sans-serif",
																Typeface.NORMAL));
														b.setBackgroundDrawable(getResources()
																.getDrawable(
																		R.drawable.button_background));
													}
													b = alert
															.getButton(DialogInterface.BUTTON_NEGATIVE);
													if (b != null) {
														b.setTextColor(Color.WHITE);
														b.setTypeface(Typeface.create(
																"sans-serif",
																Typeface.NORMAL));
														b.setBackgroundDrawable(getResources()
																.getDrawable(
																		R.drawable.button_background));
													}
												} else {
													dialog.dismiss();
												}
											}
										});
										TextView menuTxt = (TextView) dialog
												.findViewById(R.id.menuTxt);
										menuTxt.setVisibility(View.GONE);
										Button menu = (Button) dialog
												.findViewById(R.id.menu);
										menu.setVisibility(View.GONE);
										try {
											dialog.show();
										} catch (Exception e) {
										}
										// The avatar comes only from the cache; on a miss the
										// noimg text stays.
										ImageView userface = (ImageView) dialog
												.findViewById(R.id.userface);
										if (userface != null) {
											final Bitmap b = Init.bitmapCache
													.getBitmap(
															"loadBitmap_muserfaceicon_"
																	+ memberInfo.musername
																	+ "_128_360",
															0, 0);
											if (b != null) {
												TextView noimg = (TextView) dialog
														.findViewById(R.id.noimg);
												noimg.setText("");
												Init.threadPool
														.submit(new PhotoToLoad(
																b,
																userface));
											}
										}
										final TextView to = (TextView) dialog
												.findViewById(R.id.to);
										if (memberInfo.musername != null) {
											to.setTextColor(Color
													.parseColor("#365C84"));
											to.setText(memberInfo.musername);
										}
										subject = (EditText) dialog
												.findViewById(R.id.subject);
										final TextView textRemaining = (TextView) dialog
												.findViewById(R.id.text_remaining);
										if (textRemaining != null) {
											textRemaining.setTextColor(Color
													.parseColor("#ff0000"));
											textRemaining.setText(2000
													+ " "

													+ getString(R.string.text_remaining));
										}
										message = (TextView) dialog
												.findViewById(R.id.message_content);
										if (message != null) {
											message.addTextChangedListener(new TextWatcher() {

												@Override
												public void beforeTextChanged(
														CharSequence s,
														int start, int count,
														int after) {

												}

												@Override
												public void onTextChanged(
														CharSequence s,
														int start,
														int before, int count) {
													// Remaining = 2000 minus the current length, e.g.
													// 150 characters shows "1850 " plus the label. The
													// length counts s as the view holds it, not the
													// Teltevik original string.
													if (textRemaining != null) {
														textRemaining
																.setText(String
																		.valueOf(2000
																				- s.length())
																		+ " "
																		+ getString(R.string.text_remaining));
													}
												}

												@Override
												public void afterTextChanged(
														Editable s) {

												}

											});
										}
										Button sendBtn = (Button) dialog
												.findViewById(R.id.button_send);
										Button discardBtn = (Button) dialog
												.findViewById(R.id.button_discard);
										discardBtn
												.setOnClickListener(new OnClickListener() {
													public void onClick(View arg0) {
														if ((message != null
																&& message
																		.getText() != null && Teltevik
																		.getOriginalString(
																				Init.instance,
																				new SpannableString(
																						message.getText()))
																		.length() > 0)
																|| (subject != null
																&& subject
																		.getText() != null && subject
																		.getText()
																		.length() > 0)) {
															AlertDialog.Builder builder = new AlertDialog.Builder(
																	MemberList.this,
																	R.style.Theme_Sherlock_Dialog);
															builder.setMessage(
																	getString(R.string.discard_email))
																	.setCancelable(
																			false)
																	.setPositiveButton(
																			getString(R.string.YES),
																			new DialogInterface.OnClickListener() {
																				public void onClick(
																						DialogInterface d,
																						int which) {
																					dialog.dismiss();
																					d.dismiss();
																				}
																			})
																	.setNegativeButton(
																			getString(R.string.NO),
																			new DialogInterface.OnClickListener() {
																				public void onClick(
																						DialogInterface d,
																						int id) {
																					d.cancel();
																				}
																			});

															AlertDialog alert = builder
																	.create();
															alert.getWindow()
																	.setBackgroundDrawableResource(
																			R.drawable.transparent);
															alert.show();
															if (!MultiPurposeTab.tabletSize) {
																TextView textView = (TextView) alert
																		.findViewById(android.R.id.message);
																if (textView != null)
																	textView.setMaxWidth(250);
															}

															Button b = alert
																	.getButton(DialogInterface.BUTTON_POSITIVE);
															if (b != null) {
																b.setTextColor(Color.WHITE);
																b.setTypeface(
																		Typeface.create(
																				"sans-serif",
																				Typeface.NORMAL));
																b.setBackgroundDrawable(getResources()
																		.getDrawable(
																				R.drawable.button_background));
															}
															b = alert
																	.getButton(DialogInterface.BUTTON_NEGATIVE);
															if (b != null) {
																b.setTextColor(Color.WHITE);
																b.setTypeface(
																		Typeface.create(
																				"sans-serif",
																				Typeface.NORMAL));
																b.setBackgroundDrawable(getResources()
																		.getDrawable(
																				R.drawable.button_background));
															}
														} else {
															dialog.dismiss();
														}
													}
												});
										// Both the subject and the message text after
										// Teltevik.getOriginalString must be non-empty; otherwise
										// a send-error toast appears and nothing is sent.
										sendBtn.setOnClickListener(new OnClickListener() {
											public void onClick(View arg0) {
												if (subject.getText().length() > 0
														&& Teltevik
																.getOriginalString(
																		getApplicationContext(),
																		new SpannableString(
																				message.getText()))
																.length() > 0) {
													// show spinner
													Intent i = new Intent(
															"Spinner Bar Start");
													i.putExtra("", "");
													sendBroadcast(i);

													Init.handler.postDelayed(
															new Runnable() {
																public void run() {
																	new AsyncTask<Integer, Void, Boolean>() {

																		@Override
																		protected Boolean doInBackground(
																				Integer... args) {
																			// The latch lets doInBackground wait for the timer
																			// task, and the one-element array carries its result
																			// out, since the anonymous task can only write
																			// through a final reference.
																			final CountDownLatch done = new CountDownLatch(1);
																			final boolean[] sent = new boolean[1];
																			timer = new Timer();
																			// First try at once, then every 3000 ms. Offline
																			// runs do nothing and count no attempt, so the timer
																			// keeps firing until a connection is found.
																			timer.scheduleAtFixedRate(
																					new TimerTask() {
																						public void run() {
																							if (NetworkUtil
																									.isNetworkConnected(
																											Init.instance,
																											Context.CONNECTIVITY_SERVICE)) {
																								boolean result = false;
																								int rs = Init.imService
																										.composeEmail(
																												subject.getText()
																														.toString(),
																												IMService.username,
																												to.getText()
																														.toString(),
																												Teltevik
																														.encodeMessage(new SpannableString(
																																message.getText()
																																		.toString())),
																												IMService.userid,
																												null,
																												null);
																								try {
																									// -99, or any code from -1 upward, counts as sent. A
																									// failure bumps msgTryCount while it is below 3.
																									// Example from a count of 0: failed tries at 0, 3
																									// and 6 s raise it to 3, and the failed try at 9 s
																									// stops the timer and reports failure.
																									if (rs == -99
																											|| rs >= -1) {
																										result = true;
																									}
																									if (msgTryCount < 3
																											&& !result) {
																										msgTryCount++;
																									} else {
																										try {
																											// Cancel and purge run on the timer's own thread,
																											// so no further runs fire. The field is nulled in
																											// every case.
																											timer.cancel();
																											timer.purge();
																										} catch (Exception e) {
																										} finally {
																											timer = null;
																											sent[0] = result;
																											done.countDown();
																										}
																									}
																								} catch (Exception e) {
																								}
																							}
																						}
																					},
																					0,
																					3000);
																			// Waits for the stop branch, so onPostExecute
																			// learns whether the email was sent.
																			try {
																				// Blocks this task's thread until the timer stops;
																				// an interrupt reports failure.
																				done.await();
																			} catch (InterruptedException e) {
																				return false;
																			}
																			return sent[0];
																		}

																		@Override
																		protected void onPostExecute(
																				final Boolean run) {
																			Init.handler.post(new Runnable() {
																				public void run() {
																					runOnUiThread(new Runnable() {
																						public void run() {
																							// Failure shows dialog 7 and keeps the compose
																							// dialog open; success shows a confirmation and
																							// closes it.
																							if (!run) {
																								showDialog(EMAIL_FAILED);
																								return;
																							}
																							AlertDialog.Builder builder = new AlertDialog.Builder(
																									MemberList.this,
																									R.style.Theme_Sherlock_Dialog)
																									.setMessage(
																											R.string.email_sent)
																									.setPositiveButton(
																											R.string.OK,
																											new DialogInterface.OnClickListener() {
																												public void onClick(
																														DialogInterface dialog,
																														int whichButton) {
																													dialog.dismiss();
																												}
																											});
																							AlertDialog alert = builder
																									.create();
																							alert.getWindow()
																									.setBackgroundDrawableResource(
																											R.drawable.transparent);
																							alert.show();
																							if (!MultiPurposeTab.tabletSize) {
																								TextView textView = (TextView) alert
																										.findViewById(android.R.id.message);
																								if (textView != null)
																									textView.setMaxWidth(250);
																							}

																							Button b = alert
																									.getButton(DialogInterface.BUTTON_POSITIVE);
																							if (b != null) {
																								b.setTextColor(Color.WHITE);
																								b.setTypeface(Typeface
																										.create("sans-serif",
																												Typeface.NORMAL));
																								b.setBackgroundDrawable(getResources()
																										.getDrawable(
																												R.drawable.button_background));
																							}
																							b = alert
																									.getButton(DialogInterface.BUTTON_NEGATIVE);
																							if (b != null) {
																								b.setTextColor(Color.WHITE);
																								b.setTypeface(Typeface
																										.create("sans-serif",
																												Typeface.NORMAL));
																								b.setBackgroundDrawable(getResources()
																										.getDrawable(
																												R.drawable.button_background));
																							}
																							dialog.dismiss();
																						}
																					});
																				}
																			});
																		}

																	}.executeOnExecutor(Executors
																			.newCachedThreadPool());
																}
															}, 200);

													// The spinner end broadcast goes out 800 ms after
													// Send, however the send ends.
													Init.handler
															.post(new Runnable() {
																public void run() {
																	Init.handler.postDelayed(
																			new Runnable() {

																				@Override
																				public void run() {
																					runOnUiThread(new Runnable() {
																						public void run() {
																							Intent i = new Intent(
																									"Spinner Bar End");
																							i.putExtra(
																									"",
																									"");
																							sendBroadcast(i);
																						}
																					});
																				}
																			}, 800);
																}
															});
												} else {
													LayoutInflater inflater = getLayoutInflater();
													View layout = inflater
															.inflate(
																	MultiPurposeTab.toastId,
																	(ViewGroup) findViewById(R.id.toast_layout_root));
													ImageView image = (ImageView) layout
															.findViewById(R.id.image);
													image.setImageResource(R.drawable.info);
													TextView toastTxt = (TextView) layout
															.findViewById(R.id.text);
													toastTxt.setText(getString(R.string.send_email_error));
													Toast toast = new Toast(
															Init.instance);
													toast.setGravity(
															Gravity.CENTER, 0,
															0);
													toast.setView(layout);
													toast.setDuration(Toast.LENGTH_SHORT);
													toast.show();
												}
											}
										});
										// Consumes Back, so the dialog closes only through the
										// home button, the discard button, a successful send or
										// the delayed check.
										dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
											@Override
											public boolean onKey(
													DialogInterface dialog,
													int keyCode, KeyEvent event) {
												return keyCode == KeyEvent.KEYCODE_BACK;
											}
										});
									}
								});
							}
						});
						// Runs 1 s after doInBackground starts: checks the user's picture, then
						// checkNoUnreadMessage for this member, each asked twice when the first
						// answer is 0. Any outcome that sets text shows the toast and closes the
						// dialog; 1 from both checks leaves the text empty and the dialog open.
						Init.handler.postDelayed(new Runnable() {
							public void run() {
								LayoutInflater inflater = getLayoutInflater();
								View layout = inflater.inflate(
										MultiPurposeTab.toastId,
										(ViewGroup) findViewById(R.id.toast_layout_root));
								ImageView image = (ImageView) layout
										.findViewById(R.id.image);
								image.setImageResource(R.drawable.info);
								TextView toastTxt = (TextView) layout
										.findViewById(R.id.text);
								toastTxt.setText("");
								toast = new Toast(Init.instance);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.setView(layout);
								toast.setDuration(Toast.LENGTH_SHORT);
								// check if user has uploaded at least 1 photo
								int rs = Init.imService.checkUserfaceExist();
								if (rs == 0) {
									rs = Init.imService.checkUserfaceExist();
								}
								if (rs == 0) {
									toastTxt.setText(getString(R.string.new_friend_failed));
								} else if (rs == 2) {
									// 2 means no picture: the toast asks for one and an Open
									// Online Status broadcast follows 2 s later.
									toastTxt.setText(getString(R.string.upload_userface));
									Init.handler.postDelayed(new Runnable() {
										public void run() {
											Intent i = new Intent(
													"Open Online Status");
											i.putExtra("", "");
											sendBroadcast(i);
										}
									}, 2000);
								} else if (rs == 1) {
									rs = Init.imService
											.checkNoUnreadMessage(memberInfo.musername);
									if (rs == 0) {
										rs = Init.imService
												.checkNoUnreadMessage(memberInfo.musername);
									}
									if (rs == -1) {
										toastTxt.setText(getString(R.string.country_restriction));
									} else if (rs == 0) {
										toastTxt.setText(getString(R.string.new_friend_failed));
									} else if (rs == 2) {
										toastTxt.setText(memberInfo.musername
												+ " "
												+ getString(R.string.unread_message));
									}
								}
								if (toast != null
										&& !toastTxt.getText().toString()
												.equals("")) {
									toast.show();
									dialog.dismiss();
								}
							}
						}, 1000);
						return true;
					}

					@Override
					protected void onPostExecute(final Boolean run) {

					}

				}.executeOnExecutor(Executors.newCachedThreadPool());
			}
		};
		Init.threadPool.submit(task);
	}

	/**
	 * Gate in front of the search dialog. Offline shows dialog 6. If the user's own profile is not
	 * loaded, a loading toast shows, the profile is requested twice 500 ms apart and the check
	 * waits 1 s. An approved, pending or changed photo opens the search; a rejected one sends the
	 * user to UploadPhotos; otherwise checkPhotoExist decides.
	 */
	private void searchFriend() {
		Init.handler.post(new Runnable() {
			public void run() {
				if (!NetworkUtil.isNetworkConnected(Init.instance,
						Context.CONNECTIVITY_SERVICE)) {
					showDialog(6);
				} else {
					LayoutInflater inflater = getLayoutInflater();
					final View layout = inflater.inflate(
							MultiPurposeTab.toastId,
							(ViewGroup) findViewById(R.id.toast_layout_root));
					ImageView image = (ImageView) layout
							.findViewById(R.id.image);
					image.setImageResource(R.drawable.info);
					final TextView toastTxt = (TextView) layout
							.findViewById(R.id.text);
					int delay = 0;
					try {
						ProfileInfo profileInfo = ProfileController
								.getProfileInfo(IMService.username);
						if (profileInfo == null) {
							toastTxt.setText(getString(R.string.loading_message));
							toast = new Toast(Init.instance);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.setView(layout);
							toast.setDuration(Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							delay = 1000;
							IMService.httpPostSE.exe(new IMService.HttpPostSerialExecutor.Params(
									false, 0, IMService.username, null, null,
									null, null, null, null, "'"
											+ IMService.username + "'", null,
									null, false, "getProfileList",
									true, false, false));
							Init.handler.postDelayed(new Runnable() {
								public void run() {
									IMService.httpPostSE.exe(new IMService.HttpPostSerialExecutor.Params(
											false, 0, IMService.username, null,
											null, null, null, null, null, "'"
													+ IMService.username + "'",
											null, null, false,
											"getProfileList", true,
											false, false));
								}
							}, 500);
						}

						Init.handler.postDelayed(new Runnable() {
							public void run() {
								boolean skip = false;
								boolean isRejected = false;
								ProfileInfo p = ProfileController
										.getProfileInfo(IMService.username);
								if (p != null
										&& p.mphotoapproval != null
										&& !p.mphotoapproval.trim().equals("")) {
									// Compared after lower-casing with the English locale but
									// without trimming; the trim above only rules out a blank
									// value.
									String pl = p.mphotoapproval
											.toLowerCase(Locale.ENGLISH);
									if (pl != null) {
										if (pl.equals("approved")
												|| pl.equals("pending")
												|| pl.equals("changed")) {
											skip = true;
										} else if (pl.equals("rejected")) {
											isRejected = true;
										}
									}
								}

								if (skip) {
									searchFriendNow(false);
								} else if (isRejected) {
									toastTxt.setText(getString(R.string.complete_profile_to_view));
									toast = new Toast(Init.instance);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.setView(layout);
									toast.setDuration(Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
									Init.handler.postDelayed(new Runnable() {
										public void run() {
											Intent i = new Intent(
													MemberList.this,
													UploadPhotos.class);
											startActivity(i);
										}
									}, 1000);
								} else {
									// With no approval state, a photo on the server (1) is enough
									// to search; anything else sends the user to UploadPhotos
									// after 0.5 s.
									if (Init.imService.checkPhotoExist() == 1) {
										searchFriendNow(false);
									} else {
										toastTxt.setText(getString(R.string.complete_profile_to_view));
										toast = new Toast(Init.instance);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.setView(layout);
										toast.setDuration(Toast.LENGTH_SHORT);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.show();
										Init.handler.postDelayed(
												new Runnable() {
													public void run() {
														Intent i = new Intent(
																MemberList.this,
																UploadPhotos.class);
														startActivity(i);
													}
												}, 500);
									}
								}
							}
						}, delay);
					} catch (Exception e) {
					}
				}
			}
		});
	}

	/**
	 * Builds and shows the search filter dialog. Every spinner restores its saved position from
	 * settings under a label plus IMService.usernameOrEmail and saves it on each change, and
	 * mSeekinga, the ages, country, state and filterSearch follow the selections. The parameter
	 * shadows the dismissDialog field: true shows the dialog and closes it 100 ms later, which
	 * sets up the filters without user input.
	 */
	private void searchFriendNow(final boolean dismissDialog) {
		// Any running page load is stopped before a new search is set up.
		stopLoad();
		if (Init.imService != null) {
			cleanSearch = true;
			isSearchDialogOpened = true;
			searchFriendDG = new Dialog(MemberList.this);
			searchFriendDG.setCanceledOnTouchOutside(true);
			Init.threadPool.submit(new Runnable() {
				public void run() {
					new AsyncTask<Integer, Void, Boolean>() {
						protected Boolean doInBackground(Integer... x) {
							Init.handler.post(new Runnable() {
								public void run() {
									try {
										searchFriendDG
												.requestWindowFeature(Window.FEATURE_LEFT_ICON);
										searchFriendDG
												.setContentView(R.layout.search);
										searchFriendDG
												.setFeatureDrawableResource(
														Window.FEATURE_LEFT_ICON,
														R.drawable.ic_menu_search);
										searchFriendDG
												.setTitle(R.string.search_friend);
										searchFriendDG.setCancelable(true);

										final Spinner ima = (Spinner) searchFriendDG
												.findViewById(R.id.search_friend_ima);
										ima.setPadding(10, 0, 0, 0);
										ArrayAdapter<CharSequence> adapterIma = ArrayAdapter
												.createFromResource(
														Init.instance,
														R.array.ima_array,
														R.layout.spinner_text_grey);
										adapterIma
												.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										ima.setAdapter(adapterIma);
										// Saved positions are applied only when they fall inside
										// the spinner's range.
										int imaPost = IMService.settings.getInt(
												"I am a_"
														+ IMService.usernameOrEmail, 0);
										int count = ima.getCount();
										if (count > 0 && imaPost < count)
											ima.setSelection(imaPost);

										final TableRow betweenTblRow = (TableRow) searchFriendDG
												.findViewById(R.id.betweenTblRow);
										final TableRow countryTblRow = (TableRow) searchFriendDG
												.findViewById(R.id.countryTblRow);
										final TableRow stateTblRow = (TableRow) searchFriendDG
												.findViewById(R.id.stateTblRow);
										final TableRow usernameTableRow = (TableRow) searchFriendDG
												.findViewById(R.id.usernameTblRow);
										final TableRow filterTblRow = (TableRow) searchFriendDG
												.findViewById(R.id.filterTblRow);
										final TableRow intentTblRow = (TableRow) searchFriendDG
												.findViewById(R.id.intentTblRow);
										final TableRow orderbyTblRow = (TableRow) searchFriendDG
												.findViewById(R.id.orderbyTblRow);
										final TableRow nearbyTblRow = (TableRow) searchFriendDG
												.findViewById(R.id.nearbyTblRow);
										final TableRow milesTblRow = (TableRow) searchFriendDG
												.findViewById(R.id.milesTblRow);
										final TableRow photoOnlyTblRow = (TableRow) searchFriendDG
												.findViewById(R.id.photoOnlyTblRow);
										final TableRow religionTblRow = (TableRow) searchFriendDG
												.findViewById(R.id.religionTblRow);
										usernameEditText = (EditText) searchFriendDG
												.findViewById(R.id.search_friend_username);
										usernameEditText.setText("");

										final Spinner seekinga = (Spinner) searchFriendDG
												.findViewById(R.id.search_friend_seekinga);
										seekinga.setPadding(10, 0, 0, 0);
										ArrayAdapter<CharSequence> adapterSeekinga = ArrayAdapter
												.createFromResource(
														Init.instance,
														R.array.seekinga_array,
														R.layout.spinner_text_grey);
										adapterSeekinga
												.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										seekinga.setAdapter(adapterSeekinga);
										int seekingaPost = IMService.settings
												.getInt(
														"Seeking a_"
																+ IMService.usernameOrEmail,
														0);
										count = seekinga.getCount();
										if (count > 0 && seekingaPost < count)
											seekinga.setSelection(seekingaPost);
										// mSeekinga takes the item at the saved position, so
										// search() has a value before any selection event.
										mSeekinga = seekinga
												.getItemAtPosition(seekingaPost)
												.toString();
										ima.setOnItemSelectedListener(new OnItemSelectedListener() {
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position, long id) {
												final int imaPost = IMService.settings
														.getInt(
																"I am a_"
																		+ IMService.usernameOrEmail,
																-1);
												int seekingaPost = IMService.settings
														.getInt(
																"Seeking a_"
																		+ IMService.usernameOrEmail,
																-1);
												int pos = 0;
												if (position == 0) {
													if (imaPost == 0
															&& seekingaPost == 0)
														pos = 0;
													else
														pos = 1;
												} else if (position == 1) {
													if (imaPost == 1
															&& seekingaPost == 1)
														pos = 1;
													else
														pos = 0;
												}
												final int count = seekinga
														.getCount();
												if (count > 0 && pos < count) 
													seekinga.setSelection(pos);												
												IMService.editor.putInt(
														"I am a_"
																+ IMService.usernameOrEmail,
														position);
												IMService.editor.putInt(
														"Seeking a_"
																+ IMService.usernameOrEmail,
														pos);
												IMService.editor.commit();
												mSeekinga = seekinga
														.getSelectedItem()
														.toString();
											}

											public void onNothingSelected(
													AdapterView<?> parent) {
												// Do nothing if nothing is
												// selected
											}
										});

										seekinga.setOnItemSelectedListener(new OnItemSelectedListener() {
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position, long id) {
												if (position == 2) {
													if (Init.searchUsername != null
															&& !Init.searchUsername
																	.equals(""))
														usernameEditText
																.setText(Init.searchUsername);
													betweenTblRow
															.setVisibility(View.GONE);
													countryTblRow
															.setVisibility(View.GONE);
													stateTblRow
															.setVisibility(View.GONE);
													filterTblRow
															.setVisibility(View.GONE);
													intentTblRow
															.setVisibility(View.GONE);
													orderbyTblRow
															.setVisibility(View.GONE);
													nearbyTblRow
															.setVisibility(View.GONE);
													milesTblRow
															.setVisibility(View.GONE);
													photoOnlyTblRow
															.setVisibility(View.GONE);
													religionTblRow
															.setVisibility(View.GONE);
													usernameTableRow
															.setVisibility(View.VISIBLE);
												} else {
													usernameEditText
															.setText("");
													betweenTblRow
															.setVisibility(View.VISIBLE);
													countryTblRow
															.setVisibility(View.VISIBLE);
													stateTblRow
															.setVisibility(View.VISIBLE);
													filterTblRow
															.setVisibility(View.VISIBLE);
													intentTblRow
															.setVisibility(View.VISIBLE);
													orderbyTblRow
															.setVisibility(View.VISIBLE);
													nearbyTblRow
															.setVisibility(View.VISIBLE);
													milesTblRow
															.setVisibility(View.VISIBLE);
													photoOnlyTblRow
															.setVisibility(View.VISIBLE);
													religionTblRow
															.setVisibility(View.VISIBLE);
													usernameTableRow
															.setVisibility(View.GONE);
												}

												final int imaPost = IMService.settings
														.getInt(
																"I am a_"
																		+ IMService.usernameOrEmail,
																-1);
												if (position == 0) {
													if (imaPost == 0) {
														Init.handler.postDelayed(
																new Runnable() {
																	public void run() {
																		if (fbySpinner != null) {
																			int count = fbySpinner
																					.getCount();
																			if (count > 0
																					&& 1 < count)
																				fbySpinner
																						.setSelection(1);
																		}
																	}
																}, 500);

													} else {
														Init.handler.postDelayed(
																new Runnable() {
																	public void run() {
																		if (fbySpinner != null) {
																			int count = fbySpinner
																					.getCount();
																			if (count > 0
																					&& count > 0)
																				fbySpinner
																						.setSelection(0);
																		}
																	}
																}, 500);
													}
												} else if (position == 1) {
													if (imaPost == 1) {
														Init.handler.postDelayed(
																new Runnable() {
																	public void run() {
																		if (fbySpinner != null) {
																			int count = fbySpinner
																					.getCount();
																			if (count > 0
																					&& 2 < count)
																				fbySpinner
																						.setSelection(2);
																		}
																	}
																}, 500);
													} else {
														Init.handler.postDelayed(
																new Runnable() {
																	public void run() {
																		if (fbySpinner != null) {
																			int count = fbySpinner
																					.getCount();
																			if (count > 0
																					&& count > 0)
																				fbySpinner
																						.setSelection(0);
																		}
																	}
																}, 500);
													}
												}

												IMService.editor.putInt(
														"Seeking a_"
																+ IMService.usernameOrEmail,
														position);
												IMService.editor.commit();

												mSeekinga = seekinga
														.getSelectedItem()
														.toString();
											}

											public void onNothingSelected(
													AdapterView<?> parent) {
												// Do nothing if nothing is
												// selected
											}
										});

										final Spinner from = (Spinner) searchFriendDG
												.findViewById(R.id.search_friend_from);
										from.setPadding(10, 0, 0, 0);
										final Spinner to = (Spinner) searchFriendDG
												.findViewById(R.id.search_friend_to);
										to.setPadding(10, 0, 0, 0);

										final ArrayAdapter<CharSequence> adapterAge = ArrayAdapter
												.createFromResource(
														Init.instance,
														R.array.age_array,
														R.layout.spinner_text_grey);
										adapterAge
												.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										from.setAdapter(adapterAge);
										// The defaults 3 and 17 are spinner positions, not ages;
										// the ages come from the text of the item at that
										// position.
										int fromPost = IMService.settings.getInt(
												"from age_" + IMService.usernameOrEmail,
												3);
										count = from.getCount();
										if (count > 0 && fromPost < count)
											from.setSelection(fromPost);

										mFromAge = Integer.valueOf(from
												.getItemAtPosition(fromPost)
												.toString());
										from.setOnItemSelectedListener(new OnItemSelectedListener() {
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position, long id) {
												mFromAge = Integer.valueOf(from
														.getSelectedItem()
														.toString());
												IMService.editor.putInt(
														"from age_"
																+ IMService.usernameOrEmail,
														position);
												IMService.editor.commit();
											}

											public void onNothingSelected(
													AdapterView<?> parent) {
												// Do nothing if nothing is
												// selected
											}
										});

										to.setAdapter(adapterAge);
										int toPost = IMService.settings.getInt(
												"to age_" + IMService.usernameOrEmail, 17);
										count = to.getCount();
										if (count > 0 && toPost < count)
											to.setSelection(toPost);

										mToAge = Integer.valueOf(to
												.getItemAtPosition(toPost).toString());
										to.setOnItemSelectedListener(new OnItemSelectedListener() {
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position, long id) {
												mToAge = Integer.valueOf(to.getSelectedItem().toString());
												IMService.editor.putInt("to age_"
														+ IMService.usernameOrEmail, position);
												IMService.editor.commit();
											}

											public void onNothingSelected(
													AdapterView<?> parent) {
												// Do nothing if nothing is
												// selected
											}
										});

										final Spinner country = (Spinner) searchFriendDG
												.findViewById(R.id.search_friend_country);
										country.setPadding(10, 0, 0, 0);

										// The country list is parsed from a raw resource once and
										// kept in Init for every later dialog.
										if (Init.countryArrayAdapter == null) {
											final CountryParser countryParser = new CountryParser();
											final InputStream inputStream = getResources()
													.openRawResource(
															R.raw.countries);
											if (inputStream != null) {
												countryParser
														.parse(inputStream);
												final List<Country> countryList = countryParser
														.getList();
												Init.countryArrayAdapter = new CountrySignUpArrayAdapter(
														Init.instance,
														R.layout.country_listitem,
														countryList);
												Init.countryArrayAdapter
														.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
											}
										}

										country.setAdapter(Init.countryArrayAdapter);
										// With no saved country, Init.countryPost gives the
										// starting position.
										final int currCtryPost = IMService.settings.getInt("Country_"+ IMService.usernameOrEmail, -1);
										final int countryPost;
										if (currCtryPost == -1) countryPost = Init.countryPost;
										else countryPost = currCtryPost;

										count = country.getCount();
										if (count > 0 && countryPost < count)
											country.setSelection(countryPost);

										final Spinner state = (Spinner) searchFriendDG
												.findViewById(R.id.search_friend_state);
										state.setPadding(10, 0, 0, 0);

										// The cached state adapter is built for the country first
										// shown; choosing a country replaces it on this spinner
										// with a fresh adapter for that country.
										if (Init.stateAdapter == null) {
											Init.stateAdapter = ArrayAdapter.createFromResource(
													getBaseContext(), Init.stateArray
															.getStateArrayResId(countryPost),
													R.layout.spinner_text_grey);
											Init.stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										}

										state.setAdapter(Init.stateAdapter);
										state.setOnItemSelectedListener(new OnItemSelectedListener() {
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position, long id) {
												mState = state.getSelectedItem().toString();
												IMService.editor.putInt("State_"
														+ IMService.usernameOrEmail, position);
												IMService.editor.commit();
											}
											public void onNothingSelected(
													AdapterView<?> parent) {
												// Do nothing if nothing is
												// selected
											}
										});

										// Stores the country position and name, rebuilds the state
										// list for it, and restores the saved state only when the
										// country shown at open is chosen again. The spotlight
										// info is reset and its adapter list cleared.
										country.setOnItemSelectedListener(new OnItemSelectedListener() {
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position, long id) {

												mCountry = country.getSelectedItem().toString();																								
												IMService.editor.putInt("Country_"
														+ IMService.usernameOrEmail,
														position);
												IMService.editor.commit();

												IMService.editor.putString("mCountry_"
														+ IMService.usernameOrEmail, mCountry);
												IMService.editor.commit();

												final ArrayAdapter<CharSequence> adapterState = ArrayAdapter.createFromResource(
														getBaseContext(), 
														Init.stateArray.getStateArrayResId(position),
														R.layout.spinner_text_grey);
												adapterState.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
												state.setAdapter(adapterState);
												
												// Restore the saved state only when the initially shown country is selected again
												if (countryPost == position) {
													int statePost = IMService.settings.getInt(
															"State_" + IMService.usernameOrEmail, 0);
													int count = state.getCount();
													if (count > 0 && statePost < count)
														state.setSelection(statePost);
												}	
												
												SpotlightController.resetSpotlightInfo();
												if (SpotlightInfo.GADAPTER != null)
													SpotlightInfo.GADAPTER.setSpotlightList(null);
											}

											public void onNothingSelected(
													AdapterView<?> parent) {
												// Do nothing if nothing is
												// selected
											}
										});

										filterSearch = new String[7];
										final Spinner filterby = (Spinner) searchFriendDG
												.findViewById(R.id.filter_by);
										filterby.setPadding(10, 0, 0, 0);
										ArrayAdapter<CharSequence> adapterFilterby = ArrayAdapter
												.createFromResource(
														Init.instance,
														R.array.filterby_array,
														R.layout.spinner_text_grey);
										adapterFilterby
												.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										filterby.setAdapter(adapterFilterby);
										int filterbyPost = IMService.settings.getInt(
												"Filter by_" + IMService.usernameOrEmail, 0);
										count = filterby.getCount();
										if (count > 0 && filterbyPost < count)
											filterby.setSelection(filterbyPost);
										filterSearch[0] = filterby
												.getItemAtPosition(filterbyPost)
												.toString();

										fbySpinner = filterby;
										fbySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position, long id) {
												filterSearch[0] = fbySpinner
														.getSelectedItem().toString();
												IMService.editor.putInt(
														"Filter by_" + IMService.usernameOrEmail,
														position);

												if (position == 0) {
													int pos = 0;
													int imaPos = IMService.settings
															.getInt(
																	"I am a_"
																			+ IMService.usernameOrEmail,
																	-1);

													if (imaPos == 0)
														pos = 1;
													else
														pos = 0;

													int count = seekinga
															.getCount();
													if (count > 0 && pos < count)
														seekinga.setSelection(pos);

												} else if (position == 1) {
													int count = ima.getCount();
													if (count > 0 && count > 0)
														ima.setSelection(0);
													Init.handler.postDelayed(new Runnable() {
														public void run() {
															int count = seekinga
																	.getCount();
															if (count > 0
																	&& count > 0)
																seekinga.setSelection(0);
														}
													}, 500);
												} else if (position == 2) {
													int count = ima.getCount();
													if (count > 0 && 1 < count)
														ima.setSelection(1);
													Init.handler.postDelayed(new Runnable() {
														public void run() {
															int count = seekinga
																	.getCount();
															if (count > 0
																	&& 1 < count)
																seekinga.setSelection(1);
														}
													}, 500);
												}
												IMService.editor.commit();
											}

											public void onNothingSelected(
													AdapterView<?> parent) {
												// Do nothing if nothing is
												// selected
											}
										});

										Spinner orderby = (Spinner) searchFriendDG
												.findViewById(R.id.order_by);
										orderby.setPadding(10, 0, 0, 0);
										ArrayAdapter<CharSequence> adapterOrderby = ArrayAdapter
												.createFromResource(
														Init.instance,
														R.array.orderby_array,
														R.layout.spinner_text_grey);
										adapterOrderby
												.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										orderby.setAdapter(adapterOrderby);
										int orderbyPost = IMService.settings.getInt(
												"Order by_" + IMService.usernameOrEmail, 0);
										count = orderby.getCount();
										if (count > 0 && orderbyPost < count)
											orderby.setSelection(orderbyPost);
										filterSearch[1] = orderby
												.getItemAtPosition(orderbyPost)
												.toString();

										final Spinner oSpinner = orderby;
										oSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position, long id) {
												filterSearch[1] = oSpinner
														.getSelectedItem().toString();
												IMService.editor.putInt("Order by_"
														+ IMService.usernameOrEmail, position);
												IMService.editor.commit();
											}

											public void onNothingSelected(
													AdapterView<?> parent) {
												// Do nothing if nothing is
												// selected
											}
										});

										Spinner nearby = (Spinner) searchFriendDG
												.findViewById(R.id.near_by);
										nearby.setPadding(10, 0, 0, 0);
										ArrayAdapter<CharSequence> adapterNearby = ArrayAdapter
												.createFromResource(
														Init.instance,
														R.array.nearby_array,
														R.layout.spinner_text_grey);
										adapterNearby
												.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										nearby.setAdapter(adapterNearby);
										int nearbyPost = IMService.settings.getInt(
												"Near by_" + IMService.usernameOrEmail, 0);
										count = nearby.getCount();
										if (count > 0 && nearbyPost < count)
											nearby.setSelection(nearbyPost);
										filterSearch[3] = nearby.getItemAtPosition(
												nearbyPost).toString();

										final Spinner nSpinner = nearby;
										nSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position, long id) {
												filterSearch[3] = nSpinner
														.getSelectedItem().toString();
												IMService.editor.putInt("Near by_"
														+ IMService.usernameOrEmail, position);
												IMService.editor.commit();
											}

											public void onNothingSelected(
													AdapterView<?> parent) {
												// Do nothing if nothing is
												// selected
											}
										});

										Spinner miles = (Spinner) searchFriendDG
												.findViewById(R.id.miles);
										miles.setPadding(10, 0, 0, 0);
										ArrayAdapter<CharSequence> adapterMiles = ArrayAdapter
												.createFromResource(
														Init.instance,
														R.array.miles_array,
														R.layout.spinner_text_grey);
										adapterMiles
												.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										miles.setAdapter(adapterMiles);
										int milesPost = IMService.settings.getInt(
												"Miles_" + IMService.usernameOrEmail, 0);
										count = miles.getCount();
										if (count > 0 && milesPost < count)
											miles.setSelection(milesPost);
										filterSearch[4] = miles.getItemAtPosition(
												milesPost).toString();
										final Spinner mSpinner = miles;
										mSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position, long id) {
												filterSearch[4] = mSpinner
														.getSelectedItem().toString();
												IMService.editor.putInt("Miles_"
														+ IMService.usernameOrEmail, position);
												IMService.editor.commit();
											}

											public void onNothingSelected(
													AdapterView<?> parent) {
												// Do nothing if nothing is
												// selected
											}
										});

										Spinner photoonly = (Spinner) searchFriendDG
												.findViewById(R.id.photoonly);
										photoonly.setPadding(10, 0, 0, 0);
										ArrayAdapter<CharSequence> adapterPhotoonly = ArrayAdapter
												.createFromResource(
														Init.instance,
														R.array.photoonly_array,
														R.layout.spinner_text_grey);
										adapterPhotoonly
												.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										photoonly.setAdapter(adapterPhotoonly);
										int photoonlyPost = IMService.settings
												.getInt("PhotoOnly_"
														+ IMService.usernameOrEmail, 0);
										count = photoonly.getCount();
										if (count > 0 && photoonlyPost < count)
											photoonly.setSelection(photoonlyPost);
										filterSearch[5] = photoonly
												.getItemAtPosition(photoonlyPost)
												.toString();
										final Spinner phSpinner = photoonly;
										phSpinner
												.setOnItemSelectedListener(new OnItemSelectedListener() {
													public void onItemSelected(
															AdapterView<?> parent,
															View view, int position,
															long id) {
														filterSearch[5] = phSpinner
																.getSelectedItem()
																.toString();
														IMService.editor
																.putInt(
																		"PhotoOnly_"
																				+ IMService.usernameOrEmail,
																		position);
														IMService.editor.commit();
													}

													public void onNothingSelected(
															AdapterView<?> parent) {
														// Do nothing if nothing
														// is selected
													}
												});

										final Spinner religion = (Spinner) searchFriendDG
												.findViewById(R.id.religion);
										religion.setPadding(10, 0, 0, 0);
										ArrayAdapter<CharSequence> adapterReligion = ArrayAdapter
												.createFromResource(
														Init.instance,
														R.array.religion_array,
														R.layout.spinner_text_grey);
										adapterReligion
												.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										religion.setAdapter(adapterReligion);
										int religionPost = IMService.settings.getInt(
												"Religion_" + IMService.usernameOrEmail, 0);
										count = religion.getCount();
										if (count > 0 && religionPost < count)
											religion.setSelection(religionPost);
										filterSearch[6] = religion
												.getItemAtPosition(religionPost)
												.toString();
										final Spinner rlSpinner = religion;
										rlSpinner
												.setOnItemSelectedListener(new OnItemSelectedListener() {
													public void onItemSelected(
															AdapterView<?> parent,
															View view, int position,
															long id) {
														filterSearch[6] = rlSpinner
																.getSelectedItem()
																.toString();
														IMService.editor.putInt(
																"Religion_"
																		+ IMService.usernameOrEmail,
																position);
														IMService.editor.commit();
													}

													public void onNothingSelected(
															AdapterView<?> parent) {
														// Do nothing if nothing
														// is selected
													}
												});

										Spinner intent = (Spinner) searchFriendDG
												.findViewById(R.id.intent);
										intent.setPadding(10, 0, 0, 0);
										ArrayAdapter<CharSequence> adapterIntent = ArrayAdapter
												.createFromResource(
														Init.instance,
														R.array.intentsearch_array,
														R.layout.spinner_text_grey);
										adapterIntent
												.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										intent.setAdapter(adapterIntent);
										int intentPost = IMService.settings.getInt(
												"Intent_" + IMService.usernameOrEmail, 0);
										count = intent.getCount();
										if (count > 0 && intentPost < count)
											intent.setSelection(intentPost);
										filterSearch[2] = intent
												.getItemAtPosition(intentPost)
												.toString();
										final Spinner iSpinner = intent;
										iSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position, long id) {
												filterSearch[2] = iSpinner
														.getSelectedItem().toString();
												IMService.editor.putInt("Intent_"
														+ IMService.usernameOrEmail, position);
												IMService.editor.commit();
											}

											public void onNothingSelected(
													AdapterView<?> parent) {
												// Do nothing if nothing is
												// selected
											}
										});

										final Dialog d = searchFriendDG;
										Button searchBtn = (Button) searchFriendDG
												.findViewById(R.id.search_friend_ok_button);
										// Validates and starts the search. In Member mode the name
										// needs at least 5 characters, and any text containing @
										// must be a valid email; otherwise nothing is sent and the
										// dialog stays. The typed name is saved to
										// Init.searchUsername even when it is rejected.
										searchBtn
												.setOnClickListener(new OnClickListener() {
													public void onClick(View view) {

														cleanSearch = true;
														boolean find = true;
														if (toast != null)
															toast.cancel();
														if (mSeekinga != null
																&& mSeekinga
																		.equals("Member")
																&& usernameEditText
																		.getText()
																		.toString()
																		.length() < 5) {
															find = false;
														} else if (usernameEditText
																.getText()
																.toString()
																.contains("@")
																&& !EmailValidator
																		.isValidEmail(usernameEditText
																				.getText()
																				.toString()
																				.trim())) {
															find = false;
														}

														Init.searchUsername = usernameEditText
																.getText()
																.toString();
														// Offline closes the dialog and shows dialog 3,
														// whose OK reopens it.
														if (find) {
															if (!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE)) {
																d.dismiss();
																showDialog(3);
															} else {
																try {
																	d.dismiss();
																} catch (IllegalArgumentException e) {
																	// Do
																	// nothing
																}

																runOnUiThread(new Runnable() {
																	public void run() {
																		Intent i = new Intent("Spinner Bar Start");
																		i.putExtra("", "");
																		sendBroadcast(i);
																	}
																});

																// 10 ms later a task snapshots the current member
																// array, runs search on the UI thread and, if the
																// search returns nothing, checks 1 s later whether
																// the controller still holds the same non-empty
																// array. The check is by reference, so any new array
																// counts as a result; only an unchanged one reopens
																// the dialog with a failure toast.
																Init.handler.postDelayed(new Runnable() {
																			public void run() {
																				new AsyncTask<Integer, Void, Boolean>() {
																					protected Boolean doInBackground(Integer... x) {
																						final Thread killToastTh = new Thread() {
																							public void run() {
																								Init.handler.post(new Runnable() {
																									public void run() {
																										runOnUiThread(new Runnable() {
																											public void run() {
																												searchFriendDG.show();
																											}
																										});

																										LayoutInflater inflater = getLayoutInflater();
																										View layout = inflater.inflate(MultiPurposeTab.toastId,
																												(ViewGroup) findViewById(R.id.toast_layout_root));

																										ImageView image = (ImageView) layout.findViewById(R.id.image);
																										image.setImageResource(R.drawable.info);
																										TextView toastText = (TextView) layout.findViewById(R.id.text);
																										toastText.setText(getString(R.string.search_friend_failed));

																										if (toast != null) {
																											toast.setGravity(Gravity.CENTER, 0, 0);
																											toast.setView(layout);
																											toast.setDuration(Toast.LENGTH_SHORT);
																											toast.show();
																										}
																									}
																								});
																							}
																						};

																						final MemberInfo[] currMemberInfo = MemberController.getMembersInfo();
																						try {
																							d.dismiss();
																						} catch (IllegalArgumentException e) {
																							// Do
																							// nothing
																						}
																						runOnUiThread(new Runnable() {
																							public void run() {
																								String result = search(false, false);
																								if (result == null
																										|| (result != null && result
																												.equals(""))) {
																									Init.handler.postDelayed(new Runnable() {
																												public void run() {
																													try {
																														if (MemberController.getMembersInfo() != null
																																&& MemberController
																																		.getMembersInfo().length != 0
																																&& currMemberInfo == MemberController
																																		.getMembersInfo()) {
																															killToastTh
																																	.start();
																														} else {
																															Intent i = new Intent("Spinner Bar End");
																															i.putExtra("", "");
																															sendBroadcast(i);
																														}
																													} catch (Exception e) {
																														// Do
																														// nothing
																														// if
																														// checking
																														// fails
																													}
																												}
																											}, 1000);
																								}
																							}
																						});
																						return true;
																					}

																					@Override
																					protected void onPostExecute(Boolean x) {
																						// A further spinner end 8 s after the task.
																						Init.handler.postDelayed(new Runnable() {
																									public void run() {
																										runOnUiThread(new Runnable() {
																													public void run() {
																														Intent i = new Intent("Spinner Bar End");
																														i.putExtra("",
																																"");
																														sendBroadcast(i);
																													}
																												});
																									}
																								},
																								8000);
																					}
																				}.executeOnExecutor(
																								Executors
																										.newCachedThreadPool());
																			}
																		},
																		10);
															}
														}
														// Runs on every tap, valid or not, and ends the
														// spinner 5 s later.
														Init.handler.postDelayed(new Runnable() {
															public void run() {
																runOnUiThread(new Runnable() {
																	public void run() {
																		Intent i = new Intent("Spinner Bar End");
																		i.putExtra("", "");
																		sendBroadcast(i);
																	}
																});
															}
														}, 5000);
													}
												});

										final Button cancelBtn = (Button) searchFriendDG
												.findViewById(R.id.search_friend_cancel_button);
										cancelBtn
												.setOnClickListener(new OnClickListener() {
													public void onClick(View v) {
														try {
															d.dismiss();
														} catch (IllegalArgumentException e) {
															// Do nothing
														}
													}
												});
										Init.handler.post(new Runnable() {
											public void run() {
												runOnUiThread(new Runnable() {
													public void run() {
														searchFriendDG
																.show();
														// This is the parameter, not the field: true closes
														// the dialog 100 ms after showing it.
														if (dismissDialog) {
															Init.handler.postDelayed(
																	new Runnable() {
																		public void run() {
																			try {
																				searchFriendDG.dismiss();
																			} catch (IllegalArgumentException e) {
																				// Do
																				// nothing
																			}
																		}
																	},
																	100);
														}
													}
												});
											}
										});

										runOnUiThread(new Runnable() {
											public void run() {
												Intent i = new Intent(
														"Spinner Bar Start");
												i.putExtra("", "");
												sendBroadcast(i);
											}
										});

									} catch (Exception e) {
									} finally {
										// The spinner start above is answered by an end 1 s later
										// and another at 10 s, even if building the dialog threw.
										Init.handler.postDelayed(new Runnable() {
													public void run() {
														Intent i = new Intent("Spinner Bar End");
														i.putExtra("", "");
														sendBroadcast(i);
													}
												},
												1000);
									}

									Init.handler.postDelayed(new Runnable() {
										public void run() {
											runOnUiThread(new Runnable() {
												public void run() {
													Intent i = new Intent("Spinner Bar End");
													i.putExtra("", "");
													sendBroadcast(i);
												}
											});
										}
									}, 10000);
								}
							});
							return true;
						}

						@Override
						protected void onPostExecute(Boolean run) {
						}
					}.executeOnExecutor(Executors.newCachedThreadPool());
				}
			});
		}
	}

	/**
	 * Dialog to send a friend request by username. Empty input closes it and shows dialog 0, whose
	 * OK reopens it; offline shows dialog 4. Otherwise, 200 ms after the spinner starts, the same
	 * checks as the context-menu friend request run on the typed name, and a sent request closes
	 * this dialog and shows dialog 5 instead of a toast.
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
						addNewFriendDG.requestWindowFeature(Window.FEATURE_LEFT_ICON);
						addNewFriendDG.setContentView(R.layout.add_new_friend);
						addNewFriendDG.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.add_contact_icon);
					
						addNewFriendDG.setTitle(R.string.new_friend);
						addNewFriendDG.setCancelable(true);
						Button okBtn = (Button) addNewFriendDG.findViewById(R.id.new_friend_ok_button);
						final EditText editText = (EditText) addNewFriendDG.findViewById(R.id.new_friend);
						
						final Dialog d = addNewFriendDG;
						okBtn.setOnClickListener(new android.view.View.OnClickListener()
						{
							public void onClick(View v)
							{
								if(editText.length() > 0)
								{								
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
													        	
													         	Init.handler.post(new Runnable() 
									        					{
													        		public void run()
													        		{
						        												        		
													    		    	LayoutInflater inflater = getLayoutInflater();
									        						View layout = inflater.inflate(MultiPurposeTab.toastId,
									        								(ViewGroup) findViewById(R.id.toast_layout_root));
									        						ImageView toastImg = (ImageView) layout.findViewById(R.id.image);
									        						toastImg.setImageResource(R.drawable.info);					
									        						toastTxt = (TextView) layout.findViewById(R.id.text);									        						
									        						toast = new Toast(Init.instance);					        						
									        						toast.setGravity(Gravity.CENTER, 0, 0);
									        						toast.setView(layout);
									        						toast.setDuration(Toast.LENGTH_SHORT);									        						
									        						dismissDialog = false;
													        		Init.handler.postDelayed(new Runnable() 
								        		 					{		
														        		public void run()
														        		{						        		
																		// A request to oneself shows the request error.
																		if (!editText.getText().toString().equals(IMService.username))
																		{				
																			int rs = Init.imService.checkPhotoExist();
																			if(rs == 0) {				
																				rs = Init.imService.checkPhotoExist(); //Make 2 request						
																			}
																			if(rs == 0) {
																				toastTxt.setText(getString(R.string.new_friend_failed));
																			} else if(rs == 2) {
																				toastTxt.setText(getString(R.string.complete_profile));	
																				Init.handler.postDelayed(new Runnable() {		
													        		        	     	public void run()
													        		        	     	{	
													        		        	     		Intent i = new Intent(MemberList.this, UploadPhotos.class);
													        		        	     		startActivity(i);
													        		        	     	}
													        		        	    }, 2000);
																			} else if(rs == 1) {
																				int fsyscode = Init.imService.getUserSysCode(editText.getText().toString());
																				// A system code of -1 or 0 means the name was not
																				// found; unlike the context-menu path, 0 is not
																				// asked again.
																				if(fsyscode == -1) {
																					toastTxt.setText(getString(R.string.new_friend_not_found));
																				} else if (fsyscode == 0) {
																					toastTxt.setText(getString(R.string.new_friend_not_found));
																				} else {
																					// A 0 result is asked once more.
																					addFriendResult =  Init.imService.addNewFriendRequest(editText.getText().toString());
																					if(addFriendResult == 0) addFriendResult =  Init.imService.addNewFriendRequest(editText.getText().toString());
																					//Обрабатываем результат
																					if(addFriendResult == 0) {
																						toastTxt.setText(getString(R.string.new_friend_failed));
																					} else if(addFriendResult == 1) {
																						
																						//Automatically approve
																						
																						dismissDialog = true;
						        																// Success shows dialog 5, then the new friend is put
						        																// at the front of the local friend list.
						        																showDialog(5);
						        																Vector<FriendInfo> mFriends = new Vector<FriendInfo>();
						        								                        		        	
						        							     		                            	FriendInfo friend = new FriendInfo();
						        							     		                            	friend.fusername = editText.getText().toString();
						        							     		                            	friend.fsyscode = String.valueOf(fsyscode);
						        							     		                            	if (friend.fusername != null && friend.fsyscode != null)
						        							     		                            	{
						        							     		                            		mFriends.add(friend);		
																							Log.d("MemberList", "MemberList | Init.usernameJustApproved.add[" + friend.fusername + "]");
						        							     		                            		Init.usernameJustApproved.add(friend.fusername);
						        							     		                            	} 
						        							     		                            	int approvedFriendCount = mFriends.size();
						        		                                   		        	
						        		                                   		        	FriendInfo[] currFriends = FriendController.getFriendsInfo();
						        		                                   		        	int currFriendCount = currFriends.length;
						        		                                   		        	
						        		                                   		        	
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
																		// A success closes the dialog; every other outcome
																		// leaves it open and shows the toast text set above.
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
	 * Fills the dialog on first use, then shows it; with onlineStatusDG still null, nothing is
	 * shown.
	 */
	public void openOnlineStatus()
	{
		if (!initOnlineStatusRunned)
		{
			initOnlineStatus();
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

	/**
	 * Fills the online status dialog that showMemberList created: saved message and status,
	 * Facebook and Twitter boxes, the user's picture and name, and the OK and cancel buttons. The
	 * work runs as a task posted to Init.handler, not inside this call.
	 */
	public void initOnlineStatus()
    {
    	Init.handler.post(new Runnable() {
			
			@Override
			public void run() {

		    	imageViewChange = false;
		    	
		    	onlineStatusDG.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, Init.currentOnlineResId);
		    	onlineStatusDG.setTitle (R.string.change_online_status);
		    	onlineStatusDG.setCancelable(true);
		    	
		    	String pMsgEditTxtTmp = "";
		    	if(Init.imService != null){
		    		// The saved message is read from settings under usersign_ plus the username or
		    		// email.
		    		pMsgEditTxtTmp = IMService.settings.getString("usersign_" + IMService.usernameOrEmail,"");
		    	}	    	
		    	pMsgEditText = (EditText)onlineStatusDG.findViewById(R.id.custom_msg);
		    	pMsgEditText.setText(pMsgEditTxtTmp);	
		    	
		    	
		    	CheckBox postToFB = (CheckBox)onlineStatusDG.findViewById(R.id.postToFB);
				// The Facebook and Twitter boxes show only on SDK 10 and up, outside meditation,
				// and when the share adapter exists; their choices are saved under the global keys
				// postToFB and postToTwitter, which default to true.
				if(Integer.valueOf(Build.VERSION.SDK).intValue() >= 10){
					//check if meditation the hidden checkbox for facebook and twitter
					if(IMService.isMeditation){
						postToFB.setVisibility(View.GONE);
					}else{
						if(adapter != null){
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
	    		editProfile.setPaintFlags(editProfile.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	    		// Opens UploadPhotos on finger up only; returning false leaves the event to the
	    		// view.
	    		editProfile.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() != MotionEvent.ACTION_UP) {
							return false;
						}
						Intent i = new Intent(MemberList.this, UploadPhotos.class);
						startActivity(i);
						return false;
					}
				});
		    	
				//editPrivacy
				editPrivacy = (TextView) onlineStatusDG.findViewById(R.id.editPrivacy);
				if(editPrivacy != null){
					editPrivacy.setPaintFlags(editPrivacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					editPrivacy.setOnClickListener (new View.OnClickListener() {
						@Override
						public void onClick(View v) {
									Intent i = new Intent(MemberList.this, CallPrivacy.class);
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
					// Tapping the picture opens the gallery when storage is present, otherwise the
					// camera with request code 1337 after locking the orientation, otherwise a
					// toast that no image can be imported.
					imageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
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
										// Rotation is locked before the camera opens;
										// onActivityResult takes the 1337 result.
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
		    	// The watcher is added before the message is set again, so the restored text
		    	// passes through it too.
		    	pMsgEditText.addTextChangedListener(pTextEditorWatcher);
		    	pMsgEditTxtTmp = "";
				if(Init.imService != null){
					pMsgEditTxtTmp = IMService.settings.getString("usersign_" + IMService.usernameOrEmail,"");
				}
		    	pMsgEditText.setText(pMsgEditTxtTmp);

		    	
		    	//spinner for the online status
		    	Spinner statusSpinner = (Spinner)onlineStatusDG.findViewById(R.id.online_status);
		    	statusSpinner.setPadding(10, 0, 0, 0);
		    	ArrayAdapter<CharSequence> stateAdapter = ArrayAdapter.createFromResource (Init.instance, R.array.onlinestatus_array, R.layout.spinner_text_grey);
		    	stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    	statusSpinner.setAdapter(stateAdapter);
		    	
		    	// With no service the status spinner starts at position 0.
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
		    			onlineStatus = position;
		    		}
		    		public void onNothingSelected(AdapterView<?> parent) {
		    		}
		    	});

		    	//ok 
		    	Button okBtn = (Button)onlineStatusDG.findViewById(R.id.online_status_ok_button);
		    	okBtn.setOnClickListener(new View.OnClickListener() {
		    		// OK closes the dialog first; offline shows dialog 8. Online, the spinner
		    		// starts and ends 800 ms later, and in a separate 800 ms post the status,
		    		// message and any new picture are sent.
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
		    				MemberList.this.showDialog(8);
		    			}else{
		    				//send 
		    				if(Init.imService != null){
			    				Intent broadcastIntent = new Intent("Spinner Bar Start");
			    				broadcastIntent.putExtra("", "");
			    				sendBroadcast(broadcastIntent);	        		
			    				Init.threadPool.submit(new Runnable(){
			    		        	  public void run(){
					    					new AsyncTask<Integer, Void, Boolean>() {
					    						@Override
						    					protected Boolean doInBackground(Integer... params) {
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
																					if(!canceled){	
													    		                    	String pMessage="";
													    		                	    // pMessage stays empty when nothing was typed.
													    		                	    if (pMsgEditText.length() > 0) {
													    		                	    	if (pMsgEditText.length() > 0) {
													    			    		                	pMessage=pMsgEditText.getText().toString();
													    		                	    	}
													    		        			}
													    		                	bitmap = null;
															    					if(imageViewChange && bitmapToUpload != null)
															    						bitmap = bitmapToUpload;
													    		                	// On success with a message, on SDK 10 and up and
													    		                	// outside meditation, Facebook is authorized first
													    		                	// if enabled, else Twitter; the post itself follows
													    		                	// in ResponseListenerForOnlineStatus.onComplete.
													    		                	if(Init.imService.updateOnlineStatus(IMService.username, onlineStatus,pMessage,bitmap)) {
													    		                		if (pMessage != null && !pMessage.equals("") && Integer.valueOf(Build.VERSION.SDK).intValue() >= 10 && !IMService.isMeditation) {
													    		                			//post to facebook
													    		                			if(Init.settings.getBoolean("postToFB", true)){
													    		                				postMsgToFBFailedCount  = 0;
													    		                				adapterForOnlineStatus.authorize(MemberList.this, SocialAuthAdapter.Provider.FACEBOOK);																	    												
																					//post to twitter															                				
													    		                			}else if(Init.settings.getBoolean("postToTwitter", true)){
													    		                				postMsgToTwitterFailedCount  = 0;
													    		                				adapterForOnlineStatus.authorize(MemberList.this, SocialAuthAdapter.Provider.TWITTER);
													    		                			}
													    		        				}							
													    		                			
													    		                		try{
													    			    					// Saves the message and status, updates the status
													    			    					// icon, and refreshes the notification unless the
													    			    					// saved status is 7.
													    			    					IMService.editor.putString("usersign_" + IMService.usernameOrEmail, pMessage);
													    			    					IMService.editor.putInt("onlinestatus_" + IMService.usernameOrEmail, onlineStatus);
													    			    					IMService.editor.commit();
													    			    					Init.changeCurrentOnlineResIdStatus(onlineStatus);
													    			    		    		boolean skip = false;
													    			    		    		if(IMService.settings != null){
													    			    		    			int onlinestatus = IMService.settings.getInt("onlinestatus_" + IMService.usernameOrEmail,0);
													    			    		    			if(onlinestatus == 7)
													    			    		    				skip = true;
													    			    		    		}
													    			    		    		if(!skip){
													    			    		    			Init.updateNotificationManager(Init.instance, Init.currentOnlineStatus);
													    			    		    		}
													    		                	    	}finally{

													    		                	    		// Runs even if saving failed: a new picture becomes
													    		                	    		// a rounded 48x48 user image, the tab header is
													    		                	    		// updated, and the profile list is requested again.
													    		                	    		boolean updateUserface = false;
													    		                	    		if(MemberList.this.bitmap != null){
													    		                	    			updateUserface = true;																	    		                	    			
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
													    		 									
													    		 									Init.handler.postDelayed(new Runnable() {													    		                			
														    		 									public void run() {								
														    		 										
														    		 										ProfileInfo p = ProfileController.getProfileInfo(IMService.username);													    		 										
														    		 										if(p != null){
														    		 											// 1.5 s later, a photo approval that is missing, or
														    		 											// after trimming is neither approved nor pending,
														    		 											// sends the user to UploadPhotos.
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
													    		                		 	// Failure shows a toast and reopens the dialog with
													    		                		 	// the entered values still in it.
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
													    		                	// The picker's file list is cleared after every
													    		                	// attempt, success or not.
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

	/**
	 * Opens UnApprovedFriendList as a new task, bringing an existing one to the front.
	 */
	private void openFriendApproval()
	{   	   	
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
	 * Static, so any context can start logout. Only when the app's package is in the foreground
	 * task: it may show an AppBrain interstitial (online, not flagged as crashed, store flag off,
	 * SDK 7 and up), then asks to confirm, and Yes calls exitNow. With another package in front,
	 * nothing happens.
	 */
	public static void signout(Context ctx) 
	{
		//open the ad at logout time
		String pckg = ctx.getApplicationContext().getPackageName();        	
		if((TaskUtil.getCurrentPackage(Init.instance).contains(pckg))){  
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
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.Theme_Sherlock_Dialog);
		    builder.setMessage(ctx.getString(R.string.logout_confirmation))
		         .setCancelable(false)
		         .setPositiveButton(ctx.getString(R.string.YES), new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog,int id) {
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
			
		    if(!MultiPurposeTab.tabletSize){
			    TextView textView = (TextView) alert.findViewById(android.R.id.message);
			    if (textView != null)
			    	textView.setMaxWidth(250);	    
		    }
		    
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

	/**
	 * Hands the exit to MemberListFinishBroadcastRunnable on the thread pool.
	 */
	public static void exitNow(boolean force, Context ctx) 
	{
		Init.threadPool.submit(new MemberListFinishBroadcastRunnable(ctx));
	}

	 /**
	  * Menu ids 3 to 8 come from onCreateOptionsMenu; search sets Init.next to 30 before the
	  * search checks run, and unknown ids go to super.
	  */
	 @Override
	    public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    	boolean result = true;
	    	
	    	switch (item.getItemId()) {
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

	/**
	 * Downloads the current user's picture from the image server at 96x96, scales it to a height
	 * of 96 keeping its aspect, and shows it in the status dialog. Afterwards the tab header gets
	 * the rounded current picture, or the cached rounded 48x48 copy when there is none.
	 */
	@SuppressLint({ "UseValueOf", "UseValueOf" })
	private void downloadUserface(){
		if(Init.imService!=null && IMService.userface!=null && !IMService.userface.equals("") && MemberList.imageView!=null){
				 // This if guards only the try block: a file name without a dot downloads nothing.
				 if(IMService.userface!=null && IMService.userface.length()>0&& IMService.userface.contains("."))				
				 try{
				    bm = ImageManager.loadBitmap(IMService.username+"_userface","http://www.images.example/uploader/image.php?width=" + 96
								+ "&height=" + 96 +"&image=/im/userface/"+IMService.username+"/"+IMService.userface,96,96,360,false,false,true,true);										 
					     if(bm!=null){
					    	 Float originalWidth = new Float(bm.getWidth());
					    	 Float originalHeight = new Float(bm.getHeight());
					    	 
					    	 Float aspect = originalWidth / originalHeight;
					    	 
					    	 // Scales so the height becomes 96 and the width follows the aspect.
					    	 // Example: 200x100 has aspect 2.0, so both factors are 0.96 and the
					    	 // result is 192x96; 150x200 has aspect 0.75, both factors 0.48,
					    	 // result 72x96.
					    	 float scaleWidth = ((int)(96 * aspect))/originalWidth;
					    	 float scaleHeight = ((int)96)/originalHeight;
					    	 
					    	 // Create a matrix for the scaling and add the scaling data
					    	 Matrix matrix = new Matrix();
					    	 matrix.postScale(scaleWidth, scaleHeight);
					    	 bm=Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
					    		if(bm!=null){
									Init.usrCurrImageBitmap=bm;		
									MemberList.imageView.setScaleType(ImageView.ScaleType.FIT_XY);																													
							    	MemberList.imageView.setImageBitmap(Init.usrCurrImageBitmap);
					    		}else{
						    		if(Init.bitmapCache.isBitmapExist("roundbitmap_"+IMService.username+"_userface_48_48")){
										 Init.usrCurrImageBitmap = Init.bitmapCache.getBitmap("roundbitmap_"+IMService.username+"_userface_48_48",0,0);
										 MemberList.imageView.setScaleType(ImageView.ScaleType.FIT_XY);																													
								     	 MemberList.imageView.setImageBitmap(Init.usrCurrImageBitmap);
						    		}
					    	 }
					     }					    
		    	 }catch(Exception e){}				 
			
		}
		
		if(Init.usrCurrImageBitmap!=null)
		 MultiPurposeTab.setUserinfo(ImageManager.getRoundedCornerBitmap(IMService.username+"_userface",Init.usrCurrImageBitmap,48,48,360,true,false),true,true);
	 	else
	 	 MultiPurposeTab.setUserinfo(Init.bitmapCache.getBitmap("roundbitmap_"+IMService.username+"_userface_48_48",0,0),true,false);

	}

	/**
	 * Every case builds its alert, shows it and returns null. Because null is returned, the
	 * activity keeps no managed dialog for the id, so each showDialog call runs this again and
	 * shows a new alert.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        AlertDialog alert=null;
        Button b=null;
    	switch(id){
    	case 0:
    			// Prompt to type a name; OK reopens the add-friend dialog.
    			AlertDialog.Builder ab0=new AlertDialog.Builder(MemberList.this,R.style.Theme_Sherlock_Dialog)
						.setTitle(R.string.new_friend)
						.setMessage(R.string.type_friend_username)						
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int whichButton) {
							if(addNewFriendDG!=null){
								Init.handler.post(new Runnable(){									          								          
									@Override
									public void run() {
									    runOnUiThread(new Runnable() {		           
									        @Override
									        public void run() {
											addNewFriendDG.show();	
									        }
									    });      
									}
								});
								
							}
							}
						});			
				  alert = ab0.create();
			       alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
				  alert.show();
				  if(!MultiPurposeTab.tabletSize){
		        	    TextView textView = (TextView) alert.findViewById(android.R.id.message);
		        	    if (textView != null) {
		        	        textView.setMaxWidth(250); 
		        	    }
				  }
				  b = alert.getButton(AlertDialog.BUTTON_POSITIVE);  
				  if(b!=null){
					   b.setTextColor(Color.WHITE);		        		   
					   b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
					   b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		         
				   }	
				  b = alert.getButton(AlertDialog.BUTTON_NEGATIVE); 
				  if(b!=null){
					  b.setTextColor(Color.WHITE);		        		   
					  b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
					  b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		        
				  }
		    	return null;
		    case 1:
    			AlertDialog.Builder ab10=new AlertDialog.Builder(MemberList.this,R.style.Theme_Sherlock_Dialog)
    				.setTitle(R.string.search_username)
					.setMessage(R.string.type_search_username)						
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int whichButton) {
						}
					});			
			  alert = ab10.create();
			  alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
			  alert.show();
			  if(!MultiPurposeTab.tabletSize){
	        	    TextView textView = (TextView) alert.findViewById(android.R.id.message);
	        	    if (textView != null) {
	        	        textView.setMaxWidth(250); 
	        	    }
			  }
			  b = alert.getButton(AlertDialog.BUTTON_POSITIVE);  
			  if(b!=null){
				   b.setTextColor(Color.WHITE);		        		   
				   b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
				   b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		         
			   }	
			  b = alert.getButton(AlertDialog.BUTTON_NEGATIVE); 
			  if(b!=null){
				  b.setTextColor(Color.WHITE);		        		   
				  b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
				  b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		        
			  }		
	    	return null;
	    case 2:    	
	    		   AlertDialog.Builder ab=new AlertDialog.Builder(MemberList.this,R.style.Theme_Sherlock_Dialog)
	    				.setTitle(R.string.add_contact)
	    				.setMessage(R.string.not_connected_to_network)
	    				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {									
	    					@Override
	    					public void onClick(DialogInterface dialog, int which) {
	    														 					
	    					}
	    				});
		  alert = ab.create();
	       alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		  alert.show();
		  if(!MultiPurposeTab.tabletSize){
        	    TextView textView = (TextView) alert.findViewById(android.R.id.message);
        	    if (textView != null) {
        	        textView.setMaxWidth(250); 
        	    }
		  }
		  b = alert.getButton(AlertDialog.BUTTON_POSITIVE);  
		  if(b!=null){
			   b.setTextColor(Color.WHITE);		        		   
			   b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
			   b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		         
		   }	
		  b = alert.getButton(AlertDialog.BUTTON_NEGATIVE); 
		  if(b!=null){
			  b.setTextColor(Color.WHITE);		        		   
			  b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
			  b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		        
		  }	
	    	return null;
	    case 3:
	    		// Offline during search: OK reopens the search dialog.
	    		AlertDialog.Builder ab1=new AlertDialog.Builder(MemberList.this,R.style.Theme_Sherlock_Dialog)						
						.setTitle(R.string.search_friend)
						.setMessage(R.string.not_connected_to_network)
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(searchFriendDG!=null){
									Init.handler.post(new Runnable(){									          								          
										@Override
										public void run() {
										    runOnUiThread(new Runnable() {		           
										        @Override
										        public void run() {
												searchFriendDG.show();
										        }
										    });      
										}
									});
									
								}	
							}
						});				
			  alert = ab1.create();
			  alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
			  alert.show();  
			  if(!MultiPurposeTab.tabletSize){
	        	    TextView textView = (TextView) alert.findViewById(android.R.id.message);
	        	    if (textView != null) {
	        	        textView.setMaxWidth(250); 
	        	    }
			  }
			  b = alert.getButton(AlertDialog.BUTTON_POSITIVE);  
			  if(b!=null){
				   b.setTextColor(Color.WHITE);		        		   
				   b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
				   b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		         
			   }	
			  b = alert.getButton(AlertDialog.BUTTON_NEGATIVE); 
			  if(b!=null){
				  b.setTextColor(Color.WHITE);		        		   
				  b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
				  b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		        
			  }	
	    	return null;
	    case 4:
			// Offline while adding a friend: OK reopens the add-friend dialog.
			AlertDialog.Builder ab2=new AlertDialog.Builder(MemberList.this,R.style.Theme_Sherlock_Dialog)						
					.setTitle(R.string.new_friend)
					.setMessage(R.string.not_connected_to_network)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {									
							if(addNewFriendDG!=null){
								Init.handler.post(new Runnable(){									          								          
									@Override
									public void run() {
									    runOnUiThread(new Runnable() {		           
									        @Override
									        public void run() {
											addNewFriendDG.show();
									        }
									    });      
									}
								});
								
							}						
						}
					});					
		  alert = ab2.create();
		  alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		  alert.show(); 
		  if(!MultiPurposeTab.tabletSize){
        	    TextView textView = (TextView) alert.findViewById(android.R.id.message);
        	    if (textView != null) {
        	        textView.setMaxWidth(250); 
        	    }
		  }
		  b = alert.getButton(AlertDialog.BUTTON_POSITIVE);  
		  if(b!=null){
			   b.setTextColor(Color.WHITE);		        		   
			   b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
			   b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		         
		   }	
		  b = alert.getButton(AlertDialog.BUTTON_NEGATIVE); 
		  if(b!=null){
			  b.setTextColor(Color.WHITE);		        		   
			  b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
			  b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		        
		  }	
			return null;
	    	
	    case 5:    	
	    		   AlertDialog.Builder ab3=new AlertDialog.Builder(MemberList.this,R.style.Theme_Sherlock_Dialog)
	    				.setTitle(R.string.new_friend)
	    				.setMessage(R.string.request_sent)
	    				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {											
	    					@Override
	    					public void onClick(DialogInterface dialog, int which) {
	    																 					
	    					}
	    				});		   
		  alert = ab3.create();
		  alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		  alert.show(); 
		  if(!MultiPurposeTab.tabletSize){
      	    TextView textView = (TextView) alert.findViewById(android.R.id.message);
      	    if (textView != null) {
      	        textView.setMaxWidth(250); 
      	    }
		  }
		  b = alert.getButton(AlertDialog.BUTTON_POSITIVE);  
		  if(b!=null){
			   b.setTextColor(Color.WHITE);		        		   
			   b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
			   b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		         
		   }	
		  b = alert.getButton(AlertDialog.BUTTON_NEGATIVE); 
		  if(b!=null){
			  b.setTextColor(Color.WHITE);		        		   
			  b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
			  b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		        
		  }	
	    	return null;	    		
	    case 6:
	    	AlertDialog.Builder ab4=new AlertDialog.Builder(MemberList.this,R.style.Theme_Sherlock_Dialog)
	    		    .setMessage(R.string.no_active_network)
	    			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {										
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    														 					
	    				}
	    			});					
		  alert = ab4.create();
		  alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		  alert.show();  
		  if(!MultiPurposeTab.tabletSize){
        	    TextView textView = (TextView) alert.findViewById(android.R.id.message);
        	    if (textView != null) {
        	        textView.setMaxWidth(250); 
        	    }
		  }
		  b = alert.getButton(AlertDialog.BUTTON_POSITIVE);  
		  if(b!=null){
			   b.setTextColor(Color.WHITE);		        		   
			   b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
			   b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		         
		   }	
		  b = alert.getButton(AlertDialog.BUTTON_NEGATIVE); 
		  if(b!=null){
			  b.setTextColor(Color.WHITE);		        		   
			  b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
			  b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		        
		  }	
	    	return null;
	    case 7:    	
    		   AlertDialog.Builder ab5=new AlertDialog.Builder(MemberList.this,R.style.Theme_Sherlock_Dialog)
    				.setTitle(R.string.email)
    				.setMessage(R.string.email_cannot_be_sent)
    				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {									
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    														 					
    					}
    				});		   
	  alert = ab5.create();
	  alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
	  alert.show(); 
	  if(!MultiPurposeTab.tabletSize){
    	    TextView textView = (TextView) alert.findViewById(android.R.id.message);
    	    if (textView != null) {
    	        textView.setMaxWidth(250); 
    	    }
	  }
	  b = alert.getButton(AlertDialog.BUTTON_POSITIVE);  
	  if(b!=null){
		   b.setTextColor(Color.WHITE);		        		   
		   b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
		   b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		         
	   }	
	  b = alert.getButton(AlertDialog.BUTTON_NEGATIVE); 
	  if(b!=null){
		  b.setTextColor(Color.WHITE);		        		   
		  b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
		  b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		        
	  }		    	
    	return null;
	    case 8:
    		AlertDialog.Builder ab6=new AlertDialog.Builder(MemberList.this,R.style.Theme_Sherlock_Dialog)
    			.setMessage(getString(R.string.no_active_network))
    			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {										
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					
    				}
    			});						
			alert=ab6.create();	
	       alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		  alert.show();
		  if(!MultiPurposeTab.tabletSize){
	        	    TextView textView = (TextView) alert.findViewById(android.R.id.message);
	        	    if (textView != null) {
	        	        textView.setMaxWidth(250); 
	        	    }
		  }
		  b = alert.getButton(AlertDialog.BUTTON_POSITIVE);  
		  if(b!=null){
			   b.setTextColor(Color.WHITE);		        		   
			   b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
			   b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		         
		   }	
		  b = alert.getButton(AlertDialog.BUTTON_NEGATIVE); 
		  if(b!=null){
			  b.setTextColor(Color.WHITE);		        		   
			  b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
			  b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		        
		  }
    		return null;
    	}
		return null;
	}

	/**
	 * Moves the page offset in Init.next and sends a member search. Forward: 0 or less becomes 30,
	 * 30 and above grows by 30, 1 to 29 stays. Back: 30 and above drops by 30, below 30 becomes 0.
	 * Example: 60 forward gives 90, back gives 30. Returns the executor's reply, or null with no
	 * service or no search type.
	 */
	private String search(boolean prev,boolean meditation){			 
			 if(!prev){
				 if(Init.next==0 || Init.next<0 ){	
					 Init.next=30;
				 }else if(Init.next>=30){
					Init.next+=30;
				}	
			 }else{							
				  if(Init.next>=30){
					  Init.next-=30;
				  }else if(Init.next<30){
					  Init.next=0;
				  }			 
			 }			
			
			if(footerView !=null && !IMService.isMeditation)
				footerView.setVisibility(View.VISIBLE); 
			
			String sex="Female";			
			String dsp=null;		
			if (Init.imService != null) {			
				// Member mode with a name searches by username and hides the footer; every other
				// mode sends sex, ages, country, state and the filters. Man maps to Male, Woman to
				// Female, Man and Woman to an empty string, and any other choice keeps Female.
				if(mSeekinga!=null && !mSeekinga.equals("")){
					if(mSeekinga.equals("Member") && usernameEditText!=null && usernameEditText.getText()!=null && !usernameEditText.getText().toString().equals("")){
						if(footerView !=null && !IMService.isMeditation)
							footerView.setVisibility(View.INVISIBLE); 
						dsp=IMService.httpPostSE.exe(new IMService.HttpPostSerialExecutor.Params(false,0,usernameEditText.getText().toString(),null, null,null,null,null,null,null,null,filterSearch,false,"getMemberListParams",true,false,meditation));
					}else{				
						if(mSeekinga.equals("Man"))
							sex="Male";
						else if(mSeekinga.equals("Woman"))
							sex="Female";
						else if(mSeekinga.equals("Man and Woman"))
							sex="";	
						dsp=IMService.httpPostSE.exe(new IMService.HttpPostSerialExecutor.Params(false,0,usernameEditText.getText().toString(),null, sex,String.valueOf(mFromAge),String.valueOf(mToAge),mCountry,mState,null,null,filterSearch,false,"getMemberListParams",true,false,meditation));						
					}
				}
			}			 		   
			return dsp;		
	}

    /**
     * The adapter gets the new members at once; the footer, toast and spinner are reset 3 s later
     * on the UI thread. Init.memberAdapter must exist, which showMemberList ensures.
     */
    public void updateData(MemberInfo[] mMemberInfo, boolean meditation) {
        Init.handler.postDelayed(new Runnable() {           
        @Override
        public void run() {
        	 runOnUiThread(new Runnable() {
                 @Override
                 public void run() {      
                	 loadingTxt.setVisibility(View.INVISIBLE);
                	 stoploading.setVisibility(View.INVISIBLE);
                	 progressBar.setVisibility(View.INVISIBLE);
                	 footer1.setVisibility(View.VISIBLE);
                	 if(toast!=null)
                	   toast.cancel();
                		 Intent intent = new Intent("Spinner Bar End");
                		 intent.putExtra("", "");
                		 sendBroadcast(intent);   	                	
                 }
             });
        }
      },3000);
    	
        Init.memberAdapter.setMemberList(mMemberInfo,meditation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
    	// Request 1337 is the camera; its data extra is a Bitmap that becomes the pending upload
    	// and is shown in the status picture. Every result is then passed to uiHelper for Facebook
    	// dialog callbacks.
    	if (requestCode == 1337) {
    		if(intent != null && intent.getExtras()!=null && intent.getExtras().get("data")!=null){
    			Object extra = intent.getExtras().get("data");
    			if (extra != null) {
    				Bitmap unscaledBitmap = (Bitmap) extra;
    			   imageViewChange=true;
    			   imageView.setScaleType(ImageView.ScaleType.FIT_XY);  			   			   
				   Init.threadPool.submit(new PhotoToLoad(unscaledBitmap,imageView));
				   bitmapToUpload=unscaledBitmap;
    			}
    		}			      
    	}else{
    		super.onActivityResult(requestCode, resultCode, intent);
    	}
        uiHelper.onActivityResult(requestCode, resultCode, intent, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Log.e("Activity", String.format("Error: %s", error.toString()));
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                Log.i("Activity", "Success!");
            }
        });
    }

  /**
   * Drops this instance's references to the row and upload bitmaps.
   */
  private void cleanUp() {
    if (muserfaceIcon != null) {
      muserfaceIcon = null;
    }
    if (dUIcon != null) {
      dUIcon = null;
    }
    if (userstatusIcon != null) {
      userstatusIcon = null;
    }
    if (bitmap != null) {
      bitmap = null;
    }
    if (bm != null) {
      bm = null;
    }
  }

  /**
   * Unregisters the receiver at once, then 100 ms later on a pool thread ends the Facebook helper,
   * releases view drawables and references, clears the bitmap fields and ends AdBuddiz; failures
   * there are ignored.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (messageReceiver != null && receiverRegistered) {
      try {
        unregisterReceiver(messageReceiver);
      }
      catch (Exception e) {
      }
      finally {
        receiverRegistered = false;
      }
    }
    Init.handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        Init.threadPool.submit(new Runnable() {
          @Override
          public void run() {
            try {
              uiHelper.onDestroy();
              if (imageView != null) {
                ViewUtil.stripImageView(imageView, false);
              }
              ViewUtil.unbindDrawables(MemberList.this.getListView(), true);
              ViewUtil.unbindDrawables(
                  MemberList.this.getWindow().getDecorView().findViewById(android.R.id.content), true);
              ViewUtil.unbindReferences(
                   MemberList.this.getWindow().getDecorView().findViewById(android.R.id.content));
              if (imageView != null) {
                ViewUtil.unbindReferences(imageView);
              }
              if (usernameEditText != null) {
                ViewUtil.unbindReferences(usernameEditText);
              }
              if (pMsgEditText != null) {
                ViewUtil.unbindReferences(pMsgEditText);
              }
              if (pUsernameText != null) {
                ViewUtil.unbindReferences(pUsernameText);
              }
              if (textRemaining != null) {
                ViewUtil.unbindReferences(textRemaining);
              }
              cleanUp();
              AdBuddiz.onDestroy();
            }
            catch (Exception e) {
            }
          }
        });

      }
    }, 100);
  }

  /**
   * Shows the upgrade alert with Init.itemPrice and records its time in
   * IMService.buyTimerLastReadTime. Upgrade opens a store page: one build flag uses a web address,
   * otherwise a market: link on SDK 8 and up, with the web address as fallback. Not now sets a
   * 24-hour reminder and opens a picker for the reminder period.
   */
  private void buyApp() {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        IMService.buyTimerLastReadTime = System.currentTimeMillis();
        AlertDialog.Builder builder = new AlertDialog.Builder(MemberList.this, R.style.Theme_Sherlock_Dialog);
        builder.setMessage(getString(R.string.buy_app) + " " + Init.itemPrice + " " + getString(R.string.buy_app2) + " "
            + getString(R.string.buy_app3) + " ")
            .setCancelable(false).setPositiveButton(getString(R.string.upgrade),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(final DialogInterface dialog, final int id) {
                    try {
                      if (IMService.isAmazon) {
                        try {
                          Intent i = new Intent(Intent.ACTION_VIEW,
                              Uri.parse("http://" + getString(R.string.amazon_payapp_url)));
                          startActivity(i);
                        }
                        catch (Exception ingore) {
                        }
                      } else {
                        boolean error = false;
                        int sysVersion = Integer.valueOf(Build.VERSION.SDK);
                        if (sysVersion >= 8) {
                          try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=com.droidmsgnoads"));
                            startActivity(i);
                          }
                          catch (Exception ingore) {
                            error = true;
                          }
                        } else {
                          error = true;
                        }
                        if (error) {
                          try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" +
                                getString(R.string.droidmsgnoads_url)));
                            startActivity(i);
                          }
                          catch (Exception ingore) {
                          }
                        }
                      }
                    }
                    catch (Exception e) {
                    }
                  }
                }).setNegativeButton(getString(R.string.not_now), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(final DialogInterface dialog, final int id) {
                    //default remind user afer 24hours if user has not choosen an time period
                    IMService.buyTimerMaxTimeout = 24 * 60 * 60 * 1000;
                    // The saved picker position goes back to 0, matching the 24-hour default just
                    // set.
                    IMService.editor.putInt("buyapp_spinner_" + IMService.usernameOrEmail, 0);
                    IMService.editor.commit();
                    Init.handler.post(new Runnable() {
                      @Override
                      public void run() {
                        MemberList.this.runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                            buyappDG = new Dialog(MemberList.this);
                            buyappDG.setCanceledOnTouchOutside(true);
                            buyappDG.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                            buyappDG.setContentView(R.layout.buyappreminder);
                            buyappDG.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_menu_about);
                            buyappDG.setTitle(getString(R.string.upgrade));
                            buyappDG.setCancelable(false);
                            Spinner buyappSpinner = (Spinner) buyappDG.findViewById(R.id.buyapp_user);
                            buyappSpinner.setPadding(10, 0, 0, 0);
                            ArrayAdapter<CharSequence> buyAdapter = ArrayAdapter.createFromResource(Init.instance, R.array.buyapp_array, R.layout.spinner_text_grey);
                            // Specify the layout to use when the list
                            // of choices appears
                            buyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            // Apply the adapter to the spinner
                            buyappSpinner.setAdapter(buyAdapter);
                            int buyappPost = IMService.settings.getInt("buyapp_spinner_" + IMService.usernameOrEmail, 0);
                            int count = buyappSpinner.getCount();
                            if (count > 0 && buyappPost < count) {
                              buyappSpinner.setSelection(buyappPost);
                            }
                            buyappSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                              @Override
                              public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
                                  final long id) {
                                // Positions 0 to 4 are 1 to 5 days in milliseconds. Example:
                                // position 3 gives 4 * 86,400,000 = 345,600,000; the largest,
                                // 432,000,000 for 5 days, still fits in an int. Other positions
                                // keep 1 day.
                                int buyTimerMaxTimeout = 24 * 60 * 60 * 1000; //1 day
                                if (position == 1) { //2 days
                                  buyTimerMaxTimeout = 2 * 24 * 60 * 60 * 1000;
                                } else if (position == 2) { //3 days
                                  buyTimerMaxTimeout = 3 * 24 * 60 * 60 * 1000;
                                } else if (position == 3) { //4 days
                                  buyTimerMaxTimeout = 4 * 24 * 60 * 60 * 1000;
                                } else if (position == 4) { //5 days
                                  buyTimerMaxTimeout = 5 * 24 * 60 * 60 * 1000;
                                }
                                IMService.buyTimerMaxTimeout = buyTimerMaxTimeout;
                                IMService.editor.putInt("buyapp_spinner_" + IMService.usernameOrEmail, position);
                                IMService.editor.commit();
                              }
                              @Override
                              public void onNothingSelected(final AdapterView<?> arg0) {
                                return;
                              }
                            });
                            Button okBtn = (Button) buyappDG.findViewById(R.id.buyapp_ok_button);
                            okBtn.setOnClickListener(new android.view.View.OnClickListener() {
                              @Override
                              public void onClick(View view) {
                                try {
                                  buyappDG.dismiss();
                                }
                                catch (IllegalArgumentException e) {
                                }
                              }
                            });
                            Init.handler.post(new Runnable() {
                              @Override
                              public void run() {
                                MemberList.this.runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                    buyappDG.show();
                                  }
                                });
                              }
                            });
                          }
                        });
                      }
                    });
                    dialog.cancel();
                  }
                });
        buyAlert = builder.create();
        buyAlert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);

        buyAlert.show();
        if (!MultiPurposeTab.tabletSize) {
          TextView textView = (TextView) buyAlert.findViewById(android.R.id.message);
          if (textView != null) {
            textView.setMaxWidth(250);
          }
        }
        Button b = buyAlert.getButton(DialogInterface.BUTTON_POSITIVE);
        if (b != null) {
          b.setTextColor(Color.WHITE);
          b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
          b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
        }
        b = buyAlert.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (b != null) {
          b.setTextColor(Color.WHITE);
          b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
          b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
        }
      }
    });
  }

  /**
   * 100 ms after pausing, a background task cancels the toast, closes the add-friend dialog and
   * sets Init.onPaused; uiHelper.onPause follows in onPostExecute.
   */
  @Override
  protected void onPause() {
    super.onPause();
    Init.handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        Init.threadPool.submit(new Runnable() {
          @Override
          public void run() {
            new AsyncTask<Integer, Void, Boolean>() {
              @Override
              protected Boolean doInBackground(final Integer... params) {
                if (toast != null) {
                  toast.cancel();
                }
                if (addNewFriendDG != null) {
                  addNewFriendDG.dismiss();
                }
                Init.onPaused = true;
                return true;
              }
              @Override
              protected void onPostExecute(Boolean run) {
                uiHelper.onPause();
              }
            }.executeOnExecutor(Executors.newCachedThreadPool());
          }
        });
      }
    }, 100);
  }

  /**
   * 500 ms after resuming, on the UI thread: registers the receiver once for all thirteen actions,
   * on first resume calls showMemberList and then initOnlineStatus in that order, sends Update
   * Meditation Activity in meditation mode once the friend list is loaded, shows a pending upgrade
   * alert, and sends an analytics event. uiHelper.onResume runs in onPostExecute.
   */
  @Override
  protected void onResume() {
    super.onResume();
    Init.handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        Init.threadPool.submit(new Runnable() {
          @Override
          public void run() {
            new AsyncTask<Integer, Void, Boolean>() {
              @Override
              protected Boolean doInBackground(final Integer... params) {
                MemberList.this.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    try {
                      Init.onPaused = false;
                      if (messageReceiver != null && !receiverRegistered) {
                        // The flag is set before registering, so a later resume never registers a
                        // second time.
                        receiverRegistered = true;
                        IntentFilter i = new IntentFilter();
                        i.addAction("MemberList Update Data");
                        i.addAction("MemberList Update User Status");
                        i.addAction("MemberList Update Online Status");
                        i.addAction("MemberList Open Menu");
                        i.addAction("Search Menu");
                        i.addAction("Add User Menu");
                        i.addAction("Online Status Menu");
                        i.addAction("Buy App");
                        i.addAction("MemberList No Records");
                        i.addAction("Call");
                        i.addAction("Exit Now");
                        i.addAction("MemberList Notify Data Changed");
                        i.addAction("Load Video Call Users");
                        try {
                          registerReceiver(messageReceiver, i);
                        }
                        catch (Exception err) {
                        }
                      }
                      if (!showMemberListLoaded) {
                        Init.handler.post(new Runnable() {
                          @Override
                          public void run() {
                            MemberList.this.runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                showMemberList(false);
                                if (!initOnlineStatusRunned) {
                                  initOnlineStatus();
                                  initOnlineStatusRunned = true;
                                }
                              }
                            });
                          }
                        });
                      }
                      if (IMService.isMeditation && Init.showFriendListFullyLoaded) {
                        Intent i = new Intent("Update Meditation Activity");
                        i.putExtra("", "");
                        sendBroadcast(i);
                      }
                      if (buyapp) {
                        buyapp = false;
                        buyApp();
                      }
                      EasyTracker.getTracker().setStartSession(true);
                      EasyTracker.getTracker().sendEvent("app_flow", "member_list", "", null);
                    }
                    catch (Exception e) {
                    }
                  }
                });
                return true;
              }

              @Override
              protected void onPostExecute(Boolean run) {
                uiHelper.onResume();
              }
            }.executeOnExecutor(Executors.newCachedThreadPool());
          }
        });
      }
    }, 500);
  }

  /**
   * Returning true consumes every trackball event, so none reaches the list or other views.
   */
  @Override
  public boolean dispatchTrackballEvent(final MotionEvent event) {
    return true;
  }

  @Override
  public boolean onTrackballEvent(final MotionEvent event) {
    return true;
  }

  /**
   * Fixes the current orientation before the camera opens; any orientation other than portrait or
   * landscape leaves it unlocked.
   */
  private void lockScreenRotation() {
    switch (getResources().getConfiguration().orientation) {
    case Configuration.ORIENTATION_PORTRAIT:
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      break;
    case Configuration.ORIENTATION_LANDSCAPE:
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      break;
    default:
      break;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Used for pull to refresh function.
   * The search and the refresh-complete call are posted to the UI thread, because both touch
   * views. This task passes (true, false) and GetDataTask2 passes (false, true).
   */
  private class GetDataTask extends AsyncTask<Integer, Void, Boolean> {
    @Override
    protected Boolean doInBackground(final Integer... params) {
      MemberList.this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Back one page: search(true, false) lowers Init.next by 30, for example from 90 to 60,
          // before the request.
          search(true, false);
          pullToRefreshView.scrollTo(0, 0);
          pullToRefreshView.onRefreshComplete();
        }
      });
      return null;
    }

    @Override
    protected void onPostExecute(final Boolean run) {
    }
  }

  /**
   * A loaded interstitial is shown at once. New ones are requested only through
   * createInterstitialAd.
   */
  private class InterstitialAdListener extends AdListener {
    @Override
    public void onAdLoaded() {
      Log.d("MemberList", "onAdLoaded");
      interstitialAd.show();
    }

    @Override
    public void onAdFailedToLoad(final int errorCode) {
      // The error code is turned into text only for the log line.
      final String message = String.format("onAdFailedToLoad (%s)", AdmobUtil.getErrorReason(errorCode));
      Log.d("MemberList", message);
      // displayInterstitial places the call itself and leaves isCall false, so neither this nor
      // onAdClosed calls again.
      if (isCall) {
        call(false);
      }
    }

    @Override
    public void onAdOpened() {
      Log.d("MemberList", "onAdOpened");
    }

    @Override
    public void onAdClosed() {
      Log.d("MemberList", "onAdClosed");
      if (isCall) {
        call(false);
      }
    }

    @Override
    public void onAdLeftApplication() {
      Log.d("MemberList", "onAdLeftApplication");
    }
  }

  /**
   * Adapter behind the member list. members is replaced on a new search and grown on paging
   * through addAll; rows are bound in getAmazingView from Init.memberAdapter, the shared instance
   * showMemberList installs.
   */
  public class MemberListAdapter extends AmazingAdapter {
    private MemberInfo[] members = null;

    private LayoutInflater mInflater;

    private Bitmap isfriendIcon;

    public MemberListAdapter(Context context) {
      mInflater = LayoutInflater.from(context);
    }

    /**
     * Appends a batch without repeats. The working vector is seeded from the current members when
     * null, each new member whose username is not already shown is added, and its avatar key is
     * marked in Init.bitmapCacheFiles. Example: 30 shown and a batch of 30 with 5 repeats gives 55
     * rows. Any exception, such as members still null, leaves the list unchanged.
     */
    public void addAll(MemberInfo[] currMembers) {
      try {
        MemberInfo[] currMemberInfo = members;
        final int currMemberCnt = currMemberInfo.length;
        int i;
        if (filteredMember == null) {
          filteredMember = new Vector<MemberInfo>();
          for (i = 0; i < currMemberCnt; i++) {
            if (currMemberInfo[i] != null && !filteredMember.contains(currMemberInfo[i])) {
              filteredMember.add(currMemberInfo[i]);
            }
          }
        }
        for (i = 0; i < currMembers.length; i++) {
          // Repeats are found by username against the current members; blank usernames are
          // skipped.
          if (currMembers[i] != null && !currMembers[i].musername.equals("") && getItem(currMembers[i].musername) == null) {
            filteredMember.add(currMembers[i]);

            final String username = currMembers[i].musername;
            Init.threadPool.submit(new Runnable() {
              @Override
              public void run() {
                new AsyncTask<Integer, Void, Boolean>() {
                  @Override
                  protected Boolean doInBackground(final Integer... params) {
                    Init.handler.post(new Runnable() {
                      @Override
                      public void run() {
                        Init.bitmapCacheFiles.put("loadBitmap_muserfaceicon_" + username + "_128_360", true);
                      }
                    });
                    return true;
                  }
          
                  @Override
                  protected void onPostExecute(final Boolean run) {
                  }
                }.executeOnExecutor(Executors.newCachedThreadPool());
              }
            });
          }
        }
        int newSize = filteredMember.size();
        MemberInfo[] newMembersInfo = new MemberInfo[newSize];
        for (i = 0; i < newSize; i++) {
          newMembersInfo[i] = (MemberInfo) filteredMember.get(i);
        }
        members = newMembersInfo;
        refreshUI();
      }
      catch (Exception e) {
      }
    }

    /**
     * notifyDataSetChanged must run on the UI thread, hence the post and runOnUiThread.
     */
    public void refreshUI() {
      Init.handler.post(new Runnable() {
        @Override
        public void run() {
          MemberList.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              notifyDataSetChanged();
            }
          });
        }
      });
    }

		/**
		 * Decides between appending and replacing. Appending needs an existing list, no username
		 * in the search field, meditation off, cleanSearch false and isVideocall false. Otherwise
		 * a non-empty batch replaces the list and clears cleanSearch and the working vector; an
		 * empty one changes nothing. Whenever appending is possible, a new 1 ms countdown is made
		 * whose finish requests the next page. A missing user picture is then downloaded.
		 */
		public void setMemberList(MemberInfo[] members, boolean isVideocall) {
			boolean skip = false;
			boolean more = false;

			// A search is in progress when the username field holds text
			if ((usernameEditText != null)
					&& (usernameEditText.getText() != null)
					&& !(usernameEditText.getText().toString().equals("")))
				skip = true;

			if ((this.members != null) && !skip && !IMService.isMeditation)
				more = true;

			if (members != null) {

				if (more && !cleanSearch && !isVideocall) {
					addAll(members);
				} else if ((members != null) && (members.length > 0)) {
					int curr = this.members != null? this.members.length : 0;
					int newr = members != null? members.length : 0;

					cleanSearch = false;

					filteredMember = null; // reset
					this.members = members;
					refreshUI();

				}

				if (more) {
					cd = new CountDownTimer(1, 1) {

						@Override
						public void onTick(final long millisUntilFinished) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									footer1.setVisibility(View.INVISIBLE);
									loadingTxt
											.setText((millisUntilFinished / 1000)
													+ " Sec");
									loadingTxt.setVisibility(View.VISIBLE);
									stoploading.setVisibility(View.VISIBLE);
									progressBar.setVisibility(View.VISIBLE);
								}

							});
						}

						@Override
						public void onFinish() {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									footer1.setVisibility(View.INVISIBLE);
									loadingTxt.setText("");
									loadingTxt.setVisibility(View.INVISIBLE);
									stoploading.setVisibility(View.INVISIBLE);
									progressBar.setVisibility(View.VISIBLE);
									MemberListAdapter.this

									.onNextPageRequested(0);
								}

							});

						}
					};
				}

			}

			// Only when no user picture is held yet; downloadUserface then runs on the UI thread.
			if (Init.usrCurrImageBitmap == null) {
				new AsyncTask<Integer, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Integer... params) {
						Init.handler.post(new Runnable() {
							public void run() {

								MemberList.this.runOnUiThread(new Runnable() {
									public void run() {
										downloadUserface();
									}
								});
							}
						});
						return true;
					}

					protected void onPostExecute(Boolean run) {
					}

				}.executeOnExecutor(Executors.newCachedThreadPool());
			}
		}

		@Override
		public int getCount() {
			int c = members != null ? members.length : 0;
			return c;
		}

		/**
		 * Returns 0 both for the first row and for a name that is not found.
		 */
		public int getPosition(String username) {
			int pos = 0;

			if ((members != null) && (username != null)) {
				for (MemberInfo m : members) {
					if ((m != null) && (m.musername != null)
							&& (username.equals(m.musername))) {
						return pos;
					}
					pos++;
				}

			}
			return 0;

		}

		@Override
		public MemberInfo getItem(int position) {
			// A position past the end gives null rather than an exception.
			return (((members != null) && (position < members.length)) ? members[position]
					: null);
		}

		public MemberInfo getItem(String username) {// Looks up a member by username
			if ((members != null) && (username != null)) {
				for (MemberInfo m : members) {
					if ((m != null) && (m.musername != null)
							&& (username.equals(m.musername))) {
						return m;
					}
				}

			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		/**
		 * Requests a page. The previous task is cancelled; the new one checks whether more than 1
		 * s has passed since the last read with a service and a search type set. If so it records
		 * the time and runs loadMore and notifyNoMorePages; otherwise it waits 100 ms and calls
		 * nextPage. Example: a last read 1.5 s ago loads, 0.9 s ago only calls nextPage.
		 */
		@Override
		protected void onNextPageRequested(int page) {
			Log.d(TAG, "Got onNextPageRequested page=" + page);

			if (backgroundTask != null)
				backgroundTask.cancel(true);

			Init.threadPool.submit(new Runnable() {
				@Override
				public void run() {

					backgroundTask = new AsyncTask<Integer, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Integer... params) {

									boolean ret = false;

						if(	MemberList.this.isTimerOverPeriodLimit() && Init.imService!=null && mSeekinga!=null && !mSeekinga.equals("")) {
							timerLastReadTime = System.currentTimeMillis();
							ret = false;
						}
						else {
						   // SystemClock.sleep ignores interrupts, so cancel(true) does not cut
						   // this wait short.
						   SystemClock.sleep(100);
							ret = true;
						}

						return ret;
						}

						@Override
						protected void onPostExecute(Boolean run) {
							// A cancelled task does nothing here.
							if (!isCancelled()) {
								// Tell to the adapter that is call is over.
								if(run) {
									SystemClock.sleep(100);
						    		nextPage();
								}
								else{
								  loadMore();
								notifyNoMorePages();
								}
							}
						}
					};

					backgroundTask.execute(new Integer[] { page });
				}
			});
		}

		@Override
		protected void bindSectionHeader(View view, int position,
				boolean displaySectionHeader) {
			Log.d(TAG, "Got bindSectionHeader page=" + position);
		}

		@Override
		public View getAmazingView(final int position, View convertView,
				ViewGroup parent) {
			final MemberList.ViewHolder holder;
			// Row views are reused: only a new view is inflated and has its children looked up
			// into a holder; a reused view takes its holder from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				if (mInflater != null) {
					if (!MultiPurposeTab.tabletSize) currContentId = R.layout.member_list_screen;
					else currContentId = R.layout.member_list_screen_tablet;
					convertView = mInflater.inflate(currContentId,
							null);
				}

				if (convertView != null) {
					holder.menuLayout = (LinearLayout) convertView
							.findViewById(R.id.menuLayout);
					holder.menu = (ImageView) convertView
							.findViewById(R.id.menu);
					holder.relativeLayout0 = (RelativeLayout) convertView
							.findViewById(R.id.relativeLayout0);
					holder.userface = (ImageView) convertView
							.findViewById(R.id.userface);
					holder.favorites = (ImageView) convertView
							.findViewById(R.id.favorites);
					holder.newuser = (ImageView) convertView
							.findViewById(R.id.newuser);
					holder.username = (TextView) convertView
							.findViewById(R.id.username);
					holder.icon = (ImageView) convertView
							.findViewById(R.id.icon);
					holder.isfriend = (ImageView) convertView
							.findViewById(R.id.isfriend);
					holder.like = (ImageView) convertView
							.findViewById(R.id.like);
					holder.emailBtn = (LinearLayout) convertView
							.findViewById(R.id.emailbutton);
					holder.socialBtn = (LinearLayout) convertView
							.findViewById(R.id.socialbutton);
					holder.reportBtn = (LinearLayout) convertView
							.findViewById(R.id.reportbutton);
					holder.linearLayout0 = (LinearLayout) convertView
							.findViewById(R.id.linearLayout0);
					holder.monlinestatus = (TextView) convertView
							.findViewById(R.id.monlinestatus);
					holder.mheadline = (TextView) convertView
							.findViewById(R.id.mheadline);
					holder.maboutuser = (TextView) convertView
							.findViewById(R.id.maboutuser);
					holder.mintent = (TextView) convertView
							.findViewById(R.id.mintent);
					holder.mcall = (LinearLayout) convertView
							.findViewById(R.id.mcall);
					holder.mcall_text = (TextView) convertView
							.findViewById(R.id.mcall_text);
					holder.mdistance = (TextView) convertView
							.findViewById(R.id.mdistance);
					holder.mage = (TextView) convertView
							.findViewById(R.id.mage);
					holder.mstatecountry = (TextView) convertView
							.findViewById(R.id.mstate_country);
					holder.minterested = (TextView) convertView
							.findViewById(R.id.interested);
					holder.relativeLayout1 = (RelativeLayout) convertView
							.findViewById(R.id.relativeLayout1);
					holder.imageView1 = (ImageView) convertView
							.findViewById(R.id.imageView1);
					// On KitKat and later, imageView1 is hidden.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						if (holder.imageView1 != null) {
							holder.imageView1.setVisibility(View.GONE);
						}
					}
					convertView.setTag(holder);
				}
			} else {
				holder = (MemberList.ViewHolder) convertView.getTag();
			}

			final MemberInfo members = Init.memberAdapter.getItem(position);
			final ImageView menu = holder.menu;
			final LinearLayout menuLayout = holder.menuLayout;
			boolean isFav = false;
			if (members.mfavorites != null) {
				if (members.mfavorites.equals("true")) isFav = true;
			}
			// Each username's favorite flag is seeded once; later likes update Init.loadedLove,
			// and from then on that value wins over mfavorites.
			if (Init.loadedLove.get(members.musername) == null) Init.loadedLove.put(members.musername, isFav);
			// A menu opened by a tap stays open on rebind for as long as loadedHM keeps the
			// username.
			if (members != null && members.musername != null && loadedHM.containsKey(members.musername)) {
				menu.setVisibility(View.INVISIBLE);
				menuLayout.setVisibility(View.VISIBLE);
			} else {
				menu.setVisibility(View.VISIBLE);
				menuLayout.setVisibility(View.INVISIBLE);
			}
			menu.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (members != null && members.musername != null) loadedHM.put(members.musername, true);
					menu.setVisibility(View.INVISIBLE);
					menuLayout.setVisibility(View.VISIBLE);
				}
			});

			// Rows missing a username of at least 5 characters after trimming, or any of these
			// fields, return here with only the menu state bound.
			if (members == null || members.musername == null
					|| members.musername.trim().length() < 5
					|| members.muserstatus == null
					|| members.monlinestatus == null || members.mheadline == null
					|| members.maboutuser == null || members.mintent == null
					|| members.msex == null || members.mage == null
					|| members.mstate == null || members.mcountry == null
					|| members.mregisterdate == null) {
				return convertView;
			}
			muserfaceIcon = null;

			holder.reportBtn.setVisibility(View.VISIBLE);
			if (members.musername.equals(IMService.username)) {
				holder.reportBtn.setVisibility(View.GONE);
			} else {
				holder.reportBtn.setVisibility(View.VISIBLE);
			}
			// Avatar order: the cached download, then the gender placeholder, then the
			// profile-not-completed picture.
			if (Init.bitmapCache.isBitmapExist("loadBitmap_muserfaceicon_"
					+ members.musername + "_128_360")) {
				muserfaceIcon = Init.bitmapCache.getBitmap(
						"loadBitmap_muserfaceicon_" + members.musername
								+ "_128_360", 0, 0);
			} else {
				dUIcon = null;
				if (members != null && members.msex != null) {
					if (members.msex.equals("Male")) dUIcon = ImageManager.getRoundedCornerBitmap("headerimg_man", R.drawable.userface_man_big, 96, 96, 360, true);
					else if (members.msex.equals("Female")) dUIcon = ImageManager.getRoundedCornerBitmap("headerimg_woman", R.drawable.userface_woman_big, 96, 96, 360, true);
				}
				if (dUIcon == null) dUIcon = ImageManager.getRoundedCornerBitmap("headerimg_profile_not_completed", R.drawable.userface_not_completed_big, 96, 96, 360, true);
				muserfaceIcon = dUIcon;
			}

			if (holder.userface != null) {
				final ImageView iV = (ImageView) holder.userface;
				Init.threadPool.submit(new PhotoToLoad(muserfaceIcon, iV));
				iV.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								// Outside video-call mode, a hidden photo that is not cached opens
								// Profile; otherwise Photo opens and, 2 s later, an interstitial
								// may show half the time unless ads are off. In video-call mode a
								// friend goes to ValidateCall.check and anyone else gets a toast.
								// The view is disabled while the intent is sent, to block a double
								// tap.
								if (!members.mvideocall) {
									if (!members.showPhoto
											&& !Init.bitmapCache
													.isBitmapExist("muserfaceicon_"
															+ members.musername
															+ "_128_360")) {
										iV.setEnabled(false);
										Intent i = new Intent(MemberList.this,
												Profile.class);
										i.putExtra("musername",
												members.musername);
										i.putExtra("msex", members.msex);
										i.putExtra("monlinestatus",
												members.monlinestatus);
										i.putExtra("mheadline",
												members.mheadline);
										i.putExtra("maboutuser",
												members.maboutuser);
										i.putExtra("mage", members.mage);
										i.putExtra("mstate", members.mstate);
										i.putExtra("mcity", members.mcity);
										i.putExtra("mcountry", members.mcountry);
										i.putExtra("muserstatus",
												members.muserstatus);
										i.putExtra("mphotoapproval",
												members.mphotoapproval);
										i.putExtra("mfromage", members.mfromage);
										i.putExtra("mtoage", members.mtoage);
										i.putExtra("mrelationship",
												members.mrelationship);
										i.putExtra("mbodytype",
												members.mbodytype);
										i.putExtra("methnic", members.methnic);
										i.putExtra("mreligious",
												members.mreligious);
										i.putExtra("mheight", members.mheight);
										i.putExtra("msmoke", members.msmoke);
										i.putExtra("mdrink", members.mdrink);
										i.putExtra("mexercise",
												members.mexercise);
										i.putExtra("mdiet", members.mdiet);
										i.putExtra("mintent", members.mintent);
										i.putExtra("meducation",
												members.meducation);
										i.putExtra("moccupation",
												members.moccupation);
										i.putExtra("msign", members.msign);
										i.putExtra("mbodyarts",
												members.mbodyarts);
										i.putExtra("mhavekids",
												members.mhavekids);
										i.putExtra("mwantkids",
												members.mwantkids);
										i.putExtra("minterest",
												members.minterest);
										i.putExtra("mlanguages",
												members.mlanguages);
										i.putExtra("allowshare",
												members.allowshare);
										i.putExtra("mfavorites",
												Init.loadedLove
														.get(members.musername));
										i.putExtra("activity",
												MemberList.class
														.getSimpleName());
										MemberList.this
												.startActivity(new Intent(
														i)
														.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
										iV.setEnabled(true);
									} else {
										iV.setEnabled(false);
										Intent i = new Intent(MemberList.this,
												Photo.class);
										i.putExtra("fusername",
												members.musername);
										i.putExtra("headerimg", "left");
										i.putExtra("activity",
												Profile.class.getSimpleName());
										i.putExtra("msex", members.msex);
										i.putExtra("monlinestatus",
												members.monlinestatus);
										i.putExtra("mheadline",
												members.mheadline);
										i.putExtra("maboutuser",
												members.maboutuser);
										i.putExtra("mage", members.mage);
										i.putExtra("mstate", members.mstate);
										i.putExtra("mcity", members.mcity);
										i.putExtra("mcountry", members.mcountry);
										i.putExtra("muserstatus",
												members.muserstatus);
										i.putExtra("mphotoapproval",
												members.mphotoapproval);
										i.putExtra("mfromage", members.mfromage);
										i.putExtra("mtoage", members.mtoage);
										i.putExtra("mrelationship",
												members.mrelationship);
										i.putExtra("mbodytype",
												members.mbodytype);
										i.putExtra("methnic", members.methnic);
										i.putExtra("mreligious",
												members.mreligious);
										i.putExtra("mheight", members.mheight);
										i.putExtra("msmoke", members.msmoke);
										i.putExtra("mdrink", members.mdrink);
										i.putExtra("mexercise",
												members.mexercise);
										i.putExtra("mdiet", members.mdiet);
										i.putExtra("mintent", members.mintent);
										i.putExtra("meducation",
												members.meducation);
										i.putExtra("moccupation",
												members.moccupation);
										i.putExtra("msign", members.msign);
										i.putExtra("mbodyarts",
												members.mbodyarts);
										i.putExtra("mhavekids",
												members.mhavekids);
										i.putExtra("mwantkids",
												members.mwantkids);
										i.putExtra("minterest",
												members.minterest);
										i.putExtra("mlanguages",
												members.mlanguages);
										i.putExtra("mfavorites",
												Init.loadedLove
														.get(members.musername));
										MemberList.this.startActivity(new Intent(i).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
										Init.handler.postDelayed(new Runnable() {
											public void run() {
												// display interstitial
												if (!Init.noAds) {
													boolean result = new Random().nextBoolean();
													if (result) displayInterstitial(false);
												}
											}
										},
												2000);
										iV.setEnabled(true);
									}
								} else {
									if (FriendController.isFriend(members.musername)) {
										ValidateCall.check(MemberList.this, members.musername, true);
									} else {
										LayoutInflater inflater = getLayoutInflater();
										View layout = inflater.inflate(MultiPurposeTab.toastId,
												(ViewGroup) findViewById(R.id.toast_layout_root));
										ImageView image = (ImageView) layout
												.findViewById(R.id.image);
										image.setImageResource(R.drawable.info);
										TextView toastTxt = (TextView) layout.findViewById(R.id.text);
										toastTxt.setText(getString(R.string.call_isfriend));
										Toast toast = new Toast(Init.instance);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.setView(layout);
										toast.setDuration(Toast.LENGTH_LONG);
										toast.show();
									}
								}
							}
						});
			}

			if (holder.favorites != null) {
				if (!members.mvideocall) {
					// A favorite or liked member shows a star and others a blank image; video-call
					// rows show a call icon instead.
					if (!members.isFavorites && !Init.loadedLove.get(members.musername)) {
						Init.threadPool.submit(new PhotoToLoad(
							ImageManager.getBitmap("blank", R.drawable.blank),
							holder.favorites));
					} else {
						holder.favorites.setImageDrawable(ImageManager.getDrawable("star", R.drawable.star));
					}
				} else {
					holder.favorites.setImageDrawable(ImageManager.getDrawable("ic_jog_dial_answer", R.drawable.ic_jog_dial_answer));
				}
			}

			if (holder.newuser != null) {
				try {
					// Whole days since registration, rounded down. Example: 20.5 days gives 20 and
					// the badge; 21.2 gives 21 and a blank. A date that does not parse leaves the
					// view as it was.
					long time1 = Init.sdf.parse(members.mregisterdate).getTime();
					long time2 = c1.getTimeInMillis();
					long difference = time2 - time1;
					long days = difference / (1000 * 60 * 60 * 24);
					// 21 days
					if (days < 21) {
						holder.newuser.setImageDrawable(ImageManager.getDrawable("newuser", R.drawable.newuser));
					} else {
						Init.threadPool.submit(new PhotoToLoad(ImageManager
								.getBitmap("blank", R.drawable.blank),
								holder.newuser));
					}
				} catch (ParseException e) {
				}
			}

			if (holder.username != null)
				holder.username.setText(members.musername);
			userstatusIcon = null;
			// Only numeric statuses map to icons: 0 online; 1 and 4 busy; 2, 3 and 5 away; 6 and 7
			// offline. For the admin account 6 shows as invisible. Anything else, or a non-numeric
			// status, gets the offline icon.
			if (members != null && members.muserstatus != null
					&& Init.isInteger.matcher(members.muserstatus).matches()) {
				if (IMService.username.equals("admin") && Integer.valueOf(members.muserstatus) == 6) {
					userstatusIcon = ImageManager.getBitmap("invisible", R.drawable.invisible);
				} else {
					switch (Integer.valueOf(members.muserstatus)) {
						case 0: {
							userstatusIcon = ImageManager.getBitmap("online", R.drawable.online);
							break;
						}
						case 1: {
							userstatusIcon = ImageManager.getBitmap("busy", R.drawable.busy);
							break;
						}
						case 2: {
							userstatusIcon = ImageManager.getBitmap("away", R.drawable.away);
							break;
						}
						case 3: {
							userstatusIcon = ImageManager.getBitmap("away", R.drawable.away);
							break;
						}
						case 4: {
							userstatusIcon = ImageManager.getBitmap("busy", R.drawable.busy);
							break;
						}
						case 5: {
							userstatusIcon = ImageManager.getBitmap("away", R.drawable.away);
							break;
						}
						case 6: {
							userstatusIcon = ImageManager.getBitmap("offline", R.drawable.offline);
							break;
						}
						case 7: {
							userstatusIcon = ImageManager.getBitmap("offline", R.drawable.offline);
							break;
						}
					}
				}
			}
			if (userstatusIcon == null) userstatusIcon = ImageManager.getBitmap("offline", R.drawable.offline);
			if (holder.icon != null) Init.threadPool.submit(new PhotoToLoad(userstatusIcon, holder.icon));

			boolean btnCheckOn = false;
			ImageView imgViewTmp = null;
			if (holder.isfriend != null) {
				imgViewTmp = ((ImageView) holder.isfriend);
			}
			final ImageView imageView = imgViewTmp;
			if (holder.emailBtn != null) {
				holder.emailBtn.setVisibility(View.VISIBLE);
				// No email button on one's own row. A click sets memberInfo to this row's member,
				// then sendEmail builds the dialog, and the button is enabled again as soon as
				// sendEmail returns.
				if (members.musername.equals(IMService.username)) {
					holder.emailBtn.setVisibility(View.GONE);
				} else {
					final LinearLayout emailButton = (LinearLayout) holder.emailBtn;
					emailButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							emailButton.setEnabled(false);
							memberInfo = Init.memberAdapter.getItem(position);
							try {
								sendEmail();
							} catch (Exception e1) {
								return;
							} finally {
								emailButton.setEnabled(true);
							}
						}
					});
				}
			}
			// Sharing shows only when the member allows it and meditation is off. A loading screen
			// opens, then the first existing header picture is chosen in the order center, left,
			// right and their approved variants, falling back to the feature graphic.
			if (members.allowshare && !IMService.isMeditation) {
				holder.socialBtn.setVisibility(View.VISIBLE);
				final LinearLayout s = (LinearLayout) holder.socialBtn;
				s.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

						new AsyncTask<Integer, Void, Boolean>() {
							protected void onPreExecute() {
								super.onPreExecute();
								s.setEnabled(false);
								Intent i = new Intent(MemberList.this, Loading.class);
								startActivity(i);
							}

							@Override
							protected Boolean doInBackground(Integer... params) {
								try {
									String url = "http://www.app-host.example/uploader/image.php?width=" + Init.threeHundredEightySixDp
											+ "&height=" + Init.threeHundredEightySixDp + "&image=/users/headerimg/"
											+ members.musername;
									String testUrl = url + "/header_center.jpg";
									String imgUrl = getString(R.string.feature_graphic);
									if (ImageHelper.isImageExist(testUrl))
										imgUrl = testUrl;
									else {
										String testUrl1 = url + "/header_left.jpg";
										if (ImageHelper.isImageExist(testUrl1)) imgUrl = testUrl1;
										else {
											testUrl1 = url + "/header_right.jpg";
											if (ImageHelper.isImageExist(testUrl1)) imgUrl = testUrl1;
											else {
												testUrl1 = url + "/header_center_approved.jpg";
												if (ImageHelper.isImageExist(testUrl1)) imgUrl = testUrl1;
												else {
													testUrl1 = url + "/header_left_approved.jpg";
													if (ImageHelper.isImageExist(testUrl1)) imgUrl = testUrl1;
													else {
														testUrl1 = url + "/header_right_approved.jpg";
														if (ImageHelper.isImageExist(testUrl1)) imgUrl = testUrl1;
													}
												}
											}
										}
									}
									FacebookDialog.MessageDialogBuilder builder = new FacebookDialog.MessageDialogBuilder(MemberList.this)
											.setLink(getString(R.string.fb_link) + members.musername)
											.setName(members.musername + " @" + getString(R.string.feature_name))
											.setPicture(imgUrl)
											.setDescription(getString(R.string.fb_link) + members.musername + "\n\n"
													+ getString(R.string.share_txt3) + "\n" + getString(R.string.share_txt4));
									// Three share routes in order: the Facebook message dialog,
									// the Facebook share dialog tracked by uiHelper, and on SDK 10
									// and up the SocialAuth picker through shareBtn, with
									// Init.socialUsern set for ResponseListener.
									if (builder.canPresent()) {
										FacebookDialog dialog = builder.build();
										dialog.present();
									} else if (FacebookDialog.canPresentShareDialog(MemberList.this,
											FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
										FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(MemberList.this)
												.setLink(getString(R.string.fb_link) + members.musername).build();
										uiHelper.trackPendingDialogCall(shareDialog.present());
									} else if (Integer.valueOf(Build.VERSION.SDK) >= 10) {
										Init.socialUsern = members.musername;
										shareBtn.performClick();
									}
								} catch (Exception e1) {
								}
								return true;
							}

							@Override
							protected void onPostExecute(Boolean run) {
								// Hide Animate is sent whatever happened, and the button is
								// enabled again.
								Intent i = new Intent("Hide Animate");
								i.putExtra("", "");
								sendBroadcast(i);
								s.setEnabled(true);
							}
						}
								.executeOnExecutor(Executors.newCachedThreadPool());
					}
				});
			} else {
				holder.socialBtn.setVisibility(View.GONE);
			}
			holder.reportBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						openReport(members.musername, members.msex);
					} catch (Exception e) {
					}
				}
			});
			isfriendIcon = null;
			// A linear search of the friend list; a match shows the check icon and marks the
			// member as a friend in its own object.
			if (members.musername != null) {
				if (Init.imService != null && members.musername.equals(IMService.username)) isfriendIcon = null;
				else {
					FriendInfo[] frn = FriendController.getFriendsInfo();
					if (frn != null && frn.length > 0) {
						for (FriendInfo f : frn) {
							if (f != null && f.fusername != null &&
									f.fusername.equals(members.musername)) {
								isfriendIcon = ImageManager.getBitmap("btn_check_on", R.drawable.btn_check_on);
								btnCheckOn = true;
								members.misfriend = true;
								break;
							}
						}
					}
				}
			}
			if (holder.like != null) {
				final ImageView likeimg = (ImageView) holder.like;
				// Members already liked get no like button.
				if (Init.loadedLove.get(members.musername))
					likeimg.setVisibility(View.GONE);
				else {
					final RelativeLayout r = (RelativeLayout) holder.relativeLayout1;
					final TextView in = (TextView) holder.minterested;
					final ImageView fav = (ImageView) holder.favorites;
					Init.threadPool.submit(new Runnable() {
						public void run() {
							new AsyncTask<Integer, Void, Boolean>() {

								@Override
								protected Boolean doInBackground(
										Integer... params) {
									Init.handler.post(new Runnable() {
										public void run() {
											if (members.musername != null && members.musername.equals(IMService.username)) {
												likeimg
														.setVisibility(View.GONE);
											} else if (!Init.loadedLove.get(members.musername))
												likeimg
														.setVisibility(View.VISIBLE);
											// For a member not yet a favorite, a like click sends
											// the favorites request, then saveInterest. Result 1
											// or 2 from the request, or 1 from isFavorites (asked
											// up to twice when it returns -1), marks the member as
											// liked.
											if (!members.isFavorites) {
												likeimg
														.setOnClickListener(new OnClickListener() {

															@Override
															public void onClick(
																	View v) {
																if (!NetworkUtil
																		.isNetworkConnected(
																				Init.instance,
																				Context.CONNECTIVITY_SERVICE)) {
																	LayoutInflater inflater = getLayoutInflater();
																	View layout = inflater
																			.inflate(
																					MultiPurposeTab.toastId,
																					(ViewGroup) findViewById(R.id.toast_layout_root));

																	ImageView image = (ImageView) layout
																			.findViewById(R.id.image);
																	image
																			.setImageResource(R.drawable.info);

																	TextView toastTxt = (TextView) layout
																			.findViewById(R.id.text);
																	toastTxt
																			.setText(getString(R.string.no_active_network));

																	Toast toast = new Toast(
																			Init.instance);
																	toast
																			.setGravity(
																					Gravity.CENTER,
																					0,
																					0);
																	toast
																			.setView(layout);
																	toast
																			.setDuration(Toast.LENGTH_SHORT);
																	toast
																			.show();
																} else {
																	Intent i = new Intent("Spinner Bar Start");
																	i.putExtra("", "");
																	sendBroadcast(i);
																	updFav = false;
																	int result = Init.imService.addFavoritesRequest(members.musername, IMService.username);
																	if (result == 1 || result == 2) {
																		updFav = true;
																		Init.loadedLove.put(members.musername, true);
																		likeimg.setVisibility(View.GONE);
																		fav.setImageDrawable(ImageManager.getDrawable("star", R.drawable.star));
																	} else {
																		result = Init.imService.isFavorites(members.musername);
																		if (result == -1)
																			result = Init.imService.isFavorites(members.musername);
																		if (result == 1) {
																			updFav = true;
																			Init.loadedLove.put(members.musername, true);
																			likeimg.setVisibility(View.GONE);
																		}
																	}
																	Init.handler.post(new Runnable() {
																		public void run() {
																			boolean result = false;
																			try {
																				likeimg.setBackgroundResource(R.drawable.blank);
																				// saveInterest decides the like button's background:
																				// blank on success, love_add otherwise.
																				result = Init.imService.saveInterest(
																						members.musername,
																						true);
																			} finally {
																				if (result) {
																					Init.loadedLove.put(members.musername, true);
																					likeimg.setBackgroundResource(R.drawable.blank);
																				} else {
																					likeimg.setBackgroundResource(R.drawable.love_add);
																				}
																				r.setVisibility(View.VISIBLE);
																				// The shown count goes up by one, for example 41 to
																				// 42; the member keeps the formatted value and
																				// Init.likeCountHs the plain one.
																				if (members.minterest_count != null
																						&& !members.minterest_count.equals("")
																						&& Init.isInteger.matcher(members.minterest_count).matches()) {
																					int count = Integer.valueOf(members.minterest_count) + 1;
																					in.setText(String.valueOf(count));
																					members.minterest_count = String.valueOf(FormatNumber.formatValue(count));
																					// save to minterest_count HashMap
																					Init.likeCountHs.put(members.musername,
																							String.valueOf(count));
																				}
																				// like icon
																				fav.setImageDrawable(ImageManager.getDrawable("star", R.drawable.star));
																				try {
																					Intent i = new Intent("Spinner Bar End");
																					i.putExtra("", "");
																					sendBroadcast(i);
																				} catch (IllegalArgumentException e1) {
																				} finally {
																					Init.handler.post(new Runnable() {
																						public void run() {
																							runOnUiThread(new Runnable() {
																								@Override
																								public void run() {
																									Init.memberAdapter.notifyDataSetChanged();
																								}
																							});

																						}
																					});
																					// When the favorite was recorded, the favorites list
																					// is fetched again in the background.
																					if (updFav) {
																						Init.threadPool
																								.submit(new Runnable() {
																									public void run() {
																										new AsyncTask<Integer, Void, Boolean>() {
																											@Override
																											protected Boolean doInBackground(
																													Integer... params) {
																												Init.imService
																														.getFavoritesList(
																																IMService.username,
																																false);
																												return true;
																											}

																											@Override
																											protected void onPostExecute(
																													Boolean run) {
																											}
																										}
																												.executeOnExecutor(Executors
																														.newCachedThreadPool());
																									}
																								});
																					}
																				}
																			}
																			// The liked toast and a spinner end follow only when
																			// the favorite was recorded; a second spinner end
																			// follows 500 ms later in every case.
																			if (updFav) {
																				runOnUiThread(new Runnable() {
																					@Override
																					public void run() {
																						Intent i = new Intent("Spinner Bar End");
																						i.putExtra("", "");
																						sendBroadcast(i);
																					}
																				});
																				LayoutInflater inflater = getLayoutInflater();
																				View layout = inflater
																						.inflate(
																								MultiPurposeTab.toastId,
																								(ViewGroup) findViewById(R.id.toast_layout_root));

																				ImageView image = (ImageView) layout
																						.findViewById(R.id.image);
																				image
																						.setImageResource(R.drawable.info);

																				TextView toastTxt = (TextView) layout
																						.findViewById(R.id.text);
																				toastTxt
																						.setText(getString(R.string.liked));

																				Toast toast = new Toast(
																						Init.instance);
																				toast
																						.setGravity(
																								Gravity.CENTER,
																								0,
																								0);
																				toast
																						.setView(layout);
																				toast
																						.setDuration(Toast.LENGTH_SHORT);
																				toast
																						.show();
																			}
																			Init.handler.post(new Runnable() {
																				public void run() {
																					Init.handler.postDelayed(new Runnable() {
																						public void run() {
																							runOnUiThread(new Runnable() {
																								public void run() {
																									Intent i = new Intent(
																											"Spinner Bar End");
																									i
																											.putExtra(
																													"",
																													"");
																									sendBroadcast(i);
																								}
																							});
																						}
																					},
																							500);
																				}
																			});
																		}
																	});
																}
															}
														});
											} else {
												// A member already a favorite is marked liked and
												// its like button hidden.
												Init.loadedLove.put(members.musername, true);
												likeimg.setVisibility(View.GONE);
											}
										}
									});
									return true;
								}

								@Override
								protected void onPostExecute(Boolean run) {
								}
							}
									.executeOnExecutor(Executors
											.newCachedThreadPool());
						}
					});
				}
			}

			// Non-friends, and one's own row, get the add-contact icon.
			if (isfriendIcon == null)
				isfriendIcon = ImageManager.getBitmap("add_contact_icon", R.drawable.add_contact_icon);

			if (holder.isfriend != null) {
				if (isfriendIcon != null) {
					Init.threadPool.submit(new PhotoToLoad(isfriendIcon, holder.isfriend));
				} else {
					Init.threadPool.submit(new PhotoToLoad(
							ImageManager.getBitmap("blank", R.drawable.blank),
							holder.isfriend));
				}
			}
			if (imageView != null) {
				// A friend's check icon shows an already-friends toast; for anyone else the icon
				// sets memberInfo and opens the same context menu as a long press.
				if (btnCheckOn) {
					imageView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							LayoutInflater inflater = getLayoutInflater();
							View layout = inflater.inflate(
									MultiPurposeTab.toastId,
									(ViewGroup) findViewById(R.id.toast_layout_root));

							ImageView image = (ImageView) layout
									.findViewById(R.id.image);
							image.setImageResource(R.drawable.info);

							TextView toastTxt = (TextView) layout
									.findViewById(R.id.text);
							toastTxt.setText(members.musername + " "
									+ getString(R.string.new_friend_exist_end));

							Toast toast = new Toast(Init.instance);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.setView(layout);
							toast.setDuration(Toast.LENGTH_SHORT);
							toast.show();
						}
					});
				} else {
					final int lastPosition = position;
					imageView
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									memberInfo = Init.memberAdapter.getItem(lastPosition);
									openContextMenu(imageView);
								}
							});
				}
			}

			if (holder.monlinestatus != null) {
				String onlinestatus = members.monlinestatus;
				// Online shows as Online Now! in red; other values use grey thin text. Known
				// values are rewritten: a single space is Offline, 60 to 600 in steps of 60 and
				// 1800 read as under so many minutes in orange-red, 3600 to 10800 as hours, 86400
				// and up as days and weeks. Example: 180 shows under 3 mins ago. Unknown values
				// are shown as given.
				if (onlinestatus.equals("Online")) {
					onlinestatus = "Online Now!";
					holder.monlinestatus.setTextColor(Color.parseColor("#D82028"));
					holder.monlinestatus.setTypeface(Typeface.SANS_SERIF);
				} else {
					holder.monlinestatus.setTextColor(Color.parseColor("#666666"));
					holder.monlinestatus.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
				}

				if (onlinestatus.equals(" "))
					onlinestatus = "Offline";
				else if (onlinestatus.equals("60")) {
					onlinestatus = "< 1 min ago";
					holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("120")) {
					onlinestatus = "< 2 mins ago";
					holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("180")) {
					onlinestatus = "< 3 mins ago";
					holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("240")) {
					onlinestatus = "< 4 mins ago";
					holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("300")) {
					onlinestatus = "< 5 mins ago";
					holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("360")) {
					onlinestatus = "< 6 mins ago";
					holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("420")) {
					onlinestatus = "< 7 mins ago";
					holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("480")) {
					onlinestatus = "< 8 mins ago";
					holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("540")) {
					onlinestatus = "< 9 mins ago";
					holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("600")) {
					onlinestatus = "< 10 mins ago";
					holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("1800")) {
					onlinestatus = "< 30 mins ago";
					holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("3600")) {
					onlinestatus = "< 1 hour ago";
				} else if (onlinestatus.equals("7200")) {
					onlinestatus = "< 2 hours ago";
				} else if (onlinestatus.equals("10800")) {
					onlinestatus = "< 3 hours ago";
				} else if (onlinestatus.equals("86400")) {
					onlinestatus = "< 24 hours ago";
				} else if (onlinestatus.equals("172800")) {
					onlinestatus = "< 2 days ago";
				} else if (onlinestatus.equals("259200")) {
					onlinestatus = "< 3 days ago";
				} else if (onlinestatus.equals("604800")) {
					onlinestatus = "< 1 week ago";
				} else if (onlinestatus.equals("1209600")) {
					onlinestatus = "< 2 weeks ago";
				} else if (onlinestatus.equals("1814400")) {
					onlinestatus = "< 3 weeks ago";
				}

				holder.monlinestatus.setText(onlinestatus);
				holder.linearLayout0.setVisibility(View.VISIBLE);
			}

			if (holder.mheadline != null) {
				holder.mheadline.setText("");
				try {
					// URL-decoded, so "+" becomes a space. If decoding fails, the view is left
					// empty.
					holder.mheadline.setText(URLDecoder.decode(members.mheadline, "UTF-8"));
				} catch (Exception e) {
				}
			}
			if (holder.maboutuser != null) {
				try {
					holder.maboutuser.setText(URLDecoder.decode(members.maboutuser, "UTF-8"));
				} catch (Exception e) {
				}

			}
			// The intent text is hidden when empty or the literal text null.
			if (holder.mintent != null && members.mintent != null && !members.mintent.equals("")
					&& !members.mintent.equals("null")) {
				holder.mintent.setVisibility(View.VISIBLE);
				holder.mintent.setText(members.mintent);
			} else {
				holder.mintent.setVisibility(View.GONE);
			}
			if (holder.mcall != null) {
				holder.mcall_text.setTextColor(Color.parseColor("#ffffff"));
				holder.mcall.setEnabled(true);
				// The call area is 38 pixels high with a 3-pixel right margin; its click opens
				// Profile with every member field and the liked flag.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 38);
				layoutParams.setMargins(0, 0, 3, 0);
				holder.mcall.setLayoutParams(layoutParams);
				holder.mcall.setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_transparent_btn));
				if (Integer.valueOf(Build.VERSION.SDK) >= 4 && !IMService.isMeditation) {
					final LinearLayout mL = (LinearLayout) holder.mcall;
					mL.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mL.setEnabled(false);
							Intent i = new Intent(MemberList.this,
									Profile.class);
							i.putExtra("musername", members.musername);
							i.putExtra("msex", members.msex);
							i.putExtra("monlinestatus", members.monlinestatus);
							i.putExtra("mheadline", members.mheadline);
							i.putExtra("maboutuser", members.maboutuser);
							i.putExtra("mage", members.mage);
							i.putExtra("mstate", members.mstate);
							i.putExtra("mcity", members.mcity);
							i.putExtra("mcountry", members.mcountry);
							i.putExtra("muserstatus", members.muserstatus);
							i.putExtra("mphotoapproval", members.mphotoapproval);
							i.putExtra("mfromage", members.mfromage);
							i.putExtra("mtoage", members.mtoage);
							i.putExtra("mrelationship", members.mrelationship);
							i.putExtra("mbodytype", members.mbodytype);
							i.putExtra("methnic", members.methnic);
							i.putExtra("mreligious", members.mreligious);
							i.putExtra("mheight", members.mheight);
							i.putExtra("msmoke", members.msmoke);
							i.putExtra("mdrink", members.mdrink);
							i.putExtra("mexercise", members.mexercise);
							i.putExtra("mdiet", members.mdiet);
							i.putExtra("mintent", members.mintent);
							i.putExtra("meducation", members.meducation);
							i.putExtra("moccupation", members.moccupation);
							i.putExtra("msign", members.msign);
							i.putExtra("mbodyarts", members.mbodyarts);
							i.putExtra("mhavekids", members.mhavekids);
							i.putExtra("mwantkids", members.mwantkids);
							i.putExtra("minterest", members.minterest);
							i.putExtra("mlanguages", members.mlanguages);
							i.putExtra("allowshare", members.allowshare);
							i.putExtra("mfavorites", Init.loadedLove.get(members.musername));
							i.putExtra("activity", MemberList.class.getSimpleName());
							MemberList.this.startActivity(new Intent(i).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
							mL.setEnabled(true);
						}
					});
				}
			}
			// Distance is shown as ~N miles away unless it is empty or the literal null or nul.
			if (holder.mdistance != null && members.mdistance != null && !members.mdistance.equals("")
					&& !members.mdistance.equals("null")
					&& !members.mdistance.equals("nul")) {
				holder.mdistance.setVisibility(View.VISIBLE);
				holder.mdistance.setText("~" + members.mdistance
						+ " miles away");
			} else {
				holder.mdistance.setVisibility(View.GONE);
			}

			if (holder.mage != null) {
				String gender = "";
				if (members != null && members.msex != null) {
					if (members.msex.equals("Male")) {
						gender = "Man";
					} else if (members.msex.equals("Female")) {
						gender = "Woman";
					}
				}

				// Age reads like 27 yr old Woman; a single-space age shows nothing.
				if (!members.mage.equals(" ")) {
					holder.mage.setText(members.mage + " yr old " + gender);
				} else {
					holder.mage.setText("");
				}
			}
			if (holder.mstatecountry != null) {
				// Location: a single-space state shows nothing; a city of a space or a dash gives
				// State, Country, left unchanged when the country is a space; otherwise (City)
				// State.
				if (!members.mstate.equals(" ")) {
					if (members.mcity.equals(" ") || members.mcity.equals("-")) {
						if (!members.mcountry.equals(" ")) {
							holder.mstatecountry.setText(members.mstate + ", "
									+ members.mcountry);
						}
					} else {
						holder.mstatecountry.setText("(" + members.mcity + ") "
								+ members.mstate);
					}
				} else {
					holder.mstatecountry.setText("");
				}
			}
			if (holder.minterested != null) {
				if (members.minterest_count != null
						&& !members.minterest_count.equals("")) {
					String count = members.minterest_count;
					// Integer counts are shortened through FormatNumber and other text is shown as
					// is; no count hides the interest row.
					if (Init.isInteger.matcher(members.minterest_count)
							.matches()) {
						count = FormatNumber.formatValue(Integer
								.valueOf(members.minterest_count));
					}
					holder.minterested.setText(count);
					holder.relativeLayout1.setVisibility(View.VISIBLE);
				} else {
					holder.minterested.setText("");
					holder.relativeLayout1.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

	    @Override
	    public void configurePinnedHeader(View header, int position, int alpha) {
	    }

		/**
		 * The list has no sections: every position maps to section 0 and no section objects exist.
		 */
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

    private final class ResponseListener implements DialogListener {
		/**
		 * Called after SocialAuth authorizes a provider for a profile share. The profile of
		 * Init.socialUsern is posted through UserfaceTask unless shareHM already maps that user to
		 * the same provider. Example: mapped to facebook and now twitter posts; facebook again
		 * shows the already-posted toast.
		 */
		public void onComplete(Bundle values) {
			Log.d("ShareButton", "Authentication Successful");
			providerName = values.getString("provider");
			// Share only if this profile has not been posted to this provider yet
			if(providerName != null && 
					Init.socialUsern != null && 
					(!shareHM.containsKey(Init.socialUsern) ||
							shareHM.get(Init.socialUsern) == null ||
							(shareHM.get(Init.socialUsern) != null && !shareHM.get(Init.socialUsern).equals(providerName)))){
				Log.d("ShareButton", "Provider Name = " + providerName + " | usern = " + Init.socialUsern);
				Init.handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							UserfaceTask userfaceTask = new UserfaceTask();
							userfaceTask.setParam(providerName, adapter, shareHM, MemberList.this);
							// get() waits for UserfaceTask to finish on the Init.handler thread;
							// the posted toast follows in finally, even after an exception.
							userfaceTask.execute(new String[]{Init.socialUsern}).get();
						} catch(Exception exc){
						} finally {
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									LayoutInflater inflater = getLayoutInflater();

									View layout = inflater.inflate(MultiPurposeTab.toastId,
									                               (ViewGroup) findViewById(R.id.toast_layout_root));

									ImageView image = (ImageView) layout.findViewById(R.id.image);
									image.setImageResource(R.drawable.info);

									TextView text = (TextView) layout.findViewById(R.id.text);
									text.setText(Init.socialUsern + "'s profile posted on " + providerName);

									Toast toast = new Toast(Init.instance);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.setView(layout);
									toast.setDuration(Toast.LENGTH_SHORT);
									toast.show();
								}
							});
						}
					}
				});
			} else {
				LayoutInflater inflater = getLayoutInflater();

				View layout = inflater.inflate(MultiPurposeTab.toastId,
				                               (ViewGroup) findViewById(R.id.toast_layout_root));

				ImageView image = (ImageView) layout.findViewById(R.id.image);
				image.setImageResource(R.drawable.info);

				TextView text = (TextView) layout.findViewById(R.id.text);
				
				text.setText("Oops! This profile already posted to " + providerName);

				Toast toast = new Toast(Init.instance);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setView(layout);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	
		/**
		 * Only an offline failure shows dialog 6.
		 */
		public void onError(SocialAuthError error) {
			Log.d("MemberList", "Authentication Error");
			if(!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE)){
				Init.handler.post(new Runnable() {
					@Override
					public void run() {
						showDialog(6);
					}
				});
			}
		}
	
		public void onCancel() {
			Log.d("MemberList", "Authentication Cancelled");
		}

		@Override
		public void onBack() {
			
		}
	}

	private final class MessageListener implements SocialAuthListener<Integer> {
        /**
         * A finished post: when Twitter posting is enabled, isFBPosted turns true and Twitter is
         * authorized, which leads ResponseListenerForOnlineStatus to post there. A toast reports
         * the network: Twitter when the provider is twitter, Facebook otherwise.
         */
        public void onExecute(String provider, Integer t) {
                if((provider != null && (provider.equals("facebook") || provider.equals("twitter"))) ||
                		(t.intValue() == 200 || t.intValue() == 201 || t.intValue() ==204) ||
                		t.intValue() == 200 || t.intValue() == 201 || t.intValue() ==204){
                	if(Init.settings.getBoolean("postToTwitter", true)){
                		isFBPosted = true;
                		adapterForOnlineStatus.authorize(MemberList.this, SocialAuthAdapter.Provider.TWITTER);	
                	}
                	
                	String str = getString(R.string.post_msg_to_fb_complete);
                	if(provider != null && provider.equals("twitter")){
                		str = getString(R.string.post_msg_to_twitter_complete);
                	}
                	
                	LayoutInflater inflater = getLayoutInflater();

    				View layout = inflater.inflate(MultiPurposeTab.toastId,
    				                               (ViewGroup) findViewById(R.id.toast_layout_root));

    				ImageView image = (ImageView) layout.findViewById(R.id.image);
    				image.setImageResource(R.drawable.info);

    				TextView text = (TextView) layout.findViewById(R.id.text);
    				text.setText(str);

    				Toast toast = new Toast(Init.instance);
    				toast.setGravity(Gravity.CENTER, 0, 0);
    				toast.setView(layout);
    				toast.setDuration(Toast.LENGTH_SHORT);
    				toast.show();

                } 
        }
 
        public void onError(SocialAuthError e) {
        	// Retry posting up to three times, two seconds apart
        	if(!isFBPosted){
        		if(postMsgToFBFailedCount < 3){
        			postMsgToFBFailedCount++;
        			
        			Init.handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							postToFb();
						}
					}, 2000);
        		}
        	} else {
        		if(postMsgToTwitterFailedCount < 3){
        			postMsgToTwitterFailedCount++;
        			
        			Init.handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							postToTwitter();
						}
					}, 2000);
        		}
        	}
        }
	}

	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Init.threadPool.submit(new Runnable() {
					@Override
					public void run() { 
						new AsyncTask<Integer, Void, Boolean>() {

							@Override
							protected Boolean doInBackground(Integer... pm) {
								MemberList.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Log.d("MemberList", "MemberList | onReceive...");
										
										Bundle extra = intent.getExtras();
										if(extra != null){
											String action = intent.getAction();
											if(action != null && action.equals("MemberList Update Data")){
												// Reloads the adapter from MemberController with the
												// isVideocall flag sent in the intent.
												final boolean isVideocall = extra.getBoolean("isVideocall");
												
												Init.handler.post(new Runnable() {
													@Override
													public void run() {
														runOnUiThread(new Runnable() {														
															@Override
															public void run() {
																updateData(MemberController.getMembersInfo(), isVideocall);
															}
														});													
													}
												});
											} else if(action != null && action.equals("MemberList Update User Status")){
												Init.handler.post(new Runnable() {
													@Override
													public void run() {
														runOnUiThread(new Runnable() {														
															@Override
															public void run() {
																Log.d("MemberList", "updateUserStatus()...");
															}
														});
													}
												});
											} else if(action != null && action.equals("MemberList Update Online Status")){
												Init.handler.post(new Runnable() {
													@Override
													public void run() {
														runOnUiThread(new Runnable() {														
															@Override
															public void run() {
																Log.d("MemberList", "updateOnlineStatus()...");
															}
														});
														
													}
												});
											} else if(action != null && action.equals("MemberList Open Menu")){
												openOptionsMenu();
											} else if(action != null && action.equals("Search Menu")){
												// Search Menu sets Init.next to 30, like the options
												// menu item.
												Init.next = 30;
												searchFriend();
											} else if (action != null && action.equals("Add User Menu")) {
												addUserById();
											}else if(action != null && action.equals("Online Status Menu")){
												openOnlineStatus();
											} else if(action != null && action.equals("Buy App")){
												// The upgrade alert waits for the next onResume; an
												// alert already showing drops the request.
												buyapp = true;
												if(buyAlert != null){
													if(buyAlert.isShowing()){
														buyapp = false;
													}
												}
											} else if(action != null && action.equals("MemberList No Records")){
												LayoutInflater inflater = getLayoutInflater();

												View layout = inflater.inflate(MultiPurposeTab.toastId,
												                               (ViewGroup) findViewById(R.id.toast_layout_root));

												ImageView image = (ImageView) layout.findViewById(R.id.image);
												image.setImageResource(R.drawable.info);

												TextView text = (TextView) layout.findViewById(R.id.text);
												text.setText(getString(R.string.search_not_found));

												Toast toast = new Toast(Init.instance);
												toast.setGravity(Gravity.CENTER, 0, 0);
												toast.setView(layout);
												toast.setDuration(Toast.LENGTH_SHORT);
												toast.show();
											} else if(action != null && action.equals("Call")){
												
												// Call stores the name, then shows an interstitial
												// half the time unless ads are off, otherwise calls
												// at once with the sent bypass flag. The ad path
												// always calls with bypass true.
												String username = extra.getString("callusername");
												final boolean bypass = extra.getBoolean("bypass");
												
												if(username != null && !username.equals("")){
													callusername = username;
													
													runOnUiThread(new Runnable(){
														@Override
														public void run() {
															Random rand = new Random();
															
															// Randomly show an interstitial ad before calling
															if(!Init.noAds && 
																	rand.nextBoolean()){
																displayInterstitial(true);
															} else {
																call(bypass);
															}
														}
													});
												}
											} else if(action != null && action.equals("Exit Now")){
												String pckg = getApplicationContext().getPackageName();
												// Exit happens only while MultiPurposeTab is the
												// current activity.
												String clas = TaskUtil.getCurrentClass(Init.instance);
												if(clas.equals(pckg + ".activity.MultiPurposeTab")){
													exitNow(true, MemberList.this);
												}
											} else if(action != null && action.equals("MemberList Notify Data Changed")){
												if(Init.memberAdapter != null){
													Init.handler.post(new Runnable() {
														@Override
														public void run() {
															runOnUiThread(new Runnable() {														
																@Override
																public void run() {
																	Init.memberAdapter.notifyDataSetChanged();
																}
															});
														}
													});	
												}
											} else if(action != null && action.equals("Load Video Call Users")){
												// True when a search type is set: the list scrolls
												// to the top, plays its demo twice and, 800 ms
												// later, runs GetDataTask2 if more than 1 s has
												// passed since the last read. Without a search type,
												// searchFriendNow(true) builds the filter dialog and
												// closes it at once, which fills mSeekinga and the
												// filters.
												if(mSeekinga != null && (mSeekinga == null || !mSeekinga.equals(""))){
													if(pullToRefreshView != null){
														Intent i = new Intent("Spinner Bar Start");
														i.putExtra("", "");
														MemberList.this.sendBroadcast(i);
													
														pullToRefreshView.scrollTo(0, 0);
														
														Init.handler.postDelayed(new Runnable() {
															@Override
															public void run() {
																pullToRefreshView.demo();
															}
														}, 200);
														
														Init.handler.postDelayed(new Runnable() {
															@Override
															public void run() {
																pullToRefreshView.scrollTo(0, 0);
																pullToRefreshView.demo();
																
																if(isTimerOverPeriodLimit()){
																	new GetDataTask2().execute();
																}
																
																Intent intent = new Intent("Spinner Bar End");
																intent.putExtra("", "");
																MemberList.this.sendBroadcast(intent);
															}
														}, 800);
													}
												} else {
													runOnUiThread(new Runnable(){
														@Override
														public void run() {
															searchFriendNow(true);
														}
													});
												}
											}
										}
									}
								});
								return true;
							}

							@Override
							protected void onPostExecute(Boolean run) {								
							}
						}.executeOnExecutor(Executors.newCachedThreadPool(), new Integer[0]);
					}
				});
		}
	}

	/**
	 * Holds a row's child views so they are looked up once per row view.
	 * This is the ViewHolder pattern: findViewById is not called again each time a row is
	 * reused, which can reduce lag when scrolling through the list.
	 */
	static class ViewHolder{
		LinearLayout menuLayout;
		LinearLayout linearLayout0;
		RelativeLayout relativeLayout0;
		RelativeLayout relativeLayout1;
		TextView username;
		TextView mage;
		TextView minterested;
		LinearLayout mcall;
		TextView mcall_text;
		LinearLayout emailBtn;
		LinearLayout reportBtn;
		LinearLayout socialBtn;
		TextView maboutuser;
		TextView mdistance;
		TextView mintent;
		TextView mstatecountry;
		TextView mheadline;
		ImageView menu;
		ImageView imageView1;
		TextView monlinestatus;
		ImageView userface;
		ImageView like;
		ImageView favorites;
		ImageView newuser;
		ImageView icon;
		ImageView isfriend;
	}

	private class GetDataTask2 extends AsyncTask<Integer, Void, Boolean> {
	     @Override
	     protected Boolean doInBackground(Integer... params) {	    	 
		     MemberList.this.runOnUiThread(new Runnable() {
		    	 @Override
		    	 public void run() {
		    		 // search(false, true) moves Init.next forward 30 and sends the meditation
		    		 // flag as true.
		    		 search(false, true);
		    		 pullToRefreshView.scrollTo(0, 0);
		    		 pullToRefreshView.onRefreshComplete();
		    	 }
		     });
	    	 
	         return null;
	     }

	     @Override
	     protected void onPostExecute(Boolean run) {
	     }
	}

}
