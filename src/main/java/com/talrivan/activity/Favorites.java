/*
 * Shows the user's favorites as a pull-to-refresh list where each row has a checkbox for picking
 * entries to remove, and tapping the row, photo or name opens that user's profile. onResume checks
 * that the user is signed in and registers the broadcast receiver. When the FavoritesController
 * cache is empty it also asks the server for the list, and about 800 ms later it fills the adapter
 * through updateFavoritesList. The adapter is kept in Init.favoritesAdapter and the checkbox state
 * in Init.favCheckboxHM, keyed by username, so both are shared through Init. Most work hops
 * through Init.handler, Init.threadPool and short-lived AsyncTasks back onto the UI thread, often
 * after a fixed delay. Deletion joins the checked userids into a comma-separated string, sends it
 * to the service, and on success removes them from the local cache and rebinds the list.
 */
package com.talrivan.activity;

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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.controller.FavoritesController;
import com.talrivan.model.FavoritesInfo;
import com.talrivan.model.ProfileController;
import com.talrivan.model.ProfileInfo;
import com.talrivan.service.IMService;
import com.talrivan.service.OnSwipeTouchListener;
import com.talrivan.util.BackgroundSelector;
import com.talrivan.util.ImageManager;
import com.talrivan.util.NetworkUtil;
import com.talrivan.util.PhotoToLoad;
import com.talrivan.util.ViewUtil;
import com.talrivan.widget.AmazingAdapter;
import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.concurrent.Executors;

