/*
 * Runs a one-to-one chat screen: onCreate shows a loading overlay, and the first onResume
 * registers a broadcast receiver and calls showMessaging. showMessaging copies the intent extras
 * into the static friend, wires input, title bar, sensors and ads, and broadcasts requests for the
 * stored row count and background. restoreMessageHistory pages rows out of the SQLite table
 * message_history and needs noOfRecords from getNoOfRecords first. Each message becomes ImageSpans
 * over bitmaps (face, left cap, text bubble, right cap) built by static helpers sharing static
 * scratch fields and Init caches, so their call order matters. Sending appends locally at once,
 * then retries the service call on a three-second timer.
 */
package com.talrivan.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.teltevik.Teltevik;
import com.teltevik.TeltevikEmoticonsOnDemandButton;
import com.teltevik.TeltevikTextView;
import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.controller.FriendController;
import com.talrivan.interfaces.ScrollViewExt;
import com.talrivan.model.FriendInfo;
import com.talrivan.service.IMService;
import com.talrivan.util.AdmobUtil;
import com.talrivan.util.ImageHelper;
import com.talrivan.util.ImageManager;
import com.talrivan.util.ImageUtil;
import com.talrivan.util.KeyboardUtil;
import com.talrivan.util.LayoutedTextView;
import com.talrivan.util.NetworkUtil;
import com.talrivan.util.PhotoToLoad;
import com.talrivan.util.StringUtils;
import com.talrivan.util.ValidateCall;
import com.talrivan.util.ViewUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * The activity is also the sensor listener, whose accelerometer readings fling the emoticon strip,
 * and the LayoutedTextView listener, whose keyboard callback scrolls the history. Most views and
 * bitmaps are static so that the static render and scroll helpers can reach them without an
 * instance.
 */
