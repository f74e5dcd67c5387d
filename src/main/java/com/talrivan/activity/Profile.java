/*
 * Shows one member's profile screen and its actions: like, favorite, add friend, report or block,
 * email, call and share. onCreate only sets the layout. About 100 ms after each resume, the first
 * pass binds the title bar, ads and a few views, runs initLayout to copy the launching intent's
 * extras into fields, and runs downloadHeaderImg to fetch the three header photos. It then
 * broadcasts SHOW_PROFILE, which MessageReceiver turns into showProfile, and showProfile fills
 * every view. Because of this order, initLayout must run before downloadHeaderImg, and both must
 * run before showProfile, since the later steps read username, photoapproval, maxWidth, the
 * bitmaps and currMaxHeight. Work keeps hopping between Init.threadPool, AsyncTasks on new cached
 * pools, Init.handler and runOnUiThread, and most failures are swallowed by empty catch blocks.
 */
package com.talrivan.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.PendingIntent.CanceledException;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdTargetingOptions;
import com.teltevik.Teltevik;
import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.controller.FavoritesController;
import com.talrivan.controller.FriendController;
import com.talrivan.model.FriendInfo;
import com.talrivan.service.IMService;
import com.talrivan.util.AdmobUtil;
import com.talrivan.util.FormatNumber;
import com.talrivan.util.ImageHelper.ImageHelperSerialExecutor;
import com.talrivan.util.ImageManager;
import com.talrivan.util.NetworkUtil;
import com.talrivan.util.PhotoToLoad;
import com.talrivan.util.TaskUtil;
import com.talrivan.util.ValidateCall;
import com.talrivan.util.ViewUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.todddavies.components.progressbar.ProgressWheel;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthAdapter.Provider;
import org.brickred.socialauth.android.SocialAuthError;

@SuppressLint("DefaultLocale")
@TargetApi(11)
public class Profile extends ListActivity {
	private final static String TAG = "Profile";
	/**
	 * Broadcast action that this activity both sends and receives. Receiving it makes
	 * MessageReceiver run showProfile. addToFav and onResume send it to build or rebuild the
	 * screen.
	 */
	private static final String SHOW_PROFILE = "Show Profile";
	/**
	 * Broadcast action whose "filename" extra names a header slot. MessageReceiver records the
	 * slot in delImage1, delImage2 or delImage3. The next onResume clears that slot through
	 * checkIfImageDeleted.
	 */
	public static final String CHECKIMG = "Check Image Profile";
	public static final String CURRENT_ORIENTATION = "CURRENT_ORIENTATION";
	
	/**
	 * Context menu item ids. They are added to linearLayout0's context menu and read in
	 * onContextItemSelected, except CONTEXTMENU_SEND_EMAIL, which onMenuItemSelected catches
	 * first.
	 */
	private static final int CONTEXTMENU_ADD_CONTACT = 0;
	private static final int CONTEXTMENU_ADD_FAVORITES = 1;
	private static final int CONTEXTMENU_SEND_EMAIL = 2;
	
	/**
	 * Ids passed to showDialog and handled by onCreateDialog. They share numbers with the context
	 * menu ids, but dialogs and menu items are looked up separately, so the overlap does no harm.
	 */
	private static final int NOT_CONNECTED_TO_NETWORK = 1;
	private static final int ADD_CONTACT_NOT_CONNECTED_TO_NETWORK = 0;
	/**
	 * Options menu item ids 3 to 7. They sit above the context menu ids 0 to 2, so one switch in
	 * onMenuItemSelected can tell every item apart.
	 */
	private static final int ADD_TO_CONTACT_ID = 3;
	private static final int ADD_TO_FAV_ID = 4;
	private static final int REPORT_ID = 5;
	private static final int SEND_EMAIL = 6;
	private static final int EMAIL_FAILED = 2;
	private static final int CLOSE_ID = 7;
	
	/**
	 * Google ad view and request. Both are set in the first pass of onResume and dropped in the
	 * delayed onDestroy teardown.
	 */
	private AdView adView;
	private AdRequest adRequest;
	
	/**
	 * The report text limit that pTextEditorWatcher enforces. currentTxt holds the text as it was
	 * just before the latest edit, so an edit that goes over the limit can be undone.
	 */
	private int maxChar = 300;
	private String currentTxt;

	private ImageView leftImage, centerImage, rightImage;
	private TextView musername, interested;
	private ImageView icon, favorites, misfriend;
	private ImageView imageView2, like;
	private Button socialButton;
	private Button reportbutton;
	private TextView monlinestatus, mheadline, maboutuser, mage, mstatecountry,
	mseeking, mrelationship, mbodytype, methnic, mreligious, mheight,
	msmoke, mdrink, mexercise, mdiet, meducation, moccupation, msign,
	mbodyarts, mhavekids, mwantkids, mlanguages, mintent, minterest;

	/**
	 * Raw profile values from the intent extras. Fields without an initial value stay null until
	 * initLayout assigns them. showProfile later turns null, blank and "null" values into the
	 * no_answer string and writes that label back into the same field.
	 */
	private String username ="", sex="", onlinestatus="", headline="", aboutuser="", age="", state="", city="",
	country="", status="", photoapproval="", seeking="", sign="", fromage="", toage="", relationship, bodytype, ethnic,
	religious, height, smoke, drink, exercise, diet, education, occupation, bodyarts, havekids, wantkids, languages, intent, interest, interest_count;

	/**
	 * Taken from the "mfavorites" extra. When true, the like button is hidden and the favorite
	 * star is shown no matter what FavoritesController reports.
	 */
	private boolean isFavorites= false;
	/**
	 * Set to true around code that changes blockCheckbox itself, so the checkbox listener does not
	 * treat that change as a user action and call blockMember.
	 */
	private boolean stopBlock = false;
	private boolean isfriend = false;
	/**
	 * Cleared by initLayout when the launching screen's name is in Init.callActivity. Closing the
	 * screen sends Init.multiPurposeTabPendingIntent only when this flag is set and
	 * Init.showFriendListLoaded is true, unless Init.showProfileHomePressed forces it.
	 */
	private boolean redirect = true;
	private String gender = "";
	/**
	 * Besides guarding unregisterReceiver, this flag gates the whole first-pass setup in onResume.
	 * View binding, initLayout and the first image download happen only while it is false.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Set by downloadHeaderImg only when the right-hand image did not need its "_approved"
	 * fallback. Each resume repeats the download while this flag is false.
	 */
	private boolean downloadHeaderImgLoaded = false;
	private boolean showProfileLoaded = false;
	/**
	 * Reused scratch slot. It first holds the raw left header image. showProfile then stores the
	 * friend badge here, and openReport stores the rounded face for the report dialog. Each reader
	 * sees whatever was stored last.
	 */
	private Bitmap scratchBitmap = null;
	private Bitmap centerHeaderBitmap = null;
	private Bitmap rightHeaderBitmap = null;
	private Bitmap userstatusIcon = null;
	/**
	 * Copies made by scale() and shown in the three header views. cleanUp recycles them, while the
	 * raw bitmaps and icons are only set to null.
	 */
	private Bitmap leftBitmap, centerBitmap, rightBitmap;
	/**
	 * Default face image chosen by sex in initLayout. It fills any header slot with no photo and
	 * any slot that checkIfImageDeleted clears.
	 */
	private Bitmap dUIcon;
	/**
	 * Result codes from the friend request (0 to 3) and the favorites request (0 to 2). The toast
	 * code in addToContact and addToFav turns each code into a message.
	 */
	private int addFriendResult = 0;
	private int addFavoritesResult = 0;
	/**
	 * Both are set to a third of the display width. maxWidth is the square box that each header
	 * image is scaled into.
	 */
	private int maxWidth, maxHeight;
	/**
	 * Height of the tallest scaled header image, and never less than maxHeight. All three image
	 * views use it as their minimum height, so the row lines up.
	 */
	private int currMaxHeight;

	private ProgressWheel loadingImage;
	private ScrollView scrollview;

	/**
	 * Name of the launching screen, from the "activity" extra. "UploadPhotos" allows unapproved
	 * photos and sharing of one's own profile; "MemberList" skips the member list refresh after a
	 * like.
	 */
	private String activity;
	
	private LinearLayout linearLayout0, linearLayout4, linearLayout5, linearLayout6, linearLayout7, linearLayout8;
	private RelativeLayout relativeLayout0, relativeLayout1;
	private CheckBox blockCheckbox, reportCheckbox;
	private EditText pMsgEditText;
	private TextView titleTxt, toastTxt, message;
	private Dialog reportDG;
	private String reportUser;
	/**
	 * The timer drives the email send retries, and msgTryCount counts failed attempts. msgTryCount
	 * is a field, so its value carries over to later sends from the same instance.
	 */
	private Timer timer;
	private int msgTryCount;
	private Toast toast = null;
	/**
	 * Set by a successful like when the screen was not opened from MemberList. It is cleared on
	 * each resume and read in the delayed onDestroy teardown, which then calls
	 * Init.memberAdapter.refreshUI.
	 */
	private boolean refreshMemberList = false;
	/**
	 * delImage flags come from CHECKIMG broadcasts. allowshare comes from the "allowshare" extra
	 * and, together with the UploadPhotos check, enables the share button. updFav records whether
	 * the like request succeeded.
	 */
	private boolean delImage1 = false, delImage2 = false, delImage3 = false, allowshare = false, updFav = false;
	/**
	 * The social adapter is attached to shareBtn, a hidden button. socialButton passes its clicks
	 * to shareBtn. shareHM maps a username to a provider name; ResponseListener reads it to avoid
	 * posting the same profile twice.
	 */
	private SocialAuthAdapter adapter;
	private Button shareBtn;
	private String providerName = null;
	private HashMap<String, String> shareHM = new HashMap<String, String>();
	/**
	 * These dialogs are static, so every instance of this activity shares them. Each show is
	 * posted through Init.handler and runOnUiThread, and each dismissal happens on a later post,
	 * often after a fixed delay.
	 */
	private static ProgressDialog dialog, sendEmailDialog = null, reportDialog = null, loadingDialog = null, addDialog = null;

