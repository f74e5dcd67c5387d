/*
 * Runs the app's session with its chat server. Each request is a form post built by form() and
 * sent one at a time through postRaw. The reply is read either as a tag-to-value map (value,
 * intValue, ok) or by a SAX handler that calls back one of the updateData methods. Those callbacks
 * replace or append the shared controller lists, choosing by the paging offset recorded when the
 * request was sent, and then broadcast to the screens. authenticateUser stores the account in
 * static fields that every later form carries, then starts the push listener thread, the timers
 * and the alarm; pushed lines come back through messageReceived.
 */
package com.talrivan.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.activity.FriendList;
import com.talrivan.activity.Messaging;
import com.talrivan.adapter.ChatCustomAdapter;
import com.talrivan.controller.EmailController;
import com.talrivan.controller.EmailXMLHandler;
import com.talrivan.controller.FavoritesController;
import com.talrivan.controller.FavoritesXMLHandler;
import com.talrivan.controller.FriendController;
import com.talrivan.controller.FriendXMLHandler;
import com.talrivan.controller.InappController;
import com.talrivan.controller.InappProductXMLHandler;
import com.talrivan.controller.MeditationController;
import com.talrivan.controller.MeditationXMLHandler;
import com.talrivan.controller.MemberController;
import com.talrivan.controller.MemberXMLHandler;
import com.talrivan.controller.PhotoGalleryController;
import com.talrivan.controller.PhotoGalleryXMLHandler;
import com.talrivan.controller.ProfileXMLHandler;
import com.talrivan.controller.SpotlightController;
import com.talrivan.controller.SpotlightXMLHandler;
import com.talrivan.controller.XMLParsingDOM;
import com.talrivan.interfaces.IAppManager;
import com.talrivan.interfaces.IUpdateData;
import com.talrivan.model.EmailInfo;
import com.talrivan.model.FavoritesInfo;
import com.talrivan.model.FriendInfo;
import com.talrivan.model.InappProduct;
import com.talrivan.model.MeditationInfo;
import com.talrivan.model.MemberInfo;
import com.talrivan.model.PhotoGalleryInfo;
import com.talrivan.model.ProfileController;
import com.talrivan.model.ProfileInfo;
import com.talrivan.model.SpotlightInfo;
import com.talrivan.receiver.BackgroundReceiver;
import com.talrivan.socket.SocketOperator;
import com.talrivan.util.Base64;
import com.talrivan.util.HttpClientUtil;
import com.talrivan.util.ImageHelper;
import com.talrivan.util.SerialExecutor;
import com.talrivan.util.TaskUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The app's service and its only client of the server (im.do). Requests are form posts with an
 * action field; single values come back as <result><tag>value</tag></result> and are read with
 * XMLParsingDOM, lists are read by the SAX handlers into their controllers. After login it listens
 * on Init.no for the server's pushed lines (SocketOperator) and turns them into messages, typing
 * notices and list refreshes.
 */
public class IMService extends Service implements IAppManager, IUpdateData {

	private static final String TAG = "IMService";
	private static final String SERVER_URL = "http://www.im-service.example/im.do";
	private static final String SERVER_HOST = "www.im-service.example";
	/**
	 * Period of the friend list poll and limit of isTimerPeriodOverPeriod, in milliseconds (30 s).
	 */
	private static final int TIMER_PERIOD = 30000;
	/**
	 * Limit, in milliseconds, that isTimerSocketTimeoutOverPeriodLimit compares
	 * timerSocketTimeoutLastReadTime against.
	 */
	private static final int SOCKET_TIMEOUT_PERIOD = 60000;

	// Account, filled from the login reply (username, userid, ...) or by the screens (age, country).
	public static String username = null;
	/**
	 * The name typed at login; the per-user settings keys read here (extendBatteryLife_,
	 * silentMode_, emailScheduled_, meditationReminder_...) end with it.
	 */
	public static String usernameOrEmail = null;
	/**
	 * Kept together with username, because form() adds both to a request only when both are set;
	 * authenticateUser clears both before its own login post.
	 */
	public static String password = null;
	public static int userid = 0;
	/**
	 * Replaced by the login reply's syscode and by the reply to updateUserSyscodeImei.
	 */
	public static String sysCode = "0";
	/**
	 * Comes from the login reply and is replaced when updateOnlineStatus's reply names a new
	 * picture; checkUserfaceExist treats null, empty or default.gif as no picture.
	 */
	public static String userface = null;
	public static String userpower = "0";
	public static String sex = "Male";
	public static int age = 0;
	public static String country = null;

	// Flavour and outside-service settings; the meditation flavour is chosen at start (-Dmeditation=true)
	public static boolean isMeditation = Boolean.getBoolean("meditation");
	public static boolean isAmazon = false;
	public static boolean ENABLE_PAYPAL = true;
	public static String PAYPAL_APPID = "";
	public static String PAYPAL_RECEIPIENT = "";
	public static String base64EncodedPublicKey = "";
	public static String TERMS_AND_COND = "http://www.im-service.example/terms.html";
	public static String MEDITATION_TERMS_AND_COND = "http://www.im-service.example/meditation_terms.html";
	public static String TIPS_URL = "http://www.im-service.example/tips.html";
	public static String UPDATE_PROFILE_PATH = "http://www.im-service.example/uploader/upload.php";
	public static String GEO_IP = "http://www.im-service.example/geoip.php";
	public static String DOWNLOAD_PATH = null;
	/**
	 * Set only in onCreate and only while still null, so a value already in place is kept;
	 * DOWNLOAD_PATH, by contrast, is reset on each onCreate.
	 */
	public static String CACHE_DIR = null;
	public static String db_postfix = "";

	public static SharedPreferences settings = null;
	public static SharedPreferences.Editor editor = null;
	public static NotificationManager mNM = null;
	public static HttpClientUtil httpClientUtil = null;
	public static HttpPostSerialExecutor httpPostSE = new HttpPostSerialExecutor();
	public static ImageHelper.ImageHelperSerialExecutor imageHelperSE = null;
	/**
	 * Connect and socket timeouts, in milliseconds, handed to the HttpClientUtil that
	 * newHttpClientUtil builds.
	 */
	public static int timeoutConnection = 10000;
	public static int timeoutSocket = 20000;
	/**
	 * Interval of BackgroundReceiver's repeating alarm: 30 minutes by default, 2 minutes when
	 * authenticateUser finds extendBatteryLife_ off. It is also the limit for
	 * isTimerLessPeriodLimit and isGPSTimeoutOverPeriodLimit.
	 */
	public static int ALARM_PERIOD = 1000 * 60 * 30;

	// Push channel state (SocketOperator, NotifyingThread, SleepInterrupt)
	public static volatile boolean connected = false;
	public static volatile boolean idleSchedule = false;
	public static volatile boolean paused = false;
	/**
	 * startListener waits on this for up to a second before it returns.
	 */
	public static volatile boolean socketOpened = false;

	// Timers the screens stamp and the service compares
	public static boolean newEmail = false;
	public static boolean failDownloadEmailUsrface = false;
	/**
	 * Stamped by getEmailList and compared by isEmailOverScheduled.
	 */
	public static long emailLastReadTime = 0;
	public static long reloadLastReadTime = 0;
	public static long timerLastReadTime2 = 0;
	/**
	 * Time of the last edit in the open chat; 0 means no stopped-typing notice is pending, and the
	 * 1 s timer task resets it to 0 once it sends one.
	 */
	public static long timerLastReadTime3 = 0;
	public static long timerPeriodLastReadTime = 0;
	public static long timerSocketTimeoutLastReadTime = 0;
	public static long buyTimerLastReadTime = 0;
	/**
	 * 24 hours in milliseconds: the gap after buyTimerLastReadTime before the Buy App broadcast is
	 * due.
	 */
	public static int buyTimerMaxTimeout = 24 * 60 * 60 * 1000;

