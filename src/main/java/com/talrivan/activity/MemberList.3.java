package com.talrivan.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.controller.FriendController;
import com.talrivan.service.IMService;
import com.talrivan.sip.api.SipProfile;
import com.talrivan.sip.api.SipUri;
import com.talrivan.util.NetworkUtil;
import com.facebook.UiLifecycleHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.AdBuddizDelegate;
import com.purplebrain.adbuddiz.sdk.AdBuddizError;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.Executors;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;

@TargetApi(11)
public class MemberList extends ListActivity implements AbsListView.OnScrollListener {

	private Toast toast = null;
	private String mSeekinga = null;
	private boolean backgroundTaskRunned = false, isCall = false;

	private CountDownTimer cd;
	private AsyncTask<Integer, Void, Boolean> backgroundTask;
	private PullToRefreshListView pullToRefreshView;

	// Used for pull to refresh function.
	private class GetDataTask extends AsyncTask<Integer, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... args) {
			// The real refresh is posted to the UI thread, so the list view calls run there. This
			// task's thread returns at once, and its null result is never read.
			MemberList.this.runOnUiThread(new Runnable() {
				public void run() {
					search(true, false);
					pullToRefreshView.scrollTo(0, 0);
					pullToRefreshView.onRefreshComplete();
				}

			});
			return null;
		}

		@Override
		protected void onPostExecute(Boolean run) {
		}
	}

	/**
	 * When isCall is true, the call starts first with the friend check bypassed. The ad is shown
	 * afterwards.
	 */
	public void displayInterstitial(boolean isCall) {
		this.isCall = isCall;
		if (isCall)
			call(true);
		createInterstitialAd();
	}

	private int currContentId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Disable title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must run before setContentView, or Android throws. The call
		// therefore stays at the top of onCreate.
		super.onCreate(savedInstanceState);

		// The flag selects between two layouts. Only the member layout gets the search icon, the
		// footer and the share adapters.
		if (!IMService.isMeditation) {
			currContentId = R.layout.list_screen_no_member;
			setContentView(currContentId);

			// For search members.
			imageView1 = (ImageView) findViewById(R.id.imageView1);
			imageView1.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					searchFriend();
					return false;
				}
			});
		} else {
			currContentId = R.layout.list_screen_no_activity;
			setContentView(currContentId);
		}

		// Keeps the keyboard hidden when the activity is launched.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Refresh and pull down feature.
		pullToRefreshView = (PullToRefreshListView) findViewById(R.id.list);
		// The chosen layout may lack R.id.list, so the refresh wiring is skipped when it is
		// missing.
		if (pullToRefreshView != null) {
			pullToRefreshView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
						public void onRefresh(PullToRefreshBase<ListView> refreshView) {
							new GetDataTask().executeOnExecutor(Executors.newCachedThreadPool());
						}
					});
			// Sets the divider drawable.
			pullToRefreshView.setDividerDrawable(getResources().getDrawable(
					R.drawable.list_divider));
		}

		Init.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// This runs 200 ms after onCreate and repeats the null check for the same reason.
				if (pullToRefreshView != null) {
					pullToRefreshView.demo();
				}
			}
		}, 200);

		// The footer is added only in the member layout.
		if (!IMService.isMeditation) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			footerView = inflater.inflate(R.layout.more_result, null, false);
			getListView().addFooterView(footerView);
		}

		// Build.VERSION.SDK is a string, so it is parsed before comparing. The share buttons are
		// created only on API 10 and up.
		if (Integer.valueOf(Build.VERSION.SDK).intValue() >= 10) {

			// Social Auth.
			if (shareBtn == null || shareBtnForOnlineStatus == null) {
				shareBtn = new Button(this);
				shareBtnForOnlineStatus = new Button(this);

				if (!IMService.isMeditation) {
					shareBtn.setVisibility(View.INVISIBLE);

					// Dialog listener is implemented by applications to receive
					// events from social auth library.
					adapter = new SocialAuthAdapter(new ResponseListener(), true);

					// Add providers
					adapter.addProvider(SocialAuthAdapter.Provider.FACEBOOK,
							R.drawable.facebook);
					adapter.addProvider(SocialAuthAdapter.Provider.TWITTER,
							R.drawable.twitter);

					// Enable the share button.
					adapter.enable(shareBtn, true);

					// For Online Status.
					adapterForOnlineStatus = new SocialAuthAdapter(
							new ResponseListenerForOnlineStatus(), true);
					adapterForOnlineStatus.addProvider(
							SocialAuthAdapter.Provider.FACEBOOK,
							R.drawable.facebook);
					adapterForOnlineStatus.addProvider(
							SocialAuthAdapter.Provider.TWITTER,
							R.drawable.twitter);
					adapterForOnlineStatus.enable(shareBtnForOnlineStatus, true);
				} else {
					shareBtn.setVisibility(View.GONE);
					shareBtnForOnlineStatus.setVisibility(View.GONE);
				}
			}
		}

		// Inflate the Progress Bar.
		progressBar = (ProgressBar) footerView.findViewById(R.id.progressBar1);

		loadingTxt = (TextView) footerView.findViewById(R.id.loadingTxt);
		stoploading = (ImageView) footerView.findViewById(R.id.stoploading);
		stoploading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopLoad();
			}
		});

		footer1 = (TextView) footerView.findViewById(R.id.footer_1);
		LinearLayout linearLayout0 = (LinearLayout) footerView
				.findViewById(R.id.linearLayout0);
		linearLayout0.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks are ignored while the spinner is visible, so only one load runs at a
				// time.
				if (progressBar.getVisibility() != View.VISIBLE) {
					// With no service or no search term, the click opens the search instead of
					// loading more.
					if (Init.imService == null || mSeekinga == null
							|| mSeekinga.equals("")) {
						searchFriend();
					} else {
						if (!NetworkUtil.isNetworkConnected(
								Init.instance, Context.CONNECTIVITY_SERVICE)) {
							Init.handler.post(new Runnable() {
								@Override
								public void run() {
									showDialog(6);
								}
							});
						} else {
							loadMore();
						}
					}
				}
			}
		});

		// Create the interstitial.
		interstitialAd = new PublisherInterstitialAd(this);
		interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");

		// Create ad listener.
		interstitialAd.setAdListener(new InterstitialAdListener());

		// AdBuddiz setup is deferred 500 ms after onCreate.
		Init.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Initialize AdBuddiz.
				AdBuddiz.setPublisherKey("YOUR_ADBUDDIZ_PUBLISHER_KEY");
				AdBuddiz.cacheAds(MemberList.this);
				AdBuddiz.setDelegate(new AdBuddizDelegate() {
					@Override
					public void didCacheAd() {
						// Called when an ad has finished caching, meaning that
						// you can
						// show it after.
					}

					@Override
					public void didShowAd() {
						// Called when an ad is displayed on the screen
					}

					// When AdBuddiz has no ad to show, the AdMob interstitial is loaded instead.
					@Override
					public void didFailToShowAd(AdBuddizError error) {
						// Called when there is no ad to show.
						showAdmob();
					}

					@Override
					public void didClick() {
						// Called when the user clicked on the displayed ad
					}

					@Override
					public void didHideAd() {
						// Called when the ad view was closed
					}
				});
			}
		}, 500);

		// Apply to list view
		getListView().setDivider(getResources().getDrawable(R.drawable.list_divider));

		// Sets a custom vertical scrollbar thumb via reflection.
		try {
			// This walks View.mScrollCache.scrollBar through reflection to set the thumb drawable.
			// If a platform build lacks any of these members, the catch below drops the error and
			// the default thumb stays.
			Field f = View.class.getDeclaredField("mScrollCache"); f.setAccessible(true);
			Object sc = f.get(getListView());
			f = sc.getClass().getDeclaredField("scrollBar"); f.setAccessible(true);
			sc = f.get(sc);
			Method m = sc.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class); m.setAccessible(true);
			m.invoke(sc, getResources().getDrawable(R.drawable.scrollbar));
		} catch (Exception e) {}

		// The helper gets no session callback. It is still given savedInstanceState, so it can
		// restore its own state.
		uiHelper = new UiLifecycleHelper(this, null);
	    uiHelper.onCreate(savedInstanceState);
	}

	private PublisherInterstitialAd interstitialAd;
	private UiLifecycleHelper uiHelper;

	private void showAdmob() {
		// Create an ad request.
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

		// Begin loading your interstitial.
		interstitialAd.loadAd(adRequest);
	}

	public void createInterstitialAd() {
		// This makes an even random choice between the AdBuddiz and AdMob interstitials.
		if (new Random().nextBoolean()) {
			AdBuddiz.showAd(MemberList.this);
		} else {
			showAdmob();
		}
	}

	private TextView footer1;
	private TextView loadingTxt;
	private ImageView stoploading;
	private ImageView imageView1;
	private TextView message;

	// Button to share on social networks.
	private Button shareBtn;
	private Button shareBtnForOnlineStatus;
	private View footerView;

	public static ProgressBar progressBar;

	private SocialAuthAdapter adapter;
	private SocialAuthAdapter adapterForOnlineStatus;

	private EditText pMsgEditText;
	private TextView toastTxt;

	private String callusername = null;
	private void call(boolean bypass) {
		// Consent to data usage is stored per account, under a key built from usernameOrEmail.
		if (Init.settings.getBoolean("agree_data_usage_" + IMService.usernameOrEmail,
					false)) {
				// bypass skips the friend check. Without it, only a non-null callusername that is
				// a friend gets called.
				if (bypass || (callusername != null && FriendController.isFriend(callusername))) {
					calNow();
				} else {
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(MultiPurposeTab.toastId,
							(ViewGroup) findViewById(R.id.toast_layout_root));

					ImageView image = (ImageView) layout.findViewById(R.id.image);
					image.setImageResource(R.drawable.info);

					TextView text = (TextView) layout.findViewById(R.id.text);
					text.setText(getString(R.string.call_isfriend));

					Toast toast = new Toast(Init.instance);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setView(layout);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (!Init.agreeDataDialog) {
			// This flag keeps a second consent dialog from opening while one is up. Either button
			// clears the flag again.
			Init.agreeDataDialog = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this,
					R.style.Theme_Sherlock_Dialog);
			AlertDialog alert;
			builder.setMessage(getString(R.string.agree_data_usage))
					.setPositiveButton(
							R.string.allow_data_usage,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Init.agreeDataDialog = false;
									// The choice is persisted, so later calls skip the dialog when
									// the user allowed it. A "no" is stored as false, so the
									// dialog can be shown again on the next call.
									Init.editor.putBoolean(
											"agree_data_usage_" + IMService.usernameOrEmail, true);
									Init.editor.commit();
									calNow();
								}
							})
					.setNegativeButton(getString(R.string.NO),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Init.agreeDataDialog = false;
									Init.editor.putBoolean(
											"agree_data_usage_" + IMService.usernameOrEmail, false);
									Init.editor.commit();
									dialog.cancel();
								}
							});

			alert = builder.create();
			alert.getWindow().setBackgroundDrawableResource(
					R.drawable.transparent);
			alert.show();

			// On non-tablet screens the message is capped at 250 pixels wide.
			if (!MultiPurposeTab.tabletSize) {
				TextView textview = ((TextView) alert
						.findViewById(android.R.id.message));
				if (textview != null)
					textview.setMaxWidth(250);
			}

			// getButton returns null until the dialog has been shown. That is why the buttons are
			// styled after show() and null-checked.
			Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
			if (b != null) {
				b.setTextColor(Color.WHITE);
				b.setTypeface(Typeface.create("sans-serif",
						Typeface.NORMAL));
				b.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.button_background));
			}
			b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (b != null) {
				b.setTextColor(Color.WHITE);
				b.setTypeface(Typeface.create("sans-serif",
						Typeface.NORMAL));
				b.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.button_background));
			}
		}
	}

	private void calNow() {
		// When offline, the call attempt ends with dialog 8 and allowCall is not reached.
		if (!NetworkUtil.isNetworkConnected(Init.instance,
				Context.CONNECTIVITY_SERVICE))
			showDialog(8);
		else if (callusername != null) {
			try {
				int r = Init.imService.allowCall(callusername);
				// Results other than 0, -99, -999 and -9999 in this branch show the
				// connection-error text. -11 and -111 are kept out of this error branch. For
				// example, r = 30 or r = -11 reaches the insufficient-credit branch below, r = 61
				// or r = -111 places the call, and r = 0 shows the empty-credit text.
				if (r <= 0 && r != -11 && r != -111) {
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(MultiPurposeTab.toastId,
							(ViewGroup) findViewById(R.id.toast_layout_root));

					ImageView image = (ImageView) layout.findViewById(R.id.image);
					image.setImageResource(R.drawable.info);

					TextView text = (TextView) layout.findViewById(R.id.text);
					if (r == 0) {
						text.setText(getString(R.string.call_buy_credit_empty));

						// The 2 s delay leaves the toast readable before the purchase screen
						// opens.
						Init.handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Intent i = new Intent(Init.instance,
										BuyCallCredit.class);
								i.putExtra(BuyCallCredit.IS_BUYCALLCREDIT, "true");
								// REORDER_TO_FRONT brings an existing BuyCallCredit instance
								// forward instead of stacking a new one.
								i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivity(i);
							}
						}, 2000);
					} else if (r == -99) {
						text.setText(getString(R.string.call_no_photo));

						Init.handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Intent i = new Intent(Init.instance,
										UploadPhotos.class);
								startActivity(i);
							}
						}, 2000);
					} else if (r == -999)
						text.setText(getString(R.string.call_blocked));
					else if (r == -9999)
						text.setText(getString(R.string.call_privacy_error));
					else
						text.setText(getString(R.string.call_connection_error));

					Toast toast = new Toast(Init.instance);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setView(layout);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.show();
				} else if (r > 60 || r == -111) {
					// Set up the sip profile.
					Intent in = new Intent("Setup SIP Profile");
					in.putExtra("isCall", "true");
					sendBroadcast(in);
					// If no profile is available yet, nothing is started and no message is shown.
					SipProfile acc = MultiPurposeTab.builtProfile;
					if (acc != null) {
						// A call to "admin" is never placed. The user sees the admin-offline toast
						// instead.
						if (!callusername.equals("admin")) {
							Intent i = new Intent(
								Intent.ACTION_CALL);

							i.setData(SipUri.forgeSipUri(
									"droidmsgsip", callusername));
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// setPackage limits the ACTION_CALL intent to that package. NEW_TASK
							// is needed because the call screen opens in another app's task.
							i.setPackage("com.droidmsgsip");
							i.putExtra("userid", IMService.userid);
							i.putExtra("callusername",
									IMService.username);
							i.putExtra("package", getApplicationContext()
									.getPackageName());
							startActivity(i);
						} else {
							LayoutInflater inflater = getLayoutInflater();
							View layout = inflater
									.inflate(
											MultiPurposeTab.toastId,
											(ViewGroup) findViewById(R.id.toast_layout_root));

							ImageView image = (ImageView) layout
									.findViewById(R.id.image);
							image.setImageResource(R.drawable.info);

							TextView text = (TextView) layout
									.findViewById(R.id.text);
							text.setText(getString(R.string.admin_is_offline));

							Toast toast = new Toast(Init.instance);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.setView(layout);
							toast.setDuration(Toast.LENGTH_LONG);
							toast.show();
						}
					}
				} else {
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(MultiPurposeTab.toastId,
							(ViewGroup) findViewById(R.id.toast_layout_root));

					ImageView image = (ImageView) layout.findViewById(R.id.image);
					image.setImageResource(R.drawable.info);

					TextView text = (TextView) layout.findViewById(R.id.text);
					text.setText(getString(R.string.call_buy_credit_insufficient));

					Toast toast = new Toast(Init.instance);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setView(layout);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.show();

					Init.handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent i = new Intent(Init.instance,
									BuyCallCredit.class);
							i.putExtra(BuyCallCredit.IS_BUYCALLCREDIT, "true");
							i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(i);
						}
					}, 2000);

				}
			} catch (Exception ex2) { }
		}
	}

	@Override
    public void onStart() {
		super.onStart();
		// The context is set after activityStart on every start.
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getInstance().setContext(this);
    }

    @Override
    public void onStop() {
		super.onStop();
		// The tracker stop runs 100 ms after onStop, on the UI thread. A tracker exception is
		// dropped so stopping the activity is not affected.
		Init.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						try {
							EasyTracker.getInstance().activityStop(MemberList.this);
						} catch (Exception e) {
						}
					}
				});
			}
		}, 100);
    }

	private void stopLoad() {
		if (toast != null)
			toast.cancel();

		// Timer and task are nulled after cancelling, so later checks see nothing running.
		if (cd != null) {
			cd.cancel();
			cd = null;
		}

		if (backgroundTask != null) {
			backgroundTask.cancel(true);
			backgroundTask = null;
		}

		// After stopping, the footer shows its "more" text again and hides the spinner and stop
		// icon.
		loadingTxt.setText("Stopped");
		loadingTxt.setVisibility(View.INVISIBLE);
		stoploading.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		footer1.setVisibility(View.VISIBLE);
	}

	private void loadMore() {
		// The footer switches to the spinner after 1.5 s. The search itself then runs on a new
		// worker thread.
		Init.handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				loadingTxt.setText("");
				loadingTxt.setVisibility(View.INVISIBLE);
				stoploading.setVisibility(View.INVISIBLE);
				footer1.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.VISIBLE);

				Init.handler.post(new Runnable() {
					@Override
					public void run() {
						Thread thread = new Thread() {
							@Override
							public void run() {
								String result = search(false, false);

								// Only a null or empty result resets the footer, after 1 s, and
								// broadcasts "Spinner Bar End".
								if (result == null
										|| (result != null && result
												.equals(""))) {
									MemberList.this
											.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Init.handler
															.postDelayed(
																	new Runnable() {
																		@Override
																		public void run() {
																			loadingTxt
																					.setVisibility(View.INVISIBLE);
																			stoploading
																					.setVisibility(View.INVISIBLE);
																			progressBar
																					.setVisibility(View.INVISIBLE);
																			footer1.setVisibility(View.VISIBLE);
																		}
																	}, 1000);
													Intent i = new Intent(
															"Spinner Bar End");
													i.putExtra("", "");
													sendBroadcast(i);
												}
											});
								}

								// This is cleared whatever the search returned.
								backgroundTaskRunned = false;
							}
						};
						thread.start();
					}
				});
			}
		}, 1500);
	}

	/** Post to Facebook Online Status. */
	@SuppressWarnings("deprecation")
	private void postToFb() {
		// Posting happens only for non-empty text.
		if (adapterForOnlineStatus != null && pMsgEditText.getText() != null
				&& !pMsgEditText.getText().toString().equals("")) {

			// For post to user's wall.
			adapterForOnlineStatus.updateStatus(pMsgEditText.getText()
					.toString(), new MessageListener(), false);
		}
	}

	/** Post to Twitter Online Status. */
	@SuppressWarnings("deprecation")
	private void postToTwitter() {
		if (adapterForOnlineStatus != null && pMsgEditText.getText() != null
				&& !pMsgEditText.getText().toString().equals("")) {
			// Twitter posts get a space and the add_to_twitter text appended.
			String msg = pMsgEditText.getText().toString() + " "
					+ getString(R.string.add_to_twitter);

			adapterForOnlineStatus.updateStatus(msg, new MessageListener(), false);
		}
	}

	// To receive authentication response.
	private final class ResponseListenerForOnlineStatus implements DialogListener {
		@Override
		public void onComplete(Bundle values) {
			// Authentication completes before posting. isFBPosted selects Facebook when false and
			// Twitter when true.
			if (!isFBPosted)
				postToFb();
			else
				postToTwitter();
		}

		@Override
		public void onBack() {
		}

		@Override
		public void onCancel() {
			Log.d("MemberList", "Authentication Cancelled");
		}

		@Override
		public void onError(SocialAuthError socialAuthError) {
			Log.d("MemberList", "Authentication Error");
			// The offline dialog appears only when no network is connected. Other errors are only
			// logged.
			if (!NetworkUtil.isNetworkConnected(
					Init.instance, Context.CONNECTIVITY_SERVICE)) {
				Init.handler.post(new Runnable() {
					@Override
					public void run() {
						showDialog(8);
					}
				});
			}
		}
	}
}
