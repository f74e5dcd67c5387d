/*
 * Shows one shared photo full screen and lets the user save it to the download folder. onResume
 * reads the "fusername" and "filename" extras and calls showImage, which builds a scaled-image URL
 * from the screen size, wraps it in an HTML page with a resize script, loads that page into the
 * CustomWebView, and separately loads a Bitmap through ImageManager. The save menu item writes
 * that same bitmap as a PNG file named after filename, so it does nothing unless both fields have
 * been set. A ProgressWheel spinner starts in onCreate; page callbacks or timed fallbacks stop it.
 * Lifecycle callbacks update shared Init flags, report analytics, and release views and the
 * bitmap.
 */
package com.talrivan.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.service.IMService;
import com.talrivan.util.ImageManager;
import com.talrivan.util.NetworkUtil;
import com.talrivan.util.TaskUtil;
import com.talrivan.util.ValidateCall;
import com.talrivan.util.ViewUtil;
import com.talrivan.view.CustomWebView;
import com.google.analytics.tracking.android.EasyTracker;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executors;

/**
 * JavaScript is turned on for the WebView in portrait so the page's resize script can run; this
 * annotation silences the lint warning about that.
 */
@SuppressLint("SetJavaScriptEnabled")
@TargetApi(11)
public class PhotoGalleryFullScreen extends Activity {
	private final String TAG = "PhotoGalleryFullScreen";
	/**
	 * Menu item ids shared by onCreateOptionsMenu and onMenuItemSelected; the two values must stay
	 * distinct.
	 */
	private static final int SAVE_PHOTO = 0;
	private static final int CLOSE_ID = 1;
	private static final FrameLayout.LayoutParams ZOOM_PARAMS = new FrameLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
			Gravity.BOTTOM);
	private TextView titleTxt = null;

	private ProgressDialog saveDialog = null;
	private RelativeLayout loadingLayout;
	private ProgressWheel loadingImage;
	private CustomWebView webview;
	private Bitmap bitmap;
	private String filename;
	/**
	 * Screen size in pixels, read once in onCreate. It sizes the image URL, the HTML table and the
	 * bitmap load. Nothing else in this class updates it.
	 */
	private int maxWidth = 0;
	private int maxHeight = 0;
	/**
	 * Target of the most recent save attempt, set by resolveDownloadFile inside the save flow.
	 */
	private File savedFile = null;

	/**
	 * The custom title has to be requested before setContentView, and its layout set with
	 * setFeatureInt afterwards; otherwise the window rejects the feature.
	 */
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.webview);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		titleTxt = (TextView) findViewById(R.id.title);
		titleTxt.setText(getString(R.string.photo));
		final Button homeBtn = (Button) findViewById(R.id.home);
		homeBtn.setOnClickListener(new OnClickListener() {

			@SuppressLint("NewApi")
			public void onClick(View v) {
				try {
					// Any exception from the back navigation is swallowed, so a tap on the home
					// button never crashes the screen.
					onBackPressed();
				} catch (Exception ignore) {

				}
			}
		});

		final TextView menuTxt = (TextView) findViewById(R.id.menuTxt);
		// The listener fires on every touch event, down and up alike, so the menu may be asked to
		// open more than once per tap. Returning false leaves the event unconsumed.
		menuTxt.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				openOptionsMenu();
				return false;
			}
		});

		Button menu = (Button) findViewById(R.id.menu);
		menu.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				openOptionsMenu();
				return false;
			}
		});

		loadingImage = (ProgressWheel) findViewById(R.id.loadingImage);
		loadingLayout = (RelativeLayout) findViewById(R.id.relativeLayout0);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// getWidth and getHeight give the display size in the orientation current at creation.
		final Display display = getWindowManager().getDefaultDisplay();
		maxWidth = display.getWidth();
		maxHeight = display.getHeight();

		// The spinner runs before any image is requested. It is stopped by onPageFinished or
		// onReceivedError, by the 500 ms and 20 s fallbacks, or by the menu key.
		startAnimate();
	}

	private void startAnimate() {
		if (loadingImage != null) {
			// The isSpinning check keeps a second call from restarting the wheel.
			if (!loadingImage.isSpinning()) {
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
	 * This hides the whole loading overlay, while stopAnimate only stops the wheel; the fallbacks
	 * call both.
	 */
	private void hideAnimate() {
		if (loadingLayout != null) {
			loadingLayout.setVisibility(View.GONE);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, SAVE_PHOTO, 0, R.string.save_shared_photo).setIcon(
				R.drawable.ic_menu_save);
		menu.add(0, CLOSE_ID, 1, R.string.close).setIcon(
				R.drawable.ic_menu_lock_power_off);
		return result;
	}

	/**
	 * For SAVE_PHOTO, a progress dialog is shown first. About 800 ms later the file is written and
	 * a result dialog appears, then the progress dialog is dismissed. Both known ids return true,
	 * even when saving is skipped.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case SAVE_PHOTO:
			// Without a filename from the intent or a loaded bitmap, the save request is ignored
			// with no message.
			if (filename != null && bitmap != null) {
				runOnUiThread(new Runnable() {
					public void run() {
						// A new ProgressDialog is built on each save. The nested posts defer
						// show() to a later pass of the UI loop, and any failure while showing it
						// is ignored.
						saveDialog = new ProgressDialog(
								PhotoGalleryFullScreen.this, R.style.AppTheme);
						saveDialog.setMessage(getString(R.string.loading));

						if (saveDialog != null && !saveDialog.isShowing()) {
							new Handler()
									.post(new Runnable() {
										public void run() {
											runOnUiThread(new Runnable() {
												public void run() {
													try {
														saveDialog.onStart();
														saveDialog.show();
													} catch (Exception ignore) {
													}
												}
											});
										}
									});
						}
					}
				});

				// Control passes from the thread pool to an AsyncTask on a fresh cached pool. Its
				// doInBackground only schedules an 800 ms delayed post on Init.handler, which
				// hands the work to runOnUiThread. The file write and dialogs therefore run on the
				// UI thread.
				Init.threadPool.submit(new Runnable() {
					@SuppressWarnings("deprecation")
					public void run() {
						new AsyncTask<Integer, Void, Boolean>() {
							protected Boolean doInBackground(Integer... args) {
								Init.handler.postDelayed(new Runnable() {
									public void run() {
										runOnUiThread(new Runnable() {
											public void run() {
												boolean result;
												String message = null;
												ByteArrayOutputStream baos = null;
												FileOutputStream fos = null;

												try {
													// resolveDownloadFile throws IOException for a name
													// that resolves outside the download folder. The
													// catch below turns that into the failure message.
													savedFile = resolveDownloadFile(filename);

													// The return value is ignored. If the file already
													// exists, the FileOutputStream below truncates it
													// and overwrites it.
													savedFile.createNewFile();

													baos = new ByteArrayOutputStream();
													// PNG is lossless, so Android ignores the quality
													// argument of 80 here. The whole encoded image is
													// buffered in memory before it is written.
													bitmap.compress(
															Bitmap.CompressFormat.PNG,
															80, baos);

													byte[] bdata = baos
															.toByteArray();
													fos = new FileOutputStream(
															savedFile);

													fos.write(bdata);

													message = getString(R.string.shared_photo_saved_to_download);
													result = true;
												} catch (Exception ignore) {
													message = getString(R.string.shared_photo_save_failed);
													result = false;
												} finally {
													if (fos != null) {
														try {
															fos.close();
														} catch (IOException ignore) {
														}
													}

													if (baos != null) {
														try {
															baos.close();
														} catch (IOException ignore) {
														}
													}
												}

												if (result) {
													Log.d(TAG,
															"Photo Saved!!!");
												} else {
													Log.d(TAG,
															"Photo save failed...");
												}

												// The outcome dialog is titled with the filename and
												// can only be dismissed with its OK button.
												final AlertDialog.Builder builder = new AlertDialog.Builder(
														PhotoGalleryFullScreen.this,
														R.style.Theme_Sherlock_Dialog);
												builder.setTitle(filename)
														.setMessage(message)
														.setCancelable(false)
														.setPositiveButton(
																getString(R.string.OK),
																new Dialog.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int id) {
																		dialog.dismiss();
																	}
																});
												final AlertDialog alert = builder
														.create();
												alert.getWindow()
														.setBackgroundDrawableResource(
																R.drawable.transparent);
												alert.show();

												// On phones, the message text is capped at 250 px
												// wide.
												if (!MultiPurposeTab.tabletSize) {
													TextView textView = (TextView) alert
															.findViewById(android.R.id.message);

													if (textView != null) {
														textView.setMaxWidth(250);
													}
												}

												// Each button is styled only when getButton returns
												// one; the builder defines only a positive button.
												Button b = alert
														.getButton(Dialog.BUTTON_POSITIVE);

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
														.getButton(Dialog.BUTTON_NEGATIVE);

												if (b != null) {
													b.setTextColor(Color.WHITE);
													b.setTypeface(Typeface
															.create("sans-serif",
																	Typeface.NORMAL));
													b.setBackgroundDrawable(getResources()
															.getDrawable(
																	R.drawable.button_background));
												}

												// The progress dialog is dismissed only after the
												// outcome dialog is on screen. Errors, such as a
												// dialog already gone, are ignored.
												Init.handler
														.post(new Runnable() {
															public void run() {
																runOnUiThread(new Runnable() {
																	public void run() {
																		try {
																			saveDialog
																					.setCancelable(false);
																			saveDialog
																					.dismiss();
																		} catch (Exception ignore) {
																		}
																	}
																});
															}
														});
											}
										});
									}
								}, 800);

								// Returns right after scheduling, so the task's result says
								// nothing about whether the save succeeded.
								return true;
							}

							protected void onPostExecute(Boolean result) {

							}
						}.executeOnExecutor(Executors.newCachedThreadPool());
					}
				});
			}
			break;
		case CLOSE_ID:
			finish();
			break;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
		return true;
	}

	/**
	 * Canonicalizes both the target and the folder, then requires a prefix match. Suppose the
	 * folder resolves to /d: "a.png" gives /d/a.png, which starts with "/d/" and passes, while
	 * "../x.png" gives /x.png and throws. The trailing separator stops a sibling such as /d2/x
	 * from matching the prefix /d.
	 */
	private static File resolveDownloadFile(String name) throws IOException {
		final File file = new File(IMService.DOWNLOAD_PATH, name);
		String basePath = new File(IMService.DOWNLOAD_PATH, ".")
				.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

	/**
	 * Called from onResume through Init.handler. It sets the title, builds the page, loads the
	 * bitmap, configures the WebView and its client, starts the load, and schedules the 500 ms
	 * spinner fallback.
	 */
	private void showImage(final String fusername, final String filename) {
		Init.handler.post(new Runnable() {
			@TargetApi(7)
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						// The title reads "user - file"; a missing title view only skips this
						// step.
						if (titleTxt != null)
							titleTxt.setText(fusername + " - " + filename);

						// The user and file names are appended to the image path as given,
						// together with the screen size. The page's resize() compares how far the
						// image's height and width each differ from the body's. For a 480x800 body
						// and a 1000x600 image, the differences are 200 and 520, so the width is
						// set to 480px. For a 600x2000 image, they are 1200 and 120, and the image
						// is wider than the body, so the height is set to 800px.
						final String url = "http://media.example/uploader/image.php?width="
								+ maxWidth
								+ "&height="
								+ maxHeight
								+ "&image="
								+ "/im/sharing/"
								+ fusername
								+ "/"
								+ filename;
						// the url is escaped so it cannot break out of the src attribute
						final String html = "<html><body>"
								+ "<div>"
								+ "<table width=\""
								+ maxWidth
								+ "\" height=\""
								+ maxHeight
								+ "\" align=\"center\" valign=\"center\""
								+ "><center><tr>"
								+ "<td><center><img src=\""
								+ TextUtils.htmlEncode(url)
								+ "\" onload=\"resize(this);\"></center>"
								+ "</td></tr></center></table>"
								+ "</div>"
								+ "</body>"
								+ "<script type='text/javascript'>function resize(image){var differenceHeight = document.body.clientHeight - image.clientHeight;var differenceWidth  = document.body.clientWidth  - image.clientWidth;if (differenceHeight < 0) differenceHeight = differenceHeight * -1;if (differenceWidth  < 0) differenceWidth  = differenceWidth * -1;if (differenceHeight > differenceWidth && document.body.clientWidth < image.clientWidth){image.style['height'] = document.body.clientHeight + 'px';}else{image.style['width'] = document.body.clientWidth + 'px';}image.style['margin'] = 0;document.body.style['margin'] = 0;}</script>"
								+ "</html>";

						// This Bitmap is fetched apart from the WebView display and is what
						// SAVE_PHOTO later writes. The fetch runs on the UI thread here.
						bitmap = ImageManager.loadBitmap(filename, url,
								maxWidth, maxHeight, 0, false, false, true,
								true);
						webview = (CustomWebView) findViewById(R.id.webview);

						ImageView backButton = (ImageView) findViewById(R.id.backButton);
						backButton.setVisibility(View.GONE);

						ImageView nextButton = (ImageView) findViewById(R.id.nextButton);
						nextButton.setVisibility(View.GONE);

						// With JavaScript off in landscape, resize() never runs and the image
						// shows at the size the server returns.
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
							webview.getSettings().setJavaScriptEnabled(true);
						} else {
							webview.getSettings().setJavaScriptEnabled(false);
						}

						// DOM storage is only enabled on API level 7 and up.
						if (Integer.valueOf(Build.VERSION.SDK).intValue() >= 7) {
							webview.getSettings().setDomStorageEnabled(true);
						}

						webview.setFocusable(true);
						webview.requestFocus();
						webview.getSettings().setBuiltInZoomControls(true);
						webview.getSettings().setRenderPriority(
								RenderPriority.HIGH);
						webview.getSettings().setCacheMode(
								WebSettings.LOAD_NO_CACHE);
						webview.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
						webview.setClipToPadding(false);
						webview.setMinimumWidth(maxWidth);
						webview.setMinimumHeight(maxHeight);
						webview.setPadding(0, 0, 0, 0);

						webview.setOnTouchListener(new OnTouchListener() {
							public boolean onTouch(View arg0, MotionEvent arg1) {
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
										LayoutParams.MATCH_PARENT,
										LayoutParams.MATCH_PARENT);
								webview.setLayoutParams(layoutParams);
								return false;
							}
						});

						// runOnUiThread runs its Runnable at once when already on the UI thread.
						// This block therefore completes before loadDataWithBaseURL, and its
						// listener replaces the one set just above. The WebViewClient is in place
						// before the load starts.
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									webview.removeAllViews();
									webview.getSettings()
											.setBuiltInZoomControls(true);
									webview.clearView();
									webview.setBackgroundColor(Color.BLACK);
									webview.setOnTouchListener(new OnTouchListener() {
										public boolean onTouch(View arg0,
												MotionEvent arg1) {
											return false;
										}
									});
									// A finished page stops the wheel. On a load error, the view
									// is cleared to a blank black background and the wheel stops
									// as well.
									webview.setWebViewClient(new WebViewClient() {
										public void onPageFinished(
												WebView view, String url) {
											stopAnimate();
										}
										public void onReceivedError(
												WebView view, int errorCode,
												String description,
												String failingUrl) {
											webview.clearView();
											webview.setBackgroundColor(Color.BLACK);
											webview.setBackgroundResource(R.drawable.blank);
											stopAnimate();
										}
									});
								} catch (Exception ignore) {
								}
							}
						});

						try {
							// The image URL serves as both base and history URL, so relative
							// references in the page resolve against it.
							webview.loadDataWithBaseURL(url, html, "text/html", "utf-8", url);
						} catch (Exception ignore) {

						}

						// After 500 ms the overlay is hidden whether or not the page has loaded.
						// The extra Thread only posts back to the UI thread.
						Init.handler.postDelayed(new Runnable() {
							public void run() {
								Thread thread = new Thread() {
									public void run() {
										runOnUiThread(new Runnable() {
											public void run() {
												hideAnimate();
												stopAnimate();
											}
										});
									}
								};

								thread.start();
							}
						}, 500);

					}
				});
			}
		});
	}

	/**
	 * After 100 ms, marks the app as paused. It records in showProfileHomePressed whether the
	 * foreground package name lacks "com.talrivan". An exception leaves that flag unchanged.
	 */
	protected void onPause() {
		super.onPause();

		Init.handler.postDelayed(new Runnable() {
			public void run() {
				Init.threadPool.submit(new Runnable() {
					@SuppressWarnings("deprecation")
					public void run() {
						new AsyncTask<Integer, Void, Boolean>() {
							protected Boolean doInBackground(Integer... args) {
								try {
									Init.onPaused = true;

									if (!TaskUtil
											.getCurrentPackage(Init.instance)
											.contains("com.talrivan")) {
										Init.showProfileHomePressed = true;
									} else {
										Init.showProfileHomePressed = false;
									}
								} catch (Exception ignore) {

								}
								return true;
							}

							protected void onPostExecute(Boolean result) {

							}
						}.executeOnExecutor(Executors.newCachedThreadPool());
					}
				});
			}
		}, 100);
	}

	/**
	 * While the spinner is visible, the menu key hides it and is consumed. Otherwise it falls
	 * through to super. Back always finishes.
	 */
	public boolean onKeyDown(int keycode, KeyEvent event) {
		if (keycode == KeyEvent.KEYCODE_MENU) {
			if (loadingImage != null && loadingImage.isShown()) {
				Init.handler.post(new Runnable() {
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								hideAnimate();
								stopAnimate();
							}
						});
					}
				});

				return true;
			}
		} else if (keycode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else if (keycode == KeyEvent.KEYCODE_MENU) {
			return false;
		}

		return super.onKeyDown(keycode, event);
	}

	/**
	 * Starts the analytics activity tracking that onStop ends.
	 */
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getInstance().setContext(this);
	}

	/**
	 * The analytics stop is delayed 100 ms and any error from it is ignored.
	 */
	public void onStop() {
		super.onStop();

		Init.handler.postDelayed(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							EasyTracker.getInstance().activityStop(
									PhotoGalleryFullScreen.this);
						} catch (Exception ignore) {

						}
					}
				});
			}
		}, 100);
	}

	/**
	 * After 100 ms, clears Init.onPaused and broadcasts the "Hide Animate" action. With no IM
	 * service or an unauthenticated user, it finishes and opens Login; the finally block starts
	 * Login even if finish throws. It then reads the extras.
	 */
	protected void onResume() {
		super.onResume();
		Init.handler.postDelayed(new Runnable() {
			public void run() {
				Init.threadPool.submit(new Runnable() {
					@SuppressWarnings("deprecation")
					public void run() {
						new AsyncTask<Integer, Void, Boolean>() {
							protected Boolean doInBackground(Integer... args) {
								runOnUiThread(new Runnable() {
									public void run() {
										try {
											Init.onPaused = false;

											Intent i = new Intent();
											i.setAction("Hide Animate");
											i.putExtra("", "");
											sendBroadcast(i);

											if (Init.imService == null
													|| (Init.imService != null && !Init.imService.isUserAuthenticated())) {
												try {
													finish();
												} finally {
													Intent startup = new Intent(
															Init.instance,
															Login.class);
													startup.setAction(
															Intent.ACTION_MAIN)
															.addCategory(
																	Intent.CATEGORY_LAUNCHER);
													startActivity(startup);
												}
											}

											final Bundle extras = getIntent()
													.getExtras();

											// Both extras must be present and non-empty. Otherwise
											// nothing is shown, and only the 20 s fallback clears
											// the spinner.
											if (extras != null) {
												if (extras.getString(
														"fusername") != null
														&& !extras.getString(
																"fusername")
																.equals("")
														&& extras.getString(
																"filename") != null
														&& !extras.getString(
																"filename")
																.equals("")) {
													// filename is stored before showImage, and the save
													// menu depends on it.
													filename = extras
															.getString("filename");

													Init.handler
															.post(new Runnable() {
																@Override
																public void run() {
																	final String username = extras
																			.getString("fusername");

																	showImage(
																			username,
																			filename);

																	// The call button appears only for another user's
																	// photo, on SDK level 4 or higher, and when
																	// IMService.isMeditation is false.
																	if (!username
																			.equals(IMService.username)
																			&& Integer
																					.valueOf(
																							Build.VERSION.SDK)
																					.intValue() >= 4
																			&& !IMService.isMeditation) {
																		final Button call = (Button) findViewById(R.id.call);
																		call.setVisibility(View.VISIBLE);

																		call.setOnClickListener(new OnClickListener() {
																			public void onClick(
																					View v) {
																				// With no connection, a custom toast built from
																				// MultiPurposeTab.toastId is shown instead of
																				// starting the call check.
																				if (!NetworkUtil
																						.isNetworkConnected(
																								Init.instance,
																								Context.CONNECTIVITY_SERVICE)) {
																					final LayoutInflater inflater = getLayoutInflater();
																					final View layout = inflater
																							.inflate(
																									MultiPurposeTab.toastId,
																									(ViewGroup) findViewById(R.id.toast_layout_root));

																					final ImageView image = (ImageView) layout
																							.findViewById(R.id.image);
																					image.setImageResource(R.drawable.info);

																					final TextView toastTxt = (TextView) layout
																							.findViewById(R.id.text);
																					toastTxt.setText(getString(R.string.no_active_network));

																					final Toast toast = new Toast(
																							Init.instance);
																					toast.setGravity(
																							Gravity.CENTER,
																							0,
																							0);
																					toast.setView(layout);
																					toast.setDuration(Toast.LENGTH_SHORT);
																					toast.show();
																				} else {
																					ValidateCall
																							.check(PhotoGalleryFullScreen.this,
																									username,
																									false);
																				}
																			}
																		});
																	}
																}
															});
												}
											}

											// A last-resort fallback that hides the spinner 20
											// seconds after resume, even if no page ever loaded.
											Init.handler.postDelayed(
													new Runnable() {
														public void run() {
															runOnUiThread(new Runnable() {
																public void run() {
																	hideAnimate();
																	stopAnimate();
																}
															});
														}
													}, 20000);

											// Starts a new analytics session and logs an app_flow
											// event for this screen.
											EasyTracker.getTracker()
													.setStartSession(true);
											EasyTracker
													.getTracker()
													.sendEvent("app_flow",
															"photo_gallery_full_screen",
															"", null);

										} catch (Exception ignore) {

										}
									}
								});

								return true;
							}

							protected void onPostExecute(Boolean result) {

							}
						}.executeOnExecutor(Executors.newCachedThreadPool());
					}
				});
			}
		}, 100);
	}

	/**
	 * After 100 ms, on the thread pool, it hides the WebView, unbinds drawables and references
	 * under the content view, and recycles the bitmap. Errors are ignored.
	 */
	public void onDestroy() {
		super.onDestroy();

		Init.handler.postDelayed(new Runnable() {
			public void run() {
				Init.threadPool.submit(new Runnable() {
					public void run() {
						try {
							if (webview != null)
								webview.setVisibility(View.GONE);

							ViewUtil.unbindDrawables(getWindow().getDecorView()
									.findViewById(android.R.id.content), true);
							ViewUtil.unbindReferences(getWindow().getDecorView()
									.findViewById(android.R.id.content));

							if (bitmap != null) {
								bitmap.recycle();
							}
						} catch (Exception ignore) {
						}
					}
				});
			}
		}, 100);
	}

	/**
	 * Only the default handling runs; the page and the screen size are not reloaded here.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
