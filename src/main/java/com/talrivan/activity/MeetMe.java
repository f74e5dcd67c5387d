/*
 * Activity that shows one suggested match at a time: it asks the chat service for a user within
 * the saved age range and sought sex, downloads that user's header image, shows it in a webview as
 * an inline page, and lets the viewer answer yes or no before the next match loads. onResume
 * registers MessageReceiver and, until a first page has finished, calls downloadHeaderImg(null);
 * downloadHeaderImg runs getMatch, rebinds the buttons and starts ShowWebviewTask, whose
 * background job reads the url and headerimg fields. When the webview finishes a page it
 * broadcasts the MEET_ME action to its own receiver, which calls showMeetme to hide the loading
 * overlay and set showMeetMeLoaded. Work hops between Init.handler, Init.threadPool and the UI
 * thread, and exceptions in these steps are caught and dropped without logging. An AdMob banner is
 * requested after a match load unless Init.noAds is set.
 */
package com.talrivan.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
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
import com.talrivan.controller.FriendController;
import com.talrivan.service.IMService;
import com.talrivan.util.AdmobUtil;
import com.talrivan.util.Base64;
import com.talrivan.util.ValidateCall;
import com.talrivan.util.ViewUtil;
import com.talrivan.view.CustomWebView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;

@TargetApi(14)
@SuppressLint("SetJavaScriptEnabled")
public class MeetMe extends Activity {
	
	/**
	 * Action of the broadcast sent when the webview finishes a page; onResume registers
	 * messageReceiver for it, and the receiver then calls showMeetme.
	 */
	private static final String MEET_ME = "Meet Me";

	private MeetMe instance;

	private static final FrameLayout.LayoutParams ZOOM_PARAMS = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

	private RelativeLayout relativeLayout0;
	private RelativeLayout relativeLayout1;
	private RelativeLayout relativeLayout2;
	private LinearLayout linearLayout1;
	private TextView pageNo;
	private ImageView backButton;
	private ImageView nextButton;
	private ProgressWheel loadingImage;
	private String url;
	private String username;
	private String headerimg;
	private CustomWebView webview;
	private Display display;
	private Button yesBtn;
	private Button noBtn;
	/**
	 * Pairs registration with unregistration: set in onResume before registering, cleared by
	 * onPause and onDestroy after unregistering, so each registration is undone at most once.
	 */
	private boolean receiverRegistered = false;
	private Intent showProfileIntent;
	private AdView adView;
	private AdRequest adRequest;
	private LinearLayout admobLayout;
	private ProgressDialog dialog;
	private FrameLayout frameLayout;
	private LinearLayout mobfoxLayout;
	/**
	 * Becomes true in showMeetme after a first page has loaded; while false, each onResume starts
	 * a fresh downloadHeaderImg(null).
	 */
	private boolean showMeetMeLoaded = false;
	/**
	 * Label of the current match, the third element of the meetme result, written into pageNo by
	 * showButton.
	 */
	private String title = "";

	/**
	 * Half of the display width and height multiplied by screen density, rounded; set in
	 * downloadHeaderImg and used for the webview minimum size and the table in the generated page.
	 */
	private int maxWidth = 0;
	private int maxHeight = 0;

	private final Handler mobfoxHandler = new Handler();

	private static final String TAG = "MeetMe";

	public MessageReceiver messageReceiver = new MessageReceiver();

