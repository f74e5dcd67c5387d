/*
 * Keeps process-wide state in static fields and sets up shared services for the rest of the app.
 * Loading the class builds the sound pool, a one-worker thread pool and the HTTP settings, and it
 * relaxes StrictMode. The constructor publishes the instance, creates the bitmap maps and installs
 * a crash handler. onCreate starts IMService and runs showInit on a background task, which fills
 * drawable ids, the notification intent and the sound slots that playSound later reads. Sound and
 * vibration run when the helper Params objects are built, the tray notification is drawn from
 * status strings, and onTrimMemory passes low-memory signals to registered listeners.
 */
package com.talrivan;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.SpinnerAdapter;
import android.widget.TabHost;

import com.teltevik.Teltevik;
import com.darvds.ribbonmenu.RibbonMenuView;
import com.talrivan.activity.EmailDetails;
import com.talrivan.activity.EmailList;
import com.talrivan.activity.Favorites;
import com.talrivan.activity.FriendList;
import com.talrivan.activity.Login;
import com.talrivan.activity.MemberList;
import com.talrivan.activity.MultiPurposeTab;
import com.talrivan.activity.UnApprovedFriendList;
import com.talrivan.country.Country;
import com.talrivan.country.CountryParser;
import com.talrivan.country.CountrySignUpArrayAdapter;
import com.talrivan.interfaces.IAppManager;
import com.talrivan.model.FriendInfo;
import com.talrivan.model.ProfileInfo;
import com.talrivan.model.Smiley;
import com.talrivan.photoslide.PhotoSlide;
import com.talrivan.service.IMService;
import com.talrivan.service.OpJobThreadFactory;
import com.talrivan.service.UIHelper;
import com.talrivan.sip.api.ISipService;
import com.talrivan.sqlite.DatabaseHelper;
import com.talrivan.util.BitmapCache;
import com.talrivan.util.CacheUtil;
import com.talrivan.util.HttpClientUtil;
import com.talrivan.util.ImageHelper;
import com.talrivan.util.ImageManager;
import com.talrivan.util.NetworkUtil;
import com.talrivan.util.SerialExecutor;
import com.talrivan.util.SoftHashMap;
import com.paypal.android.MEP.PayPal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class Init extends Application  {
	private static final String  	 TAG = "Init";
	/**
	 * Read and written only through isSocketOn and setSocketOn; starts true.
	 */
	private static boolean socketOn = true;
	/**
	 * -1 means setConnectionType has not recorded a connection type yet.
	 */
	private static int connectionType = -1;
	/**
	 * Set while the class loads, before the initializer of no further down has run, so no still
	 * holds 0 here. If no socket can be opened, freePort becomes 0, showInit's range check rejects
	 * it and no keeps 12345. The port is also the source of the tray notification id.
	 */
	private static int freePort = findFreePort();	 
	/**
	 * Id of the last stream started by playSound; stopSound reads -1 as nothing to stop.
	 */
	private static int streamId = -1; 
	private static int dot = 200;      // Length of a Morse Code "dot" in milliseconds
	private static int short_gap = 100;   // Length of Gap Between dots/dashes
	/**
	 * Vibrator timings in milliseconds, alternating off and on from an initial wait: no wait, then
	 * three 200 ms pulses split by 100 ms gaps, 800 ms in all. vibrate passes repeat -1, so the
	 * pattern runs once.
	 */
	private static long [] pattern =
	{
	    0,  // Start immediately
	    dot, short_gap, dot, short_gap, dot, // S
	};
	private static boolean muteSoundPlayed = false ;
	/**
	 * Filled in showInit; playSound raises the music stream to this level when maxVol is set.
	 */
	private static int streamMaxVolume = 0;
	
	public static boolean httpClientInit = false;
	public static boolean proxyInit = false;
	
	public static boolean timerStarted = false;
 
	public static final int EXIT_APP_ID = Menu.FIRST+2;
	
	public static Intent multiPurposeTabIntent = null;
	public static PendingIntent multiPurposeTabPendingIntent = null;
	
	public static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	
	public static final String CURRENT_ORIENTATION = "CURRENT_ORIENTATION";
	public static final String FRIEND_LIST = "FRIEND_LIST";
	public static final String AUTHENTICATION_FAILED = "false";
	
	public static int onlinesmallDrawbleId;
	public static int awaysmallDrawableId;
	public static int busysmallDrawableId;
	public static int offlinesmallDrawableId;
	public static int offlineblocksmallDrawableId;
	public static int onlineblocksmallDrawableId;
	public static int invisiblesmallDrawableId;
	
	public static String itemTypeid;
	public static String itemPrice;
	
	public static PayPal pp ;
	
	public static Init instance = null;
	
	public static float SCROLL_THRESHOLD = 100;
	
	public static boolean regSIPRunned = false;
	
	public static SoundHelperSerialExecutor soundHelperSE = null;
	public static VibrateHelperSerialExecutor vibrateHelperSE = null;
	
	public static int timerSocketTryConnCount = 0;
	
	public static int callChooserShownCnt = 0;
	
	public static boolean SIP_REG_SUCCESS = false;
	public static int SIP_REG_TRY = 0;
	
	/**
	 * Built by extendThreads while the class loads; it stays null if that setup throws before the
	 * assignment.
	 */
	public static ThreadPoolExecutor threadPool = null;
	
	public static ISipService sipService = null;
	public static ServiceConnection sipServiceConnection = null;
	public static boolean showTrayIcon = true;
	
	public static SharedPreferences	settings;
	public static WeakHashMap<String, Integer> smileys = null;
	
	public static volatile long updFirstMsgTimerLastReadTime = 0;
	public static volatile long updNewMsgTimerLastReadTime = 0;
	 
	public static Handler handler = new Handler();
	
	public static boolean meditationReminderScheduled = false;
	public static boolean ignoreLoginMeditation = false;
	public static int restoreOriScreentimeout = -1;
	public static boolean skipRepeatSound = false;
	public static boolean minimized = false;
	public static boolean alerted = false;
	public static boolean alerted2 = false;
	public static boolean newMeditationSession = false;
	public static boolean memberlistRunned = false;
	
	public static boolean noItemChck = false ;
	
	public static boolean noAds = false ;
	
	public static boolean tempNoAds = false ;
	
	/**
	 * One or more digits. matcher(s).matches() accepts "42" but not "4a2", while find() accepts
	 * any string that contains a digit.
	 */
	public static Pattern isInteger = Pattern.compile("\\d+");
		
	public static NotificationManager mNotificationManager;
	
	public static int oneHundredTwentyEightDp = 0 ;

	public static boolean showFriendListLoaded = false;
	public static boolean showFriendListFullyLoaded = false;
	public static boolean showEmailListLoaded = false;
	
	/**
	 * Both formats get their time zones in the static block at the end of the class: formatter the
	 * device default, sdf Asia/Singapore.
	 */
	public static DateFormat formatter = new SimpleDateFormat("dd MMM HH:mm");
	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public static final int SIGN_UP_ID = Menu.FIRST;
	public static final int FORGET_PASSWORD_ID = Menu.FIRST+1;
	private boolean showInitLoaded = false;
	
	public static final int request = 1;

	/**
	 * Assigned once in the static block below. With maxStreams 1 the pool plays at most one stream
	 * at a time, and that one pool carries both the looping silence and every sound slot.
	 */
	public static final SoundPool mSoundPool;
	
	/**
	 * Maps a slot index to the id returned by SoundPool.load. initSounds creates it, so calling
	 * addSound before initSounds has run fails on a null map.
	 */
	public static HashMap<Object, Object> mSoundPoolMap;
	public static AudioManager mAudioManager ;
	public static Vibrator vibrator ;
	
	public static HashMap<Integer, Integer> meditationBg;
	
	public static FriendList.FriendListAdapter friendAdapter;
	   
	public static CountryParser countryParser;
	
	public static InputStream inputStream;
	
	public static CountrySignUpArrayAdapter countryArrayAdapter;
	
	public static CountrySignUpArrayAdapter countrySignUpArrayAdapter;
	 
	public static PhotoSlide.ImageAdapter coverImageAdapter;
	 
	public static UnApprovedFriendList.UnApprovedFriendListAdapter unApprovedFriendListAdapter;
	
	public static SpinnerAdapter addImgAdp;
	 
	public static EmailList.EmailListAdapter emailAdapter;
	
	public static EmailDetails.EmailDetailsAdapter emailDetailsAdapter;
	
	public static Favorites.FavoritesAdapter favoritesAdapter;
	
	public static MemberList.MemberListAdapter memberAdapter;
	 
	public static ArrayAdapter<CharSequence> stateAdapter;
	
	public static Login.MessageReceiver messageReceiver = null;
	
	public static String resultTitle;
    public static String resultInfo;
    
    public static String searchUsername;
    
    public static double  latitude = 0.0 ;
    public static double  longitude = 0.0 ;
    
    public static ProgressDialog dialog = null;
    public static ProgressDialog loginDialog = null;
    public static ProgressDialog checkNetworkDialog;
    
    public static Bitmap usrCurrImageBitmap = null;
    
	public static SharedPreferences.Editor editor = null;  
	
	public static boolean sound1 = false;
	public static boolean sound2 = false;
	
	public static ArrayList<View> history;
	
	public static BitmapCache bitmapCache;

	static {
		// Music stream with source quality 0; it is the only pool the sound helpers use.
		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
	}

	
	public static Timer bTimer = null;
	
	public static IAppManager imService = null;
	
	public static ServiceConnection mConnection;
	
	    /**
	     * Callback that onTrimMemory calls when memory runs low. An object is registered with
	     * registerMemoryListener and stops getting calls only after unregisterMemoryListener.
	     */
	    public interface IMemoryInfo {
	    	void goodTimeToReleaseMemory();
	    }

		private static Bitmap icon = null;

		public static int no = 12345;
		
		public static boolean first = true;
		
		public static Smiley smiley = new Smiley();
		
		public static StateArray stateArray = new StateArray();
		
		/**
		 * Kept in step with currentOnlineStatus by changeCurrentOnlineResIdStatus; both start as
		 * offline.
		 */
		public static int currentOnlineResId = R.drawable.offline;
		
		public static int friendCount = 0;
		public static int chatCount = 0;
		public static int emailCount = 0;
		
		public static String currentOnlineStatus = "Offline";
		
		public static int hidePost = 0;
		public static int hideOfflineContacts = 0;
		
		public static boolean screenOff = false;
		public static boolean onPaused = false;
		
		/**
		 * Last friend list seen, kept static so screens can reuse it across activity restarts.
		 */
		public static FriendInfo[] lastFriendsInfo = null;
		
		public static boolean updateFirstMsgLater = false;
		public static boolean updateNewMsgLater = false;
		
		/**
		 * Upper bounds used with the volatile last-read times above for the first-message and
		 * new-message timers.
		 */
		public static int updFirstMsgTimerMaxTimeout = 500;
		public static int updNewMsgTimerMaxTimeout = 500;
		
		public static ArrayList<String> usernameJustApproved = new ArrayList<String>();
		  
		/**
		 * An ArrayList holds strong references, so a listener stays reachable until it is
		 * unregistered.
		 */
		private static List<IMemoryInfo> memInfoList = new ArrayList<Init.IMemoryInfo>();
		
		@Override
		public void onTrimMemory(int level) {
			super.onTrimMemory(level);
			
			// TRIM_MEMORY_RUNNING_LOW is 10. Every higher level, such as RUNNING_CRITICAL (15),
			// UI_HIDDEN (20) and the background levels, also passes, while RUNNING_MODERATE (5)
			// does not.
			if (level >= TRIM_MEMORY_RUNNING_LOW) {
				try {
					// The loop runs backwards so a listener that unregisters itself during its
					// callback removes index i and shifts only entries already visited. A forward
					// loop would skip the listener after it.
					for (int i = (memInfoList.size() - 1); i >= 0; i--) {
						// Each call has its own try, so one failing listener does not stop the
						// rest from being notified.
						try{
							memInfoList.get(i).goodTimeToReleaseMemory();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				} catch (Exception e) {}
			}
		}
		
		  /**
		   * Duplicates are kept: a listener added twice is called twice per trim event.
		   */
		  public static void registerMemoryListener(final IMemoryInfo implementor) {
			  memInfoList.add(implementor);
		  }

		  /**
		   * ArrayList.remove(Object) removes only the first match, so a listener added twice needs
		   * two calls.
		   */
		  public static void unregisterMemoryListener(final IMemoryInfo implementor) {
			  memInfoList.remove(implementor);
		  }

		private static void disableConnectionReuseIfNecessary() {
			try {
				// Build.VERSION.SDK is the API level as a string. Below FROYO (8), HTTP keep-alive
				// is switched off so pooled connections are not reused.
				if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
					System.setProperty("http.keepAlive", "false");
				}
			} catch (Exception e) {}
		}

		/**
		 * Installs a 10 MB (10485760-byte) response cache in an "http" folder under the app cache
		 * dir. It needs instance, so it only takes effect when called after the constructor has
		 * run, as onCreate does. Any failure leaves the app running without a cache.
		 */
		private static void enableHttpResponseCache() {
			try {
				long httpCacheSize = 10 * 1024 * 1024; // 10 MB
				final File httpCacheDir = new File(instance.getCacheDir(), "http");
				// From API 14 the platform cache is reached by reflection; older runtimes go
				// through the imported HttpResponseCache class directly.
				if (android.os.Build.VERSION.SDK_INT >= 14) {
					Class.forName("android.net.http.HttpResponseCache")
							.getMethod("install", File.class, long.class)
							.invoke(null, httpCacheDir, httpCacheSize);
				} else {
					HttpResponseCache.install(httpCacheDir, httpCacheSize);
				}
			} catch (Exception httpResponseCacheNotAvailable) {}
		}

		private static void extendThreads()
		{
			 try{	

			// Because offer always refuses, no task waits behind the running one. With the single
			// worker busy, execute tries to add a worker, hits the maximum of 1 and hands the task
			// to the rejected-execution handler.
			final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>() 
			 {
			     private static final long serialVersionUID = -6903933921423432194L;
			     @Override
			     public boolean offer(Runnable e) 
			     {
			      return false; 
			     }
			 }; 
			 // Core and maximum size are both 1, so at most one pooled task runs at a time.
			 threadPool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MICROSECONDS, queue,
				    new ThreadPoolExecutor.CallerRunsPolicy()) 
			 {
				    @Override
				    protected void beforeExecute(Thread t, Runnable r) {
				        if(imService != null){
				        	imService.waitTimer();
				        	imService.stopListener();
				        }
				        if (IMService.httpClientUtil != null) {
							IMService.httpClientUtil.renew();
						}
				    }
				    @Override
				    protected void afterExecute(Runnable r, Throwable t) {
				        try {
				            bitmapCache.deleteOldfile();
				            threadPool.purge(); // clear pending cancelled tasks
				        	if(imService != null){
				        		imService.notifyTimer();
				        		imService.resumeListener();
				            }
				        } catch (Exception ignore) {}
				    }
			  };     
			  threadPool.allowCoreThreadTimeOut(true);
			  threadPool.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy()
			  {
					    @Override
					    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
					    	try {
					    		boolean isThread = false;
					    		List<Runnable> list = null;
					    		if (executor != null && executor.equals(Executors.newCachedThreadPool())){
					    			isThread = true;
					    		}
					    		
					    		if(executor.getActiveCount() >= 1){
					    			clearList(queue);
					    		}else if(isThread){
					    			list = new ArrayList<Runnable>();
					    			executor.getQueue().drainTo(list);
					    		}
					    		if(isThread){
					    			threadPool.setThreadFactory(new OpJobThreadFactory(10, true));
					    			executor.execute(r);
					    			if(list != null)
					    				executor.getQueue().addAll(list);
									
					    		}else{
					    			threadPool.setThreadFactory(new OpJobThreadFactory(5, true));
					    			executor.getQueue().add(r);
					    		}
					    	} catch (Exception ignore) {
					    		Thread.currentThread().interrupt();
					    	}
					    } 
					    
					    
			  });
			 }catch(Exception e)
			 {}

		}

		/**
		 * Drains whatever is queued into a throwaway list, so those tasks are dropped without
		 * running.
		 */
		private static void clearList(BlockingQueue<Runnable> queue){
			try {
				List<Runnable> c = new ArrayList<Runnable>(); 
				queue.drainTo(c);
				c.clear();
			}catch(Exception e){}
		}
		
		
		/**
		 * Builds the two country adapters and the state adapter, and picks the default country
		 * index in countryPost. The geo-IP lookup runs first; if it gives nothing usable, the
		 * device locale's display country is tried.
		 */
		public static void getCountry(Context ctx){
			try 
			{
				// The parser and the raw-resource stream are created once and kept in statics, so
				// later calls reuse the same objects.
				if (countryParser == null){
					countryParser = new CountryParser();
				}
				if (inputStream == null){
					inputStream = ctx.getResources().openRawResource(
							 R.raw.countries);
				}  
				
				if (inputStream != null) 
				{
					countryParser.parse(inputStream);
					List<Country> countryList = countryParser.getList();
					
					 countryArrayAdapter = new CountrySignUpArrayAdapter(instance,
							  R.layout.country_listitem, countryList);
					 countryArrayAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
					 countrySignUpArrayAdapter = new CountrySignUpArrayAdapter(instance,
							  R.layout.country_listitem, countryList);
					 countrySignUpArrayAdapter
								.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
					 
					 String ctry = null;
					 
					 // The lookup runs only while a network is connected. Any failure leaves ctry
					 // null, which falls through to the locale match.
					 if(NetworkUtil.isNetworkConnected(instance, Context.CONNECTIVITY_SERVICE)){
						 try{
							 ctry = HttpClientUtil.sendHttpGetRequest(IMService.GEO_IP, "", false, false, 500);
						 }catch(Exception rre){}
					 }
					 
					 boolean geoIp = false;
					 // The reply must be non-empty and name a country the adapter knows (index >
					 // -1) before it wins. Otherwise geoIp stays false.
					 if(ctry != null && (!ctry.equals(""))){
						 int cIdx = countryArrayAdapter.getCountryId(ctry);
						 if(cIdx > -1){
							 geoIp = true;
							 countryPost = cIdx;
						 }
					 }
					 
					 // If neither source matches, countryPost keeps its previous value, the field
					 // default of 238 on a first run.
					 if(!geoIp){
						 int cIdx = countryArrayAdapter.getCountryId(ctx.getResources().getConfiguration().locale.getDisplayCountry());
						 if(cIdx > -1){
							 countryPost = cIdx;
						 }
					 }
					 
					 // The state list is the string array that stateArray maps to the chosen
					 // country index.
					 CharSequence[] list = ctx.getApplicationContext().getResources()
					  .getStringArray(stateArray.getStateArrayResId(countryPost));
					 
					 // remove "All Regions" from the state list
					 ArrayList<CharSequence> newList = new ArrayList<CharSequence>();
					 
					 // The filter keeps each entry except the exact text "All Regions". A null or
					 // empty array gives an empty adapter.
					 if(list != null && list.length > 0){
						 for(int i = 0; i < list.length; i++){
							 String value = list[i].toString();
							 if(value != null){
								 if(!value.equals("All Regions"))
									 newList.add(value);
							 }
						 }
					 }
					 
					 
					 // Uses ctx rather than instance, unlike the two country adapters above.
					 stateAdapter = new ArrayAdapter<CharSequence>(ctx, R.layout.spinner_text_grey, newList);

					 stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					
				}
		 
		}catch(Exception e){}
	} 
		
	/**
	 * Plain static accessors; nothing else in this class reads socketOn or connectionType.
	 */
	public static void setSocketOn(boolean scktOn){
		socketOn = scktOn;
	}
		 
	public static boolean isSocketOn(){
		return socketOn;
	}
	
 
	 public static void setConnectionType(int conType){
		 connectionType = conType;
	}
		 
	 public static int getConnectionType() {
		 return connectionType;
	}

	/**
	 * Sets up static caches before onCreate runs. Every step sits in one try, so the first
	 * exception skips all later steps.
	 */
	public Init(){
		try 
		{ 
			// Only the first Init object is published; a later one leaves instance unchanged.
			if(instance == null){
				instance = this;
			} 
			
			// Each shared map and cache is created only when still null, so the statics survive a
			// second construction.
			if(IMService.imageHelperSE == null)	
				IMService.imageHelperSE = new ImageHelper.ImageHelperSerialExecutor();
			
			if(mBitmaps == null)	
				mBitmaps = new WeakHashMap<String, Bitmap>();
			
			if(mStrBitmaps == null)	
				mStrBitmaps = new WeakHashMap<String, Bitmap>();
			
			if(mDrawables == null)	
				mDrawables = new WeakHashMap<String, Drawable>();
			
			if(bitmapCache == null)	
				bitmapCache = new BitmapCache(2);
			
			// The previous handler is saved, and the replacement is installed only below API 17.
			defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
			if(Integer.valueOf(Build.VERSION.SDK) < 17){
				Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
			}

			// Example: with a 256 MB maximum heap, 10% is 25.6 MB, so heapPad is about 26843545
			// bytes and maxHeadPad is about 204.8 MB. With a 64 MB heap, 10% is 6.4 MB, so the 16
			// MB floor (16777216) applies.
			heapPad = (long) Math.max(16 * (1024 * 1024), (Runtime.getRuntime().maxMemory() * 0.1));
			maxHeadPad =  Runtime.getRuntime().maxMemory() * 0.8;
			
			 // The VMRuntime calls come last, so on runtimes without that class the exception only
			 // skips them and the setup above stays done.
			 Class<?> rt;
			 rt = Class.forName("dalvik.system.VMRuntime");
			 Object runtime;
			 runtime = rt.getMethod("getRuntime").invoke(null);
			 rt.getMethod("setMinimumHeapSize", Long.TYPE).invoke(runtime, (8 * (1024 * 1024)));
			 rt.getMethod("setTargetHeapUtilization", Float.TYPE).invoke(runtime, 0.1F);
			 
			} catch (Exception ignore){}
	} 
		
	private Thread.UncaughtExceptionHandler defaultUEH;

	/**
	 * Crash handler: it clears cached files on a separate thread, turns off auto-login for the
	 * current user, schedules the login screen and ends the process.
	 */
	private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
	        @Override
	        public void uncaughtException(Thread thread, Throwable ex) {
	        	try{

	        		new Thread() {
						@Override
						public void run() {
							try {
								// The second argument to clearCache is passed as shown. The count
								// returned is only logged.
								int deletedFileCount = CacheUtil.clearCache(instance, 0);
								
								Log.d(TAG, "Cached file (" +deletedFileCount+ ") cleared");
								
								 bitmapCache.deleteOldfile();
							} catch (Exception e) {}
						}
					}.start();
					
					 // Stores "false" under autoLogin_ plus the current account, so the restarted
					 // app does not log in on its own. The write needs both editor and the account
					 // to be set.
					 if(editor != null && IMService.usernameOrEmail != null){
						 editor.putString("autoLogin_" + IMService.usernameOrEmail, String.valueOf(false));
						 editor.commit();
					 }
					 // restart the login screen shortly after the process exits
					 PendingIntent myActivity = PendingIntent.getActivity(instance, 99, new Intent(instance,Login.class), PendingIntent.FLAG_ONE_SHOT);
					 // The alarm fires 5000 ms of elapsed realtime later and wakes the device.
					 // FLAG_ONE_SHOT with request code 99 means the PendingIntent can be used only
					 // once.
					 AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					 alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, android.os.SystemClock.elapsedRealtime() + 5000, myActivity);
					 
					 System.exit(2);
	                defaultUEH.uncaughtException(thread, ex);
	                
	        	}finally{
					// Runs on every exit path from the try, including when a step above throws.
					try{
						UIHelper.killApp(false);
					}catch(Exception ie){}
				}
	                
	        }
	};
	
	/**
	 * Maps a status code to the tray drawable and label. Codes 0 to 7 are handled; any other code
	 * leaves both fields as they were.
	 */
	public static void changeCurrentOnlineResIdStatus(int onlineStatus){
		// Only for the account named "admin" while a service is bound does code 6 show as
		// "Invisible"; everyone else sees "Appear Offline".
		if(imService != null && IMService.username != null && IMService.username.equals("admin") && onlineStatus == 6){
			currentOnlineResId = R.drawable.invisible;
			currentOnlineStatus = "Invisible";
		}else{
			switch (onlineStatus) {
			case 0:
	          	currentOnlineResId = R.drawable.online;
	          	currentOnlineStatus = "Online";
	          	break;
	           case 1:
	          	currentOnlineResId = R.drawable.busy;
	          	currentOnlineStatus = "Busy";
	          	break;
	           case 2:
	          	currentOnlineResId = R.drawable.away;
	          	currentOnlineStatus = "Be Right Back";
	          	break;
	           case 3:
		      	currentOnlineResId = R.drawable.away;
		      	currentOnlineStatus = "Away";
		      	break;
	           case 4:
	          	currentOnlineResId = R.drawable.busy;
	          	currentOnlineStatus = "On The Phone";
	          	break; 
	           case 5:
		      	currentOnlineResId = R.drawable.away;
		      	currentOnlineStatus = "Out To Lunch";
		      	break;
	           case 6:
	          	currentOnlineResId = R.drawable.offline;
	          	currentOnlineStatus = "Appear Offline";
	          	break;
	           case 7:
	           	currentOnlineResId = R.drawable.offline;
		      	currentOnlineStatus = "Offline";
		      	break;
	         }
		}
	}

	 /**
	  * Runs showInit off the main thread, so resource loading and sound loading do not block
	  * startup.
	  */
	 private class InitTask extends AsyncTask<String, String, String> {
		 @Override
		protected String doInBackground(String... args) {
			 // Skips setup when a bound service already reports an authenticated user. Any
			 // exception from showInit is swallowed.
			 if(imService == null || (imService != null && !imService.isUserAuthenticated())){
				 try{
					showInit();
				 }catch(Exception re){}
			 }
			return null;
		}
			 
		@Override
		protected void onPreExecute() {
		    super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(String unused) {
		}  
	}	
	 
	 /**
	  * The order matters: the response cache needs instance, which the constructor has already
	  * set, and the helper executors exist before any sound request can arrive.
	  */
	 @Override
	 public void onCreate() 
	 {
		 super.onCreate();
		 
		 enableHttpResponseCache();
		 
		 startService(new Intent(this, IMService.class));

		 soundHelperSE = new SoundHelperSerialExecutor();
		 vibrateHelperSE = new VibrateHelperSerialExecutor();
		 
		 // showInitLoaded is false on a new Init, so InitTask normally runs. showInit sets the
		 // flag on the background thread.
		 if(!showInitLoaded)
			new InitTask().executeOnExecutor(Executors.newCachedThreadPool()); 
		 
		 // The library is initialised once per process, with the application context.
		 if(!Teltevik.isInit()){
			 Teltevik.init(this.getApplicationContext());
		 }
	 }

	 /**
	  * Runs on the InitTask thread. It fills the status drawable ids, the tray icon and the tab
	  * intent, then loads every sound slot.
	  */
	 private void showInit(){
		 showInitLoaded = true;
		 
		onlinesmallDrawbleId = R.drawable.online_small;
		busysmallDrawableId = R.drawable.busy_small;
		awaysmallDrawableId = R.drawable.away_small;
		offlinesmallDrawableId = R.drawable.offline_small;
		offlineblocksmallDrawableId = R.drawable.offlineblock_small;
		onlineblocksmallDrawableId = R.drawable.onlineblock_small;
		invisiblesmallDrawableId = R.drawable.invisible_small;
		 
		 // Kept in icon for updateNotificationManager, which draws it into the notification's
		 // image view.
		 icon = ImageManager.getBitmap("icon", R.drawable.icon);
		 
		multiPurposeTabIntent = new Intent(this, MultiPurposeTab.class);
		multiPurposeTabIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// Request code 0 with FLAG_IMMUTABLE; the intent opens MultiPurposeTab in a new task and
		// clears activities above it.
		multiPurposeTabPendingIntent = PendingIntent.getActivity(instance, 0,
				multiPurposeTabIntent, PendingIntent.FLAG_IMMUTABLE);
		// The range check keeps no at 12345 when freePort is 0, which happens when findFreePort
		// fails.
		if(freePort > 0 && freePort <= 65535){
			no = freePort;
		}
		 
		 // Sets the manager that updateNotificationManager posts through, and removes
		 // notifications left from before.
		 notificationManager0 = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		 notificationManager0.cancelAll();
		
		 mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		// Cached once here; playSound uses it for maxVol requests.
		streamMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// initSounds creates the map that addSound writes to, so it must run first. Slot 0 is the
		// silence clip, and slots 1 to 5 are regular sounds. Slots 1 and 5 load the same resource
		// as separate sound ids. The meditation flavour adds its session sounds from slot 6, in the
		// order of pref_meditation_type_entries (Preferences stores choice + 6).
		initSounds();
		addSound(1, R.raw.outofcredit_tone);
		addSound(2, R.raw.flash);
		addSound(3, R.raw.teltevik_bought_credits_sound);
		addSound(4, R.raw.teltevik_unlock_icon_sound);
		addSound(5, R.raw.outofcredit_tone);
		// Twelve meditation sounds fill slots 6 to 17 in array order, so slot 6 + i holds
		// meditationSounds[i].
		if(IMService.isMeditation){
			int[] meditationSounds = { R.raw.meditation_bell_1, R.raw.meditation_bell_2, R.raw.meditation_bell_3,
					R.raw.meditation_bell_4, R.raw.meditation_bell_5, R.raw.meditation_bell_6, R.raw.meditation_bell_7,
					R.raw.meditation_bell_8, R.raw.meditation_bell_9, R.raw.meditation_wood_block,
					R.raw.meditation_gong_chinese, R.raw.meditation_gong_burmese };
			for(int i = 0; i < meditationSounds.length; i++){
				addSound(6 + i, meditationSounds[i]);
			}
		}
	 }

	 /**
	  * Posts the tray notification with the app name, the status and the user's sign line. Nothing
	  * happens while minimized, when the tray icon is off, or for a null or empty status.
	  */
	 public static void updateNotificationManager(final Context context, final String status){
		 if(!minimized && showTrayIcon && status != null && !status.equals("")){
			 Intent i = new Intent (context, Login.class);
			 
			 Notification notification = new Notification();
			 // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
			 // intent each time.
			 notification.contentIntent = PendingIntent.getActivity(context, 0, i,
					 PendingIntent.FLAG_UPDATE_CURRENT);
			 notification.when = System.currentTimeMillis();
			
			 notification.icon = R.drawable.icon;
			 
			 RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);

			 contentView.setImageViewResource(R.id.image, notification.icon);
			  
			 contentView.setTextViewText(R.id.title, getSpan(context.getString(R.string.app_name)+" ", status));
			
			 String pMessage = IMService.settings.getString("usersign_"
					 + IMService.usernameOrEmail, "");
			 
			 // With username "user1" and sign "hi", the text is "user1 - hi". With no stored sign,
			 // it is just "user1".
			 if (pMessage == null || pMessage.equals("")) pMessage = IMService.username;
			 else
				 pMessage = IMService.username+" - "+pMessage;
			 
			 contentView.setTextViewText(R.id.text, getSpan(pMessage));
			 notification.contentView = contentView;
			
			 // The layout is inflated locally only to find the ImageView id that
			 // setImageViewBitmap needs.
			 View v = View.inflate(context, contentView.getLayoutId(), null);
			 
			 ImageView iv = ImageHelper.findImageView(v);
			 
			 contentView.setImageViewBitmap(iv.getId(), Init.icon);

			try{	 
				 // The id is the hash of the port string, for example "5".hashCode() = 53. Each
				 // call uses the same id, so each new notification replaces the last. A
				 // RuntimeException from posting, including one when notificationManager0 is still
				 // unset, is swallowed.
				 notificationManager0.notify(String.valueOf(freePort).hashCode(), notification);

			}catch(RuntimeException rt){}
		 }
	 }
	 
	 /**
	  * Builds title + " (" + status + ")". With title "Abc " (length 4) the text is "Abc
	  * (Online)": indices 0 to 4 get the light colour, and index 5 to the end, "(Online)", gets
	  * the status colour and style. The space at index 4 sits between the two.
	  */
	 private static SpannableStringBuilder getSpan(String title, String status){
		 String color = "#858585";
		 
		 // Statuses not listed, such as "Offline", keep the default grey.
		 if(status.equals("Online"))
			color = "#51AB00";
		 else if(status.equals("Busy"))
			color = "#E12020";
		 else if(status.equals("Be Right Back"))
			color = "#427AB1";
		 else if(status.equals("Away"))
			 color = "#427AB1";
		 else if(status.equals("On The Phone"))
			 color = "#E12020";
		 else if(status.equals("Out To Lunch"))
			 color = "#427AB1";
		 else if(status.equals("Appear Offline"))
			 color = "#858585";
			
		ForegroundColorSpan fcs0 = new ForegroundColorSpan(Color.parseColor("#F9F9F9")); 
		SpannableStringBuilder sb = new SpannableStringBuilder(title+" ("+status+")");
		ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor(color));
		// The StyleSpan takes the style number of a NORMAL typeface, so it sets a normal style
		// rather than a font family.
		StyleSpan bss = new StyleSpan(Typeface.create("sans-serif-light", Typeface.NORMAL).getStyle());
		sb.setSpan(fcs0, 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		sb.setSpan(fcs, title.length()+1, sb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		sb.setSpan(bss, title.length()+1, sb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); 
		return sb;
	}
	
	 /**
	  * Single-line variant: the whole text gets one light grey colour and the same style.
	  */
	 private static SpannableStringBuilder getSpan(String text){
		ForegroundColorSpan fcs0 = new ForegroundColorSpan(Color.parseColor("#D0D0D0")); 
		SpannableStringBuilder sb = new SpannableStringBuilder(text);
		StyleSpan bss = new StyleSpan(Typeface.create("sans-serif-light", Typeface.NORMAL).getStyle());
		sb.setSpan(fcs0, 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		sb.setSpan(bss, 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); 
		return sb;
	}
	 
	 public static NotificationManager notificationManager;
	 /**
	  * Assigned in showInit and used for posting; notificationManager above is not set in this
	  * class.
	  */
	 public static NotificationManager notificationManager0 = null;

	 public static Notification notification = null;
	 
	@SuppressWarnings("deprecation")
	private void initSounds() {
		// Each call makes a new map, dropping ids stored by earlier addSound calls, so the slots
		// must be loaded again afterwards.
		mSoundPoolMap = new HashMap<Object, Object>();
		mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		
		playMuteSound();
	    }

	    private void playMuteSound(){
	    	// The silence clip is loaded only while muteSoundPlayed is false.
	    	if(!muteSoundPlayed){
	    		mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
	    			@Override
	    			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
	    				Object muteId = mSoundPoolMap.get(0);
	    				// The null check covers a load callback that arrives before addSound has
	    				// stored slot 0's id. Other sample ids are ignored.
	    				if(muteId != null && sampleId == Integer.valueOf(muteId.toString())){
	    					// Zero volume on both channels, priority 1 and loop -1, so the silent
	    					// clip repeats until stopped.
	    					soundPool.play(sampleId,
	    							0.0f, 0.0f, 1, -1, 1.0f); // This is where it plays the silence
	    				}
	    			}
	    		});
		    	addSound(0, R.raw.silence); 
	    	}
	    }
	    
	    /**
	     * SoundPool.load is asynchronous. The id is stored at once, but playing it before loading
	     * completes produces no sound.
	     */
	    private void addSound(int index, int SoundID){
	    	
	        mSoundPoolMap.put(index, mSoundPool.load(instance, SoundID, 1));
	    }
	    
	    /**
	     * Plays if justPlay is set, or if silent mode is not "true" (a string parsed by
	     * Boolean.valueOf). An index with no loaded sound throws inside the try and is ignored.
	     */
	    private static void playSound(int index, boolean maxVol, boolean justPlay){
	    	// The silent-mode key is per account: silentMode_ plus usernameOrEmail.
	    	if(justPlay || (!Boolean.valueOf(IMService.settings.getString("silentMode_" +
	    			IMService.usernameOrEmail,"false")))){
		        float actualVolume = (float) mAudioManager
		                .getStreamVolume(AudioManager.STREAM_MUSIC);
		        int originalVolume = (int) mAudioManager
		                .getStreamVolume(AudioManager.STREAM_MUSIC);
		        float maxVolume = (float) mAudioManager
		                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		        // The relative volume is the current level over the maximum, for example 7 / 15 ≈
		        // 0.467, and it is computed before any maxVol change.
		        float volume = actualVolume / maxVolume;
		        boolean cont = true; 
		        int loop = 0;
		        if(IMService.isMeditation){
		        	if(IMService.settings.getBoolean("offMeditationSound_" +
		    					IMService.usernameOrEmail,false) && index >= 6){
		    			cont = false;
		        	}
		        	// Slots below 6 are held back while a session timer or start delay is set and
		        	// the pause button shows text other than the settings label.
		        	if(MultiPurposeTab.pauseMeditation != null && MultiPurposeTab.pauseMeditation.getText() != null&& (
		        			!MultiPurposeTab.pauseMeditation.getText().toString().equals(instance.getString(R.string.meditation_settings))
		        			) && ((MultiPurposeTab.startTime != 0 || MultiPurposeTab.startTimeStartDelay != 0) && index < 6)){
		        		cont = false;
		        	}
		       		// The repeat count comes from settings unless skipRepeatSound is set. That
		       		// flag covers only one call, since it is cleared here.
		       		if(!skipRepeatSound){
			        	loop = IMService.settings.getInt("offMeditationSoundRepeat_"+
				    				IMService.usernameOrEmail,0);
		        	}else
		        	{
		        		skipRepeatSound = false;
		        	} 
		        } 

		        if(cont){
		        try{
			        // The music stream is raised to the maximum only for the play call, then set
			        // back to the level read above.
			        if(maxVol){
			        	mAudioManager
			            .setStreamVolume(AudioManager.STREAM_MUSIC, streamMaxVolume, 0);
			        }
			        
				     // The id is kept in streamId so stopSound can stop this stream. An index with
				     // no loaded sound fails the Integer unboxing and lands in the catch.
				     streamId = mSoundPool.play((Integer) mSoundPoolMap
				                .get(index), volume, volume, 1, loop, 1f);
				    
				     if(maxVol){
				        mAudioManager
				            .setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
				     }
				     
				     mAudioManager.unloadSoundEffects();
				     
			        }catch(Exception e){} 
		        }
	    	}
	    } 

		/**
		 * Stops only the most recent stream from playSound; the looping silence has its own id and
		 * keeps running.
		 */
		private static void stopSound(){
			if(streamId != -1)
				mSoundPool.stop(streamId);
		}
		 
		/**
		 * Vibration runs unless the account's offVibration_ setting is nonzero.
		 */
		private static void vibrate(){
			if(IMService.settings.getInt("offVibration_" +
	    					IMService.usernameOrEmail,0) == 0)
				vibrator.vibrate(pattern, -1);
	}

		@SuppressWarnings("resource")
		public static int findFreePort() {
		    int port = 0;
		    ServerSocket ss = null;

		    try {
		        ss = new ServerSocket(0);
		        port = ss.getLocalPort();
		    }
		    catch (IOException e) {
		        Log.d(TAG, "Init | IOException: " + e);
		        port = no;
		    }
		    finally {
		        try {
		            if (ss != null) {
		                ss.close();
		            }
		        }
		        catch (IOException e) {
		        	Log.d(TAG, "Init | IOException: " + e);
		        }
		    }

		    return port;
		}
		
		 /**
		  * The work happens in the Params constructor; execute and exe are empty. Building a
		  * Params therefore plays or stops a sound on the calling thread and then blocks it.
		  */
		 public static class SoundHelperSerialExecutor extends SerialExecutor {
				@Override
				public void execute(TaskParams params) {
				}

				public void exe(TaskParams params){}

				public static class Params extends TaskParams {

					/**
					 * Only "playSound" and "stopSound" do anything, and any other action is a
					 * no-op. A null action throws when equals is called on it.
					 */
					public Params(int index, String action, boolean maxVol, boolean justPlay) {
				    	if(action.equals("playSound")){
				    		Log.d(TAG,"index="+index);
				    		playSound(index, maxVol, justPlay);
				    		
				    		try { 
								// do not play 2 in line - slow it down
								Thread.sleep(1500);
							} catch (InterruptedException e) {}
				    	}else if(action.equals("stopSound")){
				    		stopSound();
				    		
				    		try { 
								// do not stop 2 in line - slow it down
								Thread.sleep(1500);
							} catch (InterruptedException e) {}
				    	}
				    }

				}

			}
		 
		 /**
		  * As with the sound helper, the work runs in the Params constructor, on whichever thread
		  * builds it.
		  */
		 public static class VibrateHelperSerialExecutor extends SerialExecutor {
				@Override
				public void execute(TaskParams params) {
				}

				public void exe(TaskParams params){}

				public static class Params extends TaskParams {

					/**
					 * Only "vibrate" acts; the index argument is not used.
					 */
					public Params(int index, String action) {
				    	if(action.equals("vibrate")){
				    		vibrate();
				    		
				    		try { 
								// do not play 2 in line - slow it down
								Thread.sleep(500);
							} catch (InterruptedException e) {}
				    	}
				    }
				}

			}
	
		public static HashMap<String, ProfileInfo> profileInfo = new HashMap<String, ProfileInfo>();
		
		public static FriendInfo[] unapprovedFriendsInfo = null;
			
		public static HashMap<String, Boolean> loadedLove = new HashMap<String, Boolean>();
		
		/**
		 * Checkbox state per list item, keyed by item id, kept static so selections survive list
		 * rebuilds.
		 */
		public static HashMap<String, Boolean> unApprovedFrnCheckboxHM = new HashMap<String, Boolean>();
		public static HashMap<String, Boolean> emailListCheckboxHM = new HashMap<String, Boolean>();
	
		public static HashMap<String, Boolean> favCheckboxHM = new HashMap<String, Boolean>();
		public static HashMap<String, Boolean> photoGalleryCheckboxHM = new HashMap<String, Boolean>();
		public static HashMap<String, Boolean> disableItemClickHM = new HashMap<String, Boolean>();
		
		
		public static boolean isBatteryLow = false ;
		
		public static boolean isBehindProxy = false ;
		
		/**
		 * Shared monitors that callers synchronize on around post and image work.
		 */
		public static Object postLock = new Object();
		public static Object imgLock = new Object();
		
		public static WeakHashMap<String , Integer> postImgHM = new WeakHashMap<String , Integer>();
		public static WeakHashMap<String , Integer> countImgHM = new WeakHashMap<String , Integer>();
		 
		/**
		 * Concurrency limits for post and image loading; all start at 1.
		 */
		public static int concurrentPostLimit = 1;
		public static int concurrentMaxPostLimit = 1;
		public static int concurrentImgLimit = 1;
		public static int concurrentMaxImgLimit = 1;
		
		public static boolean showResultDialog = false;
		
		public static DatabaseHelper myDbHelper = null;
		
		public static TabHost tabHost = null;
		
		/**
		 * Created in the constructor when null, and weakly keyed, so entries can vanish once a key
		 * string is no longer referenced.
		 */
		public static WeakHashMap<String, Bitmap> mBitmaps;  
		public static WeakHashMap<String, Bitmap> mStrBitmaps;
		
		public static WeakHashMap<String, Drawable> mDrawables;
		
		public static boolean multiPurposeTabRunned = false;
		
		public static boolean showProfileHomePressed = false;
		
		public static boolean agreeDataDialog = false;
		
		public static RibbonMenuView rbmView = null;
		
		public static boolean drawerOpened = false;
		
		public static boolean splashShown = false;
		
		public static boolean photoChanged = false; 
		
		public static String CLOSE_LOGIN = "Close Login";
		
		public static String AUTO_LOGIN = "Auto Login";
	    
		public static String lastIMSRand;
		
		public static String lastSORand = "";
		
		public static String lastPushRand = "";
		
		public static boolean mExternalStorageAvailable = false;;
		public static boolean mExternalStorageWriteable = false;
		
		public static SoftHashMap softHashMap = new SoftHashMap();
		
		public static WeakHashMap<String, View> convertView = new WeakHashMap<String, View>();
		
		public static WeakHashMap<String, Boolean> bitmapCacheFiles = new WeakHashMap<String, Boolean>();
		
		public static WeakHashMap<String, String> likeCountHs = new WeakHashMap<String, String>();
		
		public static WeakHashMap<String, Bitmap> mFuserfaceIconHs = new WeakHashMap<String, Bitmap>();

		public static WeakHashMap<String, Bitmap> bubbleChatLeftBitmap1 = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> bubbleChatLeftBitmap2 = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> bubbleChatLeftBitmap3 = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> bubbleChatLeftBitmap4 = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> bubbleChatLeftBitmap5 = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> bubbleChatLeftBitmap6 = new WeakHashMap<String, Bitmap>();
		
		public static WeakHashMap<String, Bitmap> bubbleChatRightBitmap1 = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> bubbleChatRightBitmap2 = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> bubbleChatRightBitmap3 = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> bubbleChatRightBitmap4 = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> bubbleChatRightBitmap5 = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> bubbleChatRightBitmap6 = new WeakHashMap<String, Bitmap>();
		
		public static WeakHashMap<String, Bitmap> fuserfaceIconBitmap = new WeakHashMap<String, Bitmap>();
		
		public static WeakHashMap<String, Bitmap> heightLeft1 = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> heightLeft2 = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> heightLeft3 = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> heightLeft4 = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> heightLeft5 = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> heightLeft6 = new WeakHashMap<String, Bitmap>();
		
		public static WeakHashMap<String, Bitmap> heightRight1 = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> heightRight2 = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> heightRight3 = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> heightRight4 = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> heightRight5 = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> heightRight6 = new WeakHashMap<String, Bitmap>();
		
		public static WeakHashMap<String, Bitmap> heightUserface = new WeakHashMap<String, Bitmap>();
		
		public static WeakHashMap<String, Bitmap> overlayLeft = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> overlayRight = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> overlayUserface = new WeakHashMap<String, Bitmap>();
		
		public static WeakHashMap<String, Bitmap> scaledBitmapMiddle1 = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> scaledBitmapMiddle2 = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> scaledBitmapMiddle3 = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> scaledBitmapMiddle4 = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> scaledBitmapMiddle5 = new WeakHashMap<String, Bitmap>();
		public static WeakHashMap<String, Bitmap> scaledBitmapMiddle6 = new WeakHashMap<String, Bitmap>();
		
		public static WeakHashMap<String, Bitmap> circleBitmap = new WeakHashMap<String, Bitmap>();
		
		public static String[] callActivity = {"ComposeEmail","EmailList","Favorites","FriendList","MemberList","MultiPurposeTab","UnApprovedFriendList","UploadPhotos"};
		
		public static int fourtyEightDp = 0;
		public static int threeHundredEightySixDp = 0;

		public static String socialUsern = null;
		
		/**
		 * Default country index, replaced by getCountry when the geo-IP reply or the locale
		 * matches a known country.
		 */
		public static int countryPost = 238;

		public static int next = 0;
		public static int next_fav = 0;
		public static int next_new_frn_request = 0;
		public static int next_email = 0;
		public static int next_photo_gallery = 0;
		
		/**
		 * Both values are set in the constructor from the runtime's maximum heap.
		 */
		public static long heapPad = 0;
		public static double maxHeadPad = 0;
		
		public static String sharePrefName = "rembMeCheckBoxSharePref";
		
		public static boolean disableBackbutton = false;
		
		public static boolean isLastFreeCall = false; 
		 
		public static int isCallOffCount = 0;

		static {
			// sdf always formats in Asia/Singapore time; formatter follows the device's default
			// zone.
			sdf.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));
			formatter.setTimeZone(TimeZone.getDefault());
			try {
				// Without a thread id this applies to whichever thread runs this class
				// initialization, so the main thread is left at its own priority.
				if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				}
				// The inner try keeps a failure in the pool or HTTP setup from skipping the
				// StrictMode change below.
				try {
					extendThreads();
					disableConnectionReuseIfNecessary();
					enableHttpResponseCache();
				} catch (Exception e) {}
				// switch StrictMode to the LAX thread policy via reflection
				Class<?> strictModeClass = Class.forName("android.os.StrictMode");
				Class<?> strictModeThreadPolicyClass = Class.forName("android.os.StrictMode$ThreadPolicy");
				// LAX is read as a static field of StrictMode.ThreadPolicy. Any reflective lookup
				// that fails leaves the current policy in place.
				Object laxPolicy = strictModeThreadPolicyClass.getField("LAX").get(null);
				Method method_setThreadPolicy = strictModeClass.getMethod("setThreadPolicy", strictModeThreadPolicyClass);
				method_setThreadPolicy.invoke(null, laxPolicy);
			} catch (Exception e) {}
		}
}
