/*
 * Hosts the chat screens as embedded activities. onCreate starts ChatActivity through the
 * LocalActivityManager and shows its window. Later, onResume swaps in MessagingList while the
 * static showMessagingGroupLoaded flag is false. Each shown view is pushed onto the shared
 * Init.history list, which back() pops to return to the previous screen. The options menu adds
 * website and received-photo entries, the back key defers to the MultiPurposeTab sliding menu, and
 * a MessageReceiver registered in onResume opens the options menu on an OPEN_MENU broadcast.
 * Lifecycle work in onPause, onResume and onDestroy is delayed through Init.handler and run via
 * Init.threadPool.
 */
package com.talrivan.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.adapter.ChatCustomAdapter;
import com.talrivan.model.FriendInfo;
import com.talrivan.tab.ChatActivity;
import com.talrivan.util.DeviceUtil;
import com.talrivan.util.ViewUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Executors;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MessagingGroup extends ActivityGroup {

	/**
	 * Static reference to the most recent instance, set in onCreate. showMessagingGroup starts its
	 * activity through it.
	 */
	public static MessagingGroup group;

	// main menu
	private static final int VIEW_WEBSITE = 4;
	private static final int RECEIVED_PHOTO = 5;

	private final static String TAG = "MessagingGroup";
	public final static String OPEN_ADD = "Open Add Friend";
	public final static String OPEN_MENU = "MessagingGroup Open Menu";
	private float mDownX, mDownX2;
	private float mDownY;
	private boolean isOnClick;
	public static boolean showMessagingGroupLoaded = false;
	/**
	 * Because the field is static, the registration state is shared by all instances. onResume
	 * sets it before registering and onDestroy clears it.
	 */
	private static boolean receiverRegistered = false;
	private View view;

	public MessageReceiver messageReceiver = new MessageReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		group = this;

		if (savedInstanceState != null) {
			super.onRestoreInstanceState(savedInstanceState);
		}

		// The friend list adapter is shared and created only when absent, so an existing adapter
		// and its contents are reused.
		if (FriendInfo.FADAPTER == null) {
			FriendInfo.FADAPTER = new ChatCustomAdapter(this);
		}

		// Clearing the history makes the ChatActivity view added next the bottom entry, which
		// back() never removes.
		if (Init.history != null) {
			Init.history.clear();
		}

		Intent intent = new Intent(this, ChatActivity.class);
		view = getLocalActivityManager().startActivity("ChatActivity", intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		replaceView(view);

		// swap the scrollbar thumb drawable through the hidden scroll cache
		try {
			Field mScrollCacheField = View.class.getDeclaredField("mScrollCache");
			mScrollCacheField.setAccessible(true);
			Object mScrollCache = mScrollCacheField.get(view);

			Field scrollBarField = mScrollCache.getClass().getDeclaredField("scrollBar");
			scrollBarField.setAccessible(true);
			Object scrollBar = scrollBarField.get(mScrollCache);

			Method method = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
			method.setAccessible(true);
			// If any lookup or call throws, the exception is swallowed and the default scrollbar
			// thumb stays.
			method.invoke(scrollBar, getResources().getDrawable(R.drawable.scrollbar));

		} catch (Exception e) {
		}
	}

	private void showMessagingGroup() {
		// The flag is set before the activity starts, so later onResume calls skip this even if
		// starting MessagingList fails.
		showMessagingGroupLoaded = true;
		Intent intent = new Intent(Init.instance, MessagingList.class);
		try {
			View view = (View) group.getLocalActivityManager().startActivity("MessagingListActivity", intent).getDecorView();
			replaceView(view);
		} catch (Exception localException) {
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void replaceView(View v) {
		// The list is created on first use. Each call pushes the view and makes it the content
		// view, so the last entry is the one shown.
		if (Init.history == null) {
			Init.history = new ArrayList<View>();
		}
		Init.history.add(v);
		setContentView(v);
	}

	/**
	 * Drops the current view and shows the one beneath it. finish() is reached when no view
	 * lies beneath the current one.
	 */
	public void back() {
		// With three views, the top one is removed and the second is shown. With one view, it
		// stays and the activity finishes.
		if (Init.history.size() > 1) {
			Init.history.remove(Init.history.size() - 1);
			setContentView(Init.history.get(Init.history.size() - 1));
		} else {
			finish();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Items are hidden by their position in the menu, not by the VIEW_WEBSITE or
		// RECEIVED_PHOTO ids, whenever the adapter holds any entries.
		if(FriendInfo.FADAPTER.getCount() > 0){
			menu.getItem(2).setVisible(false);
			menu.getItem(3).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(Menu.FIRST, VIEW_WEBSITE, 2, R.string.view_website).setIcon(R.drawable.ic_menu_home);
		menu.add(Menu.FIRST, RECEIVED_PHOTO, 3, R.string.received_photo).setIcon(R.drawable.ic_menu_gallery);
		return result;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, final MenuItem item) {

		switch (item.getItemId()) {

		case VIEW_WEBSITE:
			// Both menu actions post to Init.handler and then start the activity on the UI thread,
			// so this method returns true at once.
			Init.handler.post(new Runnable() {

				@Override
				public void run() {
					MessagingGroup.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Intent i = new Intent("android.intent.action.VIEW", Uri.parse("http://www.chat-site.example"));
							MessagingGroup.this.startActivity(i);
						}

					});
				}
			});

			return true;
		case RECEIVED_PHOTO:
			Init.handler.post(new Runnable() {

				@Override
				public void run() {
					MessagingGroup.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Intent photogallery = new Intent(MessagingGroup.this, PhotoGalleryList.class);

							MessagingGroup.this.startActivity(photogallery);
						}

					});
				}
			});

			return true;
		default:
			return super.onMenuItemSelected(featureId, item);
		}

	}

	@Override
	@SuppressLint("NewApi")
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back asks the parent activity for exit confirmation when Init.rbmView exists and the
			// sliding menu is closed. Otherwise it shows the main content. The key is consumed
			// either way.
			if (Init.rbmView != null && !MultiPurposeTab.smenu.isMenuShowing()) {
				DeviceUtil.exitAppConfirmation(getParent());
			} else {
				MultiPurposeTab.smenu.showContent();
			}

			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Returning false for the menu key leaves it unhandled here.
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering is attempted only if a registration was recorded. The flag is reset in
		// finally, so it is cleared even when unregisterReceiver throws.
		if (messageReceiver != null && receiverRegistered) {
			try {
				unregisterReceiver(messageReceiver);
			} catch (Exception localException) {
			} finally {
				receiverRegistered = false;
			}
		}
		// The rest of the cleanup runs 100 ms later on Init.threadPool, after super.onDestroy has
		// returned.
		Init.handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Init.threadPool.submit(new Runnable() {

					@Override
					public void run() {

						try {
							// Unbinding runs 100 ms after destruction on Init.threadPool, and any
							// exception it raises is ignored.
							ViewUtil.unbindDrawables(MessagingGroup.this.getWindow().getDecorView().findViewById(android.R.id.content), true);
							ViewUtil.unbindReferences(MessagingGroup.this.getWindow().getDecorView().findViewById(android.R.id.content));

							if (MessagingGroup.this.view != null) {
								ViewUtil.unbindReferences(MessagingGroup.this.view);
							}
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

		// Init.onPaused becomes true only after a 100 ms delay, a thread pool hop and an AsyncTask
		// background step.
		Init.handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Init.threadPool.submit(new Runnable() {

					@Override
					public void run() {

						AsyncTask<Integer, Void, Boolean> task = new AsyncTask<Integer, Void, Boolean>() {

							@Override
							protected Boolean doInBackground(final Integer... args) {
								Init.onPaused = true;
								return true;
							}

							@Override
							protected void onPostExecute(Boolean result) {

							}

						};
						task.executeOnExecutor(Executors.newCachedThreadPool());
					}
				});
			}
		}, 100);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resume work waits 500 ms and then hops through the thread pool and an AsyncTask back
		// onto the UI thread. There it clears Init.onPaused, registers the receiver for OPEN_MENU
		// if needed, and shows MessagingList when not yet loaded.
		Init.handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Init.threadPool.submit(new Runnable() {

					@Override
					public void run() {

						AsyncTask<Integer, Void, Boolean> task = new AsyncTask<Integer, Void, Boolean>() {

							@Override
							protected Boolean doInBackground(final Integer... args) {
								MessagingGroup.this.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										Init.onPaused = false;

										if (messageReceiver != null && !receiverRegistered) {
											// The flag is set before registerReceiver, so it stays
											// true even if registration throws.
											receiverRegistered = true;

											IntentFilter receiverFilter = new IntentFilter();
											receiverFilter.addAction(OPEN_MENU);

											try {
												registerReceiver(messageReceiver, receiverFilter);
											} catch (Exception localException) {
											}
										}

										if (!showMessagingGroupLoaded) {
											Init.handler.post(new Runnable() {

												@Override
												public void run() {
													MessagingGroup.this.runOnUiThread(new Runnable() {

														@Override
														public void run() {
															showMessagingGroup();
														}

													});
												}
											});
										}

									}
								});
								return true;
							}

							@Override
							protected void onPostExecute(Boolean result) {

							}

						};
						task.executeOnExecutor(Executors.newCachedThreadPool());
					}
				});
			}
		}, 500);

	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		// Every trackball event is reported as handled without calling super, so none reaches the
		// child views.
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context ct, final Intent intent) {
			// The broadcast hops to the thread pool, then an AsyncTask, then the UI thread.
			// openOptionsMenu is called only for an OPEN_MENU action whose intent carries extras,
			// so an intent without extras is ignored even with that action.
			Init.threadPool.submit(new Runnable() {

				@Override
				public void run() {

					AsyncTask<Integer, Void, Boolean> task = new AsyncTask<Integer, Void, Boolean>() {

						@Override
						protected Boolean doInBackground(final Integer... args) {
							MessagingGroup.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Log.d(TAG, "MemberList | onReceive...");
									Bundle data = intent.getExtras();
									if (data != null) {
										String mIntent = intent.getAction();
										if (mIntent != null && mIntent.equals(OPEN_MENU)) {
											openOptionsMenu();
										}
									}
								}
							});
							return true;
						}

						@Override
						protected void onPostExecute(Boolean result) {
						}
					};
					task.executeOnExecutor(Executors.newCachedThreadPool());

				}
			});
		}
	}
}