	public MeetMe() {
		super();
		// startMobfox reaches the UI thread through this field.
		instance = this;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// requestWindowFeature has to come before setContentView or Android throws; the custom
			// title layout is then applied with setFeatureInt.
			this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			setContentView(R.layout.meetme);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.title);
			TextView titleTxt = (TextView) this.findViewById(R.id.title);
			titleTxt.setText(this.getString(R.string.meetme));
			Button homeBtn = (Button) this.findViewById(R.id.home);
			homeBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Activity.onBackPressed finishes the activity, unlike the BACK key, which
						// onKeyDown lets close it only when Init.showFriendListLoaded is set.
						MeetMe.this.onBackPressed();
					} catch (final Exception e) {
						// Ignore
					}
				}
			});

			TextView menuTxt = (TextView) this.findViewById(R.id.menuTxt);
			menuTxt.setVisibility(View.GONE);
			Button menuBtn = (Button) this.findViewById(R.id.menu);
			menuBtn.setVisibility(View.GONE);

			// Refresh loads another match without recording an answer for the current one.
			final Button refresh = (Button) this.findViewById(R.id.refresh);
			refresh.setVisibility(View.VISIBLE);
			refresh.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button is disabled after 200 ms and re-enabled at 2000 ms; next() only
					// posts work, so the finally block runs at once and both delays count from the
					// click.
					Init.handler.postDelayed(new Runnable() {
						public void run() {
							refresh.setEnabled(false);
						}
					}, 200);
					
					try {
						MeetMe.this.next();
					} finally {
						Init.handler.postDelayed(new Runnable() {
							public void run() {
								refresh.setEnabled(true);
							}
						}, 2000);	
					}
				}
			});

			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

			loadingImage = (ProgressWheel) findViewById(R.id.loadingImage);

			relativeLayout0 = (RelativeLayout) this
					.findViewById(R.id.relativeLayout0);
			relativeLayout1 = (RelativeLayout) this
					.findViewById(R.id.relativeLayout1);
			relativeLayout2 = (RelativeLayout) this
					.findViewById(R.id.relativeLayout2);
			linearLayout1 = (LinearLayout) this
					.findViewById(R.id.linearLayout1);
			// display is fetched again in onResume and onConfigurationChanged, so the size math in
			// downloadHeaderImg follows rotation.
			display = getWindowManager().getDefaultDisplay();
		} catch (final Exception e) {
			// Ignore
		}

		// Spins the progress wheel right away; its overlay is later hidden by showMeetme, the MENU
		// key or the 20-second fallbacks.
		startAnimate();
	}

	/**
	 * Fetches one match from Init.imService and stores username, headerimg and title; these are
	 * cleared first, so a failed call leaves them empty and downloadHeaderImg then skips the image
	 * reload.
	 */
	private void getMatch() {
		try {
			this.username = "";
			this.headerimg = "";
			this.title = "";
			int opposite = 1;
			// Saved age settings are offsets added to 18, keyed per account by
			// IMService.usernameOrEmail.
			int fromage = IMService.settings.getInt("from age_"
					+ IMService.usernameOrEmail, 3) + 18; // 21
			int toage = IMService.settings.getInt("to age_"
					+ IMService.usernameOrEmail, 17) + 18; // 35
			// Seeking 0 selects Male; 1 or any other value leaves Female.
			int seeking = IMService.settings.getInt("Seeking a_"
					+ IMService.usernameOrEmail, 1);
			String sex = "Female";
			if (seeking == 0) {
				sex = "Male";
			} else if (seeking == 1) {
				sex = "Female";
			}
	
			// opposite becomes 0 only when the viewer's own sex equals the sought one; for example
			// a Female user with seeking 1 sends false to meetme.
			if (IMService.sex.equals(sex)) {
				opposite = 0;
			}
	
			String[] result = null;

			// meetme gets the absolute age bounds and whether to look for the opposite sex.
			result = Init.imService.meetme(fromage, toage, opposite == 1 ? true
					: false);

			// Any result other than exactly three elements (username, header image name, title)
			// counts as no match and hides the answer area.
			if (result != null && result.length == 3) {
				this.username = result[0];
				this.headerimg = result[1];
				this.title = result[2];
				Log.d(TAG, "username=" + this.username + "|headerimg="
						+ this.headerimg + "|title=" + this.title);
	
				// The call button is offered only for someone other than the viewer, on SDK 4 or
				// later, and when IMService.isMeditation is off; the listener reads the username
				// field at click time, so it targets whichever match is current then.
				if (!this.username.equals(IMService.username)
						&& Integer.valueOf(Build.VERSION.SDK).intValue() >= 4
						&& !IMService.isMeditation) {
					Button call = (Button) this.findViewById(R.id.call);
					call.setVisibility(View.VISIBLE);
					call.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// Non-friends get an info toast instead of the call check.
							if (FriendController.isFriend(MeetMe.this.username)) {
								ValidateCall.check(MeetMe.this,
										MeetMe.this.username, true);
							} else {
								LayoutInflater inflater = getLayoutInflater();
								View layout = inflater.inflate(
										MultiPurposeTab.toastId,
										(ViewGroup) findViewById(R.id.toast_layout_root));

								ImageView image = (ImageView) layout
										.findViewById(R.id.image);
								image.setImageResource(R.drawable.info);
								TextView toastTxt = (TextView) layout
										.findViewById(R.id.text);
								toastTxt.setText(getString(R.string.call_isfriend));

								Toast toast = new Toast(Init.instance);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.setView(layout);
								toast.setDuration(Toast.LENGTH_LONG);
								toast.show();
							}
						}
					});
				}
				
				showBackLayout();
			} else {
				hideLayoutDueToError();
			}	
		} catch (final Exception e) {
			// Ignore
		}
	}

	/**
	 * Hides relativeLayout0, the overlay holding the loading wheel; stopAnimate stops the wheel
	 * itself, and callers use the two together.
	 */
	private void hideAnimate() {
		if (relativeLayout0 != null) {
			relativeLayout0.setVisibility(View.GONE);
		}
	}

	private void startAnimate() {
		if (loadingImage != null && !loadingImage.isSpinning()) {
			loadingImage.spin();
		}
	}

	private void stopAnimate() {
		if (loadingImage != null) {
			loadingImage.stopSpinning();
		}
	}

	/**
	 * Uses INVISIBLE rather than GONE, so the answer area keeps its space in the layout.
	 */
	private void hideLayoutDueToError() {
		if (relativeLayout2 != null) {
			relativeLayout2.setVisibility(View.INVISIBLE);
		}

		if (linearLayout1 != null) {
			linearLayout1.setVisibility(View.INVISIBLE);
		}

		if (relativeLayout2 != null) {
			relativeLayout2.setVisibility(View.INVISIBLE);
		}

	}

	private void showBackLayout() {
		if (relativeLayout2 != null) {
			relativeLayout2.setVisibility(View.VISIBLE);
		}

		if (linearLayout1 != null) {
			linearLayout1.setVisibility(View.VISIBLE);
		}

		if (relativeLayout2 != null) {
			relativeLayout2.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reveals the match title and next button; called from touches on the webview and
	 * relativeLayout1, from onPageFinished and from the MENU key.
	 */
	private void showButton() {
		if (pageNo != null) {
			pageNo.setText(this.title);
		}

		if (nextButton != null) {
			nextButton.setVisibility(View.VISIBLE);
		}

		if (relativeLayout2 != null) {
			relativeLayout2.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Loads the next match by posting downloadHeaderImg with a non-null argument, which takes the
	 * reload path that keeps the webview configuration from the first load.
	 */
	private void next() {
		Init.handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					downloadHeaderImg("1");
				} catch (final Exception e) {
					// Ignore
				}
			}
		});
	}
	
	/**
	 * Info toast shown when saveInterest returns false; next() is not called, so the current match
	 * stays on screen.
	 */
	private void tryagain() {
		try {
			LayoutInflater inflater = this.getLayoutInflater();
			View layout = inflater.inflate(MultiPurposeTab.toastId,
			  (ViewGroup) this.findViewById(R.id.toast_layout_root));

			ImageView image = (ImageView) layout.findViewById(R.id.image);
			image.setImageResource(R.drawable.info);
			TextView toastTxt = (TextView) layout.findViewById(R.id.text);
			toastTxt.setText(this.getString(R.string.change_online_status_failed));

			Toast toast = new Toast(Init.instance);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setView(layout);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.show();
		} catch (final Exception e) {}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void downloadHeaderImg(String button) {
		try {
			getMatch();

			// Example: width 480 and density 1.5 give (int)(720.5) = 720, halved by integer
			// division to 360.
			maxWidth = (int) (display.getWidth()
					* Init.instance.getResources().getDisplayMetrics().density + 0.5) / 2;
			maxHeight = (int) (display.getHeight()
					* Init.instance.getResources().getDisplayMetrics().density + 0.5) / 2;

			backButton = (ImageView) findViewById(R.id.backButton);
			// The back button is hidden here, so the rightward fling in CustomGestureDetector
			// finds nothing visible to click.
			backButton.setVisibility(View.INVISIBLE);

			nextButton = (ImageView) findViewById(R.id.nextButton);
			nextButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// A tap on a hidden next button only reveals it; a tap while visible shows the
					// loading overlay, loads the next match, and hides the overlay again after 20
					// seconds whatever the outcome.
					if (nextButton.getVisibility() == View.INVISIBLE) {
						showButton();
					} else {
						relativeLayout0.setVisibility(View.VISIBLE);
	
						Init.handler.post(new Runnable() {
							@Override
							public void run() {
								downloadHeaderImg("1");
							}
						});
	
						Init.handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										hideAnimate();
										stopAnimate();
									}
								});
							}
						}, 1000 * 20);
					}
				}
			});

			pageNo = (TextView) findViewById(R.id.pageNo);

			// The extra gives the broadcast a non-null extras bundle, which MessageReceiver
			// requires before acting.
			showProfileIntent = new Intent(MEET_ME);
			showProfileIntent.putExtra("", "");

			// Loading toast view, inflated once per call and shown by both the yes and no
			// listeners.
			LayoutInflater inflater = this.getLayoutInflater();
			View layout = inflater.inflate(MultiPurposeTab.toastId,
						(ViewGroup) findViewById(R.id.toast_layout_root));

			ImageView image = (ImageView) layout.findViewById(R.id.image);
			image.setImageResource(R.drawable.info);
			TextView toastTxt = (TextView) layout.findViewById(R.id.text);
			toastTxt.setText(getString(R.string.loading));

			webview = (CustomWebView) findViewById(R.id.webview);
			webview.setGestureDetector(new GestureDetector(
					new CustomGestureDetector()));

			yesBtn = (Button) findViewById(R.id.yes);
			// Yes: disables the button, shows a progress dialog and records interest; on success
			// it also sends a friend request and a favorites request, and next() runs even if
			// those requests throw.
			yesBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Toast toast = new Toast(Init.instance);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setView(layout);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.show();

					yesBtn.setEnabled(false);

					Init.handler.post(new Runnable() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// A new ProgressDialog replaces the shared field on each
									// click; the delayed dismiss below acts on whatever dialog the
									// field holds when it runs.
									dialog = new ProgressDialog(MeetMe.this,
											R.style.AppTheme);
									dialog.setMessage(getString(R.string.loading));
									if (dialog != null && !dialog.isShowing()) {
										Init.handler.post(new Runnable() {
											@Override
											public void run() {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														try {
															dialog.onStart();
															dialog.show();
														} catch (final Exception e) {
															// Ignore
														}
													}
												});
											}
										});
									}

									Init.handler.post(new Runnable() {
										@Override
										public void run() {
											// saveInterest(username, true) records a positive
											// answer; a false return keeps the match and shows
											// tryagain.
											if (Init.imService.saveInterest(
													username, true)) {
												try {
													Init.imService
															.addNewFriendRequest(username);
													Init.imService
															.addFavoritesRequest(
																	username,
																	IMService.username);
												} catch (final Exception e) { 
												} finally {
													next();
												}
											} else {
												tryagain();
											}
										}
									});

									Init.handler.post(new Runnable() {
										@Override
										public void run() {
											// Re-enables the button and dismisses the dialog one
											// second after this runnable is reached, whether or
											// not saveInterest succeeded.
											Init.handler
													.postDelayed(
															new Runnable() {
																@Override
																public void run() {
																	runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			try {
																				yesBtn.setEnabled(true);
																				dialog.setCancelable(false);
																				dialog.dismiss();
																			} catch (final Exception e) {
																				// Ignore
																			}
																		}
																	});
																}
															}, 1000);
										}
									});
								}
							});
						}
					});
				}
			});

			noBtn = (Button) findViewById(R.id.no);
			// No: same dialog and timing as yes, but records a negative answer and sends no
			// requests.
			noBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Toast toast = new Toast(Init.instance);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setView(layout);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.show();

					noBtn.setEnabled(false);

					Init.handler.post(new Runnable() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialog = new ProgressDialog(MeetMe.this,
											R.style.AppTheme);
									dialog.setMessage(getString(R.string.loading));
									if (dialog != null && !dialog.isShowing()) {
										Init.handler.post(new Runnable() {
											@Override
											public void run() {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														try {
															dialog.onStart();
															dialog.show();
														} catch (final Exception e) {
															// Ignore
														}
													}
												});
											}
										});
									}

									Init.handler.post(new Runnable() {
										@Override
										public void run() {
											if (Init.imService.saveInterest(
													username, false)) {
												next();
											} else {
												tryagain();
											}
										}
									});

									Init.handler.post(new Runnable() {
										@Override
										public void run() {
											Init.handler
													.postDelayed(
															new Runnable() {
																@Override
																public void run() {
																	runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			try {
																				noBtn.setEnabled(true);
																				dialog.setCancelable(false);
																				dialog.dismiss();
																			} catch (final Exception e) {
																				// Ignore
																			}
																		}
																	});
																}
															}, 1000);
										}
									});
								}
							});
						}
					});
				}
			});

			// First-load path: full webview setup, then ShowWebviewTask. Nothing is loaded when
			// getMatch produced no username, leaving the overlay for the 20-second fallback in
			// onResume.
			if (button == null) {
				if (username != null && !username.equals("")) {
					// url holds only the per-user path; ShowWebviewTask appends headerimg to it.
					url = "http://www.chat-server.example//users/headerimg/" + username;
					if (webview != null) {
						try {
							// JavaScript, which the generated page needs for its resize script, is
							// on only in portrait; onConfigurationChanged applies the same rule on
							// rotation.
							if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
								webview.getSettings().setJavaScriptEnabled(true);
							} else {
								webview.getSettings().setJavaScriptEnabled(false);
							}

							if (Integer.valueOf(Build.VERSION.SDK).intValue() >= 7) {
								webview.getSettings().setDomStorageEnabled(true);
							}
							webview.setFocusable(true);
							webview.requestFocus();
							webview.getSettings().setBuiltInZoomControls(true);
							webview.getSettings().setRenderPriority(
									WebSettings.RenderPriority.HIGH);
							// Loads bypass the webview cache, and ShowWebviewTask also clears that
							// cache after each download.
							webview.getSettings().setCacheMode(
									WebSettings.LOAD_NO_CACHE);

							webview.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
							webview.setClipToPadding(false);
							webview.setMinimumWidth(maxWidth);
							webview.setMinimumHeight(maxHeight);
							webview.setPadding(0, 0, 0, 0);
							// The first touch stretches the webview to fill its parent; the
							// UI-thread runnable below then replaces this listener with one that
							// calls showButton.
							webview.setOnTouchListener(new OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											LinearLayout.LayoutParams.MATCH_PARENT);
									webview.setLayoutParams(l);
									return false;
								}
							});

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										webview.removeAllViews();
										webview.getSettings()
												.setBuiltInZoomControls(true);
										webview.clearView();
										webview.setBackgroundColor(Color.BLACK);
										// Started before the WebViewClient is set; the page only
										// arrives after a download on Init.threadPool and is
										// loaded through a later UI-thread post, so the client is
										// in place by then.
										new ShowWebviewTask()
												.executeOnExecutor(Executors
														.newCachedThreadPool());

										webview.setOnTouchListener(new OnTouchListener() {
											@Override
											public boolean onTouch(View v,
													MotionEvent event) {
												showButton();
												return false;
											}
										});
										// onPageFinished stops the wheel, reveals the title and
										// sends MEET_ME, which MessageReceiver turns into
										// showMeetme if it is registered.
										webview.setWebViewClient(new WebViewClient() {
											@Override
											public void onPageFinished(
													WebView view, String url) {
												stopAnimate();
												showButton();

												if (showProfileIntent != null) {
													sendBroadcast(showProfileIntent);
												}
											}

											// On a load error the view is blanked and the wheel
											// stopped, but the overlay stays until a fallback
											// hides it.
											@Override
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
									} catch (final Exception e) {
										// Ignore
									}
								}
							});
						} catch (final Exception e) {
							// Ignore
						}
					}
				}
			} else {
				// Reload path used by next(): the webview keeps its settings and client from the
				// first load, and only the image is replaced.
				if (username != null && !username.equals("")) {
					url = "http://www.chat-server.example//users/headerimg/" + username;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (webview != null) {
								try {
									webview.clearView();
									webview.setBackgroundColor(Color.BLACK);
								} catch (final Exception e) {
									// Ignore
								}
							}

							new ShowWebviewTask()
									.executeOnExecutor(Executors.newCachedThreadPool());
						}
					});
				}
			}
	
			// The ad is requested again on each pass that reaches this point.
			if (!Init.noAds) {
			    startMobfox();
			}
		} catch (final Exception e) {}
	}

	/**
	 * Reached through the MEET_ME broadcast after a page finishes. Setting showMeetMeLoaded stops
	 * later onResume calls from loading a new match, so returning to the activity keeps the
	 * current one.
	 */
	private void showMeetme() {
		try {	
			showMeetMeLoaded = true;
	
			if (relativeLayout0 != null) {
				relativeLayout0.setVisibility(View.GONE);
			}
	
			if (relativeLayout1 != null) {
				relativeLayout1.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {
						showButton();
						return false;
					}
				});
			}
	
			hideAnimate();
			stopAnimate();
		} catch (final Exception e) {
			// Ignore
		}
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		if (keycode == KeyEvent.KEYCODE_MENU) {
		    if (this.loadingImage != null && this.loadingImage.isShown()) {
				Init.handler.post(new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									hideAnimate();
									stopAnimate();
								} catch (final Exception e) {
									// Ignore
								}
							}
						});
					}
				});
		        return true;
		    } else {
		        try {
			        showButton();
		        } catch (final Exception e) {
		        	// Ignore
		        }
		    }
	    } else if (keycode == KeyEvent.KEYCODE_BACK) {
			if (Init.showFriendListLoaded) {
				this.finish();
			}
		    return true;
	    }
	    return super.onKeyDown(keycode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Init.handler.postDelayed(
				new Runnable() {
					@Override
					public void run() {
						Init.threadPool.submit(new Runnable() {
							@Override
							public void run() {				
								try {
									if (webview != null) {
										webview.setVisibility(View.GONE);
									}
									
									ViewUtil.stripImageView(nextButton, false);
									
									ViewUtil.unbindDrawables(MeetMe.this.getWindow().getDecorView().findViewById(android.R.id.content), true);
									ViewUtil.unbindReferences(MeetMe.this.getWindow().getDecorView().findViewById(android.R.id.content));
									if (relativeLayout0 != null) {
										ViewUtil.unbindReferences(relativeLayout0);
									}
									if (relativeLayout1 != null) {
										ViewUtil.unbindReferences(relativeLayout1);
									}	
									if (relativeLayout2 != null) {
										ViewUtil.unbindReferences(relativeLayout2);
									}	
									if (pageNo != null) {
										ViewUtil.unbindReferences(pageNo);
									}	
									if (loadingImage != null) {
										ViewUtil.unbindReferences(loadingImage);
									}			
									if (nextButton != null) {
										ViewUtil.unbindReferences(nextButton);
									}	
									if (webview != null) {
										ViewUtil.unbindReferences(webview);
									}
									if (messageReceiver != null) {
										if (receiverRegistered) {
											try {
												unregisterReceiver(messageReceiver);
											} catch (final Exception e) {
												// Ignore
											} finally {
												receiverRegistered = false;
											}
										}
									}
								} catch (final Exception e) {
									// Ignore
								}
							}
						});
					}
				}, 100);
	}

	@Override
	public void onStart() {
	    super.onStart(); 
	    // EasyTracker records the screen start here; onStop reports the stop 100 ms later on the
	    // UI thread.
	    EasyTracker.getInstance().activityStart(this);
	    EasyTracker.getInstance().setContext(this);
	}
	  
	@Override
	public void onStop() {
		super.onStop();
	    Init.handler.postDelayed(
	    		new Runnable() {
		    		@Override
		    		public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
						    		EasyTracker.getInstance().activityStop(MeetMe.this);
								} catch (final Exception e) {
									// Ignore
								}
							}
						});
		    		}
		    	}, 100);
	}
    
	@Override
	protected void onPause() {
		super.onPause();
		Init.onPaused = true;
		if (receiverRegistered) {
			try {
				unregisterReceiver(messageReceiver);
			} catch (final Exception e) {
				// Ignore
			} finally {
				receiverRegistered = false;
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

	    Init.handler.postDelayed(
	    		new Runnable() {
		    		@Override
		    		public void run() {
						Init.threadPool.submit(new Runnable() {
							@Override
							public void run() {
								new AsyncTask<Integer, Void, Boolean>() {
									@Override
									protected Boolean doInBackground(
											Integer... arg0) {
										MeetMe.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													Init.onPaused = false;
													display = getWindowManager().getDefaultDisplay();
													
													try {
														// Login is started but this method carries on, so
														// the receiver is still registered and a match load
														// still attempted.
														if (Init.imService == null || (Init.imService != null && !Init.imService.isUserAuthenticated())) {
															Intent login = new Intent(Init.instance, Login.class);
															login.setAction("android.intent.action.MAIN");
															login.addCategory("android.intent.category.LAUNCHER");
															startActivity(login);
														}
						
														IntentFilter filter;
														if (messageReceiver != null) {
															if (!receiverRegistered) {
																receiverRegistered = true;
																filter = new IntentFilter();
										 						filter.addAction(MEET_ME);
										 						filter.addAction("Meetme Finish");
										 						
										 						try {
											 						registerReceiver(messageReceiver, filter);
										 						} catch (final Exception e) {
										 							// Ignore
										 						}
															}
														}

														// Runs until showMeetme has been reached.
														// downloadHeaderImg(null) fetches a match and
														// configures the webview.
														if (!showMeetMeLoaded) {
															Init.handler.post(new Runnable() {
																@Override
																public void run() {
													 				downloadHeaderImg(null);
																}
															});
														}
														
														// Hides the overlay 20 seconds after resuming even
														// if no page has finished.
														Init.handler.postDelayed(
															new Runnable() {
																@Override
																public void run() {
																	runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			hideAnimate();	
																			stopAnimate();
																		}
																	});		
																}
															}, 1000 * 20);
													} catch (final Exception e) {
														// Ignore
													}
													
													// Sent for each resume; it sits outside the inner
													// try, so it still runs if that block threw.
													EasyTracker.getTracker().setStartSession(true);
													EasyTracker.getTracker().sendEvent("app_flow", "meetme", "", null);
												} catch (final Exception e) {
													// Ignore
												}
											}
										});
										return true;
									}

									@Override
									protected void onPostExecute(
											Boolean arg0) {
									}
								}
								.executeOnExecutor(Executors.newCachedThreadPool());
							}
						});
		    		}
		    	}, 100);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		display = getWindowManager().getDefaultDisplay();
		
		Init.handler.post(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							hideAnimate();	
							stopAnimate();
						} catch (final Exception e) {
							// Ignore
						}
					}
				});
			}
		});
		
		CustomWebView webview = this.webview;
 		try {
 			if (webview != null) {
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					this.webview.getSettings().setJavaScriptEnabled(true);
				} else {
					this.webview.getSettings().setJavaScriptEnabled(false);
				}
			}
 		} catch (final Exception e) {
 			// Ignore
 		}
	}

	/**
	 * doInBackground does nothing. All the work is posted from onPreExecute to Init.threadPool,
	 * which reads the image from the server and hands it to the webview on the UI thread as an
	 * inline page.
	 */
	private class ShowWebviewTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... args) {
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// Skipped until some match has set url.
				if (url != null && !url.equals("")) {
					Init.handler.post(new Runnable() {
						@Override
						public void run() {
							Init.threadPool.submit(new Runnable() {
								@Override
								public void run() {
									if (webview != null) {
										InputStream in = null;
										HttpURLConnection urlConnection = null;

										try {
											// Image address is the per-user path plus the image
											// name returned by meetme.
											String wholeuri = url + "/" + headerimg;
											URL imgurl = new URL(wholeuri);
											urlConnection = (HttpURLConnection) imgurl.openConnection();
											urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-GB;     rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13 (.NET CLR 3.5.30729)");
											// max-stale=300 lets a cached response up to five
											// minutes past expiry be used, when the connection has
											// a cache.
											urlConnection.addRequestProperty("Cache-Control", "max-stale=" + 60 * 5);
											urlConnection.setUseCaches(true);
											in = urlConnection.getInputStream();
											if (in == null) {
												in = new BufferedInputStream(urlConnection.getInputStream());
											}

											ByteArrayOutputStream out = new ByteArrayOutputStream();
											// Reads byte by byte until read returns -1 at end of
											// stream; the whole image is held in memory before
											// encoding.
											for (int c = in.read(); c != -1; c = in.read()) {
												out.write(c);
      										}

											byte[] imageRaw = out.toByteArray();
											out.flush();
											urlConnection.disconnect();
											in.close();
											out.close();

											// Embed the image as base64 in a page that scales it to fit the view
											String image64 = Base64.encodeBytes(imageRaw);
											// The script compares the gaps between body and image
											// size: if the height gap is larger and the body is
											// narrower than the image it fits the height to the
											// body, otherwise the width. Example: body 360x500 and
											// image 800x600 give gaps 100 and 440, so the width
											// becomes 360px.
											String html = "<script type='text/javascript'>function resize(image){var differenceHeight = document.body.clientHeight - image.clientHeight;var differenceWidth  = document.body.clientWidth  - image.clientWidth;if (differenceHeight < 0) differenceHeight = differenceHeight * -1;if (differenceWidth  < 0) differenceWidth  = differenceWidth * -1;if (differenceHeight > differenceWidth && document.body.clientWidth < image.clientWidth){image.style['height'] = document.body.clientHeight + 'px';}else{image.style['width'] = document.body.clientWidth + 'px';}image.style['margin'] = 0;document.body.style['margin'] = 0;}</script><table width=\"" + maxWidth + "\" height=\"" + maxHeight + "\" align=\"center\" valign=\"center\"><tr><td><center><img src=\"data:image/jpeg;base64," + image64 + "\" onload=\"resize(this);\"></td></tr></center></table>";
											
											final String page = html;
											final String baseUrl = url + "/" + headerimg;
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// Loaded on the UI thread with the image address as
													// base and history URL; the client's onPageFinished
													// then fires and sends MEET_ME.
													webview.loadDataWithBaseURL(baseUrl, page, "text/html", null, baseUrl);
												}
											});
										} catch (final Exception e) {
											// Ignore
										} finally {
											if (in != null) {
												try {
													in.close();
												} catch (final Exception e) {
													// Ignore
												}
											}
											if (urlConnection != null) {
												urlConnection.disconnect();
											}
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// Clears the webview cache after each attempt,
													// success or failure.
													webview.clearCache(true);
												}
											});
										}
									}
								}
							});
						}
					});
				}
			} catch (final Exception e) {
				// Ignore
			}		
		}

		@Override
		protected void onPostExecute(String unused) {
		}
	}

	/**
	 * Turns horizontal flings into next or back button clicks and decides which vertical flings
	 * are consumed; a fling counts only with more than 100 px of travel and more than 800 px/s
	 * along that axis.
	 */
	private class CustomGestureDetector extends SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (e1 == null || e2 == null) {
				return false;
			}

			try {
				// Gestures with more than one pointer, such as pinch zoom, are not handled here.
				if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
					return false;
				} else {
					// e1 is the down event, so e1.x minus e2.x above 100 means the finger moved
					// left; next is clicked only if visible, but the fling is consumed either way.
					if (e1.getX() - e2.getX() > 100
							&& Math.abs(velocityX) > 800) {
						if (nextButton.getVisibility() == View.VISIBLE) {
							nextButton.performClick();
						}
						return true;
					} else if (e2.getX() - e1.getX() > 100
							&& Math.abs(velocityX) > 800) {
						if (backButton.getVisibility() == View.VISIBLE) {
							backButton.performClick();
						}
						return true;
					} else if (e1.getY() - e2.getY() > 100
							&& Math.abs(velocityY) > 800
							&& webview.getScrollY() >= webview.getScale()
									* (webview.getContentHeight() - webview
											.getHeight())) {
						// An upward fling is consumed only once scrolled to the bottom: scrollY
						// must reach scale times (contentHeight minus view height), e.g. 1.5 x
						// (1000 - 600) = 600; before that it is not consumed here.
						return true;
					} else if (e2.getY() - e1.getY() > 100
							&& Math.abs(velocityY) > 800) {
						// A downward fling is always consumed.
						return true;
					}
					return false;
				}
			} catch (final Exception e) {
				return false;
			}
		}
	}

	/**
	 * Handles the two actions registered in onResume: MEET_ME, sent from onPageFinished, runs
	 * showMeetme, and "Meetme Finish" closes the activity. The work hops to Init.threadPool and an
	 * AsyncTask, then back to the UI thread.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
 			Init.threadPool.submit(new Runnable() { 
				@Override
				public void run() {
			 		new AsyncTask<Integer, Void, Boolean>() {
			 			@Override
				 		protected Boolean doInBackground(Integer... params) {
				 			runOnUiThread(new Runnable() {
					 			@Override
				 				public void run() {	
						 			Log.d(TAG, "Profile | onReceive...");
						 			
						 			Bundle extra = intent.getExtras();
					 				// Intents without extras are ignored; showProfileIntent
					 				// carries an extra and so passes.
					 				if (extra != null) {
					 					String action = intent.getAction();					
						 				if (action != null && action.equals(MEET_ME)) {		
											Init.handler.post(new Runnable() {
												@Override
												public void run() {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															try {
																showMeetme();
															} catch (final Exception e) {
																// Ignore
															}
														}
													});
												}
											});
						 				} else if (action != null && action.equals("Meetme Finish")) {
						 					finish();
						 				}
						 			}
				 				}
				 			});
							return true;
				 		}
				 
				 		@Override
				 		protected void onPostExecute(Boolean run) {
				 		}
			 		}
			 		.executeOnExecutor(Executors.newCachedThreadPool());
				}
			});
		}	
	}

	/**
	 * Requests an AdMob banner on the UI thread; both ad containers start hidden and are shown
	 * only from onAdLoaded, so a failed load takes no space and is just logged.
	 */
	private void startMobfox() {
		try {
			Init.handler.post(new Runnable() {
				@Override
				public void run() {
					instance.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mobfoxLayout = (LinearLayout) findViewById(R.id.mobfoxContent);
							frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
							frameLayout.setVisibility(View.GONE);
							admobLayout = (LinearLayout) findViewById(R.id.admobLayout);
							admobLayout.setVisibility(View.GONE);
							adView = (AdView) findViewById(R.id.adView);
							adView.setAdListener(new AdListener() {
								@Override
								public void onAdClosed() {
									Log.d("MeetMe", "onAdClosed");
								}
								
								@Override
								public void onAdFailedToLoad(int errorCode) {
									String errorReason = "onAdFailedToLoad: " + AdmobUtil.getErrorReason(errorCode);
									Log.d("MeetMe", errorReason);
								}
			
								@Override
								public void onAdLeftApplication() {
									Log.d("MeetMe", "onAdLeftApplication");
								}
				
								@Override
								public void onAdOpened() {
									Log.d("MeetMe", "onAdOpened");
								}
								
								@Override
								public void onAdLoaded() {
									Log.d("MeetMe", "onAdLoaded");
									admobLayout.setVisibility(View.VISIBLE);
									frameLayout.setVisibility(View.VISIBLE);
								}
							});
							AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
							adRequest = adRequestBuilder.build();
							adView.loadAd(adRequest);
						}
					});
				}
			});
		} catch (final Exception e) {
			// Ignore
		}
	}
}