/**
 * Shows Favorites list
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB) public class Favorites extends ListActivity {

	// pull to refresh
	private PullToRefreshListView pullToRefreshView;

	// log tag
	private static final String TAG = "Favorites";

	// intent update favorite data
	public static final String UPDATE_FAVORITE_DATA = "Favorite Update Data";

	// intent notify data changed
	public static final String NOTIFY_DATA_CHANGED = "Favorite Notify Data Changed";

	// intent receiver
	public MessageReceiver messageReceiver = new MessageReceiver();
	/**
	 * Records whether messageReceiver is registered, so onResume registers it at most once and
	 * onDestroy unregisters it only when this flag is set.
	 */
	private boolean receiverRegistered = false;

	/**
	 * Holds the subviews of one row, looked up once when the row is inflated and stored as the
	 * row's tag, so recycled rows skip findViewById; getAmazingView null-checks each field before
	 * use.
	 */
	static class ViewHolder {
		CheckBox checkbox;
		TextView mheadline;
		RelativeLayout relativeLayout0;
		ImageView userface;
		TextView username;
	}

	// menus
	private static final int REFRESH_FAVORITES = (Menu.FIRST - 1);
	/**
	 * Options menu item ids; onMenuItemSelected switches on these values.
	 */
	private static final int DELETE_SELECTED_FAVORITES_ID = Menu.FIRST;
	private static final int CLOSE_ID = (Menu.FIRST + 1);

	// dialogs
	private static final int DISCARD_FAVORITES_NOT_CONNECTED_TO_NETWORK = 0;
	/**
	 * Static and shared by refresh, deletion and the onResume load; each path creates a new dialog
	 * and overwrites this field, so any later dismiss acts on whichever dialog was created last.
	 */
	private static ProgressDialog favoritesDialog = null;

	// discard
	private static boolean discard = false;

	// discarded favorites userids
	private StringBuilder discardedFavoritesUserids;

	// thread
	private Thread thread;

	/**
	 * The custom title feature is requested before setContentView, because Android only accepts
	 * window features before content is set. The method then wires the title bar buttons, the
	 * swipe listener and the pull-to-refresh listener.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// custom title bar
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// set layout
		setContentView(R.layout.list_screen_no_favorites);

		// set title
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);

		TextView titleTxt = (TextView) findViewById(R.id.title);
		titleTxt.setText(getString(R.string.favorites));

		// home
		Button homeBtn = (Button) findViewById(R.id.home);
		// Home acts like back; any exception thrown while going back is swallowed.
		homeBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					onBackPressed();
				} catch (Exception e) {
				}
			}
		});

		// menu
		TextView menuTxt = (TextView) findViewById(R.id.menuTxt);
		// Touching the menu label opens the options menu; returning false leaves the touch
		// unconsumed, so the view still handles it normally.
		menuTxt.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				openOptionsMenu();
				return false;
			}
		});

		Button menu = (Button) findViewById(R.id.menu);
		menu.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				openOptionsMenu();
				return false;
			}
		});

		// This screen has no call action, so the shared title layout's call button is hidden.
		Button callBtn = (Button) findViewById(R.id.call);
		callBtn.setVisibility(View.GONE);

		final Button refresh = (Button) findViewById(R.id.refresh);
		refresh.setVisibility(View.VISIBLE);
		// onTouch runs for every motion event of a touch, not once per tap, so each event
		// schedules its own disable after 200 ms and re-enable after 2000 ms. The button is
		// therefore enabled again about two seconds after the last event.
		refresh.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				try {
					Init.handler.postDelayed(new Runnable() {
						public void run() {
							refresh.setEnabled(false);
						}
					}, 200);

					// Puts the pull-to-refresh list into its refreshing state; the real data work
					// is in GetDataTask.
					if (pullToRefreshView != null) {
						pullToRefreshView.setRefreshing(true);
					}

				} finally {
					Init.handler.postDelayed(new Runnable() {
						public void run() {
							refresh.setEnabled(true);
						}
					}, 2000);
				}

				return false;
			}
		});

		// hide soft keyboard
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// set ontouch listener to detect swipe gestures
		getListView().setOnTouchListener(gestureDetector);

		// pull to refresh
		pullToRefreshView = (PullToRefreshListView) findViewById(R.id.list);

		// The layout may not contain a PullToRefreshListView with this id; every use of
		// pullToRefreshView in this class is guarded by a null check except the ones in
		// GetDataTask.
		if (pullToRefreshView != null) {
			pullToRefreshView.setOnTouchListener(gestureDetector);

			pullToRefreshView
					.setOnRefreshListener(new OnRefreshListener<ListView>() {
						// Each pull starts a GetDataTask on its own new cached thread pool; the
						// task's result handling runs in onPostExecute.
						public void onRefresh(
								PullToRefreshBase<ListView> refreshView) {
							// Do work to refresh the list here.
							new GetDataTask()
									.executeOnExecutor(Executors.newCachedThreadPool());
						}
					});

			pullToRefreshView.setDividerDrawable(getResources().getDrawable(
					R.drawable.list_divider));
		}

		// show/demonstrate pull to refresh "refreshing"
		Init.handler.postDelayed(new Runnable() {
			public void run() {
				if (pullToRefreshView != null) {
					pullToRefreshView.demo();
				}
			}
		}, 200);

		// set list divider
		getListView().setDivider(
				getResources().getDrawable(R.drawable.list_divider));

		// replace the scrollbar thumb drawable
		try {
			// Reflection reaches View's private mScrollCache, then its scrollBar, and calls
			// setVerticalThumbDrawable to swap in the app's thumb. If any field or method is
			// missing on a given platform, the exception is dropped and the default thumb stays.
			Field mScrollCacheField = View.class
					.getDeclaredField("mScrollCache");
			mScrollCacheField.setAccessible(true);
			Object mScrollCache = mScrollCacheField.get(getListView());
			Field scrollBarField = mScrollCache.getClass().getDeclaredField(
					"scrollBar");
			scrollBarField.setAccessible(true);
			Object scrollBar = scrollBarField.get(mScrollCache);
			Method method = scrollBar.getClass().getDeclaredMethod(
					"setVerticalThumbDrawable", Drawable.class);
			method.setAccessible(true);
			method.invoke(scrollBar,
					getResources().getDrawable(R.drawable.scrollbar));
		} catch (Exception ignore) {
		}
	} /* onCreate */

	/**
	 * Starts the analytics activity session and points the tracker at this activity.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Google Analytics
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getInstance().setContext(this);
	}

	/**
	 * Analytics stop is delayed 100 ms and then run on the UI thread; any exception it throws is
	 * ignored.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Google Analytics
		Init.handler.postDelayed(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							EasyTracker.getInstance().activityStop(Favorites.this);
						} catch (Exception e) {
						}
					}
				});
			}
		}, 100);
	}

	/**
	 * The adapter lives in Init and is reused while it stays bound to this activity. It is
	 * created when none exists or another activity holds it, with this activity as its context.
	 */
	private void updateFavoritesList() {
		// reuse a single favorites list adapter
		if (Init.favoritesAdapter == null || getListAdapter() != Init.favoritesAdapter) {
			// create new adapter
			Init.favoritesAdapter = new FavoritesAdapter(this);
		}

		// The adapter is attached before its data is set. The data comes only from the local
		// FavoritesController cache, and setFavoritesList resets every checkbox to unchecked, so
		// any selection is lost on each reload.
		setListAdapter(Init.favoritesAdapter);
		FavoritesInfo[] favoritesInfo = FavoritesController.getFavoritesInfo();
		Init.favoritesAdapter.setFavoritesList(favoritesInfo);

		// for faster favorites list scrolling
		getListView().setSmoothScrollbarEnabled(true);
		// Fast scroll and the scrolling cache are turned on for long favorites lists.
		getListView().setFastScrollEnabled(true);
		getListView().setScrollingCacheEnabled(true);

		// Marks the list as filled at least once; MessageReceiver ignores UPDATE_FAVORITE_DATA
		// until this is true.
		showFavoritesLoaded = true;
	}

	/**
	 * Scratch bitmap for the row being bound. getAmazingView resets it to null for each row, so it
	 * only ever holds the last row's photo.
	 */
	private Bitmap fuserfaceIcon = null;

	/**
	 * Backs the list with two arrays. favorites decides the rows and their count, while profile is
	 * only searched by username to supply each row's headline. Both can be replaced at any time
	 * from the UI thread.
	 */
	public class FavoritesAdapter extends AmazingAdapter {

		private ProfileInfo[] profile = null;
		private FavoritesInfo[] favorites = null;
		private LayoutInflater mInflater;

		public FavoritesAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * cleanUp first clears Init.favCheckboxHM and the pending discard ids; then each entry
		 * with a username is seeded as unchecked. Duplicate usernames share one key. For example,
		 * four favorites with one null username and two named the same leave a map of size 2.
		 */
		public void setFavoritesList(FavoritesInfo[] fav) {
			cleanUp();
			favorites = fav;

			if (favorites != null) {
				for (FavoritesInfo f : favorites) {
					if (f != null && f.fusername != null) {
						// initially check is false
						Init.favCheckboxHM.put(f.fusername, false);
					}
				}
			}

			getListView().setVisibility(View.GONE);
			notifyDataSetChanged();
			getListView().setVisibility(View.VISIBLE);
		}

		/**
		 * Only swaps the headline source and redraws; checkbox state is untouched.
		 */
		public void setProfileInfo(ProfileInfo[] profile) {
			this.profile = profile;

			getListView().setVisibility(View.GONE);
			notifyDataSetChanged();
			getListView().setVisibility(View.VISIBLE);
		}

		public int getCount() {

			// A null or empty favorites array both give an empty list.
			if (favorites == null || favorites.length == 0) {
				return 0;
			}
			return favorites.length;
		}

		public FavoritesInfo getItem(int position) {
			// Positions past the end give null instead of throwing.
			return (position < favorites.length) ? favorites[position] : null;
		}

		/**
		 * Linear search that returns the first entry whose fusername equals the argument, or null
		 * when none match or no list is set; username must not be null.
		 */
		public FavoritesInfo getItemByUsername(String username) {
			FavoritesInfo favInfo = null;

			if (favorites != null) {
				for (FavoritesInfo f : favorites) {
					if (f != null && f.fusername != null) {
						if (username.equals(f.fusername)) {
							favInfo = f;
							break;
						}
					}
				}
			}

			return favInfo;
		}

		/**
		 * Same first-match search over the profile array by musername, used for row headlines.
		 */
		public ProfileInfo getProfileInfoByUsername(String username) {
			ProfileInfo profileInfo = null;

			if (profile != null) {
				for (ProfileInfo p : profile) {
					if (p != null && p.musername != null) {
						if (username.equals(p.musername)) {
							profileInfo = p;
							break;
						}
					}
				}
			}

			return profileInfo;
		}

		/**
		 * Every row reports id 0, so the list cannot tell rows apart by id.
		 */
		public long getItemId(int position) {
			return 0L;
		}

		/**
		 * The list has one page and no section headers, so these AmazingAdapter hooks do nothing.
		 */
		@Override
		protected void onNextPageRequested(int page) {
		}

		@Override
		protected void bindSectionHeader(View view, int position,
				boolean displaySectionHeader) {
		}

		/**
		 * Builds or rebinds one row: it picks a photo, wires the profile click targets, sets name
		 * and headline, and restores the checkbox from Init.favCheckboxHM.
		 */
		@Override
		public View getAmazingView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			// A new row is inflated only when there is no recycled view; a recycled view brings
			// its holder back through its tag.
			if (convertView == null) {
				if (mInflater != null) {
					convertView = mInflater.inflate(R.layout.favorites, null);
				}

				holder = new ViewHolder();

				if (convertView != null) {
					holder.relativeLayout0 = (RelativeLayout) convertView
							.findViewById(R.id.relativeLayout0);
					holder.userface = (ImageView) convertView
							.findViewById(R.id.userface);
					holder.username = (TextView) convertView
							.findViewById(R.id.username);
					holder.mheadline = (TextView) convertView
							.findViewById(R.id.mheadline);
					holder.checkbox = (CheckBox) convertView
							.findViewById(R.id.checkbox);

					// store handle to view holder
					convertView.setTag(holder);
				}
			} else {
				// get view
				holder = (ViewHolder) convertView.getTag();
			}

			// Any exception while binding is caught, and the view is returned filled as far as
			// binding got.
			try {
				// A row is bound only when the position is inside the array and that entry has a
				// username; otherwise the view is returned as it came in.
				if (position < favorites.length
						&& favorites[position] != null
						&& favorites[position].fusername != null) {

					// userface
					fuserfaceIcon = null;

					// With no stored fuserface, or the default.gif placeholder, the photo is
					// loaded from an image-service URL built from Init.fourtyEightDp and the
					// username. Three header files are tried in turn, and each is loaded only when
					// the one before it gave null.
					if (favorites[position].fuserface == null
							|| favorites[position].fuserface
									.equals("default.gif")) {

						String url = "http://images.example/uploader/image.php?width="
								+ Init.fourtyEightDp
								+ "&height="
								+ Init.fourtyEightDp
								+ "&image=/users/headerimg/"
								+ favorites[position].fusername;

						// An mphotoapproval of "approved" selects the center, left and right
						// header files. Any other value, including null, selects the same three
						// names with the _approved suffix.
						if (favorites[position].mphotoapproval != null
								&& favorites[position].mphotoapproval
										.equals("approved")) {
							// if photo is approved
							fuserfaceIcon = ImageManager.loadBitmap(
									favorites[position].fusername, url
											+ "/header_center.jpg", 48, 48,
									360, true, false, false, false);
							if (fuserfaceIcon == null) {
								fuserfaceIcon = ImageManager.loadBitmap(
										favorites[position].fusername, url
												+ "/header_left.jpg", 48, 48,
										360, true, false, false, false);
								if (fuserfaceIcon == null) {
									fuserfaceIcon = ImageManager.loadBitmap(
											favorites[position].fusername, url
													+ "/header_right.jpg", 48,
											48, 360, true, false, false, false);
								}
							}
						} else {
							// if photo is not approved
							fuserfaceIcon = ImageManager.loadBitmap(
									favorites[position].fusername, url
											+ "/header_center_approved.jpg",
									48, 48, 360, true, false, false, false);
							if (fuserfaceIcon == null) {
								fuserfaceIcon = ImageManager
										.loadBitmap(
												favorites[position].fusername,
												url
														+ "/header_left_approved.jpg",
												48, 48, 360, true, false,
												false, false);

								if (fuserfaceIcon == null) {
									// try right
									fuserfaceIcon = ImageManager
											.loadBitmap(
													favorites[position].fusername,
													url
															+ "/header_right_approved.jpg",
													48, 48, 360, true, false,
													false, false);
								}
							}
						}

					} else {
						// A stored fuserface is resolved through ImageManager; a null result
						// leaves fuserfaceIcon null so the fallback below applies.
						Bitmap bitmap = ImageManager.getFuserfaceIconBitmap(
								favorites[position].fusername,
								favorites[position].fuserface, 48, 48, false,
								false);

						if (bitmap != null) {
							fuserfaceIcon = bitmap;
						}
					}

					// Fallback when no photo was found. fusergender "2" picks the woman drawable,
					// any other non-null value picks the man drawable, and a null gender picks the
					// loading placeholder. Each is rounded and cached under its drawable name.
					if (fuserfaceIcon == null) {
						// not found, use default photo
						if (favorites[position].fusergender != null) {
							if (favorites[position].fusergender
									.equals("2")) {
								// woman
								fuserfaceIcon = ImageManager
										.getRoundedCornerBitmap(
												"userface_woman_small",
												((BitmapDrawable) ImageManager
														.getDrawable(
																"userface_woman_small",
																R.drawable.userface_woman_small))
														.getBitmap(), 48, 48,
												360, false, false);
							} else {
								// man
								fuserfaceIcon = ImageManager
										.getRoundedCornerBitmap(
												"userface_man_small",
												((BitmapDrawable) ImageManager
														.getDrawable(
																"userface_man_small",
																R.drawable.userface_man_small))
														.getBitmap(), 48, 48,
												360, false, false);
							}
						} else {
							// profile loading
							fuserfaceIcon = ImageManager
									.getRoundedCornerBitmap(
											"userface_loading_small",
											((BitmapDrawable) ImageManager
													.getDrawable(
															"userface_loading_small",
															R.drawable.userface_loading_small))
													.getBitmap(), 48, 48, 360,
											false, false);
						}
					}

					// Final copies for the click listeners; the row view is passed on so
					// showProfile can highlight it.
					final String fusername = favorites[position].fusername;
					final View view = convertView;

					// row click listener
					if (holder.relativeLayout0 != null
							&& favorites[position].fusername != null) {

						// The row background, the photo and the name all open the same profile.
						holder.relativeLayout0
								.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										showProfile(fusername, view);
									}
								});
					}

					if (holder.userface != null) {
						// The bitmap is not set on the ImageView here; it is handed with the view
						// to a PhotoToLoad task on Init.threadPool.
						Init.threadPool.submit(new PhotoToLoad(fuserfaceIcon,
								holder.userface));
						holder.userface.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								showProfile(fusername, view);
							}
						});
					}

					// username
					if (holder.username != null) {
						holder.username.setPadding(5, 0, 0, 0);
						holder.username
								.setText(favorites[position].fusername);
						holder.username
								.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										showProfile(fusername, view);
									}
								});
					}

					// mheadline
					if (holder.mheadline != null) {
						holder.mheadline.setPadding(5, 0, 0, 0);

						// The headline is stored URL-encoded and decoded as UTF-8. A null or empty
						// headline, or a decode failure, leaves the text empty.
						ProfileInfo profileInfo = getProfileInfoByUsername(favorites[position].fusername);
						// Cleared first so a recycled row never keeps the previous user's headline
						// when this user has none.
						holder.mheadline.setText("");

						if (profileInfo != null && profileInfo.mheadline != null
								&& !profileInfo.mheadline.equals("")) {
							try {
								holder.mheadline.setText(URLDecoder.decode(
										profileInfo.mheadline, "UTF-8"));
							} catch (Exception e) {
							}
						}
					}

					// checkbox checked
					if (holder.checkbox != null) {
						// A row shows checked only when its position is below both the map size
						// and the array length and the map has an entry for the username. For
						// example, with duplicate usernames, five rows give a map of size four, so
						// row 4 always reads as unchecked.
						boolean checked = false;
						if (position < Init.favCheckboxHM.size()
								&& position < favorites.length) {
							if (Init.favCheckboxHM
									.get(favorites[position].fusername) != null) {
								checked = Init.favCheckboxHM
										.get(favorites[position].fusername);
							}
						}
						// The old listener is removed before setChecked. Otherwise restoring a
						// recycled row's state would fire the previous row's listener and write
						// the wrong value into the map.
						holder.checkbox.setOnCheckedChangeListener(null);
						holder.checkbox.setChecked(checked);

						// checkbox listener
						holder.checkbox
								.setOnCheckedChangeListener(new OnCheckedChangeListener() {
									public void onCheckedChanged(
											CompoundButton buttonView,
											boolean isChecked) {
										// Each toggle writes true or false into Init.favCheckboxHM
										// under this row's username, using the same position
										// guards as the read above.
										if (isChecked
												&& position < Init.favCheckboxHM
														.size()) {
											if (position < favorites.length
													&& favorites[position] != null
													&& favorites[position].fusername != null) {
												Init.favCheckboxHM
														.put(favorites[position].fusername,
																true);
											}
										} else if (position < Init.favCheckboxHM
												.size()) {
											if (position < favorites.length
													&& favorites[position] != null
													&& favorites[position].fusername != null) {
												Init.favCheckboxHM
														.put(favorites[position].fusername,
																false);
											}
										}
									}
								});
					}
				}
			} catch (Exception e) {
			}

			return convertView;
		}

		/**
		 * There is a single unnamed section, so the section lookups return 0 and there is no
		 * section array.
		 */
		public void configurePinnedHeader(View header, int position, int alpha) {
		}

		public int getPositionForSection(int section) {
			return 0;
		}

		public int getSectionForPosition(int position) {
			return 0;
		}

		public Object[] getSections() {
			return null;
		}
	} /* FavoritesAdapter */

	/**
	 * onPreExecute highlights the tapped row on the UI thread. doInBackground then loads the
	 * profile, fetching it from the server first if it is not cached. It opens Profile with the
	 * profile's fields as extras, or shows a failure toast when no profile is available.
	 */
	private void showProfile(final String fusername, final View view) {
		new AsyncTask<Integer, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// highlight
				BackgroundSelector.changeColor(view, Init.handler,
						Favorites.this);
			}

			@Override
			protected Boolean doInBackground(Integer... params) {
				// The server request is sent only on a cache miss, with the username wrapped in
				// single quotes and the getProfileList command. The lookup below reads whatever
				// that request left in ProfileController.
				if (ProfileController.getProfileInfo(fusername) == null) {
					// get profile
					IMService.httpPostSE
							.exe(new IMService.HttpPostSerialExecutor.Params(false, 0,
									IMService.username, null, null, null, null,
									null, null, "'" + fusername + "'", null,
									null, false, "getProfileList", true, true,
									false));
				}

				// show
				ProfileInfo profileInfo = ProfileController
						.getProfileInfo(fusername);

				if (profileInfo != null) {
					Intent intent = new Intent(Favorites.this, Profile.class);
					intent.putExtra("musername", profileInfo.musername);
					intent.putExtra("msex", profileInfo.msex);
					intent.putExtra("monlinestatus", profileInfo.monlinestatus);
					intent.putExtra("mheadline", profileInfo.mheadline);
					intent.putExtra("maboutuser", profileInfo.maboutuser);
					intent.putExtra("mage", profileInfo.mage);
					intent.putExtra("mstate", profileInfo.mstate);
					intent.putExtra("mcity", profileInfo.mcity);
					intent.putExtra("mcountry", profileInfo.mcountry);
					intent.putExtra("muserstatus", profileInfo.muserstatus);
					intent.putExtra("mphotoapproval",
							profileInfo.mphotoapproval);
					intent.putExtra("mfromage", profileInfo.mfromage);
					intent.putExtra("mtoage", profileInfo.mtoage);
					intent.putExtra("mrelationship", profileInfo.mrelationship);
					intent.putExtra("mbodytype", profileInfo.mbodytype);
					intent.putExtra("methnic", profileInfo.methnic);
					intent.putExtra("mreligious", profileInfo.mreligious);
					intent.putExtra("mheight", profileInfo.mheight);
					intent.putExtra("msmoke", profileInfo.msmoke);
					intent.putExtra("mdrink", profileInfo.mdrink);
					intent.putExtra("mexercise", profileInfo.mexercise);
					intent.putExtra("mdiet", profileInfo.mdiet);
					intent.putExtra("mintent", profileInfo.mintent);
					intent.putExtra("meducation", profileInfo.meducation);
					intent.putExtra("moccupation", profileInfo.moccupation);
					intent.putExtra("msign", profileInfo.msign);
					intent.putExtra("mbodyarts", profileInfo.mbodyarts);
					intent.putExtra("mhavekids", profileInfo.mhavekids);
					intent.putExtra("mwantkids", profileInfo.mwantkids);
					intent.putExtra("minterest", profileInfo.minterest);
					intent.putExtra("mlanguages", profileInfo.mlanguages);
					intent.putExtra("allowshare", profileInfo.allowshare);

					// indicate the calling activity
					intent.putExtra("activity", Favorites.class.getSimpleName());
					Init.showProfileHomePressed = false;

					// A copy of the intent is started with FLAG_ACTIVITY_CLEAR_TOP, so an existing
					// Profile above this activity in the task is reused and anything above it is
					// cleared.
					startActivity(new Intent(intent)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

				} else {
					// doInBackground runs on a worker thread, so the custom toast is inflated and
					// shown through runOnUiThread.
					runOnUiThread(new Runnable() {
						public void run() {
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(MultiPurposeTab.toastId,
							(ViewGroup) findViewById(R.id.toast_layout_root));

					ImageView image = (ImageView) layout
							.findViewById(R.id.image);
					image.setImageResource(R.drawable.info);

					TextView toastTxt = (TextView) layout
							.findViewById(R.id.text);
					toastTxt.setText(getString(R.string.show_profile_failed));

					// The toast uses the application-wide Init.instance as its context, while its
					// layout is inflated from this activity.
					Toast toast = new Toast(Init.instance);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setView(layout);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.show();
						}
					});
				}

				return true;
			}

			@Override
			protected void onPostExecute(final Boolean success) {
			}
		}.executeOnExecutor(Executors.newCachedThreadPool());
	}

	/**
	 * Adds two items after the default menu: delete selected, then close, ordered 1 and 2.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

		menu.add(0, DELETE_SELECTED_FAVORITES_ID, 1,
				R.string.delete_favorites).setIcon(
				R.drawable.ic_menu_delete);

		menu.add(0, CLOSE_ID, 2, R.string.close).setIcon(
				R.drawable.ic_menu_lock_power_off);

		return result;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case REFRESH_FAVORITES:
			refresh();
			break;

		// Deleting does anything only when at least one checkbox in the shared map is true;
		// otherwise the menu tap is silently ignored.
		case DELETE_SELECTED_FAVORITES_ID:

			try {
				if (Init.favCheckboxHM != null
						&& Init.favCheckboxHM.containsValue(true)) {
					// alert dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(Favorites.this, R.style.Theme_Sherlock_Dialog);
					builder.setMessage(
							getString(R.string.delete_selected)).setCancelable(
							false)
							.setPositiveButton(getString(R.string.YES),
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog, int id) {

											// Yes creates the progress dialog, then goes through
											// the thread pool, an AsyncTask, Init.handler and
											// runOnUiThread, so ids are collected and checks made
											// on the UI thread.
											favoritesDialog = new ProgressDialog(
													Favorites.this, R.style.AppTheme);
											favoritesDialog
													.setTitle("Discard Favorites");
											favoritesDialog
													.setMessage(getString(R.string.loading));

											Init.threadPool
													.submit(new Runnable() {
														public void run() {
															new AsyncTask<Integer, Void, Boolean>() {

																@Override
																protected Boolean doInBackground(
																		Integer... params) {

																	Init.handler
																			.post(new Runnable() {
																				public void run() {

																					runOnUiThread(new Runnable() {
																						public void run() {

																							// canceled is reset at the start of each attempt;
																							// the progress dialog's Cancel button sets it again.
																							canceled = false;
																							discardedFavoritesUserids = new StringBuilder();

																							// Builds a comma-separated list of fuserid values
																							// for every checked username, skipping users with no
																							// adapter entry or an empty id. For example, u1
																							// checked with id 12, u2 unchecked and u3 checked
																							// with id 40 give "12,40"; the order follows the
																							// map's iteration order.
																							Iterator<String> iterator = Init.favCheckboxHM
																									.keySet()
																									.iterator();

																							while (iterator
																									.hasNext()) {
																								String username = (String) iterator
																										.next();

																								if (Init.favCheckboxHM
																										.get(username) != null
																										&& Init.favCheckboxHM
																												.get(username)) {

																									FavoritesInfo favoritesInfo = Init.favoritesAdapter
																											.getItemByUsername(username);

																									if (favoritesInfo != null
																											&& favoritesInfo.fuserid != null
																											&& !favoritesInfo.fuserid
																													.equals("")) {
																										if (discardedFavoritesUserids
																												.length() > 0) {
																											discardedFavoritesUserids
																													.append(",");
																										}
																										discardedFavoritesUserids
																												.append(favoritesInfo.fuserid);
																									}
																								}
																							}

																							Log.d(TAG,
																									"discardedFavoritesUserids="
																											+ discardedFavoritesUserids
																													.toString());

																							// Without a network connection the request is never
																							// sent: discard is cleared and the not-connected
																							// dialog is shown instead.
																							if (!NetworkUtil
																									.isNetworkConnected(
																											Favorites.this,
																											Context.CONNECTIVITY_SERVICE)) {
																								discard = false;
																								showDialog(DISCARD_FAVORITES_NOT_CONNECTED_TO_NETWORK);
																							} else {
																								// show

																								favoritesDialog
																										.setButton(
																												getString(R.string.cancel),
																												new DialogInterface.OnClickListener() {
																													public void onClick(
																															DialogInterface dialog,
																															int which) {

																														// cancel
																														canceled = true;

																														try {
																															favoritesDialog
																																	.dismiss();
																														} catch (Exception e) {
																														}
																													}
																												});

																								// make sure it is not already showing
																								if (favoritesDialog != null
																										&& !favoritesDialog
																												.isShowing()) {

																									Init.handler
																											.post(new Runnable() {
																												public void run() {
																													runOnUiThread(new Runnable() {
																														public void run() {
																															try {
																																favoritesDialog
																																		.onStart();
																																favoritesDialog
																																		.show();
																															} catch (Exception e) {
																															}
																														}
																													});
																												}
																											});
																								}

																								// The thread posts two 800 ms delays at almost the
																								// same moment. One closes the progress dialog and
																								// the other starts the deletion on Init.threadPool,
																								// so Cancel only takes effect when pressed within
																								// that window.
																								thread = new Thread() {

																									public void run() {

																										Init.handler
																												.postDelayed(
																														new Runnable() {
																															public void run() {

																																runOnUiThread(new Runnable() {
																																	public void run() {
																																		try {
																																			favoritesDialog
																																					.setCancelable(false);
																																			favoritesDialog
																																					.dismiss();

																																		} catch (Exception e) {
																																		}
																																	}
																																});
																															}
																														},
																														800);

																										Init.handler
																												.postDelayed(
																														new Runnable() {
																															public void run() {

																																Init.threadPool.submit(new Runnable() {
																																	public void run() {

																																		// A canceled attempt does nothing, and an empty id
																																		// list sets discard false without calling the
																																		// service.
																																		if (!canceled) {
																																			if (discardedFavoritesUserids != null
																																					&& discardedFavoritesUserids
																																							.length() > 0) {
																																				// deleteFavorites returning 1 counts as success; any
																																				// other value shows the failure toast and leaves the
																																				// local cache as it is.
																																				if (Init.imService
																																						.deleteFavorites(
																																								discardedFavoritesUserids
																																										.toString(),
																																								IMService.username) == 1) {
																																					// success
																																					discard = true;

																																					// On success each id in the same comma-separated
																																					// string is removed from the local favorites cache.
																																					String[] discardUseridArray = discardedFavoritesUserids
																																							.toString()
																																							.split(",");

																																					for (String userid : discardUseridArray) {
																																						// update local database
																																						if (userid != null) {
																																							FavoritesController
																																									.removeFavorites(userid);
																																						}
																																					}

																																				} else {
																																					// failed
																																					runOnUiThread(new Runnable() {
																																						public void run() {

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
																																					toastTxt.setText(getString(R.string.discard_selected_favorites_failed));

																																					Toast toast = new Toast(
																																							Init.instance);
																																					toast.setGravity(
																																							Gravity.CENTER,
																																							0,
																																							0);
																																					toast.setView(layout);
																																					toast.setDuration(Toast.LENGTH_SHORT);
																																					toast.show();
																																						}
																																					});

																																					discard = false;
																																				}
																																			} else {
																																				discard = false;
																																			}

																																			// After a successful delete the list is rebuilt from
																																			// the updated cache on the UI thread;
																																			// setFavoritesList also clears and reseeds the
																																			// checkbox map.
																																			if (discard) {
																																				runOnUiThread(new Runnable() {
																																					public void run() {
																																				FavoritesInfo[] favInfo = FavoritesController
																																						.getFavoritesInfo();
																																				Init.favoritesAdapter
																																						.setFavoritesList(favInfo);
																																					}
																																				});
																																			}
																																		}
																																	}
																																});
																															}
																														},
																														800);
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

																@Override
																protected void onPostExecute(
																		final Boolean success) {
																}
															}
																	.executeOnExecutor(Executors
																			.newCachedThreadPool());
														}
													});
										}
									})
							.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
								// No closes the confirmation and leaves every checkbox as it was.
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

					// create alert dialog and show it
					AlertDialog alert = builder.create();
					// The dialog is shown before its views are adjusted, because the message view
					// and buttons are looked up from the shown dialog.
					alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
					alert.show();
					
					// On phones the message width is capped at 250 pixels; tablets keep the
					// default width.
					if(!MultiPurposeTab.tabletSize)
					{
						TextView textView = (TextView) alert.findViewById(android.R.id.message);
						if(textView != null)
						{
							textView.setMaxWidth(250);
						}
					}

					// ok
					Button button = alert
							.getButton(DialogInterface.BUTTON_POSITIVE);

					// Both buttons get white text, the sans-serif face and the app's button
					// background; a missing button is skipped.
					if (button != null) {
						button.setTextColor(Color.WHITE);
						Typeface bold = Typeface.create("sans-serif", Typeface.NORMAL);
						button.setTypeface(bold);
						button.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.button_background));
					}

					// cancel
					button = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
					if (button != null) {
						button.setTextColor(Color.WHITE);
						Typeface bold = Typeface.create("sans-serif", Typeface.NORMAL);
						button.setTypeface(bold);
						button.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.button_background));
					}
				}
			} catch (Exception e) {
			}
			break;

		// finish is in try and the tab intent in finally, so the intent is still sent when finish
		// throws. It is sent only when Init.showFriendListLoaded is set, and a canceled intent is
		// ignored.
		case CLOSE_ID:
			try {
				finish();
			} finally {
				// close emulated tab
				if (Init.showFriendListLoaded) {
					try {
						Init.multiPurposeTabPendingIntent.send();
					} catch (CanceledException e) {
					}
				}
			}
			break;

		default:
			// Any other item, including ids not added by this activity, goes to the default
			// handling and its result is returned.
			result = super.onMenuItemSelected(featureId, item);
			break;
		}

		return result;
	}


	/**
	 * Shows a progress dialog and asks the server for the favorites list through an
	 * HttpPostSerialExecutorTask with the getFavoritesList command and the current username. The
	 * dismiss thread is started as soon as the request is queued, without waiting for its result.
	 */
	private void refresh() {
		favoritesDialog = new ProgressDialog(Favorites.this, R.style.AppTheme);
		favoritesDialog.setTitle(getString(R.string.updating_favorites));
		favoritesDialog.setMessage(getString(R.string.loading));

		Init.handler.post(new Runnable() {
			public void run() {

				runOnUiThread(new Runnable() {
					public void run() {

						// The show is posted again, guarded by isShowing, so a dialog that is
						// already visible is not shown twice.
						if (favoritesDialog != null
								&& !favoritesDialog.isShowing()) {

							Init.handler.post(new Runnable() {
								public void run() {
									runOnUiThread(new Runnable() {
										public void run() {
											try {
												favoritesDialog.onStart();
												favoritesDialog.show();
											} catch (Exception e) {
											}
										}
									});
								}
							});
						}
					}
				});

				Init.threadPool.submit(new Runnable() {
					public void run() {

						new AsyncTask<Integer, Void, Boolean>() {

							@Override
							protected Boolean doInBackground(Integer... params) {

								Init.handler.post(new Runnable() {
									public void run() {
										try {
											// get favorites
											HttpPostSerialExecutorTask hset = new HttpPostSerialExecutorTask();
											
											hset.setParam(false, 0,
													IMService.username, null,
													null, null, null, null,
													null, null, null, null,
													false, "getFavoritesList",
													false, false, false);
											
											hset.executeOnExecutor(Executors
													.newCachedThreadPool());
											
										} finally {
											// The finally block always starts the dismiss thread,
											// even when building or starting the request throws.
											Thread thread = new Thread() {

												public void run() {

													try {
														favoritesDialog
																.dismiss();
													} catch (Exception e) {
													}
												}
											};

											thread.start();
										}
									}
								});

								return true;
							}

							@Override
							protected void onPostExecute(final Boolean success) {
							}
						}.executeOnExecutor(Executors.newCachedThreadPool());
					}
				});

			}
		});
	}

	/**
	 * Handles only the not-connected id. It builds, shows and styles the alert directly, and
	 * returns null for every id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DISCARD_FAVORITES_NOT_CONNECTED_TO_NETWORK:
			AlertDialog.Builder builder = new AlertDialog.Builder(Favorites.this, R.style.Theme_Sherlock_Dialog)
					.setTitle(R.string.discard_selected_favorites)
					.setMessage(R.string.not_connected_to_network)
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								// OK only closes the alert; nothing else happens.
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							});

			// create alert dialog and show it
			AlertDialog alert = builder.create();
			alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
			alert.show();
			
			if(!MultiPurposeTab.tabletSize)
			{
				TextView textView = (TextView) alert.findViewById(android.R.id.message);
				if(textView != null)
				{
					textView.setMaxWidth(250);
				}
			}
			
			// ok
			Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);

			if (button != null) {
				button.setTextColor(Color.WHITE);
				Typeface bold = Typeface.create("sans-serif", Typeface.NORMAL);
				button.setTypeface(bold);
				button.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.button_background));
			}

			// cancel
			button = alert.getButton(DialogInterface.BUTTON_NEGATIVE);

			if (button != null) {
				button.setTextColor(Color.WHITE);
				Typeface bold = Typeface.create("sans-serif", Typeface.NORMAL);
				button.setTypeface(bold);
				button.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.button_background));
			}
			break;

		default:
			break;
		}

		return null;
	}

	/**
	 * Back finishes the activity, sends the tab intent under the same rule as the close item, and
	 * consumes the key. Menu returns false, and every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				finish();

			} finally {
				// close emulated tab
				if (Init.showFriendListLoaded) {
					try {
						Init.multiPurposeTabPendingIntent.send();
					} catch (CanceledException e) {
					}
				}
			}
			result = true;

		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Shared between the progress dialog's Cancel button and the deletion runnable, which read and
	 * write it on different threads.
	 */
	private boolean canceled = false;
	/**
	 * Set by updateFavoritesList and read by MessageReceiver to decide whether an update broadcast
	 * reloads the list.
	 */
	private boolean showFavoritesLoaded = false;

	/**
	 * Hands a profile array to the shared adapter for headlines; does nothing when no adapter
	 * exists yet.
	 */
	public void updateData(final ProfileInfo[] profile) {
		if (Init.favoritesAdapter != null) {
			Init.favoritesAdapter.setProfileInfo(profile);
		}
	}

	/**
	 * Built when the activity is constructed, with Init.instance as its context; each touch is
	 * passed to onTouchEvent, whose result decides whether the touch is consumed.
	 */
	private OnSwipeTouchListener gestureDetector = new OnSwipeTouchListener(
			Init.instance) {
		public boolean onTouch(View v, MotionEvent event) {
			return onTouchEvent(event);
		}
	};

	/**
	 * Clean up references
	 */
	private void cleanUp() {
		// discarded favorites userids
		discardedFavoritesUserids = null;

		// favCheckboxHM
		if (Init.favCheckboxHM != null) {
			// The map lives in Init and is also read by the delete flow and every adapter row;
			// clearing it unchecks everything.
			Init.favCheckboxHM.clear();
		}

		// fuserfaceIcon
		if (fuserfaceIcon != null) {
			fuserfaceIcon = null;
		}
	}

	/**
	 * The receiver, if it was registered, is unregistered at once. The rest of the cleanup is
	 * delayed by 100 ms and run on the thread pool. It unbinds drawables and references, and
	 * clears the shared selection state.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// unregister intent receiver
		if (messageReceiver != null && receiverRegistered) {
			try {
				unregisterReceiver(messageReceiver);
			} catch (Exception e) {
			} finally {
				// The flag is reset in finally, so it is false even when unregisterReceiver
				// throws.
				receiverRegistered = false;
			}
		}

		// The rest of the teardown waits 100 ms and runs on Init.threadPool; any exception during
		// unbinding or cleanUp is dropped.
		Init.handler.postDelayed(new Runnable() {
			public void run() {
				Init.threadPool.submit(new Runnable() {
					public void run() {
						try {
							// list view
							ViewUtil.unbindDrawables(getListView(), true);

							// unbind drwables main
							ViewUtil.unbindDrawables(getWindow().getDecorView()
									.findViewById(android.R.id.content), true);

							// unbind reference main
							ViewUtil.unbindReferences(getWindow()
									.getDecorView().findViewById(
											android.R.id.content));

							// clean up
							cleanUp();

						} catch (Exception e) {
						}
					}
				});
			}
		}, 100);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Set here and cleared only inside onResume's delayed runnable, so it stays true until
		// that runnable runs.
		Init.onPaused = true;
	}

	@Override
	protected void onResume() {
		// Everything waits 100 ms, then goes through the thread pool and an AsyncTask back to the
		// UI thread.
		super.onResume();

		Init.handler.postDelayed(new Runnable() {
			public void run() {
				Init.threadPool.submit(new Runnable() {
					public void run() {
						new AsyncTask<Integer, Void, Boolean>() {

							@Override
							protected Boolean doInBackground(Integer... params) {
								runOnUiThread(new Runnable() {
									public void run() {
										try

										{
											Init.onPaused = false;

											// A missing service or an unauthenticated user
											// finishes this screen and starts Login as a launcher
											// entry.
											if (Init.imService == null
													|| (Init.imService != null && !Init.imService
															.isUserAuthenticated())) {
												try {
													finish();
												} finally {
													Intent intent = new Intent(
															Init.instance,
															Login.class);
													intent.setAction(Intent.ACTION_MAIN);
													intent.addCategory(Intent.CATEGORY_LAUNCHER);
													startActivity(intent);
												}
											}

											// register intent receiver
											if (messageReceiver != null
													&& !receiverRegistered) {
												// The flag is set before registerReceiver, so a
												// registration that throws still counts as
												// registered and is not retried on a later resume.
												receiverRegistered = true;
												IntentFilter filter = new IntentFilter();
												filter.addAction(UPDATE_FAVORITE_DATA);
												filter.addAction(NOTIFY_DATA_CHANGED);

												try {
													registerReceiver(
															messageReceiver,
															filter);
												} catch (Exception e) {
												}
											}

											// The server is asked for the list only when the local
											// cache is null or empty.
											boolean reload = false;

											if (FavoritesController
													.getFavoritesInfo() == null
													|| (FavoritesController
															.getFavoritesInfo() != null && FavoritesController
															.getFavoritesInfo().length == 0)) {
												// show favorites
												reload = true;
											}

											if (reload) {
												// get favorites list
												HttpPostSerialExecutorTask hset = new HttpPostSerialExecutorTask();
												
												hset.setParam(false, 0, null,
														null, null, null, null,
														null, null, null, null,
														null, true,
														"getFavoritesList",
														true, false, false);
												
												hset.executeOnExecutor(Executors
														.newCachedThreadPool());
											}
											
											// A new progress dialog is shown, and 800 ms later
											// updateFavoritesList fills the adapter from the cache
											// as it stands then and closes the dialog. A reload
											// request sent above may or may not have finished by
											// that point.
											new AsyncTask<Integer, Void, Boolean>() {

												@Override
												protected Boolean doInBackground(
														Integer... params) {

													Init.handler
															.post(new Runnable() {
																public void run() {

																	runOnUiThread(new Runnable() {
																		public void run() {

																			favoritesDialog = new ProgressDialog(
																					Favorites.this,
																					R.style.AppTheme);
																			favoritesDialog
																					.setMessage(getString(R.string.loading));

																			// make sure it is not already showing
																			if (favoritesDialog != null
																					&& !favoritesDialog
																							.isShowing()) {

																				Init.handler
																						.post(new Runnable() {
																							public void run() {
																								runOnUiThread(new Runnable() {
																									public void run() {
																										try {
																											favoritesDialog
																													.onStart();
																											favoritesDialog
																													.show();
																										} catch (Exception e) {
																										}
																									}
																								});
																							}
																						});
																			}

																			new AsyncTask<Integer, Void, Boolean>() {

																				@Override
																				protected Boolean doInBackground(
																						Integer... params) {

																					Init.handler
																							.post(new Runnable() {
																								public void run() {
																									Init.handler
																											.postDelayed(
																													new Runnable() {
																														public void run() {
																															runOnUiThread(new Runnable() {
																																public void run() {

																																	try {
																																		updateFavoritesList();
																																		favoritesDialog
																																				.setCancelable(false);
																																		favoritesDialog
																																				.dismiss();

																																	} catch (Exception e) {
																																	}
																																}
																															});
																														}
																													},
																													800);
																								}
																							});

																					return true;
																				}

																				@Override
																				protected void onPostExecute(
																						final Boolean success) {
																				}
																			}
																					.executeOnExecutor(Executors
																							.newCachedThreadPool());
																		}
																	});
																}
															});

													return true;
												}

												@Override
												protected void onPostExecute(
														final Boolean success) {
												}
											}
													.executeOnExecutor(Executors
															.newCachedThreadPool());

											// track event
											EasyTracker
													.getTracker()
													.setStartSession(true);
											// Each resume starts an analytics session and records
											// an app_flow event labeled favorites.
											EasyTracker.getTracker().sendEvent(
													"app_flow", "favorites",
													"", null);

										} catch (Exception e) {
											// do nothing
										}
									}
								});
								return true;
							}

							// doInBackground only queues the UI runnable, so this check can run
							// before or after it. If the cache is still empty, the service fetch
							// runs on a new thread, and only when the service exists.
							@Override
							protected void onPostExecute(final Boolean success) {
								// update favorite cache
								if (FavoritesController.getFavoritesInfo() == null
										|| (FavoritesController
												.getFavoritesInfo() != null && FavoritesController
												.getFavoritesInfo().length == 0)) {

									new Thread() {
										public void run() {
											if (Init.imService != null)
												Init.imService.getFavoritesList(
														IMService.username, false);
										}
									}.start();
								}

							}
						}.executeOnExecutor(Executors.newCachedThreadPool());
					}
				});
			}
		}, 100);
	}

	/**
	 * Reacts to this screen's two broadcasts. Work hops to the pool, an AsyncTask and back to the
	 * UI thread, and intents without extras are ignored.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			Init.threadPool.submit(new Runnable() {
				public void run() {

					new AsyncTask<Integer, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Integer... params) {

							runOnUiThread(new Runnable() {
								public void run() {

									Log.d(TAG, "Favorites | onReceive...");

									Bundle extra = intent.getExtras();

									if (extra != null) {
										String action = intent.getAction();
										if (action != null
												&& action
														.equals(UPDATE_FAVORITE_DATA)) {
											// An update reloads the list from the cache after two
											// chained 200 ms delays, about 400 ms in all, and only
											// once the list has been filled before.
											if (showFavoritesLoaded) {
												new AsyncTask<Integer, Void, Boolean>() {
													@Override
													protected Boolean doInBackground(
															Integer... params) {
														Init.handler
																.postDelayed(
																		new Runnable() {
																			public void run() {
																				Init.handler
																						.postDelayed(
																								new Runnable() {
																									public void run() {
																										runOnUiThread(new Runnable() {
																											public void run() {
																												updateFavoritesList();
																											}
																										});
																									}
																								},
																								200);
																			}
																		}, 200);

														return true;
													}

													@Override
													protected void onPostExecute(
															final Boolean success) {
													}
												}
														.executeOnExecutor(Executors
																.newCachedThreadPool());
											}
										} else if (action != null
												&& action
														.equals(NOTIFY_DATA_CHANGED)) {
											// refresh adapter
											
											if (Init.favoritesAdapter != null) {
												// A data-changed broadcast only redraws the shared
												// adapter with its current arrays; nothing is
												// reloaded.
												getListView().setVisibility(
														View.GONE);
												Init.favoritesAdapter
														.notifyDataSetChanged();
												getListView().setVisibility(
														View.VISIBLE);
											}
										}
									}
								}
							});

							return true;
						}

						@Override
						protected void onPostExecute(final Boolean success) {
						}
					}.executeOnExecutor(Executors.newCachedThreadPool());
				}
			});
		}
	} /* MessageReceiver */

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Calling super only, the activity is not rebuilt here, since the framework calls this
		// only for changes the manifest declares as handled.
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Pull to refresh get data task
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		/**
		 * onPostExecute already runs on the UI thread, so runOnUiThread runs the block at once.
		 * Init.next_fav becomes the cached count or 0; for example, seven cached favorites give 7.
		 */
		@Override
		protected void onPostExecute(String[] result) {
			Favorites.this.runOnUiThread(new Runnable() {
				public void run() {
					// favorite
					if (FavoritesController.getFavoritesInfo() != null) {
						int cnt = FavoritesController.getFavoritesInfo().length;
						if (cnt > 0) {
							Init.next_fav = cnt;
						} else {
							Init.next_fav = 0;
						}
					} else {
						Init.next_fav = 0;
					}

					// When the service reports its timer period as over, the read time is stamped
					// and the list is fetched on a new thread; otherwise the pull only resets the
					// count and closes the header.
					if (Init.imService.isTimerPeriodOverPeriod()) {
						// timer
						IMService.timerPeriodLastReadTime = System
								.currentTimeMillis();

						// get favorites list
						new Thread() {
							public void run() {
								Init.imService.getFavoritesList(IMService.username,
										false);
							}
						}.start();
					}

					// scroll to top
					pullToRefreshView.scrollTo(0, 0);

					// Call onRefreshComplete when the list has been
					// refreshed.
					pullToRefreshView.onRefreshComplete();
				}
			});

			super.onPostExecute(result);
		}

		/**
		 * No background work: returning null sends the task straight to onPostExecute.
		 */
		@Override
		protected String[] doInBackground(Void... params) {
			return null;
		}
	}

}
