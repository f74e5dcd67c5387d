/*
 * Shows one user's photos full screen in a WebView and offers actions on that user: friend
 * request, favorite, like, email, profile, call, and deleting one's own photo. Paging runs through
 * three header slots, "left", "center" and "right", and then through gallery files listed by the
 * server. The fields headerimg, currPhotoId, page and total are shared by the back and next
 * handlers, downloadHeaderImg, showButton and ShowWebviewTask, and must move together. onResume
 * reads the launch extras once, registers MessageReceiver and schedules downloadHeaderImg(null).
 * ShowWebviewTask fetches the image bytes, embeds them as base64 in generated HTML and loads that
 * page. When the page finishes, a SHOW_PROFILE broadcast comes back through the receiver to
 * showProfile, which clears the loading overlay.
 */
package com.talrivan.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltevik.Teltevik;
import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.controller.FavoritesController;
import com.talrivan.controller.FriendController;
import com.talrivan.model.FriendInfo;
import com.talrivan.model.ProfileController;
import com.talrivan.service.IMService;
import com.talrivan.util.AdmobUtil;
import com.talrivan.util.Base64;
import com.talrivan.util.ImageManager;
import com.talrivan.util.NetworkUtil;
import com.talrivan.util.PhotoToLoad;
import com.talrivan.util.TaskUtil;
import com.talrivan.util.ValidateCall;
import com.talrivan.util.ViewUtil;
import com.talrivan.view.CustomWebView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@SuppressLint("SetJavaScriptEnabled")
@TargetApi(14)
public class Photo extends Activity {
	/**
	 * Dialog id handed to showDialog when the background email send ends in failure;
	 * onCreateDialog builds and shows the matching alert itself.
	 */
	private static final int EMAIL_FAILED = 0;
	/**
	 * Option menu item ids. onCreateOptionsMenu adds them and onMenuItemSelected switches on them.
	 */
	private static final int DEL_ID = 3;
	private static final int ADD_TO_CONTACT_ID = 1;
	/**
	 * Not a menu item but a dialog id, passed to showDialog whenever an action finds no active
	 * network connection.
	 */
	private static final int ADD_CONTACT_NOT_CONNECTED_TO_NETWORK = 0;
	private static final int ADD_TO_FAV_ID = 2;
	private static final int SEND_EMAIL = 4;
	private static final int OPEN_PROFILE = 5;
	private static final int CLOSE_ID = 6;

	private static final String TAG = "Photo";

	/**
	 * Action string used both to broadcast and to filter the receiver registered in onResume. It
	 * is sent when a page finishes loading and after a favorite is added, and the receiver answers
	 * it by calling showProfile.
	 */
	private static final String SHOW_PROFILE = "Show Profile";

	private Photo instance; 

	/**
	 * Set true in onResume just before the one-time setup runs, so reading extras, wiring buttons
	 * and registering the receiver happen once per instance. onDestroy clears it when it
	 * unregisters the receiver.
	 */
	private boolean receiverRegistered = false;

	/**
	 * Set by showProfile. Once it is true, later onResume calls no longer schedule the initial
	 * downloadHeaderImg(null) load.
	 */
	private boolean showProfileLoaded = false;

	private boolean isHidingButton = false;

	/**
	 * total is the figure after the slash in the page label: header images counted by
	 * getNoOfPhotos plus gallery photos from getPhotos. currPhotoId indexes photos and can briefly
	 * be -1 after stepping back from the first gallery photo. page is the 1-based figure before
	 * the slash.
	 */
	private int total = 0;
	private int currPhotoId = 0;
	private int page = 0;

	/**
	 * Name of the image on screen. It is either one of the header slots "left", "center" and
	 * "right", or a gallery name without its .jpg suffix. It chooses the download file and the
	 * paging branch in showButton and ShowWebviewTask.
	 */
	private String headerimg;

	/**
	 * Cleared when the launching screen passed activity "Profile". While it stays true, Back and
	 * Close also fire Init.multiPurposeTabPendingIntent when Init.showFriendListLoaded is set.
	 */
	private boolean redirect = true;

	private String username;

	private boolean isFavorites = false;

	/**
	 * Profile fields copied from the launch extras in onResume and passed on unchanged by
	 * openProfile. mphotoapproval also decides whether the gallery list is loaded and whether a
	 * pending header image is probed first.
	 */
	private String msex,monlinestatus,mheadline,maboutuser,mage,mstate,mcity,mcountry,muserstatus,mphotoapproval,mfromage,mtoage,
	mrelationship,mbodytype,methnic,mreligious,mheight,msmoke,mdrink,mexercise,mdiet,mintent,meducation,moccupation,msign,mbodyarts,
	mhavekids,mwantkids,minterest,mlanguages;

	private boolean allowshare;

	/**
	 * Gallery names with ".jpg" removed, as parsed by getPhotos. The list is filled on a pool
	 * thread in downloadHeaderImg and rebuilt after a delete.
	 */
	private List<String> photos;
	
	/**
	 * Half the screen size in pixels, recomputed on each downloadHeaderImg call. The values serve
	 * as the WebView's minimum size and as the table size in the generated HTML.
	 */
	private int maxWidth = 0;
	private int maxHeight = 0;
	
	private final Handler mobfoxHandler = new Handler();
	private LinearLayout mobfoxLayout;
	
	private LinearLayout admobLayout;
	
	private FrameLayout frameLayout;
	
	private AdRequest adRequest;
	private AdView adView;
	
	private ProgressWheel loadingImage;

	private TextView pageNo;

	private RelativeLayout relativeLayout0;
	private RelativeLayout relativeLayout1;
	private RelativeLayout relativeLayout2;
	private RelativeLayout relativeLayout3;
	private ImageView likeBtn;
	private ImageView favBtn;
	private ImageView addFrnBtn;

	private ImageView profileBtn;
	
	/**
	 * Broadcast sent from onPageFinished. The empty-key extra makes getExtras non-null, which
	 * MessageReceiver checks before acting.
	 */
	private Intent showProfileIntent;

	/**
	 * Base folder URL for the viewed user's photos, set in downloadHeaderImg. ShowWebviewTask
	 * appends "/" + headerimg + ".jpg" to it and fetches nothing while it is null or empty.
	 */
	private String url;

	private static ProgressDialog sendEmailDialog = null;

	private CustomWebView webview;
	private Bundle extras;
	private ImageView backButton;
	private ImageView nextButton;
	/**
	 * Created in the constructor and registered for SHOW_PROFILE by the first onResume.
	 */
	public MessageReceiver messageReceiver;

	/**
	 * Timer that repeats the email send. A new one is made for each send and it is nulled when the
	 * final attempt finishes. msgTryCount counts the failed attempts the timer has absorbed.
	 */
	private Timer timer;
	private int msgTryCount;

	/**
	 * Shared toast and its text view, rebuilt by addToContact, addToFav and delPhoto. The text is
	 * filled in later, once the server outcome is known.
	 */
	private Toast toast = null;
	private TextView toastTxt;

	private ProgressDialog loadingDialog;

	/**
	 * Set by the like button when the favorite request, or the isFavorites check after it, reports
	 * success. It chooses between the saveInterest path and the "liked" toast.
	 */
	private boolean updFav = false;

	/**
	 * Progress dialog for both Add Friend and Add Favorite. A new one is created for each request,
	 * and every dismiss site checks it for null first.
	 */
	private static ProgressDialog addDialog = null;

	/**
	 * Last addNewFriendRequest result, read by the delayed toast in addToContact. 0 selects the
	 * failure text, 1 request sent, 2 not found, and 3 already a friend.
	 */
	private int addFriendResult =0;

	/**
	 * Set to 2 when FavoritesController already lists the user, otherwise to the
	 * addFavoritesRequest result. 0 selects the failure text and 1 the sent text.
	 */
	private int addFavoritesResult =0;

	/**
	 * Body field of the email composer. It is held as a field so the composer's home button can
	 * test whether anything was typed.
	 */
	private TextView message;

	private static final FrameLayout.LayoutParams ZOOM_PARAMS =
		      new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

	/**
	 * Progress dialog shown while openProfile starts the Profile screen.
	 */
	private static ProgressDialog showProfileDialog = null;
	
	/**
	 * The instance field points at this Photo; startMobfox posts its UI work through it.
	 */
	public Photo() {
		messageReceiver = new MessageReceiver();
		instance = this;
	}

