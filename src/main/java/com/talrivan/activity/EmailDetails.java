/*
 * Shows one email thread as a chat-style list, lets the user reply, and refreshes the list when an
 * UPDATE_DATA broadcast arrives. onResume, after a 100 ms delay, registers MessageReceiver and on
 * its first run calls showEmailDetails. That method builds a fresh EmailDetailsAdapter kept in
 * Init, wires the reply, call, icon and ad views, and loads the thread named by the intent's
 * msubjectid extra. The reply button encodes the text and starts a timer-driven AsyncTask that
 * calls Init.imService.composeEmail until it returns -99 or runs out of tries, then refreshEmail
 * reloads the list. Several fields are static so the static setOnlineIcon can reach them, and
 * onDestroy clears the static references only when they belong to this screen.
 */
package com.talrivan.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ListActivity;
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
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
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
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltevik.Teltevik;
import com.teltevik.TeltevikEmoticonsOnDemandButton;
import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.controller.EmailController;
import com.talrivan.controller.FavoritesController;
import com.talrivan.model.EmailInfo;
import com.talrivan.service.IMService;
import com.talrivan.util.AdmobUtil;
import com.talrivan.util.ImageManager;
import com.talrivan.util.NetworkUtil;
import com.talrivan.util.PhotoToLoad;
import com.talrivan.util.ValidateCall;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class EmailDetails extends ListActivity implements OnScrollListener {
	private static final String TAG = "EmailDetails";

	/**
	 * Text as it was just before the latest edit; the TextWatcher restores it when an edit passes
	 * maxChar.
	 */
	private String currentTxt;

	/**
	 * Menu item ids matched in onMenuItemSelected. onCreateOptionsMenu adds the items with orders
	 * 0, 1 and 2, so onPrepareOptionsMenu finds the EMOJI item at index 1.
	 */
	private final static int SEND_PHOTO_WINDOW_ID = 0;
	private final static int EMOJI = 1;
	private final static int CLOSE_WINDOW_ID = 2;

	/**
	 * Thread title built as musername, " | " and the subject, shown in the custom title bar and
	 * also passed to composeEmail and to the Userface screen. Being static, it keeps the last
	 * screen's value until showEmailDetails sets it again.
	 */
	private static String title = "";

	private ImageView favicon; // favorites icon.
	private ProgressBar reload;

	/**
	 * MessageReceiver bookkeeping: timestamps and emails keyed by an email's place in the thread.
	 * Both maps outlive a single delivery, so each delivery compares against what earlier ones
	 * stored.
	 */
	private WeakHashMap<Integer, Timestamp> lastTimestampHM = new WeakHashMap<Integer, Timestamp>();
	private WeakHashMap<Integer, EmailInfo> emailDetailsInfoHM = new WeakHashMap<Integer, EmailInfo>();
	/**
	 * Rounded 48 by 48 icon caches keyed by user name: the user's own icon, the other party's
	 * header icon, and the per-row icons that the adapter reads through getMUserFaceIcon. A
	 * WeakHashMap can drop an entry once its key is otherwise unreachable, so every reader treats
	 * a miss by rebuilding the icon.
	 */
	private WeakHashMap<String, Bitmap> userfaceBitmapHM = new WeakHashMap<String, Bitmap>();
	private WeakHashMap<String, Bitmap> fuserfaceBitmapHM = new WeakHashMap<String, Bitmap>();
	private WeakHashMap<String, Bitmap> mMUserfaceIconHM = new WeakHashMap<String, Bitmap>();

	/**
	 * Icons currently in use; getView also fills userfaceBitmap lazily for the user's own rows.
	 */
	private Bitmap fuserfaceBitmap = null;
	private Bitmap userfaceBitmap = null;
	
	/**
	 * Most recent screen; the constructor sets it and onDestroy clears it only if it still points
	 * at that screen.
	 */
	private static EmailDetails instance;

	/**
	 * Broadcast action MessageReceiver listens for; the intent must also carry extras, with
	 * msubjectid naming the thread to reload.
	 */
	public static final String UPDATE_DATA = "Update Data";
	private LinearLayout linearLayout1;
	private LinearLayout linearLayout0;
	private ImageView msgBg;
	private ImageView fuserfaceicon;
	/**
	 * Static so the static setOnlineIcon can reach it; onDestroy clears it only when the view's
	 * context is this screen.
	 */
	private static ImageView onlinestatusImageView;

	private ListView listview;

	/**
	 * Guards registerReceiver and unregisterReceiver so onResume and onPause each act once per
	 * cycle.
	 */
	private boolean receiverRegistered = false;

	/**
	 * Failed composeEmail attempts for the current send; reset to 0 when a send ends.
	 */
	private int msgTryCount;

	/**
	 * Repeats the send attempt every 3000 ms; the tick that ends the send cancels it and sets the
	 * field to null.
	 */
	private Timer timer;

	private ProgressDialog sendEmailDialog = null;

	private Button replyButton;
	private TeltevikEmoticonsOnDemandButton emoticons_button;

	private EditText message;

	/**
	 * Longest reply the TextWatcher lets through, in characters of the edit field.
	 */
	private int maxChar = 2000;

	private LinearLayout mobfoxLayout = null;
	private RelativeLayout relativeLayout1 = null;

	private final Handler mobfoxHandler = new Handler();

	private LinearLayout admobLayout = null;
	/**
	 * Static banner view, destroyed in onDestroy only when its context is this screen.
	 */
	private static AdView adView = null;
	private AdRequest adRequest = null;

	/**
	 * Records the most recently constructed screen; onDestroy clears it.
	 */
	public EmailDetails() {
		instance = this;
	}

	/**
	 * Posting defers setSelection until the list has laid out the rows from the new adapter. With
	 * fewer than two rows nothing moves, and since getCount is capped at 50 the target row is at
	 * most index 49.
	 */
	private void scrollListViewToBottom() { // scroll to the last list item.
		if (listview != null && Init.emailDetailsAdapter != null && Init.emailDetailsAdapter.getCount() > 1) {
			listview.post(new Runnable() {
				@Override
				public void run() {
					listview.setSelection(Init.emailDetailsAdapter.getCount() - 1);
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title feature has to be requested before setContentView and its layout set
		// with setFeatureInt after it, or the title layout is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.list_screen_no_email);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		// The title is fixed at two lines so a long subject after the user name wraps instead of
		// being cut.
		titleTxt = (TextView) findViewById(R.id.title);
		titleTxt.setSingleLine(false);
		titleTxt.setMinLines(2);
		titleTxt.setMaxLines(2);
		titleTxt.setTextSize(16);

		homeBtn = (Button) findViewById(R.id.home);
		// The home button goes through backClose, so typed but unsent text prompts before leaving.
		homeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				backClose();
			}
		});

		TextView menuTxt = (TextView) findViewById(R.id.menuTxt);
		// Both the menu label and the menu button open the options menu on any touch event and
		// return false, so the view's own touch handling still runs.
		menuTxt.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				openOptionsMenu();
				return false;
			}
		});

		final Button menu = (Button) findViewById(R.id.menu);
		menu.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				openOptionsMenu();
				return false;
			}
		});

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // Keep the soft keyboard hidden.

		linearLayout1 = (LinearLayout) findViewById(R.id.linearLayout1);
		reload = (ProgressBar) findViewById(R.id.reload);

		// Shows the loading area, which stopAnimate hides when showEmailDetails finishes; the list
		// itself is built later, from onResume.
		startAnimate(Init.instance);
	}

	/**
	 * Leaves the screen through onBackPressed. With text in the reply field it first asks for
	 * confirmation: YES leaves, NO keeps the screen and the text. Until showEmailDetails has run
	 * the field is null and the prompt is skipped.
	 */
	private void backClose() {
		if (message != null && message.length() > 0) {
			Builder builder = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog).setMessage(getString(R.string.unsent_msg)).setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						onBackPressed(); // close the window.
					}
					catch (Exception exIgnore) {}
				}
			}).setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
			alert.show();

			// On phones the message width is capped at 250 pixels so the dialog text wraps.
			if (!MultiPurposeTab.tabletSize) {
				TextView textView = (TextView) alert.findViewById(android.R.id.message);
				if (textView != null) {
					textView.setMaxWidth(250);
				}
			}

			// getButton needs the dialog to have been built, so the buttons are styled after show.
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
		}
		else {
			try {
				onBackPressed(); // close the window.
			}
			catch (Exception exIgnore) {}
		}
	}

	/**
	 * Both animation helpers post through Init.handler and then runOnUiThread, so the visibility
	 * change runs on the UI thread whichever thread calls them. Nothing happens when onCreate did
	 * not find the loading layout or the progress bar.
	 */
	private void startAnimate(final Context ctx) {
		if(linearLayout1 != null && reload != null) {
			Init.handler.post(new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							linearLayout1.setVisibility(View.VISIBLE);
						}
					});
				}
			});
		}
	}

	private void stopAnimate() {
		if(linearLayout1 != null && reload != null) {
			Init.handler.post(new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							linearLayout1.setVisibility(View.GONE);
							reload.clearAnimation();
						}
					});
				}
			});
		}
	}

	/**
	 * Set by showEmailDetails so onResume builds the screen only once per activity instance.
	 */
	private boolean showEmailDetailsLoaded = false;

	/**
	 * Builds the screen's content: a new adapter, the view references, the ad area, the reply
	 * handler, the header icons and the email rows for the intent's msubjectid. onResume calls it
	 * once, posted to the UI thread, and scrolls to the bottom right after.
	 */
	private void showEmailDetails() {
		showEmailDetailsLoaded = true;

		// The adapter lives in Init. Each screen creates its own, so no earlier screen's
		// contents or fields carry over.
		Init.emailDetailsAdapter = new EmailDetailsAdapter(this);

		setListAdapter(Init.emailDetailsAdapter);
		listview = getListView();
		listview.setOnScrollListener(this);
		// Rows are display only: the list takes neither focus nor clicks.
		listview.setFocusable(false);
		listview.setClickable(false);
		listview.setSmoothScrollbarEnabled(true);
		listview.setFastScrollEnabled(true);
		listview.setScrollingCacheEnabled(false);

		msgBg = (ImageView) findViewById(R.id.msgBg);
		linearLayout0 = (LinearLayout) findViewById(R.id.linearLayout0);
		relativeLayout1 = (RelativeLayout) findViewById(R.id.relativeLayout1);

		// Without ads the ad containers are hidden and the list gets a 10 pixel top margin
		// instead.
		if (Init.noAds) {
			relativeLayout1.setVisibility(android.view.View.GONE);

			mobfoxLayout = (LinearLayout) findViewById(R.id.mobfoxContent);
			mobfoxLayout.setVisibility(android.view.View.GONE);

			admobLayout = (LinearLayout) findViewById(R.id.admobLayout);
			admobLayout.setVisibility(android.view.View.GONE);

			MarginLayoutParams mlp = (MarginLayoutParams) listview.getLayoutParams();
			mlp.setMargins(0, 10, 0, 0); // left, top, right, bottom
		}

		fuserfaceicon = (ImageView) findViewById(R.id.fuserfaceicon);
		onlinestatusImageView = (ImageView) findViewById(R.id.onlinestatus);
		favicon = (ImageView) findViewById(R.id.favicon);
		message = (EditText) findViewById(R.id.message);
		replyButton = (Button) findViewById(R.id.replyButton);
		emoticons_button = (TeltevikEmoticonsOnDemandButton) findViewById(R.id.emoticons_button);

		// The touch listener returns false, so the click listener below still receives the tap.
		replyButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return false;
			}
		});

		// The send runs in stages: the button is disabled and a sending toast is posted, the
		// progress dialog is shown after two posted hops, and one second later the text is encoded
		// and sent. Each hop posts through Init.handler and comes back to the UI thread with
		// runOnUiThread.
		replyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				replyButton.setEnabled(false);
				IMService.emailLastReadTime = java.lang.System.currentTimeMillis();

				Init.handler.post(new Runnable() {
					@Override
					public void run() {
						LayoutInflater inflater = getLayoutInflater();
						View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup) findViewById(R.id.toast_layout_root));

						ImageView image = (ImageView) layout.findViewById(R.id.image);
						image.setImageResource(R.drawable.info);

						TextView toastTxt = (TextView) layout.findViewById(R.id.text);
						toastTxt.setText(getString(R.string.sending_message));

						Toast toast = new Toast(Init.instance);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.setView(layout);
						toast.setDuration(Toast.LENGTH_SHORT);
						toast.show();
					}
				});

				// Built here but shown only by the posted runnable below, after checking that it
				// is not already showing.
				sendEmailDialog = new ProgressDialog(EmailDetails.this, R.style.AppTheme);
				sendEmailDialog.setTitle(getString(R.string.sending_email));
				sendEmailDialog.setMessage(getString(R.string.loading));

				Init.handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							EmailDetails.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (sendEmailDialog != null && !sendEmailDialog.isShowing()) {
										
										Init.handler.post(new Runnable() {
											@Override
											public void run() {
												EmailDetails.this.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														try {
															sendEmailDialog.onStart();
															sendEmailDialog.show();
															scrollListViewToBottom();
														}
														catch (Exception ignored) {}
													}
												});
											}
										});
									}
								}
							});

							// The send step starts 1000 ms after the tap.
							Init.handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									try {
										IMService.emailLastReadTime = java.lang.System.currentTimeMillis();

										String text = "";
										Editable editableText = message.getText();
										if (editableText != null) {
											// Text is encoded by Teltevik before sending; getView
											// decodes it with getOriginalString for display.
											text = Teltevik.encodeMessage(editableText);
										}

										// Sending needs non-empty encoded text and a non-empty
										// musername; otherwise the else branch only re-enables the
										// button and dismisses the dialog.
										if (text != null && text.toString().length() > 0 && musername != null && !musername.equals("")) {
											try {
												replyButton.setEnabled(false);
												// Sends only when msmessageid is set and its integer
												// value differs from IMService.userid: msmessageid
												// "42" with userid 17 sends, while "17" goes to the
												// fail alert 200 ms later. A non-numeric msmessageid
												// throws here and the outer catch drops the send.
												if (msmessageid != null && (msmessageid == null || (msmessageid != null && (IMService.userid != Integer.valueOf(msmessageid))))) {
													final String txt = text;

													// The task runs on its own cached thread pool and
													// blocks in doInBackground until the timer reports
													// an outcome through the latch.
													new AsyncTask<Integer, Void, Boolean>() {
														@Override
														protected Boolean doInBackground(Integer... params) {
															// One-element array so the timer task can hand its
															// outcome back to doInBackground.
															final boolean[] sent = new boolean[1];
															final CountDownLatch done = new CountDownLatch(1);
															timer = new Timer();
															timer.scheduleAtFixedRate(new TimerTask() {
																@Override
																public void run() {
																	// A tick without a network connection does nothing
																	// and is not counted as a try, so the task keeps
																	// waiting until a connected tick ends the send.
																	if (NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE)) {
																		// result starts true, so with title or msubjectid
																		// missing no composeEmail call is made and the send
																		// counts as done.
																		boolean result = true;

																		if (title != null && msubjectid != null) {
																			int subjectId = Init.imService.composeEmail(title, IMService.username, musername, txt.toString(), IMService.userid, msmessageid, msubjectid);

																			if(subjectId != -99) {
																				result = false;
																			}
																		}

																		try {
																			// A composeEmail result other than -99 counts as not
																			// done, and the next 3000 ms tick tries again, up to
																			// three extra tries. A -99 result, a missing title
																			// or msubjectid, or a fourth failed try goes to
																			// refreshEmail and stops the timer. msgTryCount is
																			// reset there, so each send gets its own three tries.
																			if (msgTryCount < 3 && !result) {
																				msgTryCount++;
																			}
																			else {
																				// Example: four failing calls at 0, 3000, 6000 and
																				// 9000 ms raise msgTryCount to 1, 2 and 3, and the
																				// fourth reaches this branch with result false,
																				// which onPostExecute turns into the fail alert.
																				msgTryCount = 0;
																				sent[0] = result;
																				// Releasing the latch lets doInBackground return
																				// sent[0].
																				done.countDown();
																				Init.handler.post(new Runnable() {
																					@Override
																					public void run() {
																						refreshEmail();
																					}
																				});
																				try {
																					// Stops further ticks; the field is then set to null
																					// for the next send.
																					timer.cancel();
																					timer.purge();
																				}
																				catch (Exception e) {
																					return;
																				}
																				finally {
																					timer = null;
																				}
																			}
																		}
																		catch (Exception e) {}
																	}
																}
															}, 0, 3000);

															// Waits until the timer stops, so onPostExecute
															// gets the outcome of the last send attempt.
															try {
																done.await();
															}
															catch (InterruptedException e) {
																return false;
															}
															return sent[0];
														}

														@Override
														protected void onPostExecute(Boolean result) {
															// A failed send shows the fail alert. Otherwise
															// shows the sent notice 800 ms later. Pressing OK
															// refreshes the list and closes this screen.
															if (!result) {
																sendFailAlert();
																return;
															}
															Init.handler.postDelayed(new Runnable() {
																@Override
																public void run() {
																	EmailDetails.this.runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			try {
																				sendEmailDialog.setCancelable(false);
																				sendEmailDialog.dismiss();
																			}
																			catch (Exception ignored) {}
																		}
																	});

																	Builder builder = new AlertDialog.Builder(EmailDetails.this, R.style.Theme_Sherlock_Dialog).setMessage(getString(R.string.email_sent)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
																		public void onClick(DialogInterface dialog, int whichButton) {
																			refreshEmail();

																			finish(); // close the window.
																		}
																	});
																	AlertDialog alert = builder.create();
																	alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
																	alert.show();

																	if (!MultiPurposeTab.tabletSize) {
																		TextView textView = (TextView) alert.findViewById(android.R.id.message);
																		if (textView != null) {
																			textView.setMaxWidth(250);
																		}
																	}

																	Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
																	if (b != null) {
																		b.setTextColor(Color.WHITE);
																		b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
																	}
																}
															}, 800);
														}
													}.executeOnExecutor(Executors.newCachedThreadPool());
												}
												else {
													// Not sending: re-enables the button, dismisses the
													// dialog and shows the fail alert 200 ms later.
													Init.handler.post(new Runnable() {
														@Override
														public void run() {
															replyButton.setEnabled(true);

															if (sendEmailDialog != null) {
																sendEmailDialog.dismiss();
															}

															Init.handler.postDelayed(new Runnable() {
																@Override
																public void run() {
																	sendFailAlert();
																}
															}, 200);
														}
													});
												}
											}
											finally {
												// This finally runs as soon as the task has been
												// started, not when it finishes, so the button is
												// enabled again while the send may still be in
												// progress.
												replyButton.setEnabled(true);
											}
										}
										else {
											replyButton.setEnabled(true);
											
											Thread thread = new Thread() {
												public void run() {
													if (sendEmailDialog != null) {
														sendEmailDialog.dismiss();
													}
												}
											};
											thread.start();
										}
									}
									catch(Exception e) {}
									finally {
										// Runs after every pass of the send step, including after
										// an exception, re-enabling the button and dismissing the
										// progress dialog; a send already handed to its task
										// carries on.
										replyButton.setEnabled(true);
										
										Thread thread = new Thread() {
											public void run() {
												try {
													if (sendEmailDialog != null) {
														sendEmailDialog.dismiss();
													}
												}
												catch (Exception ignored) {}
											}
										};
										thread.start();
									}
								}
							}, 1000);
						}
						catch (Exception e) {}
					}
				});
			}
		});

		// With ads, the message background image fills the whole relative layout and is
		// center-cropped.
		if(!Init.noAds) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			lp.setMargins(0, 0, 0, 0);
			
			msgBg.setLayoutParams(lp);
			msgBg.setScaleType(ScaleType.CENTER_CROP);
		}

		if (message != null) {
			// The watcher checks maxChar on every edit of the reply field.
			message.addTextChangedListener(mTextEditorWatcher);
		}

		if (linearLayout0 != null) {
			linearLayout0.setVisibility(View.VISIBLE);
		}

		// Divider fades from transparent to white and back.
		int colors[] = { 0, 0xFFFFFFFF, 0 };
		listview.setDivider(new GradientDrawable(Orientation.RIGHT_LEFT, colors));

		// All thread data comes from the intent extras; without extras no title, thread rows or
		// header icon are set.
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			msmessageid = extras.getString("msmessageid");

			// The user's own icon: the per-screen cache first, then the shared bitmap cache under
			// the "_128_360" key, rounded to 48 by 48 and cached by user name.
			if (userfaceBitmapHM.get(IMService.username) != null) {
				userfaceBitmap = userfaceBitmapHM.get(IMService.username);
			}
			else {
				if (Init.bitmapCache.isBitmapExist("loadBitmap_userfaceicon_" + IMService.username + "_128_360")) {
					Bitmap b = Init.bitmapCache.getBitmap("loadBitmap_userfaceicon_" + IMService.username + "_128_360", 48, 48);
					if (b != null && !b.isRecycled()) {
						userfaceBitmap = ImageManager.getRoundedCornerBitmap("userfaceicon_" + IMService.username, b, 48, 48, 360, false, false);
						if (userfaceBitmap != null) {
							userfaceBitmapHM.put(IMService.username, userfaceBitmap);
						}
					}
				}
			}

			musername = extras.getString("musername");

			// The call button appears only for another user's thread, on SDK level 4 or newer, and
			// when IMService.isMeditation is false; Build.VERSION.SDK is a string, parsed here.
			if (!musername.equals(IMService.username) && Integer.valueOf(Build.VERSION.SDK) >= 4 && !IMService.isMeditation) {
				Button call = (Button) findViewById(R.id.call);
				call.setVisibility(View.VISIBLE);

				call.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Without a network connection a toast says so; otherwise
						// ValidateCall.check handles the call for musername.
						if (!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE)) {
							LayoutInflater inflater = getLayoutInflater();
							View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup) findViewById(R.id.toast_layout_root));

							ImageView image = (ImageView) layout.findViewById(R.id.image);
							image.setImageResource(R.drawable.info);

							TextView toastTxt = (TextView) layout.findViewById(R.id.text);
							toastTxt.setText(getString(R.string.no_active_network));

							Toast toast = new Toast(Init.instance);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.setView(layout);
							toast.setDuration(Toast.LENGTH_SHORT);
							toast.show();
						}
						else {
							ValidateCall.check(EmailDetails.this, musername, false);
						}
					}
				});
			}

			mphotoapproval = extras.getString("mphotoapproval");

			title = musername + " | " + extras.getString("msubject");
			msubjectid = extras.getString("msubjectid");
			titleTxt.setText(title);

			// The other party's header icon: the per-screen cache first, then the icon held by
			// Init.emailAdapter, which is also kept unrounded as bigFuserfaceBitmap, then a
			// default picked by msex: man for Male, woman for Female, loading for any other value
			// or none.
			if (fuserfaceBitmapHM.get(extras.getString("musername")) != null) {
				fuserfaceBitmap = fuserfaceBitmapHM.get(extras.getString("musername"));
				fuserfaceicon.setBackgroundResource(R.drawable.transparent);
				Init.threadPool.submit(new PhotoToLoad(fuserfaceBitmap, fuserfaceicon));
			}
			else {
				if (Init.emailAdapter.getMUserFaceIcon(extras.getString("musername")) != null) {
					bigFuserfaceBitmap = Init.emailAdapter.getMUserFaceIcon(extras.getString("musername"));
					fuserfaceBitmap = ImageManager.getRoundedCornerBitmap("userfaceicon_" + extras.getString("musername"), bigFuserfaceBitmap, 48, 48, 360, false, false);
					fuserfaceBitmapHM.put(extras.getString("musername"), fuserfaceBitmap);
					
					fuserfaceicon.setBackgroundResource(R.drawable.transparent);
					Init.threadPool.submit(new PhotoToLoad(fuserfaceBitmap, fuserfaceicon));
				}
				else if(extras.getString("msex") != null) {
					if (extras.getString("msex").equals("Male")) {
						Init.threadPool.submit(new PhotoToLoad(ImageManager.getRoundedCornerBitmap("userface_man_small", ((BitmapDrawable) ImageManager.getDrawable("userface_man_small", R.drawable.userface_man_small)).getBitmap(), 48, 48, 360, false, false), fuserfaceicon));
					}
					else if (extras.getString("msex").equals("Female")) {
						Init.threadPool.submit(new PhotoToLoad(ImageManager.getRoundedCornerBitmap("userface_woman_small", ((BitmapDrawable) ImageManager.getDrawable("userface_woman_small", R.drawable.userface_woman_small)).getBitmap(), 48, 48, 360, false, false), fuserfaceicon));
					}
					else {
						Init.threadPool.submit(new PhotoToLoad(ImageManager.getRoundedCornerBitmap("userface_loading_small", ((BitmapDrawable) ImageManager.getDrawable("userface_loading_small", R.drawable.userface_loading_small)).getBitmap(), 48, 48, 360, false, false), fuserfaceicon));
					}
				}
				else {
					Init.threadPool.submit(new PhotoToLoad(ImageManager.getRoundedCornerBitmap("userface_loading_small", ((BitmapDrawable) ImageManager.getDrawable("userface_loading_small", R.drawable.userface_loading_small)).getBitmap(), 48, 48, 360, false, false), fuserfaceicon));
				}
			}

			// A touch opens the enlarged icon: a progress dialog shows, then onPostExecute starts
			// Userface with bigFuserfaceBitmap, or shows the failure toast when none is held. The
			// icon stays unclickable until that dialog is dismissed, and returning false leaves
			// the touch to the view.
			fuserfaceicon.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					fuserfaceicon.setClickable(false);

					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup) findViewById(R.id.toast_layout_root));

					ImageView image = (ImageView) layout.findViewById(R.id.image);
					image.setImageResource(R.drawable.info);

					TextView toastTxt = (TextView) layout.findViewById(R.id.text);
					toastTxt.setText(getString(R.string.show_big_userface_failed));

					final Toast toast = new Toast(Init.instance);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setView(layout);
					toast.setDuration(Toast.LENGTH_SHORT);

					if (toast != null) {
						toast.cancel();
					}

					showBigUserfaceDialog = new ProgressDialog(EmailDetails.this, R.style.AppTheme);
					showBigUserfaceDialog.setTitle("Member Userface");
					showBigUserfaceDialog.setMessage(getString(R.string.loading));
					showBigUserfaceDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								showBigUserfaceDialog.dismiss();
							}
							catch (Exception ignored) {}
						}
					});

					Init.handler.post(new Runnable() {
						@Override
						public void run() {
							EmailDetails.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (showBigUserfaceDialog != null && !showBigUserfaceDialog.isShowing()) {
										Init.handler.post(new Runnable() {
											@Override
											public void run() {
												EmailDetails.this.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														try {
															showBigUserfaceDialog.onStart();
															showBigUserfaceDialog.show();
														}
														catch (Exception ignored) {}
													}
												});
											}
										});
									}
								}
							});

							Init.threadPool.submit(new Runnable() {
								@Override
								public void run() {
									// doInBackground does no work; the task only moves the
									// Userface start into onPostExecute on the UI thread.
									new AsyncTask<Integer, Void, Boolean>() {
										@Override
										protected Boolean doInBackground(Integer... params) {
											return true;
										}

										@Override
										protected void onPostExecute(Boolean result) {
											try {
												Intent i = new Intent(EmailDetails.this, Userface.class);

												if (bigFuserfaceBitmap != null) {
													Log.d(TAG, "Messaging | showing big userface image...");

													i.putExtra("bigimagebitmap", bigFuserfaceBitmap);
													i.putExtra("messagingtitle", title);
													startActivity(i);
												}
												else if (toast != null) {
													toast.show();
												}
											}
											finally {
												// Re-enables the icon and dismisses the dialog
												// whether or not Userface was started.
												Init.handler.post(new Runnable() {
													@Override
													public void run() {
														try {
															fuserfaceicon.setClickable(true);
															showBigUserfaceDialog.dismiss();
														}
														catch (Exception ignored) {}
													}
												});
											}
										}
									}.executeOnExecutor(Executors.newCachedThreadPool());
								}
							});
						}
					});
					return false;
				}
			});

			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup) findViewById(R.id.toast_layout_root));

			ImageView image = (ImageView) layout.findViewById(R.id.image);
			image.setImageResource(R.drawable.info);

			TextView toastTxt = (TextView) layout.findViewById(R.id.text);
			toastTxt.setText(getString(R.string.show_big_userface_failed));

			final Toast toast = new Toast(Init.instance);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setView(layout);
			toast.setDuration(Toast.LENGTH_SHORT);

			// A favorite user gets the star icon; otherwise favicon keeps its layout image.
			if (FavoritesController.isFavorites(extras.getString("musername"))) {
				favicon.setImageResource(R.drawable.star_small);
			}

			// The adapter's list setter ignores a null or empty list, so this screen's new adapter
			// then stays empty.
			Init.emailDetailsAdapter.setEmailDetails(EmailController.getEmailInfo(extras.getString("msubjectid")));

			extras.clear();
		}

		// Ads load only when Init.noAds is false, after the rest of the screen is set up.
		if (!Init.noAds) {
			startMobfox();
		}

		// Runs after musername is set from the extras, because setOnlineIcon looks up the status
		// by that name.
		setOnlineIcon();
		
		stopAnimate();
	}

	/**
	 * Picks the status icon for musername from the numeric muserstatus of its EmailInfo. Codes 0
	 * map to online, 1 and 4 to busy, 2, 3 and 5 to away, 6 and 7 to offline, except that the
	 * admin user sees 6 as invisible. A missing EmailInfo, a non-numeric status or a code outside
	 * 0 to 7 keeps the offline icon.
	 */
	private static void setOnlineIcon() {
		if (onlinestatusImageView != null) {
			int mOnlineIconId = Init.offlinesmallDrawableId;
			EmailInfo ei = EmailController.getEmailInfoByUsername(musername);
			if (ei != null) {
				if (ei.muserstatus != null && Init.isInteger.matcher(ei.muserstatus).matches()) {
					if (IMService.username.equals("admin")) {
						if (Integer.valueOf(ei.muserstatus) == 6) {
							mOnlineIconId = Init.invisiblesmallDrawableId;
						}
						else {
							switch (Integer.valueOf(ei.muserstatus)) {
							case 0:
								mOnlineIconId = Init.onlinesmallDrawbleId;
								break;
							case 1:
								mOnlineIconId = Init.busysmallDrawableId;
								break;
							case 2:
								mOnlineIconId = Init.awaysmallDrawableId;
								break;
							case 3:
								mOnlineIconId = Init.awaysmallDrawableId;
								break;
							case 4:
								mOnlineIconId = Init.busysmallDrawableId;
								break;
							case 5:
								mOnlineIconId = Init.awaysmallDrawableId;
								break;
							case 6:
								mOnlineIconId = Init.offlinesmallDrawableId;
								break;
							case 7:
								mOnlineIconId = Init.offlinesmallDrawableId;
								break;
							}
						}
					}
					else {
						switch (Integer.valueOf(ei.muserstatus)) {
						case 0:
							mOnlineIconId = Init.onlinesmallDrawbleId;
							break;
						case 1:
							mOnlineIconId = Init.busysmallDrawableId;
							break;
						case 2:
							mOnlineIconId = Init.awaysmallDrawableId;
							break;
						case 3:
							mOnlineIconId = Init.awaysmallDrawableId;
							break;
						case 4:
							mOnlineIconId = Init.busysmallDrawableId;
							break;
						case 5:
							mOnlineIconId = Init.awaysmallDrawableId;
							break;
						case 6:
							mOnlineIconId = Init.offlinesmallDrawableId;
							break;
						case 7:
							mOnlineIconId = Init.offlinesmallDrawableId;
							break;
						}
					}
				}
			}
			onlinestatusImageView.setImageResource(mOnlineIconId);
		}
	}

	/**
	 * Shows the cannot-be-sent alert with a single OK button that only closes it, styled like the
	 * other dialogs on this screen.
	 */
	private void sendFailAlert() {
		Builder builder = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog).setMessage(getString(R.string.email_cannot_be_sent)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		});
		AlertDialog alert = builder.create();
		alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		alert.show();

		if (!MultiPurposeTab.tabletSize) {
			TextView textView = (TextView) alert.findViewById(android.R.id.message);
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
	}

	/**
	 * Clears the cached email info, stamps the read time and asks IMService for the user's email
	 * list on a new thread; this method does not wait for the result.
	 */
	private void refreshEmail() {
		IMService.emailLastReadTime = java.lang.System.currentTimeMillis();

		EmailController.setEmailsInfo(null);

		Thread thread = new Thread() {
			public void run() {
				Init.imService.getEmailList(IMService.username, false);
			}
		};
		thread.start();
	}

	/**
	 * Sets up the AdMob banner on the UI thread. The ad containers start hidden and onAdLoaded
	 * shows them, so a failed load leaves no empty ad area; the other listener callbacks only log.
	 */
	private void startMobfox() {
		Init.handler.post(new Runnable() {
			@Override
			public void run() {
				EmailDetails.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mobfoxLayout = (LinearLayout) findViewById(R.id.mobfoxContent);
						relativeLayout1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
						relativeLayout1.setVisibility(android.view.View.GONE);

						admobLayout = (LinearLayout) findViewById(R.id.admobLayout);
						admobLayout.setVisibility(android.view.View.GONE);
						adView = (AdView) findViewById(R.id.adView);

						adView.setAdListener(new AdListener() {
							@Override
							public void onAdClosed() {
								Log.d(TAG, "onAdClosed");
							}

							@Override
							public void onAdFailedToLoad(int error) {
								String message = "onAdFailedToLoad: " + AdmobUtil.getErrorReason(error);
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
								admobLayout.setVisibility(android.view.View.VISIBLE);
								relativeLayout1.setVisibility(android.view.View.VISIBLE);
							}
						});

						AdRequest.Builder builder = new AdRequest.Builder();
						adRequest = builder.build();
						adView.loadAd(adRequest);
					}
				});
			}
		});
	}

	/**
	 * Replaces the adapter's rows with the given array. null is ignored, while an empty array
	 * clears the rows, unlike the list setter, which ignores an empty list.
	 */
	public void updateData(final EmailInfo[] emails) {
		if (emails != null) {
			Init.emailDetailsAdapter.setEmailDetails(emails);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Callback used to populate the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

		menu.add(0, SEND_PHOTO_WINDOW_ID, 0, R.string.share_photo).setIcon(R.drawable.ic_menu_gallery);
		menu.add(0, EMOJI, 1, R.string.emoji).setIcon(R.drawable.emoji);
		menu.add(0, CLOSE_WINDOW_ID, 2, R.string.close).setIcon(R.drawable.ic_menu_lock_power_off);

		return result;
	}

	private boolean emojiShowOnce = false;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The emoji item, at index 1 by its order, is visible only while emojiShowOnce is true;
		// returning true lets the menu show.
		if(emojiShowOnce) {
			menu.getItem(1).setVisible(true);
		}
		else {
			menu.getItem(1).setVisible(false);
		}
		return true;
	}

	/**
	 * Callback used when a menu item is selected.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case SEND_PHOTO_WINDOW_ID:
			// Photo sharing opens only once musername is known, passing it as fusername.
			if (musername != null) {
				Intent i = new Intent(this, PhotoSharing.class);
				i.putExtra("fusername", musername);
				startActivity(i);
			}
			break;
		case EMOJI:
			// The emoji item clicks the emoticons button 500 ms later.
			Init.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					emoticons_button.performClick();
				}
			}, 500);
			break;
		case CLOSE_WINDOW_ID:
			backClose();
			break;
		default:
			handled = super.onMenuItemSelected(featureId, item);
			break;
		}
		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Static references are cleared only when they still belong to this screen, so a newer
		// screen's instance, status icon and ad view are left alone.
		if (instance == this) {
			instance = null;
		}
		if (onlinestatusImageView != null && onlinestatusImageView.getContext() == this) {
			onlinestatusImageView = null;
		}
		if (adView != null && adView.getContext() == this) {
			adView.destroy();
			adView = null;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

	@Override
	protected void onResume() {
		super.onResume();

		// After 100 ms, on the UI thread: clears Init.onPaused, registers MessageReceiver for
		// UPDATE_DATA once, and on the first resume builds the screen and scrolls to the last row.
		Init.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Init.threadPool.submit(new Runnable() {
					@Override
					public void run() {
						new AsyncTask<Integer, Void, Boolean>() {
							@Override
							protected Boolean doInBackground(Integer... params) {
								EmailDetails.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Init.onPaused = false;

										if (!receiverRegistered && messageReceiver != null) {
											receiverRegistered = true;
											IntentFilter i = new IntentFilter();
											i.addAction(EmailDetails.UPDATE_DATA);
											try {
												registerReceiver(messageReceiver, i);
											}
											catch (Exception e) {}
										}

										if (!showEmailDetailsLoaded) {
											Init.handler.post(new Runnable() {
												@Override
												public void run() {
													EmailDetails.this.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															showEmailDetails();
															scrollListViewToBottom();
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
							protected void onPostExecute(Boolean result) {}
						}.executeOnExecutor(Executors.newCachedThreadPool());
					}
				});
			}
		}, 100);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// After 100 ms, unregisters MessageReceiver if registered; receiverRegistered is reset
		// even when unregisterReceiver throws, so the next onResume registers again.
		Init.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Init.threadPool.submit(new Runnable() {
					@Override
					public void run() {
						new AsyncTask<Integer, Void, Boolean>() {
							@Override
							protected Boolean doInBackground(Integer... params) {
								if (messageReceiver != null && receiverRegistered) {
									try {
										unregisterReceiver(messageReceiver);
									}
									catch (Exception e) {}
									finally {
										receiverRegistered = false;
									}
								}

								return true;
							}

							@Override
							protected void onPostExecute(Boolean result) {}
						}.executeOnExecutor(Executors.newCachedThreadPool());
					}
				});
			}
		}, 100);
	}

	/**
	 * Created with the activity; onResume registers it and onPause unregisters it.
	 */
	public MessageReceiver messageReceiver = new MessageReceiver();

	/**
	 * Rebuilds the rows when an UPDATE_DATA broadcast with extras arrives: it reads the thread
	 * named by the msubjectid extra from EmailController, merges each email into the keyed maps,
	 * and hands the merged array to updateData. The work is posted twice to get back to the UI
	 * thread.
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
							EmailDetails.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Log.d(TAG, "Email | onReceive...");

									final Bundle extra = intent.getExtras();
									if (extra != null) {
										final String action = intent.getAction();
										if (action != null && action.equals(EmailDetails.UPDATE_DATA)) {
											Init.handler.post(new Runnable() {
												@Override
												public void run() {
													EmailDetails.this.runOnUiThread(new Runnable() {
														int currSubjectId = 0;

														@Override
														public void run() {
															ArrayList<EmailInfo> emails = EmailController.getEmailInfo(extra.getString("msubjectid"));
															if (emails != null && emails.size() > 0) {

																for (EmailInfo e : emails) {
																	if (e != null && e.msubjectid != null) {
																		int subjectid = Integer.valueOf(e.msubjectid);
																		// Every email of the thread shares the subject id, so each is
																		// kept under its place in the thread.
																		int place = emails.indexOf(e);
																		Timestamp currTimestamp = null;

																		// A missing or unparsable timestamp counts as the
																		// current time.
																		try {
																			if (e.mtimestamp != null) {
																				Date date = Init.sdf.parse(e.mtimestamp);
																				currTimestamp = new Timestamp(date.getTime());
																			}
																			else {
																				currTimestamp = new Timestamp(new Date().getTime());
																			}
																		}
																		catch (Exception pe) {
																			currTimestamp = new Timestamp(new Date().getTime());
																			pe.printStackTrace();
																		}

																		if (currTimestamp != null) {
																			// Keeps one email per place. An incoming email
																			// replaces the stored one when its place is new or
																			// its timestamp is later. currSubjectId starts at 0
																			// for each delivery, so the first valid email in a
																			// delivery always replaces. Example: with 10:00
																			// stored, an incoming 10:05 replaces it; an incoming
																			// 09:55 does not, unless it comes first.
																			if (currSubjectId == 0 || !lastTimestampHM.containsKey(place) || (lastTimestampHM.containsKey(place) && lastTimestampHM.get(place).before(currTimestamp))) {
																				currSubjectId = subjectid;
																				lastTimestampHM.put(place, currTimestamp);

																				emailDetailsInfoHM.put(place, e);
																			}
																		}
																	}
																}

																// The array holds every place kept so far, including
																// places stored by earlier deliveries, in the map's
																// iteration order, which need not follow place.
																final EmailInfo[] newEmailDetails = new EmailInfo[emailDetailsInfoHM.keySet().size()];
																int x = 0;
																Iterator<Integer> i = emailDetailsInfoHM.keySet().iterator();
																while (i.hasNext()) {
																	newEmailDetails[x] = emailDetailsInfoHM.get(i.next());
																	x++;
																}

																updateData(newEmailDetails);
															}
														}
													});
												}
											});
										}
									}
								}
							});

							return true;
						}

						@Override
						protected void onPostExecute(Boolean result) {}
					}.executeOnExecutor(Executors.newCachedThreadPool());
				}
			});
		}
	}

	/**
	 * Back is consumed on both press and release, and backClose runs on the press only, so one tap
	 * gives one prompt; other keys go to the default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;

		int keyCode = event.getKeyCode();

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				backClose();
			}
			handled = true;
			break;
		}

		return handled ? true : super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Loads a header background image for musername: the center image first, then the left, then
	 * the right, each from a path chosen by mphotoapproval. The view is held weakly through the
	 * activity field imageViewReference, which each new task overwrites.
	 */
	class BitmapWorkerTask extends AsyncTask<String, ImageView, Bitmap> {
		Bitmap bitmapTemp = null, bitmapTemp1 = null;

		public BitmapWorkerTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... args) {
			Bitmap bitmap = null;

			if (musername != null && !musername.equals("")) {
				String centerImg = "/header_center_approved.jpg";
				String leftImg = "/header_left_approved.jpg";
				String rightImg = "/header_right_approved.jpg";

				int divide = 2;
				String userPath = "/users/headerimg";
				// Approved photos come from the photos path with plain file names; any other value
				// uses the header image path and its approved file names.
				if (mphotoapproval != null && mphotoapproval.equals("approved")) {
					centerImg = "/center.jpg";
					leftImg = "/left.jpg";
					rightImg = "/right.jpg";

					userPath = "/users/photos";
				}

				Display display = getWindowManager().getDefaultDisplay();
				// Scales the screen size by density, rounds, then halves: a 720 by 1280 display at
				// density 2.0 gives (int) 1440.5 / 2 = 720 and (int) 2560.5 / 2 = 1280.
				int w = (int) (display.getWidth() * Init.instance.getResources().getDisplayMetrics().density + 0.5) / divide;
				int h = (int) (display.getHeight() * Init.instance.getResources().getDisplayMetrics().density + 0.5) / divide;

				final String url = "http://www.photo-host.example/uploader/image.php?width=" + w + "&height=" + h + "&image=" + userPath + "/" + musername;
				// The URL carries the halved sizes, while loadBitmap gets the raw display size.
				bitmapTemp = ImageManager.loadBitmap("muserfaceicon_background_" + musername, url + centerImg, display.getWidth(), display.getHeight(), 0, true, true, false, false);

				if (bitmapTemp != null) {
					bitmap = Bitmap.createScaledBitmap(bitmapTemp, bitmapTemp.getWidth(), bitmapTemp.getHeight(), true);
					bm = bitmap;
				}
				else {
					bitmapTemp1 = ImageManager.loadBitmap("muserfaceicon_background_" + musername, url + leftImg, display.getWidth(), display.getHeight(), 0, true, true, false, false);

					if (bitmapTemp1 != null) {
						bitmap = Bitmap.createScaledBitmap(bitmapTemp1, bitmapTemp1.getWidth(), bitmapTemp1.getHeight(), true);
						bm = bitmap;
					}
					else {
						bitmapTemp1 = ImageManager.loadBitmap("muserfaceicon_background_" + musername, url + rightImg, display.getWidth(), display.getHeight(), 0, true, true, false, false);

						if (bitmapTemp1 != null) {
							bitmap = Bitmap.createScaledBitmap(bitmapTemp1, bitmapTemp1.getWidth(), bitmapTemp1.getHeight(), true);
							bm = bitmap;
						}
					}
				}
				// bm keeps the last loaded bitmap, so when all three loads fail the task returns
				// the image from an earlier run, or null if there was none.
				bitmap = bm;
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Only a non-null bitmap and a still-live view are applied; the adapter is then
			// redrawn.
			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setScaleType(ScaleType.CENTER_CROP);
					Init.threadPool.submit(new PhotoToLoad(bitmap, imageView));
					Init.emailDetailsAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	private Bitmap muserfaceIcon = null;
	private WeakReference<ImageView> imageViewReference;
	private Bitmap bm;
	private Button homeBtn;
	private TextView titleTxt;

	/**
	 * Adapter for the email rows. Each screen creates its own instance and keeps it in Init.
	 */
	public class EmailDetailsAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		private EmailInfo[] emails = null;

		/**
		 * Row cap: getCount reports at most 50 rows even when emails holds more.
		 */
		private int count = 50;

		public EmailDetailsAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Row icons live in the activity's mMUserfaceIconHM, keyed by sender name.
		 */
		public Bitmap getMUserFaceIcon(String username) {
			return mMUserfaceIconHM.get(username);
		}

		public void updateMUserFaceIcon(String username, Bitmap mUserfaceIcon) {
			mMUserfaceIconHM.put(username, mUserfaceIcon);
		}

		/**
		 * Takes the array as given, null and empty included, and redraws.
		 */
		public void setEmailDetails(EmailInfo[] emails) {
			this.emails = emails;
			notifyDataSetChanged();
		}

		/**
		 * Copies the list into an array; a null or empty list leaves the current rows untouched.
		 */
		public void setEmailDetails(ArrayList<EmailInfo> emails) {
			if (emails != null && emails.size() > 0) {
				EmailInfo[] emailInfo = new EmailInfo[emails.size()];
				int i = 0;
				for (EmailInfo e : emails) {
					emailInfo[i] = e;
					i++;
				}
				this.emails = emailInfo;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			// Example: 80 emails give 50 rows, 12 give 12, and no array gives 0.
			return emails != null ? (count <= emails.length ? count : emails.length) : 0;
		}

		public int getEmailSize() {
			return emails != null ? emails.length : 0;
		}

		@Override
		public EmailInfo getItem(int position) {
			// Positions past the array give null.
			return emails != null && position < emails.length ? emails[position] : null;
		}

		/**
		 * Returns the first email whose musername matches, or null.
		 */
		public EmailInfo getItem(String username) {
			if (emails != null && username != null) {
				for (EmailInfo e : emails) {
					if (e != null && e.musername != null && username.equals(e.musername)) {
						return e;
					}
				}
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				if (mInflater != null) {
					convertView = mInflater.inflate(R.layout.email_details, null);
				}
				holder = new ViewHolder();

				if (convertView != null) {
					holder.userface = (ImageView) convertView.findViewById(R.id.userface);

					holder.linearLayout2 = (LinearLayout) convertView.findViewById(R.id.linearLayout2);

					holder.relativeLayout0 = (RelativeLayout) convertView.findViewById(R.id.relativeLayout0);
					holder.relativeLayout1 = (RelativeLayout) convertView.findViewById(R.id.relativeLayout1);
					holder.relativeLayout2 = (RelativeLayout) convertView.findViewById(R.id.relativeLayout2);

					holder.date = (TextView) convertView.findViewById(R.id.date);
					holder.message = (TextView) convertView.findViewById(R.id.message);

					convertView.setTag(holder);
				}
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (emails != null && position < emails.length && emails[position] != null) {
				// muserfaceIcon is an activity field shared by every row, so it is reset before
				// each row is filled.
				muserfaceIcon = null;

				// Own rows reuse userfaceBitmap, or round Init.usrCurrImageBitmap once and keep it
				// in both userfaceBitmap and the per-sender cache.
				if (emails[position].msender.equals(IMService.username)) {
					if (userfaceBitmap == null) {
						if(Init.usrCurrImageBitmap != null) {
							muserfaceIcon = ImageManager.getRoundedCornerBitmap("muserfaceicon_" + emails[position].msender, Init.usrCurrImageBitmap, 48, 48, 360, true, true);
							if (muserfaceIcon != null) {
								userfaceBitmap = muserfaceIcon;
								updateMUserFaceIcon(emails[position].msender, muserfaceIcon);
							}
						}
					}
					else {
						muserfaceIcon = userfaceBitmap;
					}
				}
				else {
					if (getMUserFaceIcon(emails[position].msender) != null) {
						muserfaceIcon = getMUserFaceIcon(emails[position].msender);
					}
					else {
						Bitmap bitmap = Init.emailAdapter.getMUserFaceIcon(emails[position].msender);
						if (bitmap != null) {
							muserfaceIcon = ImageManager.getRoundedCornerBitmap("userfaceicon_" + emails[position].msender, bitmap, 48, 48, 360, true, true);
							if (muserfaceIcon != null) {
								updateMUserFaceIcon(emails[position].msender, muserfaceIcon);
							}
						}
					}
				}

				if(muserfaceIcon == null) {
					if (emails[position].msex != null) {
						if (emails[position].msex.equals("Male")) {
							muserfaceIcon = ImageManager.getRoundedCornerBitmap("userface_man_small", ((BitmapDrawable) ImageManager.getDrawable("userface_man_small", R.drawable.userface_man_small)).getBitmap(), 48, 48, 360, false, false);
						}
						else if (emails[position].msex.equals("Female")) {
							muserfaceIcon = ImageManager.getRoundedCornerBitmap("userface_woman_small", ((BitmapDrawable) ImageManager.getDrawable("userface_woman_small", R.drawable.userface_woman_small)).getBitmap(), 48, 48, 360, false, false);
						}
						else {
							muserfaceIcon = ImageManager.getRoundedCornerBitmap("userface_loading_small", ((BitmapDrawable) ImageManager.getDrawable("userface_loading_small", R.drawable.userface_loading_small)).getBitmap(), 48, 48, 360, false, false);
						}
					}
					else {
						muserfaceIcon = ImageManager.getRoundedCornerBitmap("userface_loading_small", ((BitmapDrawable) ImageManager.getDrawable("userface_loading_small", R.drawable.userface_loading_small)).getBitmap(), 48, 48, 360, false, false);
					}
				}

				if (holder.userface != null) {
					if (emails[position].msender.equals(IMService.username)) {
						holder.relativeLayout0.setGravity(Gravity.RIGHT);
					}
					else {
						holder.relativeLayout0.setGravity(Gravity.LEFT);
					}

					Init.threadPool.submit(new PhotoToLoad(muserfaceIcon, holder.userface));
				}

				if (holder.date != null) {
					try {
						Date d;
						// A missing timestamp or a parse failure leaves the date view showing
						// whatever the recycled row last set.
						if(emails[position].mtimestamp != null) {
							d = Init.sdf.parse(emails[position].mtimestamp);
							holder.date.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
							holder.date.setBackgroundColor(0x00000000);
							holder.date.setText(Init.formatter.format(d)); // show Datetime.
						}
					}
					catch (Exception ignore) {}
				}

				if (holder.message != null) {
					if (emails[position].msender.equals(IMService.username)) {
						holder.relativeLayout2.setGravity(Gravity.RIGHT);
						holder.linearLayout2.setBackgroundResource(R.drawable.chat_green_back_img);
						holder.relativeLayout1.setGravity(Gravity.RIGHT);
					}
					else {
						holder.relativeLayout2.setGravity(Gravity.LEFT);
						holder.linearLayout2.setBackgroundResource(R.drawable.chat_gray_back_img);
						holder.relativeLayout1.setGravity(Gravity.LEFT);
					}

					holder.message.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
					holder.message.setText(Teltevik.getOriginalString(Init.instance, new SpannableString(emails[position].mmsg)));
				}
			}
			return convertView;
		}
	}

	/**
	 * Holds one row's child views in the row's tag so getView looks them up only when the row is
	 * inflated.
	 */
	static class ViewHolder {
		ImageView userface;

		LinearLayout linearLayout2;

		RelativeLayout relativeLayout0;
		RelativeLayout relativeLayout1;
		RelativeLayout relativeLayout2;

		TextView date;
		TextView message;
	}

	/**
	 * Intent extras copied by showEmailDetails; mphotoapproval chooses the header image paths in
	 * BitmapWorkerTask.
	 */
	private String mphotoapproval;
	/**
	 * Unrounded icon of the other party from Init.emailAdapter, passed to Userface for the
	 * enlarged view.
	 */
	private Bitmap bigFuserfaceBitmap = null;
	private ProgressDialog showBigUserfaceDialog = null;

	/**
	 * Ids from the intent: msmessageid gates the send, and both are passed to composeEmail.
	 */
	private String msmessageid, msubjectid = null;
	/**
	 * Static so setOnlineIcon can read it; keeps the last screen's value until showEmailDetails
	 * sets it again.
	 */
	private static String musername;

	/**
	 * Reverts any edit that makes the text longer than maxChar and shows a notice.
	 */
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			currentTxt = s.toString();
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.length() > maxChar) {
				// The listener is removed while the text is restored so setText does not re-enter
				// this watcher. Example: 1998 characters plus a 5-character paste gives 2003, so
				// the field goes back to the 1998 characters with the cursor at the paste point.
				message.removeTextChangedListener(this);
				message.setText(currentTxt);
				message.setSelection(start);
				message.addTextChangedListener(this);

				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup) findViewById(R.id.toast_layout_root));

				ImageView image = (ImageView) layout.findViewById(R.id.image);
				image.setImageResource(R.drawable.info);

				TextView toastTxt = (TextView) layout.findViewById(R.id.text);
				toastTxt.setText(getString(R.string.email_count_reach_limit));

				Toast toast = new Toast(Init.instance);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setView(layout);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.show();
			}
		}

		public void afterTextChanged(Editable s) {}
	};
}
