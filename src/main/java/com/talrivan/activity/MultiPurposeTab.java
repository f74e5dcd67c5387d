package com.talrivan.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.darvds.ribbonmenu.RibbonMenuView;
import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.service.IMService;
import com.talrivan.service.OnSwipeTouchListener;
import com.talrivan.sip.api.SipProfile;
import com.talrivan.tab.Preferences;
import com.talrivan.util.Logout;

import java.util.Date;

/**
 * The main screen: four tabs (friends, members, chat, email) with counters, the user's photo and
 * status, a side menu to the other screens and, in meditation mode, the session button.
 */
public class MultiPurposeTab extends TabActivity {

	private static final String TAG = "MultiPurposeTab";

	public static int toastId = R.layout.toast;
	public static boolean tabletSize = false;
	public static RibbonMenuView smenu;
	public static TextView separator;
	public static Button pauseMeditation;
	public static long startTime = 0;
	public static long startTimeStartDelay = 0;
	public static SipProfile builtProfile;

	private static MultiPurposeTab instance;
	private static ImageView userface;
	private static TextView userinfo;
	private static final TextView[] bubbles = new TextView[4];
	private static TextView friendsTitle;
	private static TextView chatTitle;
	private static final int[] counts = new int[4];
	private static final int[] titles = { R.string.tab_friends, R.string.tab_members, R.string.tab_chat, R.string.tab_email };
	private static final Class<?>[] screens = { FriendList.class, MemberList.class, MessagingGroup.class, EmailList.class };

