/*
 * Shows the screen used when no chat is open, with two buttons that invite friends, both hidden
 * when IMService.isMeditation is set. The first button opens the system share chooser with a
 * plain-text invitation. The second runs a background task that picks a header image for the user,
 * then tries a Facebook message dialog, a Facebook share dialog and a SocialAuth share, in that
 * order. The Facebook UiLifecycleHelper is created in onCreate and gets onActivityResult directly;
 * onResume, onPause and onDestroy reach it through a delayed hop.
 */
package com.talrivan.tab;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.activity.Loading;
import com.talrivan.activity.MessagingGroup;
import com.talrivan.activity.MultiPurposeTab;
import com.talrivan.service.IMService;
import com.talrivan.util.DeviceUtil;
import com.talrivan.util.ImageHelper;
import com.talrivan.util.SocialAuthShareUtil;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

import java.util.concurrent.Executors;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;

/**
 * Screen shown when no chat is open; offers inviting friends by share intent
 * or Facebook.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ChatActivity extends Activity {
	/**
	 * SocialAuth adapter, set only when the invite button exists and meditation mode is off; the
	 * last share fallback checks it for null.
	 */
	private SocialAuthAdapter adapter;
	private Button inviteBtn;
	private float mDownX;
	private float mDownY;
	private float mDownX2;
	@SuppressWarnings("unused")
	private static final String TAG = "ChatActivity";
	/**
	 * Facebook lifecycle helper; the pending share dialog call is tracked here so onActivityResult
	 * can report its outcome.
	 */
	private UiLifecycleHelper uiHelper;
	private boolean isOnClick;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no_chat_open);
		final Button addBtn = (Button) findViewById(R.id.addBtn);
		if (addBtn != null) {
			if (!IMService.isMeditation) {
				// Acts only on ACTION_UP and always returns false, so the button still gets the
				// touch events for its own handling.
				addBtn.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() != MotionEvent.ACTION_UP) {
							return false;
						}
						try {
							addBtn.setEnabled(false);
						} finally {
							// The share intent is built in the finally block, so it still runs if
							// disabling the button throws; the button is enabled again right after
							// the chooser starts.
							Intent shareIntent = new Intent(
									android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_SUBJECT,
									getString(R.string.join_me));
							shareIntent.putExtra(Intent.EXTRA_TEXT, getString(
									R.string.share_txt1)
									+ " "
									+ getString(R.string.share_txt2)
									+ IMService.username
									+ "\n\n"
									+ getString(R.string.share_txt3)
									+ "\n"
									+ getString(R.string.share_txt4));
							startActivity(Intent.createChooser(shareIntent,
									"Invite with:"));

							addBtn.setEnabled(true);

						}
						return false;
					}
				});
			} else {
				addBtn.setVisibility(View.GONE);
			}
		}
		inviteBtn = (Button) findViewById(R.id.inviteBtn);
		if (inviteBtn != null) {
			if (!IMService.isMeditation) {
				adapter = new SocialAuthAdapter(new ResponseListener(), true);
				inviteBtn.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() != MotionEvent.ACTION_UP) {
							return false;
						}

						// Disables the button and shows the Loading screen, does the image lookup
						// and share on a new cached thread pool, then hides the animation and
						// enables the button again.
						new AsyncTask<Integer, Void, Boolean>() {
							protected void onPreExecute() {
								super.onPreExecute();

								inviteBtn.setEnabled(false);
								Intent i = new Intent(ChatActivity.this,
										Loading.class);
								startActivity(i);
							}

							@Override
							protected Boolean doInBackground(Integer... params) {
								// Exceptions from the lookup or share are caught, and the task
								// returns true in every case, so onPostExecute always resets the
								// UI.
								try {
									String url = "http://www.chatapp.example/uploader/image.php?width="
											+ Init.threeHundredEightySixDp
											+ "&height="
											+ Init.threeHundredEightySixDp
											+ "&image=/users/headerimg/"
											+ IMService.username;
									// Use the first header image the user has, else the default graphic
									String testUrl = url + "/header_center.jpg";
									// The probes run in a fixed order: center, left and right,
									// then the approved center, left and right images; the first
									// image found wins. For example, if only
									// header_left_approved.jpg exists, four checks fail, the fifth
									// sets imgUrl, and header_right_approved.jpg is never checked.
									// If no image is found, feature_graphic is used.
									String imgUrl = getString(R.string.feature_graphic);
									if (ImageHelper.isImageExist(testUrl)) {
										imgUrl = testUrl;
									} else {
										testUrl = url + "/header_left.jpg";
										if (ImageHelper.isImageExist(testUrl)) {
											imgUrl = testUrl;
										} else {
											testUrl = url + "/header_right.jpg";
											if (ImageHelper
													.isImageExist(testUrl)) {
												imgUrl = testUrl;
											} else {
												testUrl = url
														+ "/header_center_approved.jpg";
												if (ImageHelper
														.isImageExist(testUrl)) {
													imgUrl = testUrl;
												} else {
													testUrl = url
															+ "/header_left_approved.jpg";
													if (ImageHelper
															.isImageExist(testUrl)) {
														imgUrl = testUrl;
													} else {
														testUrl = url
																+ "/header_right_approved.jpg";
														if (ImageHelper
																.isImageExist(testUrl)) {
															imgUrl = testUrl;
														}
													}
												}
											}
										}
									}
									FacebookDialog.MessageDialogBuilder builder = new FacebookDialog.MessageDialogBuilder(
											MessagingGroup.group)
											.setLink(
													getString(R.string.fb_link)
															+ IMService.username)
											.setName(
													IMService.username
															+ " @"
															+ getString(R.string.feature_name))
											.setCaption(
													getString(R.string.join_me))
											.setPicture(imgUrl)
											.setDescription(
													getString(
															R.string.share_txt1)
															+ " "
															+ getString(R.string.share_txt2)
															+ IMService.username
															+ "\n\n"
															+ getString(R.string.share_txt3)
															+ "\n"
															+ getString(R.string.share_txt4));
									// Prefers the message dialog with the full invitation. If it
									// can't be shown, a share dialog with only the link is used
									// and its call is tracked by uiHelper. If neither is
									// available, SocialAuth shares the checkout URL.
									if (builder.canPresent()) {
										FacebookDialog dialog = builder.build();
										dialog.present();
									} else if (FacebookDialog
											.canPresentShareDialog(
													MessagingGroup.group,
													FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
										FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(
												MessagingGroup.group)
												.setLink(
														getString(R.string.fb_link)
																+ IMService.username)
												.build();
										uiHelper.trackPendingDialogCall(shareDialog
												.present());
									} else {
										if (adapter != null) {
											SocialAuthShareUtil.shareAll(
													adapter, Init.instance
															.getString(R.string.checkout_url),
													getParent(), false);
										}
									}
								} catch (Exception e) {
								}

								return true;
							}

							@Override
							protected void onPostExecute(Boolean run) {
								// Broadcasts "Hide Animate", presumably to close the Loading
								// screen opened in onPreExecute.
								Intent i = new Intent("Hide Animate");
								i.putExtra("", "");
								sendBroadcast(i);
								inviteBtn.setEnabled(true);
							}
						}.executeOnExecutor(Executors.newCachedThreadPool());

						return false;
					}
				});
			} else {
				inviteBtn.setVisibility(View.GONE);
			}
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Created after both listeners are set, but they read uiHelper only when a touch comes, by
		// which time it is set.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Passes the result to uiHelper so a tracked Facebook dialog call reports an error or
		// completion, which is only logged.
		uiHelper.onActivityResult(requestCode, resultCode, data,
				new FacebookDialog.Callback() {
					@Override
					public void onError(FacebookDialog.PendingCall pendingCall, Exception error,
							Bundle data) {
						Log.e("Activity",
								String.format("Error: %s", error.toString()));
					}

					@Override
					public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
						Log.i("Activity", "Success!");
					}
				});
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back is always consumed. With Init.rbmView set and the sliding menu closed, it asks
		// whether to exit the app; otherwise it shows the content, which closes an open menu.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (Init.rbmView != null
					&& !MultiPurposeTab.smenu.isMenuShowing()) {
				DeviceUtil.exitAppConfirmation(getParent());
			} else {
				MultiPurposeTab.smenu.showContent();
			}
			flag = true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Returns false for the menu key, so the default handling is not called.
			flag = false;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;

	}

	/**
	 * Listener given to the SocialAuth adapter; each callback is empty, so share results have no
	 * effect here.
	 */
	private final class ResponseListener implements DialogListener {
		public void onComplete(Bundle values) {
		}

		public void onBack() {
		}

		public void onCancel() {
		}

		@Override
		public void onError(SocialAuthError error) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Waits 100 ms, hands off to Init.threadPool, then starts an AsyncTask on a new cached
		// pool that calls uiHelper.onResume. onPause and onDestroy use the same chain.
		Init.handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Init.threadPool.submit(new Runnable() {

					@Override
					public void run() {
						new AsyncTask<Integer, Void, Boolean>() {

							@Override
							protected void onPostExecute(Boolean run) {
							}

							@Override
							protected Boolean doInBackground(Integer... params) {

								uiHelper.onResume();
								return true;
							}
						}.executeOnExecutor(Executors.newCachedThreadPool());
					}
				});
			}
		}, 100);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Set at once, before the delayed uiHelper.onPause runs.
		Init.onPaused = true;
		Init.handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Init.threadPool.submit(new Runnable() {

					@Override
					public void run() {
						new AsyncTask<Integer, Void, Boolean>() {

							@Override
							protected void onPostExecute(Boolean run) {
							}

							@Override
							protected Boolean doInBackground(Integer... params) {

								uiHelper.onPause();
								return true;
							}
						}.executeOnExecutor(Executors.newCachedThreadPool());
					}
				});
			}
		}, 100);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Init.handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Init.threadPool.submit(new Runnable() {

					@Override
					public void run() {
						new AsyncTask<Integer, Void, Boolean>() {

							@Override
							protected void onPostExecute(Boolean run) {
							}

							@Override
							protected Boolean doInBackground(Integer... params) {

								uiHelper.onDestroy();
								return true;
							}
						}.executeOnExecutor(Executors.newCachedThreadPool());
					}
				});
			}
		}, 100);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