@SuppressLint({"FloatMath", "UseValueOf", "UseValueOf", "FloatMath", "Recycle"})
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Messaging extends Activity implements LayoutedTextView.Listener, SensorEventListener 
{
  private static final String TAG = "Messaging";
  // Menu item ids. onCreateOptionsMenu adds them in this order, and onPrepareOptionsMenu addresses
  // the items by position (1 flash, 2 photo, 3 emoji), so reordering the adds changes which items
  // those calls enable or hide.
  private static final int EMOTICONS_ID = Menu.FIRST;
  private static final int SEND_FLASH_ID = Menu.FIRST + 1;
  private static final int SEND_PHOTO_WINDOW_ID = Menu.FIRST + 2;
  private static final int EMOJI = Menu.FIRST + 3;
  private static final int CLOSE_WINDOW_ID = Menu.FIRST + 4;
  // Dialog ids understood by onCreateDialog; the flash send path passes FLASH_CANNOT_BE_SENT to
  // showDialog when the service reports a failed send.
  private static final int MESSAGE_CANNOT_BE_SENT = 0;
  private static final int FLASH_CANNOT_BE_SENT = 1;
  private LinearLayout linearLayout0;  
  private ImageView msgBg;
  // The history views are static so that the static appendToMessageHistory and scrollToBottom can
  // write to them; they stay null until showMessaging has looked them up.
  private static ImageView messageHistoryImageView;
  private static TeltevikTextView collectedMessageHistoryText;
  static LayoutedTextView messageHistoryText;  
  private static ScrollViewExt messageHistoryScrollView;  
  static EditText messageHidden;
  private static EditText messageText;  
  private TeltevikEmoticonsOnDemandButton emoticons_button;
  static TextView isTypingTextView;  
  private Button sendMessageButton;
  private boolean receiverRegistered=false;   
  private static ImageView fuserfaceIconImageView;  
  private static ImageView onlinestatusImageView;
  // Title text in the form "name: signature", rebuilt by showMessaging and updateCustomTitleBar
  // and passed to the Userface screen as messagingtitle.
  private static String title=""; 
  // Scratch drawables and bitmaps written by the static bubble helpers, each leaving its result
  // here for the next step: getCenterDrawableId fills bubbleChatMiddleBitmap for
  // getCenterSpannableStr, which fills scaledBitmapMiddle whose height sizes the face;
  // getUserfaceDrawableId fills userfaceBitmap; the left and right id helpers fill
  // bubbleChatLeftBitmap and bubbleChatRightBitmap. Calling them out of that order renders art
  // from the previous message.
  static Drawable leftDrawable=null;
  static Drawable blankDrawable;
  static Drawable centerDrawable=null;
  static Drawable rightDrawable=null;  
  private static Drawable dRight=null;
  private static Drawable dLeft=null;
  private static Drawable spanDrawable=null;
  private static Drawable dUserface=null;
  private static Bitmap titleUserfaceBitmap=null;
  private static Bitmap bitmap=null;
  private static Bitmap scaledBitmapLeft=null;
  private static Bitmap scaledBitmapRight=null;
  static Bitmap scaledBitmapMiddle=null;
  private static Bitmap scaledBitmapUserface=null;
  static Bitmap blankBg;
  static Bitmap bubbleChatMiddleBitmap=null;
  static Bitmap bubbleChatLeftBitmap=null;
  static Bitmap bubbleChatRightBitmap=null;
  static Bitmap userfaceBitmap=null;  
  private static Bitmap overlay=null;
  private static Bitmap overlayLeft=null;
  private static Bitmap overlayRight=null;
  private static Bitmap overlayUserface=null;
  static Bitmap bcLeftBitmap=null;
  static Bitmap bcRightBitmap=null;
  private static Bitmap blankHeightBitmap=null; 
  // One FriendInfo shared by every instance and by the static helpers; showMessaging overwrites
  // its fields from the intent extras, so an extra that is absent leaves that field null.
  public static FriendInfo friend = new FriendInfo();  
  // Marker run that brackets emoticon codes inside message text. Its characters serve as tokenizer
  // delimiters, which strip it before width measuring and line counting, and send removes it
  // before URL-encoding.
  public static String specialChar = "\ufffd\ufffd\ufffd";
  // Text length recorded at the last layout of the history view; scrollToBottom uses it directly
  // as the y offset it scrolls to.
  private static int lastIdx=0;
  private AdRequest adRequest;   
  private AdView adView;   
  // Registered in onResume and unregistered in onDestroy; receiverRegistered keeps it from being
  // registered twice.
  private MessageReceiver messageReceiver = new MessageReceiver();
  
  private ProgressBar reload;
  private ProgressDialog showBigUserfaceDialog = null;  
  private ProgressDialog sendDialog = null; 
  // Recomputed by onKeyDown on every back press: true closes the screen, false when the press only
  // hid the emoticon strip.
  private boolean end = true;
  // True while the large userface is being fetched; further taps on the title icon are ignored
  // until the fetch ends.
  private boolean bigUserfaceLoading=false;
  private RelativeLayout relativeLayout0;
  private String charSet="UTF-8";
  private Timer timer;
  // Failed send attempts of the current message; send resets it to 0 and its retry timer reads and
  // raises it.
  private int msgTryCount;  
  // Random number from 0 to 99999 as text, passed with every sendMessage call and renewed on
  // touches, key presses, flash sends and each retry tick.
  private String rand="";
  private String currentTxt;
  // Set on the first showMessaging call; onResume calls showMessaging only while this is false, so
  // the views are wired once per instance.
  private boolean showMessaging=false;
  // Longest text, in characters, that mTextEditorWatcher lets the input hold.
  private int maxChar = 250;  
  private SensorManager mSensorManager;
  private Sensor sensorAccelerometer;
  private Sensor accelerometer = null;
  private Sensor magnetometer = null;
  private Gallery gallery;
  private ViewGroup.MarginLayoutParams mlp;
  private LinearLayout mobfoxLayout;
  private LinearLayout admobLayout;
  private FrameLayout frameLayout; 
  private boolean emoRunned=false;  
  private final Handler mobfoxHandler = new Handler();
  private WeakReference<ImageView> imageViewReference;
  private Bitmap bm;  
  // Paging state for history. pageRecords is rows per page (14 portrait, 7 landscape); noOfRecords
  // is the row count from getNoOfRecords; currStart to currBatch is the row window now shown, as
  // an offset and an exclusive end; nextStart and nextBatch are the window restoreMessageHistory
  // is about to query.
  private int pageRecords=14;
  private int noOfRecords=0;
  private int nextStart=0;
  private int nextBatch=0;
  private int currStart=0;
  private int currBatch=0;    
  // Finds any character outside ASCII letters and digits; a match marks text as special, which
  // draws it without bubble art and flags it on send.
  public static Pattern REGEX_PATTERN = Pattern.compile("[^a-zA-Z0-9]");   
  // Pending page loads from the bottom and top pull handlers. Either being non-null keeps a second
  // pull from starting another load; restoreMessageHistory sets both back to null.
  private CountDownTimer cdBottom;
  private CountDownTimer cdTop;
  // Read only by onPrepareOptionsMenu; while it is false the emoji menu item is hidden.
  private boolean emojiShowOnce=false;
  // True while the emoticon strip is on screen; showEmoticon uses it to decide between hiding and
  // showing.
  private boolean emoticonShown = false;  
  
  public Messaging() 
  {
    // startMobfox uses this reference to reach the UI thread.
    instance = this;
  }

  // Sets the layout, wires the title bar's home and menu controls, keeps the soft keyboard hidden
  // and decodes the blank bubble art used for special-text messages. The chat views themselves are
  // built later by showMessaging, which the first onResume schedules; until then the loading
  // overlay stays visible.
  @TargetApi(Build.VERSION_CODES.ECLAIR)
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);    
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.messaging_screen);
    setContentView(R.layout.messaging_screen);      
    titleTxt=(TextView)findViewById(R.id.title);            
    Button homeBtn=(Button)findViewById(R.id.home);
    homeBtn.setOnClickListener(new OnClickListener(){
      // The home button goes through backClose with back set to true, so unsent text still prompts
      // before leaving.
      public void onClick(View arg0) 
      { 
        backClose(true);        
      }      
      }); 
    TextView menuTxt=(TextView)findViewById(R.id.menuTxt);
    menuTxt.setOnTouchListener(new OnTouchListener()
    {
      // Called for every touch event, so both the press and the release call openOptionsMenu;
      // returning false lets the view process the touch as well.
      @Override
      public boolean onTouch(View v, MotionEvent event) 
      {
        openOptionsMenu();
        return false;
      }           
    });              
    Button menu=(Button)findViewById(R.id.menu);
    menu.setOnTouchListener(new OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event) 
      {
        openOptionsMenu();
        return false;
      }           
    }); 
    // The keyboard stays hidden on entry; it appears when the input field is tapped.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);     
    // blankDrawable and blankBg supply the height and art of the center bubble when a message has
    // special text; both are static and read by the static renderers.
    blankDrawable = getResources().getDrawable(R.drawable.bubble_chat_blank_middle);
    blankBg = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_chat_blank_middle);    
    relativeLayout0 = (RelativeLayout) findViewById(R.id.relativeLayout0);
    reload = (ProgressBar) findViewById(R.id.reload);  
    // Shows the loading overlay. While it is visible, onKeyDown swallows back and the pull
    // handlers start no page load; stopAnimate hides it again.
    startAnimate(Init.instance);   
  }
  
  // Set by the constructor; startMobfox posts its UI work through it.
  private Messaging instance;
  private TextView titleTxt;
  
  // Shows relativeLayout0 through a post to Init.handler followed by runOnUiThread; nothing
  // happens when the overlay or the progress bar is missing.
  private void startAnimate(Context ctx)
  {  
    if(relativeLayout0!=null && reload!=null)
    {
      Init.handler.post(new Runnable()
      {
        public void run() 
        { 
          Messaging.this.runOnUiThread(new Runnable() 
          {
            public void run() 
            {        
              relativeLayout0.setVisibility(View.VISIBLE);              
            }
          });          
        }
      });      
    }
  }
  
  // Hides the overlay and clears any animation on the progress bar, with the same two-step post as
  // startAnimate; hiding it re-enables paging and the back key.
  private void stopAnimate()
  {        
    if(relativeLayout0!=null && reload!=null)
    {
      Init.handler.post(new Runnable()
      {
        public void run() 
        { 
          Messaging.this.runOnUiThread(new Runnable() 
          {
            public void run() 
            {        
              relativeLayout0.setVisibility(View.GONE);
              reload.clearAnimation(); 
            }
          });
        }
      });                         
    }    
  }  
  
  // Builds the chat screen once, from the first onResume: looks up views, installs the
  // keyboard-height probe and the pull-to-page listeners, copies the caller's extras into friend,
  // sets the title bar, wires the send paths and emoticon controls, registers the accelerometer
  // and starts ads.
  @SuppressLint({"UseValueOf", "UseValueOf"})
  private void showMessaging()  
  {     
    showMessaging=true;
    linearLayout0 = (LinearLayout) findViewById(R.id.linearLayout0);      
    msgBg = (ImageView) findViewById(R.id.msgBg);    
    messageHistoryImageView = (ImageView) findViewById(R.id.messageHistoryImageView);
    rand=String.valueOf((new Double(Math.random() * 100000)).intValue());
    isTypingTextView=(TextView)findViewById(R.id.typing);    
    messageHistoryText=(LayoutedTextView)findViewById(R.id.messageHistoryEditText);
    messageHistoryText.setMovementMethod(ScrollingMovementMethod.getInstance());
    messageHistoryText.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
    // Keeps lastIdx equal to the history text length after each layout, so a later scrollToBottom
    // targets the current end.
    messageHistoryText.setOnLayoutListener(new LayoutedTextView.OnLayoutListener() 
    {
      public void onLayouted(TextView view) 
      {
        lastIdx=messageHistoryText.length();
      }
    });    
    if(messageHistoryText!=null)
    {
      messageHistoryText.setFocusable(false);
      messageHistoryText.setClickable(false);    
      messageHistoryText.setListener(this);
      messageHistoryText.getViewTreeObserver().addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() 
      {
        public void onGlobalLayout() 
        {        
          // the part of the screen not covered by the visible frame is taken as the keyboard
          Rect r = new Rect();
          linearLayout0.getWindowVisibleDisplayFrame(r);
          int screenHeight = linearLayout0.getRootView().getHeight();
          // Example: a root height of 1280 with a visible frame from 0 to 900 gives 380, which is
          // stored as heightDiff; 1280 with a frame from 0 to 1240 gives 40, which switches the
          // background to CENTER_CROP.
          int heightDifference = screenHeight - (r.bottom - r.top);
          Log.d("Keyboard Size", "Size: " + heightDifference);
          if(heightDifference<=100) 
            msgBg.setScaleType(ScaleType.CENTER_CROP);
          // Only differences from 128 up to 499 are stored, so a reading outside that range keeps
          // the previous heightDiff; it starts at 0.
          if(heightDifference>=128 && heightDifference<500)
          {              
            heightDiff=heightDifference;                 
          }
          Log.d(TAG, "scroll to bottom heightDiff = "+heightDiff);
        }
      });
    }        
    messageHistoryScrollView=(ScrollViewExt)findViewById(R.id.messageHistoryScrollView);
    messageHistoryScrollView.setFocusable(false);
    messageHistoryScrollView.setClickable(false);
    // Loads the next page down when the user pulls at the bottom; the load starts only when the
    // view sits exactly at its end and the pull is not an overscroll.
    messageHistoryScrollView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ScrollView>() 
    {
        public void onPullEvent(PullToRefreshBase<ScrollView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction)
        {
           // diff is the distance from the bottom of the viewport to the bottom of the last child;
           // 0 means the end of the content is in view.
           View view = (View) refreshView.getChildAt(refreshView.getChildCount() - 1);
           int diff = view.getBottom() - (refreshView.getHeight() + refreshView.getScrollY());
           Log.d(TAG, "onScrollChanged | diff="+diff);
           Log.d(TAG, "onScrollChanged | scrollView.getScrollY()="+refreshView.getScrollY());
           if (!state.equals(PullToRefreshBase.State.OVERSCROLLING))
           {
             if (diff == 0) 
             {
               Log.d(TAG, "onScrollChanged | reached bottom...");
               Log.d(TAG, "onScrollChanged | refreshView.getBottom()="+refreshView.getBottom());
               // A load starts only after showMessaging ran, with no page load pending in either
               // direction and the overlay hidden.
               if(showMessaging && cdBottom==null && cdTop==null && relativeLayout0.getVisibility()==View.GONE)
               {
                 // Rows below the shown window exist only while currBatch is below noOfRecords.
                 if(currBatch < noOfRecords) 
                 {
                   // Waits 2 seconds before loading: onTick fires about every millisecond and
                   // keeps re-showing the overlay, and onFinish calls restoreMessageHistory in
                   // more mode.
                   cdBottom = new CountDownTimer(2000, 1) 
                   {                   
                     public void onTick(long millisUntilFinished) 
                     {     
                       startAnimate(Init.instance);
                     }
  
                     public void onFinish() 
                     {
                       if(friend!=null && friend.fusername!=null && friend.fusergender!=null)
                         restoreMessageHistory(Init.instance, friend.fusername, friend.fusergender, true, false);
                     }
                   };
                   cdBottom.start();
                 }
               }               
             }             
           }
        }        
    });    
    // A pull from the top loads the previous page. When nothing is loaded the refresh indicator is
    // finished at once; otherwise the onPostExecute of restoreMessageHistory finishes it.
    messageHistoryScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() 
    {      
      public void onRefresh(PullToRefreshBase<ScrollView> refreshView) 
      {
        if(showMessaging && cdTop==null && cdBottom==null && relativeLayout0.getVisibility()==View.GONE)
        {
          // currStart above 0 means older rows exist before the shown window.
          if(currStart > 0) 
          {              
            cdTop = new CountDownTimer(2000, 1) 
            {                   
              public void onTick(long millisUntilFinished) 
              {                      
                startAnimate(Init.instance);
              }
  
              public void onFinish() 
              {
                if(friend!=null && friend.fusername!=null && friend.fusergender!=null)
                  restoreMessageHistory(Init.instance, friend.fusername, friend.fusergender, false, true);
              }
            };
            cdTop.start();
          }          
          else
          {
            messageHistoryScrollView.onRefreshComplete();            
          }
        }
        else
        {
          messageHistoryScrollView.onRefreshComplete();
        }        
      }      
    });      
               
    messageText=(EditText)findViewById(R.id.message);    
    messageHidden=(EditText)findViewById(R.id.messageHidden);    
    messageHidden.addTextChangedListener(messageEditorWatcher);
    messageText.setFocusableInTouchMode(true);
    messageText.setFocusable(true);        
    sendMessageButton=(Button)findViewById(R.id.sendMessageButton);
    emoticons_button = (TeltevikEmoticonsOnDemandButton)findViewById(R.id.emoticons_button);   
    if(messageText!=null)
    {
    messageText.requestFocus();    
    // The extras carry the friend's name, signature, face file, syscode, gender, the showhistory
    // flag and, when present, the message text.
    Bundle extras = getIntent().getExtras();
    if (extras != null)
    {        
      friend.fusername = extras.getString("fusername");
      friend.fusersign = extras.getString("fusersign");      
      friend.fuserface = extras.getString("fuserface");      
      friend.fsyscode = extras.getString("fsyscode");
      friend.showhistory = extras.getString("showhistory");
      friend.fusergender = extras.getString("fusergender");   
      // The call button shows only when chatting with someone other than the signed-in user,
      // outside meditation mode, and on SDK level DONUT or later.
      if(friend.fusername!=null && !friend.fusername.equals(IMService.username))      
      {
        if(Integer.valueOf(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.DONUT && !IMService.isMeditation)
        {
          Button call=(Button)findViewById(R.id.call);
          call.setVisibility(View.VISIBLE);
          call.setOnClickListener(new OnClickListener()
          {
            public void onClick(View v) 
            {
              // Without a network a centred toast reports it instead of running the call check.
              if(!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE))
              {
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(MultiPurposeTab.toastId,
                   (ViewGroup) findViewById(R.id.toast_layout_root));
                ImageView image = (ImageView) layout.findViewById(R.id.image);
                image.setImageResource(R.drawable.info);
                TextView toastTxt = (TextView) layout.findViewById(R.id.text);
                toastTxt.setText(getString(R.string.no_active_network));
                Toast toast = new Toast(Init.instance);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setView(layout);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
              }
              else
                ValidateCall.check(Messaging.this, friend.fusername, false);    
            }        
          });
        }
      }
      if(friend.fusername!=null)
      {        
        // Both broadcasts reach this activity's own MessageReceiver, which onResume registered
        // before scheduling this method: the first makes getNoOfRecords load the row count, the
        // second starts BitmapWorkerTask for the chat background.
        Intent i = new Intent("Messaging No Of Records");                  
        // An extra under an empty key makes getExtras non-null; MessageReceiver ignores intents
        // whose extras are null.
        i.putExtra("", "");      
        sendBroadcast(i); 
        Intent i1 = new Intent("Update MsgBg");                  
        i1.putExtra("", "");      
        sendBroadcast(i1);  
        // Marks this friend as the active chat; onStop and onDestroy set it back to null.
        FriendController.setActiveFriend(friend.fusername);
        // With showhistory equal to "true" the last page loads after one second.
        // restoreMessageHistory reads noOfRecords, which the count broadcast above sets
        // asynchronously; if it is still 0 at that point, no rows are read.
        if(friend.showhistory!=null && friend.showhistory.equals("true"))
        { 
          Init.handler.postDelayed(new Runnable()
          {
              @Override
              public void run() 
              {  
                Messaging.this.runOnUiThread(new Runnable() 
                {
                  public void run() 
                  {
                    restoreMessageHistory(Init.instance, friend.fusername, friend.fusergender, false, false);
                  }
                });
              }          
          }, 1000);   
        }
        String msg = extras.getString("message");  
        // A missing, empty or all-blank signature shows as "-"; the adapter and the title receive
        // the same value.
        String fusersign="-";  
        String currFusersign=friend.fusersign;          
        if(currFusersign!=null && !currFusersign.equals("") && currFusersign.trim().length()>0)
          fusersign=friend.fusersign;  
        FriendInfo.FADAPTER.updateUsersign(friend.fusername, fusersign);
        title = friend.fusername+": "+fusersign;        
        titleTxt.setText(title);                 
        customTitleBar();  
        if(msg!=null)
          ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel((friend.fusername+msg).hashCode());  
      }            
     extras.clear();
     }          
    // Returns false so the click listener below still receives the tap.
    sendMessageButton.setOnTouchListener(new OnTouchListener() 
    {
      @Override
      public boolean onTouch(View arg0, MotionEvent arg1) 
      { 
        return false;
      }      
    });
    sendMessageButton.setOnClickListener(new OnClickListener()
    {    
      String message;      
      public void onClick(View arg0) 
      {   
        // Any exception while encoding or sending is dropped here, with nothing shown to the user.
        try
        {        
          // encodeMessage turns the input, spans included, into the text that is sent and stored;
          // an empty result sends nothing.
          message=Teltevik.encodeMessage(messageText.getText());
          if(message.length()>0)        
          {
            // True when any character is not an ASCII letter or digit: "hello" gives false, "hello
            // there" gives true because of the space. The flag travels on as isTeltevik and as
            // blankBackground.
            boolean hasSpecialChar = REGEX_PATTERN.matcher(message).find();
            send(message, hasSpecialChar); 
          }   
        }
        catch (Exception e){}
      }
    });
    messageText.setOnFocusChangeListener(new View.OnFocusChangeListener ()   
    {    
      public void onFocusChange (View v, boolean hasFocus) 
      {               
      }       
    });
    messageText.setOnEditorActionListener(new OnEditorActionListener()
    {               
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
      {
        // Only the IME send action sends; the listener returns true for every action, so the
        // editor never runs its own action handling.
        if (actionId == EditorInfo.IME_ACTION_SEND)         
        {
          String message=Teltevik.encodeMessage(messageText.getText());
          if(message.length()>0)        
          {
            boolean hasSpecialChar = REGEX_PATTERN.matcher(message).find();
            send(message, hasSpecialChar);
          }
        }
        return (true);
      };      
    });
    messageText.setOnKeyListener(new OnKeyListener()
    {      
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) 
      {
        boolean retValue = false;
        // Enter sends through the button's click handler; any other key only renews rand. The
        // listener receives both key down and key up events.
        if (keyCode == KeyEvent.KEYCODE_ENTER)
        {
          sendMessageButton.performClick();
          retValue = true;
        }         
        else
          rand=String.valueOf((new Double(Math.random() * 100000)).intValue());        
        return(retValue);
      }
    });
    
    // The right compound drawable of the input is the emoticon icon; its width defines the hit
    // zone checked in the touch listener below.
    dRight = messageText.getCompoundDrawables()[2];
    messageText.setOnTouchListener(new OnTouchListener() 
    {
      @Override
      public boolean onTouch(View v, MotionEvent event) 
      {
        Log.d(TAG, "event.getAction()="+event.getAction());
        rand=String.valueOf((new Double(Math.random() * 100000)).intValue());        
        boolean isBackSlash=true;
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) 
        {
          if (dRight != null) 
          {
            Rect rBounds = dRight.getBounds();
            Log.d(TAG, "height: " + messageText.getHeight() + ", width: " + messageText.getWidth() + " <> "+rBounds.height()+" "+rBounds.width());            
            final int x = (int) event.getX();            
            // A touch whose x lies within the icon's width from the right edge opens the strip.
            // Example: an input 600 px wide with a 48 px icon accepts x from 552 to 600.
            if (x >= (messageText.getWidth() - rBounds.width()) && x <= messageText.getWidth())
            {
              isBackSlash=false;
              showEmoticon(true);
            }
          }
        }        
        // Any other touch shows the keyboard, scrolls the history down with the keyboard height
        // added and focuses the input.
        if(isBackSlash)
        {
          KeyboardUtil.showKeyboard(Init.instance, messageText);
          scrollToBottom(getApplicationContext(), false, false, -1, true);
          if(!messageText.isFocused())
            messageText.requestFocus();
        }        
        // Consuming every touch keeps the EditText from handling it on its own.
        return true;
      }
    });


    // A touch on the hidden field hides the emoticon strip; the field is disabled around the call
    // and enabled again afterwards.
    messageHidden.setOnTouchListener(new OnTouchListener() 
    {
      @Override
      public boolean onTouch(View v, MotionEvent event) 
      {
        Log.d(TAG, "event.getAction()="+event.getAction());
        messageHidden.setEnabled(false);
        showEmoticon(false);
        messageHidden.setEnabled(true);        
        return true;
      }
    });    
    messageText.addTextChangedListener(mTextEditorWatcher);
    }       
    // Accelerometer events drive onSensorChanged; accelerometer and magnetometer are kept so
    // registerSensor can register them again on resume.
    mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);      
    if(mSensorManager!=null)
    {  
      sensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);      
      if(sensorAccelerometer!=null)
      {
        mSensorManager.registerListener(this, sensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD); 
      }          
    }    
    // Ads load only when Init.noAds is false.
    if(!Init.noAds)  
      startMobfox();    
  }
  
  // Hides the ad frame and banner container, then loads an AdMob request; the containers become
  // visible only in onAdLoaded, so a failed load leaves them hidden.
  private void startMobfox()
  {
    Init.handler.post(new Runnable()
    {
      public void run() 
      {
        instance.runOnUiThread(new Runnable() 
        {
          public void run() 
          {                      
            mobfoxLayout = (LinearLayout) findViewById(R.id.mobfoxContent);     
            frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
            frameLayout.setVisibility(View.GONE); 
            admobLayout = (LinearLayout) findViewById(R.id.admobLayout);    
            admobLayout.setVisibility(View.GONE);            
            adView = (AdView)findViewById(R.id.adView);
            adView.setAdListener(new AdListener() 
            {
              public void onAdClosed() 
              {
                Log.d(TAG, "onAdClosed");
              }

              public void onAdFailedToLoad(int error) 
              {
                String errorReason = "onAdFailedToLoad: "+AdmobUtil.getErrorReason(error);
                Log.d(TAG, errorReason);
              }

              public void onAdLeftApplication() 
              {
                Log.d(TAG, "onAdLeftApplication");
              }

              public void onAdOpened() 
              {
                Log.d(TAG, "onAdOpened");        
              }

              public void onAdLoaded() 
              {
                Log.d(TAG, "onAdLoaded");              
                admobLayout.setVisibility(View.VISIBLE);   
                frameLayout.setVisibility(View.VISIBLE);  
              }
            });            
                
            adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
          }
        });
      }
    });          
  }
  
  // Registers the accelerometer and magnetometer at UI rate. Both fields are set by showMessaging,
  // which the first onResume schedules after calling this, so the first resume only logs.
  private void registerSensor()
  {
    if(mSensorManager==null)
      mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    if(mSensorManager!=null && accelerometer!=null && magnetometer!=null)
    {
      mSensorManager.registerListener(this, accelerometer,
          SensorManager.SENSOR_DELAY_UI);
      mSensorManager.registerListener(this, magnetometer,
          SensorManager.SENSOR_DELAY_UI); 
    }
    else
    {
      Log.e(TAG, "no accelerometer!");
    }
  }
  
  private void unregisterSensor()
  {
    // Removes this listener from every sensor it was registered for.
    if(mSensorManager!=null)
    {
      mSensorManager.unregisterListener(this); 
      // The manager is dropped here; registerSensor fetches it again when the activity resumes.
      mSensorManager = null;
    }
  } 

  public void onAccuracyChanged(Sensor sensor, int accuracy) 
  {
  }
  
  @SuppressLint("Recycle")
  public void onSensorChanged(SensorEvent event)
  {
    // Only accelerometer readings fling the strip; magnetometer events return here.
    if(event.sensor.getType()!=Sensor.TYPE_ACCELEROMETER)
      return;
    // values[1] and values[2] are the event's y and z acceleration; the strip is flung only when
    // |values[2]| exceeds 5 and |values[1]| lies strictly between 0 and 45.
    float valuePitch = event.values[1];
    float valueRoll = event.values[2];
    if (gallery!=null && Math.abs(valueRoll) > 5 && Math.abs(valuePitch) > 0
        && Math.abs(valuePitch) < 45)
    {
      MotionEvent e1 = MotionEvent.obtain(SystemClock.uptimeMillis(),
          SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
      MotionEvent e2 = MotionEvent.obtain(SystemClock.uptimeMillis(),
          SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
      // A synthetic down/up pair at (0,0) flings the strip with velocity -50 when values[2] is
      // positive, otherwise +50. Example: values[2] of 7 gives -50.
      int move=50;
      if(valueRoll>0)
        move=-50;
      gallery.onFling(e1, e2, move, 0);
    }
  }  
  
  // Last keyboard height measured by the layout probe, within 128 to 499, or 0 until one is
  // measured; scrollToBottom adds its absolute value when asked.
  private static int heightDiff=0;
  
  // Called by LayoutedTextView when the keyboard appears; scrolls to lastIdx without adding the
  // keyboard height.
  @Override
  public void onSoftKeyboardShown(boolean isShowing)
  {                
    scrollToBottom(getApplicationContext(), false, false, -1, false);
  }  

  // Sets the small status icon from the adapter's status for the open friend. Nothing changes when
  // the view or adapter is missing or the status is null; a status that is not an integer shows
  // the offline icon.
  public static void setOnlineIcon()
  {
    if(onlinestatusImageView!=null && FriendInfo.FADAPTER!=null && FriendInfo.FADAPTER.getOnlineStatusData(friend.fusername)!=null)
    { 
      int mOnlineIconId=Init.offlinesmallDrawableId;
      String onlineStatus="Offline";
      if(Init.isInteger.matcher(FriendInfo.FADAPTER.getOnlineStatusData(friend.fusername)).matches())
      {
        // For the admin user, status 6 shows the invisible icon; every other case goes through the
        // switch below.
        if(IMService.username.equals("admin") && Integer.valueOf(FriendInfo.FADAPTER.getOnlineStatusData(friend.fusername))==6)
          mOnlineIconId=Init.invisiblesmallDrawableId;
        else
        {
          // Status codes: 0 online, 1 busy, 2 be right back, 3 away, 4 on the phone, 5 out to
          // lunch, 6 and 7 offline; any other number keeps the offline icon.
          switch(Integer.valueOf(FriendInfo.FADAPTER.getOnlineStatusData(friend.fusername)))
          {
            case 0:
              mOnlineIconId=Init.onlinesmallDrawbleId;
              onlineStatus="Online";
              break;			
            case 1:
              mOnlineIconId=Init.busysmallDrawableId;
              onlineStatus="Busy";
              break;
            case 2:
              mOnlineIconId=Init.awaysmallDrawableId;
              onlineStatus="Be Right Back";
              break;
            case 3:
              mOnlineIconId=Init.awaysmallDrawableId;
              onlineStatus="Away";
              break;
            case 4:
              mOnlineIconId=Init.busysmallDrawableId;
              onlineStatus="On The Phone";
              break;
            case 5:
              mOnlineIconId=Init.awaysmallDrawableId;
              onlineStatus="Out To Lunch";
              break;
            case 6:
              mOnlineIconId=Init.offlinesmallDrawableId;
              onlineStatus="Offline";
              break;
            case 7:
              mOnlineIconId=Init.offlinesmallDrawableId;
              onlineStatus="Offline";
              break;
            default:
              break;
          }
        }
        // A blocked friend gets a block icon: the offline block icon while the status text is
        // Offline, the admin's status 6 included, otherwise the online block icon.
        FriendInfo frnInfo=FriendController.getFriendInfo(friend.fusername);
        if(frnInfo!=null && frnInfo.fisblocked!=null && Boolean.valueOf(frnInfo.fisblocked))
        {
          if(onlineStatus.equals("Offline"))
            mOnlineIconId=Init.offlineblocksmallDrawableId;
          else
            mOnlineIconId=Init.onlineblocksmallDrawableId;
        }
      }    
      onlinestatusImageView.setImageResource(mOnlineIconId);
    }
  }
  
  // Sets up the title bar: a 43 by 43 face icon, the status icon and a tap handler that opens the
  // large face in the Userface screen. The icon bitmap comes from the first source that has one:
  // the adapter, the drawable already in the view, Init.fuserfaceIconBitmap, then a rounded
  // default for gender "2", "1" or anything else. Any exception ends setup silently.
  private void customTitleBar()
  {                  
    try
    {
      getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.messaging_screen);     
      fuserfaceIconImageView=(ImageView)findViewById(R.id.fuserfaceicon);            
      if(fuserfaceIconImageView!=null && fuserfaceIconImageView.getLayoutParams()!=null)
      {
        // Layout params are in pixels, so the icon is 43 px square on every density.
        fuserfaceIconImageView.getLayoutParams().height = 43;
        fuserfaceIconImageView.getLayoutParams().width = 43;
      }
      onlinestatusImageView=(ImageView)findViewById(R.id.onlinestatus);  
      setOnlineIcon();
      Bitmap bm = null;
      if(FriendInfo.FADAPTER!=null)      
        bm = FriendInfo.FADAPTER.getFuserfaceIconBitmap(friend.fusername);
      if(bm!=null)
        titleUserfaceBitmap=Bitmap.createScaledBitmap(bm, 43, 43, true);      
      else if (fuserfaceIconImageView.getDrawable()!=null)
      {        
        spanDrawable = fuserfaceIconImageView.getDrawable();
        titleUserfaceBitmap=((BitmapDrawable) spanDrawable).getBitmap();
      }
      else if(Init.fuserfaceIconBitmap.get(friend.fusername)!=null)
        titleUserfaceBitmap=Init.fuserfaceIconBitmap.get(friend.fusername);
      else if(friend.fusergender!=null && friend.fusergender.equals("2"))
      {
        Drawable dg = ImageManager.getDrawable("userface_woman_small", R.drawable.userface_woman_small);
        Bitmap bit = ((BitmapDrawable)dg).getBitmap();
        titleUserfaceBitmap=ImageManager.getRoundedCornerBitmap("userface_woman_small", bit, 48, 48, 360, false, false);
      }
      else if(friend.fusergender!=null && friend.fusergender.equals("1"))
      {
        Drawable dg = ImageManager.getDrawable("userface_man_small", R.drawable.userface_man_small);
        Bitmap bit = ((BitmapDrawable)dg).getBitmap();
        titleUserfaceBitmap=ImageManager.getRoundedCornerBitmap("userface_man_small", bit, 48, 48, 360, false, false);
      }
      else
      {
        Drawable dg = ImageManager.getDrawable("userface_loading_small", R.drawable.userface_loading_small);
        Bitmap bit = ((BitmapDrawable)dg).getBitmap();
        titleUserfaceBitmap=ImageManager.getRoundedCornerBitmap("userface_loading_small", bit, 48, 48, 360, false, false);
      }
      // PhotoToLoad runs on the thread pool to put the chosen bitmap into the icon view.
      Init.threadPool.submit(new PhotoToLoad(titleUserfaceBitmap, fuserfaceIconImageView)); 
      
      LayoutInflater inflater = getLayoutInflater();
      View layout = inflater.inflate(MultiPurposeTab.toastId,
         (ViewGroup) findViewById(R.id.toast_layout_root));
      ImageView image = (ImageView) layout.findViewById(R.id.image);
      image.setImageResource(R.drawable.info);
      TextView toastTxt = (TextView) layout.findViewById(R.id.text);
      toastTxt.setText(getString(R.string.show_big_userface_failed));
      // Built once and shown only when the large face cannot be loaded; the next tap cancels it.
      final Toast toast = new Toast(Init.instance);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.setView(layout);
      toast.setDuration(Toast.LENGTH_SHORT);      
      
      fuserfaceIconImageView.setOnTouchListener(new OnTouchListener()
      {
        public boolean onTouch(View arg0, MotionEvent arg1) 
        {          
          // The icon stays unclickable, and further touches are ignored, until the finally block
          // below re-enables it, so one tap opens one viewer.
          if(bigUserfaceLoading)
            return false;
          bigUserfaceLoading=true;
          fuserfaceIconImageView.setClickable(false);
          if(toast!=null)
            toast.cancel();
          // The progress dialog is shown through nested posts, only when it is not already
          // showing; its cancel button only dismisses it while the fetch goes on.
          showBigUserfaceDialog = new ProgressDialog(Messaging.this, R.style.AppTheme);
          showBigUserfaceDialog.setTitle("Friend Userface");
          showBigUserfaceDialog.setMessage(getString(R.string.loading));
          showBigUserfaceDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
          {
              public void onClick(DialogInterface dialog, int which)
              {
                  showBigUserfaceDialog.dismiss();                  
              }
          });   
          Init.handler.post(new Runnable()
          {
            public void run() 
            {
              Messaging.this.runOnUiThread(new Runnable() 
              {
                public void run() 
                {             
                  if(showBigUserfaceDialog!=null && !showBigUserfaceDialog.isShowing())
                  {    
                    Init.handler.post(new Runnable()
                    {
                      public void run() 
                      {
                        Messaging.this.runOnUiThread(new Runnable() 
                        {
                          public void run() 
                          {
                            try
                            {                              
                              showBigUserfaceDialog.onStart();
                              showBigUserfaceDialog.show();
                            }
                            catch(Exception e){}
                          }
                        });
                      }
                    });                     
                  }
                }
              });              
              // The fetch runs in an AsyncTask started from a pool thread; onPostExecute opens
              // Userface or shows the failure toast.
              Init.threadPool.submit(new Runnable()
              {
                public void run() 
                {
                  AsyncTask<Integer, Void, Boolean> task = new AsyncTask<Integer, Void, Boolean>()
                  {
                    protected Boolean doInBackground(Integer... params) 
                    {
                      // bitmap is static and fetched only while it is null, so later taps reuse
                      // the first large face until cleanUp recycles it. A face of default.gif
                      // means no upload, so nothing is fetched and the toast shows.
                      if(bitmap==null && friend.fuserface!=null && !friend.fuserface.equals("default.gif"))
                      {
                        // The server is asked for a face resized to Init.oneHundredTwentyEightDp
                        // on each side; the result is cached under userfaceicon_ followed by the
                        // name.
                        String url = "http://www.chat.example/uploader/image.php?width="+Init.oneHundredTwentyEightDp+"&height="+Init.oneHundredTwentyEightDp+"&image=/im/userface/"+friend.fusername+"/"+friend.fuserface;
                        Bitmap bm = ImageManager.loadBitmap("userfaceicon_"+friend.fusername, url, 128, 128, 360, true, false, false, false);
                        if(bm!=null)
                          bitmap = bm;
                      }
                      return true;
                    }
  
                    protected void onPostExecute(Boolean result) 
                    {
                      try
                      {
                        Intent i = new Intent(Messaging.this, Userface.class);          
                        if(bitmap!=null)
                        { 
                          Log.d(TAG, "Messaging | showing big userface image...");
                          // The bitmap travels as a Parcelable extra together with the title and
                          // the signature.
                          i.putExtra("bigimagebitmap", bitmap);     
                          i.putExtra("messagingtitle", title); 
                          i.putExtra("fusersign", friend.fusersign);                                              
                          startActivity(i); 
                        }                
                        else if(toast!=null)                
                          toast.show();
                      }
                      finally
                      {
                        // Re-enables the icon, clears the loading flag and dismisses the dialog
                        // through a post, even when starting the activity throws.
                        Init.handler.post(new Runnable()
                        {
                          public void run() 
                          {
                            fuserfaceIconImageView.setClickable(true);
                            bigUserfaceLoading=false;
                            showBigUserfaceDialog.dismiss();
                          }
                        });
                      }
                    }
                  };
                  task.executeOnExecutor(Executors.newCachedThreadPool());
                }
              });
            }
          });                                       
          return false;
        }
      });
    }
    catch(Exception e) {} 
  }
  
  // Refreshes the title icon for fusername when the title icon view exists and a chat friend is
  // set. It scans the friend list for that name; on a match it loads the face at 48 by 48, scales
  // it to 43, caches it in Init.fuserfaceIconBitmap and applies it, or else falls back to the same
  // default chain as customTitleBar minus the cache step. Returns the new title, or null when
  // nothing matches.
  public static String updateCustomTitleBar(String fusername, Context ctx) 
  {    
    if(fuserfaceIconImageView!=null)    
    {
      if(fusername!=null && friend.fusername!=null)
      {
        FriendInfo[] frn = FriendController.getFriendsInfo();        
        if(frn!=null)
        {        
          for(FriendInfo f : frn)
          {
            if(f!=null && f.fusername!=null && f.fusername.equals(fusername))
            {
              Bitmap bm=ImageManager.getFuserfaceIconBitmap(f.fusername, f.fuserface, 48, 48, false, false);
              if(bm!=null)
              {                
                Bitmap b=Bitmap.createScaledBitmap(bm, 43, 43, true);
                Init.fuserfaceIconBitmap.put(f.fusername, b);
                Init.threadPool.submit(new PhotoToLoad(b, fuserfaceIconImageView)); 
              }
              else
              {
                bm = null;   
                if(FriendInfo.FADAPTER!=null)                
                  bm = FriendInfo.FADAPTER.getFuserfaceIconBitmap(friend.fusername);
                if(bm!=null)
                  titleUserfaceBitmap=Bitmap.createScaledBitmap(bm, 43, 43, true);      
                else if (fuserfaceIconImageView.getDrawable()!=null)
                {        
                  spanDrawable = fuserfaceIconImageView.getDrawable();
                  titleUserfaceBitmap=((BitmapDrawable) spanDrawable).getBitmap();
                }                
                else if(friend.fusergender!=null && friend.fusergender.equals("2"))
                {
                  Drawable dg = ImageManager.getDrawable("userface_woman_small", R.drawable.userface_woman_small);
                  Bitmap bit = ((BitmapDrawable)dg).getBitmap();
                  titleUserfaceBitmap=ImageManager.getRoundedCornerBitmap("userface_woman_small", bit, 48, 48, 360, false, false);
                }
                else if(friend.fusergender!=null && friend.fusergender.equals("1"))
                {
                  Drawable dg = ImageManager.getDrawable("userface_man_small", R.drawable.userface_man_small);
                  Bitmap bit = ((BitmapDrawable)dg).getBitmap();
                  titleUserfaceBitmap=ImageManager.getRoundedCornerBitmap("userface_man_small", bit, 48, 48, 360, false, false);
                }
                else
                {
                  Drawable dg = ImageManager.getDrawable("userface_loading_small", R.drawable.userface_loading_small);
                  Bitmap bit = ((BitmapDrawable)dg).getBitmap();
                  titleUserfaceBitmap=ImageManager.getRoundedCornerBitmap("userface_loading_small", bit, 48, 48, 360, false, false);
                }                
                Init.threadPool.submit(new PhotoToLoad(titleUserfaceBitmap, fuserfaceIconImageView));
              }
              String fusersign="-";                                              
              String currFusersign=f.fusersign;          
              if(currFusersign!=null && !currFusersign.equals("") && currFusersign.trim().length()>0)
                fusersign=f.fusersign;
              // The title pairs the open chat's name with the matched friend's signature, "-" when
              // that is blank.
              title = friend.fusername+": "+fusersign;              
              return title;
            }
          }
        }
      }
    }
    return null;
  }
  
  // Sends one message. Without a network it toasts and re-enables the button. Otherwise it shows a
  // progress dialog, clears the input, appends the message to the history at once and starts a
  // timer calling the service every 3 seconds. A tick without a network does nothing and is not
  // counted. Each failure raises msgTryCount until it reaches 3; the next success, or a fourth
  // failure, cancels the timer, so at most four attempts are made while connected.
  private void send(final String message, final boolean isTeltevik)
  { 
    try
    {
      // The button stays unclickable until the history append below, or the no-network branch,
      // re-enables it, so a second tap cannot send the message twice.
      sendMessageButton.setClickable(false);        
      if(!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE))
      {
        Init.handler.post(new Runnable()
        {
          public void run() 
          {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(MultiPurposeTab.toastId,
               (ViewGroup) findViewById(R.id.toast_layout_root));
            ImageView image = (ImageView) layout.findViewById(R.id.image);
            image.setImageResource(R.drawable.info);
            TextView toastTxt = (TextView) layout.findViewById(R.id.text);
            toastTxt.setText(getString(R.string.no_active_network));
            Toast toast = new Toast(Init.instance);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setView(layout);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
          }
        });
        
        sendMessageButton.setClickable(true);
      }
      else if(Init.imService!=null && friend.fusername!=null)
      {
        // The dialog is shown through a post and dismissed by the append step below, once the
        // message is on screen.
        sendDialog = new ProgressDialog(this, R.style.AppTheme);
        sendDialog.setTitle(getString(R.string.sending_email));
        sendDialog.setMessage(getString(R.string.loading));
        Init.handler.post(new Runnable()
        {
          public void run() 
          {
            Messaging.this.runOnUiThread(new Runnable() 
            {
              public void run() 
              {
                try
                {
                  sendDialog.onStart();
                  sendDialog.show();
                }
                catch(Exception e){}
              }
            });
          }
        });          
        Messaging.this.runOnUiThread(new Runnable()
        {          
          public void run() 
          {    
            Init.handler.post(new Runnable()
            {
              public void run() 
              {
                try
                {
                  // The input is cleared before the local append; the text shown comes from the
                  // message argument, not the field.
                  messageText.setText("");
                  Display display = getWindowManager().getDefaultDisplay(); 
                  // The local copy uses the display width, no timestamp, no alert or sound, and
                  // passes isTeltevik as blankBackground.
                  appendToMessageHistory(Init.instance, IMService.username, friend.fusername, message, display.getWidth(), null, false, false, -1, isTeltevik);
                  sendMessageButton.setClickable(true); 
                  if(sendDialog!=null)
                    sendDialog.dismiss();
                  msgTryCount=0;
                  final Timer sendTimer = new Timer();
                  // timer holds the latest send's timer; each timer cancels itself through its own
                  // sendTimer, so an earlier send still stops after a newer send has replaced
                  // timer.
                  timer = sendTimer;
                  timer.scheduleAtFixedRate(new TimerTask() 
                  {      
                    public void run() 
                    {
                      if(NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE))
                      {  
                        rand=String.valueOf((new Double(Math.random() * 100000)).intValue());                                   
                        try 
                        {
                          // The marker characters are removed and the text is URL-encoded as
                          // UTF-8; rand was renewed for this attempt just before.
                          boolean result = Init.imService.sendMessage(IMService.username, friend.fusername,URLEncoder.encode(message.replaceAll(specialChar, ""), charSet), false, rand, isTeltevik);
                          if(msgTryCount<3 && !result)                      
                            msgTryCount++;                                 
                          else
                          {
                            try 
                            {
                              sendTimer.cancel(); 
                              sendTimer.purge();
                            } 
                            catch (Exception e) {}
                            finally
                            {
                              timer = null;
                            }
                          }
                        }
                        catch (Exception e) {}                                            
                      }
                    }
                  }, 0, 3000);              
                }
                catch(Exception e){}
              }
            });            
          }  
        });    
      }
    }
    catch(Exception e){}
    finally
    {
      // Runs on every path, the no-network one included, so the keyboard hides after each send
      // attempt.
      KeyboardUtil.hideKeyboard(messageText.getWindowToken(), Init.instance);
    }      
  }  
  
  // Builds the alert for MESSAGE_CANNOT_BE_SENT or FLASH_CANNOT_BE_SENT, shows it directly and
  // returns null; an unknown id shows nothing. The OK button only closes the alert.
  @SuppressLint("NewApi")
  protected Dialog onCreateDialog(int id) 
  {
    int message = -1;
    switch (id) 
    {
      case MESSAGE_CANNOT_BE_SENT:
        message = R.string.message_cannot_be_sent;
        break;
      case FLASH_CANNOT_BE_SENT:
        message = R.string.flash_cannot_be_sent;
        break;
    }
    if (message != -1) 
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(Messaging.this, R.style.Theme_Sherlock_Dialog)
        .setMessage(message)      
        .setPositiveButton(R.string.OK,
        new DialogInterface.OnClickListener() 
        { 
          public void onClick(DialogInterface dialog, int whichButton) {}
        });
      final AlertDialog alert = builder.create();
      alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);      
      alert.show();
      // On phones the message text is capped at 250 px wide; both buttons get white text on the
      // shared button background, and a missing button is skipped.
      if (!MultiPurposeTab.tabletSize)
      {
        TextView textView = (TextView) alert.findViewById(android.R.id.message);
        if(textView!=null)
          textView.setMaxWidth(250);
      }
      Button b =alert.getButton(DialogInterface.BUTTON_POSITIVE);
      if(b!=null)
      {
        b.setTextColor(Color.WHITE);
        b.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.NORMAL));
        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
      }
      b =alert.getButton(DialogInterface.BUTTON_NEGATIVE);
      if(b!=null)
      {
        b.setTextColor(Color.WHITE);
        b.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.NORMAL));
        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
      }
      return null;
    }
    return null;
  }
  
  // Replaces the history view with one page of stored rows. more alone moves the window down one
  // page, previous alone moves it up, and neither or both load the last page. The page build is
  // posted to Init.handler from doInBackground; onPostExecute finishes the pull indicator and
  // clears the pending-load guards.
  private void restoreMessageHistory(final Context ctx, final String fusername, final String fusergender, final boolean more, final boolean previous)
  { 
    Init.threadPool.submit(new Runnable()
    {
      public void run() 
      {
        AsyncTask<Integer, Void, Boolean> task = new AsyncTask<Integer, Void, Boolean>()
        {
          protected Boolean doInBackground(Integer... params)
          {
       
            Init.handler.post(new Runnable()
            {
              public void run() 
              {             
                // Each page load collects into a fresh view, whose text then becomes the whole
                // history.
                collectedMessageHistoryText=new TeltevikTextView(ctx);
                if(Init.myDbHelper!=null && fusername!=null)
                {
                  try
                  {             
                    Display display = getWindowManager().getDefaultDisplay();  
                    SQLiteDatabase sqlLiteDatabase = Init.myDbHelper.getReadableDatabase();
                    if (sqlLiteDatabase != null && noOfRecords>0)
                    { 
                      // Next page down. Example with 30 rows, 14 per page and rows 0 to 14 shown:
                      // 16 rows remain, more than a page, so the window becomes 14 to 28; from
                      // there 2 remain, so it becomes 16 to 30, the last 14 rows. With no rows
                      // below, nextStart and nextBatch keep their values and the same window is
                      // read again.
                      if(more && !previous)
                      {                  
                        if(currBatch < noOfRecords) 
                        {                          
                          int diffBatch = noOfRecords-currBatch;                            
                          if(diffBatch<=pageRecords)                   
                          {
                            nextBatch=noOfRecords;
                            nextStart=nextBatch-pageRecords;
                          }
                          else if(diffBatch>pageRecords)                    
                          {
                            nextBatch=currBatch+pageRecords;                      
                            nextStart=currStart+pageRecords;
                          }
                        }
                      }
                      else if (!more && previous)
                      {
                        // Previous page. From 16 to 30, 16 exceeds 14, so the window becomes 2 to
                        // 16; from 2 it becomes 0 to 14. At currStart 0 nothing changes.
                        if(currStart > 0)
                        {
                          if(currStart > pageRecords)                  
                          {                      
                            nextStart=currStart-pageRecords;
                            nextBatch=nextStart+pageRecords;
                          }                    
                          else if(currStart <= pageRecords)                           
                          {
                            nextStart=0;
                            nextBatch=pageRecords;
                          }
                        }
                      }
                      else
                      {
                        // Last page: the final pageRecords rows, or all rows when there are fewer.
                        // Example: 30 rows give 16 to 30, 10 rows give 0 to 10.
                        if(noOfRecords > pageRecords)
                        {
                          nextStart=noOfRecords-pageRecords;
                          nextBatch=noOfRecords;
                        }
                        else
                        {
                          nextStart=0;
                          nextBatch=noOfRecords;
                        }
                      }
                      // SQLite reads "a, b" as offset a and at most b rows. With 30 stored rows
                      // and 14 per page, the first load gives "16, 14", which returns rows 16 to
                      // 29, the last 14.
                      final String limitStr = nextStart+", "+(nextBatch-nextStart);
                      // Rows the friend sent or received, in insert order; columns are read by
                      // index as 0 sender, 1 timestamp, 2 message text.
                      final Cursor cursor = sqlLiteDatabase.query("message_history", new String[] { "username", "timestamp", "msgcontent" }, "username=? or fusername=?", new String[] { fusername, fusername }, null, null, "id ASC", limitStr );
                      if(cursor!=null)
                      {
                        try
                        {
                        // The window becomes current only when rows came back, so an empty read
                        // leaves paging where it was.
                        if(cursor.getCount() > 0)
                        {
                          currStart = nextStart;
                          currBatch = nextBatch;
                          if(cursor.moveToFirst())
                          {
                            do
                            {
                              // A row whose sender is the signed-in user is drawn as sent; every
                              // other row is drawn as received.
                              boolean receive=true;
                              CharSequence timestampTxt;
                              if(cursor.getString(0).equals(IMService.username))
                              {
                                receive=false;
                              }
                              if(receive)
                              {
                                  // A received row starts with a 57 px spacer before its
                                  // timestamp; a sent row gets a 55 px spacer after it.
                                  timestampTxt=getTimestampSpannableStr(ctx, 2);
                                  collectedMessageHistoryText.append(timestampTxt);
                              }
                              String tmpStr=cursor.getString(1)+" ";
                              int start=0;    
                              if(collectedMessageHistoryText.getText().length()>0)
                                start=collectedMessageHistoryText.getText().length()-1;
                              int end = (start) + tmpStr.length();                              
                              collectedMessageHistoryText.append(tmpStr);
                              if(!receive)
                              {                                                       
                                timestampTxt=getTimestampSpannableStr(ctx, 0);
                                collectedMessageHistoryText.append(timestampTxt);
                              }
                              collectedMessageHistoryText.append("\n");
                              Spannable spannableText = collectedMessageHistoryText.getText();  
                              messageHistoryText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                              // The timestamp range gets small, light, grey #666666 styling and,
                              // for sent rows, opposite alignment.
                              BackgroundColorSpan fcs = new BackgroundColorSpan(Color.TRANSPARENT);                                                           
                              spannableText.setSpan(fcs, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);                                           
                              if(cursor.getString(0).equals(IMService.username))
                                spannableText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);                    
                              spannableText.setSpan(new TextAppearanceSpan(ctx, android.R.style.TextAppearance_Small), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
                              spannableText.setSpan(new StyleSpan(Typeface.create("sans-serif-light", Typeface.NORMAL).getStyle()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                              spannableText.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                              String decodeStr = Teltevik.getOriginalString(Init.instance, new SpannableString(cursor.getString(2)));
                              boolean blankBackground=false;
                              // Text that is not pure ASCII, or holds any character besides ASCII
                              // letters and digits, is drawn without bubble art. Example: "hello"
                              // gets a bubble, "hello!" does not.
                              if(!StringUtils.isPureAscii(decodeStr))
                              {
                                blankBackground=true; 
                                Log.d(TAG, "appendToMessageHistory | detected isAlphaNum!!!");
                              }    
                              else if(REGEX_PATTERN.matcher(decodeStr).find())
                                blankBackground=true;
                              // The first nextToken(specialChar) switches the delimiters to the
                              // marker characters, so the loop joins the pieces between markers
                              // and the result is the text without them. It also leaves st with no
                              // tokens, which getCenterSpannableStr checks.
                              StringTokenizer st = new StringTokenizer(decodeStr);   
                              StringBuilder tokenTillCurrent = new StringBuilder();
                              while (st.hasMoreTokens()) 
                              {
                                String token;
                                try
                                {
                                  token = st.nextToken(specialChar);
                                }
                                catch (NoSuchElementException e)
                                {
                                  break;
                                }
                                tokenTillCurrent.append(token);
                              }
                              // The line count is the text length divided by 15, rounded up.
                              // Example: 31 characters give 3, selecting the three-line art; empty
                              // text gives 0, which the helpers treat like 1.
                              int line = splitInParts(tokenTillCurrent.toString(),15).length;
                              start=0;    
                              if(collectedMessageHistoryText.getText().length()>0)
                                start=collectedMessageHistoryText.getText().length()-1;                        
                              // Text offset inside the bubble is 6 for received rows and 0 for
                              // sent ones; sent rows use the signed-in user's name and sex for the
                              // face.
                              int left=6;
                              String sender=friend.fusername;
                              String gender=friend.fusergender;
                              if(!receive)
                              {                                                       
                                left=0;
                                sender=IMService.username;
                                if(IMService.sex!=null)
                                  gender=IMService.sex;
                              }
                              // Fills userfaceBitmap, which getUserfaceSpannableStr reads below.
                              getUserfaceDrawableId(ctx, gender, sender, receive);                                              
                              CharSequence t2;                              
                              if(!blankBackground)
                              {
                                // getCenterDrawableId also fills bubbleChatMiddleBitmap, which
                                // this call scales, so the two must stay in this order.
                                centerDrawable = ctx.getResources().getDrawable(getCenterDrawableId(ctx, line, receive));                      
                                t2 = getCenterSpannableStr(ctx, centerDrawable, bubbleChatMiddleBitmap, st, decodeStr, display.getWidth(), 0, line, left);
                              }
                              else
                              {
                                t2 = getCenterSpannableStr(ctx, blankDrawable, blankBg, st, decodeStr, display.getWidth(), 0, line, left);
                              }  
                              // The face column takes the height of the middle bitmap the call
                              // above scaled, so face and bubble line up.
                              CharSequence t0 = getUserfaceSpannableStr(ctx, userfaceBitmap, scaledBitmapMiddle.getHeight(), cursor.getString(0));
                              leftDrawable = ctx.getResources().getDrawable(getLeftDrawableId(ctx, line, receive, cursor.getString(0)));
                              rightDrawable = ctx.getResources().getDrawable(getRightDrawableId(ctx, line, receive, cursor.getString(0)));
                              bcLeftBitmap=bubbleChatLeftBitmap;
                              bcRightBitmap=bubbleChatRightBitmap;
                              // Received rows put the face first and swap the cap bitmaps, so the
                              // left cap uses the art fetched for the right side and the other way
                              // round.
                              if(receive)
                              {
                                collectedMessageHistoryText.append(t0);
                                bcLeftBitmap=bubbleChatRightBitmap;
                                bcRightBitmap=bubbleChatLeftBitmap;
                              }
                              CharSequence t1;
                              // Special text gets tab characters in place of both caps.
                              if(!blankBackground)
                                t1 = getLeftSpannableStr(ctx, leftDrawable, bcLeftBitmap, 1, line, cursor.getString(0));
                              else
                                t1 = "\t";
                              
                              collectedMessageHistoryText.append(t1);
                              collectedMessageHistoryText.append(t2);                        
                              CharSequence t3;
                              if(!blankBackground)
                                t3 = getRightSpannableStr(ctx, rightDrawable, bcRightBitmap, 1, line, cursor.getString(0));
                              else
                                t3 = "\t";
                              collectedMessageHistoryText.append(t3);                        
                              if(!receive)
                              {           
                                collectedMessageHistoryText.append(t0);
                              }                        
                              // A sent row's whole bubble line, caps and face included, is aligned
                              // to the opposite side.
                              if(cursor.getString(0).equals(IMService.username))
                              {
                                int end0 = (start) + t1.length()+t2.length()+t3.length()+t0.length();
                                spannableText = collectedMessageHistoryText.getText();  
                                spannableText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), start, end0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);                    
                              }
                              collectedMessageHistoryText.append("\n\n");                                                                           
                            }  
                            while(cursor.moveToNext());
                            // The view's text is replaced with this page only.
                            messageHistoryText.setText(collectedMessageHistoryText.getEditableText());
                            messageHistoryText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                            // Scrolls to the end only when the window includes the newest row.
                            if(currBatch==noOfRecords)
                              scrollToBottom(getApplicationContext(), false, false, -1, true);
                          }
                        }
                        }
                        finally
                        {
                          if(!cursor.isClosed())
                            cursor.close();
                        }
                      }
                      Log.d(TAG, "restoreMessageHistory | nextStart = "+nextStart);
                      Log.d(TAG, "restoreMessageHistory | nextBatch = "+nextBatch);
                      Log.d(TAG, "restoreMessageHistory | currStart = "+currStart);
                      Log.d(TAG, "restoreMessageHistory | currBatch = "+currBatch);
                      Log.d(TAG, "restoreMessageHistory | limitStr = "+limitStr);
                    }
                  }
                  catch(Exception e)
                  {                    
                    e.printStackTrace();
                  }                  
                }
                linearLayout0.setBackgroundColor(Color.TRANSPARENT);
                messageHistoryScrollView.setBackgroundColor(Color.TRANSPARENT);
                messageHistoryText.setBackgroundColor(Color.TRANSPARENT);     
                // Clears the pending-load guards and hides the overlay so the next pull can load;
                // this runs even when the query failed.
                cdBottom = null;
                cdTop = null;
                stopAnimate();   
                if(currBatch==noOfRecords)
                  scrollToBottom(getApplicationContext(), false, false, -1, true);
              }
            });
            return true;
          }
  
          protected void onPostExecute(Boolean result) 
          { 
            // Finishes the pull indicator and clears the pending-load guards once the task
            // completes.
            messageHistoryScrollView.onRefreshComplete();
            cdBottom = null;
            cdTop = null;
          }          
        };
        task.executeOnExecutor(Executors.newCachedThreadPool());
      }
    });
  }
  
  // Counts this conversation's stored rows into noOfRecords, inside onPostExecute. The count is
  // set to 0 just before the query, so a failing query leaves 0 and restoreMessageHistory then
  // reads nothing. The view backgrounds are made transparent afterwards.
  private void getNoOfRecords(final Context ctx, final String fusername, final String fusergender, final boolean more, final boolean previous)
  { 
    Init.threadPool.submit(new Runnable()
    {
      public void run() 
      {
        AsyncTask<Integer, Void, Boolean> task = new AsyncTask<Integer, Void, Boolean>()
        {
          protected Boolean doInBackground(Integer... params)
          {       
            return true;
          }
  
          protected void onPostExecute(Boolean result) 
          { 
            collectedMessageHistoryText=new TeltevikTextView(ctx);
            if(Init.myDbHelper!=null && fusername!=null)
            {
              try
              {                               
                SQLiteDatabase sqlLiteDatabase = Init.myDbHelper.getReadableDatabase();
                if (sqlLiteDatabase != null)
                {
                  noOfRecords = 0;
                  Cursor cursorPage = null;
                  cursorPage = sqlLiteDatabase.query("message_history", new String[] { "count(id)" }, "username=? or fusername=?", new String[] { fusername, fusername }, null, null, null );                
                  if(cursorPage!=null)
                  {
                    if (cursorPage.getCount() > 0)
                    {                   
                      cursorPage.moveToFirst();                    
                      noOfRecords = cursorPage.getInt(0);                    
                      Log.d(TAG, "restoreMessageHistory | noOfRecords = "+noOfRecords);
                    } 
                    if(!cursorPage.isClosed())
                      cursorPage.close();                                        
                  } 
                }
              }
              catch(Exception e)
              {
                e.printStackTrace();
              }                  
            }
            linearLayout0.setBackgroundColor(Color.TRANSPARENT);
            messageHistoryScrollView.setBackgroundColor(Color.TRANSPARENT);
            messageHistoryText.setBackgroundColor(Color.TRANSPARENT);  
          }          
        };
        task.executeOnExecutor(Executors.newCachedThreadPool());
      }
    });
  }  
  
  // Chooses the middle bubble art for a line count and receive flag and stores its decoded bitmap
  // in bubbleChatMiddleBitmap through ImageManager.getBitmap, keyed by line class and flag. Counts
  // of 1 or less use the one-line art, 2 to 5 their own, 6 or more share the six-line art;
  // received rows use the reverse art. Returns the drawable id.
  static int getCenterDrawableId(Context ctx, int line, boolean receive)
  {
    int middleDrawableId=-1;
    if(line<=1)
    {
      if(receive)
        middleDrawableId = R.drawable.bubble_chat_white_middle_reverse;
      else
        middleDrawableId = R.drawable.bubble_chat_white_middle;
      bubbleChatMiddleBitmap=ImageManager.getBitmap("bubbleChatMiddleBitmap1_" + receive, ImageHelper.decodeImage(ctx.getResources(), middleDrawableId,1));
    }
    else if(line==2)
    {
      if(receive)
        middleDrawableId = R.drawable.bubble_chat_white_middle2_reverse;
      else
        middleDrawableId = R.drawable.bubble_chat_white_middle2;
      bubbleChatMiddleBitmap=ImageManager.getBitmap("bubbleChatMiddleBitmap2_" + receive, ImageHelper.decodeImage(ctx.getResources(), middleDrawableId,1));
    }
    else if(line==3)
    {
      if(receive)
        middleDrawableId = R.drawable.bubble_chat_white_middle3_reverse;
      else
        middleDrawableId = R.drawable.bubble_chat_white_middle3;
      bubbleChatMiddleBitmap=ImageManager.getBitmap("bubbleChatMiddleBitmap3_" + receive, ImageHelper.decodeImage(ctx.getResources(), middleDrawableId,1));
    }
    else if(line==4)
    {
      if(receive)
        middleDrawableId = R.drawable.bubble_chat_white_middle4_reverse;
      else
        middleDrawableId = R.drawable.bubble_chat_white_middle4;
      bubbleChatMiddleBitmap=ImageManager.getBitmap("bubbleChatMiddleBitmap4_" + receive, ImageHelper.decodeImage(ctx.getResources(), middleDrawableId,1));
    }
    else if(line==5)
    {
      if(receive)
        middleDrawableId = R.drawable.bubble_chat_white_middle5_reverse;
      else
        middleDrawableId = R.drawable.bubble_chat_white_middle5;
      bubbleChatMiddleBitmap=ImageManager.getBitmap("bubbleChatMiddleBitmap5_" + receive, ImageHelper.decodeImage(ctx.getResources(), middleDrawableId,1));
    }
    else if(line>=6)
    {
      if(receive)
        middleDrawableId = R.drawable.bubble_chat_white_middle6_reverse;
      else
        middleDrawableId = R.drawable.bubble_chat_white_middle6;
      bubbleChatMiddleBitmap=ImageManager.getBitmap("bubbleChatMiddleBitmap6_" + receive, ImageHelper.decodeImage(ctx.getResources(), middleDrawableId,1));
    }
    else
    {
      if(receive)
        middleDrawableId = R.drawable.bubble_chat_white_middle_reverse;
      else
        middleDrawableId = R.drawable.bubble_chat_white_middle;
      bubbleChatMiddleBitmap=ImageManager.getBitmap("bubbleChatMiddleBitmap1_" + receive, ImageHelper.decodeImage(ctx.getResources(), middleDrawableId,1));
    }
    return middleDrawableId;
  }
  
  // Same choice for the left cap. The decoded bitmap is cached per line class in
  // Init.bubbleChatLeftBitmap1 to 6, keyed by name, receive flag and the exact count, and stored
  // in bubbleChatLeftBitmap. Example: bob's received 8-line message is cached in map 6 under
  // "bob_true_8".
  static int getLeftDrawableId(Context ctx, int line, boolean receive, String username)
  {
    int leftDrawableId=-1;
    String tmp = username+"_"+String.valueOf(receive)+"_"+line;
    if(line<=1)
    {
      if(receive)
        leftDrawableId = R.drawable.bubble_chat_white_left_reverse;
      else
        leftDrawableId = R.drawable.bubble_chat_white_left;
      if(Init.bubbleChatLeftBitmap1.get(tmp)==null)
        Init.bubbleChatLeftBitmap1.put(tmp, ImageHelper.decodeImage(ctx.getResources(), leftDrawableId,1));
      bubbleChatLeftBitmap=Init.bubbleChatLeftBitmap1.get(tmp);
    }
    else if(line==2)
    {
      if(receive)
        leftDrawableId = R.drawable.bubble_chat_white_left2_reverse;
      else
        leftDrawableId = R.drawable.bubble_chat_white_left2;
      if(Init.bubbleChatLeftBitmap2.get(tmp)==null)
        Init.bubbleChatLeftBitmap2.put(tmp, ImageHelper.decodeImage(ctx.getResources(), leftDrawableId,1));
      bubbleChatLeftBitmap=Init.bubbleChatLeftBitmap2.get(tmp);
    }
    else if(line==3)
    {
      if(receive)
        leftDrawableId = R.drawable.bubble_chat_white_left3_reverse;
      else
        leftDrawableId = R.drawable.bubble_chat_white_left3;
      if(Init.bubbleChatLeftBitmap3.get(tmp)==null)
        Init.bubbleChatLeftBitmap3.put(tmp, ImageHelper.decodeImage(ctx.getResources(), leftDrawableId,1));
      bubbleChatLeftBitmap=Init.bubbleChatLeftBitmap3.get(tmp);
    }
    else if(line==4)
    {
      if(receive)
        leftDrawableId = R.drawable.bubble_chat_white_left4_reverse;
      else
        leftDrawableId = R.drawable.bubble_chat_white_left4;
      if(Init.bubbleChatLeftBitmap4.get(tmp)==null)
        Init.bubbleChatLeftBitmap4.put(tmp, ImageHelper.decodeImage(ctx.getResources(), leftDrawableId,1));
      bubbleChatLeftBitmap=Init.bubbleChatLeftBitmap4.get(tmp);
    }
    else if(line==5)
    {
      if(receive)
        leftDrawableId = R.drawable.bubble_chat_white_left5_reverse;
      else
        leftDrawableId = R.drawable.bubble_chat_white_left5;
      if(Init.bubbleChatLeftBitmap5.get(tmp)==null)
        Init.bubbleChatLeftBitmap5.put(tmp, ImageHelper.decodeImage(ctx.getResources(), leftDrawableId,1));
      bubbleChatLeftBitmap=Init.bubbleChatLeftBitmap5.get(tmp);
    }
    else if(line>=6)
    {
      if(receive)
        leftDrawableId = R.drawable.bubble_chat_white_left6_reverse;
      else
        leftDrawableId = R.drawable.bubble_chat_white_left6;
      if(Init.bubbleChatLeftBitmap6.get(tmp)==null)
        Init.bubbleChatLeftBitmap6.put(tmp, ImageHelper.decodeImage(ctx.getResources(), leftDrawableId,1));
      bubbleChatLeftBitmap=Init.bubbleChatLeftBitmap6.get(tmp);
    }
    else
    {
      if(receive)
        leftDrawableId = R.drawable.bubble_chat_white_left_reverse;
      else
        leftDrawableId = R.drawable.bubble_chat_white_left;
      if(Init.bubbleChatLeftBitmap1.get(tmp)==null)
        Init.bubbleChatLeftBitmap1.put(tmp, ImageHelper.decodeImage(ctx.getResources(), leftDrawableId,1));
      bubbleChatLeftBitmap=Init.bubbleChatLeftBitmap1.get(tmp);
    }
    return leftDrawableId;
  }  
  
  // Mirror of getLeftDrawableId for the right cap, using Init.bubbleChatRightBitmap1 to 6 and
  // leaving the bitmap in bubbleChatRightBitmap.
  static int getRightDrawableId(Context ctx, int line, boolean receive, String username)
  {
    int rightDrawableId=-1; 
    String tmp = username+"_"+String.valueOf(receive)+"_"+line;
    if(line<=1)
    {
      if(receive)
        rightDrawableId = R.drawable.bubble_chat_white_right_reverse;
      else
        rightDrawableId = R.drawable.bubble_chat_white_right;
      if(Init.bubbleChatRightBitmap1.get(tmp)==null)
        Init.bubbleChatRightBitmap1.put(tmp, ImageHelper.decodeImage(ctx.getResources(), rightDrawableId,1));
      bubbleChatRightBitmap=Init.bubbleChatRightBitmap1.get(tmp);
    }
    else if(line==2)
    {
      if(receive)
        rightDrawableId = R.drawable.bubble_chat_white_right2_reverse;
      else
        rightDrawableId = R.drawable.bubble_chat_white_right2;
      if(Init.bubbleChatRightBitmap2.get(tmp)==null)
        Init.bubbleChatRightBitmap2.put(tmp, ImageHelper.decodeImage(ctx.getResources(), rightDrawableId,1));
      bubbleChatRightBitmap=Init.bubbleChatRightBitmap2.get(tmp);
    }
    else if(line==3)
    {
      if(receive)
        rightDrawableId = R.drawable.bubble_chat_white_right3_reverse;
      else
        rightDrawableId = R.drawable.bubble_chat_white_right3;
      if(Init.bubbleChatRightBitmap3.get(tmp)==null)
        Init.bubbleChatRightBitmap3.put(tmp, ImageHelper.decodeImage(ctx.getResources(), rightDrawableId,1));
      bubbleChatRightBitmap=Init.bubbleChatRightBitmap3.get(tmp);
    }
    else if(line==4)
    {
      if(receive)
        rightDrawableId = R.drawable.bubble_chat_white_right4_reverse;
      else
        rightDrawableId = R.drawable.bubble_chat_white_right4;
      if(Init.bubbleChatRightBitmap4.get(tmp)==null)
        Init.bubbleChatRightBitmap4.put(tmp, ImageHelper.decodeImage(ctx.getResources(), rightDrawableId,1));
      bubbleChatRightBitmap=Init.bubbleChatRightBitmap4.get(tmp);
    }
    else if(line==5)
    {
      if(receive)
        rightDrawableId = R.drawable.bubble_chat_white_right5_reverse;
      else
        rightDrawableId = R.drawable.bubble_chat_white_right5;
      if(Init.bubbleChatRightBitmap5.get(tmp)==null)
        Init.bubbleChatRightBitmap5.put(tmp, ImageHelper.decodeImage(ctx.getResources(), rightDrawableId,1));
      bubbleChatRightBitmap=Init.bubbleChatRightBitmap5.get(tmp);
    }
    else if(line>=6)
    {
      if(receive)
        rightDrawableId = R.drawable.bubble_chat_white_right6_reverse;
      else
        rightDrawableId = R.drawable.bubble_chat_white_right6;
      if(Init.bubbleChatRightBitmap6.get(tmp)==null)
        Init.bubbleChatRightBitmap6.put(tmp, ImageHelper.decodeImage(ctx.getResources(), rightDrawableId,1));
      bubbleChatRightBitmap=Init.bubbleChatRightBitmap6.get(tmp);
    }
    else
    {
      if(receive)
        rightDrawableId = R.drawable.bubble_chat_white_right_reverse;
      else
        rightDrawableId = R.drawable.bubble_chat_white_right;
      if(Init.bubbleChatRightBitmap1.get(tmp)==null)
        Init.bubbleChatRightBitmap1.put(tmp, ImageHelper.decodeImage(ctx.getResources(), rightDrawableId,1));
      bubbleChatRightBitmap=Init.bubbleChatRightBitmap1.get(tmp);
    }   
    return rightDrawableId;
  }  
  
  // Puts a face for username into userfaceBitmap, with Init.fuserfaceIconBitmap as cache. On a
  // miss, a received row takes the adapter's icon for the open friend, else a 48 by 48 download,
  // scaled to 43; a sent row takes the user's current image rounded at 43. With neither it uses a
  // gender default, accepting "2" or "Female" and "1" or "Male". Whatever is chosen, a default
  // included, is cached and stays until another entry for that name replaces it.
  static void getUserfaceDrawableId(Context ctx, String fusergender, String username, boolean receive)
  {
    Bitmap bmp=null;  
    bmp=Init.fuserfaceIconBitmap.get(username);
    if(bmp==null)
    {
      bmp=null;      
      if(receive)                                                       
      {
        Bitmap bitmap = null;
        if(FriendInfo.FADAPTER!=null && FriendInfo.FADAPTER.getFuserfaceIconBitmap(friend.fusername)!=null)      
          bitmap = FriendInfo.FADAPTER.getFuserfaceIconBitmap(friend.fusername);
        if(bitmap!=null)
          bmp=Bitmap.createScaledBitmap(bitmap, 43, 43, true);        
        else
        {
          Bitmap b = ImageManager.getFuserfaceIconBitmap(username, friend.fuserface, 48, 48, true, false);
          if(b!=null)
            bmp = Bitmap.createScaledBitmap(b, 43, 43, true);
        }                 
      }      
      else
      {
        if (Init.usrCurrImageBitmap != null)
          bmp = ImageManager.getRoundedCornerBitmap(friend.fusername, Init.usrCurrImageBitmap, 43, 43,
              360, false, false);
      }
      if(bmp==null)
      {
        if(fusergender!=null && (fusergender.equals("2") || fusergender.equals("Female")))
        {
          Drawable dg = ImageManager.getDrawable("userface_woman_small", R.drawable.userface_woman_small);
          Bitmap bit = ((BitmapDrawable)dg).getBitmap();
          bmp=ImageManager.getRoundedCornerBitmap("userface_woman_small", bit, 48, 48, 360, false, false);
        }
        else if(fusergender!=null && (fusergender.equals("1") || fusergender.equals("Male")))
        {    
          Drawable dg = ImageManager.getDrawable("userface_man_small", R.drawable.userface_man_small);
          Bitmap bit = ((BitmapDrawable)dg).getBitmap();
          bmp=ImageManager.getRoundedCornerBitmap("userface_man_small", bit, 48, 48, 360, false, false);
        }
        else
        {
          Drawable dg = ImageManager.getDrawable("userface_loading_small", R.drawable.userface_loading_small);
          Bitmap bit = ((BitmapDrawable)dg).getBitmap();
          bmp=ImageManager.getRoundedCornerBitmap("userface_loading_small", bit, 48, 48, 360, false, false);
        }
      }  
      Init.fuserfaceIconBitmap.put(username, bmp);  
      userfaceBitmap=bmp;
    }
    else
      userfaceBitmap=bmp;    
  }  
  
  // Builds the center bubble: the text with one ImageSpan over its whole range, showing the bubble
  // bitmap with the text drawn on it by ImageUtil.overlay2. Width is the marker-free text measured
  // at 20 dp and rounded up, plus 15 when st is exhausted or 4 otherwise, plus 30. Example: text
  // measuring 100.2 px with st exhausted gives 101 + 15 + 30 = 146. Height is the drawable's
  // intrinsic height.
  static SpannableString getCenterSpannableStr(Context ctx, Drawable drawableCenter, Bitmap bitmapCenter, StringTokenizer st, String tokenStr, int maxWidth, int currMaxWidth, int line, int left)
  {
    SpannableString ss = new SpannableString(tokenStr);     
    Paint mPaint = new Paint();
    mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    float densityMultiplier = Init.instance.getResources().getDisplayMetrics().density;
    float scaledPx = 20*densityMultiplier;
    mPaint.setTextSize(scaledPx);
    int width = (int) Math.ceil(mPaint.measureText(tokenStr.replace(specialChar, "")));      
    if(!st.hasMoreTokens()) 
      width+=15;      
    else 
      width+=4;
    width=width+30;
    // A bubble reaching maxWidth shrinks to five sevenths of it. Example: on a 720 px display a
    // 1000 px bubble becomes 514 px.
    if(width>=maxWidth)
      width=(maxWidth*5)/7;
    int height = drawableCenter.getIntrinsicHeight();  
    // Scaled middles are cached per line class and keyed by width and the bitmap scaled, so
    // received, sent and blank bubbles of one width each keep their own art.
    String key = width + "_" + System.identityHashCode(bitmapCenter);
    // Counts of 1 or less use map 1, 2 to 5 their own map, 6 or more map 6; the scaled bitmap
    // stays in scaledBitmapMiddle for the caller.
    if(line<=1)
    {
      if(Init.scaledBitmapMiddle1.get(key)!=null)
        scaledBitmapMiddle=Init.scaledBitmapMiddle1.get(key);
      else
      {
        scaledBitmapMiddle = Bitmap.createScaledBitmap(bitmapCenter, width, height, true);
        Init.scaledBitmapMiddle1.put(key, scaledBitmapMiddle);
      }
    }
    else if(line==2)
    {
      if(Init.scaledBitmapMiddle2.get(key)!=null)
        scaledBitmapMiddle=Init.scaledBitmapMiddle2.get(key);
      else
      {
        scaledBitmapMiddle = Bitmap.createScaledBitmap(bitmapCenter, width, height, true);
        Init.scaledBitmapMiddle2.put(key, scaledBitmapMiddle);
      }
    }
    else if(line==3)
    {
      if(Init.scaledBitmapMiddle3.get(key)!=null)
        scaledBitmapMiddle=Init.scaledBitmapMiddle3.get(key);
      else
      {
        scaledBitmapMiddle = Bitmap.createScaledBitmap(bitmapCenter, width, height, true);
        Init.scaledBitmapMiddle3.put(key, scaledBitmapMiddle);
      }
    }
    else if(line==4)
    {
      if(Init.scaledBitmapMiddle4.get(key)!=null)
        scaledBitmapMiddle=Init.scaledBitmapMiddle4.get(key);
      else
      {
        scaledBitmapMiddle = Bitmap.createScaledBitmap(bitmapCenter, width, height, true);
        Init.scaledBitmapMiddle4.put(key, scaledBitmapMiddle);
      }
    }
    else if(line==5)
    {
      if(Init.scaledBitmapMiddle5.get(key)!=null)
        scaledBitmapMiddle=Init.scaledBitmapMiddle5.get(key);
      else
      {
        scaledBitmapMiddle = Bitmap.createScaledBitmap(bitmapCenter, width, height, true);
        Init.scaledBitmapMiddle5.put(key, scaledBitmapMiddle);
      }
    }
    else if(line>=6)
    {
      if(Init.scaledBitmapMiddle6.get(key)!=null)
        scaledBitmapMiddle=Init.scaledBitmapMiddle6.get(key);
      else
      {
        scaledBitmapMiddle = Bitmap.createScaledBitmap(bitmapCenter, width, height, true);
        Init.scaledBitmapMiddle6.put(key, scaledBitmapMiddle);
      }
    }
    // The composite is also left in the static overlay field.
    overlay = ImageUtil.overlay2(ctx, scaledBitmapMiddle, tokenStr, width, left);
    spanDrawable = new BitmapDrawable(overlay);
    spanDrawable.setBounds(0, 0, spanDrawable.getIntrinsicWidth(), spanDrawable.getIntrinsicHeight());
    ImageSpan imgSpan = new ImageSpan(spanDrawable, ImageSpan.ALIGN_BASELINE);    
    ss.setSpan(imgSpan, 0, tokenStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    return ss;
  }  
  
  // Builds a one-character string showing the left cap: the cap bitmap scaled to 9 px wide and the
  // drawable's height times top, cached in Init.heightLeft2 to 6 for those counts and in
  // Init.heightLeft1 for any other count, keyed by height and name. The overlay is cached in
  // Init.overlayLeft under the same key.
  static SpannableString getLeftSpannableStr(Context ctx, Drawable drawableLeft, Bitmap bitmapLeft, int top, int line, String username)
  {
    SpannableString ssLeft = new SpannableString(" ");
    int height = drawableLeft.getIntrinsicHeight()*top;  
    int dstWidth = 9;
    scaledBitmapLeft=null;  
    String tmp = height + "_" +username;
    if(line==2)
    {                          
      if (Init.heightLeft2.get(tmp) != null)
        scaledBitmapLeft = Init.heightLeft2.get(tmp);
      else
      {
        scaledBitmapLeft = Bitmap.createScaledBitmap(bitmapLeft, dstWidth, height, true);
        Init.heightLeft2.put(tmp, scaledBitmapLeft);
      }        
    }
    else if(line==3)
    {     
      if (Init.heightLeft3.get(tmp) != null) 
        scaledBitmapLeft = Init.heightLeft3.get(tmp);      
      else
      {
        scaledBitmapLeft = Bitmap.createScaledBitmap(bitmapLeft, dstWidth, height, true);      
        Init.heightLeft3.put(tmp, scaledBitmapLeft);    
      }      
    }
    else if(line==4)
    {     
      if (Init.heightLeft4.get(tmp) != null)    
        scaledBitmapLeft = Init.heightLeft4.get(tmp);      
      else
      {
        scaledBitmapLeft = Bitmap.createScaledBitmap(bitmapLeft, dstWidth, height, true);
        Init.heightLeft4.put(tmp, scaledBitmapLeft);
      }        
    }
    else if(line==5)
    {     
      if (Init.heightLeft5.get(tmp) != null) 
        scaledBitmapLeft = Init.heightLeft5.get(tmp);      
      else
      {
        scaledBitmapLeft = Bitmap.createScaledBitmap(bitmapLeft, dstWidth, height, true);
        Init.heightLeft5.put(tmp, scaledBitmapLeft);
      }        
    }
    else if(line==6)
    {    
      if (Init.heightLeft6.get(tmp) != null) 
        scaledBitmapLeft = Init.heightLeft6.get(tmp);
      else
      {
        scaledBitmapLeft = Bitmap.createScaledBitmap(bitmapLeft, dstWidth, height, true);
        Init.heightLeft6.put(tmp, scaledBitmapLeft);
      }        
    }
    else
    {
      if (Init.heightLeft1.get(tmp)!=null)
        scaledBitmapLeft = Init.heightLeft1.get(tmp);
      else
      {
        scaledBitmapLeft = Bitmap.createScaledBitmap(bitmapLeft, dstWidth, height, true);
        Init.heightLeft1.put(tmp, scaledBitmapLeft);
      }
    }
    String[] leftStr = new String[1];
    leftStr[0]=" ";
    if(Init.overlayLeft.get(tmp)!=null)
      overlayLeft=Init.overlayLeft.get(tmp);
    else
    {
      overlayLeft = ImageUtil.overlay(ctx, scaledBitmapLeft, null, -1, 360, leftStr);
      Init.overlayLeft.put(tmp, overlayLeft);
    }
    dLeft = new BitmapDrawable(overlayLeft);
    dLeft.setBounds(0, 0, dLeft.getIntrinsicWidth(), dLeft.getIntrinsicHeight());
    ImageSpan imgSpanLeft = new ImageSpan(dLeft, ImageSpan.ALIGN_BASELINE);    
    ssLeft.setSpan(imgSpanLeft, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);    
    return ssLeft;
  } 
  
  // Mirror of getLeftSpannableStr for the right cap, using Init.heightRight1 to 6 and
  // Init.overlayRight and leaving the drawable in dRight.
  static SpannableString getRightSpannableStr(Context ctx, Drawable drawableRight, Bitmap bitmapRight, int top, int line, String username)
  {
    SpannableString ssRight = new SpannableString(" ");
    int height = drawableRight.getIntrinsicHeight()*top;
    int dstWidth = 9;
    scaledBitmapRight=null;
    String tmp = height + "_" +username;
    if(line==2)
    {      
      if (Init.heightRight2.get(tmp) != null) 
        scaledBitmapRight = Init.heightRight2.get(tmp);      
      else
      {
        scaledBitmapRight = Bitmap.createScaledBitmap(bitmapRight, dstWidth, height, true);
        Init.heightRight2.put(tmp, scaledBitmapRight);
      }        
    }
    else if(line==3)
    {      
      if (Init.heightRight3.get(tmp) != null) 
        scaledBitmapRight = Init.heightRight3.get(tmp);      
      else
      {
        scaledBitmapRight = Bitmap.createScaledBitmap(bitmapRight, dstWidth, height, true);
        Init.heightRight3.put(tmp, scaledBitmapRight);
      }   
    }
    else if(line==4)
    {     
      if (Init.heightRight4.get(tmp) != null) 
        scaledBitmapRight = Init.heightRight4.get(tmp);      
      else
      {
        scaledBitmapRight = Bitmap.createScaledBitmap(bitmapRight, dstWidth, height, true);
        Init.heightRight4.put(tmp, scaledBitmapRight);
      }        
    }
    else if(line==5)
    {     
      if (Init.heightRight5.get(tmp) != null) 
        scaledBitmapRight = Init.heightRight5.get(tmp);      
      else
      {
        scaledBitmapRight = Bitmap.createScaledBitmap(bitmapRight, dstWidth, height, true);
        Init.heightRight5.put(tmp, scaledBitmapRight);
      }       
    }
    else if(line==6)
    {    
      if (Init.heightRight6.get(tmp) != null) 
        scaledBitmapRight = Init.heightRight6.get(tmp);      
      else
      {
        scaledBitmapRight = Bitmap.createScaledBitmap(bitmapRight, dstWidth, height, true);
        Init.heightRight6.put(tmp, scaledBitmapRight);
      }        
    }
    else
    {
      if (Init.heightRight1.get(tmp) != null) 
        scaledBitmapRight = Init.heightRight1.get(tmp);      
      else
      {
        scaledBitmapRight = Bitmap.createScaledBitmap(bitmapRight, dstWidth, height, true);
        Init.heightRight1.put(tmp, scaledBitmapRight);
      }
    }
    String[] rightStr = new String[1];
    rightStr[0]=" ";
    if(Init.overlayRight.get(tmp)!=null)
      overlayRight=Init.overlayRight.get(tmp);
    else
    {
      overlayRight = ImageUtil.overlay(ctx, scaledBitmapRight, null, -1, 360, rightStr);
      Init.overlayRight.put(tmp, overlayRight);
    }
    dRight = new BitmapDrawable(overlayRight);
    dRight.setBounds(0, 0, dRight.getIntrinsicWidth(), dRight.getIntrinsicHeight());
    ImageSpan imgSpanRight = new ImageSpan(dRight, ImageSpan.ALIGN_BASELINE);    
    ssRight.setSpan(imgSpanRight, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    return ssRight;
  } 
  
  // Builds an invisible spacer: the blank drawable scaled to 55 plus left px wide and 1 px tall,
  // shown as an ImageSpan over one space. Example: left 2 gives 57 px.
  static SpannableString getTimestampSpannableStr(Context ctx, int left)
  {
    SpannableString ss = new SpannableString(" ");
    String[] timestampStr = new String[1];
    timestampStr[0]=" ";
    blankHeightBitmap=ImageManager.getBitmap("blank", R.drawable.blank);
    blankHeightBitmap = Bitmap.createScaledBitmap(blankHeightBitmap, 55+left, 1, true);  
    overlay = ImageUtil.overlay(ctx, blankHeightBitmap, null, 0, 0, timestampStr);
    spanDrawable = new BitmapDrawable(overlay);
    spanDrawable.setBounds(0, 0, spanDrawable.getIntrinsicWidth(), spanDrawable.getIntrinsicHeight());
    ImageSpan imgSpan = new ImageSpan(spanDrawable, ImageSpan.ALIGN_BASELINE);    
    ss.setSpan(imgSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    return ss;
  }  
  
  // Builds the face column as an ImageSpan over one space: a 53 px wide blank of the given height
  // with the face drawn 5 px in, cached in Init.overlayUserface under name and height.
  // Init.heightUserface remembers the last face per name; when a different bitmap arrives the
  // cached overlay for this height is dropped so it is rebuilt, while a null bitmap keeps the
  // remembered face.
  static SpannableString getUserfaceSpannableStr(Context ctx, Bitmap userfaceBitmap, int height, String username)
  { 
    SpannableString ssUserface = new SpannableString(" ");    
    scaledBitmapUserface=null;
    if(Init.heightUserface.get(username)!=null)
    {
      if(!Init.heightUserface.get(username).equals(userfaceBitmap))
      {
        Init.overlayUserface.put(username+"_"+height, null);
        scaledBitmapUserface = userfaceBitmap;  
        if (scaledBitmapUserface != null)         
          Init.heightUserface.put(username, scaledBitmapUserface);         
        else
          scaledBitmapUserface = Init.heightUserface.get(username);           
      }
      else           
        scaledBitmapUserface = Init.heightUserface.get(username);      
    }
    else
    {
      scaledBitmapUserface = userfaceBitmap;  
      Init.heightUserface.put(username, scaledBitmapUserface);    
    }   
    String[] userfaceStr = new String[1];
    userfaceStr[0]=" ";
    overlayUserface=null;
    if(Init.overlayUserface.get(username+"_"+height)!=null)
      overlayUserface=Init.overlayUserface.get(username+"_"+height);
    else
    {
      blankHeightBitmap=ImageManager.getBitmap("blank", R.drawable.blank);
      blankHeightBitmap = Bitmap.createScaledBitmap(blankHeightBitmap, 53, height, true);      
      overlayUserface = ImageUtil.overlay(ctx, blankHeightBitmap, scaledBitmapUserface, 5, 0, userfaceStr);
      Init.overlayUserface.put(username+"_"+height, overlayUserface);
    }
    dUserface = new BitmapDrawable(overlayUserface);
    dUserface.setBounds(0, 0, dUserface.getIntrinsicWidth(), dUserface.getIntrinsicHeight());
    ImageSpan imgSpanUserface = new ImageSpan(dUserface, ImageSpan.ALIGN_BASELINE);    
    ssUserface.setSpan(imgSpanUserface, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    return ssUserface;
  } 
 
  // Cuts s into chunks of partLength, the last one possibly shorter; the callers use only the
  // count. Example: 17 characters with 15 give 2 parts of 15 and 2; an empty string gives 0 parts.
  static String[] splitInParts(String s, int partLength)
  {
    int len = s.length();
    int nparts = (len + partLength - 1) / partLength;
    String parts[] = new String[nparts];
    int offset = 0;
    for (int i = 0; i < nparts; i++) 
    {
        parts[i] = s.substring(offset, Math.min(offset + partLength, len));
        offset += partLength;
    }
    return parts;
  }  
  
  // Stores one message row in a transaction when the helper and every argument are present. The
  // count broadcast goes out from finally, even when the insert fails, and makes an open chat
  // reload noOfRecords.
  public static void insertMessageHistory(String username, String fusername, String message, String timestamp) 
  {
    if(Init.myDbHelper!=null && username!=null && fusername!=null && message!=null && timestamp!=null)
    {
      SQLiteDatabase sqlLiteDatabase = Init.myDbHelper.getReadableDatabase();    
      if (sqlLiteDatabase != null)       
      {
        try
        {
          sqlLiteDatabase.beginTransaction();                        
          sqlLiteDatabase.execSQL("INSERT INTO message_history (username, fusername, msgcontent, timestamp) VALUES(?,?,?,?)", new Object[] { username, fusername, message, timestamp });                  
          sqlLiteDatabase.setTransactionSuccessful();          
        }
        catch (Exception e) 
        {
          Log.d(TAG, "Messaging | Exception: " + e);
        } 
        finally
        {          
          sqlLiteDatabase.endTransaction(); 
          Intent i = new Intent("Messaging No Of Records");                  
          i.putExtra("", "");      
          Init.instance.sendBroadcast(i); 
        }          
      }
    }
  }    
  
  // Renders one message the way restoreMessageHistory renders a row and appends it to the history
  // view, then scrolls to the end with the optional alert, vibration and sound index. The build
  // runs in a runnable posted from onPostExecute; a null msgaddtime gives an empty timestamp. The
  // bubble width limit is the display width from ctx, while maxWidth reaches getCenterSpannableStr
  // as currMaxWidth.
  public static void appendToMessageHistory(final Context ctx, final String username, final String fusername, final String message, final int maxWidth, final String msgaddtime, final boolean alert, final boolean vibrate, final int sndIdx, final boolean blankBackground)
  {    
    Init.threadPool.submit(new Runnable()
    {
      public void run() 
      {
        AsyncTask<Integer, Void, Boolean> task = new AsyncTask<Integer, Void, Boolean>()
        {
          protected Boolean doInBackground(Integer... params) 
          {
            return true;
          }
  
          protected void onPostExecute(Boolean result) 
          {
            Init.handler.post(new Runnable()
            {
              public void run() 
              {
                collectedMessageHistoryText=new TeltevikTextView(ctx);
                Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();                
                boolean receive=true;        
                CharSequence timestampTxt;        
                // A message whose sender is the signed-in user is drawn as sent.
                if(username.equals(IMService.username))
                {
                  receive=false;
                }  
                String msgaddtime_str = "";
                if(msgaddtime!=null)
                  msgaddtime_str = msgaddtime;
                if(receive)
                {
                  timestampTxt=getTimestampSpannableStr(ctx, 2);
                  collectedMessageHistoryText.append(timestampTxt);
                }
                String tmpStr = msgaddtime_str+" ";
                // The timestamp range starts at the current end of the collected text.
                int start=0;
                if(collectedMessageHistoryText.getText().length()>0)
                  start=collectedMessageHistoryText.getText().length();
                int end = start + tmpStr.length();            
                collectedMessageHistoryText.append(tmpStr);
                if(!receive)
                {
                  timestampTxt=getTimestampSpannableStr(ctx, 0);
                  collectedMessageHistoryText.append(timestampTxt);
                }
                collectedMessageHistoryText.append("\n");
                Spannable spannableText = collectedMessageHistoryText.getText();
                BackgroundColorSpan fcs = new BackgroundColorSpan(Color.TRANSPARENT);              
                spannableText.setSpan(fcs, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);            
                if(!receive)
                  spannableText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableText.setSpan(new TextAppearanceSpan(ctx, android.R.style.TextAppearance_Small), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
                spannableText.setSpan(new StyleSpan(Typeface.create("sans-serif-light", Typeface.NORMAL).getStyle()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableText.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);                
                SpannableString s=new SpannableString(message);
                String decodeStr = Teltevik.getOriginalString(Init.instance, s);                  
                StringTokenizer st = new StringTokenizer(decodeStr);                                
                StringBuilder tokenTillCurrent = new StringBuilder();
                while (st.hasMoreTokens()) 
                {
                  String token;
                  try
                  {
                    token = st.nextToken(specialChar);
                  }
                  catch (NoSuchElementException e)
                  {
                    break;
                  }
                  tokenTillCurrent.append(token);
                }
                int line = splitInParts(tokenTillCurrent.toString(),15).length;
                start=0;    
                if(collectedMessageHistoryText.getText().length()>0)
                  start=collectedMessageHistoryText.getText().length();                      
                int left=6;
                String sender = friend.fusername;
                String gender = friend.fusergender;
                if(!receive)
                {                                                       
                  left=0;
                  sender=IMService.username;
                  if(IMService.sex!=null)
                    gender=IMService.sex;
                }
                getUserfaceDrawableId(ctx, gender, sender, receive);
                CharSequence t2;
                if(!blankBackground)
                {
                  centerDrawable = ctx.getResources().getDrawable(getCenterDrawableId(ctx, line, receive));              
                  t2 = getCenterSpannableStr(ctx, centerDrawable, bubbleChatMiddleBitmap, st, decodeStr, display.getWidth(), maxWidth, line, left);            
                }
                else
                  t2 = getCenterSpannableStr(ctx, blankDrawable, blankBg, st, decodeStr, display.getWidth(), maxWidth, line, left);            
                CharSequence t0 = getUserfaceSpannableStr(ctx, userfaceBitmap, scaledBitmapMiddle.getHeight(), username);
                leftDrawable = ctx.getResources().getDrawable(getLeftDrawableId(ctx, line, receive, username));
                rightDrawable = ctx.getResources().getDrawable(getRightDrawableId(ctx, line, receive, username));
                bcLeftBitmap=bubbleChatLeftBitmap;
                bcRightBitmap=bubbleChatRightBitmap;
                if(receive)
                {
                  collectedMessageHistoryText.append(t0);
                  bcLeftBitmap=bubbleChatRightBitmap;
                  bcRightBitmap=bubbleChatLeftBitmap;
                }
                CharSequence t1b;
                if(!blankBackground)
                  t1b = getLeftSpannableStr(ctx, leftDrawable, bcLeftBitmap, 1, line, username);
                else
                  t1b = "\t";                
                collectedMessageHistoryText.append(t1b);
                collectedMessageHistoryText.append(t2);
                CharSequence t3;
                if(!blankBackground)            
                  t3 = getRightSpannableStr(ctx, rightDrawable, bcRightBitmap, 1, line, username);
                else
                  t3 = "\t";
                collectedMessageHistoryText.append(t3);
                if(!receive)
                  collectedMessageHistoryText.append(t0);
                // A received message gets one extra newline; a sent one instead gets opposite
                // alignment over caps, bubble and face.
                if(!username.equals(IMService.username))
                {            
                  collectedMessageHistoryText.append("\n");
                }
                else
                {  
                  int end0 = (start) + t1b.length()+t2.length()+t3.length()+t0.length();
                  spannableText = collectedMessageHistoryText.getText();  
                  spannableText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), start, end0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);                    
                } 
                collectedMessageHistoryText.append("\n\n");
                // Appends to whatever the view already holds, whereas a page load replaces it.
                messageHistoryText.append(collectedMessageHistoryText.getEditableText());
                scrollToBottom(ctx, alert, vibrate, sndIdx, true); 
              }
            });             
          }
        };
        task.executeOnExecutor(Executors.newCachedThreadPool());
      }
    });
  }  
  
  // Scrolls the history text 500 ms after posting, to lastIdx plus the absolute keyboard height
  // when addKeyboardHeight is true. Example: lastIdx 900 and heightDiff 380 give 1280. With alert
  // it plays sound sndIdx, vibrating first when vibrate is also true; exceptions are dropped.
  static void scrollToBottom(Context ctx, final boolean alert, final boolean vibrate, final int sndIdx, final boolean addKeyboardHeight) 
  {     
    messageHistoryScrollView.postDelayed(new Runnable()
    {
      @Override
      public void run() 
      {
        try
        {                        
          int height;
          Log.d(TAG, "scroll to bottom index = "+lastIdx+" | heightDiff = "+heightDiff);          
          if(addKeyboardHeight)
            height = lastIdx+Math.abs(heightDiff);
          else
            height = lastIdx;          
          messageHistoryText.scrollTo(0, height);
          if(alert)
          {
            if(vibrate)
              Init.vibrateHelperSE.exe(new Init.VibrateHelperSerialExecutor.Params(-1, "vibrate"));
            Init.soundHelperSE.exe(new Init.SoundHelperSerialExecutor.Params(sndIdx, "playSound",false, false));
          }
        }
        catch(Exception e){}      
      }
    }, 500);
  }
  
  // Items are added in a fixed order because onPrepareOptionsMenu addresses them by index.
  public boolean onCreateOptionsMenu(Menu menu) 
  {
    boolean result = super.onCreateOptionsMenu(menu);
    menu.add(Menu.NONE, EMOTICONS_ID, Menu.NONE, R.string.emoticons).setIcon(R.drawable.ic_menu_emoticons);
    menu.add(Menu.NONE, SEND_FLASH_ID, Menu.NONE + 1, R.string.send_flash).setIcon(R.drawable.ic_menu_flash);
    menu.add(Menu.NONE, SEND_PHOTO_WINDOW_ID, Menu.NONE + 2, R.string.share_photo).setIcon(R.drawable.ic_menu_gallery);
    menu.add(Menu.NONE, EMOJI, Menu.NONE + 3, R.string.emoji).setIcon(R.drawable.emoji);
    menu.add(Menu.NONE, CLOSE_WINDOW_ID, Menu.NONE + 4, R.string.close).setIcon(R.drawable.ic_menu_lock_power_off);
    return result;
  } 
  
  public boolean onPrepareOptionsMenu(Menu menu)
  {    
    // Flash and photo sharing are disabled when the chat is with admin.
    if(friend.fusername!=null && friend.fusername.equals("admin"))
    {
      menu.getItem(1).setEnabled(false);
      menu.getItem(2).setEnabled(false);
    }
    else
    {
      menu.getItem(1).setEnabled(true);
      menu.getItem(2).setEnabled(true);
    }
    if(emojiShowOnce)
      menu.getItem(3).setVisible(true);
    else
      menu.getItem(3).setVisible(false);
    return true;
  }
  
  // Shows or hides the emoticon strip. When it is showing and show is false, it hides it after one
  // second. Otherwise it sets up the strip with the shared adapter, margins and listeners, and
  // shows it one second later under the loading overlay, then sets emoRunned and emoticonShown.
  public void showEmoticon(final boolean show)
  {
    if(Init.addImgAdp == null)
      Init.addImgAdp = new AddImgAdp(this);
    Init.handler.post(new Runnable()
    {
      @Override
      public void run() 
      {                                          
        // gallery is looked up once and kept; onSensorChanged flings it.
        if(gallery==null)
          gallery = ((Gallery) findViewById(R.id.gallery));
        if(emoRunned && !show && gallery!=null && emoticonShown)
        {
          Init.handler.postDelayed(new Runnable()
          {
            @Override
            public void run()
            {                                           
              if(gallery!=null && gallery.getVisibility() == View.VISIBLE)
              {
                gallery.setVisibility(View.GONE); 
                emoticonShown = false;
              } 
            }
          }, 1000);          
        }
        else
        {
          if(gallery!=null)
          {
            startAnimate(Init.instance);  
            gallery.setAdapter(Init.addImgAdp);
            // mlp must be set before setMargins, which does nothing while it is null.
            mlp=(ViewGroup.MarginLayoutParams) gallery.getLayoutParams();
            setMargins();           
            gallery.setOnTouchListener(new OnTouchListener()
            {
              public boolean onTouch(View arg0, MotionEvent arg1)
              {
                // Touching the strip stops tilt scrolling until the activity next resumes.
                unregisterSensor();
                return false;
              }
            });
            gallery.setOnItemClickListener(new OnItemClickListener()
            {
              public void onItemClick(AdapterView parent, View v, int position, long id)
              {                         
                unregisterSensor();
                String iconStr;
                // A code that already contains a non-alphanumeric character is inserted as it is;
                // a plain word is wrapped in the marker on both sides so the tokenizers here and
                // in the renderers split it out.
                boolean hasSpecialChar=REGEX_PATTERN.matcher(Init.smiley.Imgstr[position]).find();
                if(hasSpecialChar)
                  iconStr = Init.smiley.Imgstr[position];
                else
                  iconStr=specialChar+Init.smiley.Imgstr[position]+specialChar;
                // For any non-empty code the loop runs once: the first nextToken(specialChar)
                // returns everything between markers, after which no token remains. A known code
                // is appended with its image span over the whole string, an unknown one as plain
                // text.
                StringTokenizer st = new StringTokenizer(iconStr);                                      
                while (st.hasMoreTokens()) 
                {                 
                  String token = st.nextToken(specialChar);
                  SpannableString ss = new SpannableString(iconStr);         
                  if (Init.smileys.containsKey(token)) 
                  { 
                    // The image view serves only to turn the resource id into a drawable for the
                    // span.
                    messageHistoryImageView.setImageResource(Integer.valueOf(Init.smileys.get(token).toString()));           
                    spanDrawable = messageHistoryImageView.getDrawable();                     
                    spanDrawable.setBounds(0, 0, spanDrawable.getIntrinsicWidth(), spanDrawable.getIntrinsicHeight());                         
                    ImageSpan span = new ImageSpan(spanDrawable, ImageSpan.ALIGN_BASELINE);                                             
                    ss.setSpan(span, 0, iconStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);                 
                  }                             
                  messageText.append(ss); 
                }                       
                gallery.setVisibility(View.GONE); 
              }
            });            
            Init.handler.postDelayed(new Runnable()
            {
              public void run()
              {
                gallery.setVisibility(View.VISIBLE);
                emoRunned=true;       
                emoticonShown = true;
                stopAnimate();
              }
            }, 1000);            
          }
        }
      }
    });
  } 
  
  // Handles the menu: emoticons open the strip, flash sends a flash to anyone but admin, photo
  // opens PhotoSharing for this friend, emoji clicks the emoticon button after 500 ms, and close
  // leaves through backClose.
  public boolean onMenuItemSelected(int featureId, MenuItem item) 
  {    
    boolean handled = true;
    switch (item.getItemId()) 
    {
      case EMOTICONS_ID:
        Init.handler.post(new Runnable() 
        {
            @Override
            public void run() 
            {  
              Messaging.this.runOnUiThread(new Runnable()
              {
                public void run() 
                {                      
                  showEmoticon(true);
                }
              });                           
            }          
        });           
        break;    
      case SEND_FLASH_ID:      
      {
        if(friend.fusername!=null && !friend.fusername.equals("admin"))
        {
          Init.handler.post(new Runnable() 
          {
              @Override
              public void run() 
              {  
                Messaging.this.runOnUiThread(new Runnable()
                {
                  public void run() 
                  {  
                    rand=String.valueOf((new Double(Math.random() * 100000)).intValue()); 
                    if(!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE))
                    {
                      Init.handler.post(new Runnable()
                      {
                        public void run() 
                        {
                          LayoutInflater inflater = getLayoutInflater();
                          View layout = inflater.inflate(MultiPurposeTab.toastId,
                             (ViewGroup) findViewById(R.id.toast_layout_root));
                          ImageView image = (ImageView) layout.findViewById(R.id.image);
                          image.setImageResource(R.drawable.info);
                          TextView toastTxt = (TextView) layout.findViewById(R.id.text);
                          toastTxt.setText(getString(R.string.no_active_network));
                          Toast toast = new Toast(Init.instance);
                          toast.setGravity(Gravity.CENTER, 0, 0);
                          toast.setView(layout);
                          toast.setDuration(Toast.LENGTH_SHORT);
                          toast.show();
                        }
                      });                      
                    }
                    else if(Init.imService!=null && friend.fusername!=null)
                    {
                      try 
                      {
                        // A flash is sent as the text FLASH with the flash flag set and isTeltevik
                        // false.
                        boolean result = Init.imService.sendMessage(IMService.username, friend.fusername,URLEncoder.encode("FLASH", charSet), true, rand, false);
                        if(!result)
                        {
                          Init.handler.post(new Runnable()
                          {
                            public void run() 
                            {
                              showDialog(FLASH_CANNOT_BE_SENT);
                            }
                          });
                        }
                        else
                        {
                          // The local copy is appended only when Init.vibrator exists; it alerts,
                          // vibrates and plays sound index 2.
                          if (Init.vibrator != null)
                          {
                            Init.handler.post(new Runnable()
                            {
                              public void run() 
                              {                                    
                                Init.sound2 = false;
                                Display display = getWindowManager().getDefaultDisplay();       
                                appendToMessageHistory(Init.instance, IMService.username, friend.fusername, "FLASH", display.getWidth(), null, true, true, 2, false);      
                              }
                            });                                                                              
                          }               
                        }
                      }
                      catch (Exception e) 
                      {
                        Log.d(TAG, "Messaging | Exception: " + e);
                      }                                          
                    }
                  }
                });
              }          
          });          
        }
        break;
      }
      case SEND_PHOTO_WINDOW_ID:
      {
        if(friend!=null && friend.fusername!=null)
        {
          Intent i = new Intent(this, PhotoSharing.class);
          i.putExtra("fusername", friend.fusername);          
          startActivity(i);
        }
        break;
      }      
      case EMOJI:
      {
        Init.handler.postDelayed(new Runnable() 
        {
          @Override
          public void run() 
          {
            emoticons_button.performClick();
          }
        }, 500);        
        break;
      }
      case CLOSE_WINDOW_ID:   
        // With back false, an empty input closes through finish rather than onBackPressed.
        backClose(false);
        break;      
      default:
        handled = super.onMenuItemSelected(featureId, item);
    }
    return handled;
  }
  
  // Leaves the chat. With unsent text it asks first: yes always calls onBackPressed, no only
  // closes the dialog. With an empty input, back selects onBackPressed or finish. In both leaving
  // paths the multi-purpose tab intent is then sent if the friend list was loaded, and its
  // cancellation is ignored.
  @SuppressLint("NewApi")
  private void backClose(boolean back)
  {    
    if(messageText!=null && messageText.length()>0)
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(Messaging.this, R.style.Theme_Sherlock_Dialog)
        .setMessage(getString(R.string.unsent_msg))
        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
              try
              {
                onBackPressed();
              }
              finally
              {
                if(Init.showFriendListLoaded)
                  try 
                  {
                    Init.multiPurposeTabPendingIntent.send();
                  } 
                  catch (PendingIntent.CanceledException e) {}
              }
            }
        })
        .setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {                                
              dialog.cancel();
            }
        });
      final AlertDialog alert = builder.create();
      alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);      
      alert.show();
      if (!MultiPurposeTab.tabletSize)
      {
        TextView textView = (TextView) alert.findViewById(android.R.id.message);
        if(textView!=null)
          textView.setMaxWidth(250);
      }    
      Button b =alert.getButton(DialogInterface.BUTTON_POSITIVE);
      if(b!=null)      
      {
        b.setTextColor(Color.WHITE);
        b.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.NORMAL));
        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
      }
      b =alert.getButton(DialogInterface.BUTTON_NEGATIVE);
      if(b!=null)      
      {
        b.setTextColor(Color.WHITE);
        b.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.NORMAL));
        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
      }
    }
    else
    {
      try
      {
        if(back)
          onBackPressed();
        else
          finish();      
      }
      catch(Exception e) {}
      finally
      {
        if(Init.showFriendListLoaded)
          try 
          {
            Init.multiPurposeTabPendingIntent.send();
          } 
          catch (PendingIntent.CanceledException e) {}
      }
    }
  }
  
  // Adds one fixed string entry before calling super; nothing in this class reads it back.
  @Override
  protected void onSaveInstanceState(Bundle outState) 
  {
    outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
        "WORKAROUND_FOR_BUG_19917_VALUE");
    super.onSaveInstanceState(outState);
  }  
  
  // Rebinds the strip to a new AddImgAdp and sets a negative left margin of the display width less
  // 35. Example: a display 720 px wide gives -685. Does nothing until showEmoticon has set mlp.
  public void setMargins() 
  {
    if (mlp != null) 
    {
      gallery=(Gallery)findViewById(R.id.gallery); 
      gallery.setAdapter(new AddImgAdp(this));
      mlp=(ViewGroup.MarginLayoutParams) gallery.getLayoutParams();
      Display display = getWindowManager().getDefaultDisplay();
      int width=-(display.getWidth()-35);
      mlp.setMargins(width, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
    }
  }  
  
  // Empties the bubble, cap, face, overlay and middle caches in Init and drops the static scratch
  // bitmaps and drawables. Only the large face bitmap is recycled; the rest are released by
  // dropping references, and the next render decodes and scales everything again.
  private void cleanUp()
  {    
    if(Init.bubbleChatLeftBitmap1!=null)
      Init.bubbleChatLeftBitmap1.clear();
    if(Init.bubbleChatLeftBitmap2!=null)
      Init.bubbleChatLeftBitmap2.clear();
    if(Init.bubbleChatLeftBitmap3!=null)
      Init.bubbleChatLeftBitmap3.clear();
    if(Init.bubbleChatLeftBitmap4!=null)
      Init.bubbleChatLeftBitmap4.clear();
    if(Init.bubbleChatLeftBitmap5!=null)
      Init.bubbleChatLeftBitmap5.clear();
    if(Init.bubbleChatLeftBitmap6!=null)
      Init.bubbleChatLeftBitmap6.clear();
    if(Init.bubbleChatRightBitmap1!=null)
      Init.bubbleChatRightBitmap1.clear();
    if(Init.bubbleChatRightBitmap2!=null)
      Init.bubbleChatRightBitmap2.clear();
    if(Init.bubbleChatRightBitmap3!=null)
      Init.bubbleChatRightBitmap3.clear();
    if(Init.bubbleChatRightBitmap4!=null)
      Init.bubbleChatRightBitmap4.clear();
    if(Init.bubbleChatRightBitmap5!=null)
      Init.bubbleChatRightBitmap5.clear();
    if(Init.bubbleChatRightBitmap6!=null)
      Init.bubbleChatRightBitmap6.clear();
    if(Init.heightLeft1!=null)
      Init.heightLeft1.clear();
    if(Init.heightLeft2!=null)
      Init.heightLeft2.clear();
    if(Init.heightLeft3!=null)
      Init.heightLeft3.clear();
    if(Init.heightLeft4!=null)
      Init.heightLeft4.clear();
    if(Init.heightLeft5!=null)
      Init.heightLeft5.clear();
    if(Init.heightLeft6!=null)
      Init.heightLeft6.clear();
    if(Init.heightRight1!=null)
      Init.heightRight1.clear();
    if(Init.heightRight2!=null)
      Init.heightRight2.clear();
    if(Init.heightRight3!=null)
      Init.heightRight3.clear();
    if(Init.heightRight4!=null)
      Init.heightRight4.clear();
    if(Init.heightRight5!=null)
      Init.heightRight5.clear();
    if(Init.heightRight6!=null)
      Init.heightRight6.clear();
    if(Init.heightUserface!=null)
      Init.heightUserface.clear();    
    if(Init.overlayLeft!=null)
      Init.overlayLeft.clear();    
    if(Init.overlayRight!=null)
      Init.overlayRight.clear();    
    if(Init.overlayUserface!=null)
      Init.overlayUserface.clear();
    if(Init.scaledBitmapMiddle1!=null)
      Init.scaledBitmapMiddle1.clear();
    if(Init.scaledBitmapMiddle2!=null)
      Init.scaledBitmapMiddle2.clear();
    if(Init.scaledBitmapMiddle3!=null)
      Init.scaledBitmapMiddle3.clear();
    if(Init.scaledBitmapMiddle4!=null)
      Init.scaledBitmapMiddle4.clear();
    if(Init.scaledBitmapMiddle5!=null)
      Init.scaledBitmapMiddle5.clear();
    if(Init.scaledBitmapMiddle6!=null)
      Init.scaledBitmapMiddle6.clear();
    if(Init.mStrBitmaps!=null)
      Init.mStrBitmaps.clear();
    if(titleUserfaceBitmap!=null)    
      titleUserfaceBitmap=null;                                   
    if(bitmap!=null)
    {
      if(!bitmap.isRecycled())
        bitmap.recycle();
      bitmap=null;
    }
    if(scaledBitmapLeft!=null)
      scaledBitmapLeft=null;
    if(scaledBitmapRight!=null)
      scaledBitmapRight=null;
    if(scaledBitmapMiddle!=null)
      scaledBitmapMiddle=null;
    if(scaledBitmapUserface!=null)
      scaledBitmapUserface=null;
    if(bubbleChatMiddleBitmap!=null)
      bubbleChatMiddleBitmap=null;
    if(bubbleChatLeftBitmap!=null)
      bubbleChatLeftBitmap=null;
    if(bubbleChatRightBitmap!=null)
      bubbleChatRightBitmap=null;
    if(userfaceBitmap!=null)
      userfaceBitmap=null;
    if(overlay!=null)
      overlay=null;
    if(overlayLeft!=null)
      overlayLeft=null;
    if(overlayRight!=null)
      overlayRight=null;
    if(overlayUserface!=null)
      overlayUserface=null;
    if(bcLeftBitmap!=null)
      bcLeftBitmap=null;
    if(bcRightBitmap!=null)
      bcRightBitmap=null;
    if(blankHeightBitmap!=null)
      blankHeightBitmap=null;  
    if(leftDrawable!=null)
      leftDrawable=null;      
    if(centerDrawable!=null)
      centerDrawable=null;
    if(rightDrawable!=null)
      rightDrawable=null;
    if(dRight!=null)
      dRight=null;    
    if(dLeft!=null)
      dLeft=null;
    if(spanDrawable!=null)
      spanDrawable=null;
    if(dUserface!=null)
      dUserface=null;            
    if(imageViewReference!=null)
      imageViewReference.clear();
    if(bm!=null)
      bm=null;
  }  
  
  // Back is swallowed while the loading overlay is visible. Otherwise, with the strip showing, it
  // hides it, stops tilt input and returns false; with the strip hidden it calls backClose(false).
  // Other keys go to super.
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) 
  {
    boolean handled = true;    
    if (keyCode == KeyEvent.KEYCODE_BACK) 
    {      
      if(relativeLayout0==null || relativeLayout0!=null && relativeLayout0.getVisibility()!=View.VISIBLE)
      {        
        end=true;    
        if(gallery!=null && gallery.getVisibility() == View.VISIBLE)
          end=false;    
        if(gallery!=null && gallery.getVisibility() == View.VISIBLE)
        {
          unregisterSensor();
          gallery.setVisibility(View.GONE);
          emoticonShown = false;
        }              
        if(end)
          backClose(false);        
        else
          handled = false;
      }      
    }
    else
      handled = super.onKeyDown(keyCode, event);
    return(handled);
  }  
  
  @Override
  public void onStart() 
  {
      super.onStart();
      // Starts analytics tracking for this activity.
      EasyTracker.getInstance().activityStart(this); 
      EasyTracker.getInstance().setContext(this);
  }
  
  // After 100 ms clears the active friend and stops analytics for this activity, ignoring errors.
  @Override
  protected void onStop() 
  {
    super.onStop(); 
    Init.handler.postDelayed(new Runnable()
    {
      public void run() 
      {
        Messaging.this.runOnUiThread(new Runnable()
        {  
          public void run() 
          {
            try
            { 
              FriendController.setActiveFriend(null);        
              EasyTracker.getInstance().activityStop(Messaging.this);       
            }
            catch(Exception e){}
          }
        });
      }
    }, 100);      
  }
  
  // Unregisters the receiver at once; 100 ms later, on a pool thread, it destroys the ad view on
  // the UI thread, stops sensors, unbinds drawables and references of the content and named views,
  // clears the active friend, empties the caches with cleanUp and has ImageManager recycle the
  // chat bitmaps. Errors are dropped.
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
      catch (Exception e) {}
      finally
      {
        receiverRegistered = false;
      }
    }
    // The rest of the teardown runs 100 ms later on a pool thread.
    Init.handler.postDelayed(new Runnable()
    {
      public void run() 
      {
        Init.threadPool.submit(new Runnable()
        {
          public void run() 
          {
            try
            {                                
              if(!Init.noAds && adView!=null)
              {
                try
                {
                  final AdView destroyedAdView = adView;
                  runOnUiThread(new Runnable()
                  {
                    public void run()
                    {
                      destroyedAdView.destroy();
                    }
                  });
                  adRequest=null;
                }
                catch(Exception e) {}
              }                                  
              adRequest =  null;
              unregisterSensor();
              if(!Init.noAds)
                ViewUtil.unbindDrawables(adView, true);
              ViewUtil.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content), true);
              if(!Init.noAds)
                ViewUtil.unbindReferences(adView);
              adView=null;
              ViewUtil.unbindReferences(getWindow().getDecorView().findViewById(android.R.id.content));                          
              if(imageViewReference!=null && imageViewReference.get()!=null)
                ViewUtil.unbindReferences(imageViewReference.get());                          
              if(messageText!=null)
                ViewUtil.unbindReferences(messageText);
              if(messageHistoryText!=null)
                ViewUtil.unbindReferences(messageHistoryText);
              if(messageHistoryScrollView!=null)
                ViewUtil.unbindReferences(messageHistoryScrollView);                
              if(isTypingTextView!=null)
                ViewUtil.unbindReferences(isTypingTextView);  
              if(relativeLayout0!=null)
                ViewUtil.unbindReferences(relativeLayout0);  
              if(linearLayout0!=null)
                ViewUtil.unbindReferences(linearLayout0);
              if(fuserfaceIconImageView!=null)
                ViewUtil.unbindReferences(fuserfaceIconImageView);                   
              if(onlinestatusImageView!=null)
                ViewUtil.unbindReferences(onlinestatusImageView);
              if(messageHistoryImageView!=null)
                ViewUtil.unbindReferences(messageHistoryImageView);                   
              if(msgBg!=null)
                ViewUtil.unbindReferences(msgBg);                 
              if(reload!=null)
                ViewUtil.unbindReferences(reload);                 
              if(fuserfaceIconImageView!=null)
                ViewUtil.stripImageView(fuserfaceIconImageView, false);              
              if(fuserfaceIconImageView!=null)
                ViewUtil.stripImageView(onlinestatusImageView, false);             
              if(messageHistoryImageView!=null)
                ViewUtil.stripImageView(messageHistoryImageView, false);              
              if(msgBg!=null)
                ViewUtil.stripImageView(msgBg, false);
              if(imageViewReference!=null && imageViewReference.get()!=null)
                ViewUtil.stripImageView(imageViewReference.get(), true);              
              FriendController.setActiveFriend(null);
              cleanUp();              
              ImageManager.recycleMessagingBitmap();    
            }
            catch(Exception e) {}
          }
        });
      }
    }, 100);      
  }
  
  // 100 ms after pausing, a background task stops the sensors, hides the typing line on the UI
  // thread and sets Init.onPaused.
  @Override
  protected void onPause() 
  { 
    super.onPause();
    Init.handler.postDelayed(new Runnable()
    {
      public void run() 
      {
        Init.threadPool.submit(new Runnable()
        {
          public void run() 
          {
            AsyncTask<Integer, Void, Boolean> task = new AsyncTask<Integer, Void, Boolean>()
            {
              protected Boolean doInBackground(Integer... params)
              {
                unregisterSensor();
                Messaging.this.runOnUiThread(new Runnable()
                {
                  public void run()
                  {
                    if(isTypingTextView!=null)
                    {
                      isTypingTextView.setText("");
                      isTypingTextView.setVisibility(View.GONE);
                    }
                  }
                });
                Init.onPaused=true;                      
                return true;
              }
    
              protected void onPostExecute(Boolean result) 
              {                
              }
            };
            task.executeOnExecutor(Executors.newCachedThreadPool());
          }
        });
      }
    }, 100);     
  }
  
  // 100 ms after resuming, on the UI thread: clears Init.onPaused, registers the sensors, reloads
  // the ad, registers the receiver once, builds the chat screen the first time and schedules
  // stopAnimate after 10 seconds, so the overlay is hidden even when no page load finishes. Errors
  // are dropped.
  @Override
  protected void onResume() 
  {   
    super.onResume(); 
    Init.handler.postDelayed(new Runnable()
    {
      public void run() 
      {
        Init.threadPool.submit(new Runnable()
        {
          public void run() 
          {
            AsyncTask<Integer, Void, Boolean> task = new AsyncTask<Integer, Void, Boolean>()
            {
              protected Boolean doInBackground(Integer... params) 
              {
                Messaging.this.runOnUiThread(new Runnable()
                {
                  public void run() 
                  {               
                    try
                    {   
                      Init.onPaused=false;        
                      registerSensor(); 
                      if(!Init.noAds && adView!=null && adRequest!=null)
                      {
                        try
                        {
                          adView.loadAd(adRequest);
                        }
                        catch(Exception e) {}
                      }                      
                      if (messageReceiver != null) 
                      {
                        if (!receiverRegistered) 
                        {
                          receiverRegistered = true;
                          IntentFilter i = new IntentFilter();      
                          // Action strings must match what the senders put in their intents
                          // exactly.
                          i.addAction("Set Messaging Titlle");
                          i.addAction("Is Typing"); 
                          i.addAction("Update MsgBg");
                          i.addAction("Messaging No Of Records");
                          try
                          {
                            registerReceiver(messageReceiver, i);
                          }
                          catch(Exception e) {}
                        }
                      }
                      // showMessaging runs 10 ms later, after the receiver registration above, so
                      // the broadcasts it sends reach this activity.
                      if(!showMessaging)
                      {
                        Init.handler.postDelayed(new Runnable()
                        {
                          public void run() 
                          {
                            Messaging.this.runOnUiThread(new Runnable()
                            {
                              public void run() 
                              {                        
                                showMessaging();
                              }
                            });
                          }
                        }, 10);                        
                      }
                      // Fallback that hides the overlay 10 seconds after every resume.
                      Init.handler.postDelayed(new Runnable()
                      {
                        public void run() 
                        {
                          Messaging.this.runOnUiThread(new Runnable()
                          {
                            public void run() 
                            {                        
                              stopAnimate();     
                            }
                          });
                        }
                      }, 10000);                              
                      EasyTracker.getTracker().setStartSession(true);
                      EasyTracker.getTracker().sendEvent("app_flow", "messaging", "", null);                   
                    }
                    catch(Exception e){}
                  }
                });                           
                return true;
              }
      
              protected void onPostExecute(Boolean result) 
              {                 
              }
            }; 
            task.executeOnExecutor(Executors.newCachedThreadPool());
          }
        });
      }
    }, 100);    
  }
  
  private final TextWatcher messageEditorWatcher = new TextWatcher()
  {    
      public void beforeTextChanged(CharSequence s, int start,int count, int after) 
      {
      }
      public void onTextChanged(CharSequence s, int start,int before, int count) 
      {
        // Any non-empty text containing a non-alphanumeric character is sent immediately as an
        // Teltevik message.
        final Editable editable = messageHidden.getText();
        if(editable!=null && !editable.toString().equals(""))
        {
          boolean hasSpecialChar = REGEX_PATTERN.matcher(editable.toString()).find();
          // Text made only of ASCII letters and digits is never sent from this field.
          if(hasSpecialChar)
          {
            try
            {
              String message = "";
              Editable editableText = messageHidden.getText();
              if(editableText!=null)
                message = Teltevik.encodeMessage(editableText);
              if(message!=null && message.length()>0)
                send(message, true);
            }
            catch(Exception e) {}
          }          
        }          
      }      
      public void afterTextChanged(Editable s) 
      { 
      }      
  };  
  
  // Keeps the input at maxChar characters. currentTxt holds the text before each change; an edit
  // that passes the limit is undone with the listener removed, so setText does not re-enter it,
  // the cursor goes to the edit position and a toast reports the limit. Example: 248 characters
  // plus a pasted 5 give 253, so the 248 are restored. An edit within the limit records the time
  // and flags the user as typing.
  private final TextWatcher mTextEditorWatcher = new TextWatcher()
  {                     
      public void beforeTextChanged(CharSequence s, int start,int count, int after)
      {        
        currentTxt = s.toString();
      }

      public void onTextChanged(CharSequence s, int start,int before, int count) 
      {
        if (s.length() > maxChar) 
        {
          messageText.removeTextChangedListener(this);     
          messageText.setText(currentTxt);          
          messageText.setSelection(start);           
          messageText.addTextChangedListener(this);                 
          LayoutInflater inflater = getLayoutInflater();
          View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup) findViewById(R.id.toast_layout_root));
          ImageView image = (ImageView) layout.findViewById(R.id.image);
          image.setImageResource(R.drawable.info);
          TextView toastTxt = (TextView) layout.findViewById(R.id.text);
          toastTxt.setText(getString(R.string.email_count_reach_limit));
          Toast toast = new Toast(Init.instance);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.setView(layout);
          toast.setDuration(Toast.LENGTH_SHORT);
          toast.show();
        } 
        else 
        {
          IMService.timerLastReadTime3 = System.currentTimeMillis();
          FriendController.setUserTyping(true);
        }
      }

      public void afterTextChanged(Editable s) {
      }
  };
  
  // Sets the page size for the new orientation, reloads the last page, refocuses the input,
  // scrolls down and redoes the strip margins. Example: 30 rows in landscape load rows 23 to 30.
  @Override
  public void onConfigurationChanged(Configuration newConfig) 
  {
    super.onConfigurationChanged(newConfig);
    switch (getResources().getConfiguration().orientation) 
    {
      case Configuration.ORIENTATION_PORTRAIT:
        pageRecords = 14; 
        break;
      case Configuration.ORIENTATION_LANDSCAPE: 
        pageRecords = 7;  
        break;
      default: 
        break;
    }  
    if(friend!=null && friend.fusername!=null && friend.fusergender!=null)
      restoreMessageHistory(Init.instance, friend.fusername, friend.fusergender, false, false);
    messageText.requestFocus();
    scrollToBottom(getApplicationContext(), false, false, -1, false);
    setMargins();
  }  
  
  // Loads the chat background from the friend's face into msgBg. The weak reference is stored in
  // the activity's imageViewReference field, which onDestroy also reads.
  class BitmapWorkerTask extends AsyncTask<String, ImageView, Bitmap> 
  {    
    public BitmapWorkerTask(ImageView imageView) 
    {
      imageViewReference = new WeakReference<ImageView>(imageView);
    }

    @Override
    protected Bitmap doInBackground(String... args) 
    {
      Bitmap bitmapTemp;      
      if(friend!=null && friend.fusername!=null && friend.fuserface!=null)
      {
        Display display = getWindowManager().getDefaultDisplay();
        // The server is asked for half the screen in pixels scaled by density. Example: 720 px
        // wide at density 2 gives (int)1440.5, which is 1440, halved to 720.
        int w = (int) (display.getWidth() * Init.instance.getResources().getDisplayMetrics().density + 0.5);
        w = w / 2;
        int h = (int) (display.getHeight() * Init.instance.getResources().getDisplayMetrics().density + 0.5);
        h = h / 2;
        String url = "http://www.chat.example/uploader/image.php?width="+w+"&height="+h+"&image=/im/userface/"+friend.fusername+"/"+friend.fuserface;
        bitmapTemp = ImageManager.loadBitmap("muserfaceicon_background_"+friend.fusername, url, display.getWidth(), display.getHeight(), 0, true, true, false, false);
        // The result is stored in bm and returned; onPostExecute applies it with center crop
        // through PhotoToLoad while the view is still reachable.
        if(bitmapTemp!=null)
          bm = Bitmap.createScaledBitmap(bitmapTemp, bitmapTemp.getWidth(), bitmapTemp.getHeight(), true);
      }
      return bm;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
      if (imageViewReference != null && bitmap != null) 
      {
        final ImageView imageView = imageViewReference.get();
        if (imageView != null) 
        {           
          imageView.setScaleType(ScaleType.CENTER_CROP);           
          Init.threadPool.submit(new PhotoToLoad(bitmap, imageView));       
        }
      }
    }        
  }
  
  // Adapter for the emoticon strip: one item per Init.smiley.Imgid entry, whose position also
  // serves as item and id.
  public class AddImgAdp extends BaseAdapter        
  {
    private LayoutInflater mInflater;        

    public AddImgAdp(Context c)
    {
      mInflater = LayoutInflater.from(c);
    }

    public int getCount()
    {
      return Init.smiley.Imgid.length;
    }

    public Object getItem(int position) 
    {
      return position;
    }

    public long getItemId(int position)
    {        
      return position;
    }

    /**
     * A new view is a 32 by 32 centred ImageView on the emoticon background; the inflated layout
     * only carries the holder as its tag, and the returned view is the holder's ImageView.
     */
    public View getView(int position, View convertView, ViewGroup parent) 
    {
      ViewHolder holder;
      if (convertView == null) 
      {
        holder = new ViewHolder();                
        if(mInflater!=null)
          convertView = mInflater.inflate(R.layout.messaging_screen, null);
        if(convertView!=null)
        {
          holder.imgView = new ImageView(Init.instance);                    
          holder.imgView.setImageResource(Init.smiley.Imgid[position]);                    
          holder.imgView.setLayoutParams(new Gallery.LayoutParams(32, 32));
          holder.imgView.setScaleType(ImageView.ScaleType.CENTER);
          holder.imgView.setBackgroundResource(R.drawable.emoticon_back);                   
          convertView.setTag(holder);
        }
      } 
      else 
      {
          holder = (ViewHolder) convertView.getTag();
      }
      return holder.imgView;
    }
  }

  static class ViewHolder
  {
    ImageView imgView;        
  }
  
  // Handles the four chat broadcasts on the UI thread; an intent whose extras are null is ignored,
  // so senders in this class add an empty-key extra.
  public class MessageReceiver extends BroadcastReceiver 
  {
    public void onReceive(final Context context, final Intent intent) 
    {
      Init.threadPool.submit(new Runnable()
      {
        public void run() 
        {
          AsyncTask<Integer, Void, Boolean> task = new AsyncTask<Integer, Void, Boolean>()
          {
            protected Boolean doInBackground(Integer... params) 
            {
              Messaging.this.runOnUiThread(new Runnable()
              {
                public void run() 
                {
                  Bundle extra = intent.getExtras();
                  if (extra != null) 
                  {
                    final String action = intent.getAction();
                    if (action != null && action.equals("Set Messaging Titlle"))
                    {                                  
                      final String title = extra.getString("messagingtitle");                                
                      Init.handler.post(new Runnable()
                      {
                        public void run() 
                        {
                          Messaging.this.runOnUiThread(new Runnable()
                          {
                            public void run() 
                            {
                              if (title != null && !title.equals(""))
                              {
                                Log.d(TAG, "Messaging | setTitle[" + title + "]");
                                titleTxt.setText(title);
                              }                                    
                            }
                          });
                        }
                      });                             
                    }  
                    else if (action != null && action.equals("Is Typing") && isTypingTextView != null)
                    {
                      final String fusername = extra.getString("fusername");
                      final String typing = extra.getString("typing");
                      Init.handler.post(new Runnable()
                      {
                        public void run() 
                        {
                          Messaging.this.runOnUiThread(new Runnable()
                          {
                            public void run() 
                            {
                              // Shows "<name> is typing..." and scrolls down when typing is "true"
                              // and a name is given; anything else hides the line.
                              if (fusername != null && !fusername.equals("") && typing != null && typing.equals("true"))
                              {
                                isTypingTextView.setText(fusername + " is typing...");
                                isTypingTextView.setVisibility(View.VISIBLE);
                                scrollToBottom(getApplicationContext(), false, false, -1, true); 
                              }
                              else
                                isTypingTextView.setVisibility(View.GONE);
                            }
                          });
                        }
                      });                              
                    }
                    else if (action != null && action.equals("Update MsgBg"))
                    {
                      Init.handler.post(new Runnable()
                      {
                        public void run() 
                        {
                          Messaging.this.runOnUiThread(new Runnable()
                          {
                            public void run() 
                            {
                              // Starts a new background load into msgBg.
                              BitmapWorkerTask task = new BitmapWorkerTask(msgBg);
                              task.executeOnExecutor(Executors.newCachedThreadPool());
                            }
                          });
                        }
                      });                             
                    }
                    else if (action != null && action.equals("Messaging No Of Records"))
                    {
                      Init.handler.post(new Runnable()
                      {
                        public void run() 
                        {
                          Messaging.this.runOnUiThread(new Runnable()
                          {
                            public void run() 
                            {
                              // Reloads noOfRecords, which the paging code reads.
                              getNoOfRecords(Init.instance, friend.fusername, friend.fusergender, false, false);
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
    
            protected void onPostExecute(Boolean result) 
            {               
            }                
          };
          task.executeOnExecutor(Executors.newCachedThreadPool());
        }
      });                             
    }
  }
}