	private final IBinder mBinder = new IMBinder();
	/**
	 * The listener loop and both timer tasks do their work only while this is true.
	 */
	private volatile boolean authenticated = false;
	/**
	 * Set by stopListener and cleared by startListener; the listener loop exits once it sees it
	 * set.
	 */
	private volatile boolean listenerStopped = false;
	/**
	 * Set by waitTimer and cleared by notifyTimer; while set, the 30 s task skips the friend list
	 * poll.
	 */
	private volatile boolean timerWaiting = false;
	private Thread listenerThread = null;
	private Timer timer = null;
	/**
	 * The last friend list reply that contained <friends; it rides on the friend list broadcasts.
	 */
	private String lastRawFriendList = null;
	private String lastRawMemberList = null;
	/**
	 * Stamped by saveLocation; isGPSTimeoutOverPeriodLimit measures from it.
	 */
	private long gpsLastReadTime = 0;
	// paging offset of the list request in flight, so updateData knows to replace or append
	private int emailOffset, favoritesOffset, photoGalleryOffset, unapprovedOffset;

	/**
	 * Returned by onBind, so a bound client reaches this very instance through getService.
	 */
	public class IMBinder extends Binder {
		public IMService getService() {
			return IMService.this;
		}
	}

	/**
	 * Runs the pooled list requests. As in ImageHelper.ImageHelperSerialExecutor, the Params
	 * constructor does the work (through PostRunnable) and leaves its String in the static
	 * result, which exe returns.
	 */
	public static class HttpPostSerialExecutor extends SerialExecutor {
		/**
		 * Shared by every Params: a Params built later replaces what an earlier one left before
		 * its exe call reads it.
		 */
		public static String result = null;

		public static class Params extends SerialExecutor.TaskParams {

			public Params(boolean manualConnect, int clientPort, String username, String password, String sex,
					String fromAge, String toAge, String country, String state, String fusernames, String memberType,
					String[] filterSearch, boolean delNotif, String action, boolean skipLock, boolean visitorOn,
					boolean isVideocall) {
				// Cleared first, so a request that stops early leaves null rather than the
				// previous request's string.
				result = null;
				// Nothing is posted without a running service or an action.
				if (Init.imService == null || action == null) {
					return;
				}
				// run() is called directly rather than on a new thread, so the post has finished
				// before the constructor returns and exe can read result.
				new PostRunnable(this, skipLock, action, manualConnect, clientPort, username, password, sex,
						fromAge, toAge, state, filterSearch, country, isVideocall, fusernames, memberType,
						visitorOn, delNotif).run();
				// PostRunnable keeps only the friend list; the member list search hands back its list too.
				if (action.equals("getMemberListParams") && Init.imService instanceof IMService) {
					result = ((IMService) Init.imService).lastRawMemberList;
				}
			}
		}

		@Override
		public void execute(final SerialExecutor.TaskParams params) {
		}

		/**
		 * Ignores params and hands back whatever the last constructed Params left in result.
		 */
		public String exe(final SerialExecutor.TaskParams params) {
			return result;
		}

		/** Drops the last result once the caller's time for it is over. */
		public void stop() {
			result = null;
		}
	}