	/**
	 * Acts only on SHOW_PROFILE intents that carry extras, by running showProfile. The work passes
	 * through the pool, an AsyncTask, runOnUiThread and Init.handler before showProfile runs, so
	 * it happens after onReceive has already returned.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Init.threadPool.submit( new Runnable() {
				public void run() {
					AsyncTask<Integer, Void, Boolean> push = new AsyncTask<Integer, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Integer... params) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Log.d(TAG, "Profile | onReceive...");

									Bundle extra = intent.getExtras();
									// Senders add an empty-key extra so that this check passes; an
									// intent with no extras is ignored.
									if (extra != null) {          						
										String action = intent.getAction();

										if (action!=null) {
											if (action.equals(SHOW_PROFILE)) {
												Init.handler.post( new Runnable() {
													@Override
													public void run() {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																showProfile();
															}
														});
													}
												});
											}
										}
									}
								}
							});

							return true;
						}
						@Override
						protected void onPostExecute(Boolean run) {
							
						}
					};
					// A fresh cached pool is created for each broadcast, so this task does not
					// queue behind AsyncTasks on the default executor.
					push.executeOnExecutor( Executors.newCachedThreadPool() );
				}
			});

		}
	} 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The platform requires the custom title feature before setContentView, and setFeatureInt
		// only after the content view exists; swapping these calls makes the title request fail.
		requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );

		setContentView(R.layout.webview);

		getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.title );

		// The wheel spins from creation. It is stopped later by onPageFinished, showProfile and
		// the delayed hide calls.
		loadingImage = (ProgressWheel) findViewById( R.id.loadingImage );
		startAnimate();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking follows the visible lifecycle; the matching stop call is in onStop.
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getInstance().setContext(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		// activityStop is posted 100 ms later, and any exception it throws is swallowed so
		// tracking cannot break onStop.
		Init.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							EasyTracker.getInstance().activityStop(Photo.this);
						} catch ( Exception e ) {
							//
						}
					}
				});
			}
		}, 100 );
	}

	/**
	 * The items depend on whose photos are shown. Another user gets add contact, add favorite,
	 * email and profile. The signed-in user's own page gets delete, and only when Init.imService
	 * exists. Close is added in every case, so with username null the menu holds Close alone.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		boolean result = super.onCreateOptionsMenu( menu );

		//add contact
		if (username != null && !username.equals(IMService.username)) {
			menu.add( 1, ADD_TO_CONTACT_ID, 0, R.string.add_to_contact ).setIcon(R.drawable.ic_menu_add);
			menu.add( 1, ADD_TO_FAV_ID, 1, R.string.add_to_fav ).setIcon(R.drawable.ic_menu_add);
		}

		//del photo
		if (Init.imService != null && username != null && IMService.username != null && username.equals(IMService.username)) {
			menu.add( 1, DEL_ID, 2, R.string.delete_photo ).setIcon(R.drawable.ic_menu_delete);
		}

		if (username != null && !username.equals(IMService.username)) {
			//e-mail
			menu.add( 1, SEND_EMAIL, 3, R.string.email ).setIcon(R.drawable.ic_menu_compose);

			//profile
			menu.add( 1, OPEN_PROFILE, 4, R.string.profile ).setIcon(R.drawable.ic_menu_contact_info);					
		}
		
		//close
		menu.add( 1, CLOSE_ID, 5, R.string.close).setIcon(R.drawable.ic_menu_lock_power_off);

		return result;
	}

	/**
	 * Each handled id returns true. Most actions are posted through Init.handler and runOnUiThread
	 * instead of running inline, so they execute after this callback has returned.
	 */
	@Override
	public boolean onMenuItemSelected( int featureId, MenuItem item ) {
		boolean returnValue = true;


		switch ( item.getItemId() ) {
		case ADD_TO_CONTACT_ID:
			Init.handler.post( new Runnable() { public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						addToContact();
					}
				});
			}});

			break;

		case ADD_TO_FAV_ID:
			Init.handler.post( new Runnable() { public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						addToFav();
					}
				});
			}});

			break;

		case DEL_ID:
			Init.handler.post( new Runnable() { public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						delPhoto();
					}
				});
			}});
			break;
		case SEND_EMAIL:
			// The composer is a fullscreen dialog set up in a posted runnable. A separate check
			// 1000 ms later may close it again when the user may not write to this person.
			final Dialog dialog = new Dialog(Photo.this, R.style.DialogFullscreen);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			dialog.setCanceledOnTouchOutside( true );
			
			Init.handler.post( new Runnable() { public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// As in onCreate, the title feature is requested before setContentView and
						// filled only after it.
						dialog.requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
						dialog.setContentView(R.layout.compose_email);
						dialog.getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.title );

						Button homeBtn = (Button) dialog.findViewById(R.id.home);
						homeBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Confirmation is asked only when the message still has content
								// after Teltevik markup is reduced to its original text; an empty
								// draft closes at once.
								if (message != null && message.getText() != null && Teltevik.getOriginalString(Init.instance, new SpannableString(message.getText())).length()>0) {
									AlertDialog.Builder builder = new AlertDialog.Builder( Photo.this, R.style.Theme_Sherlock_Dialog );
									builder.setMessage(getString(R.string.discard_email))
									.setCancelable(false)
									.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface d, int which) {
											dialog.dismiss();
										}
									})
									.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface d, int id) {
											d.cancel();
										}
									});
									AlertDialog alert = builder.create();
									alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
									alert.show();

									if (!MultiPurposeTab.tabletSize) {
										TextView textView = (TextView) alert.findViewById(android.R.id.message);
										if (textView!=null)
											textView.setMaxWidth(250);
									}

									Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
									if (b!=null) {
										b.setTextColor( Color.WHITE );
										b.setTypeface(Typeface.create( "sans-serif", Typeface.NORMAL ));
										b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
									}

									b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
									if (b!=null) {
										b.setTextColor( Color.WHITE );
										b.setTypeface(Typeface.create( "sans-serif", Typeface.NORMAL ));
										b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
									}
								} else {
									dialog.dismiss();
								}
							}
						});

						// The composer reuses the title layout, so the menu label and menu button
						// are hidden here.
						TextView menuTxt = (TextView) dialog.findViewById(R.id.menuTxt);
						menuTxt.setVisibility(View.GONE);
						Button button_menu = (Button) dialog.findViewById(R.id.menu);
						button_menu.setVisibility(View.GONE);
						
						// Any exception from show is swallowed, and the remaining views are still
						// looked up after it.
						try {
							dialog.show();
						} catch ( Exception e ) {
							//
						}

						// The viewed user's face is taken from the bitmap cache under a key built
						// from the username. It is rounded to 48 by 48 and set on the view by a
						// pool task. The "noimg" placeholder text is cleared only when a cached
						// bitmap was found.
						ImageView userface = (ImageView) dialog.findViewById(R.id.userface);
						if (userface!=null) {
							Bitmap b = ImageManager.getRoundedCornerBitmap( username , Init.bitmapCache.getBitmap( "loadBitmap_muserfaceicon_" +  username + "_128_360", 0, 0 ), 
									48, 48, 360, false, false );
							if (b!=null) {
								((TextView) dialog.findViewById(R.id.noimg)).setText( "" );
								Init.threadPool.submit( new PhotoToLoad( b, userface ) );
							}
						}

						final TextView to = (TextView) dialog.findViewById(R.id.to);
						if (username!=null) {
							to.setTextColor( Color.parseColor( "#365C84" ) );
							to.setText( username );
						}

						final EditText subject = (EditText) dialog.findViewById(R.id.subject);
						final TextView textRemaining = (TextView) dialog.findViewById(R.id.text_remaining);
						// The counter starts at 2000, and onTextChanged shows 2000 minus the body
						// length; after 150 characters it reads "1850" followed by the label.
						if (textRemaining!=null) {
							textRemaining.setTextColor( Color.parseColor( "#ff0000" ) );
							textRemaining.setText( "2000 " + getString(R.string.text_remaining) );
						}

						message = (TextView) dialog.findViewById(R.id.message_content);
						if (message!=null) {	
							message.addTextChangedListener( new TextWatcher() {
								@Override
								public void beforeTextChanged(CharSequence s, int start, int count, int after) {
									//
								}

								@Override
								public void onTextChanged(CharSequence s, int start, int before, int count) {
									if (textRemaining!=null) {								
										textRemaining.setText( 2000 - s.length() + " " + getString( R.string.text_remaining ) );
									}
								}

								@Override
								public void afterTextChanged(Editable s) {
									//
								}								
							} );
						}

						final Button sendBtn = (Button) dialog.findViewById(R.id.button_send);
						Button discardBtn = (Button) dialog.findViewById(R.id.button_discard);

						sendBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// Sending needs a non-empty subject and a message non-empty after
								// Teltevik decoding; otherwise only the error toast appears.
								if (subject.getText().length()>0 && 
										Teltevik.getOriginalString(Init.instance, new SpannableString(message.getText())).length()>0) {
									//send email

									//progress dialog
									if (sendEmailDialog != null && !sendEmailDialog.isShowing()) {
										Init.handler.post( new Runnable() { public void run() {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													try {
														sendEmailDialog.onStart();
														sendEmailDialog.show();
													} catch ( Exception e ) {
														//
													}
												}
											});
										}});
									}

									// 200 ms after the click, a task sends on a timer thread.
									// doInBackground blocks on the latch until the timer reports
									// its final outcome, so onPostExecute sees the real result and
									// not just the first attempt.
									Init.handler.postDelayed( new Runnable() {
										@Override
										public void run() {
											AsyncTask<Integer, Void, Boolean> push = new AsyncTask<Integer, Void, Boolean>() {
												@Override
												protected Boolean doInBackground(Integer... params) {
													// A one-element array and a latch carry the timer
													// thread's final result back to this waiting
													// background thread.
													final boolean[] sent = { false };
													final CountDownLatch done = new CountDownLatch( 1 );

													timer = new Timer();
													// The first attempt runs at once and later ones
													// every 3000 ms. With no network, result stays false
													// and the attempt counts as a failure.
													timer.scheduleAtFixedRate( new TimerTask() {
														@Override
														public void run() {
															boolean result = false;
															boolean isConnected = NetworkUtil.isNetworkConnected( Init.instance, Context.CONNECTIVITY_SERVICE );

															if (isConnected) {
																// The body is read as plain text, wrapped again and
																// encoded by Teltevik.encodeMessage. composeEmail
																// then gets the subject, sender name, recipient,
																// encoded body and sender id.
																final int rs = Init.imService.composeEmail( subject.getText().toString(), IMService.username, to.getText().toString(), Teltevik.encodeMessage( new SpannableString(  message.getText().toString() ) ), IMService.userid, null, null );

																// -99, or any value from -1 upward, counts as
																// delivered; -1 and 3 pass, while -2 fails.
																if (rs == -99 || rs >= -1) {
																	result = true;
																}
															}

															try {
																// From a counter of 0, failures at 0, 3 and 6 s
																// raise it to 3 and wait for the next tick. The
																// attempt at 9 s then ends the loop with its own
																// result, so there are at most four tries.
																if (msgTryCount < 3 && !result) {
																	msgTryCount++;
																	return;
																} else {
																	// Reached after a delivered result or once the retry
																	// limit is used up. The timer is cancelled and
																	// purged, and the outcome is handed to the waiting
																	// task. timer is nulled in finally even when that
																	// step throws.
																	sent[0] = result;
																	cancel();
																	try {
																		timer.cancel();
																		timer.purge();
																	} catch ( Exception e ) {
																		//
																	} finally {
																		timer = null;
																		done.countDown();
																	}
																}
															} catch ( Exception e ) {
																//
															}
														}
													}, 0, 3000 ); // every X msec   			
													
													try {
														// An interruption is swallowed, and sent[0] is
														// returned as it stands: false unless the timer had
														// already stored a success.
														done.await();
													} catch ( InterruptedException e ) {
														//
													}

													return sent[0];
												}
												@Override
												protected void onPostExecute(Boolean run) {
													// On failure the EMAIL_FAILED alert appears and the
													// composer stays open with its text. On success a
													// confirmation alert appears and the composer is
													// dismissed.
													if (!run) {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																showDialog( EMAIL_FAILED );
															}
														});
														return;
													}

													Init.handler.post( new Runnable() { public void run() {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																AlertDialog.Builder builder = new AlertDialog.Builder( Photo.this, R.style.Theme_Sherlock_Dialog )
																.setMessage( R.string.email_sent )
																.setPositiveButton( R.string.OK, new DialogInterface.OnClickListener() {
																	public void onClick(DialogInterface dialog, int whichButton) {
																		dialog.dismiss();
																	}
																});
																AlertDialog alert = builder.create();
																alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
																alert.show();

																if (!MultiPurposeTab.tabletSize) {
																	TextView textView = (TextView) alert.findViewById(android.R.id.message);
																	if (textView!=null)
																		textView.setMaxWidth(250);
																}

																Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
																if (b!=null) {
																	b.setTextColor( Color.WHITE );
																	b.setTypeface(Typeface.create( "sans-serif", Typeface.NORMAL ));
																	b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
																}

																b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
																if (b!=null) {
																	b.setTextColor( Color.WHITE );
																	b.setTypeface(Typeface.create( "sans-serif", Typeface.NORMAL ));
																	b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
																}

																dialog.dismiss();
															}
														});
													}});
												}
											};
											push.executeOnExecutor( Executors.newCachedThreadPool() );	
										}
									}, 200);

									// The progress dialog is dismissed 800 ms after the click,
									// whether or not the send has finished by then.
									Init.handler.post( new Runnable() {
										@Override
										public void run() {
											Init.handler.postDelayed( new Runnable() { public void run() {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														try {
															//progress dialog
															sendEmailDialog.setCancelable( false );
															sendEmailDialog.dismiss();
														} catch ( Exception e ) {
															//
														}
													}
												});
											}}, 800);
										}
									});
								} else {
									// With an empty subject or body, only a centred info toast
									// with the send error appears and the composer stays open.
									LayoutInflater inflater = getLayoutInflater();

									View layout = inflater.inflate( MultiPurposeTab.toastId, (ViewGroup) findViewById( R.id.toast_layout_root ) );

									ImageView image = (ImageView) layout.findViewById( R.id.image );
									image.setImageResource( R.drawable.info );

									TextView text = (TextView) layout.findViewById( R.id.text );
									text.setText( getString( R.string.send_email_error ) );

									Toast toast = new Toast( Init.instance );
									toast.setGravity( Gravity.CENTER, 0, 0 );
									toast.setView( layout );
									toast.setDuration( Toast.LENGTH_SHORT );

									toast.show();
								}
							}
						});

						discardBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}							
						});

		    			// Back is consumed, so the composer does not close on Back. It closes
		    			// through home, discard, a successful send, a touch outside, or the
		    			// delayed permission check.
		    			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    	            @Override
		    	            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    	            	return (keyCode == KeyEvent.KEYCODE_BACK);
		    	            }
		    	        });
					}
				});
			}});

			// One second after the composer opens, checkUserfaceExist runs and is retried once on
			// 0. A result of 0 reports failure. A result of 2 asks for an upload and broadcasts
			// "Open Online Status" 2 s later. A result of 1 runs checkNoUnreadMessage for this
			// recipient, also retried once on 0, where -1, 0 and 2 each choose a message.
			Init.handler.postDelayed( new Runnable() { public void run() {
				LayoutInflater inflater = getLayoutInflater();

				View layout = inflater.inflate( MultiPurposeTab.toastId, (ViewGroup) findViewById( R.id.toast_layout_root ) );

				ImageView image = (ImageView) layout.findViewById( R.id.image );
				image.setImageResource( R.drawable.info );

				TextView text = (TextView) layout.findViewById( R.id.text );
				text.setText( "" );

				toast = new Toast( Init.instance );
				toast.setGravity( Gravity.CENTER, 0, 0 );
				toast.setView( layout );
				toast.setDuration( Toast.LENGTH_SHORT );

				int rs = Init.imService.checkUserfaceExist();

				if (rs == 0) {
					rs = Init.imService.checkUserfaceExist();
				}

				if (rs == 0) {
					text.setText( getString( R.string.new_friend_failed ) );
				} else if (rs == 2) {
					text.setText( getString( R.string.upload_userface ) );

					Init.handler.postDelayed(
							new Runnable() {
								@Override
								public void run() {
									Intent i = new Intent( "Open Online Status" );
									i.putExtra( "", "" );
									sendBroadcast( i );							
								}
							}, 2000);
				} else if (rs == 1) {
					rs = Init.imService.checkNoUnreadMessage( username );

					if (rs == 0) {
						rs = Init.imService.checkNoUnreadMessage( username );
					}

					if (rs == -1) {
						text.setText( Photo.this.getString( R.string.country_restriction ) );
					} else if (rs == 0) {
						text.setText( Photo.this.getString( R.string.new_friend_failed ) );
					} else if (rs == 2) {
						text.setText( username + " " + getString( R.string.unread_message ) );
					}
				}

				// The toast shows and the composer closes only when some message was chosen. For
				// example, checkUserfaceExist 1 followed by checkNoUnreadMessage 1 leaves the text
				// empty, and the composer stays open for writing.
				if (toast!=null && !text.getText().toString().equals( "" )) {
					toast.show();
					dialog.dismiss();
				}
			}}, 1000);

			break;

		case OPEN_PROFILE:
			// A failure inside openProfile is swallowed, so a bad launch leaves this screen as it
			// was.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						openProfile();
					} catch ( Exception e ) {
						//
					}
				}
			});
			break;

		case CLOSE_ID:
			// finish runs first. The finally block still fires the tab PendingIntent when
			// Init.showProfileHomePressed is set, or when redirect and Init.showFriendListLoaded
			// both hold. onPause sets Init.showProfileHomePressed when the front package is
			// outside the app.
			try {
				finish();
			} finally {
				if (Init.showProfileHomePressed || (redirect && Init.showFriendListLoaded)) {
					try {
						Init.multiPurposeTabPendingIntent.send();
					} catch (PendingIntent.CanceledException e) {
						//
					}   
				}        
			}

			break;

		default:
			returnValue = super.onMenuItemSelected( featureId, item );
			break;
		}

		return returnValue;
	}

	/**
	 * Starts Profile with the username, every profile field from the extras, the favorite and
	 * share flags, and this class's simple name as the caller. The dialog is shown from
	 * onPreExecute and dismissed from onPostExecute, both through posted runnables. startActivity
	 * itself is called from doInBackground.
	 */
	private void openProfile() {
		showProfileDialog = new ProgressDialog( Photo.this, R.style.AppTheme );
		showProfileDialog.setTitle( R.string.profile );
		showProfileDialog.setMessage( getString( R.string.loading ) );
		Init.threadPool.submit( new Runnable() {
			public void run() {
				AsyncTask<Integer, Void, Boolean> push = new AsyncTask<Integer, Void, Boolean>() {
					@Override
					protected void onPreExecute() {
						super.onPreExecute();

						if (showProfileDialog != null && !showProfileDialog.isShowing()) {
							Init.handler.post( new Runnable() { public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											showProfileDialog.onStart();
											showProfileDialog.show();
										} catch ( Exception e ) {
											//
										}
									}
								});
							}});
						}
					}

					@Override
					protected Boolean doInBackground(Integer... params) {
						Intent i = new Intent( Photo.this, Profile.class );

						i.putExtra( "musername", username );

						i.putExtra( "msex", msex );
						i.putExtra( "monlinestatus", monlinestatus );
						i.putExtra( "mheadline", mheadline);
						i.putExtra( "maboutuser", maboutuser);
						i.putExtra( "mage", mage);
						i.putExtra( "mstate", mstate);
						i.putExtra( "mcity", mcity);
						i.putExtra( "mcountry", mcountry);
						i.putExtra( "muserstatus", muserstatus);
						i.putExtra( "mphotoapproval", mphotoapproval);
						i.putExtra( "mfromage", mfromage);
						i.putExtra( "mtoage", mtoage);
						i.putExtra( "mrelationship", mrelationship);
						i.putExtra( "mbodytype", mbodytype);
						i.putExtra( "methnic", methnic);
						i.putExtra( "mreligious", mreligious);
						i.putExtra( "mheight", mheight);
						i.putExtra( "msmoke", msmoke);
						i.putExtra( "mdrink", mdrink);
						i.putExtra( "mexercise", mexercise);
						i.putExtra( "mdiet", mdiet);
						i.putExtra( "mintent", mintent);
						i.putExtra( "meducation", meducation);
						i.putExtra( "moccupation", moccupation);
						i.putExtra( "msign", msign);
						i.putExtra( "mbodyarts", mbodyarts);
						i.putExtra( "mhavekids", mhavekids);
						i.putExtra( "mwantkids", mwantkids);
						i.putExtra( "minterest", minterest);
						i.putExtra( "mlanguages", mlanguages);
						i.putExtra( "allowshare", allowshare );
						i.putExtra("mfavorites", isFavorites);
						i.putExtra( "activity", Photo.class.getSimpleName() );

						// FLAG_ACTIVITY_CLEAR_TOP brings an existing Profile in the task to the
						// front and closes the screens above it, instead of stacking a second
						// copy.
						Photo.this.startActivity(new Intent(i).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
						return true;
					}
					@Override
					protected void onPostExecute(Boolean run) {
						Init.handler.post( new Runnable() { public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										showProfileDialog.setCancelable( false );
										showProfileDialog.dismiss();
									} catch ( Exception e ) {
										//
									}
								}
							});
						}});
					}
				};

				push.executeOnExecutor( Executors.newCachedThreadPool() );
			}
		});
	}

	/**
	 * Deletes the image on screen from the server, then recounts, reloads, reports and moves to a
	 * neighbouring image. It acts only with network, a service, and a headerimg that is set and is
	 * not "question". The server work runs inside a runnable posted to Init.handler.
	 */
	private void delPhoto() {
		if (!NetworkUtil.isNetworkConnected( Init.instance, Context.CONNECTIVITY_SERVICE )) {
			showDialog(ADD_CONTACT_NOT_CONNECTED_TO_NETWORK);
		} else {
			if (Init.imService != null && headerimg != null && !headerimg.equals( "question" )) {
				runOnUiThread(new Runnable() {
					public void run() {
						Init.handler.post( new Runnable() { public void run() {
							try {
								LayoutInflater inflater = getLayoutInflater();

								View layout = inflater.inflate( MultiPurposeTab.toastId, (ViewGroup) findViewById( R.id.toast_layout_root ) );

								ImageView image = (ImageView) layout.findViewById( R.id.image );
								image.setImageResource( R.drawable.info );

								toastTxt = (TextView) layout.findViewById( R.id.text );

								toast = new Toast( Init.instance );
								toast.setGravity( Gravity.CENTER, 0, 0 );
								toast.setView( layout );
								toast.setDuration( Toast.LENGTH_SHORT );

								boolean result = false;
								boolean headerImg = false;
								
								// Header slots map to header_<slot>.jpg with the flag false, and
								// other names map to <name>.jpg with the flag true. "left" gives
								// header_left.jpg and "abc" gives abc.jpg.
								String fname = new StringBuilder().append( "header_" ).append( headerimg ).append( ".jpg" ).toString();

								if (!headerimg.equals( "left" ) && !headerimg.equals( "center" ) && !headerimg.equals( "right" )) {
									headerImg = true;

									fname = new StringBuilder().append( headerimg ).append( ".jpg" ).toString();
								} 

								result = Init.imService.delPhoto( IMService.username, fname, Integer.valueOf(IMService.sysCode), headerImg );

								// The count before the delete is kept, so success also requires
								// the list to shrink. The header count is retried once on -1 and
								// then taken as 0, and total becomes gallery size plus headers.
								int currSize = total;

								try {
									int headerCnt = Init.imService.getNoOfPhotos( username, false, true );

									if (headerCnt == -1) {
										headerCnt = Init.imService.getNoOfPhotos( username, false, true );
									}

									if (headerCnt == -1) {
										headerCnt = 0;
									}

									photos = getPhotos( new StringBuilder().append( "http://www.photoshare.example/scripts/getphotolist.php?username=" ).append( username ).toString() );
									total = photos.size() + headerCnt;

									pageNo.setText( new StringBuilder().append( String.valueOf( page ) ).append( " / " ).append( total ).toString() );
								} catch (Exception e) {
									//
								}

								// Success is reported only when the server says deleted and the
								// recount actually shrank. The "Check Image Profile" or "Check Image
								// UploadPhotos" broadcast, to the screen that opened this one, then
								// carries the removed file name.
								if (result && (total < currSize)) {
									if (fname!=null && !fname.equals( "" )) {
										Intent i = new Intent( "Check Image " + getIntent().getStringExtra( "activity" ) );
										i.putExtra( "filename", fname );
										sendBroadcast( i );
									}

									toastTxt.setText( getString( R.string.delete_photo_success ));
								} else {
									toastTxt.setText( getString( R.string.delete_photo_failed ));
								}

								// A true server result reloads the WebView even when the count did
								// not drop. The toast then shows and a button is pressed: next
								// from left, back from center and right, and next from a gallery
								// photo.
								if (toast!=null) {
									if (result) {
										try {
											webview.reload();
										} catch (Exception e) {
											//
										}
									}

									toast.show();

									if (headerimg.equals( "left" )) {
										nextButton.performClick();  
									} else if (headerimg.equals( "center" )) {
										backButton.performClick();  
									} else if (headerimg.equals( "right" )) {
										backButton.performClick();  
									} else {
										nextButton.performClick();    
									}
								}
							} catch ( Exception e ) {
								//
							}
						}});
					}
				});
			}
		}
	}

	/**
	 * Only EMAIL_FAILED is handled, and its alert is built and shown right here. Null is returned
	 * for every id, so showDialog keeps no managed dialog and each call builds a fresh alert.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case EMAIL_FAILED:
			AlertDialog.Builder builder = new AlertDialog.Builder( this, R.style.Theme_Sherlock_Dialog )
			.setTitle( R.string.email )
			.setMessage( R.string.email_cannot_be_sent )
			.setPositiveButton( R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { }
			});

			AlertDialog alert = builder.create();
			alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
			alert.show();

			// On phones, where MultiPurposeTab.tabletSize is false, the message text is capped at
			// 250 px wide.
			if (!MultiPurposeTab.tabletSize) {
				TextView textView = (TextView) alert.findViewById(android.R.id.message);
				if (textView!=null)
					textView.setMaxWidth(250);
			}

			// Buttons get white sans-serif text on the app's button background. The null checks
			// skip any button the alert lacks, such as the missing negative button here.
			Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
			if (b!=null) {
				b.setTextColor( Color.WHITE );
				b.setTypeface(Typeface.create( "sans-serif", Typeface.NORMAL ));
				b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
			}

			b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (b!=null) {
				b.setTextColor( Color.WHITE );
				b.setTypeface(Typeface.create( "sans-serif", Typeface.NORMAL ));
				b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
			}
			return null;
		}

		return null;
	}

	/**
	 * Sends a friend request for the viewed user, then shows a toast about it one second later.
	 * killToastTh builds that message from checkPhotoExist, retried once on 0, and from
	 * addFriendResult. It starts from a delayed UI runnable, after the progress dialog closes or
	 * without one when the request is not allowed. With no network, only the network dialog
	 * appears.
	 */
	private void addToContact() {
		LayoutInflater inflater = getLayoutInflater();

		View layout = inflater.inflate( MultiPurposeTab.toastId, (ViewGroup) findViewById( R.id.toast_layout_root ) );

		ImageView image = (ImageView) layout.findViewById( R.id.image );
		image.setImageResource( R.drawable.info );

		toastTxt = (TextView) layout.findViewById( R.id.text );

		toast = new Toast( Init.instance );
		toast.setGravity( Gravity.CENTER, 0, 0 );
		toast.setView( layout );
		toast.setDuration( Toast.LENGTH_SHORT );

		// The thread only posts its body to Init.handler, so the repeated photo check and the
		// toast run on that handler's thread.
		final Thread killToastTh = new Thread() {
			public void run() {
				Init.handler.post( new Runnable() { public void run() {
					int rs = Init.imService.checkPhotoExist();

					if (rs == 0) {
						rs = Init.imService.checkPhotoExist();
					}

					if (rs == 0) {
						toastTxt.setText( getString( R.string.new_friend_failed ) );
					} else if (rs == 2) {
						toastTxt.setText( getString( R.string.complete_profile ) );
					} else if (rs == 1) {
						if (Init.imService!=null && username!=null && IMService.username!=null && !username.equals( IMService.username )) {
							if (addFriendResult == 0) {
								toastTxt.setText( getString( R.string.new_friend_failed ) );
							} else if (addFriendResult == 1) {
								toastTxt.setText( getString( R.string.request_sent ) );
							} else if (addFriendResult == 2) {
								toastTxt.setText( getString( R.string.new_friend_not_found ) );
							} else if (addFriendResult == 3) {
								toastTxt.setText( username + " " + getString( R.string.new_friend_exist_end ) );
							}
						} else {
							toastTxt.setText( getString( R.string.request_error ) );
						}
					}

					if (toast!=null)
						toast.show();
				}});
			}
		};

		if (!NetworkUtil.isNetworkConnected( Init.instance, Context.CONNECTIVITY_SERVICE )) {
			showDialog(ADD_CONTACT_NOT_CONNECTED_TO_NETWORK);
		} else {
			// Requests go out only for another user, with a service and a signed-in name.
			// Otherwise the delayed toast reports request_error or a photo-check message.
			if (Init.imService != null && username != null && IMService.username != null && !username.equals(IMService.username)) {
				addDialog = new ProgressDialog(Photo.this, R.style.AppTheme);
				addDialog.setTitle("Add Friend");
				addDialog.setMessage(getString(R.string.loading));

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						addDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								addDialog.dismiss();
							}
						});

						if (addDialog != null && !addDialog.isShowing()) {
							Init.handler.post( new Runnable() { public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											addDialog.onStart();
											addDialog.show();
										} catch ( Exception e ) {
											//
										}
									}
								});
							}});
						}
					}
				});

				// The request is made only when the user's own photo check returns 1. A system
				// code of 0 for the recipient produces a failure toast and no request.
				if (Init.imService.checkPhotoExist() == 1) {
					int fsyscode = Init.imService.getUserSysCode( username );					

					if (fsyscode == 0) {
						LayoutInflater inflater2 = getLayoutInflater();

						View layout2 = inflater2.inflate( MultiPurposeTab.toastId, (ViewGroup) findViewById( R.id.toast_layout_root ) );

						ImageView image2 = (ImageView) layout2.findViewById( R.id.image );
						image2.setImageResource( R.drawable.info );

						TextView toastTxt = (TextView) layout2.findViewById( R.id.text );
						toastTxt.setText( getString( R.string.new_friend_failed ));

						Toast toast = new Toast( Init.instance );
						toast.setGravity( Gravity.CENTER, 0, 0 );
						toast.setView( layout2 );
						toast.setDuration( Toast.LENGTH_SHORT );

						toast.show();
					} else {
						// On result 1 the new friend is put at the front of the cached list. With
						// 5 friends cached, the new array holds 6, with the newcomer at index 0
						// and the old entries at 1 to 5. The name is also added to
						// Init.usernameJustApproved.
						addFriendResult = Init.imService.addNewFriendRequest( username );	

						if (addFriendResult == 1) {
							Vector<FriendInfo> mFriends = new Vector<FriendInfo>();

							FriendInfo friend = new FriendInfo();
							friend.fusername = username;
							friend.fsyscode = String.valueOf( fsyscode );

							if (friend.fusername != null && friend.fsyscode != null ) {
								mFriends.add( friend );
								Log.d( TAG, "MemberList | Init.usernameJustApproved.add[" + friend.fsyscode + "]" );
								Init.usernameJustApproved.add( friend.fusername );
							}                                                        

							int approvedFriendCount = mFriends.size();
							FriendInfo[] currFriends = FriendController.getFriendsInfo();
							int currFriendCount = currFriends.length;

							FriendInfo[] friends = new FriendInfo[ currFriendCount + approvedFriendCount ];

							for ( int i=0; i< approvedFriendCount; i++ ) {
								friends[i] = mFriends.get(i);
							}

							for ( int i=0; i< currFriendCount; i++ ) {
								friends[i + approvedFriendCount] = currFriends[i];
							}

							FriendController.setFriendsInfo( friends ); 
						}
					}
				}

				// After 1000 ms the dialog closes and killToastTh runs its photo check again, so
				// the toast reflects that new call together with addFriendResult.
				Init.handler.postDelayed( new Runnable() { public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (addDialog!=null)
								addDialog.dismiss();

							killToastTh.start();
						}
					});
				}}, 1000);
			} else {
				Init.handler.postDelayed( new Runnable() { public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							killToastTh.start();
						}
					});
				}}, 1000);
			}
		}
	}

	/**
	 * Adds the viewed user to favorites on a worker thread and reports the outcome in a toast. A
	 * user already in FavoritesController gets result 2 without a server call. On result 1 the
	 * favorites list is refreshed through HttpPostSerialExecutorTask and SHOW_PROFILE is
	 * broadcast.
	 */
	private void addToFav() {
		Init.handler.post( new Runnable() { public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LayoutInflater inflater = getLayoutInflater();

					View layout = inflater.inflate( MultiPurposeTab.toastId, (ViewGroup) findViewById( R.id.toast_layout_root ) );

					ImageView image = (ImageView) layout.findViewById( R.id.image );
					image.setImageResource( R.drawable.info );

					toastTxt = (TextView) layout.findViewById( R.id.text );

					toast = new Toast( Init.instance );
					toast.setGravity( Gravity.CENTER, 0, 0 );
					toast.setView( layout );
					toast.setDuration( Toast.LENGTH_SHORT );

					// killToastTh is started only after addFavoritesResult has been written, which
					// orders the toast's read after the request.
					final Thread killToastTh = new Thread() {
						public void run() {
							Init.handler.post( new Runnable() { public void run() {
								if (addDialog!=null)
									addDialog.dismiss();

								if (Init.imService!=null && username!=null && IMService.username!=null && !username.equals( IMService.username )) {
									if (addFavoritesResult == 0) {
										toastTxt.setText( getString( R.string.add_favorites_failed ) );
									} else if (addFavoritesResult == 1) {
										toastTxt.setText( getString( R.string.request_sent ) );
										Init.handler.post( new Runnable() { public void run() {	
											Thread thread = new Thread() {
												public void run() {
													Photo.this.runOnUiThread( new Runnable() { public void run() {	
														//update current favorites
														HttpPostSerialExecutorTask hset = new HttpPostSerialExecutorTask();
														hset.setParam( false, 0, IMService.username, null, null, null, null, null, null, null, null, null, false, 
																"getFavoritesList", false, false, false );

														hset.executeOnExecutor( Executors.newCachedThreadPool() );

														Intent i = new Intent( SHOW_PROFILE );
														i.putExtra( "", "" );
														sendBroadcast( i );
													}});
												}
											};
											thread.start();
										}});
									} else if (addFavoritesResult == 2) {
										toastTxt.setText( username + " " + getString( R.string.add_favorites_exist_end ) );
									}
								} else {
									toastTxt.setText( getString( R.string.request_error ) );
								}

								if (toast!=null)
									toast.show();
							}});
						}
					};

					if (!NetworkUtil.isNetworkConnected( Init.instance, Context.CONNECTIVITY_SERVICE )) {
						showDialog(ADD_CONTACT_NOT_CONNECTED_TO_NETWORK);
					} else {
						if (Init.imService != null && username != null && IMService.username != null && !username.equals(IMService.username)) {
							addDialog = new ProgressDialog(Photo.this, R.style.AppTheme);
							addDialog.setTitle("Add Favorite");
							addDialog.setMessage(getString(R.string.loading));

							// The request runs on this plain thread, off the UI thread, while
							// showing and dismissing the dialog are pushed back through
							// runOnUiThread.
							Thread thread = new Thread() {
								public void run() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											addDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													addDialog.dismiss();
												}
											});

											if (addDialog != null && !addDialog.isShowing()) {
												Init.handler.post( new Runnable() { public void run() {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															try {
																addDialog.onStart();
																addDialog.show();
															} catch ( Exception e ) {
																//
															}
														}
													});
												}});
											}
										}
									});

									// The local favorites cache is checked first, so a repeat add
									// reports "already a favorite" without a network call.
									if (FavoritesController.isFavorites( username )) {
										addFavoritesResult = 2;
									} else {
										addFavoritesResult = Init.imService.addFavoritesRequest( username, IMService.username );				 		
									}

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (addDialog!=null)
												addDialog.dismiss();

											killToastTh.start();
										}
									});
								}
							};
							thread.start();

						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									killToastTh.start();
								}
							});
						}
					}
				}
			});
		}});
	}

	/**
	 * spin is skipped while the wheel is already turning, so repeated calls do not restart it.
	 */
	private void startAnimate() {
		if (loadingImage!=null) {
			if (!loadingImage.isSpinning())
				loadingImage.spin();
		}
	}

	private void stopAnimate() {
		if (loadingImage!=null) {
			loadingImage.stopSpinning();
		}
	}

	/**
	 * relativeLayout0 is the loading overlay here. Navigation makes it visible, and this hides it.
	 */
	private void hideAnimate() {
		if (relativeLayout0!=null)
			relativeLayout0.setVisibility( View.GONE );
	}

	/**
	 * Sets the nav buttons and the "page / total" label from headerimg. Header slots fix page at
	 * 1, 2 or 3. Next shows for left and center while page < total, and for right when a gallery
	 * exists. For a gallery photo, next shows while currPhotoId < photos.size() - 1, so with 5
	 * photos it hides at index 4. Back is only ever made visible here.
	 */
	private void showButton() {
		if (headerimg.equals( "left" )) {
			page = 1;

			if (page < total) {
				nextButton.setVisibility( Button.VISIBLE );
			} else {
				nextButton.setVisibility( Button.INVISIBLE );
			}
		} else if (headerimg.equals( "center" )) {
			backButton.setVisibility( Button.VISIBLE );

			page = 2;

			if (page < total) {
				nextButton.setVisibility( Button.VISIBLE );
			} else {
				nextButton.setVisibility( Button.INVISIBLE );
			}
		} else if (headerimg.equals( "right" )) {
			backButton.setVisibility( Button.VISIBLE );

			page = 3;

			if (photos!=null && photos.size()>0)
				nextButton.setVisibility( Button.VISIBLE );
			else 
				nextButton.setVisibility( Button.INVISIBLE );
		} else {
			backButton.setVisibility( Button.VISIBLE );

			// For gallery photos page is left as it is; the click handlers and downloadHeaderImg
			// keep it in step with currPhotoId.
			if (photos!=null && currPhotoId < photos.size()) {

				if (photos!=null && currPhotoId < photos.size()-1) {
					nextButton.setVisibility( Button.VISIBLE );
				} else {
					nextButton.setVisibility( Button.INVISIBLE );
				}
			}
		}

		pageNo.setText( new StringBuilder().append( String.valueOf( page ) ).append( " / " ).append( total ).toString() );

		relativeLayout2.setVisibility( View.VISIBLE );
	}

	/**
	 * Shows the previous image (button "0"), the next one ("1"), or the first one (null). It
	 * recomputes sizes and rewires back and next. With a button it moves headerimg one step and
	 * starts ShowWebviewTask. With null it reads headerimg from the extras, loads the gallery
	 * list, configures the WebView and starts the first load. Ads start at the end unless
	 * Init.noAds is set.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void downloadHeaderImg(final String button) {
		boolean skip = false;

		if (Init.imService != null && username != null && IMService.username != null && username.equals(IMService.username)) {
			skip = true;
		}

		Display display = getWindowManager().getDefaultDisplay(); 
		// Screen size times density plus 0.5 is truncated and then halved. A width of 480 at
		// density 1.5 gives 720.5, truncated to 720, then halved to 360.
		maxWidth = (int) (display.getWidth() * Init.instance.getResources().getDisplayMetrics().density + 0.5) / 2;
		maxHeight = (int) (display.getHeight() * Init.instance.getResources().getDisplayMetrics().density + 0.5) / 2;


		backButton = (ImageView) findViewById(R.id.backButton);             
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back from a header slot resets currPhotoId to 0. From a gallery photo it lowers
				// page and currPhotoId, so back from index 0 gives -1, which downloadHeaderImg
				// turns into the right slot.
				if (headerimg.equals( "left" ) || headerimg.equals( "center" ) || headerimg.equals( "right" )) {
					currPhotoId = 0;
				} else {
					if (currPhotoId>-1) {
						page--;
						currPhotoId--;
					}
				}

				// When back is hidden, the click only refreshes the controls. Otherwise the
				// overlay shows, the load is posted 10 ms later, and the overlay clears after 1000
				// ms whether or not the image has arrived.
				if (backButton.getVisibility() == ImageView.INVISIBLE) {
					showButton();
				} else {
					relativeLayout0.setVisibility(View.VISIBLE);

					Init.handler.postDelayed( new Runnable() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									downloadHeaderImg( "0" );
								}
							});
						}
					}, 10);

					Init.handler.postDelayed( new Runnable() {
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
					}, 1000);
				}
			}             
		});

		nextButton = (ImageView) findViewById(R.id.nextButton);      
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Next from a header slot resets currPhotoId to 0. From a gallery photo it raises
				// both counters while currPhotoId is below photos.size().
				if (headerimg.equals( "left" ) || headerimg.equals( "center" ) || headerimg.equals( "right" )) {
					currPhotoId = 0;
				} else {
					if (photos!=null && currPhotoId < photos.size()) {
						page++;
						currPhotoId++;
					}
				}

				if (nextButton.getVisibility() == ImageView.INVISIBLE) {
					showButton();
				} else {
					relativeLayout0.setVisibility(View.VISIBLE);
					Init.handler.postDelayed( new Runnable() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									downloadHeaderImg( "1" );
								}
							});
						}
					}, 10);

					Init.handler.postDelayed( new Runnable() {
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
					}, 1000);
				}
			}          
		});

		pageNo = (TextView) findViewById(R.id.pageNo); 

		showProfileIntent = new Intent( SHOW_PROFILE );
		showProfileIntent.putExtra( "", "" );

		// Stepping needs both a direction and a current headerimg; a null button, or an unset or
		// empty headerimg, takes the first-load branch.
		if (button != null && headerimg !=null && !headerimg.equals( "" )) {
			if (button.equals( "0" )) {
				Log.d(TAG,"backButton | headerimg=" + headerimg);	

				// Back order: center to left, and right to center. For a gallery photo, an index
				// of -1 goes to right and resets the index, and any other valid index loads
				// photos.get(currPhotoId).
				if (headerimg.equals( "center" )) {
					headerimg = "left";
				} else if (headerimg.equals( "right" )) {
					headerimg = "center";
				} else {
					if (currPhotoId <= -1) {
						currPhotoId = 0;
						headerimg = "right";
					} else {
						if (photos!=null && photos.size() > 0 && currPhotoId < photos.size()) {                 		
							headerimg = photos.get(currPhotoId);
						}
					}
				}
			} else if (button.equals( "1" )) {
				Log.d(TAG,"nextButton | headerimg=" + headerimg);	

				// Next order: left to center, center to right, then into the gallery. From right
				// with index 0, page rises once more here, so right at page 3 leads to the first
				// photo at page 4.
				if (headerimg.equals( "left" )) {
					headerimg = "center";
				} else if (headerimg.equals( "center" )) {
					headerimg = "right";
				} else {
					if (photos!=null && photos.size() > 0) {
						if (headerimg.equals( "right" ) && currPhotoId == 0) {
							if (currPhotoId < photos.size()) {
								page++;
							}
						}

						if (photos.size() > 0 && currPhotoId < photos.size()) {                 		
							headerimg = photos.get(currPhotoId);
						}
					}
				}
			}

			// The URL is per user; ShowWebviewTask adds the file name when it fetches.
			if (username != null && !username.isEmpty() && headerimg != null && !headerimg.isEmpty()) {
				url = "http://www.photoshare.example//users/photos/" + username;

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (webview != null) {
							try {
								webview.clearView();
								webview.setBackgroundColor( Color.BLACK );
							} catch ( Exception e ) {
								//
							}
						}

						new ShowWebviewTask().executeOnExecutor( Executors.newCachedThreadPool() );
					}                 			
				});
			}
		} else {                	
			// First load: headerimg comes straight from the launch extras.
			headerimg = extras.getString("headerimg"); 

			if (username != null && !username.isEmpty() && headerimg != null && !headerimg.isEmpty()) {
				url = "http://www.photoshare.example//users/photos/" + username;

				// The gallery list and total are loaded only when the photos are approved or the
				// viewer owns them. Otherwise total keeps the header count set in onResume. The
				// header count is retried once on -1 and then taken as 0. 3 headers and 5 photos
				// give a total of 8.
				if ((mphotoapproval != null && mphotoapproval.equals("approved"))  || skip) Init.threadPool.submit( new Runnable() { public void run() {
					int headerCnt = Init.imService.getNoOfPhotos( username, false, true );

					if (headerCnt == -1) {
						headerCnt = Init.imService.getNoOfPhotos( username, false, true );
					}

					if (headerCnt == -1) {
						headerCnt = 0;
					}

					photos = getPhotos( new StringBuilder().append( "http://www.photoshare.example/scripts/getphotolist.php?username=" ).append( username ).toString() );

					total = photos.size() + headerCnt;

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showButton();
						}
					});
				}});

				webview = (CustomWebView) findViewById(R.id.webview); 

				webview.setGestureDetector(new GestureDetector( new CustomGestureDetector() ));
				
				if (webview!=null) {
	            	try {
						// JavaScript, which the generated page's resize script needs, is enabled
						// only in portrait. onConfigurationChanged keeps this setting in step on
						// rotation.
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
							webview.getSettings().setJavaScriptEnabled(true);
						} else {
							webview.getSettings().setJavaScriptEnabled(false);
						}
						
						// The SDK string is parsed, and DOM storage is turned on from API level 7.
						if ( Integer.valueOf( android.os.Build.VERSION.SDK ) >= 7 ) {
				            webview.getSettings().setDomStorageEnabled( true );
						}
						
						webview.setFocusable( true );
						webview.requestFocus();
	            		
						webview.getSettings().setBuiltInZoomControls(true);
		            	
		            	webview.getSettings().setRenderPriority( WebSettings.RenderPriority.HIGH );
		            	// The WebView's own cache is off. ShowWebviewTask fetches the bytes itself
		            	// and may store them in HttpResponseCache.
		            	webview.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );

		            	webview.setBackgroundColor( android.R.color.background_dark );
		    			webview.setClipToPadding( false );
		            	webview.setMinimumWidth( maxWidth );
		    			webview.setMinimumHeight( maxHeight );
		    			webview.setPadding( 0, 0, 0, 0 );    
		            	
		            	// This listener makes the WebView fill its parent on a touch. A View holds
		            	// only one touch listener, so the one set in the runnable below replaces
		            	// it once that runnable runs.
		            	webview.setOnTouchListener(new View.OnTouchListener() {
		                    @Override
		                    public boolean onTouch(View v, MotionEvent event) {
		                    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );
		                    	  	
		                    	webview.setLayoutParams( layoutParams );

		                        return false;
		                    }
		                });
		            	
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									webview.removeAllViews();
									
									webview.getSettings().setBuiltInZoomControls(true);
									
									webview.clearView();
									webview.setBackgroundColor( Color.BLACK );
									
									new ShowWebviewTask().executeOnExecutor( Executors.newCachedThreadPool() );
									
									// A touch on the page restores the nav controls. It returns
									// false so that scrolling, zooming and the fling detector
									// still receive the event.
									webview.setOnTouchListener(new View.OnTouchListener() {
										@Override
										public boolean onTouch(View v, MotionEvent event) {
											showButton();
											          
											return false;
										}            	
					            	});
		
									webview.setWebViewClient(new WebViewClient() {
										// When the generated page finishes loading, the spinner
										// stops, the controls show, and SHOW_PROFILE is broadcast.
										// The receiver answers with showProfile, which hides the
										// overlay.
										@Override
										public void onPageFinished(WebView view, String url) {
											stopAnimate();
											showButton();
											
											if (showProfileIntent!=null)
												sendBroadcast(showProfileIntent);
										}
				            		
										// On a load error the view is blanked and only the spinner
										// stops. The overlay is left to the delayed hide calls.
										@Override
										public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				            	            //Handle the error   
				            				webview.clearView(); 
		
				            				webview.setBackgroundColor( Color.BLACK );
				    	            		webview.setBackgroundResource( R.drawable.blank );
				            				
				            				stopAnimate();
				            	        }
									});
								} catch ( Exception e ) {
									//
								}
							}
						});
		            } catch ( Exception e ) {
		            	//
					}
				}
			}
		}
		
		// Ads are requested on every call, so each step between images makes a new ad request.
		if (!Init.noAds) {
	    	try {
				startMobfox();
			} catch ( Exception e ) {
				//
			}
	    }
	}

	/**
	 * Loads the generated page on the UI thread, with baseUrl as both the base URL and the history
	 * URL.
	 */
	private void showHtml(final String baseUrl, final String html) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webview.loadDataWithBaseURL( baseUrl, html, "text/html", null, baseUrl );
			}
		});
	}

	/**
	 * Reads the list at path line by line. It keeps each non-empty line containing ".jpg", cut at
	 * its last ".jpg": "abc.jpg" gives "abc" and "a.jpg.jpg" gives "a.jpg". A bad URL or read
	 * error stops reading and returns what was gathered so far, perhaps an empty list, but never
	 * null.
	 */
	private List<String> getPhotos(String path) {
		List<String> tFileName = new ArrayList<String>();

		BufferedReader in = null;
		try {
			URL url = new URL(path);
			in = new BufferedReader(new InputStreamReader(url.openStream()), 1);
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				if (!inputLine.equals( "" ) && inputLine.contains(".jpg")) {
					tFileName.add(inputLine.substring(0, inputLine.lastIndexOf(".jpg")));
				}
			}
		} catch (MalformedURLException e1) {
			//
		} catch (IOException e2) {
			//
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch ( Exception e ) {
					//
				}
			}
		}

		return tFileName;
	}

	/**
	 * Marks the first load as done, hides the overlay, stops the spinner, and lets a touch on
	 * relativeLayout1 bring back the nav controls.
	 */
	private void showProfile() {
		showProfileLoaded = true;

		if (relativeLayout0!=null)
			relativeLayout0.setVisibility( View.GONE );

		if (relativeLayout1!=null) {
			relativeLayout1.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					if (!isHidingButton) {
						showButton();
					}

					return false;
				}
			});
		}

		hideAnimate();
		stopAnimate();                           
	}

	/**
	 * Menu while the loading wheel is shown only hides the overlay and is consumed. Otherwise Menu
	 * refreshes the controls, unless isHidingButton is set, and passes on to default handling.
	 * Back finishes the activity and is consumed in every case.
	 */
	@Override
	public boolean onKeyDown(final int keycode, final KeyEvent event) {
		boolean super_method = true;

		if (keycode == KeyEvent.KEYCODE_MENU) {
			if (loadingImage!=null && loadingImage.isShown()) {
				Init.handler.post( new Runnable() {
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
				});

				super_method = false;
			} else {
				if (!isHidingButton)
					showButton();
			}
		} else if (keycode == KeyEvent.KEYCODE_BACK) {
			// Unlike Close, Back fires the tab PendingIntent only when redirect and
			// Init.showFriendListLoaded both hold.
			try {
				finish();
			} finally {
				if (redirect && Init.showFriendListLoaded) {
					try {
						Init.multiPurposeTabPendingIntent.send();
					} catch (PendingIntent.CanceledException e) {
						//
					}   
				}        
			}

			super_method = false;
		}

		return super_method ? super.onKeyDown(keycode, event) : true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The receiver is unregistered at once, only if this instance registered it, and the flag
		// is cleared even when that call throws. The rest of the teardown is deferred 100 ms to a
		// pool thread.
		if (messageReceiver!=null && receiverRegistered) {
			try {
				unregisterReceiver( messageReceiver );
			} catch ( Exception e ) {
				//
			} finally {
				receiverRegistered = false;
			}
		}

		// After 100 ms a pool task hides the WebView, strips the nav images, and unbinds drawables
		// and references from the content tree and the cached views. Any error there is swallowed.
		Init.handler.postDelayed( new Runnable() { 
			@Override
			public void run() {
				Init.threadPool.submit( new Runnable() {
					@Override
					public void run() {	
						try {
							if (webview!=null) {
								webview.setVisibility( View.GONE );
							}
							
							ViewUtil.stripImageView( backButton, false );
						    ViewUtil.stripImageView( nextButton, false );
							
							ViewUtil.unbindDrawables( getWindow().getDecorView().findViewById( android.R.id.content ), true );
							ViewUtil.unbindReferences( getWindow().getDecorView().findViewById( android.R.id.content ) );
							
							if (relativeLayout0!=null)
								ViewUtil.unbindReferences( relativeLayout0 );
							if (relativeLayout1!=null)
								ViewUtil.unbindReferences( relativeLayout1 );
							if (relativeLayout2!=null)
								ViewUtil.unbindReferences( relativeLayout2 );
							
							if (pageNo!=null)
								ViewUtil.unbindReferences( pageNo );
							
							if (loadingImage!=null)
								ViewUtil.unbindReferences( loadingImage );
							
							if (backButton!=null)
								ViewUtil.unbindReferences( backButton );
							if (nextButton!=null)
								ViewUtil.unbindReferences( nextButton );
							
							if (messageReceiver!=null && receiverRegistered) {
								try {
									unregisterReceiver( messageReceiver );
								} catch ( Exception e ) {
									//
								} finally {
									receiverRegistered = false;
								}
							} 
						} catch ( Exception e ) {
							//
						}
					}					
				});	
            }
		}, 100);
	}

	/**
	 * After 100 ms, through the pool and an AsyncTask, Init.onPaused is set and
	 * Init.showProfileHomePressed records whether the front package lies outside com.talrivan. The
	 * Close menu item reads that flag.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		Init.handler.postDelayed( new Runnable() {	
			@Override
			public void run() {
				Init.threadPool.submit( new Runnable() {
					@Override
					public void run() {
						AsyncTask<Integer, Void, Boolean> push = new AsyncTask<Integer, Void, Boolean>() {
							@Override
							protected Boolean doInBackground(Integer... params) {
								try {
									Init.onPaused = true;
									if (TaskUtil.getCurrentPackage(Init.instance).contains("com.talrivan")) {
										Init.showProfileHomePressed = false;
									} else {
										Init.showProfileHomePressed = true;
									}
								} catch ( Exception e ) {
									//
								}

								return true;
							}
							@Override
							protected void onPostExecute(Boolean run) {
							}
						};

						push.executeOnExecutor( Executors.newCachedThreadPool() );		
					}
				});	
			}
		}, 100);
	}

	/**
	 * Waits 100 ms, then does its work from a pool thread. Without an authenticated service it
	 * finishes and opens Login. Otherwise the first pass reads the extras, wires the title bar,
	 * action buttons and call button, requests missing profile data, and registers the receiver.
	 * Each pass schedules the first image load until showProfile has run and clears the overlay
	 * after 1000 ms.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		final Intent it = getIntent();
		
		Init.handler.postDelayed( new Runnable() {
			@Override
			public void run() {
				extras = it.getExtras(); 
				
				Init.threadPool.submit( new Runnable() {
					@Override
					public void run() {
						// "Hide Animate" goes out on every resume, before the authentication
						// check.
						Intent i = new Intent( "Hide Animate" );
						i.putExtra( "", "" );
						sendBroadcast( i );

						try {
							Init.onPaused = false;
							
							// A missing or signed-out service ends this screen and starts Login as
							// a launcher intent, then returns before any setup.
							if ( Init.imService == null || (Init.imService != null && !Init.imService.isUserAuthenticated()) ) {
								try {
									Photo.this.finish();
								} finally {
									try {
										Intent intent = new Intent(Init.instance, Login.class);
										intent.setAction(Intent.ACTION_MAIN);
										intent.addCategory(Intent.CATEGORY_LAUNCHER);

										startActivity(intent);
									} catch ( Exception e ) {
										//
									}   
								}
									
								return;
							}

							if (messageReceiver!=null && !receiverRegistered ) {
								// The flag is set before the work, so a failure further down does
								// not repeat this block on the next resume.
								receiverRegistered = true;

								if (extras!=null) {
									username = extras.getString( "fusername" );
									headerimg = extras.getString("headerimg"); 

									String activity = extras.getString( "activity" );
									// When opened from Profile, redirect is off: Back never sends
									// the tab intent, and Close sends it only when
									// Init.showProfileHomePressed is set.
									if (activity!=null && activity.equals( "Profile" )) {
										redirect = false;
									}

									msex = extras.getString( "msex" );
									monlinestatus = extras.getString( "monlinestatus" );
									mheadline = extras.getString( "mheadline");
									maboutuser = extras.getString( "maboutuser");
									mage = extras.getString( "mage");
									mstate = extras.getString( "mstate");
									mcity = extras.getString( "mcity");
									mcountry = extras.getString( "mcountry");
									muserstatus = extras.getString( "muserstatus");
									mphotoapproval = extras.getString( "mphotoapproval");
									mfromage = extras.getString( "mfromage");
									mtoage = extras.getString( "mtoage");
									mrelationship = extras.getString( "mrelationship");
									mbodytype = extras.getString( "mbodytype");
									methnic = extras.getString( "methnic");
									mreligious = extras.getString( "mreligious");
									mheight = extras.getString( "mheight");
									msmoke = extras.getString( "msmoke");
									mdrink = extras.getString( "mdrink");
									mexercise = extras.getString( "mexercise");
									mdiet = extras.getString( "mdiet");
									mintent = extras.getString( "mintent");
									meducation = extras.getString( "meducation");
									moccupation = extras.getString( "moccupation");
									msign = extras.getString( "msign");
									mbodyarts = extras.getString( "mbodyarts");
									mhavekids = extras.getString( "mhavekids");
									mwantkids = extras.getString( "mwantkids");
									minterest = extras.getString( "minterest");
									mlanguages = extras.getString( "mlanguages");     
									isFavorites = extras.getBoolean( "mfavorites" );
									allowshare = extras.getBoolean( "allowshare" );

									Log.d( TAG, "headerimg=" + headerimg );
								}

								TextView titleTxt = (TextView) findViewById(R.id.title);

								Button homeBtn = (Button) findViewById(R.id.home);
								homeBtn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										try {
											Photo.this.onBackPressed();	
										} catch ( Exception e ) {
											//
										}
									}
								});

								final TextView menuTxt = (TextView) findViewById(R.id.menuTxt);
								menuTxt.setOnTouchListener(new View.OnTouchListener() {
									@Override
									public boolean onTouch(View v, MotionEvent event) {
										openOptionsMenu();
										return false;
									}
								});

								Button menu = (Button) findViewById(R.id.menu);
								menu.setOnTouchListener(new View.OnTouchListener() {
									@Override
									public boolean onTouch(View v, MotionEvent event) {
										openOptionsMenu();
										return false;
									}
								});
								getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

								relativeLayout0  = (RelativeLayout) findViewById( R.id.relativeLayout0 );
								relativeLayout1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
								relativeLayout2  = (RelativeLayout) findViewById(R.id.relativeLayout2);
								relativeLayout3  = (RelativeLayout) findViewById( R.id.relativeLayout3 );

								if (relativeLayout3!=null) {
									relativeLayout3.setVisibility( View.VISIBLE );

									likeBtn = (ImageView) findViewById( R.id.likeBtn );
									favBtn = (ImageView) findViewById( R.id.favBtn );
									addFrnBtn = (ImageView) findViewById( R.id.addFrnBtn );
									profileBtn = (ImageView) findViewById( R.id.profileBtn );

									// The like button is hidden on the user's own page and for
									// users already favorited, either in the cache or by the
									// mfavorites extra.
									if (likeBtn!=null) {
										if (username!=null && username.equals( IMService.username ))
											likeBtn.setVisibility( View.INVISIBLE );
										else if ((username!=null && FavoritesController.isFavorites( username )) || isFavorites)
											likeBtn.setVisibility( View.INVISIBLE );
										else if (username!=null) {
											likeBtn.setVisibility( View.VISIBLE );

											if (!FavoritesController.isFavorites( username )) {
												likeBtn.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View arg0) {
														if (!NetworkUtil.isNetworkConnected( Init.instance, Context.CONNECTIVITY_SERVICE )) {
															LayoutInflater inflater = getLayoutInflater();

															View layout = inflater.inflate( MultiPurposeTab.toastId, (ViewGroup) findViewById( R.id.toast_layout_root ) );

															ImageView image = (ImageView) layout.findViewById( R.id.image );
															image.setImageResource( R.drawable.info );

															TextView text = (TextView) layout.findViewById( R.id.text );
															text.setText( getString( R.string.no_active_network ) );

															Toast toast = new Toast( Init.instance );
															toast.setGravity( Gravity.CENTER, 0, 0 );
															toast.setView( layout );
															toast.setDuration( Toast.LENGTH_SHORT );

															toast.show();	
														} else {
															loadingDialog = new ProgressDialog( Photo.this, R.style.AppTheme );

															loadingDialog.setTitle(R.string.like);
															loadingDialog.setMessage(getString(R.string.loading));

															if (loadingDialog != null && !loadingDialog.isShowing()) {
																Init.handler.post( new Runnable() { public void run() {
																	runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			try {
																				loadingDialog.onStart();
																				loadingDialog.show();
																			} catch ( Exception e ) {
																				//
																			}
																		}
																	});
																}});
															}

															updFav = false;

															// A result of 1 or 2 from addFavoritesRequest counts
															// as liked. Otherwise isFavorites is asked, retried
															// once on -1, and a 1 there also counts.
															int result = Init.imService.addFavoritesRequest( username, IMService.username );

															if (result == 1 || result == 2) {
																updFav = true;
																likeBtn.setVisibility( View.GONE );
															} else {
																result = Init.imService.isFavorites( username );

																if (result == -1) {
																	result = Init.imService.isFavorites( username );
																}

																if (result == 1) {
																	updFav = true;																	
																	likeBtn.setVisibility( View.GONE );
																}
															}

															// When not liked, saveInterest records interest and
															// the button is hidden anyway. When liked, the
															// dialog closes and a "liked" toast shows. Both
															// paths dismiss the dialog once more 500 ms later.
															Init.handler.post( new Runnable() { public void run() {	
																if (!updFav) {
																	try {
																		Init.imService.saveInterest( username, true );
																	} finally {
																		likeBtn.setVisibility( View.GONE );

																		try {
																			loadingDialog.dismiss();	
																		} catch ( IllegalArgumentException e ) {
																			//
																		} finally {
																			if (updFav) {
																				Init.imService.getFavoritesList( IMService.username, false );
																			}
																		}	
																	}
																}  else {
																	runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			try {
																				loadingDialog.setCancelable( false );
																				loadingDialog.dismiss();
																			} catch ( Exception e ) {
																				//
																			}
																		}
																	});

																	LayoutInflater inflater = getLayoutInflater();

																	View layout = inflater.inflate( MultiPurposeTab.toastId, (ViewGroup) findViewById( R.id.toast_layout_root ) );

																	ImageView image = (ImageView) layout.findViewById( R.id.image );
																	image.setImageResource( R.drawable.info );

																	TextView text = (TextView) layout.findViewById( R.id.text );
																	text.setText( getString( R.string.liked ) );

																	Toast toast = new Toast( Init.instance );
																	toast.setGravity( Gravity.CENTER, 0, 0 );
																	toast.setView( layout );
																	toast.setDuration( Toast.LENGTH_SHORT );

																	toast.show();	
																}		

																Init.handler.post( new Runnable() {
																	@Override
																	public void run() {
																		Init.handler.postDelayed( new Runnable() { public void run() {
																			runOnUiThread(new Runnable() {
																				@Override
																				public void run() {
																					try {
																						loadingDialog.setCancelable( false );
																						loadingDialog.dismiss();
																					} catch ( Exception e ) {
																						//
																					}
																				}
																			});
																		}}, 500);
																	}
																});
															}});
														}
													} 
												});  
											} else {
												likeBtn.setVisibility( View.GONE );
											}
										}
									}

									if (favBtn!=null) {
										if (username!=null && username.equals( IMService.username ))
											favBtn.setVisibility( View.INVISIBLE );
										else if (username!=null) {
											// The button is disabled only while addToFav runs, and
											// addToFav returns right after posting its work, so
											// the button is enabled again almost at once.
											favBtn.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View arg0) {
													if (!NetworkUtil.isNetworkConnected( Init.instance, Context.CONNECTIVITY_SERVICE )) {
														LayoutInflater inflater = getLayoutInflater();

														View layout = inflater.inflate( MultiPurposeTab.toastId, (ViewGroup) findViewById( R.id.toast_layout_root ) );

														ImageView image = (ImageView) layout.findViewById( R.id.image );
														image.setImageResource( R.drawable.info );

														TextView text = (TextView) layout.findViewById( R.id.text );
														text.setText( getString( R.string.no_active_network ) );

														Toast toast = new Toast( Init.instance );
														toast.setGravity( Gravity.CENTER, 0, 0 );
														toast.setView( layout );
														toast.setDuration( Toast.LENGTH_SHORT );

														toast.show();	
													} else {
														Init.handler.post( new Runnable() { public void run() {
															runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	try {
																		favBtn.setEnabled( false );
																		addToFav();																						
																	} finally {
																		favBtn.setEnabled( true ); 
																	}
																} 
															}); 
														}});
													}
												} 
											});  
										}
									}

									if (addFrnBtn!=null) {
										if (username!=null && username.equals( IMService.username ))
											addFrnBtn.setVisibility( View.INVISIBLE );
										else if (username!=null) {
											// The add-friend button only opens the options menu,
											// which holds the friend and favorite items.
											addFrnBtn.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View arg0) {
													openOptionsMenu();
												} 
											});  
										}
									}

									if (profileBtn!=null) {
										profileBtn.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View arg0) {
												if (!NetworkUtil.isNetworkConnected( Init.instance, Context.CONNECTIVITY_SERVICE )) {
													LayoutInflater inflater = getLayoutInflater();

													View layout = inflater.inflate( MultiPurposeTab.toastId, (ViewGroup) findViewById( R.id.toast_layout_root ) );

													ImageView image = (ImageView) layout.findViewById( R.id.image );
													image.setImageResource( R.drawable.info );

													TextView text = (TextView) layout.findViewById( R.id.text );
													text.setText( getString( R.string.no_active_network ) );

													Toast toast = new Toast( Init.instance );
													toast.setGravity( Gravity.CENTER, 0, 0 );
													toast.setView( layout );
													toast.setDuration( Toast.LENGTH_SHORT );

													toast.show();	
												} else {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															try {
																profileBtn.setEnabled( false );
																openProfile();
															} catch ( Exception e ) {
																//
															} finally {
																profileBtn.setEnabled( true );
															}
														}
													});
												}
											} 
										});
									}
								}

								if (username==null || username.equals( "" )) {
									titleTxt.setText(getString( R.string.photo ));												
								} else {
									titleTxt.setText( username );
									
									// The call button shows only for other users, from API level
									// 4, and while IMService.isMeditation is off. With no network,
									// a toast appears in place of the call.
									if ( !username.equals( IMService.username ) && Integer.valueOf( android.os.Build.VERSION.SDK ) >= 4 && !IMService.isMeditation ) {
										final Button call = (Button) findViewById(R.id.call);  
										call.setVisibility( View.VISIBLE );
										call.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												if (!NetworkUtil.isNetworkConnected( Init.instance, Context.CONNECTIVITY_SERVICE )) {
													LayoutInflater inflater = getLayoutInflater();

													View layout = inflater.inflate( MultiPurposeTab.toastId, (ViewGroup) findViewById( R.id.toast_layout_root ) );

													ImageView image = (ImageView) layout.findViewById( R.id.image );
													image.setImageResource( R.drawable.info );

													TextView text = (TextView) layout.findViewById( R.id.text );
													text.setText( getString( R.string.no_active_network ) );

													Toast toast = new Toast( Init.instance );
													toast.setGravity( Gravity.CENTER, 0, 0 );
													toast.setView( layout );
													toast.setDuration( Toast.LENGTH_SHORT );

													toast.show();	
												} else {
													ValidateCall.check( Photo.this, username, false );
												}
											}
										});        				
									}
								}

								if (username!=null && IMService.username!=null) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// When no profile is cached for the viewed user, a
											// getProfileList request is queued with the name
											// wrapped in single quotes.
											if (ProfileController.getProfileInfo( username )==null) {
												IMService.httpPostSE.exe( new IMService.HttpPostSerialExecutor.Params( false, 0, IMService.username, null, null, null, null, null, null, 
														"'" + username + "'", null, null, false, "getProfileList", true, false, false ));
											}
										}                 			
									});
								}

								// The receiver filters on SHOW_PROFILE only. A registration error
								// is swallowed, and receiverRegistered stays true.
								IntentFilter it = new IntentFilter();
								it.addAction(SHOW_PROFILE);

								try {
									registerReceiver( messageReceiver, it );
								} catch ( Exception e ) {
									//
								}
							}

							// Until showProfile has run, each resume schedules the first image
							// load 200 ms later.
							if (!showProfileLoaded) {
								Init.handler.postDelayed(
										new Runnable() {
											@Override
											public void run() {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														// total starts as the header count when
														// getNoOfPhotos returns more than -1.
														// downloadHeaderImg may replace it with headers plus
														// gallery.
														int c = Init.imService.getNoOfPhotos( username, false, true );

														if (c > -1) {                          		
															total = c;
														}

														downloadHeaderImg( null ); 
													} 
												});                 			
											}
										}, 200);
							}

							Init.handler.postDelayed( new Runnable() { public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {          						
										hideAnimate();
										stopAnimate();
									}
								});
							}}, 1000);

							// Each resume starts an analytics session and sends a photo screen
							// event.
							EasyTracker.getTracker().setStartSession( true );	
							EasyTracker.getTracker().sendEvent( "app_flow", "photo", "", null );
						} catch ( Exception e ) {
							//
						}
					}
				});		
			}
		}, 100);			
	}

	/**
	 * On each configuration change the overlay is hidden, and JavaScript follows the orientation,
	 * as in downloadHeaderImg.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		Init.handler.post( new Runnable() {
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
		});
		
		CustomWebView webview = this.webview;
		
		try {
			if (webview!=null) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					this.webview.getSettings().setJavaScriptEnabled(true);
				} else {
					this.webview.getSettings().setJavaScriptEnabled(false);
				}
			}
		} catch ( Exception e ) {
			//
		}
	}
	
	/**
	 * Wires the ad banner. Both ad containers stay hidden until onAdLoaded shows them, and a
	 * failed load is only logged with AdmobUtil's reason text. The UI work runs through the
	 * instance field set in the constructor.
	 */
	private void startMobfox() {	
		Init.handler.post( new Runnable() {
			@Override
			public void run() {
				instance.runOnUiThread(new Runnable() {
					@Override
					public void run() { 	
						mobfoxLayout = (LinearLayout) findViewById(R.id.mobfoxContent);
						
						frameLayout = (FrameLayout) findViewById( R.id.frameLayout );
						frameLayout.setVisibility( View.GONE );
						
						admobLayout = (LinearLayout) findViewById(R.id.admobLayout);
						admobLayout.setVisibility(View.GONE);
						
						adView = (AdView) findViewById(R.id.adView);
						
						adView.setAdListener( new AdListener() {
			    			@Override
			    			public void onAdClosed() {
			    				Log.d( TAG, "onAdClosed" );
			    			}

			    			@Override
			    			public void onAdFailedToLoad(int error) {
			    				String message = "onAdFailedToLoad: " + AdmobUtil.getErrorReason( error );
			    				Log.d( TAG, message );
			    			}

			    			@Override
			    			public void onAdLeftApplication() {
			    				Log.d( TAG, "onAdLeftApplication" );
			    			}

			    			@Override
			    			public void onAdOpened() {
			    				Log.d( TAG, "onAdOpened" );
			    			}

			    			@Override
			    			public void onAdLoaded() {
			    				Log.d( TAG, "onAdLoaded" );
			    				
			    				admobLayout.setVisibility( View.VISIBLE );
			    				frameLayout.setVisibility( View.VISIBLE );
			    			}
							
						});
						
						adRequest = new AdRequest.Builder().build();
						adView.loadAd( adRequest );
					}
				});
			}
		});		
	}
	
    /**
     * Turns horizontal flings into page moves. A one-finger fling more than 100 px to the left at
     * over 800 px/s presses next, and the mirror fling presses back, each only when that button is
     * visible. From x 500 to x 320 at -1200 px/s goes next. Strong vertical flings, upward at the
     * end of the content or downward anywhere, are consumed without action.
     */
    private class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	boolean returnValue = false;
        	
        	try {
        		if (e1!=null && e2!=null) {
        			// Multi-finger gestures are left alone, so pinch zoom is never taken for a
        			// page move.
        			if (e1.getPointerCount()> 1 || e2.getPointerCount()> 1) {
            			//do nothing
            		} else if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 800 ) {
                		if (nextButton.getVisibility() == ImageView.VISIBLE) {
                			nextButton.performClick();
                		}
                		
                		returnValue = true;
                    } else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 800 ) {
                		if (backButton.getVisibility() == ImageView.VISIBLE) {
                			backButton.performClick();
                		}
                		
                		returnValue = true;
                    } else if ((e1.getY() - e2.getY() > 100 && Math.abs(velocityY) > 800 && 
                    		webview.getScrollY() >= (webview.getScale() * (webview.getContentHeight() - webview.getHeight()))) 
                    		|| (e2.getY() - e1.getY() > 100 && Math.abs(velocityY) > 800)) {
                    	returnValue = true;
                    }
        		}        		
        	} catch (Exception e) {
        		//
        	}
        	
            return returnValue;
        }
    }

	/**
	 * All the work starts in onPreExecute: the controls are set on the UI thread and the image is
	 * fetched on a pool thread; doInBackground does nothing. The overlay is cleared after 1000 ms,
	 * and again 5000 ms after execution as a timeout.
	 */
	private class ShowWebviewTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... args) {  
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			Init.handler.post( new Runnable() {
				public void run() {
					runOnUiThread(new Runnable() { 
						public void run() {
							if (webview!=null) {
								webview.clearView();
							}

							// Same paging rules as showButton, except that the left slot also
							// hides back. This runs before the fetch, so the label updates at
							// once.
							if (headerimg.equals( "left" )) {
								webview.clearView();
								backButton.setVisibility( Button.INVISIBLE );

								page = 1;

								if (page < total) {
									nextButton.setVisibility( Button.VISIBLE );
								} else {
									nextButton.setVisibility( Button.INVISIBLE );
								}
							} else if (headerimg.equals( "center" )) {
								backButton.setVisibility( Button.VISIBLE );

								page = 2;

								if (page < total) {
									nextButton.setVisibility( Button.VISIBLE );
								} else {
									nextButton.setVisibility( Button.INVISIBLE );
								}
							} else if (headerimg.equals( "right" )) {
								backButton.setVisibility( Button.VISIBLE );

								if (photos!=null && photos.size()> 0) 
									nextButton.setVisibility( Button.VISIBLE );
								else
									nextButton.setVisibility( Button.INVISIBLE );

								page = 3;
							} else {
								backButton.setVisibility( Button.VISIBLE );

								if (photos!=null && currPhotoId < photos.size()) {

									if (photos!=null && currPhotoId < photos.size()-1) {
										nextButton.setVisibility( Button.VISIBLE );
									} else {
										nextButton.setVisibility( Button.INVISIBLE );
									}
								}
							}

							pageNo.setText( new StringBuilder().append( String.valueOf( page ) ).append( " / " ).append( total ).toString() );

							relativeLayout2.setVisibility( View.VISIBLE );
						}  
					});

					// Nothing is fetched while url is unset or empty; the controls above are still
					// refreshed.
					if (url != null && !url.equals( "" )) {
						Init.handler.post( new Runnable() {
							public void run() {
								try {
									Init.threadPool.submit(new Runnable() {
										public void run() {
											if (webview !=null) {
												InputStream in = null;
												HttpURLConnection urlConnection = null;
												String spec = null;

												boolean isLeftExist = false;
												boolean skipPending = true;

												try {
													URL imgurl;

													// When viewing another user whose photos are
													// pending, skipPending starts false. Only a header
													// slot whose approved, resized variant answers 200
													// turns it back on. A pending gallery photo is
													// therefore not fetched at all.
													if (!(username.equals( IMService.username )) && (mphotoapproval !=null && mphotoapproval.equals( "pending" ))) {
														skipPending = false;

														if (headerimg.equals( "left" ) || headerimg.equals( "center" ) || headerimg.equals( "right" )) {
															spec = "http://www.photoshare.example/uploader/image.php?width=" + Init.threeHundredEightySixDp + "&height=" + Init.threeHundredEightySixDp + "&image=/users/headerimg/" + username + "/header_" + headerimg + "_approved.jpg";
															imgurl = new URL( spec );

															urlConnection = (HttpURLConnection) imgurl.openConnection();
															urlConnection.setRequestProperty( "User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-GB; " +
																	"    rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13 (.NET CLR 3.5.30729)" );

															if (urlConnection!=null && urlConnection.getResponseCode()==200) {
																skipPending = true;
															}
														}
													} 

													// The probe connection only decides skipPending. It
													// is disconnected and dropped here so the real request
													// below is always a fresh connection to the plain
													// image file.
													if (urlConnection!=null)
														urlConnection.disconnect();

													urlConnection = null;

													// The plain file request is made only when no
													// pending check blocked it; otherwise urlConnection
													// stays null and nothing below runs.
													if (skipPending) {
														spec = new StringBuilder().append( url ).append( "/" ).append( headerimg ).append( ".jpg" ).toString();
														imgurl = new URL( spec );

														urlConnection = (HttpURLConnection) imgurl.openConnection();
														urlConnection.setRequestProperty( "User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-GB; " +
																"    rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13 (.NET CLR 3.5.30729)" );
													}

													if (urlConnection!=null) {
														// max-stale of 60 * 5 = 300 s lets a cached response
														// up to five minutes past expiry serve the request
														// while caches are on.
														urlConnection.addRequestProperty("Cache-Control", "max-stale=" + 60 * 5);
														urlConnection.setUseCaches( true );

														// The body is read only after a 200. Any other code
														// skips the image branch and falls through to the
														// owner or slot checks.
														if (urlConnection.getResponseCode()==200)
															in = urlConnection.getInputStream();

														if (in!=null || urlConnection.getResponseCode()==200) {
															if (headerimg !=null && headerimg.equals( "left" )) {
															}

															if (in == null) 
																in = new BufferedInputStream( urlConnection.getInputStream() );

															ByteArrayOutputStream out = new ByteArrayOutputStream();

															// Bytes are copied one read() at a time into memory,
															// so the whole image is held before it is encoded.
															while (true) {
																int c = in.read();
																if (c == -1) 
																	break;

																out.write( c );
															}

															byte[] imageRaw = out.toByteArray();

															if (spec!=null) {
																// When an HttpResponseCache is installed, the
																// response is stored under the request URI.
																HttpResponseCache cache = HttpResponseCache.getInstalled();

																if(cache != null) {
																	cache.put( new URI( spec ) , urlConnection);
																}
															}

															out.flush();

															//disconnect
															urlConnection.disconnect(); 
															in.close();
															out.close();

															// Base64 turns the JPEG into a data URI, so the page
															// needs no further request to show the image.
															String image64 = Base64.encodeBytes( imageRaw );

															// The inline script fits the image to the body. It
															// compares the absolute height and width gaps, and
															// uses the body height only when the height gap is
															// larger and the image is wider than the body;
															// otherwise it uses the body width. With a 360 by
															// 640 body and an 800 by 600 image, the gaps are 40
															// and 440, so the width becomes 360.
															String html = new StringBuilder().append("<script type='text/javascript'>function resize(image){" +
																	"var differenceHeight = document.body.clientHeight - image.clientHeight;" +
																	"var differenceWidth  = document.body.clientWidth  - image.clientWidth;" +
																	"if (differenceHeight < 0) differenceHeight = differenceHeight * -1;" +
																	"if (differenceWidth  < 0) differenceWidth  = differenceWidth * -1;" +
																	"if (differenceHeight > differenceWidth && document.body.clientWidth < image.clientWidth)" +
																	"{image.style['height'] = document.body.clientHeight + 'px';}" +
																	"else{image.style['width'] = document.body.clientWidth + 'px';}" +
																	"image.style['margin'] = 0;document.body.style['margin'] = 0;}" +
																	"</script><table width=\"" + maxWidth + "\" " +
																	"height=\"" + maxHeight + "\" " +
																	"align=\"center\" valign=\"center\"><tr><td><center>" +
															"<img src=\"data:image/jpeg;base64," + image64 + "\" onload=\"resize(this);\"></td></tr></center></table>").toString();

															showHtml( new StringBuilder().append( url ).append( "/" ).append( headerimg ).append(".jpg").toString(), html );
														} else if (Init.imService!=null && username!=null && IMService.username!=null &&  username.equals( IMService.username )) {
															// Without a 200, the owner still gets a page that
															// points straight at a .png file of the same name in
															// the user's folder.
															String html = new StringBuilder().append("<script type='text/javascript'>" +
																	"function resize(image){" +
																	"var differenceHeight = document.body.clientHeight - image.clientHeight;" +
																	"var differenceWidth  = document.body.clientWidth  - image.clientWidth;" +
																	"if (differenceHeight < 0) differenceHeight = differenceHeight * -1;" +
																	"if (differenceWidth  < 0) differenceWidth  = differenceWidth * -1;" +
																	"if (differenceHeight > differenceWidth && document.body.clientWidth < image.clientWidth)" +
																	"{image.style['height'] = document.body.clientHeight + 'px';}" +
																	"else{image.style['width'] = document.body.clientWidth + 'px';}" +
																	"image.style['margin'] = 0;document.body.style['margin'] = 0;}" +
																	"</script><table width=\"" + maxWidth + "\" " +
																	"height=\"" + maxHeight + "\" " +
																	"align=\"center\" valign=\"center\"><tr><td>" +
																	"<center><img src=\"" + TextUtils.htmlEncode( url + "/" + headerimg + ".png" ) + "\" onload=\"resize(this);\">" +
															"</td></tr></center></table>").toString();

															showHtml( new StringBuilder().append( url ).append( "/" ).append( headerimg ).append(".jpg").toString(), html );
														} else if (isLeftExist) {
															runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	if (headerimg.equals( "left" )) {
																		headerimg = "center";
																		downloadHeaderImg( "0" );
																	} else if (headerimg.equals( "center" )) {
																		headerimg = "right";
																		downloadHeaderImg( "1" );
																	} else if (headerimg.equals( "right" )) {
																		downloadHeaderImg( null );
																	}
																}
															});
														}
													}
												} catch (Exception ex) {
													//
												} finally {
													// Runs after every attempt, success or failure. It
													// closes the stream, disconnects, and clears the
													// WebView's disk cache as well as its memory cache.
													if (in!=null) {
														try {
															in.close();
														} catch ( Exception e ) {
															//
														}
													}

													if (urlConnection!=null)
														urlConnection.disconnect();

													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															webview.clearCache( true );
														}
													});
												}
											} 
										}
									});
								} catch ( Exception e ) {
									//
								}
							}
						}); 
					}
				}
			});

			Init.handler.postDelayed( new Runnable() {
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
			}, 1000);
		}

		@Override
		protected void onPostExecute(String unused) {
			// This 5 s fallback hides the overlay even when the 1000 ms hide ran before the fetch
			// finished.
			Init.handler.postDelayed( new Runnable() {	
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
			}, 5000); //5 seconds timeout
		}
	}
}