	/**
	 * Receives the SHOW_PROFILE and CHECKIMG broadcasts registered in onResume. onReceive passes
	 * the intent through the thread pool, then an AsyncTask, then runOnUiThread, so all the actual
	 * handling runs on the UI thread. An intent with no extras is ignored. That is why every
	 * sender adds a dummy ("", "") extra.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The AsyncTask's doInBackground only posts the work to the UI thread and returns true
			// at once. onPostExecute does nothing.
			Init.threadPool.submit(
					new Runnable() {
						public void run(){
							new AsyncTask<Integer, Void, Boolean>(){
								@Override
								protected Boolean doInBackground(final Integer... params) {
									runOnUiThread(new Runnable(){
										@Override
										public void run() {
											Log.d(TAG, "Profile | onReceive...");
											Bundle extra = intent.getExtras();
											if (extra != null) {
												String action = intent.getAction();
												// SHOW_PROFILE takes two more posts (handler, then
												// UI thread) before showProfile runs, so it runs
												// after any UI work that is already queued.
												if (action != null && action.equals(SHOW_PROFILE)) {
													Init.handler.post(new Runnable(){
														@Override
														public void run() {
															runOnUiThread(new Runnable(){
																@Override
																public void run() {
																	showProfile();
																}
															});

														}
													});
												} else if (action != null && action.equals(CHECKIMG)) {
													String filename = extra.getString("filename");
													if (filename != null && filename.contains("left")) {
														delImage1 = true;
													} else if (filename != null && filename.contains("center")) {
														delImage2 = true;
													} else if (filename != null && filename.contains("right")) {
														delImage3 = true;
													}
												}
											}
										}
									});
									return true;
								}
								@Override
								protected void onPostExecute(final Boolean run) { 
								}
							}.executeOnExecutor(Executors.newCachedThreadPool());
						}
					}
					);
		}
	}

	/**
	 * Enforces maxChar on the report description and ticks the report checkbox once any text is
	 * entered. beforeTextChanged saves the text as it was before each edit, so an edit that goes
	 * over the limit can be undone.
	 */
	private final TextWatcher pTextEditorWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			currentTxt = s.toString();
		}

		// Example: with 298 characters, pasting 5 more gives 303, which is above 300. The watcher
		// then restores the 298-character text and puts the cursor at the paste's start offset.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (s.length() >= 1) {
				reportCheckbox.setChecked(true);
			}
			// The watcher removes itself before setText and adds itself back afterwards. Otherwise
			// the restoring setText would trigger onTextChanged again and run this check a second
			// time.
			if (s.length() > maxChar) {
				pMsgEditText.removeTextChangedListener(this);
				pMsgEditText.setText((String) currentTxt);
				pMsgEditText.setSelection((int) start);
				pMsgEditText.addTextChangedListener(this);
			}

		}

		public void afterTextChanged(Editable s) {
		}
	};
	/**
	 * One receiver per activity instance. onResume registers it once, guarded by
	 * receiverRegistered, and onDestroy unregisters it.
	 */
	public MessageReceiver messageReceiver = new MessageReceiver();

	/**
	 * Only the window and layout are set up here. All data loading and most view binding wait for
	 * the delayed first pass in onResume.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title must be requested before setContentView, and its layout can only be set
		// after it. Reversing these calls makes the platform throw.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.profile);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		loadingImage = (ProgressWheel) findViewById(R.id.loadingImage);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getInstance().setContext(this);
	}

	/**
	 * The analytics stop call is posted 100 ms later to the UI thread. Any exception it throws is
	 * swallowed, so the stop cannot affect the lifecycle.
	 */
	@Override
	public void onStop() {
		super.onStop();
		Init.handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						try{
							EasyTracker.getInstance().activityStop(Profile.this);
						}catch(Exception e){
						}
					}
				});
			}
		}, 100);
	}

	/**
	 * Shows the like count in interested. Cached values in Init.likeCountHs come first, and the
	 * service value is the fallback. A positive integer string is formatted and shows
	 * relativeLayout1. An empty, zero or non-numeric count shows "0" and leaves that layout
	 * unchanged. Usernames shorter than 5 characters also show "0".
	 */
	private void getInterested() {
		if (username != null && !username.equals("")) {
			Init.handler.post(new Runnable(){
				@Override
				public void run() {
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							try {
								// The guard itself calls interested(). When the cache has no
								// entry, interested() is called a second time to read the value.
								if (username != null && username.length() >= 5 && Init.imService != null && Init.imService.interested(username) != null) {
									String count = null;
									// Prefer the cached like count
									if (Init.likeCountHs.containsKey(username)) {
										final String c = Init.likeCountHs.get(username);
										if (c != null) {
											count = c;
										}
									} 
									// A cached null value leaves count null, so this fallback
									// still asks the service.
									if (count == null) {
										count = Init.imService.interested(username).trim();
									} 
									// Example: count "1500" passes the integer pattern, is passed
									// to FormatNumber.formatValue as 1500, and makes
									// relativeLayout1 visible. Count "0" takes the else branch and
									// only sets the text.
									if (count != null && !count.equals("") && !count.equals("0") && Init.isInteger.matcher(count).matches()) {
										interested.setText(String.valueOf(FormatNumber.formatValue(Integer.valueOf(count).intValue())));
										relativeLayout1.setVisibility(View.VISIBLE);
									} else {
										interested.setText("0");
									}
								} else {
									interested.setText("0");
								}
							} catch (final Exception e) {
							}
						}
					});
				}});
		}


	}

	/**
	 * Starts the spinner only if it is not already spinning, so repeated resumes do not restart
	 * it.
	 */
	private void startAnimate() {
		if (loadingImage != null) {
			if(!loadingImage.isSpinning()){
				loadingImage.spin();
			}
		}
	}

	private void stopAnimate() {
		if (loadingImage != null) {
			loadingImage.stopSpinning();
		}
	}

	/**
	 * relativeLayout0 is the loading overlay that onResume binds. Before that binding this method
	 * does nothing.
	 */
	private void hideAnimate() {
		if (relativeLayout0 != null) {
			relativeLayout0.setVisibility(View.GONE);
		}
	}

	/**
	 * Copies the intent extras into fields and computes the image box size and the default face. A
	 * missing or empty username schedules finish, but the method keeps running, because finish
	 * only schedules the close. Without any extras, every field keeps its initial value.
	 */
	private void initLayout() {
		getListView().setSmoothScrollbarEnabled(true);
		getListView().setScrollingCacheEnabled(true);

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			username = extras.getString("musername");
			// At this point redirect still holds its earlier value, because the Init.callActivity
			// check that may clear it comes further down.
			if (username == null || ( username != null && username.equals(""))) {
				try {
					finish();
				} finally {
					if (redirect && Init.showFriendListLoaded) {
						try {
							Init.multiPurposeTabPendingIntent.send();
						} catch (final CanceledException e) {}
					}
				}
			}					

			sex = extras.getString("msex");
			onlinestatus = extras.getString("monlinestatus");
			headline = extras.getString("mheadline");
			aboutuser = extras.getString("maboutuser");
			age = extras.getString("mage");
			state = extras.getString("mstate");
			city = extras.getString("mcity");
			country = extras.getString("mcountry");
			status = extras.getString("muserstatus");
			photoapproval = extras.getString("mphotoapproval");
			interest_count = extras.getString("minterest_count");
			activity = extras.getString("activity");
			
			// If the launching screen's name appears in Init.callActivity, redirect is cleared, so
			// closing this screen does not fire the tab pending intent.
			if (activity != null && !activity.equals("")) {
				for (final String c : Init.callActivity) {
					if (c != null && c.equals(activity)) {
						redirect = false;
						break;
					}
				}
			}

			// Example: a 1080-pixel-wide display gives maxWidth = maxHeight = 360, so each header
			// image is scaled to fit a 360-pixel square.
			final Display display = getWindowManager().getDefaultDisplay();
			maxHeight = maxWidth = (display.getWidth() / 3);

			// Default userface image by sex
			String seekinga = ("");
			// "Male" gets the man face and seeks the woman label, and "Female" gets the reverse.
			// Any other value gets the not-completed face and leaves both gender and seekinga
			// empty. That later hides the seeking line and shows profile_not_complete in place of
			// the age.
			if (sex.equals("Male")){
				dUIcon = ImageManager.getRoundedCornerBitmap("headerimg_man", ImageManager.getRoundedCornerBitmap("headerimg_man", R.drawable.userface_man_big, 96, 96, 0, false), 96, 96, 360, false, false);
				gender = getString(R.string.man);
				seekinga = getString(R.string.woman);
			} else if (sex.equals("Female")){
				dUIcon = ImageManager.getRoundedCornerBitmap("headerimg_woman", ImageManager.getRoundedCornerBitmap("headerimg_woman", R.drawable.userface_woman_big, 96, 96, 0, false), 96, 96, 360, false, false);
				gender = getString(R.string.woman);
				seekinga = getString(R.string.man);
			} else {
				dUIcon = ImageManager.getRoundedCornerBitmap("headerimg_profile_not_completed", R.drawable.userface_not_completed_big, 96, 96, 360, true);
			}

			// fromage and toage keep "" when their extras are missing.
			if (extras.getString("mfromage") != null) {
				fromage = extras.getString("mfromage");
			}
			if (extras.getString("mtoage") != null) {
				toage = extras.getString("mtoage");
			}
			// Example: seekinga = woman, fromage "25", toage "35" gives seeking + " 25 " + to + "
			// 35 " + yr_old + " " + woman. Ages of " " or "0" leave seeking unset.
			if (seekinga != null && !seekinga.equals("") && fromage != null && !fromage.equals(" ") && !fromage.equals("0") && toage != null && !toage.equals(" ") && !toage.equals("0")) {
				seeking = getString(R.string.seeking) + " "+extras.getString("mfromage")+" "+getString(R.string.to)+" "+extras.getString("mtoage")+" "+getString(R.string.yr_old)+" "+seekinga;
			}
			// Each attribute starts as no_answer and is replaced only by an extra that is neither
			// null nor a single space. sign, languages and intent get no default here; showProfile
			// fills them later.
			relationship = getString(R.string.no_answer);
			bodytype = getString(R.string.no_answer);
			ethnic = getString(R.string.no_answer);
			religious = getString(R.string.no_answer);
			height = getString(R.string.no_answer);
			smoke = getString(R.string.no_answer);
			drink = getString(R.string.no_answer);
			exercise = getString(R.string.no_answer);
			diet = getString(R.string.no_answer);
			education = getString(R.string.no_answer);
			occupation = getString(R.string.no_answer);
			bodyarts = getString(R.string.no_answer);
			havekids = getString(R.string.no_answer);
			wantkids = getString(R.string.no_answer);
			interest = getString(R.string.no_answer);
			if (extras.getString("mrelationship") != null && !extras.getString("mrelationship").equals(" ")) {
				relationship = extras.getString("mrelationship");
			}
			if (extras.getString("mbodytype") != null && !extras.getString("mbodytype").equals(" ")) {
				bodytype = extras.getString("mbodytype");
			}	
			if (extras.getString("methnic") != null && !extras.getString("methnic").equals(" ")) {
				ethnic = extras.getString("methnic");
			}
			if (extras.getString("mreligious") != null && !extras.getString("mreligious").equals(" ")) {
				religious = extras.getString("mreligious");
			}
			if (extras.getString("mheight") != null && !extras.getString("mheight").equals(" ")) {
				height = extras.getString("mheight");
			}
			if (extras.getString("msmoke") != null && !extras.getString("msmoke").equals(" ")) {
				smoke = extras.getString("msmoke");
			}
			if (extras.getString("mdrink") != null && !extras.getString("mdrink").equals(" ")) {
				drink = extras.getString("mdrink");
			}
			if (extras.getString("mexercise") != null && !extras.getString("mexercise").equals(" ")) {
				exercise = extras.getString("mexercise");
			}
			if (extras.getString("mdiet") != null && !extras.getString("mdiet").equals(" ")) {
				// Diet and languages arrive comma-joined. Adding a space after each comma turns
				// "a,b" into "a, b" for display.
				diet = extras.getString("mdiet").replaceAll(",", ", ");
			}
			if (extras.getString("meducation") != null && !extras.getString("meducation").equals(" ")) {
				education = extras.getString("meducation");
			}
			if (extras.getString("moccupation") != null && !extras.getString("moccupation").equals(" ")) {
				occupation = extras.getString("moccupation");
			}
			if (extras.getString("msign") != null && !extras.getString("msign").equals(" ")) {
				sign = extras.getString("msign");
			}
			if (extras.getString("mbodyarts") != null && !extras.getString("mbodyarts").equals(" ")) {
				bodyarts = extras.getString("mbodyarts");
			}
			if (extras.getString("mhavekids") != null && !extras.getString("mhavekids").equals(" ")) {
				havekids = extras.getString("mhavekids");
			}
			if (extras.getString("mwantkids") != null && !extras.getString("mwantkids").equals(" ")) {
				wantkids = extras.getString("mwantkids");
			}
			if (extras.getString("mlanguages") != null && !extras.getString("mlanguages").equals(" ")) {
				languages = extras.getString("mlanguages").replaceAll(",", ", ");
			}
			if (extras.getString("mintent") != null && !extras.getString("mintent").equals(" ")) {
				intent = extras.getString("mintent");
			}
			if (extras.getString("minterest") != null && !extras.getString("minterest").equals(" ")) {
				interest = extras.getString("minterest");
			}
			// Sets the share flag. Then the extras Bundle returned by getExtras is cleared, after
			// every value has been read from it.
			allowshare = extras.getBoolean("allowshare");
			extras.clear();
		}		
	}

	/**
	 * Loads the left, center and right header images in that order and scales each to maxWidth
	 * while tracking the tallest in currMaxHeight. Each load call returns the bitmap, so this
	 * method returns only once all loads are done; the callers shown here run it on the UI thread.
	 * The signed-in user's own images go through IMService.imageHelperSE, while other users'
	 * images go through ImageManager.loadBitmap.
	 */
	private void downloadHeaderImg() {
		if (username!=null && !username.equals("")){
			final String typ1 = "loadBitmap";
			currMaxHeight = maxHeight;
			int w = Init.oneHundredTwentyEightDp;
			int h = Init.oneHundredTwentyEightDp;
			// The image endpoint gets the 128 dp size as both width and height, plus the user's
			// header folder. Each slot appends its own file name to this base.
			final String url = "http://www.chatservice.example/uploader/image.php?width=" +w+ "&height=" +h+ "&image=/users/headerimg/" + username ;
			boolean findApprv = false;
			String apprStr = "_approved";
			// apprStr is "" when the screen came from UploadPhotos or the photos are approved, and
			// "_approved" otherwise. Example: "approved" tries header_left.jpg first and then
			// header_left_approved.jpg. "pending" names header_left_approved.jpg in both requests.
			if ((activity != null && activity.equals("UploadPhotos")) || (photoapproval!=null && photoapproval.equals("approved"))) {
				apprStr = "";
			}

			scratchBitmap = null;
			findApprv = false;
			// The first request is made only for UploadPhotos, approved or pending profiles. Any
			// other profile skips straight to the "_approved" file. The first request also returns
			// null when the file is missing, and that also triggers the fallback.
			if ((activity != null && activity.equals("UploadPhotos")) || (photoapproval!=null && photoapproval.equals("approved")) || (photoapproval!=null && photoapproval.equals("pending"))) {
				// Marks the cache file under the key "loadBitmap_<user>_header_left_256_0".
				// checkIfImageDeleted builds the same key pattern when it deletes a header slot
				// from the cache.
				Init.bitmapCacheFiles.put(typ1+"_"+username+"_header_left_"+256+"_"+0, true);
				// IMService.username is the signed-in user, so viewing one's own profile goes
				// through the service's serial image helper.
				if (username.equals(IMService.username)) {
					scratchBitmap = IMService.imageHelperSE.exe(
							new ImageHelperSerialExecutor.Params(url+"/header_left" +apprStr+".jpg", null, 256, 256, 0, false, false, typ1, true));
				} else {
					scratchBitmap = ImageManager.loadBitmap(username+"_header_left", url+"/header_left" +apprStr+".jpg", 256, 256, 0, false, false, true, true);	
				}
				if (scratchBitmap==null) {
					findApprv = true;
				}
			} else {
				findApprv = true;
			}
			// Fallback request for the "_approved" file. It runs when the first attempt was
			// skipped or returned null.
			if (findApprv) {
				if (username.equals(IMService.username)) {
					scratchBitmap = IMService.imageHelperSE.exe(
							new ImageHelperSerialExecutor.Params(url+"/header_left" +"_approved"+".jpg", null, 256, 256, 0, false, false, typ1, true));
				} else {
					scratchBitmap = ImageManager.loadBitmap(username+"_header_left", url+"/header_left" +"_approved"+".jpg", 256, 256, 0, false, false, true, true);	
				}
			}
			// Only a loaded image gets a scaled copy. A null leaves leftBitmap unchanged, and
			// showProfile then shows dUIcon in this slot.
			if (scratchBitmap != null){
				leftBitmap =scale(scratchBitmap, maxWidth);
				if (currMaxHeight < leftBitmap.getHeight()) {
					currMaxHeight = leftBitmap.getHeight();
				}
			}

			// The center slot repeats the left slot's steps. Each slot resets findApprv, so a
			// failure in one slot does not force the fallback in another.
			centerHeaderBitmap = null;
			findApprv = false;
			if ((activity != null && activity.equals("UploadPhotos")) || (photoapproval!=null && photoapproval.equals("approved")) || (photoapproval!=null && photoapproval.equals("pending"))) {
				Init.bitmapCacheFiles.put(typ1+"_"+username+"_header_center_"+256+"_"+0, true);
				if (username.equals(IMService.username)) {
					centerHeaderBitmap = IMService.imageHelperSE.exe(
							new ImageHelperSerialExecutor.Params(url+"/header_center"+apprStr +".jpg", null, 256, 256, 0, false, false, typ1, true));
				} else {
					centerHeaderBitmap = ImageManager.loadBitmap(username+"_header_center", url+"/header_center"+apprStr +".jpg", 256, 256, 0, false, false, true, true);
				}
				if (centerHeaderBitmap==null) {
					findApprv = true;
				}
			} else {
				findApprv = true;
			}
			if (findApprv) {				
				if (username.equals(IMService.username)) {
					centerHeaderBitmap = IMService.imageHelperSE.exe(
							new ImageHelperSerialExecutor.Params(url+"/header_center"+"_approved" +".jpg", null, 256, 256, 0, false, false, typ1, true));
				} else {
					centerHeaderBitmap = ImageManager.loadBitmap(username+"_header_center", url+"/header_center"+"_approved" +".jpg", 256, 256, 0, false, false, true, true);
				}
			}
			if (centerHeaderBitmap != null) {
				centerBitmap = scale(centerHeaderBitmap, maxWidth);
				if (currMaxHeight < centerBitmap.getHeight()) {
					currMaxHeight = centerBitmap.getHeight();
				}
			}

			// The right slot repeats the same steps. Its findApprv value is the only one the final
			// check below looks at.
			rightHeaderBitmap = null;
			findApprv = false;
			if ((activity != null && activity.equals("UploadPhotos")) || (photoapproval!=null && photoapproval.equals("approved")) || (photoapproval!=null && photoapproval.equals("pending"))) {
				Init.bitmapCacheFiles.put(typ1+"_"+username+"_header_right_"+256+"_"+0, true);
				if (username.equals(IMService.username)) {
					rightHeaderBitmap = IMService.imageHelperSE.exe(
							new ImageHelperSerialExecutor.Params(url+"/header_right" +apprStr+".jpg", null, 256, 256, 0, false, false, typ1, true));
				} else {
					rightHeaderBitmap = ImageManager.loadBitmap(username+"_header_right", url+"/header_right" +apprStr+".jpg", 256, 256, 0, false, false, true, true);
				}
				if (rightHeaderBitmap==null) {
					findApprv = true;
				}
			} else {
				findApprv = true;
			}
			if (findApprv) {	
				if (username.equals(IMService.username)) {
					rightHeaderBitmap = IMService.imageHelperSE.exe(
							new ImageHelperSerialExecutor.Params(url+"/header_right" +"_approved"+".jpg", null, 256, 256, 0, false, false, typ1, true));
				} else {
					rightHeaderBitmap = ImageManager.loadBitmap(username+"_header_right", url+"/header_right" +"_approved"+".jpg", 256, 256, 0, false, false, true, true);
				}
				if (rightHeaderBitmap==null) {
					findApprv = true;
				}
			}
			if (rightHeaderBitmap != null) {
				rightBitmap = scale(rightHeaderBitmap, maxWidth);
				if (currMaxHeight < rightBitmap.getHeight()) {
					currMaxHeight = rightBitmap.getHeight();
				}
			}
			// Only the right slot's result decides this flag. Even when the fallback loads the
			// right image, findApprv stays true and the flag stays false, so the next resume
			// downloads all three images again.
			if (!findApprv) {
				downloadHeaderImgLoaded = true;
			}
		}
	}

	/**
	 * Scales b to fit a square of w pixels, keeping its aspect ratio. For example, with a
	 * bounding box of 300 and a 600x400 bitmap, xScale is 0.5 and yScale is 0.75, so 0.5 is used
	 * and the result is 300x200.
	 */
	private Bitmap scale (final Bitmap b, final int w){
		final int width = b.getWidth();
		final int height = b.getHeight();
		// w is already in pixels; setting 2 scale factors 
		final float xScale = ((float) w) / width;
		final float yScale = ((float) w) / height;
		// use the smaller one so it doesn't stretch the image
		float scale = (xScale <= yScale) ? xScale : yScale;

		final Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		return Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);
	}

	/**
	 * Maps the listed string values to feet-and-inches labels and returns "" for anything else.
	 * Example: "170" gives 5'7" and "171" gives "". showProfile puts the label in front of the
	 * value it shows next to the cms string.
	 */
	private String heightInFeet(final String h){
		return 
				h.equals("102")?"3'4\"":
					h.equals("104")?"3'5\"":
						h.equals("107")?"3'6\"":
							h.equals("109")?"3'7\"":
								h.equals("112")?"3'8\"":
									h.equals("114")?"3'9\"":
										h.equals("117")?"3'10\"":
											h.equals("119")?"3'11\"":
												h.equals("122")?"4'0\"":
													h.equals("124")?"4'1\"":
														h.equals("127")?"4'2\"":
															h.equals("130")?"4'3\"":
																h.equals("132")?"4'4\"":
																	h.equals("135")?"4'5\"":
																		h.equals("137")?"4'6\"":
																			h.equals("140")?"4'7\"":
																				h.equals("142")?"4'8\"":
																					h.equals("145")?"4'9\"":
																						h.equals("147")?"4'10\"":
																							h.equals("150")?"4'11\"":
																								h.equals("152")?"5'0\"":
																									h.equals("155")?"5'1\"":
																										h.equals("157")?"5'2\"":
																											h.equals("160")?"5'3\"":
																												h.equals("163")?"5'4\"":
																													h.equals("165")?"5'5\"":
																														h.equals("168")?"5'6\"":
																															h.equals("170")?"5'7\"":
																																h.equals("173")?"5'8\"":
																																	h.equals("175")?"5'9\"":
																																		h.equals("178")?"5'10\"":
																																			h.equals("180")?"5'11\"":
																																				h.equals("183")?"6'0\"":
																																					h.equals("185")?"6'1\"":
																																						h.equals("188")?"6'2\"":
																																							h.equals("190")?"6'3\"":
																																								h.equals("193")?"6'4\"":
																																									h.equals("196")?"6'5\"":
																																										h.equals("198")?"6'6\"":
																																											h.equals("201")?"6'7\"":
																																												h.equals("203")?"6'8\"":
																																													h.equals("206")?"6'9\"":
																																														h.equals("208")?"6'10\"":
																																															h.equals("210")?"6'11\"":
																																																h.equals("213")?"7'0\"":
																																																	h.equals("215")?"7'1\"":
																																																		h.equals("218")?"7'2\"":
																																																			h.equals("220")?"7'3\"":
																																																				h.equals("223")?"7'4\"":
																																																					h.equals("226")?"7'5\"":
																																																						h.equals("228")?"7'6\"":"";
	}

	/**
	 * Binds every profile view and fills it from the fields set by initLayout and the bitmaps from
	 * downloadHeaderImg. It relies on onResume having already bound relativeLayout0,
	 * relativeLayout1, interested and like. It runs through the SHOW_PROFILE broadcast, and may
	 * run again after addToFav. A single catch covers the whole body, so any exception silently
	 * skips the remaining steps, including hiding the loader and showing the scroll view.
	 */
	private void showProfile(){ 
		try {
			// The flag is set first so that onResume does not broadcast SHOW_PROFILE again while
			// this call, or a later one, is running.
			showProfileLoaded = true;
			linearLayout0 = (LinearLayout)findViewById(R.id.linearLayout0);
			linearLayout4 = (LinearLayout)findViewById(R.id.linearLayout4);
			linearLayout5 = (LinearLayout)findViewById(R.id.linearLayout5);
			linearLayout6 = (LinearLayout)findViewById(R.id.linearLayout6);
			linearLayout7 = (LinearLayout)findViewById(R.id.linearLayout7);
			linearLayout8 = (LinearLayout)findViewById(R.id.linearLayout8);
			scrollview = (ScrollView)findViewById(R.id.scrollview);
			leftImage = (ImageView)findViewById(R.id.leftImage);
			centerImage = (ImageView)findViewById(R.id.centerImage);
			rightImage = (ImageView)findViewById(R.id.rightImage);
			favorites  = (ImageView)findViewById(R.id.favorites);
			musername = (TextView)findViewById(R.id.musername);
			icon = (ImageView)findViewById(R.id.icon);
			misfriend = (ImageView)findViewById(R.id.misfriend);
			socialButton = (Button) findViewById(R.id.socialbutton);
			monlinestatus = (TextView)findViewById(R.id.monlinestatus);
			mheadline = (TextView)findViewById(R.id.mheadline);
			maboutuser= (TextView)findViewById(R.id.maboutuser);
			mage= (TextView)findViewById(R.id.mage);
			mstatecountry= (TextView)findViewById(R.id.mstate_country);
			reportbutton= (Button)findViewById(R.id.reportbutton);
			mseeking= (TextView)findViewById(R.id.seeking);
			mrelationship = (TextView)findViewById(R.id.mrelationship);
			mbodytype = (TextView)findViewById(R.id.mbodytype);
			methnic = (TextView)findViewById(R.id.methnic);
			mreligious = (TextView)findViewById(R.id.mreligious);
			mheight = (TextView)findViewById(R.id.mheight);
			msmoke = (TextView)findViewById(R.id.msmoke);
			mdrink = (TextView)findViewById(R.id.mdrink);
			mexercise = (TextView)findViewById(R.id.mexercise);
			mdiet = (TextView)findViewById(R.id.mdiet);
			meducation = (TextView)findViewById(R.id.meducation);
			moccupation = (TextView)findViewById(R.id.moccupation);
			msign = (TextView)findViewById(R.id.msign);
			mbodyarts = (TextView)findViewById(R.id.mbodyarts);
			mhavekids = (TextView)findViewById(R.id.mhavekids);
			mwantkids = (TextView)findViewById(R.id.mwantkids);
			mlanguages = (TextView)findViewById(R.id.mlanguages);
			mintent = (TextView)findViewById(R.id.mintent);
			minterest = (TextView)findViewById(R.id.minterest);
			// Reporting oneself is not offered: the report button is hidden on one's own profile.
			if (reportbutton != null) {
				if (!IMService.username.equals(username)) {
					reportbutton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (username!=null){
								openReport(username);
							}
						}
					});
				} else {
					reportbutton.setVisibility(View.GONE);
				}
			}
			// linearLayout8 is the banner shown for blocked members. Tapping it also opens the
			// report dialog.
			if (linearLayout8 != null) {
				linearLayout8.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (username!=null){
							openReport(username);
						}
					}
				});
			}
			// The block check goes through an AsyncTask whose onPostExecute posts to Init.handler.
			// The banner is only ever made visible here; the block toggle in openReport hides it
			// again.
			Init.threadPool.submit(
					new Runnable() {
						public void run() {
							new AsyncTask<Integer, Void, Boolean>(){
								@Override
								protected Boolean doInBackground(final Integer... params) {
									return true;
								}
								@Override
								protected void onPostExecute(final Boolean run) { 
									Init.handler.post(new Runnable(){
										@Override
										public void run() {
											if (linearLayout8 != null && Init.imService.isMemberBlocked(username)) {
												linearLayout8.setVisibility(View.VISIBLE);
											}
										}
									});
								}
							}.executeOnExecutor(Executors.newCachedThreadPool());
						}
					});
			// Sets up the like button from a runnable that doInBackground posts to Init.handler.
			// The button is hidden when the member is already a favorite via the extra, when the
			// profile is one's own, or when Init.loadedLove has true for the member. The click
			// listener is attached only when FavoritesController does not list the member.
			Init.threadPool.submit(
					new Runnable() {
						public void run() {
							new AsyncTask<Integer, Void, Boolean>(){
								@Override
								protected Boolean doInBackground(final Integer... params) {
									Init.handler.post(new Runnable(){
										@Override
										public void run() {
											// isFavorites comes from the "mfavorites" extra and is
											// checked before FavoritesController.
											if (isFavorites) {
												like.setVisibility(View.GONE);
											} else {
												if (username!=null && username.equals(IMService.username)) {
													like.setVisibility(View.GONE);
												} else {
													if (Init.loadedLove.get(username) != null) {
														if ((Boolean)Init.loadedLove.get(username)) {
															like.setVisibility(View.GONE);
														} 
													} 
												}
												// This second check uses FavoritesController, not
												// the extra. A member that FavoritesController lists
												// gets no click listener and has the like button
												// hidden.
												final boolean isfav = FavoritesController.isFavorites(username);
												if (!isfav) {
													final RelativeLayout r = 
															relativeLayout1;
													final TextView in = interested;
													final ImageView fav = favorites;
													// r, in and fav are final copies of fields so the
													// listener can capture them.
													like.setOnClickListener(new OnClickListener() {
														public void onClick(View v) {
															if (!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE)) {
																LayoutInflater inflater = getLayoutInflater();
																View layout = inflater.inflate(MultiPurposeTab.toastId,
																		(ViewGroup) findViewById(R.id.toast_layout_root));

																ImageView image = (ImageView) layout.findViewById(R.id.image);
																image.setImageResource(R.drawable.info);
																TextView toastTxt = (TextView) layout
																		.findViewById(R.id.text);
																toastTxt.setText(getString(R.string.no_active_network));
																Toast toast = new Toast(Init.instance);
																toast.setGravity(Gravity.CENTER, 0, 0);
																toast.setView(layout);
																toast.setDuration(Toast.LENGTH_SHORT);
																toast.show();
															} else {
																// The progress dialog is stored in the static
																// loadingDialog field and shown through a posted
																// runnable. The like request below is synchronous
																// and runs during the click, before that posted show
																// runs.
																loadingDialog = new ProgressDialog(Profile.this, R.style.AppTheme);
																loadingDialog.setTitle(R.string.like);
																loadingDialog.setMessage(getString(R.string.loading));
																if (loadingDialog != null && !loadingDialog.isShowing()) {
																	Init.handler.post(new Runnable(){
																		@Override
																		public void run() {
																			runOnUiThread(new Runnable(){
																				@Override
																				public void run() {
																					try {
																						loadingDialog.onStart();
																						loadingDialog.show();
																					} catch (final Exception e) {}
																				}});
																		}});
																} 
																updFav = false;
																// addFavoritesRequest results 1 and 2 count as
																// success: they mark the member as loved, hide the
																// button and show the star.
																int result = Init.imService.addFavoritesRequest(username, IMService.username);
																if (result == 1 || result == 2) {
																	updFav = true;
																	Init.loadedLove.put(username, true);
																	like.setVisibility(View.GONE);
																	fav.setImageDrawable(ImageManager.getDrawable("star", R.drawable.star));
																} else {
																	// On any other result, isFavorites is asked, and
																	// asked once more if the first answer is -1. Only an
																	// answer of 1 counts as success.
																	result = Init.imService.isFavorites(username);
																	if (result == -1) {
																		result = Init.imService.isFavorites(username);
																	}
																	if (result == 1) {
																		updFav = true;
																		Init.loadedLove.put(username, true);
																		like.setVisibility(View.GONE);
																	}
																}
																// The follow-up runs as a posted runnable. When
																// updFav is false it tries saveInterest; when it is
																// true it shows the "liked" toast and reloads the
																// favorites list.
																Init.handler.post(new Runnable(){
																	@Override
																	public void run() {
																		// The finally block updates the count and star
																		// whether saveInterest returned true or false. Only
																		// Init.loadedLove depends on the saved result.
																		if (!updFav){
																			boolean saved = false;
																			try {
																				saved = Init.imService.saveInterest(username, true);
																				if (saved) {
																					Init.loadedLove.put(username, true);
																				}
																			} finally {
																				like.setVisibility(View.GONE);
																				r.setVisibility(View.VISIBLE);
																				// Example: interest_count "12" shows 13 in the
																				// header count and the formatted 13 in the interest
																				// row. An empty or non-numeric count shows "1" in
																				// both.
																				if (interest_count != null && !interest_count.equals("") && Init.isInteger.matcher(interest_count).matches()) {
																					int count = Integer.valueOf(interest_count).intValue() + 1;
																					in.setText(String.valueOf(count));
																					minterest.setText(String.valueOf(FormatNumber.formatValue(count)));
																				} else {
																					in.setText("1");
																					minterest.setText("1");
																				}
																				fav.setImageDrawable(ImageManager.getDrawable("star", R.drawable.star));
																				favorites.setVisibility(View.VISIBLE);
																				try {
																					loadingDialog.dismiss();
																				} catch (final IllegalArgumentException e) {
																				} finally {
																					if (activity != null && !activity.equals("MemberList")) {
																						refreshMemberList();
																					}

																					if (updFav) {
																						Init.imService.getFavoritesList(IMService.username, false);
																					}
																				}
																			}
																		} else {
																			// Success path: dismiss the progress dialog, reload
																			// the favorites list and show the "liked" toast.
																			runOnUiThread(new Runnable(){
																				@Override
																				public void run() {
																					try {
																						loadingDialog.setCancelable(false);
																						loadingDialog.dismiss();
																					} catch (final Exception e) {}
																				}
																			});
																			LayoutInflater inflater = getLayoutInflater();
																			View layout = inflater.inflate(MultiPurposeTab.toastId,
																					(ViewGroup) findViewById(R.id.toast_layout_root));
																			ImageView image = (ImageView) layout.findViewById(R.id.image);
																			image.setImageResource(R.drawable.info);
																			TextView toastTxt = (TextView) layout
																					.findViewById(R.id.text);
																			Init.imService.getFavoritesList(IMService.username, false);
																			toastTxt.setText(getString(R.string.liked));
																			Toast toast = new Toast(Init.instance);
																			toast.setGravity(Gravity.CENTER, 0, 0);
																			toast.setView(layout);
																			toast.setDuration(Toast.LENGTH_SHORT);
																			toast.show();
																		}
																		// A second dismissal 500 ms later closes the
																		// progress dialog even if its posted show ran after
																		// the first dismissal. Any exception from this
																		// dismissal is swallowed.
																		Init.handler.post(new Runnable(){
																			@Override
																			public void run() {
																				Init.handler.postDelayed(new Runnable(){
																					@Override
																					public void run() {
																						runOnUiThread(new Runnable(){
																							@Override
																							public void run() {
																								try {
																									loadingDialog.setCancelable(false);
																									loadingDialog.dismiss();
																								} catch (final Exception e) {}
																							}
																						});
																					}}, 500);
																			}});
																	}});
															}
														}
													});
												} else {
													like.setVisibility(View.GONE);
												}
											}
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

			// All three slots follow the same steps. The minimum width and height make the three
			// views the same size. A loaded image fits inside its view. A missing image hides the
			// slot's zoom icon and shows dUIcon centered and not scaled up.
			if (leftImage != null) {
				leftImage.setMinimumWidth(maxWidth);
				leftImage.setMinimumHeight(currMaxHeight);
				if (leftBitmap != null) {
					Init.threadPool.submit(new PhotoToLoad(leftBitmap, leftImage));
					leftImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				} else {
					((ImageView)findViewById(R.id.zoom_in1)).setVisibility(View.GONE);
					leftImage.setClickable(false);
					leftImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					Init.threadPool.submit(new PhotoToLoad(dUIcon, leftImage));  
				}

				// openPhoto decides whether the photo viewer opens or a "no photos" toast appears,
				// using the same approval test that downloadHeaderImg uses.
				leftImage.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						openPhoto("left");
					}
				});
			}
			if (centerImage != null) {					
				centerImage.setMinimumWidth(maxWidth);
				centerImage.setMinimumHeight(currMaxHeight);
				if (centerBitmap != null) {
					Init.threadPool.submit(new PhotoToLoad(centerBitmap, centerImage));
					centerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				} else {
					((ImageView)findViewById(R.id.zoom_in2)).setVisibility(View.GONE);
					centerImage.setClickable(false);
					centerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					Init.threadPool.submit(new PhotoToLoad(dUIcon, centerImage)); 
				}

				centerImage.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						openPhoto("center");
					}
				});
			}
			if (rightImage != null) {
				rightImage.setMinimumWidth(maxWidth);
				rightImage.setMinimumHeight(currMaxHeight);
				if (rightBitmap != null) {
					Init.threadPool.submit(new PhotoToLoad(rightBitmap, rightImage));
					rightImage.setScaleType(ImageView.ScaleType.FIT_CENTER);					
				} else {
					((ImageView)findViewById(R.id.zoom_in3)).setVisibility(View.GONE);
					rightImage.setClickable(false);
					rightImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					Init.threadPool.submit(new PhotoToLoad(dUIcon, rightImage)); 
				}

				rightImage.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						openPhoto("right");
					}
				});
			}

			// Long-pressing linearLayout0 offers add friend and add favorite, plus send email when
			// the profile is not one's own. onContextItemSelected and onMenuItemSelected act on
			// these ids.
			if (linearLayout0 != null) {
				linearLayout0.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					public void onCreateContextMenu(final ContextMenu menu, final View view,
							final ContextMenuInfo contextMenuInfo) {
						menu.add(0, CONTEXTMENU_ADD_CONTACT, 0, "Add "+ username + " as friend?");
						menu.add(0, CONTEXTMENU_ADD_FAVORITES, 1, "Add "+ username + " to favorites?");

						if (!username.equals(IMService.username)) {
							menu.add(0, CONTEXTMENU_SEND_EMAIL, 2, getString(R.string.sendmsgto)+" "+ username+"?");
						}
					}
				});}

			// The star is shown when either FavoritesController or the "mfavorites" extra says the
			// member is a favorite. Otherwise it is hidden.
			if (favorites != null) {
				boolean fav = false;
				if (FavoritesController.isFavorites(username) || isFavorites) {
					fav = true;
				}
				if (fav) {
					favorites.setImageDrawable(ImageManager.getDrawable("star", R.drawable.star));
					favorites.setVisibility(View.VISIBLE);
				} else {
					favorites.setVisibility(View.GONE );
				}
			}



			if (musername != null) {
				musername.setPadding(5, 0, 0, 0);
				musername.setTextColor(Color.parseColor("#365C84"));
				musername.setText(username);
			}

			// Maps numeric status codes to icons: 0 online; 1 and 4 busy; 2, 3 and 5 away; 6
			// invisible for the admin viewer and offline for everyone else; 7 offline. Any other
			// number, an empty string or a non-numeric status falls through to the offline icon
			// below.
			userstatusIcon = null;
			if (status != null && !status.equals("") && Init.isInteger.matcher(status).matches()) {
				switch (Integer.valueOf(status).intValue()){
				case 0:
					userstatusIcon = ImageManager.getBitmap("online", R.drawable.online); 
					break;
				case 1:
					userstatusIcon = ImageManager.getBitmap("busy", R.drawable.busy); 
					break;
				case 2:
					userstatusIcon = ImageManager.getBitmap("away", R.drawable.away); 
					break;
				case 3:	
					userstatusIcon = ImageManager.getBitmap("away", R.drawable.away);
					break;
				case 4:
					userstatusIcon = ImageManager.getBitmap("busy", R.drawable.busy);		
					break;
				case 5:
					userstatusIcon = ImageManager.getBitmap("away", R.drawable.away);		
					break;
				case 6:
					if (IMService.username!=null && IMService.username.equals("admin")) {
						userstatusIcon = ImageManager.getBitmap("invisible", R.drawable.invisible); 
					} else {
						userstatusIcon = ImageManager.getBitmap("offline", R.drawable.offline); 
					}
					break;
				case 7:
					userstatusIcon = ImageManager.getBitmap("offline", R.drawable.offline); 
					break;
				}
			}
			if (userstatusIcon == null){
				userstatusIcon = ImageManager.getBitmap("offline", R.drawable.offline); 
			}
			if (userstatusIcon != null && icon != null) {
				Init.threadPool.submit(new PhotoToLoad(userstatusIcon, icon));
			}
			// One's own profile gets a blank badge. For other members, the cached friends list is
			// scanned for the username: a match shows a check badge whose tap shows an "already a
			// friend" toast, and no match makes the badge open the context menu.
			if (Init.imService!=null && username.equals(IMService.username)) {
				scratchBitmap = ImageManager.getBitmap("blank", R.drawable.blank);
				Init.threadPool.submit(new PhotoToLoad(scratchBitmap, misfriend));
			} else {
				final FriendInfo[] frn = FriendController.getFriendsInfo();
				if (frn != null && frn.length > 0) {
					for(final FriendInfo f : frn) {
						if (f!=null && f.fusername!=null && f.fusername.equals(username)) {
							isfriend = true;
							break;
						}
					}
				} 
				if (isfriend) {
					scratchBitmap = ImageManager.getBitmap("btn_check_on", R.drawable.btn_check_on);
					Init.threadPool.submit(new PhotoToLoad(scratchBitmap, misfriend));
					misfriend.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							LayoutInflater inflater = getLayoutInflater();
							View layout = inflater.inflate(MultiPurposeTab.toastId,
									(ViewGroup) findViewById(R.id.toast_layout_root));

							ImageView image = (ImageView) layout.findViewById(R.id.image);
							image.setImageResource(R.drawable.info);
							TextView toastTxt = (TextView) layout
									.findViewById(R.id.text);
							toastTxt.setText(username +" "+getString(R.string.new_friend_exist_end));
							Toast toast = new Toast(Init.instance);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.setView(layout);
							toast.setDuration(Toast.LENGTH_SHORT);
							toast.show();
						}
					});
				} else {
					misfriend.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							openContextMenu(misfriend);//call contextmenu
						}
					});
				} 
			}
			// Sharing needs meditation mode off and an SDK level of at least 10. Build.VERSION.SDK
			// is a string, so it is parsed first. The profile must also allow sharing, or be one's
			// own profile opened from UploadPhotos.
			if (!IMService.isMeditation && Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= 10) {
				if (allowshare || (activity != null && activity.equals("UploadPhotos") && IMService.username.equals(username))) {
					Init.socialUsern = username;
					// The hidden share button and its adapter are created once per instance.
					// Repeated calls to showProfile reuse them, so the providers are not added
					// twice.
					if ( shareBtn == null) {
						shareBtn = new Button(this);
						shareBtn.setVisibility(View.INVISIBLE);
						adapter = new SocialAuthAdapter(new ResponseListener(), true);
						adapter.addProvider(Provider.FACEBOOK, R.drawable.facebook);
						adapter.addProvider(Provider.TWITTER, R.drawable.twitter);
						adapter.enable(shareBtn, true);
					}
					// When there is no network, socialButton shows the network dialog. Otherwise
					// it clicks the hidden share button, which starts the adapter's provider flow;
					// ResponseListener then receives the result.
					socialButton.setOnClickListener(new OnClickListener() {
						public void onClick(View arg0) {
							if (!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE)) {
								Init.handler.post(new Runnable(){
									@Override
									public void run() {
										showDialog(NOT_CONNECTED_TO_NETWORK);	
									}});
							} else {
								try {
									shareBtn.performClick();
								} catch(Exception e){
								}
							}
						}
					});
				} else {
					socialButton.setVisibility(View.GONE);
				}
			} else {
				socialButton.setVisibility(View.GONE);
			}

			// "Online" becomes "Online Now!" in red sans-serif. Every other value is grey thin
			// text. After that, known second counts become labels: values up to 600 and the value
			// 1800 are recolored, while 3600 and above stay grey. Unlisted values are shown as
			// they are. Example: "1800" shows "< 30 mins ago" in the recolor shade. The field
			// itself is overwritten with the label, so openPhoto passes the label on.
			if (onlinestatus != null) {
				if (onlinestatus.equals("Online")) {
					onlinestatus = "Online Now!";
					monlinestatus.setTextColor(Color.parseColor("#D82028"));
					monlinestatus.setTypeface(Typeface.SANS_SERIF);
				} else {
					monlinestatus.setTextColor(Color.parseColor("#666666"));
					monlinestatus.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));

				}			
				if (onlinestatus.equals(" ")) {
					onlinestatus = "Offline";
				} else if (onlinestatus.equals("60")) {
					onlinestatus = "< 1 min ago";
					monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("120")) {
					onlinestatus = "< 2 mins ago";
					monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("180")) {
					onlinestatus = "< 3 mins ago";
					monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("240")) {
					onlinestatus = "< 4 mins ago";
					monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("300")) {
					onlinestatus = "< 5 mins ago";
					monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("360")) {
					onlinestatus = "< 6 mins ago";
					monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("420")) {
					onlinestatus = "< 7 mins ago";
					monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("480")) {
					onlinestatus = "< 8 mins ago";
					monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("540")) {
					onlinestatus = "< 9 mins ago";
					monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("600")) {
					onlinestatus = "< 10 mins ago";	
					monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("1800")) {
					onlinestatus = "< 30 mins ago";	
					monlinestatus.setTextColor(Color.parseColor("#D32E01"));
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
				monlinestatus.setText(onlinestatus);

				if (linearLayout4 != null) {
					linearLayout4.setVisibility(View.VISIBLE);
				}
			}

			// The headline is URL-decoded. If decoding throws, the text is left unset, but the
			// headline row is still made visible.
			if (headline != null && !headline.equals(" ") && !headline.equals("") ) {
				try {
					mheadline.setText(URLDecoder.decode(headline, "UTF-8"));	
				} catch (final Exception e) {} 

				if (linearLayout5 != null) {
					linearLayout5.setVisibility(View.VISIBLE);
				}
			} 

			// A missing, single-space or empty about text becomes no_answer before decoding, so
			// the about row always gets some text.
			if (aboutuser == null || aboutuser != null && aboutuser.equals(" ") || aboutuser != null && aboutuser.equals("")) {
				aboutuser = getString(R.string.no_answer);
			} 
			try {
				maboutuser.setText(getSpan(getString(R.string.about_me), URLDecoder.decode(aboutuser,"UTF-8"), maboutuser));
			} catch (final Exception e) {}

			// The age line needs both an age and a gender. gender is set only for Male or Female,
			// so any other sex shows profile_not_complete in bold. A numeric age is also stored in
			// the static IMService.age.
			if (age != null && !age.equals(" ") && !age.equals("") && gender != null && !gender.equals(" ") && !gender.equals("")) {
				if (Init.isInteger.matcher(age).matches()) {
					IMService.age = Integer.valueOf(age);
				}
				mage.setText(age+" "+getString(R.string.yr_old)+" "+ gender);	
				mage.setTextColor(Color.parseColor("#666666"));
			} else {
				mage.setText(getString(R.string.profile_not_complete));	
				mage.setTextColor(Color.parseColor("#D32E01"));
				mage.setTextSize(14);
				mage.setTypeface(null, Typeface.BOLD);
			}	
			// Location choice: city and state give "(city) state"; otherwise state and country
			// give "state, country" and set IMService.country; otherwise the country alone. A city
			// of "-" counts as missing. Example: city "Austin", state "TX" gives "(Austin) TX".
			if (city != null && !city.equals(" ") && !city.equals("-") && state != null && !state.equals(" ") && !state.equals("")) {
				mstatecountry.setText("("+city+") "+ state);
				mstatecountry.setTextColor(Color.parseColor("#666666"));

				if (linearLayout6 != null) {
					linearLayout6.setVisibility(View.VISIBLE);
				}
			} else if (state != null && !state.equals(" ") && !state.equals("") && country != null && !country.equals(" ") && !country.equals("")) {
					mstatecountry.setText(state + ", " + country);	
					mstatecountry.setTextColor(Color.parseColor("#666666"));
					IMService.country = country;

					if (linearLayout6 != null) {
						linearLayout6.setVisibility(View.VISIBLE);
					}
				} else if (country != null && !country.equals(" ")&& !country.equals("")) {
					mstatecountry.setText(country);
					mstatecountry.setTextColor(Color.parseColor("#666666"));

					if (linearLayout6 != null) {
						linearLayout6.setVisibility(View.VISIBLE);
					}
				} 

				// The seeking row appears only when initLayout built a seeking string.
				if (seeking != null && !seeking.equals("") && !seeking.equals(" ")) {
					if (linearLayout7 != null) {
						linearLayout7.setVisibility(View.VISIBLE);
					}					
					mseeking.setText(seeking);
					mseeking.setTextColor(Color.parseColor("#666666"));
				}
				// Each attribute row follows the same rule: null, a single space, empty text or
				// "null" in any letter case becomes no_answer. Then getSpan pairs the value with
				// its bold title. toLowerCase uses Locale.ENGLISH so the "null" check does not
				// depend on the device locale.
				if (relationship == null || relationship.equals(" ") || relationship.toLowerCase(Locale.ENGLISH).equals("") || relationship.toLowerCase(Locale.ENGLISH).equals("null")){
					relationship = getString(R.string.no_answer);
				}
				mrelationship.setText(getSpan(getString(R.string.relationship), relationship, mrelationship));

				if (bodytype == null || bodytype.equals(" ") || bodytype.toLowerCase(Locale.ENGLISH).equals("") || bodytype.toLowerCase(Locale.ENGLISH).equals("null")){
					bodytype = getString(R.string.no_answer);
				}
				mbodytype.setText(getSpan(getString(R.string.body_type), bodytype, mbodytype));

				if (ethnic == null || ethnic.equals(" ") || ethnic.toLowerCase(Locale.ENGLISH).equals("") || ethnic.toLowerCase(Locale.ENGLISH).equals("null")){
					ethnic = getString(R.string.no_answer);
				}
				methnic.setText(getSpan(getString(R.string.ethnic_background), ethnic, methnic));

				if (religious == null || religious.equals(" ") || religious.toLowerCase(Locale.ENGLISH).equals("") || religious.toLowerCase(Locale.ENGLISH).equals("null")){
					religious = getString(R.string.no_answer);
				}
				mreligious.setText(getSpan(getString(R.string.religious_affiliation), religious, mreligious));

				// A height of "0" counts as missing as well. Example: "170" gives 5'7" (170
				// followed by the cms string). "171" has no feet label, so it shows just 171 and
				// the cms string, without parentheses.
				if (height != null && !height.equals(" ") && !height.equals("0") && !height.toLowerCase(Locale.ENGLISH).equals("") && !height.toLowerCase(Locale.ENGLISH).equals("null")){
					String ft = heightInFeet(height);
					String endB = "";
					if (ft != null && ft.length() > 0) {
						ft = heightInFeet(height)+" (";
						endB = ")";
					} else {
						ft = "";
					}
					mheight.setText(getSpan(getString(R.string.height)+" ", ft+height+" "+getString(R.string.cms)+endB, mheight));
				} else {
					height = getString(R.string.no_answer);
					mheight.setText(getSpan(getString(R.string.height), height, mheight));
				}

				if (smoke == null || smoke.equals(" ") || smoke.toLowerCase(Locale.ENGLISH).equals("") || smoke.toLowerCase(Locale.ENGLISH).equals("null")){
					smoke = getString(R.string.no_answer);
				}
				msmoke.setText(getSpan(getString(R.string.smoke), smoke, msmoke));

				if (drink == null || drink.equals(" ") || drink.toLowerCase(Locale.ENGLISH).equals("") || drink.toLowerCase(Locale.ENGLISH).equals("null")){
					drink = getString(R.string.no_answer);
				}
				mdrink.setText(getSpan(getString(R.string.drink), drink, mdrink));

				if (exercise == null || exercise.equals(" ") || exercise.toLowerCase(Locale.ENGLISH).equals("") || exercise.toLowerCase(Locale.ENGLISH).equals("null")){
					exercise = getString(R.string.no_answer);
				}
				mexercise.setText(getSpan(getString(R.string.sports_exercise), exercise, mexercise));

				if (diet == null || diet.equals(" ") || diet.toLowerCase(Locale.ENGLISH).equals("") || diet.toLowerCase(Locale.ENGLISH).equals("null")){
					diet = getString(R.string.no_answer);
				}
				mdiet.setText(getSpan(getString(R.string.daily_diet), diet, mdiet));

				if (education == null || education.equals(" ") || education.toLowerCase(Locale.ENGLISH).equals("")|| education.toLowerCase(Locale.ENGLISH).equals("null")){
					education = getString(R.string.no_answer);
				}
				meducation.setText(getSpan(getString(R.string.highest_education), education, meducation));

				if (occupation == null || occupation.equals(" ") || occupation.toLowerCase(Locale.ENGLISH).equals("") || occupation.toLowerCase(Locale.ENGLISH).equals("null")){
					occupation = getString(R.string.no_answer);
				}
				moccupation.setText(getSpan(getString(R.string.occupation), occupation, moccupation));

				if (sign == null || sign.equals(" ") || sign.toLowerCase(Locale.ENGLISH).equals("") || sign.toLowerCase(Locale.ENGLISH).equals("null")){
					sign = getString(R.string.no_answer);
				}
				msign.setText(getSpan(getString(R.string.sign), sign, msign));

				if (bodyarts == null || bodyarts.equals(" ") || bodyarts.toLowerCase(Locale.ENGLISH).equals("")|| bodyarts.toLowerCase(Locale.ENGLISH).equals("null")){
					bodyarts = getString(R.string.no_answer);
				}
				mbodyarts.setText(getSpan(getString(R.string.body_art), bodyarts, mbodyarts));

				if (havekids == null || havekids.equals(" ") || havekids.toLowerCase(Locale.ENGLISH).equals("") || havekids.toLowerCase(Locale.ENGLISH).equals("null")){
					havekids = getString(R.string.no_answer);
				}
				mhavekids.setText(getSpan(getString(R.string.have_kids), havekids, mhavekids));

				if (wantkids == null || wantkids.equals(" ") || wantkids.toLowerCase(Locale.ENGLISH).equals("") || wantkids.toLowerCase(Locale.ENGLISH).equals("null")){
					wantkids = getString(R.string.no_answer);
				}
				mwantkids.setText(getSpan(getString(R.string.want_kids), wantkids, mwantkids));

				if (intent == null || intent.equals(" ") || intent.toLowerCase(Locale.ENGLISH).equals("")|| intent.toLowerCase(Locale.ENGLISH).equals("null")){
					intent = getString(R.string.no_answer);
				}
				mintent.setText(getSpan(getString(R.string.intent), intent, mintent));

				// In meditation mode the intent row is filled but hidden.
				if (IMService.isMeditation) {
					mintent.setVisibility(View.GONE);
				}

				if (languages == null || languages.equals(" ") || languages.toLowerCase(Locale.ENGLISH).equals("") || languages.toLowerCase(Locale.ENGLISH).equals("null")){
					languages = getString(R.string.no_answer);
				}
				mlanguages.setText(getSpan(getString(R.string.languages), languages, mlanguages));

				if (interest == null || interest.equals(" ") || interest.equals("") || interest.toLowerCase(Locale.ENGLISH).equals("null")){
					interest = getString(R.string.no_answer);
				}
				minterest.setText(getSpan(getString(R.string.interest), interest, minterest));

				// Last step, reached only if nothing above threw: show the content, hide the
				// overlay, stop the spinner and reveal the scroll view.
				linearLayout0.setBackgroundColor(Color.WHITE);
				relativeLayout0.setVisibility(View.GONE);
				hideAnimate();
				stopAnimate();
				scrollview.setVisibility(View.VISIBLE);
		} catch (final Exception e) {}
	}


	/**
	 * Opens the photo viewer at the given slot ("left", "center" or "right"), passing every
	 * profile field so that screen can rebuild this one. The fields already hold showProfile's
	 * substitutions, such as no_answer or the online label, not the raw extras. Profiles that are
	 * not approved or pending, and not opened from UploadPhotos, get a "no photos" toast.
	 */
	private void openPhoto(String position) {
		if (activity != null && activity.equals("UploadPhotos") || (photoapproval!=null && photoapproval.equals("approved")) || (photoapproval!=null && photoapproval.equals("pending"))) {
			Intent i = new Intent(Profile.this, Photo.class);
			i.putExtra("fusername", username);
			i.putExtra("headerimg", position);
			i.putExtra("activity", "Profile");
			i.putExtra("msex", sex);
			i.putExtra("monlinestatus", onlinestatus);
			i.putExtra("mheadline", headline);
			i.putExtra("maboutuser", aboutuser);
			i.putExtra("mage", age);
			i.putExtra("mstate", state);
			i.putExtra("mcity", city);
			i.putExtra("mcountry", country);
			i.putExtra("muserstatus", status);
			i.putExtra("mphotoapproval", photoapproval);
			i.putExtra("mfromage", fromage);
			i.putExtra("mtoage", toage);
			i.putExtra("mrelationship", relationship);
			i.putExtra("mbodytype", bodytype);
			i.putExtra("methnic", ethnic);
			i.putExtra("mreligious", religious);
			i.putExtra("mheight", height);
			i.putExtra("msmoke", smoke);
			i.putExtra("mdrink", drink);
			i.putExtra("mexercise", exercise);
			i.putExtra("mdiet", diet);
			i.putExtra("mintent", intent);
			i.putExtra("meducation", education);
			i.putExtra("moccupation", occupation);
			i.putExtra("msign", sign);
			i.putExtra("mbodyarts", bodyarts);
			i.putExtra("mhavekids", havekids);
			i.putExtra("mwantkids", wantkids);
			i.putExtra("minterest", interest);
			i.putExtra("mlanguages", languages);
			i.putExtra("mfavorites", isFavorites);
			i.putExtra("allowshare", allowshare);
			// The intent is copied with FLAG_ACTIVITY_CLEAR_TOP set, so an existing instance of
			// the photo viewer higher in the task is reused and the activities above it are
			// closed.
			startActivity( new Intent(i).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) );
		} else {
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(MultiPurposeTab.toastId,
					(ViewGroup) findViewById(R.id.toast_layout_root));

			ImageView image = (ImageView) layout.findViewById(R.id.image);
			image.setImageResource(R.drawable.info);
			TextView toastTxt = (TextView) layout
					.findViewById(R.id.text);
			toastTxt.setText(getString(R.string.no_photos_to_show));
			Toast toast = new Toast(Init.instance);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setView(layout);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Only sets the flag. The member list refresh itself happens in the onDestroy teardown.
	 */
	private void refreshMemberList() {
		refreshMemberList=true;
	}

	/**
	 * Builds and shows the report and block dialog for the given member. The dialog shows a face
	 * image, a block checkbox that takes effect at once, a reason spinner, and a description
	 * limited by pTextEditorWatcher. OK sends a report only when the report checkbox is ticked and
	 * a description is present. All construction is posted through Init.handler and then
	 * runOnUiThread.
	 */
	public void openReport(final String username) {
		// This progress dialog is created here and shown only when OK submits a report.
		reportDialog = new ProgressDialog(Profile.this, R.style.AppTheme);
		reportDialog.setMessage(getString(R.string.loading));
		Init.handler.post(new Runnable(){
			@Override
			public void run() {
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						reportDG = new Dialog(Profile.this);
						reportDG.setCanceledOnTouchOutside(true);
						reportDG.requestWindowFeature(Window.FEATURE_LEFT_ICON);
						reportDG.setContentView(R.layout.report);
						reportDG.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_menu_contact_info);
						reportDG.setTitle(username);
						reportDG.setCancelable(false);
						imageView2 = (ImageView) reportDG.findViewById(R.id.dp);
						imageView2.setScaleType(ImageView.ScaleType.CENTER);						
						// Face lookup order: the cached rounded face icon under this username's
						// key, then the first non-null header bitmap held in a field, rounded to
						// 96 by 96, then the default face by sex. Any other sex value leaves the
						// image area as it is.
						Bitmap bm = (Bitmap) Init.bitmapCache.getBitmap("loadBitmap_"+ "muserfaceicon" + "_" + username + "_" + 128 + "_" + 360, 0, 0);
						if (bm == null) {
							Bitmap bm2 = null;
							if (scratchBitmap != null){
								bm2 = scratchBitmap;
							} else if (centerHeaderBitmap != null){
								bm2 = centerHeaderBitmap;
							} else if (rightHeaderBitmap != null){
								bm2 = rightHeaderBitmap;
							}
							if (bm2 != null) {
								scratchBitmap = ImageManager.getRoundedCornerBitmap("userface_default_small_"+username, bm2, 96, 96, 360, false, true);
							}
						} else {
							scratchBitmap = bm;
						}
						if (scratchBitmap == null && sex != null) {
							if (sex.equals("Female")){
								scratchBitmap = ImageManager.getRoundedCornerBitmap("headerimg_woman", R.drawable.userface_woman_big, 96, 96, 360, true);
							} else if (sex.equals("Male")){
								scratchBitmap = ImageManager.getRoundedCornerBitmap("headerimg_man", R.drawable.userface_man_big, 96, 96, 360, true);
							}
						}
						if (scratchBitmap != null){
							((TextView)reportDG.findViewById(R.id.noimg)).setText("");
							imageView2.setBackgroundColor(Color.TRANSPARENT);
							imageView2.setScaleType(ImageView.ScaleType.FIT_XY);
							Init.threadPool.submit(new PhotoToLoad(scratchBitmap,imageView2));
						}

						// The description box gets the length watcher; typing in it also ticks
						// reportCheckbox.
						pMsgEditText = (EditText) reportDG.findViewById(R.id.description);
						pMsgEditText.addTextChangedListener(pTextEditorWatcher);
						reportCheckbox = (CheckBox) reportDG.findViewById(R.id.reportCheckbox);
						blockCheckbox = (CheckBox) reportDG.findViewById(R.id.blockCheckbox);
						// The current block state is loaded through an AsyncTask and a handler
						// post. stopBlock is set around setChecked so that this change does not
						// call blockMember.
						Init.threadPool.submit(
								new Runnable() {
									public void run() {
										new AsyncTask<Integer, Void, Boolean>(){
											@Override
											protected Boolean doInBackground(final Integer... params) {
												return true;
											}
											@Override
											protected void onPostExecute(final Boolean run) { 
												Init.handler.post(new Runnable(){
													@Override
													public void run() {
														stopBlock = true;
														blockCheckbox.setChecked(Init.imService.isMemberBlocked(username));
														stopBlock = false;
													}
												});
											}
										}.executeOnExecutor(Executors.newCachedThreadPool());
									}
								});
						// A user toggle shows a progress dialog and, 800 ms later, calls
						// blockMember with the new state. Success shows or hides the blocked
						// banner. If no description has been typed, the user is asked whether to
						// continue the report; otherwise a toast is shown. Failure shows a toast
						// and puts the checkbox back to its previous state, with stopBlock set so
						// that the revert does not call blockMember again.
						blockCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {									
							@Override
							public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
								if (!stopBlock) {
									Init.handler.post(new Runnable(){
										@Override
										public void run() {
											runOnUiThread(new Runnable(){
												@Override
												public void run() {
													dialog = new ProgressDialog(Profile.this, R.style.AppTheme);
													dialog.setTitle(R.string.profile);
													dialog.setMessage(getString(R.string.loading));
													if (dialog != null && !dialog.isShowing()) {
														Init.handler.post(new Runnable(){
															@Override
															public void run() {
																runOnUiThread(new Runnable(){
																	@Override
																	public void run() {
																		try {
																			dialog.onStart();
																			dialog.show();
																		} catch (final Exception e) {}
																	}});
															}});
													} 
													Init.handler.postDelayed(new Runnable(){
														@Override
														public void run() {
															Init.threadPool.submit(
																	new Runnable() {
																		public void run() {
																			new AsyncTask<Integer, Void, Boolean>(){
																				@Override
																				protected Boolean doInBackground(final Integer... params) {
																					runOnUiThread(new Runnable(){
																						@Override
																						public void run() {
																							// blockMember runs on the UI thread because
																							// doInBackground only posts it there.
																							if (Init.imService.blockMember(username, isChecked)) {
																								String blkStr = getString(R.string.block_member_success);
																								if (!isChecked) {
																									blkStr = getString(R.string.unblock_member_success);
																									
																									if (linearLayout8 != null) {
																										linearLayout8.setVisibility(View.GONE);
																									}
																								} else {
																									if (linearLayout8 != null) {
																										linearLayout8.setVisibility(View.VISIBLE);
																									}
																								}
																								// With an empty description, YES only closes the
																								// question and leaves the report dialog open. NO
																								// closes the report dialog as well.
																								if (pMsgEditText.getText() != null && pMsgEditText.getText().length() == 0) {																							
																									final AlertDialog.Builder builder = new AlertDialog.Builder(Profile.this, R.style.Theme_Sherlock_Dialog);
																									builder.setMessage(blkStr+" "+getString(R.string.unblock_member_contine_report))
																									.setCancelable(false)
																									.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
																										public void onClick(final DialogInterface d, final int which) {
																											d.dismiss();
																										}
																									})
																									.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
																										public void onClick(final DialogInterface d, final int id) {
																											try {
																												reportDG.dismiss();
																											} catch (final IllegalArgumentException e) {} 
																											d.cancel();
																										}
																									});
																									final AlertDialog alert = builder.create();
																									alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
																									alert.show();	
																									if (!MultiPurposeTab.tabletSize) {
																										final TextView textView = (TextView) alert.findViewById(android.R.id.message);
																										if (textView != null) {
																											textView.setMaxWidth(250);
																										}
																									}
																									Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
																									if (b != null) {
																										b.setTextColor(Color.WHITE);
																										b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
																										b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background) );
																									}
																									b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
																									if (b != null) {
																										b.setTextColor(Color.WHITE);
																										b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
																										b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background) );
																									}
																								} else {
																									LayoutInflater inflater = getLayoutInflater();
																									View layout = inflater.inflate(MultiPurposeTab.toastId,
																											(ViewGroup) findViewById(R.id.toast_layout_root));

																									ImageView image = (ImageView) layout.findViewById(R.id.image);
																									image.setImageResource(R.drawable.info);
																									TextView toastTxt = (TextView) layout
																											.findViewById(R.id.text);
																									toastTxt.setText(blkStr);
																									Toast toast = new Toast(Init.instance);
																									toast.setGravity(Gravity.CENTER, 0, 0);
																									toast.setView(layout);
																									toast.setDuration(Toast.LENGTH_SHORT);
																									toast.show();
																								}

																							} else {
																								// While stopBlock is true, the listener ignores the
																								// setChecked(!isChecked) revert below, so the failed
																								// toggle is not sent again.
																								stopBlock = true;
																								LayoutInflater inflater = getLayoutInflater();
																								View layout = inflater.inflate(MultiPurposeTab.toastId,
																										(ViewGroup) findViewById(R.id.toast_layout_root));

																								ImageView image = (ImageView) layout.findViewById(R.id.image);
																								image.setImageResource(R.drawable.info);
																								TextView toastTxt = (TextView) layout
																										.findViewById(R.id.text);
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
																				@Override
																				protected void onPostExecute(final Boolean run) { 
																					Init.handler.post(new Runnable(){
																						@Override
																						public void run() {
																							runOnUiThread(new Runnable(){
																								@Override
																								public void run() {
																									try {
																										dialog.setCancelable(false);
																										dialog.dismiss();
																									} catch (final Exception e) {}
																								}
																							});
																						}});
																				}
																			}.executeOnExecutor(Executors.newCachedThreadPool());
																		}
																	});
														}}, 800);
												}});

										}});
								}
							}
						});

						// The spinner keeps reportUser in sync with the chosen reason. Spinner
						// reports its starting selection once it is laid out, so reportUser
						// usually holds the first reason even if the user never touches the
						// spinner.
						final Spinner reportSpinner = (Spinner) reportDG.findViewById(R.id.report_user);
						final ArrayAdapter<CharSequence> reportAdapter = ArrayAdapter.createFromResource(Init.instance, R.array.report_array, R.layout.spinner_text_grey); 
						reportAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

						reportSpinner.setAdapter(reportAdapter);
						reportSpinner.setOnItemSelectedListener(
								new OnItemSelectedListener() {
									@Override
									public void onItemSelected(final AdapterView<?> parent,
											final View view, final int position, final long id) {
										reportUser = reportSpinner.getSelectedItem().toString();
									}
									@Override
									public void onNothingSelected(final AdapterView<?> arg0) {
									}
								}
								);

						// OK closes the dialog first. Without a network it shows the network
						// dialog. Otherwise it shows the progress dialog and, 800 ms later,
						// submits the report when reportCheckbox is ticked. If the report is not
						// accepted, a toast explains why and the same dialog is shown again with
						// its text kept.
						final Button okBtn = (Button) reportDG.findViewById(R.id.report_ok_button);
						okBtn.setOnClickListener(new OnClickListener() {
							public void onClick(final View view) {
								try {
									reportDG.dismiss();
								} catch (final IllegalArgumentException e) {} 
								if (!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE)) {
									showDialog(NOT_CONNECTED_TO_NETWORK);
								} else {
									if (Init.imService != null) {
										if (reportDialog != null && !reportDialog.isShowing()) {
											Init.handler.post(new Runnable(){
												@Override
												public void run() {
													runOnUiThread(new Runnable(){
														@Override
														public void run() {
															try {
																reportDialog.onStart();
																reportDialog.show();
															} catch (final Exception e) {}
														}});
												}});
										} 
										Init.handler.postDelayed(new Runnable(){
											@Override
											public void run() {
												runOnUiThread(new Runnable(){
													@Override
													public void run() {
														try {
															if (reportCheckbox.isChecked()) {													
																// Example: reason "Spam" and text "sends ads" give
																// the description "Spam | sends ads". An empty
																// description leaves desc null and no report is
																// sent.
																String desc = null;
																if (pMsgEditText.length() > 0) {
																	if (pMsgEditText.length() > 0) {
																		desc = reportUser + " | " + pMsgEditText.getText().toString();
																	}															
																}
																boolean reported = false;
																if (pMsgEditText.getText().toString().length() > 0 && desc!=null) {
																	reported = Init.imService.report(username, desc);
																}
																// A false result covers both a missing description
																// (report_description_error) and a refused report
																// (report_failed). Either way the dialog is shown
																// again so the user can edit the text.
																if (!reported) {
																	LayoutInflater inflater = getLayoutInflater();
																	View layout = inflater.inflate(MultiPurposeTab.toastId,
																			(ViewGroup) findViewById(R.id.toast_layout_root));

																	ImageView image = (ImageView) layout.findViewById(R.id.image);
																	image.setImageResource(R.drawable.info);
																	TextView toastTxt = (TextView) layout
																			.findViewById(R.id.text);
																	if (pMsgEditText.getText().toString().length() == 0) {
																		toastTxt.setText(getString(R.string.report_description_error));
																	} else {
																		toastTxt.setText(getString(R.string.report_failed));
																	}
																	Toast toast = new Toast(Init.instance);
																	toast.setGravity(Gravity.CENTER, 0, 0);
																	toast.setView(layout);
																	toast.setDuration(Toast.LENGTH_SHORT);
																	toast.show();
																	Init.handler.post(new Runnable(){
																		@Override
																		public void run() {
																			runOnUiThread(new Runnable(){
																				@Override
																				public void run() {
																					reportDG.show();
																				}});
																		}});
																}
															} 
															// The progress dialog is dismissed whether the
															// report checkbox was ticked or not. If the report
															// checkbox is not ticked, OK only closes things.
															Init.handler.post(new Runnable(){
																@Override
																public void run() {
																	runOnUiThread(new Runnable(){
																		@Override
																		public void run() {
																			try {
																				reportDialog.setCancelable(false);
																				reportDialog.dismiss();
																			} catch (final Exception e) {}
																		}});
																}});
														} catch (final Exception e) {}
													}});
											}}, 800);
									}
								}
							}
						});

						final Button cancelBtn = (Button) reportDG.findViewById(R.id.report_cancel_button);
						cancelBtn.setOnClickListener(new OnClickListener() {
							public void onClick(final View v) {

								try {
									reportDG.dismiss();
								} catch (final IllegalArgumentException e) {}
							}
						});
						Init.handler.post(new Runnable(){
							@Override
							public void run() {
								runOnUiThread(new Runnable(){
									@Override
									public void run() {
										reportDG.show();
									}
								}
								);
							}});
					}});
			}});

	}

	/**
	 * Builds "title\nvalue" with the title part bold and colored, and sets the row to a light
	 * typeface so the value looks lighter. Example: title "Smoke", value "No" styles characters 0
	 * to 5. Inclusive spans also style text inserted at either end of the title.
	 */
	private SpannableStringBuilder getSpan(final String title, final String value, final TextView textView) {
		final SpannableStringBuilder sb = new SpannableStringBuilder(title+"\n"+ value);
		textView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		// Span to make the title bold
		StyleSpan bss = new StyleSpan(Typeface.create("sans-serif", Typeface.BOLD).getStyle());   

		sb.setSpan(bss, 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		// Span to set the title color
		final ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#3B5998"));
		sb.setSpan(fcs, 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		sb.setSpan(bss, 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		return sb;
	}

	/**
	 * Sends a friend request to the displayed member, with progress and result toasts. When online
	 * and not on one's own profile, it checks the viewer's photo, resolves the member's system
	 * code, retrying once on 0, and sends the request, also retrying once on 0. A request with
	 * result 1 puts the member at the front of the cached friends list. One second later the
	 * dialog closes and killToastTh chooses and shows the result toast.
	 */
	private void addToContact(){	
		final LayoutInflater inflater = getLayoutInflater();
		final View layout = inflater.inflate(MultiPurposeTab.toastId,
				(ViewGroup) findViewById(R.id.toast_layout_root));
		final ImageView image = (ImageView) layout.findViewById(R.id.image);
		image.setImageResource(R.drawable.info);
		toastTxt = (TextView) layout.findViewById(R.id.text);
		toast = new Toast(Init.instance);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_SHORT);
		// The thread only posts its work to Init.handler. That posted work calls checkPhotoExist
		// again (up to twice) and picks the toast from that result and addFriendResult. It does
		// not reuse the earlier check.
		final Thread killToastTh = new Thread() {
			@Override
			public void run() {
				Init.handler.post(new Runnable(){
					@Override
					public void run() {

						// Results: 0 means the check failed after the retry, 2 shows
						// complete_profile, and 1 goes on to the friend-request message.
						int rs = 0;							
						rs = Init.imService.checkPhotoExist();
						// retry once
						if (rs==0) {
							rs = Init.imService.checkPhotoExist();
						}
						if (rs==0) {
							toastTxt.setText(getString(R.string.new_friend_failed));
						} else if (rs==2){
							toastTxt.setText(getString(R.string.complete_profile));
						} else if (rs==1) {
							// On one's own profile this branch shows request_error. For other
							// members, addFriendResult 0 to 3 gives failed, sent, not found, or
							// already a friend.
							if (Init.imService !=null && musername.getText() != null && IMService.username != null && !musername.getText().toString().equals(IMService.username)) {
								if (addFriendResult == 0 ) {
									toastTxt.setText(getString(R.string.new_friend_failed));
								} else if (addFriendResult == 1 ) {
									toastTxt.setText(getString(R.string.request_sent));
								} else if (addFriendResult == 2 ) {
									toastTxt.setText(getString(R.string.new_friend_not_found));
								} else if (addFriendResult == 3 ) {
									toastTxt.setText(musername.getText().toString()+" "+getString(R.string.new_friend_exist_end));
								}
							} else {
								toastTxt.setText(getString(R.string.request_error));
							} 
						}
						if (toast != null) {
							toast.show();
						}
					}});
			}
		};
		// Without a network only the dialog appears; killToastTh is never started, so no toast
		// follows.
		if (!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE)) {
			showDialog(ADD_CONTACT_NOT_CONNECTED_TO_NETWORK);
		} else {
			if (Init.imService !=null && musername.getText() != null && IMService.username != null && !musername.getText().toString().equals(IMService.username)) {
				addDialog = new ProgressDialog(Profile.this, R.style.AppTheme);
				addDialog.setTitle("Add Friend");
				addDialog.setMessage(getString(R.string.loading));
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						addDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int which) {
								addDialog.dismiss();
							}
						});	

						if (addDialog != null && !addDialog.isShowing()) {
							Init.handler.post(new Runnable(){
								@Override
								public void run() {
									Profile.this.runOnUiThread(new Runnable(){
										@Override
										public void run() {
											try {
												addDialog.onStart();
												addDialog.show();
											} catch (final Exception e) {}
										}});
								}});
						} 
					}
				});
				// The service calls below run during this call, right after the progress dialog
				// show is posted.
				final int rs = Init.imService.checkPhotoExist();
				if (rs==1) {
					int fsyscode = Init.imService.getUserSysCode(musername.getText().toString());
					if (fsyscode==0) {
						fsyscode = Init.imService.getUserSysCode(musername.getText().toString());
					}
					if (fsyscode==0) {
						LayoutInflater inflater2 = getLayoutInflater();
						View layout2 = inflater2.inflate(MultiPurposeTab.toastId,
								(ViewGroup) findViewById(R.id.toast_layout_root));

						ImageView image2 = (ImageView) layout2.findViewById(R.id.image);
						image2.setImageResource(R.drawable.info);
						TextView toastTxt = (TextView) layout2
								.findViewById(R.id.text);
						toastTxt.setText(getString(R.string.new_friend_failed));
						Toast toast = new Toast(Init.instance);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.setView(layout2);
						toast.setDuration(Toast.LENGTH_SHORT);
						toast.show();
					} else {
						// addNewFriendRequest is retried once when it returns 0. Only a result of
						// 1 changes the friends list.
						addFriendResult = Init.imService.addNewFriendRequest(musername.getText().toString());
						if (addFriendResult == 0) {
							addFriendResult = Init.imService.addNewFriendRequest(musername.getText().toString());
						}
						if (addFriendResult==1) {
							final Vector<FriendInfo> mFriends = new Vector<FriendInfo>();
							FriendInfo friend = new FriendInfo();
							friend.fusername = musername.getText().toString();
							friend.fsyscode = String.valueOf(fsyscode);
							if (friend.fusername != null && friend.fsyscode != null) {
								mFriends.add(friend);						
								Log.d(TAG, "Profile | Init.usernameJustApproved.add["+friend.fsyscode+"]");
								Init.usernameJustApproved.add(friend.fusername);
							}  

							// The new friend goes in front of the existing ones. Example: current
							// friends [A, B] and new friend C give [C, A, B].
							final int approvedFriendCount = mFriends.size();					
							final FriendInfo[] currFriends = FriendController.getFriendsInfo();
							final int currFriendCount = currFriends.length;

							final FriendInfo[] friends = new FriendInfo[currFriendCount + approvedFriendCount];

							int i;
							for (i = 0; i < approvedFriendCount; i++){
								friends[i] = mFriends.get(i);
							}
							for (i = 0; i < currFriendCount; i++) {
								friends[i + approvedFriendCount] = currFriends[i];
							}	
							FriendController.setFriendsInfo(friends);
						}
					}
				}
				// The dialog closes after a fixed second, and then the result toast thread starts.
				Init.handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						Profile.this.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								if (addDialog != null) {
									addDialog.dismiss();
								}
								killToastTh.start();
							}});
					}}, 1000);	
			} else {
				// On one's own profile no request is sent. The toast thread still runs and, when
				// the photo check returns 1, shows request_error.
				Init.handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						Profile.this.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								killToastTh.start();
							}});
					}}, 1000);

			}
		}
	}

	/**
	 * Adds the displayed member to favorites, with progress and result toasts, all run on the UI
	 * thread through a handler post. A member that FavoritesController already lists gets result 2
	 * without a request. Other members get the service's addFavoritesRequest result. killToastTh
	 * maps 0, 1 and 2 to failed, sent and already listed.
	 */
	private void addToFav(){
		Init.handler.post(new Runnable(){
			@Override
			public void run() {
				Profile.this .runOnUiThread(new Runnable(){
					@Override
					public void run() {
						final LayoutInflater inflater = getLayoutInflater();
						final View layout = inflater.inflate(MultiPurposeTab.toastId,
								(ViewGroup) findViewById(R.id.toast_layout_root));

						final ImageView image = (ImageView) layout.findViewById(R.id.image);
						image.setImageResource(R.drawable.info);
						toastTxt = (TextView) layout.findViewById(R.id.text);
						toast = new Toast(Init.instance);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.setView(layout);
						toast.setDuration(Toast.LENGTH_SHORT);
						// The thread only posts its work to Init.handler, which closes the
						// progress dialog and sets the toast text before showing it.
						final Thread killToastTh = new Thread() {
							@Override
							public void run() {
								Init.handler.post(new Runnable(){
									@Override
									public void run() {
										if (addDialog != null) {
											addDialog.dismiss();
										}
										if (Init.imService !=null && musername.getText() != null && IMService.username != null && !musername.getText().toString().equals(IMService.username)) {

											if (addFavoritesResult == 0 ) {
												toastTxt.setText(getString(R.string.add_favorites_failed));
											} else if (addFavoritesResult == 1 ){
												toastTxt.setText(getString(R.string.request_sent));
												// On success, the favorites list reloads through an
												// HttpPostSerialExecutorTask and SHOW_PROFILE is
												// broadcast, so showProfile runs again and picks up
												// the new star.
												Init.handler.post(new Runnable(){
													@Override
													public void run() {
														final Thread thread = new Thread(){
															@Override
															public void run() {
																runOnUiThread(new Runnable(){
																	@Override
																	public void run() {
																		HttpPostSerialExecutorTask hset = new HttpPostSerialExecutorTask();
																		hset.setParam(false, 0, IMService.username, null, null, null, null, null, null, null, null, null, false, "getFavoritesList", false, false, false);
																		hset.executeOnExecutor(Executors.newCachedThreadPool());
																		final Intent i = new Intent(SHOW_PROFILE);
																		i.putExtra("", "");
																		sendBroadcast(i);
																	}});
															}};
															thread.start();

													}});
											} else if (addFavoritesResult == 2 ) {
												toastTxt.setText(musername.getText().toString()+" "+getString(R.string.add_favorites_exist_end));
											}										
										} else {
											toastTxt.setText(getString(R.string.request_error));
										} 
										if (toast != null) {
											toast.show();
										}
									}});
							}
						};
						// Without a network only the dialog appears and no toast follows.
						if (!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE)) {
							showDialog(ADD_CONTACT_NOT_CONNECTED_TO_NETWORK);
						} else {
							if (Init.imService !=null && musername.getText() != null && IMService.username != null && !musername.getText().toString().equals(IMService.username)) {
								addDialog = new ProgressDialog(Profile.this, R.style.AppTheme);
								addDialog.setTitle("Add Favorite");
								addDialog.setMessage(getString(R.string.loading));
								runOnUiThread(new Runnable(){
									@Override
									public void run() {
										addDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
											public void onClick(final DialogInterface dialog, final int which) {
												addDialog.dismiss();
											}
										});	

										if (addDialog != null && !addDialog.isShowing()) {
											Init.handler.post(new Runnable(){
												@Override
												public void run() {
													Profile.this.runOnUiThread(new Runnable(){
														@Override
														public void run() {
															try {
																addDialog.onStart();
																addDialog.show();
															} catch (final Exception e) {}
														}});
												}});
										} 
									}
								});

								// The favorites request runs right here on the UI thread, after
								// the progress dialog show has been posted.
								if (FavoritesController.isFavorites(musername.getText().toString())) {
									addFavoritesResult = 2;
								} else {
									addFavoritesResult = Init.imService.addFavoritesRequest(musername.getText().toString(), IMService.username);
								}
								Profile.this.runOnUiThread(new Runnable(){
									@Override
									public void run() {
										if (addDialog != null) {
											addDialog.dismiss();
										}
										killToastTh.start();
									}});
							} else {
								Profile.this.runOnUiThread(new Runnable(){
									@Override
									public void run() {
										killToastTh.start();
									}});
							}
						}
					}});
			}});

	}

	/**
	 * Each case builds and shows its own alert and returns null. When onCreateDialog returns null,
	 * showDialog keeps nothing, so every showDialog call builds a fresh alert. On phones the
	 * message width is capped at 250. The null checks cover the negative button, which these
	 * alerts do not have.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id){
		case (ADD_CONTACT_NOT_CONNECTED_TO_NETWORK) :{
			final AlertDialog.Builder builder = new AlertDialog.Builder(Profile.this, R.style.Theme_Sherlock_Dialog)
			.setTitle(R.string.add_to_contact)
			.setMessage(R.string.not_connected_to_network)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
				}
			});
			// The alert gets a transparent window background so that only the themed dialog
			// content shows.
			final AlertDialog alert = builder.create();
			alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
			alert.show();
			if (!MultiPurposeTab.tabletSize) {
				final TextView textView = (TextView) alert.findViewById(android.R.id.message);
				if (textView != null) {
					textView.setMaxWidth(250);
				}
			}
			Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
			if (b != null) {
				b.setTextColor(Color.WHITE);
				b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
				b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
			}
			b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (b != null) {
				b.setTextColor(Color.WHITE);
				b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
				b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
			}
		}break;
		case (NOT_CONNECTED_TO_NETWORK) :{
			final AlertDialog.Builder builder = new AlertDialog.Builder(Profile.this, R.style.Theme_Sherlock_Dialog)
			.setMessage(R.string.no_active_network)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
				}
			});
			final AlertDialog alert = builder.create();
			alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
			alert.show();
			if (!MultiPurposeTab.tabletSize) {
				final TextView textView = (TextView) alert.findViewById(android.R.id.message);
				if (textView != null) {
					textView.setMaxWidth(250);
				}
			}
			Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
			if (b != null) {
				b.setTextColor(Color.WHITE);
				b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
				b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
			}
			b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (b != null) {
				b.setTextColor(Color.WHITE);
				b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
				b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
			}
		}break;
		case (EMAIL_FAILED) :{
			final AlertDialog.Builder builder = new AlertDialog.Builder(Profile.this, R.style.Theme_Sherlock_Dialog)
			.setTitle(R.string.email)
			.setMessage(R.string.email_cannot_be_sent)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
				}
			});
			final AlertDialog alert = builder.create();
			alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
			alert.show();
			if (!MultiPurposeTab.tabletSize) {
				final TextView textView = (TextView) alert.findViewById(android.R.id.message);
				if (textView != null) {
					textView.setMaxWidth(250);
				}
			}
			Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
			if (b != null) {
				b.setTextColor(Color.WHITE);
				b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
				b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
			}
			b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (b != null) {
				b.setTextColor(Color.WHITE);
				b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
				b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
			}
		}break;
		default:
			break;
		}
		return null;
	}

	/**
	 * The add friend, add favorite, report and email items appear only on other members' profiles.
	 * Close is always present.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final boolean result = super.onCreateOptionsMenu(menu);
		if (username!=null && !username.equals(IMService.username)) {
			menu.add(1, ADD_TO_CONTACT_ID, 0, R.string.add_to_contact)
			.setIcon(R.drawable.ic_menu_add);
			menu.add(1, ADD_TO_FAV_ID, 1, R.string.add_to_fav)
			.setIcon(R.drawable.ic_menu_add);
			menu.add(1, REPORT_ID, 2, R.string.report_block)
			.setIcon(R.drawable.ic_menu_contact_info);
			menu.add(1, SEND_EMAIL, 3, R.string.email)
			.setIcon(R.drawable.ic_menu_compose);
		}		
		menu.add(1, CLOSE_ID, 4, R.string.close)
		.setIcon(R.drawable.ic_menu_lock_power_off);
		return result;
	}

	/**
	 * Every options item and context item passes through this switch before super is called. That
	 * is why CONTEXTMENU_SEND_EMAIL from the context menu is handled here. Context ids 0 and 1
	 * reach the default branch, and super passes context menu items on to onContextItemSelected.
	 */
	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Two paths start sendEmail: the context menu item and the options menu item.
		case CONTEXTMENU_SEND_EMAIL:
			sendEmail();
			break;
		case ADD_TO_CONTACT_ID:
			Init.handler.post(new Runnable(){
				@Override
				public void run() {
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							addToContact();
						}});

				}});	
			break;
		case ADD_TO_FAV_ID:
			Init.handler.post(new Runnable(){
				@Override
				public void run() {
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							addToFav();
						}});

				}});
			break;
		case REPORT_ID:
			openReport(username);
			break;
		case SEND_EMAIL:
			sendEmail();
			break;
		// Close releases the bitmaps, finishes, and returns to the tab screen when Home was
		// pressed earlier or when redirect allows it and the friend list is loaded.
		case CLOSE_ID:
			cleanUp();
			try {
				finish();
			} finally {
				if (Init.showProfileHomePressed || (redirect && Init.showFriendListLoaded)) {
					try {
						Init.multiPurposeTabPendingIntent.send();
					} catch (final CanceledException e) {}
				}				
			}
			break;
		default:
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}

	/**
	 * Opens the email compose dialog to the displayed member. The dialog setup is posted to the UI
	 * thread, and a separate check one second later may close the dialog with a toast. Sending
	 * needs a subject and a message that is not empty after Teltevik.getOriginalString. The Back
	 * key is blocked inside the dialog, so it closes only through home, discard or a successful
	 * send.
	 */
	private void sendEmail() { 
		final Dialog dialog = new Dialog(this, R.style.customTheme);
		// The soft keyboard starts hidden, so it does not cover the compose form until a field is
		// tapped.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Init.threadPool.submit(
				new Runnable() {
					public void run() {
						new AsyncTask<Integer, Void, Boolean>(){
							@Override
							protected Boolean doInBackground(final Integer... params) {

								// The UI setup is posted from doInBackground so it runs on the UI
								// thread. The delayed pre-check below is queued from the same
								// method.
								Init.handler.post(new Runnable() {
									public void run() {
										runOnUiThread(new Runnable() {
											public void run() {
												dialog.setCanceledOnTouchOutside(true);
												dialog.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
												dialog.setContentView(R.layout.compose_email);	
												dialog.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title);
												final Button homeBtn = (Button) dialog.findViewById(R.id.home);
												final TextView titleTxt = (TextView) dialog.findViewById(R.id.title);
												titleTxt.setText(getString(R.string.compose_email));
												homeBtn.setOnClickListener(new Button.OnClickListener() {
													public void onClick(final View v) {
														// Home asks for confirmation only when the message
														// has text after Teltevik.getOriginalString.
														// Otherwise it closes the dialog at once.
														if (message != null && message.getText() != null && (Teltevik.getOriginalString(Init.instance, new SpannableString(message.getText())).length() > 0)) {
															final AlertDialog.Builder builder = new AlertDialog.Builder(Profile.this, R.style.Theme_Sherlock_Dialog);
															builder.setMessage(getString(R.string.discard_email))
															.setCancelable(false)
															.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
																public void onClick(final DialogInterface d, final int which) {
																	dialog.dismiss();
																}
															})
															.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
																public void onClick(final DialogInterface d, final int id) {
																	d.cancel();
																}
															});
															final AlertDialog alert = builder.create();
															alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
															alert.show();	
															if (!MultiPurposeTab.tabletSize) {
																final TextView textView = (TextView) alert.findViewById(android.R.id.message);
																if (textView != null) {
																	textView.setMaxWidth(250);
																}
															}
															Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
															if (b != null) {
																b.setTextColor(Color.WHITE);
																b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
																b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background) );
															}
															b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
															if (b != null) {
																b.setTextColor(Color.WHITE);
																b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
																b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background) );
															}
														} else {
															dialog.dismiss();
														}
													}

												});
												final TextView menuTxt = (TextView)dialog.findViewById(R.id.menuTxt);
												menuTxt.setVisibility(View.GONE);
												final Button menu = (Button)dialog.findViewById(R.id.menu);
												menu.setVisibility(View.GONE);
												try {
													dialog.show();
												} catch (final Exception e) {}		
												final ImageView userface = (ImageView)dialog.findViewById(R.id.userface);
												if (userface != null) {
													// The sender face uses the cached rounded icon for
													// the displayed username, with a small default face
													// by sex as the fallback.
													Bitmap b = (Bitmap) Init.bitmapCache.getBitmap("loadBitmap_"+ "muserfaceicon" + "_" + username + "_" + 128 + "_" + 360, 0, 0);
													if (b == null && sex!=null) {
														if (sex.equals("Female")){
															b = ImageManager.getRoundedCornerBitmap("userface_woman_small", ((BitmapDrawable) ImageManager.getDrawable("userface_woman_small", R.drawable.userface_woman_small)).getBitmap(), 48, 48, 360, false, true);
														} else if (sex.equals("Male")){
															b = ImageManager.getRoundedCornerBitmap("userface_man_small", ((BitmapDrawable) ImageManager.getDrawable("userface_man_small", R.drawable.userface_man_small)).getBitmap(), 48, 48, 360, false, true);
														}
													}
													if (b != null){
														((TextView)dialog.findViewById(R.id.noimg)).setText("");
														Init.threadPool.submit(new PhotoToLoad(b,userface));
													}
												}
												final TextView to = (TextView)dialog.findViewById(R.id.to);
												if (username!=null){
													to.setTextColor(Color.parseColor("#365C84"));
													to.setText(username);
												}
												final EditText subject = (EditText)dialog.findViewById(R.id.subject);
												final TextView textRemaining = (TextView) dialog.findViewById(R.id.text_remaining);
												// The remaining-character counter starts at 2000 and
												// is updated on each edit. Example: 150 characters
												// typed shows 1850.
												if (textRemaining != null) {
													textRemaining.setTextColor(Color.parseColor("#ff0000"));
													textRemaining.setText("2000 "+getString(R.string.text_remaining));
												}
												message = (TextView)dialog.findViewById(R.id.message_content);
												if (message!=null) {
													message.addTextChangedListener(new TextWatcher() {

														@Override
														public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
															if (textRemaining != null) {
																textRemaining.setText(String.valueOf(2000 - s.length())+" "+getString(R.string.text_remaining));
															}
														}

														@Override
														public void beforeTextChanged(final CharSequence s, final int start, final int count,
																final int after) {

														}

														@Override
														public void afterTextChanged(final Editable s) {
														}
													});

												}
												// This progress dialog is shown when Send is pressed
												// and dismissed 800 ms later on its own timer; the
												// send result arrives later as an alert.
												sendEmailDialog = new ProgressDialog(Profile.this, R.style.AppTheme);
												sendEmailDialog.setTitle(getString(R.string.sending_email));
												sendEmailDialog.setMessage(getString(R.string.loading));

												final Button sendBtn = (Button)dialog.findViewById(R.id.button_send);
												final Button discardBtn = (Button)dialog.findViewById(R.id.button_discard);
												sendBtn.setOnClickListener(new OnClickListener() {
													public void onClick(final View arg0) {
														// Subject and message must both be non-empty. The
														// message is measured after
														// Teltevik.getOriginalString.
														if ((subject.getText().length() > 0)
																&& (Teltevik.getOriginalString(Init.instance, new SpannableString(message.getText())).length() > 0)) {
															if (sendEmailDialog != null && !sendEmailDialog.isShowing()) {
																Init.handler.post(new Runnable() {
																	public void run() {
																		Profile.this.runOnUiThread(new Runnable() {
																			public void run() {
																				try {
																					sendEmailDialog.onStart();
																					sendEmailDialog.show();
																				} catch (final Exception e) {}
																			}
																		});
																	}
																});
															}
															// 200 ms after the click, an AsyncTask runs the
															// send. doInBackground blocks on the latch until the
															// timer reports a result, and onPostExecute shows
															// either the sent alert or the EMAIL_FAILED dialog.
															Init.handler.postDelayed(new Runnable() {
																public void run() {
																	new AsyncTask<Integer, Void, Boolean>(){
																		@Override
																		protected Boolean doInBackground(final Integer... params) {
																			final CountDownLatch done = new CountDownLatch(1);
																			final boolean[] sent = new boolean[1];
																			timer = new Timer();
																			// The timer fires at once and then every 3000 ms.
																			// Ticks while offline do nothing and are not
																			// counted.
																			timer.scheduleAtFixedRate(
																					new TimerTask() {
																						public void run() {
																							if (NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE)) {
																								boolean result = false;
																								final int rs = Init.imService.composeEmail(subject.getText().toString(), IMService.username, to.getText().toString(), Teltevik.encodeMessage(new SpannableString(message.getText().toString())), IMService.userid, null, null);
																								try {
																									// A result of -99, or any value of -1 or more,
																									// counts as sent. Example: results of -2 on every
																									// tick raise msgTryCount from 0 to 3 over the first
																									// three ticks, and the fourth tick (at 9 s) stops
																									// with sent = false. That is four send attempts.
																									if (rs==-99) {
																										result = true;
																									} else if (rs>=-1){
																										result = true;
																									} 
																									if (!(msgTryCount >= 3) && !result) {
																										msgTryCount++;
																									} else {
																										try {
																											// Ending the send cancels and purges the timer, then
																											// records the result and releases the latch. The
																											// finally block makes the latch release even if
																											// cancel throws.
																											synchronized (timer) {	 
																												timer.cancel();
																												timer.purge();
																											}
																										} catch (final Exception e) {
																										} finally {
																											timer = null;
																											sent[0] = result;
																											done.countDown();
																										}
																									}
																								} catch (final Exception e) {
																								}	
																							}
																						}
																					}, 0, 3000);
																			// If the waiting thread is interrupted, the send
																			// counts as failed.
																			try {
																				done.await();
																			} catch (final InterruptedException e) {
																				return false;
																			}
																			return sent[0];
																		}
																		@Override
																		protected void onPostExecute(final Boolean run) { 
																			Init.handler.post(new Runnable(){
																				@Override
																				public void run() {
																					runOnUiThread(new Runnable(){
																						@Override
																						public void run() {																								
																							// On failure the compose dialog stays open with its
																							// text. On success it closes after the sent alert is
																							// shown.
																							if (!run) {
																								showDialog(EMAIL_FAILED);
																								return;
																							}
																							AlertDialog.Builder builder = new AlertDialog.Builder(Profile.this, R.style.Theme_Sherlock_Dialog)
																							.setMessage(R.string.email_sent)
																							.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
																								public void onClick(final DialogInterface dialog, final int whichButton) {
																									dialog.dismiss();
																								}
																							});
																							AlertDialog alert = builder.create();
																							alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
																							alert.show();	
																							if (!MultiPurposeTab.tabletSize) {
																								final TextView textView = (TextView) alert.findViewById(android.R.id.message);
																								if (textView != null) {
																									textView.setMaxWidth(250);
																								}
																							}
																							Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
																							if (b != null) {
																								b.setTextColor(Color.WHITE);
																								b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
																								b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background) );
																							}
																							b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
																							if (b != null) {
																								b.setTextColor(Color.WHITE);
																								b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
																								b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background) );
																							}
																							dialog.dismiss();
																						}
																					});
																				}});
																		}
																	}.executeOnExecutor(Executors.newCachedThreadPool());
																}}, 200);
															Init.handler.post(new Runnable() {
																public void run() {
																	Init.handler.postDelayed(new Runnable() {
																		public void run() {
																			Profile.this.runOnUiThread(new Runnable() {
																				public void run() {
																					if (sendEmailDialog != null) {
																						try {
																							sendEmailDialog.setCancelable(false);
																							sendEmailDialog.dismiss();
																						} catch (final Exception e) {}
																					}
																				}
																			});
																		}
																	}, 800);
																}
															});
														} else {
															final LayoutInflater inflater = getLayoutInflater();
															final View layout = inflater.inflate(MultiPurposeTab.toastId,
																	(ViewGroup) findViewById(R.id.toast_layout_root));

															final ImageView image = (ImageView) layout.findViewById(R.id.image);
															image.setImageResource(R.drawable.info);
															final TextView toastTxt = (TextView) layout
																	.findViewById(R.id.text);

															toastTxt.setText(getString(R.string.send_email_error));

															final Toast toast = new Toast(Init.instance);
															toast.setGravity(Gravity.CENTER, 0, 0);
															toast.setView(layout);
															toast.setDuration(Toast.LENGTH_SHORT);
															toast.show();
														}
													}
												});
												discardBtn.setOnClickListener(new OnClickListener() {
													public void onClick(final View v) {
														dialog.dismiss();
													}
												});
												// Returning true for Back consumes the key, so the
												// dialog does not close on Back.
												dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
													@Override
													public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
														if (keyCode == KeyEvent.KEYCODE_BACK)
														{
															return true;
														} 
														return false;
													}
												});
											}
										});
									}
								});

								// One second after setup, the viewer's face photo is checked first
								// and then the member's unread messages, each retried once on 0. A
								// non-empty toast text means a blocking condition, and the dialog
								// is closed. Face result 2 broadcasts "Open Online Status" two
								// seconds later. Unread result -1 shows country_restriction, 0
								// shows failed, and 2 shows the unread-message notice.
								Init.handler.postDelayed(new Runnable() {
									public void run() {
										final LayoutInflater inflater = getLayoutInflater();
										final View layout = inflater.inflate(MultiPurposeTab.toastId,
												(ViewGroup) findViewById(R.id.toast_layout_root));

										final ImageView image = (ImageView) layout.findViewById(R.id.image);
										image.setImageResource(R.drawable.info);
										final TextView toastTxt = (TextView) layout
												.findViewById(R.id.text);

										toastTxt.setText("");
										toast = new Toast(Init.instance);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.setView(layout);
										toast.setDuration(Toast.LENGTH_SHORT);
										int rs = 0;
										rs = Init.imService.checkUserfaceExist();
										// retry once
										if (rs==0) {
											rs = Init.imService.checkUserfaceExist();
										}
										if (rs==0) {
											toastTxt.setText(getString(R.string.new_friend_failed));
										} else if (rs==2){
											toastTxt.setText(getString(R.string.upload_userface));
											Init.handler.postDelayed(new Runnable() {
												public void run() {
													final Intent i = new Intent("Open Online Status");
													i.putExtra("", "");
													sendBroadcast(i);
												}
											}, 2000);
										} else if (rs==1){
											rs = Init.imService.checkNoUnreadMessage(username);
											// retry once
											if (rs==0) {
												rs = Init.imService.checkNoUnreadMessage(username);
											}
											if (rs==-1){
												toastTxt.setText(getString(R.string.country_restriction));
											} else if (rs==0){
												toastTxt.setText(getString(R.string.new_friend_failed));
											} else if (rs==2){
												toastTxt.setText(username +" "+getString(R.string.unread_message));
											}
										} 
										// An empty toast text means every check passed, and the
										// compose dialog stays open.
										if (toast != null && !toastTxt.getText().toString().equals("")) {
											toast.show();
											dialog.dismiss();
										}
									}}, 1000);
								return true;
							}
							@Override
							protected void onPostExecute(final Boolean run) { 
							}
						}.executeOnExecutor(Executors.newCachedThreadPool());
					}
				}
				);			
	}

	/**
	 * Handles the add friend and add favorite context items by posting addToContact or addToFav to
	 * the UI thread. The add friend case returns false and every other case returns true.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem aItem)
	{
		boolean result = true;

		switch(aItem.getItemId())
		{
		case CONTEXTMENU_ADD_CONTACT:
			Init.handler.post(new Runnable(){
				@Override
				public void run() {
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							addToContact();
						}});

				}});	
			result = false;
			break;
		case CONTEXTMENU_ADD_FAVORITES:
			Init.handler.post(new Runnable(){
				@Override
				public void run() {
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							addToFav();
						}});

				}});
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * Releases the image memory this activity holds. The scaled header copies are recycled; the
	 * raw bitmaps, icons and spinner are only set to null. The isRecycled checks make a second
	 * call harmless. Once loadingImage is null, the spinner helpers do nothing.
	 */
	private void cleanUp() {
		downloadHeaderImgLoaded = false;
		if (scratchBitmap != null) {
			scratchBitmap = null;
		}
		if (centerHeaderBitmap != null) {
			centerHeaderBitmap = null;
		}
		if (rightHeaderBitmap != null) {
			rightHeaderBitmap = null;
		}
		if (userstatusIcon != null){
			userstatusIcon = null;
		}
		if (leftBitmap != null && !leftBitmap.isRecycled()) {
			leftBitmap.recycle();
			leftBitmap = null;
		}
		if (centerBitmap != null && !centerBitmap.isRecycled()) {
			centerBitmap.recycle();
			centerBitmap = null;
		}
		if (rightBitmap != null && !rightBitmap.isRecycled()) {
			rightBitmap.recycle();
			rightBitmap = null;
		}
		if (loadingImage != null) {
			loadingImage = null;
		}
		if (dUIcon != null) {
			dUIcon = null;
		}
	}

	/**
	 * While the loading spinner is visible, Back is consumed if no username is shown yet;
	 * otherwise it hides the overlay and stops the spinner. Once loading is done, Back finishes
	 * the screen and may return to the tab screen. Menu is consumed while the spinner shows, and
	 * every other key goes to super.
	 */
	@Override
	public boolean onKeyDown(final int keycode, final KeyEvent event) {
		boolean result = false;

		if (keycode == KeyEvent.KEYCODE_BACK) {
			// isShown is true only when the spinner and all its parents are visible. Once
			// hideAnimate has hidden the overlay, Back takes the finish branch.
			if (loadingImage!=null && loadingImage.isShown()) {	
				if (musername == null || (musername != null && musername.getText().toString() == null) || (musername != null && musername.getText().toString().equals(""))){ 
					result = true;
				} else {
					Init.handler.post(new Runnable(){
						@Override
						public void run() {
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									hideAnimate();
									stopAnimate();
								}});
						}});

				}
			} else {
				// finish comes first, and the finally block sends the tab intent even if finish
				// throws.
				try {
					finish();
				} finally {
					if (Init.showProfileHomePressed || (redirect && Init.showFriendListLoaded)) {
						try {
							Init.multiPurposeTabPendingIntent.send();
						} catch (final CanceledException e) {}
					}
				}
				result = true;
			}
		} else if (keycode == KeyEvent.KEYCODE_MENU ) {
			// The options menu is blocked until loading has finished.
			if (loadingImage!=null && loadingImage.isShown()) {	
				result = true;
			}
		}
		else {
			result = super.onKeyDown(keycode, event);
		}

		return result;
	}

	/**
	 * Clears the header slots flagged by CHECKIMG broadcasts: each one shows dUIcon again, and the
	 * slot's plain and "_approved" cache entries are deleted. The cache keys use
	 * IMService.username, the signed-in user, not the displayed member. All the work runs 800 ms
	 * later on the UI thread, behind a progress dialog.
	 */
	protected void checkIfImageDeleted() {
		dialog = new ProgressDialog(Profile.this, R.style.AppTheme);
		dialog.setTitle(R.string.profile);
		dialog.setMessage(getString(R.string.loading));
		if (dialog != null && !dialog.isShowing()) {
			Init.handler.post(new Runnable(){
				@Override
				public void run() {
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							try {
								dialog.onStart();
								dialog.show();
							} catch (final Exception e) {}
						}});
				}});
		} 
		Init.threadPool.submit(
				new Runnable() {
					public void run() {
						new AsyncTask<Integer, Void, Boolean>(){
							@Override
							protected Boolean doInBackground(final Integer... params) {

								Init.handler.postDelayed(new Runnable() {
									public void run() {
										runOnUiThread(new Runnable() {
											public void run() {
												try {
													// Example: a CHECKIMG filename containing "center"
													// sets delImage2. This step then deletes
													// "loadBitmap_<me>_header_center_256_0" and
													// "loadBitmap_<me>_header_center_approved_256_0".
													if (delImage1) {
														leftImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
														Init.threadPool.submit(new PhotoToLoad(dUIcon, leftImage));
														Init.bitmapCache.delete("loadBitmap_"+IMService.username+"_header_left_256_0");
														Init.bitmapCache.delete("loadBitmap_"+IMService.username+"_header_left_approved_256_0");
													}

													if (delImage2) {
														centerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
														Init.threadPool.submit(new PhotoToLoad(dUIcon, centerImage));
														Init.bitmapCache.delete("loadBitmap_"+IMService.username+"_header_center_256_0");
														Init.bitmapCache.delete("loadBitmap_"+IMService.username+"_header_center_approved_256_0");
													}

													if (delImage3) {
														rightImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
														Init.threadPool.submit(new PhotoToLoad(dUIcon, rightImage));
														Init.bitmapCache.delete("loadBitmap_"+IMService.username+"_header_right_256_0");
														Init.bitmapCache.delete("loadBitmap_"+IMService.username+"_header_right_approved_256_0");
													}
												} catch (final Exception e) {}
												// The flags are cleared outside the try block, so
												// even a failed clear is not retried on the next
												// resume.
												delImage1 = delImage2 = delImage3 = false;
												Init.handler.post(new Runnable(){
													@Override
													public void run() {
														runOnUiThread(new Runnable(){
															@Override
															public void run() {
																try {
																	dialog.setCancelable(false);
																	dialog.dismiss();
																} catch (final Exception e) {}
															}
														});
													}});
											}
										});
									}}, 800);
								return true;
							}
							@Override
							protected void onPostExecute(final Boolean run) { 
							}
						}.executeOnExecutor(Executors.newCachedThreadPool());
					}
				}
				);			
	}

	/**
	 * Called when activity is shut down
	 */
	@Override
	protected void onDestroy() {
		// The receiver is unregistered at once, and receiverRegistered is cleared in finally even
		// if unregistering throws.
		super.onDestroy();		
		if (messageReceiver != null && receiverRegistered){
			try {
				unregisterReceiver(messageReceiver);
			} catch (final Exception e) {
			} finally {
				receiverRegistered = false;
			}
		}
		// Teardown runs 100 ms later on the pool: drop the ad references, unbind the views, run
		// cleanUp, and refresh the member list when flagged.
		Init.handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				Init.threadPool.submit(
						new Runnable() {
							public void run() {
								try {
									// The ad references are dropped only when ads are enabled,
									// which matches when onResume set them.
									if (!Init.noAds) {
										if (adView != null) {
											try {  
												adView = null;
												adRequest = null;
											} catch (final Exception e) {
											}
										}
									}
									// The teardown runs 100 ms later on Init.threadPool. It strips
									// and unbinds the profile views and then calls cleanUp. A
									// single catch covers the whole teardown, so one failure skips
									// everything after it.
									if (leftImage != null){
										ViewUtil.stripImageView(leftImage, false);
									}
									if (centerImage != null){
										ViewUtil.stripImageView(centerImage, false);
									}
									if (rightImage != null){
										ViewUtil.stripImageView(rightImage, false);
									}
									if (favorites != null){
										ViewUtil.stripImageView(favorites, false);
									}
									if (icon != null){
										ViewUtil.stripImageView(icon, false);
									}
									if (misfriend != null){
										ViewUtil.stripImageView(misfriend, false);
									}
									ViewUtil.unbindDrawables(getListView(), true);
									ViewUtil.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content), true);
									ViewUtil.unbindReferences(getWindow().getDecorView().findViewById(android.R.id.content));
									if (relativeLayout0 != null){
										ViewUtil.unbindReferences(relativeLayout0);			
									}
									if (linearLayout0 != null){
										ViewUtil.unbindReferences(linearLayout0);			
									}
									if (linearLayout4 != null){
										ViewUtil.unbindReferences(linearLayout4);			
									}
									if (linearLayout5 != null){
										ViewUtil.unbindReferences(linearLayout5);			
									}
									if (linearLayout6 != null){
										ViewUtil.unbindReferences(linearLayout6);			
									}
									if (linearLayout7 != null){
										ViewUtil.unbindReferences(linearLayout7);			
									}
									if (loadingImage != null){
										ViewUtil.unbindReferences(loadingImage);			
									}
									
									if (leftImage != null){
										ViewUtil.unbindReferences(leftImage);			
									}

									if (centerImage != null){
										ViewUtil.unbindReferences(centerImage);			
									}
									if (rightImage != null){
										ViewUtil.unbindReferences(rightImage);			
									}
									if (favorites != null){
										ViewUtil.unbindReferences(favorites);			
									}
									if (icon != null){
										ViewUtil.unbindReferences(icon);			
									}
									if (misfriend != null){
										ViewUtil.unbindReferences(misfriend);			
									}
									if (musername != null){
										ViewUtil.unbindReferences(musername);			
									}
									if (monlinestatus != null){
										ViewUtil.unbindReferences(monlinestatus);			
									}
									if (mheadline != null){
										ViewUtil.unbindReferences(mheadline);			
									}
									if (maboutuser != null){
										ViewUtil.unbindReferences(maboutuser);			
									}
									if (mage != null){
										ViewUtil.unbindReferences(mage);			
									}
									if (mstatecountry != null){
										ViewUtil.unbindReferences(mstatecountry);			
									}

									cleanUp();

									// The member list is refreshed only after a like from a screen
									// other than MemberList set the flag.
									if (refreshMemberList) {
										Init.memberAdapter.refreshUI();
									}				
								} catch (final Exception e) {}
							}
						});
			}}, 100);

	}

	/**
	 * 100 ms after pausing, Init.onPaused is set and the foreground package is checked. If that
	 * package does not contain the prefix checked here, the app is treated as having left the
	 * foreground: Init.showProfileHomePressed is set, so Close and Back later return to the tab
	 * screen.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Init.handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				Init.threadPool.submit(
						new Runnable() {
							public void run() {
								new AsyncTask<Integer, Void, Boolean>(){
									@Override
									protected Boolean doInBackground(final Integer... params) {
										Init.onPaused = true;
										final String cp = TaskUtil.getCurrentPackage(Init.instance);
										if (!cp.contains("com.talrivan")) {
											Init.showProfileHomePressed = true;
										} else {
											Init.showProfileHomePressed = false;
										}
										return true;
									}
									@Override
									protected void onPostExecute(final Boolean run) { 
									}
								}.executeOnExecutor(Executors.newCachedThreadPool());
							}
						});
			}}, 100);

	}

	/**
	 * Each resume schedules its work 100 ms later on the UI thread. The first pass, while
	 * receiverRegistered is false, binds the title bar, views, call button and ads, runs
	 * initLayout, registers the receiver, loads the like count and downloads the header images.
	 * Every pass retries the download if it did not finish, broadcasts SHOW_PROFILE until
	 * showProfile has run, clears flagged images, and starts a 20-second timer that hides the
	 * spinner no matter what.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		final Intent it = getIntent(); 
		// Work runs 100 ms after resume on the UI thread. An unauthenticated or missing service
		// finishes the activity and starts Login.
		Init.handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				runOnUiThread(
						new Runnable() {
							public void run() {
								startAnimate();
								try {
									Init.onPaused = false;
									refreshMemberList = false;
									// Without an authenticated service the screen finishes and
									// opens Login. finish only schedules the close, so the rest of
									// this runnable still runs.
									if (Init.imService == null || (Init.imService != null && !Init.imService.isUserAuthenticated())) {
										try {
											finish();
										} finally {
											final Intent i = new Intent(Init.instance, Login.class);
											i.setAction(Intent.ACTION_MAIN);
											i.addCategory(Intent.CATEGORY_LAUNCHER);
											startActivity(i);
										}
									}

									// receiverRegistered is set before the setup runs, so a later
									// resume skips the setup even if the registration below
									// throws.
									if (messageReceiver != null && !receiverRegistered) {	 
										receiverRegistered = true;
										titleTxt = (TextView)findViewById(R.id.title);
										titleTxt.setText(getString(R.string.profile));
										final Button homeBtn = (Button) findViewById(R.id.home);
										homeBtn.setOnClickListener(new Button.OnClickListener() {
											public void onClick(final View v) {
												try {
													onBackPressed();
												} catch (final Exception e) {}
											}	
										});	
										final TextView menuTxt = (TextView)findViewById(R.id.menuTxt);
										menuTxt.setOnTouchListener(new View.OnTouchListener() {
											@Override
											public boolean onTouch(final View v, final MotionEvent event) {
												openOptionsMenu();
												return false;
											}});
										final Button menu = (Button)findViewById(R.id.menu);
										menu.setOnTouchListener(new View.OnTouchListener() {
											@Override
											public boolean onTouch(final View v, final MotionEvent event) {
												openOptionsMenu();
												return false;
											}});
										getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
										relativeLayout0 = (RelativeLayout) findViewById(R.id.relativeLayout0);
										relativeLayout1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
										interested = (TextView) findViewById(R.id.interested);
										like = (ImageView) findViewById(R.id.like);
										// The captured intent it is read again here for the title,
										// the favorites flag and the call button. initLayout reads
										// the same intent separately.
										Bundle extras = it.getExtras();
										if (extras != null) {
											username = extras.getString("musername");
											if (username != null && !username.equals("")) {
												titleTxt.setText(username);
											}
											// The call button needs another member's profile, SDK
											// level 4 or higher, and meditation mode off. Without
											// a network it shows a toast; otherwise
											// ValidateCall.check starts the call flow.
											isFavorites = extras.getBoolean("mfavorites");
											// Phone call
											if (!username.equals(IMService.username) && Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= 4 && (!IMService.isMeditation)) {
												Button call = (Button)findViewById(R.id.call);
												call.setVisibility(View.VISIBLE);
												call.setOnClickListener(new OnClickListener() {
													public void onClick(final View v) {
														if (!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE)) {
															final LayoutInflater inflater = getLayoutInflater();
															final View layout = inflater.inflate(MultiPurposeTab.toastId,
																	(ViewGroup) findViewById(R.id.toast_layout_root));
															final ImageView image = (ImageView) layout.findViewById(R.id.image);
															image.setImageResource(R.drawable.info);
															final TextView toastTxt = (TextView) layout
																	.findViewById(R.id.text);
															toastTxt.setText(getString(R.string.no_active_network));
															final Toast toast = new Toast(Init.instance);
															toast.setGravity(Gravity.CENTER, 0, 0);
															toast.setView(layout);
															toast.setDuration(Toast.LENGTH_SHORT);
															toast.show();
														} else {
															ValidateCall.check(Profile.this, username, false);
														}	
													}});
											}	

										}
										// Three ad views are bound. The Amazon layout starts
										// loading an ad before the noAds check. With ads enabled,
										// the Google view loads a request, and Amazon builds hide
										// the first view while other builds hide the Amazon
										// layout. With ads disabled, all three views are hidden.
										final com.tapfortap.AdView adview = (com.tapfortap.AdView) findViewById(R.id.ad_view);
										final AdLayout adLayout = (AdLayout)findViewById(R.id.ad_view2);
										adView = (AdView) findViewById(R.id.adView);
										adLayout.loadAd(new AdTargetingOptions());
										RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
										adLayout.setLayoutParams(lp);

										if (!Init.noAds) {
											// Create an ad listener to receive ad state callbacks.  
											adView.setAdListener(new AdListener() {
												@Override
												public void onAdClosed() {
													Log.d(TAG, "onAdClosed");
												}
												@Override
												public void onAdFailedToLoad(final int error) {
													final String message = "onAdFailedToLoad: " +
															AdmobUtil.getErrorReason(error);
													Log.d(TAG, message);
												}
												@Override
												public void onAdLeftApplication() {
													Log.d(TAG, "onAdLeftApplication");
												}
												@Override
												public void onAdOpened() {
													Log.d(TAG, "onAdOpened");
												}
												@Override
												public void onAdLoaded() {
													Log.d(TAG, "onAdLoaded");
												}

											});

											adRequest = new AdRequest.Builder().build();
											// Start loading the ad in the background.
											adView.loadAd(adRequest);
											if (IMService.isAmazon) {
												if (adview != null) {
													adview.setVisibility(View.GONE);
												}	
											} else {
												adLayout.setVisibility(View.GONE);
											}
										} else {
											adview.setVisibility(View.GONE);
											adLayout.setVisibility(View.GONE);
											adView.setVisibility(View.GONE);
										}

										// initLayout must run before downloadHeaderImg below,
										// because downloading reads username, photoapproval,
										// activity and maxWidth, which initLayout sets.
										initLayout();

										// This local named it is the broadcast filter. Inside this
										// block it hides the captured intent of the same name.
										final IntentFilter it = new IntentFilter();
										it.addAction(SHOW_PROFILE);
										it.addAction(CHECKIMG);
										try {
											registerReceiver(messageReceiver, it);
										} catch (final Exception e) {
										}
										// The like count is loaded through an empty AsyncTask
										// whose onPostExecute calls getInterested, so the count is
										// read after the current pass has finished.
										Init.handler.post(new Runnable(){
											@Override
											public void run() {
												Init.threadPool.submit(
														new Runnable() {
															public void run() {
																new AsyncTask<Integer, Void, Boolean>(){
																	@Override
																	protected Boolean doInBackground(final Integer... params) {
																		return true;
																	}
																	@Override
																	protected void onPostExecute(final Boolean run) { 
																		getInterested();
																	}
																}.executeOnExecutor(Executors.newCachedThreadPool());
															}
														});
											}});

										downloadHeaderImg();

									} 
									redirect = true;
									// The download is retried while downloadHeaderImgLoaded is
									// false. After the retry comes the SHOW_PROFILE broadcast, so
									// showProfile sees the new bitmaps. "Hide Animate" is not one
									// of this activity's filter actions, so other receivers handle
									// it.
									if (!downloadHeaderImgLoaded) {
										Init.handler.post(new Runnable(){
											@Override
											public void run() {
												new AsyncTask<Integer, Void, Boolean>(){
													@Override
													protected Boolean doInBackground(final Integer... params) {
														return true;
													}
													@Override
													protected void onPostExecute(final Boolean run) { 
														downloadHeaderImg();
														if (!showProfileLoaded) {
															final Intent i = new Intent(SHOW_PROFILE);
															i.putExtra("", "");
															sendBroadcast(i);
														}
														final Intent i = new Intent("Hide Animate");
														i.putExtra("", "");
														sendBroadcast(i);
													}
												}.executeOnExecutor(Executors.newCachedThreadPool());
											}});
									} else {
										// When the images are already loaded, the broadcasts go
										// out at once, and SHOW_PROFILE is sent only if
										// showProfile has not run yet.
										if (!showProfileLoaded) {
											final Intent i = new Intent(SHOW_PROFILE);
											i.putExtra("", "");
											sendBroadcast(i);
										}
										final Intent i = new Intent("Hide Animate");
										i.putExtra("", "");
										sendBroadcast(i);
									}		


									// Images flagged by CHECKIMG broadcasts while this screen was
									// in the background are cleared here.
									if (delImage1 || delImage2 || delImage3) {
										checkIfImageDeleted();
									}
									// Whatever happens to loading, the overlay is hidden and the
									// spinner stopped 20 seconds after this pass.
									Init.handler.postDelayed(new Runnable(){
										@Override
										public void run() {
											runOnUiThread(new Runnable(){
												@Override
												public void run() {
													hideAnimate();
													stopAnimate();
												}});										
										}}, 20000);
									// Each resume starts a new analytics session and records a
									// profile event.
									EasyTracker.getTracker().setStartSession(true);
									EasyTracker.getTracker().sendEvent("app_flow", "profile", "", null);
								} catch (final Exception e) {}
							}
						});
			}}, 100);

	}

	@Override
	public void onConfigurationChanged (final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Receives the social adapter's sign-in result for the share button. A provider that shareHM
	 * does not already have for Init.socialUsern starts a UserfaceTask post and then a "posted"
	 * toast. A repeat to the same provider shows an "already posted" toast. Errors show the
	 * network dialog only when the device is offline; cancel and back only log or do nothing.
	 */
	private final class ResponseListener implements DialogListener{
		@Override
		public void onComplete(final Bundle values) {
			final String TAG = "ShareButton";
			Log.d(TAG, "Authentication Successful");
			providerName = values.getString("provider");
			// Example: if shareHM maps the user to providerA, signing in with providerA shows the
			// "already posted" toast, while providerB posts. shareHM is handed to UserfaceTask;
			// this listener only reads it.
			if (providerName != null && Init.socialUsern != null && (!shareHM.containsKey(Init.socialUsern) || shareHM.get(Init.socialUsern) == null || (shareHM.get(Init.socialUsern) != null && !((String)shareHM.get(Init.socialUsern)).equals(providerName)))) {
				Log.d(TAG, "Provider Name = "+providerName+" | usern = "+Init.socialUsern);
				Init.handler.post(new Runnable() {
					public void run() {
						try {
							final UserfaceTask userfaceTask = new UserfaceTask();
							userfaceTask.setParam(providerName, adapter, shareHM, Profile.this);
							// get() blocks the handler thread until the task finishes. The finally
							// block shows the "posted" toast even when the task threw.
							userfaceTask.execute(Init.socialUsern).get();
						} catch (final Exception e) {
						} finally {
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									final LayoutInflater inflater = getLayoutInflater();
									final View layout = inflater.inflate(MultiPurposeTab.toastId,
											(ViewGroup) findViewById(R.id.toast_layout_root));
									final ImageView image = (ImageView) layout.findViewById(R.id.image);
									image.setImageResource(R.drawable.info);
									final TextView toastTxt = (TextView) layout
											.findViewById(R.id.text);
									toastTxt.setText(Init.socialUsern +"'s profile posted on "+ providerName);
									final Toast toast = new Toast(Init.instance);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.setView(layout);
									toast.setDuration(Toast.LENGTH_SHORT);
									toast.show();
								}});
						}}});
			} else {
				final LayoutInflater inflater = getLayoutInflater();
				final View layout = inflater.inflate(MultiPurposeTab.toastId,
						(ViewGroup) findViewById(R.id.toast_layout_root));
				final ImageView image = (ImageView) layout.findViewById(R.id.image);
				image.setImageResource(R.drawable.info);
				final TextView toastTxt = (TextView) layout
						.findViewById(R.id.text);
				toastTxt.setText("Oops! This profile already posted to "+providerName);
				final Toast toast = new Toast(Init.instance);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setView(layout);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		/**
		 * Other sign-in errors are only logged; the network dialog appears only when the device is
		 * offline.
		 */
		@Override
		public void onError(final SocialAuthError error) {
			Log.d(TAG, "Authentication Error");
			if (!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE)) {
				Init.handler.post(new Runnable(){
					@Override
					public void run() {
						showDialog(NOT_CONNECTED_TO_NETWORK);
					}});
			}
		}
		@Override
		public void onCancel() {
			Log.d(TAG, "Authentication Cancelled");
		}
		@Override
		public void onBack() {
		}
	}
}