	/**
	 * Sets up the shared statics that the request, notification and alarm methods read
	 * (notification manager, settings and editor, cache and download paths), then registers the
	 * meditation graph receiver that onDestroy unregisters.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate...");
		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		settings = getSharedPreferences("IMServiceSettings", Context.MODE_PRIVATE);
		editor = settings.edit();
		if (CACHE_DIR == null) {
			CACHE_DIR = getCacheDir().getAbsolutePath();
		}
		DOWNLOAD_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		newHttpClientUtil();
		registerReceiver(meditationGraphReceiver, new IntentFilter("Update Meditation Graph"));
	}

	/** GraphList asks for the week's meditation times when it shows; they come back as "Take Meditation List". */
	private final BroadcastReceiver meditationGraphReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A registered receiver's onReceive runs on the main thread, so the network request
			// goes to a new thread.
			new Thread() {
				@Override
				public void run() {
					getMeditationList();
				}
			}.start();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service after it is killed for memory.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// Stops the listener loop, closes the client socket and cancels the timers; the repeating
		// alarm is cancelled only by stopService.
		Log.d(TAG, "onDestroy...");
		unregisterReceiver(meditationGraphReceiver);
		stopListener();
		SocketOperator.shutdownClientSocket();
		cancelTimer();
		super.onDestroy();
	}

	/** A client whose proxy is the http.proxyHost/http.proxyPort setting, as BackgroundReceiver does it. */
	private static void newHttpClientUtil() {
		HttpClientUtil h = new HttpClientUtil(SERVER_URL, SERVER_HOST, -1, timeoutConnection, timeoutSocket);
		h.setProxy(System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort"));
		// the proxy is read when a client is built
		h.renew();
	}

	// ---------------------------------------------------------------- HTTP

	private static List<NameValuePair> form(String action, String... nameValues) {
		// Every form starts with its action, then the stored credentials when both username and
		// password are set, then the caller's name-value pairs. For example,
		// form("getFavoritesList", "next", "20") while logged in as ann gives
		// action=getFavoritesList, username=ann, password=..., next=20.
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("action", action));
		if (username != null && password != null) {
			pairs.add(new BasicNameValuePair("username", username));
			pairs.add(new BasicNameValuePair("password", password));
		}
		// Walks name-value pairs two at a time: a null value drops its pair, and an unpaired
		// trailing name is ignored.
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			if (nameValues[i + 1] != null) {
				pairs.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
			}
		}
		return pairs;
	}

	/** Posts the form and returns the reply body, or null when the server cannot be reached. */
	// one at a time: HttpClientUtil keeps the response of its post in a field that a second thread's post overwrites
	private static synchronized String postRaw(List<NameValuePair> pairs) {
		if (httpClientUtil == null) {
			newHttpClientUtil();
		}
		try {
			HttpResponse response = httpClientUtil.post(pairs, false, false, 0, false, false);
			// Only a 200 reply with a body counts. Any other status, a missing entity or an
			// exception gives null, the same as an unreachable server.
			if (response != null && response.getStatusLine().getStatusCode() == 200 && response.getEntity() != null) {
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (Exception e) {
			Log.d(TAG, "post | Exception: " + e);
		}
		return null;
	}

	/**
	 * The whole reply is read by XMLParsingDOM into a tag-to-value map; null when postRaw returned
	 * nothing.
	 */
	private static WeakHashMap<String, String> post(String action, String... nameValues) {
		String body = postRaw(form(action, nameValues));
		if (body == null) {
			return null;
		}
		try {
			return new XMLParsingDOM().parseXML(new ByteArrayInputStream(body.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/** The value of tag in the reply to action, or null. */
	private static String value(String tag, String action, String... nameValues) {
		// Any missing reply or missing tag gives null, so callers cannot tell the two apart.
		WeakHashMap<String, String> result = post(action, nameValues);
		return result == null ? null : result.get(tag);
	}

	/** The integer in tag, or fail when there is none. */
	private static int intValue(String tag, int fail, String action, String... nameValues) {
		// The value is trimmed and must be an optional minus followed by digits. For example, " 12
		// " gives 12, "-1" gives -1, and "ok" or no reply gives fail.
		String v = value(tag, action, nameValues);
		if (v != null && v.trim().matches("-?\\d+")) {
			return Integer.valueOf(v.trim());
		}
		return fail;
	}

	private static boolean ok(String tag, String action, String... nameValues) {
		// Only a reply of exactly 1 counts: 0, 2, -1, a non-number or no reply are all false.
		return intValue(tag, 0, action, nameValues) == 1;
	}

	private void parse(String xml, DefaultHandler handler) {
		// A null reply skips parsing, so no handler runs, no updateData is called and nothing is
		// broadcast.
		if (xml == null) {
			return;
		}
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// With namespace awareness the handlers receive local element names.
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);
		} catch (Exception e) {
			Log.d(TAG, "parse | Exception: " + e);
		}
	}

	private static String bitmapToString(Bitmap bitmap) {
		// A null bitmap gives null, which form() then drops, so no picture field is sent at all.
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 90, then Base64, so the picture travels as a plain form value.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return Base64.encodeBytes(out.toByteArray());
	}

	private static void broadcast(String action, String key, String value) {
		// Does nothing before Init.instance exists. The intent is limited to this app's package,
		// and a null value is sent as "".
		if (Init.instance != null) {
			Intent i = new Intent(action);
			i.setPackage(Init.instance.getPackageName());
			i.putExtra(key, value == null ? "" : value);
			Init.instance.sendBroadcast(i);
		}
	}

	// ---------------------------------------------------------------- account

	public String authenticateUser(String usernameText, String passwordText) {
		// Cleared first, so that form() adds no earlier account's credentials next to the login's
		// own username and password pairs.
		username = null;
		password = null;
		WeakHashMap<String, String> result = post("login", "username", usernameText, "password", passwordText);
		// null means the server could not be reached; the caller tells it apart from
		// Init.AUTHENTICATION_FAILED.
		if (result == null) {
			return null;
		}
		// Any authentication value other than "true", including a missing one, is a failed login.
		if (!"true".equals(result.get("authentication"))) {
			authenticated = false;
			return Init.AUTHENTICATION_FAILED;
		}
		// The account fields are stored only after a successful login; the form keeps the name as
		// typed, while username takes the server's name.
		usernameOrEmail = usernameText;
		password = passwordText;
		username = result.get("username");
		userface = result.get("userface");
		if (result.get("userpower") != null) userpower = result.get("userpower");
		if (result.get("usergender") != null) sex = result.get("usergender");
		if (result.get("syscode") != null) sysCode = result.get("syscode");
		// userid changes only when the reply's value is an integer; otherwise the earlier value
		// stays.
		if (result.get("userid") != null && Init.isInteger.matcher(result.get("userid")).matches()) {
			userid = Integer.valueOf(result.get("userid"));
		}
		newEmail = "true".equals(result.get("newEmail")) || "1".equals(result.get("newEmail"));
		Init.noAds = "true".equals(result.get("noAds"));
		if (result.get("itemTypeid") != null) Init.itemTypeid = result.get("itemTypeid");
		if (result.get("itemPrice") != null) Init.itemPrice = result.get("itemPrice");
		// Must be true before startListener, because the listener loop runs only while
		// authenticated.
		authenticated = true;
		Log.d(TAG, "authenticateUser | " + username + " logged in");

		// The listener goes first: startListener waits for the socket, and the getFriendList call
		// at the end then hands the server Init.no as the push port.
		startListener();
		startTimer();
		// BackgroundReceiver's periodic checks (battery, screen-off polling) run on this alarm, at the
		// user's check rate (Preferences: updateRate_, every 2 minutes with extendBatteryLife_ off)
		if (Boolean.valueOf(settings.getString("extendBatteryLife_" + usernameOrEmail, "true"))) {
			com.talrivan.tab.Preferences.setCustomUpdateRate();
		} else {
			ALARM_PERIOD = 120000;
			startAlarm();
		}
		sendLocation();
		// the PayPal library, which every PayPal route checks out on, is set up once per run
		if (Init.pp == null) {
			new Thread() {
				@Override
				public void run() {
					com.talrivan.activity.About.initLibrary(false);
				}
			}.start();
		}
		// Returns the raw friend list, or "true" when it could not be read, so a reachable login
		// is never reported as null here.
		String friendList = getFriendList(true, Init.no, username, password);
		return friendList == null ? "true" : friendList;
	}

	public String socialLogin(String socialMedia, String email, String socialUserid, String resourceId) {
		// The result is the sociallogin tag. Any value except AUTHENTICATION_FAILED marks the
		// session authenticated, and no reply is reported as AUTHENTICATION_FAILED.
		String r = value("sociallogin", "sociallogin", "provider", socialMedia, "email", email,
				"socialid", socialUserid, "resource", resourceId);
		if (r != null && !r.equals(Init.AUTHENTICATION_FAILED)) {
			authenticated = true;
		}
		return r == null ? Init.AUTHENTICATION_FAILED : r;
	}

	public String forgetPassword(String name) {
		// Returns the changepassword tag of the reply, or null when there is none.
		return value("changepassword", "forgetPassword", "name", name);
	}

	public int updateUserPassword(String user, String oldPassword, String newPassword) {
		// On 1 the stored password is replaced, so later forms carry the new one; any other result
		// leaves it.
		int r = intValue("changepassword", 0, "updateUserPassword", "oldPassword", oldPassword, "newPassword", newPassword);
		if (r == 1) {
			password = newPassword;
		}
		return r;
	}

	public int checkAge(int year, int month, int day) {
		// 0 means an impossible date. Otherwise 2 when the birth date is after the date 18 years
		// before today (under 18), and 1 when it is on or before it. Calendar is lenient, so day
		// 31 of a 30-day month rolls into the next month.
		if (month < 1 || month > 12 || day < 1 || day > 31 || year < 1900) {
			return 0;
		}
		Calendar adult = Calendar.getInstance();
		adult.add(Calendar.YEAR, -18);
		Calendar birth = Calendar.getInstance();
		birth.clear();
		birth.set(year, month - 1, day);
		return birth.after(adult) ? 2 : 1;
	}

	public String signUpUser(String newUsername, String newPassword, String email, String gender, int birthDay,
			int birthMonth, int birthYear, String userCountry, String state, boolean newsletter, String keycode,
			String invitecode, String countrycode) {
		// Builds its own pairs instead of using form(), so the stored credentials cannot be added
		// next to the new account's username and password; null values are dropped as in form().
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		String[] f = { "action", "signUpUser", "username", newUsername, "password", newPassword, "email", email,
				"sex", gender, "birthDay", String.valueOf(birthDay), "birthMonth", String.valueOf(birthMonth),
				"birthYear", String.valueOf(birthYear), "country", userCountry, "state", state,
				"newsletter", String.valueOf(newsletter), "keycode", keycode, "invitecode", invitecode,
				"countrycode", countrycode };
		for (int i = 0; i < f.length; i += 2) {
			if (f[i + 1] != null) pairs.add(new BasicNameValuePair(f[i], f[i + 1]));
		}
		String body = postRaw(pairs);
		WeakHashMap<String, String> result = null;
		try {
			result = body == null ? null : new XMLParsingDOM().parseXML(new ByteArrayInputStream(body.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
		}
		// "" when there was no reply or no signUpUser tag.
		return result == null || result.get("signUpUser") == null ? "" : result.get("signUpUser");
	}

	public void updateUserSyscodeImei(String autosyscode, String imei, String userpassword, String password2,
			String password3, String pass) {
		// Only syscode and imei are posted; the reply's getUserSysCode tag replaces sysCode when
		// present.
		String r = value("getUserSysCode", "updateUserSyscodeImei", "syscode", autosyscode, "imei", imei);
		if (r != null) sysCode = r;
	}

	public boolean saveNeedABreak(boolean deleteAccount, boolean metFromApp, boolean metElsewhere,
			boolean tooBusy, boolean notInterested, boolean other, String reason) {
		// Success is read from the reply's updateProfile tag.
		return ok("updateProfile", "saveNeedABreak", "deleteAccount", String.valueOf(deleteAccount),
				"metFromApp", String.valueOf(metFromApp), "metElsewhere", String.valueOf(metElsewhere),
				"tooBusy", String.valueOf(tooBusy), "notInterested", String.valueOf(notInterested),
				"other", String.valueOf(other), "reason", reason);
	}

	/** Tells the server the user leaves (offline), then stops the push channel and the timers. */
	public void hibernate(String a, String b) {
		// The logout post carries the stored credentials, so it is sent only while authenticated.
		if (authenticated) {
			post("logout");
		}
		// the user leaves: a copy of the chat history goes to the phone's storage (DatabaseHelper's backup)
		if (Init.myDbHelper != null) {
			Init.myDbHelper.backupDatabase();
		}
		// Cleared before stopping, so the listener loop and the timer tasks see it.
		authenticated = false;
		stopListener();
		SocketOperator.shutdownClientSocket();
		cancelTimer();
	}

	public void setUserAuthenticated(boolean val) {
		authenticated = val;
	}

	public boolean isUserAuthenticated() {
		return authenticated;
	}

	public void startService() {
		// Starts this service as a started service, so it keeps running after clients unbind.
		startService(new Intent(this, IMService.class));
	}

	public void stopService() {
		// Unlike hibernate, sends no logout, but also cancels the repeating alarm before stopSelf.
		authenticated = false;
		stopListener();
		SocketOperator.shutdownClientSocket();
		cancelTimer();
		stopAlarm();
		stopSelf();
	}

	// ---------------------------------------------------------------- lists

	public String getFriendList(boolean manualConnect, int clientPort, String user, String pass) {
		// clientPort tells the server the push port; next is the paging offset of the friend
		// request list.
		String raw = postRaw(form("getFriendList", "clientPort", String.valueOf(clientPort),
				"manualConnect", String.valueOf(manualConnect), "next", String.valueOf(Init.next_new_frn_request)));
		// A reply without <friends, or none at all, leaves lastRawFriendList and the friend lists
		// as they were and returns null.
		if (raw != null && raw.contains("<friends")) {
			lastRawFriendList = raw;
			// Recorded before parsing, so updateData, reached from the handler, appends unapproved
			// friends when the offset is above 0 and replaces them at 0.
			unapprovedOffset = Init.next_new_frn_request;
			parseFriendInfo(raw);
			return raw;
		}
		return null;
	}

	public String getLastRawFriendList() {
		return lastRawFriendList;
	}

	public void parseFriendInfo(String friendInfo) {
		parse(friendInfo, new FriendXMLHandler(this));
	}

	public String getMemberList(String user, String gender, String fromAge, String toAge, String memberCountry,
			String state, String[] filterSearch, boolean isVideocall) {
		// filterSearch must hold exactly 7 entries (filterBy, orderBy, intent, nearBy, miles,
		// photoonly, religion); any other length sends none of them, since null values are
		// dropped.
		String[] f = filterSearch != null && filterSearch.length == 7 ? filterSearch : new String[7];
		// a name other than the user's own is a search by username
		String search = user != null && user.length() > 0 && !user.equals(username) ? user : null;
		String raw = postRaw(form("getMemberList", "search", search, "sex", gender, "fromAge", fromAge, "toAge", toAge,
				"country", memberCountry, "state", state, "filterBy", f[0], "orderBy", f[1], "intent", f[2],
				"nearBy", f[3], "miles", f[4], "photoonly", f[5], "religion", f[6],
				"videocall", String.valueOf(isVideocall), "next", String.valueOf(Init.next)));
		// Kept even when null; updateData and HttpPostSerialExecutor.Params read it.
		lastRawMemberList = raw;
		if (raw != null) {
			parse(raw, new MemberXMLHandler(this, this));
		}
		return raw;
	}

	public void getMemberList(String user) {
		getMemberList(user, null, null, null, null, null, null, false);
	}

	public String getProfileList(String fusernames, String memberType, boolean visitorOn) {
		String raw = postRaw(form("getProfileList", "fusernames", fusernames, "memberType", memberType,
				"visitorOn", String.valueOf(visitorOn)));
		// When raw is null, parse skips it, so nothing is updated.
		parse(raw, new ProfileXMLHandler(this));
		return raw;
	}

	public void getSpotlightList() {
		parse(postRaw(form("getSpotlightList")), new SpotlightXMLHandler(this));
	}

	/** more: the next page after the Init.next_email emails held (EmailList's pull); otherwise the newest page. */
	public void getEmailList(String user, boolean more) {
		emailOffset = more ? Init.next_email : 0;
		// Stamped before the post, so a failed fetch also restarts the isEmailOverScheduled wait.
		emailLastReadTime = System.currentTimeMillis();
		parse(postRaw(form("getEmailList", "next", String.valueOf(emailOffset))), new EmailXMLHandler(this, this));
	}

	public void getFavoritesList(String user, boolean refresh) {
		// refresh starts again from 0, so updateData replaces the favourites; otherwise the page
		// at Init.next_fav is appended.
		favoritesOffset = refresh ? 0 : Init.next_fav;
		parse(postRaw(form("getFavoritesList", "next", String.valueOf(favoritesOffset))), new FavoritesXMLHandler(this));
	}

	public void getPhotoGalleryList(boolean delNotif) {
		photoGalleryOffset = Init.next_photo_gallery;
		// Clears the photo notification, whose id is (username + "_photo").hashCode().
		if (delNotif && mNM != null) {
			mNM.cancel((username + "_photo").hashCode());
		}
		parse(postRaw(form("getPhotoGalleryList", "next", String.valueOf(photoGalleryOffset))), new PhotoGalleryXMLHandler(this));
	}

	public String getMeditationList() {
		String raw = postRaw(form("getMeditationList"));
		parse(raw, new MeditationXMLHandler(this));
		return raw;
	}

	public String[] getInappProduct() {
		// The names are read back from InappController after parsing; when the reply could not be
		// parsed, they are those of the products already held.
		String raw = postRaw(form("getInappProduct"));
		parse(raw, new InappProductXMLHandler(this));
		String[] names = new String[InappController.getSize()];
		for (int i = 0; i < names.length; i++) {
			names[i] = InappController.getInappProduct(i).inappnameid;
		}
		return names;
	}

	// ---------------------------------------------------------------- IUpdateData

	public void updateData(FriendInfo[] friends, FriendInfo[] unapproved) {
		// A null friends array keeps the current friend list; the unapproved list is still set or
		// appended.
		if (friends != null) {
			FriendController.setFriendsInfo(friends);
		}
		if (unapprovedOffset > 0) {
			FriendController.addUnapprovedFriendsInfo(unapproved);
		} else {
			FriendController.setUnapprovedFriendsInfo(unapproved);
		}
		// Both screens receive the same raw friend list.
		broadcast("FriendList Update Data", "friendList", lastRawFriendList);
		broadcast("UnApprovedFriendList Update Data", "friendList", lastRawFriendList);
		// the open chat's title follows its friend's personal message, "name: sign" as Messaging shows it
		FriendInfo active = FriendController.getFriendInfo(FriendController.getActiveFriend());
		if (friends != null && active != null) {
			// A blank personal message shows as "-". For example, ann with the message "hi" gives
			// the title "ann: hi".
			String sign = active.fusersign == null || active.fusersign.trim().length() == 0 ? "-" : active.fusersign;
			broadcast("Set Messaging Titlle", "messagingtitle", active.fusername + ": " + sign);
		}
	}

	public void updateData(MemberInfo[] membersInfo) {
		MemberController.setMembersInfo(membersInfo);
		// An empty or null result sends a No Records broadcast instead of the raw list.
		if (membersInfo == null || membersInfo.length == 0) {
			broadcast("MemberList No Records", "memberList", "");
		} else {
			broadcast("MemberList Update Data", "memberList", lastRawMemberList);
		}
	}

	public void updateData(PhotoGalleryInfo[] photoGalleryInfo) {
		// Offset 0 replaces the gallery, anything above it appends the page.
		if (photoGalleryOffset > 0) {
			PhotoGalleryController.addPhotoGalleryInfo(photoGalleryInfo);
		} else {
			PhotoGalleryController.setPhotoGalleryInfo(photoGalleryInfo);
		}
		broadcast("Photo Gallery Data", "getPhotoGalleryList", String.valueOf(photoGalleryInfo == null ? 0 : photoGalleryInfo.length));
	}

	public void updateData(EmailInfo[] emailInfo) {
		// Offset 0 replaces the emails; above 0 the page is appended.
		if (emailOffset > 0) {
			EmailController.addEmail(emailInfo);
		} else {
			EmailController.setEmailsInfo(emailInfo);
		}
		// the email tab's bubble counts the unread rows, as EmailList does, before that tab is opened
		int unread = 0;
		EmailInfo[] emails = EmailController.getEmailInfo();
		// Counts over the whole merged list. An mnewemail of "2" counts, while "0", "" or a
		// non-number does not.
		for (int i = 0; emails != null && i < emails.length; i++) {
			if (emails[i] != null && emails[i].mnewemail != null && Init.isInteger.matcher(emails[i].mnewemail).matches()
					&& Integer.valueOf(emails[i].mnewemail) > 0) {
				unread++;
			}
		}
		com.talrivan.activity.MultiPurposeTab.setEmailCount(unread);
		broadcast("EmailList Update Data", "getEmailList", String.valueOf(emailInfo == null ? 0 : emailInfo.length));
	}

	public void updateData(final ProfileInfo[] profileInfo) {
		ProfileController.setProfileInfo(profileInfo);
		// the favourites and friend request rows read their headlines from the shared adapters
		Init.handler.post(new Runnable() {
			@Override
			public void run() {
				if (Init.favoritesAdapter != null) {
					Init.favoritesAdapter.setProfileInfo(profileInfo);
				}
				if (Init.unApprovedFriendListAdapter != null) {
					Init.unApprovedFriendListAdapter.setProfileInfo(profileInfo);
				}
			}
		});
		// Joins the member names with commas, for example "ann,bob".
		StringBuilder names = new StringBuilder();
		for (int i = 0; profileInfo != null && i < profileInfo.length; i++) {
			if (profileInfo[i] != null) names.append(i > 0 ? "," : "").append(profileInfo[i].musername);
		}
		broadcast("Profile Update Data", "profileList", names.toString());
	}

	public void updateData(FavoritesInfo[] favoritesInfo) {
		if (favoritesOffset > 0) {
			FavoritesController.addFavorites(favoritesInfo);
		} else {
			FavoritesController.setFavoritesInfo(favoritesInfo);
		}
		broadcast("Favorite Update Data", "getFavoritesList", String.valueOf(favoritesInfo == null ? 0 : favoritesInfo.length));
	}

	public void updateData(InappProduct[] inappProducts) {
		InappController.setInappProduct(inappProducts);
		broadcast("BuyCallCredit Update Credit", "getInappProduct", String.valueOf(inappProducts == null ? 0 : inappProducts.length));
	}

	public void updateData(MeditationInfo[] meditationInfo) {
		MeditationController.setMeditationInfo(meditationInfo);
		broadcast("Take Meditation List", "getMeditationList", String.valueOf(meditationInfo == null ? 0 : meditationInfo.length));
	}

	public void updateData(SpotlightInfo[] spotlightInfo) {
		SpotlightController.setSpotlightInfo(spotlightInfo);
	}

	// ---------------------------------------------------------------- friends

	public int getUserSysCode(String fusername) {
		// 0 on any failure.
		return intValue("getUserSysCode", 0, "getUserSysCode", "fusername", fusername);
	}

	public int addNewFriendRequest(String fusername) {
		// On 1 the friend list is fetched again so the request shows up.
		int r = intValue("addNewFriend", 0, "addNewFriendRequest", "fusername", fusername);
		if (r == 1) {
			getFriendList(false, Init.no, username, password);
		}
		return r;
	}

	/** Both lists are comma separated names; one of them is null. */
	public boolean sendFriendsReqsResponse(String approvedNames, String discardedNames) {
		// Approved names are used when both lists are given. On success each name in the list
		// leaves the unapproved list, for example "ann,bob" removes both, and empty items are
		// skipped.
		boolean r = ok("acceptAddFriend", "sendFriendsReqsResponse", "approve", approvedNames, "discard", discardedNames);
		if (r) {
			String[] names = (approvedNames != null ? approvedNames : discardedNames != null ? discardedNames : "").split(",");
			for (String name : names) {
				if (name.length() > 0) FriendController.removeUnapprovedFriendsInfo(name);
			}
		}
		return r;
	}

	public boolean delUserFriend(String fusername) {
		return ok("delUserFriend", "delUserFriend", "fusername", fusername);
	}

	/** type 1 blocks the friend, 2 unblocks (the friend list marks them fisblocked 1 and 2). */
	public boolean blockUserFriend(String fusername, int type) {
		return ok("blockUserFriend", "blockUserFriend", "fusername", fusername, "block", String.valueOf(type));
	}

	/** Own status (0 online .. 7 offline), personal message and, when given, a new face picture. */
	public boolean updateOnlineStatus(String user, int status, String message, Bitmap face) {
		// Without a face bitmap no userface field is sent. Success requires changestatus of
		// exactly "1".
		WeakHashMap<String, String> r = post("updateOnlineStatus", "status", String.valueOf(status), "sign", message,
				"userface", bitmapToString(face));
		if (r == null || !"1".equals(r.get("changestatus"))) {
			return false;
		}
		if (r.get("userface") != null) {
			userface = r.get("userface");
		}
		return true;
	}

	public boolean isTyping(String fusername) {
		// Sends typing=true; the 1 s timer sends the matching typing=false through the same
		// action.
		return ok("typing", "typing", "fusername", fusername, "typing", "true");
	}

	/** Sends one chat line (URL-encoded by the caller) to fusername; the server pushes it on; a line it took is kept in the history. */
	public boolean sendMessage(String user, String fusername, String message, boolean flash, String rand,
			boolean isTeltevik) {
		// the line ends the typing notice (emptying the message box after a send marks typing)
		FriendController.setUserTyping(false);
		boolean r = ok("messaging", "sendMessage", "fusername", fusername, "msg", message, "flash", String.valueOf(flash),
				"rand", rand, "teltevik", String.valueOf(isTeltevik));
		// Only a line the server accepted goes into the history, URL-decoded back to the text the
		// user typed; a decoding failure is logged and the send still counts.
		if (r) {
			try {
				Messaging.insertMessageHistory(user, fusername, URLDecoder.decode(message, "UTF-8"), Init.formatter.format(new Date()));
			} catch (Exception e) {
				Log.d(TAG, "sendMessage | Exception: " + e);
			}
		}
		return r;
	}

	public int updMsgToRead(String id) {
		// 0 on failure.
		return intValue("updMsgToRead", 0, "updMsgToRead", "id", id);
	}

	// ---------------------------------------------------------------- members, profiles, photos

	public String interested(String fusername) {
		// Returns the raw getProfileList tag of the reply, or null.
		return value("getProfileList", "interested", "fusername", fusername);
	}

	public boolean saveInterest(String fusername, boolean like) {
		// Any value in the getProfileList tag counts as saved.
		return value("getProfileList", "saveInterest", "fusername", fusername, "like", String.valueOf(like)) != null;
	}

	/** The next member to meet: {username, header image, title}, or null. */
	public String[] meetme(int fromAge, int toAge, boolean opposite) {
		// Without a username in the reply there is no member, so null; the other two entries may
		// be null.
		WeakHashMap<String, String> r = post("meetme", "fromAge", String.valueOf(fromAge), "toAge",
				String.valueOf(toAge), "opposite", String.valueOf(opposite));
		if (r == null || r.get("username") == null) {
			return null;
		}
		return new String[] { r.get("username"), r.get("userface"), r.get("messaging") };
	}

	public boolean report(String fusername, String reason) {
		// report, blockMember and isMemberBlocked all read their result from the blockMember tag.
		return ok("blockMember", "report", "fusername", fusername, "reason", reason);
	}

	public boolean blockMember(String fusername, boolean block) {
		return ok("blockMember", "blockMember", "fusername", fusername, "block", String.valueOf(block));
	}

	public boolean isMemberBlocked(String fusername) {
		return ok("blockMember", "isMemberBlocked", "fusername", fusername);
	}

	public boolean saveChangeRequest(String type, String value) {
		return ok("saveChangeRequest", "saveChangeRequest", "type", type, "value", value);
	}

	public boolean updateProfile(String headline, String aboutme, boolean publicview, String relationship,
			String intent, boolean spotlight, String birthdate, int height, String profileCountry, String state,
			String religious, String languages, String ethnic, String bodytype, String education, String occupation,
			String exercise, String diet, String smoke, String drink, String bodyarts, String havekids,
			String wantkids, String interest) {
		// Profile fields go out with an m prefix; success is the updateProfile tag being 1.
		return ok("updateProfile", "updateProfile", "mheadline", headline, "maboutuser", aboutme,
				"mpublicview", String.valueOf(publicview), "mrelationship", relationship, "mintent", intent,
				"mspotlight", String.valueOf(spotlight), "mbirthdate", birthdate, "mheight", String.valueOf(height),
				"mcountry", profileCountry, "mstate", state, "mreligious", religious, "mlanguages", languages,
				"methnic", ethnic, "mbodytype", bodytype, "meducation", education, "moccupation", occupation,
				"mexercise", exercise, "mdiet", diet, "msmoke", smoke, "mdrink", drink, "mbodyarts", bodyarts,
				"mhavekids", havekids, "mwantkids", wantkids, "minterest", interest);
	}

	public int getNoOfPhotos(String fusername, boolean a, boolean b) {
		// -1 when the count cannot be read.
		return intValue("newphoto", -1, "getNoOfPhotos", "fusername", fusername);
	}

	public boolean delPhoto(String user, String fname, int code, boolean headerImg) {
		return ok("newphoto", "delPhoto", "fname", fname, "header", String.valueOf(headerImg));
	}

	/** 1 when the user has a header photo, 2 when one must be uploaded first, 0 on error. */
	public int checkPhotoExist() {
		// For example, -1 gives 0, 0 gives 2 and 3 gives 1.
		int n = getNoOfPhotos(username, false, true);
		return n < 0 ? 0 : n > 0 ? 1 : 2;
	}

	/** 1 when the user has a face picture, 2 when it is still the default. */
	public int checkUserfaceExist() {
		if (username == null) {
			return 0;
		}
		// 0 before anyone is logged in.
		return userface == null || userface.length() == 0 || userface.equals("default.gif") ? 2 : 1;
	}

	public boolean sharePhoto(String user, String fusername, Bitmap bitmap) {
		// No bitmap means no photo field is sent.
		return ok("photosharing", "sharePhoto", "fusername", fusername, "photo", bitmapToString(bitmap));
	}

	/** names: the quoted, comma separated file names of received photos. */
	public boolean delPhotoGallery(String names) {
		return ok("delPhotoGallery", "delPhotoGallery", "names", names);
	}

	// ---------------------------------------------------------------- favourites

	public int addFavoritesRequest(String fusername, String user) {
		// 0 on failure, while isFavorites gives -1, so callers must check each method's own
		// failure value.
		return intValue("addFavorites", 0, "addFavoritesRequest", "fusername", fusername);
	}

	public int isFavorites(String fusername) {
		return intValue("getFavoritesList", -1, "isFavorites", "fusername", fusername);
	}

	public int deleteFavorites(String ids, String user) {
		return intValue("deleteFavorites", 0, "deleteFavorites", "ids", ids);
	}

	// ---------------------------------------------------------------- email

	/** -1 the receiver's country is closed, 0 failed, 1 may write, 2 an earlier email is still unread. */
	public int checkNoUnreadMessage(String fusername) {
		return intValue("newmsg", 0, "checkNoUnreadMessage", "fusername", fusername);
	}

	/**
	 * A new email (subjectId null) gives its subject id; a reply to subjectId gives -99. -2 when
	 * nothing was sent.
	 */
	public int composeEmail(String subject, String user, String to, String msg, int fromUserid, String messageId,
			String subjectId) {
		return intValue("composeEmail", -2, "composeEmail", "subject", subject, "to", to, "msg", msg,
				"messageid", messageId, "subjectid", subjectId);
	}

	public int updateEmailToRead(String user, int subjectId) {
		// The subject id is sent as a string.
		return intValue("updateEmail", 0, "updateEmailToRead", "subjectid", String.valueOf(subjectId));
	}

	public boolean deleteEmail(String user, String subjectIds) {
		return ok("deleteEmail", "deleteEmail", "subjectids", subjectIds);
	}

	// ---------------------------------------------------------------- calls, credit, purchases

	public int allowCall(String fusername) {
		// -1 when no answer could be read.
		return intValue("allowCall", -1, "allowCall", "fusername", fusername);
	}

	/** {credit in seconds, earned seconds}; credit -1 when it could not be read. */
	public String[] getCallCredit() {
		// Without the getCallCredit tag, {"-1", "0"}; a missing earnedCredit alone gives "0".
		WeakHashMap<String, String> r = post("getCallCredit");
		if (r == null || r.get("getCallCredit") == null) {
			return new String[] { "-1", "0" };
		}
		return new String[] { r.get("getCallCredit"), r.get("earnedCredit") == null ? "0" : r.get("earnedCredit") };
	}

	public int updateCallCredit() {
		return intValue("updateCallCredit", -1, "updateCallCredit");
	}

	public int saveCallCredit(int seconds, String reason, String sku, String price, String timestamp) {
		return intValue("saveCallCredit", -1, "saveCallCredit", "seconds", String.valueOf(seconds), "reason", reason,
				"sku", sku, "price", price, "timestamp", timestamp);
	}

	/** {who may call (all, friends, none), which gender may call, news email, email notice, chat notice, photo sharing}. */
	public String[] getCallRestriction() {
		// null when the main tag is missing; the other five entries may still be null.
		WeakHashMap<String, String> r = post("getCallRestriction");
		if (r == null || r.get("getCallRestriction") == null) {
			return null;
		}
		return new String[] { r.get("getCallRestriction"), r.get("getCallGender"), r.get("getNewsEmail"),
				r.get("getNotifEmail"), r.get("getNotifChat"), r.get("allowshare") };
	}

	public boolean saveCallRestriction(boolean friendsOnly, String restriction, boolean allowAll, String gender,
			boolean newsEmail, boolean notifEmail, boolean notifChat, boolean allowShare) {
		return ok("saveCallRestriction", "saveCallRestriction", "friendsOnly", String.valueOf(friendsOnly),
				"restriction", restriction, "allowAll", String.valueOf(allowAll), "gender", gender,
				"newsEmail", String.valueOf(newsEmail), "notifEmail", String.valueOf(notifEmail),
				"notifChat", String.valueOf(notifChat), "allowshare", String.valueOf(allowShare));
	}

	public boolean regSIPAfterInstallPlugin() {
		return ok("regSIP", "regSIP");
	}

	public void getPaypalKey() {
		// Both values must be present, or the earlier PayPal settings stay.
		WeakHashMap<String, String> r = post("paypal_key");
		if (r != null && r.get("paypal_appid") != null && r.get("paypal_receipient") != null) {
			PAYPAL_APPID = r.get("paypal_appid");
			PAYPAL_RECEIPIENT = r.get("paypal_receipient");
		}
	}

	// ---------------------------------------------------------------- location, meditation

	public boolean showLocation(boolean show) {
		return ok("showLocation", "showLocation", "show", String.valueOf(show));
	}

	/** The device's last known position goes to the server (the member search's distances and Near me). */
	private void sendLocation() {
		// The newest fix across the enabled providers is chosen, by each location's time.
		Location last = null;
		try {
			LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (last == null || l.getTime() > last.getTime())) {
					last = l;
				}
			}
		} catch (SecurityException e) {
			Log.d(TAG, "sendLocation | no location permission");
		}
		// With no known fix nothing is posted and gpsLastReadTime is left, so the 30 s timer tries
		// again on its next run.
		if (last != null) {
			saveLocation(null, last.getLatitude(), last.getLongitude(), null, null);
		}
	}

	public boolean saveLocation(String location, double latitude, double longitude, String postcode, String suburb) {
		// Stamped before the post, so a failed send also waits ALARM_PERIOD before the timer
		// retries.
		gpsLastReadTime = System.currentTimeMillis();
		return ok("showLocation", "saveLocation", "location", location, "latitude", String.valueOf(latitude),
				"longitude", String.valueOf(longitude), "postcode", postcode, "suburb", suburb);
	}

	/** Sends the meditation sessions not yet on the server and marks them sent. */
	public void saveMeditationSession() {
		// Without the database helper there is nothing to send.
		if (Init.myDbHelper == null) {
			return;
		}
		SQLiteDatabase db = Init.myDbHelper.getReadableDatabase();
		Cursor c = null;
		try {
			// Picks rows whose updated column is null or anything but "true", that is, sessions
			// not yet accepted.
			c = db.query("meditation_session", new String[] { "id", "duration", "start", "end", "completed" },
					"updated IS NULL OR updated<>?", new String[] { "true" }, null, null, null);
			while (c.moveToNext()) {
				// Each session is posted by itself; only rows the server accepts are marked, so a
				// failed one is picked up by the next call.
				if (ok("saveMeditationSession", "saveMeditationSession", "duration", c.getString(1), "start",
						c.getString(2), "end", c.getString(3), "completed", c.getString(4))) {
					db.execSQL("UPDATE meditation_session SET updated=? WHERE id=?", new Object[] { "true", c.getInt(0) });
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "saveMeditationSession | Exception: " + e);
		} finally {
			if (c != null) c.close();
		}
	}

	// ---------------------------------------------------------------- push channel

	public void startListener() {
		// Cleared first, so a thread that is still running keeps looping instead of exiting on a
		// stale stop.
		listenerStopped = false;
		// At most one listener thread runs at a time.
		if (listenerThread != null && listenerThread.isAlive()) {
			return;
		}
		listenerThread = new Thread() {
			@Override
			public void run() {
				SocketOperator socketOperator = new SocketOperator(IMService.this);
				while (authenticated && !listenerStopped) {
					// The port is remembered before listening, so a port that startListening
					// changes can be detected.
					int port = Init.no;
					int r = socketOperator.startListening(IMService.this, IMService.this, Context.CONNECTIVITY_SERVICE);
					Log.d(TAG, "startListening returned " + r);
					// When Init.no changed during startListening, getFriendList passes the new
					// port to the server.
					if (authenticated && !listenerStopped && Init.no != port) {
						// a new port was chosen: tell the server
						getFriendList(true, Init.no, username, password);
					}
					// 0 restarts listening at once; 2 waits 5 s and any other value 0.5 s before
					// the next try.
					if (r != 0) {
						try {
							Thread.sleep(r == 2 ? 5000 : 500);
						} catch (InterruptedException e) {
							// An interrupt ends the thread.
							return;
						}
					}
				}
			}
		};
		listenerThread.start();
		// the socket must be bound before the server is told the port
		for (int i = 0; i < 20 && !socketOpened; i++) {
			try {
				// Up to 20 waits of 50 ms, so at most about 1 s, then it returns whether or not
				// the socket opened.
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	public void stopListener() {
		// Only a flag: the thread checks it between startListening calls, and the callers here
		// also shut the client socket.
		listenerStopped = true;
	}

	public void resumeListener() {
		// Does nothing after logout, so the listener cannot run without an account.
		if (authenticated) {
			startListener();
		}
	}

	public boolean isTimerLessPeriodLimit() {
		// True while less than ALARM_PERIOD has passed since reloadLastReadTime.
		return System.currentTimeMillis() - reloadLastReadTime < ALARM_PERIOD;
	}

	private static String param(HashMap<String, String> p, String key) {
		// A missing key reads as "", so the comparisons below do not meet null.
		String v = p.get(key);
		return v == null ? "" : v;
	}

	/**
	 * One pushed line, "rand=R&type=T&from=NAME&...": a chat message or flash, typing, a friend
	 * request or status change (the friend list is fetched again), a new email or a shared photo.
	 */
	public void messageReceived(String line) {
		// Splits the line on '&' and each pair at its first '='. A pair with no name or no '=' is
		// skipped, and a value that fails URL-decoding is dropped. For example,
		// "type=typing&from=ann&typing=true" gives three entries.
		HashMap<String, String> p = new HashMap<String, String>();
		for (String pair : line.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				try {
					p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (Exception e) {
				}
			}
		}
		final String type = param(p, "type");
		final String from = param(p, "from");
		Log.d(TAG, "messageReceived | " + type + " from " + from);
		// Unknown types are ignored.
		if (type.equals("message")) {
			// the friend's line ends their typing notice
			Intent typing = new Intent("Is Typing");
			typing.putExtra("fusername", from);
			typing.putExtra("typing", "false");
			if (Init.instance != null) Init.instance.sendBroadcast(typing);
			// A flash message is stored and shown as the text "FLASH" instead of its msg.
			boolean flash = "true".equals(p.get("flash"));
			showMessage(from, flash ? "FLASH" : param(p, "msg"), param(p, "time"), flash);
		} else if (type.equals("typing")) {
			Intent i = new Intent("Is Typing");
			i.putExtra("fusername", from);
			i.putExtra("typing", param(p, "typing"));
			if (Init.instance != null) Init.instance.sendBroadcast(i);
		} else if (type.equals("friendrequest") || type.equals("status")) {
			// The list fetches run on new threads, so this method returns without waiting for the
			// post.
			new Thread() {
				@Override
				public void run() {
					getFriendList(false, Init.no, username, password);
				}
			}.start();
		} else if (type.equals("email")) {
			// Marks new email before the fetch, whether or not it succeeds.
			newEmail = true;
			new Thread() {
				@Override
				public void run() {
					getEmailList(username, false);
				}
			}.start();
		} else if (type.equals("photo")) {
			new Thread() {
				@Override
				public void run() {
					getPhotoGalleryList(false);
				}
			}.start();
		}
	}

	/** Into the history, and into the open chat with from or else with a new-message mark and a notification. */
	private void showMessage(String from, String msg, String time, boolean flash) {
		// A push line without a time is stamped with the current time.
		String timestamp = time.length() > 0 ? time : Init.formatter.format(new Date());
		// Every message reaches the history first, whether or not its chat is open.
		Messaging.insertMessageHistory(from, username, msg, timestamp);
		// Shown in place only when from is the active friend, the app is not minimized and
		// Messaging is the current activity.
		if (from.equals(FriendController.getActiveFriend()) && !Init.minimized
				&& TaskUtil.getCurrentClass(Init.instance).contains("com.talrivan.activity.Messaging")) {
			int width = getResources().getDisplayMetrics().widthPixels;
			Messaging.appendToMessageHistory(Init.instance, from, username, msg, width, timestamp, true, flash,
					flash ? 2 : -1, false);
			// A message shown in the open chat gets no mark and no notification.
			return;
		}
		// the sender's chat joins the open conversations (chat tab, FADAPTER as MessagingGroup makes it) with a new-message mark
		Init.handler.post(new Runnable() {
			@Override
			public void run() {
				FriendInfo friend = FriendController.getFriendInfo(from);
				// The shared chat adapter is created here when no screen has made it yet.
				if (FriendInfo.FADAPTER == null) {
					FriendInfo.FADAPTER = new ChatCustomAdapter(Init.instance);
				}
				// The sender is added only when known in the friend list and not already in the
				// open chats.
				if (friend != null && !FriendInfo.FADAPTER.checkExistItem(from)) {
					FriendInfo.FADAPTER.addItem(from, friend.fusersign, friend.fuserstatus,
							FriendInfo.FADAPTER.getFuserfaceIconBitmap(from), friend.fuserface, friend.fusergender, R.drawable.blank);
				}
				try {
					// A flash marks the chat with 2, a normal line with 1.
					ChatCustomAdapter.updateNewMsgData(from, false, true, flash ? 2 : 1);
				} catch (Exception e) {
					Log.d(TAG, "updateNewMsgData | Exception: " + e);
				}
			}
		});
		// the friend list marks the sender's row and counts it on the friends tab
		Init.handler.post(new Runnable() {
			@Override
			public void run() {
				FriendList.updateFirstNewMsgData(from, false, true);
			}
		});
		// Notifications are skipped when silentMode_ is "true" for this user.
		if (mNM != null && !Boolean.valueOf(settings.getString("silentMode_" + usernameOrEmail, "false"))) {
			FriendInfo friend = FriendController.getFriendInfo(from);
			Intent i = new Intent(this, Messaging.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra(FriendInfo.FUSERNAME, from);
			i.putExtra(FriendInfo.MESSAGE, msg);
			i.putExtra(FriendInfo.SHOWHISTORY, "true");
			if (friend != null) {
				i.putExtra(FriendInfo.FUSERSIGN, friend.fusersign);
				i.putExtra(FriendInfo.FUSERFACE, friend.fuserface);
				i.putExtra(FriendInfo.FSYSCODE, friend.fsyscode);
				i.putExtra(FriendInfo.FUSERGENDER, friend.fusergender);
			}
			// one request code per sender, so each sender's notification opens its own chat
			PendingIntent contentIntent = PendingIntent.getActivity(this, from.hashCode(), i,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.onlinenewmsg)
					.setContentTitle(from).setContentText(msg).setContentIntent(contentIntent).setAutoCancel(true).build();
			// Messaging cancels it under the same id when it opens
			mNM.notify((from + msg).hashCode(), notification);
		}
	}

	// ---------------------------------------------------------------- timers and alarms

	/** Fetches the friend list every TIMER_PERIOD while the push channel is down. */
	private void startTimer() {
		// Cancels any earlier Timer first, so only one set of tasks runs.
		cancelTimer();
		timer = new Timer();
		// First run after TIMER_PERIOD, then every TIMER_PERIOD, on the Timer's own thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Polls only while logged in, not paused by waitTimer and without the push
				// channel.
				if (authenticated && !timerWaiting && !connected) {
					getFriendList(false, Init.no, username, password);
				}
				// with ads on, MemberList's "Buy App" reminder is due once its timeout has passed
				if (authenticated && !Init.noAds && !Init.tempNoAds
						&& System.currentTimeMillis() - buyTimerLastReadTime > buyTimerMaxTimeout) {
					broadcast(com.talrivan.activity.MemberList.BUYAPP, "", "");
				}
				// The location is resent once ALARM_PERIOD has passed since the last saveLocation.
				if (authenticated && isGPSTimeoutOverPeriodLimit()) {
					sendLocation();
				}
			}
		}, TIMER_PERIOD, TIMER_PERIOD);
		// while the user types in the open chat (Messaging sets the flag and stamps each edit), its friend gets a
		// typing notice, and a stopped-typing one once the last edit is 3 s old
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Every second. A set typing flag is cleared and one typing notice goes out.
				// Otherwise, once the last edit is over 3 s old, one stopped-typing notice goes
				// out and the stamp is reset. For example, an edit at 0 s gives typing near 1 s
				// and stopped near 4 s.
				String friend = FriendController.getActiveFriend();
				if (authenticated && FriendController.getUserTyping() && friend != null) {
					FriendController.setUserTyping(false);
					isTyping(friend);
				} else if (authenticated && friend != null && timerLastReadTime3 > 0
						&& System.currentTimeMillis() - timerLastReadTime3 > 3000) {
					timerLastReadTime3 = 0;
					ok("typing", "typing", "fusername", friend, "typing", "false");
				}
			}
		}, 1000, 1000);
	}

	private void cancelTimer() {
		// A cancelled Timer cannot take new tasks, so it is dropped and startTimer builds a new
		// one.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public void waitTimer() {
		// Pauses only the friend list poll; the other timer work goes on.
		timerWaiting = true;
	}

	public void notifyTimer() {
		timerWaiting = false;
	}

	public boolean isTimerPeriodOverPeriod() {
		return System.currentTimeMillis() - timerPeriodLastReadTime > TIMER_PERIOD;
	}

	public boolean isTimerSocketTimeoutOverPeriodLimit() {
		return System.currentTimeMillis() - timerSocketTimeoutLastReadTime > SOCKET_TIMEOUT_PERIOD;
	}

	public boolean isGPSTimeoutOverPeriodLimit() {
		// True once ALARM_PERIOD has passed since gpsLastReadTime, including before any location
		// was sent.
		return System.currentTimeMillis() - gpsLastReadTime > ALARM_PERIOD;
	}

	/** Email is due when the user's schedule (emailScheduled_, in minutes) has passed since the last fetch. */
	public boolean isEmailOverScheduled() {
		// Minutes from the user's emailScheduled_ setting, 1 by default. For example, 5 means due
		// after 300000 ms since emailLastReadTime.
		int minutes = settings == null ? 1 : settings.getInt("emailScheduled_" + usernameOrEmail, 1);
		return System.currentTimeMillis() - emailLastReadTime > 60000L * minutes;
	}

	public void playSoundOnBackground() {
		// Plays only when silentMode_ is not "true" and the sound executor exists.
		if (settings != null && !Boolean.valueOf(settings.getString("silentMode_" + usernameOrEmail, "false"))
				&& Init.soundHelperSE != null) {
			Init.soundHelperSE.exe(new Init.SoundHelperSerialExecutor.Params(1, "playSound", false, true));
		}
	}

	private PendingIntent alarmIntent(boolean meditation) {
		// Both alarms go to BackgroundReceiver; the meditation one is told apart by its
		// meditationReminder extra.
		Intent i = new Intent(this, BackgroundReceiver.class);
		if (meditation) {
			i.putExtra("meditationReminder", "true");
		}
		// Extras do not make PendingIntents distinct, so request codes 0 and 1 keep the two alarms
		// apart; cancelling one leaves the other.
		return PendingIntent.getBroadcast(this, meditation ? 1 : 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** Wakes BackgroundReceiver every ALARM_PERIOD for the background checks. */
	public void startAlarm() {
		// The first wake is one ALARM_PERIOD from now. The same PendingIntent replaces any earlier
		// repeating alarm, so a new ALARM_PERIOD takes over on the next call.
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_PERIOD, ALARM_PERIOD,
				alarmIntent(false));
	}

	/**
	 * Cancels through an equal PendingIntent built the same way.
	 */
	public void stopAlarm() {
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent(false));
	}

	/** Schedules the daily meditation reminder at the user's hour and minute, when it is on. */
	public void startAlarmMeditation() {
		// Nothing is scheduled unless the user turned the reminder on.
		if (settings == null || !settings.getBoolean("meditationReminder_" + usernameOrEmail, false)) {
			return;
		}
		// Today at the chosen hour and minute. For example, 07:30 asked at 09:00 is moved to 07:30
		// tomorrow.
		Calendar when = Calendar.getInstance();
		when.set(Calendar.HOUR_OF_DAY, settings.getInt("meditationReminderHour_" + usernameOrEmail, 0));
		when.set(Calendar.MINUTE, settings.getInt("meditationReminderMinute_" + usernameOrEmail, 0));
		when.set(Calendar.SECOND, 0);
		// A time equal to now counts as already past.
		if (when.getTimeInMillis() <= System.currentTimeMillis()) {
			when.add(Calendar.DAY_OF_MONTH, 1);
		}
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(),
				alarmIntent(true));
		// The alarm fires once; the flag records that a reminder is pending.
		Init.meditationReminderScheduled = true;
	}

	/**
	 * Cancels through the same request code 1 intent, so the repeating alarm is untouched.
	 */
	public void stopAlarmMeditation() {
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent(true));
	}
}
