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

/**
 * A list screen that also receives scroll callbacks from its list. TargetApi tells lint that the
 * HONEYCOMB-level calls here are intended.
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
    
    private static int timerMaxTimeout = 1000;
    /**
     * volatile, so a write from one thread is seen by reads on other threads. It starts at
     * class-load time, not when the activity is created.
     */
    private static volatile long timerLastReadTime = System.currentTimeMillis();
    private Timer timer;
    
	private boolean receiverRegistered = false;
    
    private Calendar c1 = Calendar.getInstance();
    
    private Dialog reportDG;
    private String reportUser = "";
    
    private boolean isOnClick;
    private float mDownX;
    
    private CountDownTimer cd;
    
    private Toast toast = null;
    
    @SuppressWarnings("unused")
	private String mSeekinga = null;
    private String[] filterSearch = null;
    
    public static boolean cleanSearch = false;
    
    private UiLifecycleHelper uiHelper;
    private SocialAuthAdapter adapter;
    private SocialAuthAdapter adapterForOnlineStatus;
    
    private PublisherInterstitialAd interstitialAd;
    
    private static final int CAMERA_PIC_REQUEST = 1337;  
    
    private boolean stopBlock = false;
    private int mFromAge = 0;
    private int mToAge = 0;
    private String mCountry = null;
    private String mState = null;
    
    private int addFriendResult = 0;
    private int addFavoritesResult = 0;
    
    private boolean canceled = false;
    private int onlineStatus = 7;
    
    private boolean showMemberListLoaded = false;
    
    private boolean dismissDialog = false;
    
    private Bitmap muserfaceIcon = null;
    private Bitmap dUIcon = null;
    private Bitmap userstatusIcon = null;
    
    private Dialog onlineStatusDG;
    private Dialog addNewFriendDG;
    private Dialog buyappDG;
    private Dialog searchFriendDG;
    
    private Bitmap bitmap = null;
    public static ImageView imageView;
    public static Bitmap bitmapToUpload;
    
    public static ProgressBar progressBar;
    
    /**
     * Upper bound enforced by pTextEditorWatcher on pMsgEditText.
     */
    private int maxChar = 300;
    /**
     * Written only in beforeTextChanged and read back on overflow.
     */
    private String currentTxt;
    
    private HashMap<String,String> shareHM = new HashMap<String,String>();
    private String providerName = null;
    
    private boolean isFBPosted = false;
    private int postMsgToFBFailedCount = 0;
    private int postMsgToTwitterFailedCount = 0;
    private int msgTryCount;
    
    private boolean buyapp = false;
    private Bitmap bm = null;
    
    private AsyncTask<Integer,Void,Boolean> backgroundTask;
    private boolean backgroundTaskRunned = false;
    
    private int currContentId = -1;
    private String callusername = null;
    
    private MemberInfo memberInfo;
    private Vector<MemberInfo> filteredMember;
    /**
     * Weak keys let an entry drop once nothing else holds its key string, so a missing key cannot
     * be taken to mean it was never loaded.
     */
    private WeakHashMap<String, Boolean> loadedHM = new WeakHashMap<String, Boolean>();
    
    private boolean isSearchDialogOpened = false;
    private boolean isCall = false;
    private boolean updFav = false;
    private PullToRefreshListView pullToRefreshView;
    
    private boolean initOnlineStatusRunned = false;
    
    
    
    /**
     * Caps the private message field at maxChar characters by undoing any edit that would go past
     * the limit. Typing into it also ticks the report box.
     */
    private final TextWatcher pTextEditorWatcher = new TextWatcher() {
          public void beforeTextChanged(CharSequence s, int start,
              int count, int after) {
        	  // Snapshot of the text before the edit, so an edit that goes over the limit can be
        	  // undone in full.
        	  currentTxt = s.toString();
          }

          public void onTextChanged(CharSequence s, int start, int before,
              int count) {
        	  // Any non-empty message ticks the report checkbox. Clearing the text never unticks
        	  // it.
        	  if(reportCheckbox != null && s.length() >= 1){
        		  reportCheckbox.setChecked(true);
        	  }
        	  // Example: with maxChar 300, pasting 5 characters into 298 gives 303, so the text
        	  // goes back to the 298-character snapshot. Text of exactly 300 characters is kept.
        	  if(s.length() > maxChar ){
        		  // setText would call this watcher again from inside onTextChanged, so it is
        		  // detached while the old text is restored.
        		  pMsgEditText.removeTextChangedListener(this);
        		  pMsgEditText.setText(currentTxt);
        		  // start is an offset into the old text, so the cursor lands where the rejected
        		  // edit began and stays within the restored length.
        		  pMsgEditText.setSelection(start);
        		  pMsgEditText.addTextChangedListener(this);
        	  }
          }

          public void afterTextChanged(Editable s) {
        	  
          }
    };
    
    public MessageReceiver messageReceiver = new MessageReceiver();
    
}