	private OnSwipeTouchListener swipeListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_purpose_tab);
		instance = this;
		tabletSize = getResources().getBoolean(R.bool.isTablet);

		userface = (ImageView) findViewById(R.id.tab_userface);
		userinfo = (TextView) findViewById(R.id.tab_userinfo);
		separator = (TextView) findViewById(R.id.tab_separator);
		pauseMeditation = (Button) findViewById(R.id.pause_meditation);
		smenu = (RibbonMenuView) findViewById(R.id.ribbon_menu);
		Init.rbmView = smenu;

		Init.tabHost = getTabHost();
		for (int i = 0; i < screens.length; i++) {
			View indicator = getLayoutInflater().inflate(R.layout.tab_indicator, getTabWidget(), false);
			((TextView) indicator.findViewById(R.id.tab_title)).setText(titles[i]);
			if (i == 0) {
				friendsTitle = (TextView) indicator.findViewById(R.id.tab_title);
			} else if (i == 2) {
				chatTitle = (TextView) indicator.findViewById(R.id.tab_title);
			}
			bubbles[i] = (TextView) indicator.findViewById(R.id.tab_count);
			Init.tabHost.addTab(Init.tabHost.newTabSpec(String.valueOf(i)).setIndicator(indicator)
					.setContent(new Intent(this, screens[i])));
		}
		Init.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				separator.setText(titles[Init.tabHost.getCurrentTab()]);
			}
		});
		separator.setText(titles[0]);
		if (IMService.settings != null && !Boolean.valueOf(IMService.settings.getString("enableEmail_" + IMService.usernameOrEmail, "true"))) {
			getTabWidget().getChildAt(3).setVisibility(View.GONE);
		}
		swipeListener = new OnSwipeTouchListener(this);

		smenu.setMenuItems(R.array.side_menu_array);
		smenu.setMenuClickCallback(new RibbonMenuView.iRibbonMenuCallback() {
			@Override
			public void RibbonMenuItemClick(int itemId) {
				openMenuItem(itemId);
			}
		});
		findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				smenu.toggleMenu();
			}
		});

		pauseMeditation.setVisibility(IMService.isMeditation ? View.VISIBLE : View.GONE);
		pauseMeditation.setText(R.string.meditation_settings);
		pauseMeditation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMeditation();
			}
		});

		setUserinfo(Init.usrCurrImageBitmap, Init.usrCurrImageBitmap != null, false);
		new MultiPurposeTabTask().manualExecute();
		registerReceiver(finishReceiver, new IntentFilter("Multipurposetab Finish"));
	}

	/** The exit (MemberListFinishBroadcastRunnable) closes the tab screen. */
	private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/** Side menu entries, in the order of side_menu_array. */
	private void openMenuItem(int index) {
		smenu.showContent();
		Class<?>[] targets = { UploadPhotos.class, Favorites.class, PhotoGalleryList.class, MeetMe.class,
				GraphList.class, BuyCallCredit.class, Invitation.class, Preferences.class, About.class };
		if (index < targets.length) {
			startActivity(new Intent(this, targets[index]));
		} else {
			Logout.exit();
			finish();
		}
	}

	/**
	 * Starts a meditation session after the user's start delay, or ends the running (or delayed) one
	 * and has the service save it; the label shows the settings text while no session runs.
	 */
	private void toggleMeditation() {
		if (startTime == 0 && startTimeStartDelay == 0) {
			startTimeStartDelay = System.currentTimeMillis();
			pauseMeditation.setText(R.string.stop_meditation);
			int delay = IMService.settings.getInt("offMeditationDelaySound_" + IMService.usernameOrEmail, 0);
			if (delay > 0) {
				pauseMeditation.postDelayed(startSession, 1000L * delay);
			} else {
				startSession.run();
			}
		} else {
			pauseMeditation.removeCallbacks(startSession);
			pauseMeditation.removeCallbacks(dimScreen);
			pauseMeditation.removeCallbacks(timeUp);
			setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
			startTimeStartDelay = 0;
			final long start = startTime, end = System.currentTimeMillis();
			startTime = 0;
			// stopped within the start delay, there is no session to keep
			if (start != 0 && Init.imService != null) {
				new Thread() {
					@Override
					public void run() {
						keepMeditationSession(start, end);
						Init.imService.saveMeditationSession();
					}
				}.start();
			}
			pauseMeditation.setText(R.string.meditation_settings);
		}
	}

	/**
	 * The session begins with the chosen sound, dims the screen after the user's dim time (0: never)
	 * and sounds again when the timer duration is up.
	 */
	private final Runnable startSession = new Runnable() {
		@Override
		public void run() {
			startTimeStartDelay = 0;
			startTime = System.currentTimeMillis();
			playMeditationSound();
			int dim = IMService.settings.getInt("offMeditationDimScreen_" + IMService.usernameOrEmail, 0);
			if (dim > 0) {
				pauseMeditation.postDelayed(dimScreen, 1000L * dim);
			}
			pauseMeditation.postDelayed(timeUp, 1000L * IMService.settings.getInt("meditation_timer_duration_"
					+ IMService.usernameOrEmail, 1800));
		}
	};

	private final Runnable dimScreen = new Runnable() {
		@Override
		public void run() {
			setBrightness(0.05f);
		}
	};

	/** At the end of the timer the sound plays and, unless the user turned it off, the screen wakes up. */
	private final Runnable timeUp = new Runnable() {
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			playMeditationSound();
			if (!IMService.settings.getBoolean("offMeditationWakeupScreen_" + IMService.usernameOrEmail, false)) {
				setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
				((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG).acquire(10000);
			}
		}
	};

	private void setBrightness(float level) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = level;
		getWindow().setAttributes(lp);
	}

	/**
	 * Plays the chosen session sound (Preferences stores choice + 6, Init's slot; 0 until the user
	 * chooses, the first); Init.playSound repeats it as often as the user set.
	 */
	private static void playMeditationSound() {
		final int sound = Math.max(6, IMService.settings.getInt("offMeditationTypeSound_" + IMService.usernameOrEmail, 6));
		new Thread() {
			@Override
			public void run() {
				Init.soundHelperSE.exe(new Init.SoundHelperSerialExecutor.Params(sound, "playSound", false, false));
			}
		}.start();
	}

	/**
	 * Keeps the ended session in meditation_session (server time, as Init.sdf), where
	 * IMService.saveMeditationSession finds it; it is completed when it lasted the user's timer duration.
	 */
	private static void keepMeditationSession(long start, long end) {
		if (Init.myDbHelper == null) {
			return;
		}
		long seconds = (end - start) / 1000;
		ContentValues session = new ContentValues();
		session.put("duration", String.valueOf(seconds));
		session.put("start", Init.sdf.format(new Date(start)));
		session.put("end", Init.sdf.format(new Date(end)));
		session.put("completed", String.valueOf(seconds >= IMService.settings.getInt("meditation_timer_duration_"
				+ IMService.usernameOrEmail, 1800)));
		try {
			Init.myDbHelper.getWritableDatabase().insert("meditation_session", null, session);
		} catch (Exception e) {
			Log.d(TAG, "keepMeditationSession | Exception: " + e);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (swipeListener != null && !smenu.isMenuShowing()) {
			swipeListener.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(finishReceiver);
		View button = findViewById(R.id.pause_meditation);
		button.removeCallbacks(startSession);
		button.removeCallbacks(dimScreen);
		button.removeCallbacks(timeUp);
		if (instance == this) {
			instance = null;
			Init.tabHost = null;
			Init.rbmView = null;
		}
		super.onDestroy();
	}

	/**
	 * Shows the user's photo (when a new one is given; the current one when the given one is not
	 * ready yet), name and online status in the header.
	 */
	public static void setUserinfo(final Bitmap bitmap, final boolean updateUserface, boolean rounded) {
		if (instance == null) {
			return;
		}
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Bitmap shown = bitmap != null ? bitmap : Init.usrCurrImageBitmap;
				if (updateUserface && shown != null) {
					userface.setImageBitmap(shown);
				}
				userinfo.setText(IMService.username + " - " + Init.currentOnlineStatus);
			}
		});
	}

	public static void setFriendCount(int count) {
		setCount(0, count);
	}

	/** The number of friends online, beside the friends tab's title (its bubble counts new messages). */
	public static void showOnlineCount(int count) {
		showTitleCount(friendsTitle, 0, count);
	}

	/** The number of open conversations, beside the chat tab's title (its bubble counts unread chats). */
	public static void showConversationsCount(int count) {
		showTitleCount(chatTitle, 2, count);
	}

	private static void showTitleCount(final TextView title, final int tab, final int count) {
		if (instance == null) {
			return;
		}
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				title.setText(instance.getString(titles[tab]) + " (" + count + ")");
			}
		});
	}

	public static void setChatCount(int count) {
		setCount(2, count);
	}

	public static void setEmailCount(int count) {
		Init.emailCount = count;
		setCount(3, count);
	}

	private static void setCount(int tab, int count) {
		counts[tab] = count;
		setBubbleCountPost();
	}

	/** Shows the counters on the tab bubbles; a zero count hides its bubble. */
	public static void setBubbleCountPost() {
		if (instance == null) {
			return;
		}
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < bubbles.length; i++) {
					if (bubbles[i] != null) {
						bubbles[i].setText(String.valueOf(counts[i]));
						bubbles[i].setVisibility(counts[i] > 0 ? View.VISIBLE : View.GONE);
					}
				}
			}
		});
	}
}
