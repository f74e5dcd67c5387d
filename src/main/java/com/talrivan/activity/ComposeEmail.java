/*
 * Shows the user's favorite contacts in a list and opens a dialog that composes and sends an email
 * to the tapped contact. On resume, the contacts are loaded from FavoritesController into
 * ComposeEmailAdapter. A broadcast receiver reloads them when profile data arrives. Tapping a
 * row's email icon checks the user's face photo and the contact's unread-message state through
 * Init.imService, and only on success calls composeEmail. Sending runs on a Timer that retries a
 * few times while a background AsyncTask waits for it on a latch. The static progress dialogs and
 * the message, subject, to and textRemaining fields are shared by these flows, and each new
 * compose dialog rebinds the view fields.
 */
package com.talrivan.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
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
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import com.talrivan.model.FavoritesInfo;
import com.talrivan.model.ProfileController;
import com.talrivan.model.ProfileInfo;
import com.talrivan.service.IMService;
import com.talrivan.util.BackgroundSelector;
import com.talrivan.util.ImageManager;
import com.talrivan.util.KeyboardUtil;
import com.talrivan.util.NetworkUtil;
import com.talrivan.util.PhotoToLoad;
import com.talrivan.util.TaskUtil;
import com.talrivan.util.ViewUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.todddavies.components.progressbar.ProgressWheel;

import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * A ListActivity whose rows come from the inner ComposeEmailAdapter. The compose dialog, the menu
 * refresh and the resume-time load all run through nested handler posts, thread-pool tasks and
 * AsyncTasks that end up back on the UI thread.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ComposeEmail extends ListActivity {

  /**
   * Log tag written by MessageReceiver when a broadcast arrives.
   */
  private static final String TAG = "ComposeEmail";

  /**
   * Face image in the most recent compose dialog; onDestroy strips and unbinds it.
   */
  private ImageView userface;

  /**
   * Recipient label in the most recent compose dialog. Its text is sent as the recipient name, and
   * hideKeyboard takes its window token, so composeEmail must have run before hideKeyboard is
   * called.
   */
  private TextView to;

  /**
   * Character counter in the compose dialog; the message watcher updates it only while this is
   * non-null.
   */
  private TextView textRemaining;

  /**
   * Subject field of the latest compose dialog. It is reassigned on every composeEmail call, so
   * the watchers and the send timer always read the newest dialog's views.
   */
  private EditText subject;

  /**
   * Message field of the latest compose dialog, read by the home-button check, the send
   * validation, the send timer and the message watcher.
   */
  private EditText message;

  /**
   * Text of the message and the subject just before each edit. The watchers restore these
   * snapshots when an edit pushes a field over its limit.
   */
  private String currentTxt;
  private String currentSubj;

  /**
   * Single adapter created in onCreate. Its data arrays stay null, and the list shows no rows,
   * until updateEmailContact or updateData supplies them.
   */
  private ComposeEmailAdapter composeEmailAdapter;

  /**
   * Scratch face bitmap shared by every getView call. Each row overwrites it, so the email touch
   * listener copies the value into a local when the row is bound.
   */
  private Bitmap fuserfaceIcon = null;

  /**
   * Toast built by the email-icon check runnable. It is shown only if that check produced a
   * message text.
   */
  private Toast toast = null;

  /**
   * Ids passed to showDialog and handled in onCreateDialog.
   */
  private static final int DISCARD_FAVORITES_NOT_CONNECTED_TO_NETWORK = 0;
  private static final int EMAIL_FAILED = 1;
  /**
   * Options-menu item ids. They reuse 0 and 1, but menu ids and dialog ids are looked up
   * separately, so they do not clash.
   */
  private static final int REFRESH_CONTACT = 0;
  private static final int CLOSE_ID = 1;

  /**
   * Timer for the current send. It is created in doInBackground and cancelled and cleared once the
   * send succeeds or gives up.
   */
  private Timer timer;

  /**
   * Receiver for UPDATE_PROFILE_DATA, registered in onResume and unregistered in onDestroy.
   */
  public MessageReceiver messageReceiver = new MessageReceiver();

  /**
   * Records whether messageReceiver is registered, so onResume registers it once and onDestroy
   * unregisters it only when set.
   */
  private boolean receiverRegistered = false;
  
  /**
   * Progress dialog shared by the menu refresh, the email-icon check and the first contact load.
   * Each flow replaces it with a new instance, and a delayed dismiss acts on whichever instance
   * the field holds when it runs.
   */
  private static ProgressDialog favoritesDialog = null;

  /**
   * Progress dialog shown while an email is being sent; it is dismissed together with the compose
   * dialog in onPostExecute.
   */
  private static ProgressDialog sendEmailDialog = null;
  
  /**
   * Set by updateEmailContact; onResume starts the first contact load only while this is still
   * false.
   */
  private boolean showEmailContactLoaded = false;

  /**
   * Loading overlay in the list layout, hidden by hideAnimate once contacts are shown.
   */
  private RelativeLayout relativeLayout0;

  /**
   * Spinner driven by startAnimate and stopAnimate; both helpers do nothing while it is null.
   */
  private ProgressWheel loadingImage;

  /**
   * Broadcast action that MessageReceiver is registered for; the same string is the receiver's
   * IntentFilter action.
   */
  public static final String UPDATE_PROFILE_DATA = "Profile Update Data";

  /**
   * Sets up the custom title bar, hides the title's menu controls and attaches an empty adapter.
   * Loading the contacts is left to onResume.
   */
  @TargetApi(Build.VERSION_CODES.ECLAIR)
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The custom-title feature must be requested before setContentView, and its layout set with
    // setFeatureInt after it; the framework rejects the other order.
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(R.layout.list_screen_no_emailcontact);

    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

    TextView titleTxt = (TextView) findViewById(R.id.title);
    titleTxt.setText(getString(R.string.contacts));

    relativeLayout0 = (RelativeLayout) findViewById(R.id.relativeLayout0);

    Button homeBtn = (Button) findViewById(R.id.home);
    // The title's home button acts like the back key. Any exception from onBackPressed is
    // swallowed.
    homeBtn.setOnClickListener(new OnClickListener() {
      @Override
			public void onClick(View v) {
        try {
          onBackPressed();
        } catch (Exception e) {
        }
      }
    });

    TextView menuTxt = (TextView) findViewById(R.id.menuTxt);
    // This screen has no menu button in its title, so the label and the button are hidden.
    menuTxt.setVisibility(View.GONE);

    Button menu = (Button) findViewById(R.id.menu);
    menu.setVisibility(View.GONE);

    composeEmailAdapter = new ComposeEmailAdapter(this);
    setListAdapter(composeEmailAdapter);
    // Keeps the soft keyboard closed when the list opens.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    getListView().setDivider(getResources().getDrawable(R.drawable.list_divider));

   }

  /**
   * Starts the spinner only when it exists and is not already spinning, so repeated resumes do not
   * restart it.
   */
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
   * Hides the overlay that holds the spinner; called once contacts are shown.
   */
  private void hideAnimate() {
    if (relativeLayout0 != null) {
      relativeLayout0.setVisibility(View.GONE);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Starts analytics tracking for this activity and points the tracker at this context.
    EasyTracker.getInstance().activityStart(this);
    EasyTracker.getInstance().setContext(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    // The analytics stop is deferred 100 ms and then run on the UI thread, with any exception
    // swallowed.
    Init.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() { try {EasyTracker.getInstance().activityStop(ComposeEmail.this);} catch (final Exception e) {}}
				});
			}}, 100);
  }

  /**
   * Marks the contacts as loaded before doing anything else. It then passes the current
   * FavoritesController array to the adapter, which notifies the list, turns on fast and smooth
   * scrolling, and removes the loading overlay.
   */
  private void updateEmailContact() {
	  showEmailContactLoaded = true;
	  final FavoritesInfo[] favoritesInfo = FavoritesController.getFavoritesInfo();
	  composeEmailAdapter.setFavoritesList(favoritesInfo);
	  getListView().setSmoothScrollbarEnabled(true);
	  getListView().setFastScrollEnabled(true);
	  getListView().setScrollingCacheEnabled(true);
	  hideAnimate();
	  stopAnimate();
  }

  /**
   * Builds and shows the compose dialog for favorites[post]. The dialog's views are stored in the
   * activity fields that the watchers and the send code read. fusrfaceIcon may be null, in which
   * case the placeholder text is kept and no photo is loaded.
   */
  private void composeEmail(final Bitmap fusrfaceIcon, final FavoritesInfo[] favorites, final int post) {
    // Touching outside the dialog closes it without the discard prompt, and its keyboard starts
    // hidden.
    final Dialog dialog = new Dialog(this, R.style.customTheme);
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    dialog.setCanceledOnTouchOutside(true);
    dialog.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    dialog.setContentView(R.layout.compose_email);
    dialog.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

    TextView titleTxt = (TextView) dialog.findViewById(R.id.title);
    titleTxt.setText(getString(R.string.compose_email));

    Button homeBtn = (Button) dialog.findViewById(R.id.home);
    homeBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        // A confirmation is asked only when the message, after Teltevik.getOriginalString, is
        // non-empty; an empty message closes the dialog at once.
        if (message != null && message.getText() != null
            && Teltevik.getOriginalString(Init.instance, new SpannableString(message.getText())).length() > 0) {
          // Confirmation alert. Yes dismisses the whole compose dialog; No only cancels the alert
          // and keeps the draft.
          AlertDialog.Builder builder = new AlertDialog.Builder(ComposeEmail.this, R.style.Theme_Sherlock_Dialog);
          builder.setMessage(getString(R.string.discard_email)).setCancelable(false).setPositiveButton(
              getString(R.string.YES), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface d, final int which) {
              try {
                dialog.dismiss();
              } catch (final Exception e2) {

              }
            }
          }).setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface d, final int id) {
              d.cancel();
            }
          });
          final AlertDialog alert = builder.create();
          // A transparent window background lets the themed content draw without the default alert
          // frame.
          alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
          alert.show();
          // On phones the message text is capped at 250 px wide; on tablets it keeps its natural
          // width.
          if (!MultiPurposeTab.tabletSize) {
            final TextView textView = (TextView) alert.findViewById(android.R.id.message);
            if (textView != null) {
              textView.setMaxWidth(250);
            }
          }
          // BUTTON1 and BUTTON2 are the older names of the positive and negative buttons. Each is
          // restyled only when the alert returns it.
          Button b = alert.getButton(DialogInterface.BUTTON1);
          if (b != null) {
            b.setTextColor(Color.WHITE);
            b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
          }
          b = alert.getButton(DialogInterface.BUTTON2);
          if (b != null) {
            b.setTextColor(Color.WHITE);
            b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
          }
        } else {
          try {
            dialog.dismiss();
          } catch (final Exception e) {
          }
        }

      }
    });

    TextView menuTxt = (TextView) dialog.findViewById(R.id.menuTxt);
    menuTxt.setVisibility(View.GONE);

    Button menu = (Button) dialog.findViewById(R.id.menu);
    menu.setVisibility(View.GONE);

    // When an icon is given, the placeholder text is cleared and a PhotoToLoad task on the shared
    // pool puts the bitmap into this view.
    userface = (ImageView) dialog.findViewById(R.id.userface);
    if (fusrfaceIcon != null) {
      final TextView noimg = (TextView) dialog.findViewById(R.id.noimg);
      noimg.setText("");
      Init.threadPool.submit(new PhotoToLoad(fusrfaceIcon, userface));
    }

    to = (TextView) dialog.findViewById(R.id.to);
    if (to != null) {
      to.setTextColor(Color.parseColor("#365C84"));
      // The recipient's user name is shown here, and this same text is later sent as the recipient
      // argument.
      to.setText(favorites[post].fusername);
    }
    textRemaining = (TextView) dialog.findViewById(R.id.text_remaining);
    if (textRemaining != null) {
      textRemaining.setTextColor(Color.parseColor("#ff0000"));
      // The counter starts at the full limit; with maxChar at 2000 it reads "2000" followed by the
      // text_remaining string.
      textRemaining.setText(maxChar + " " + getString(R.string.text_remaining));
    }

    message = (EditText) dialog.findViewById(R.id.message_content);
    if (message != null) {
      // The same watcher instances are added to each new dialog's fields; the watchers reach the
      // fields through the activity members, which now point at this dialog.
      message.addTextChangedListener(mTextEditorWatcher);
    }

    subject = (EditText) dialog.findViewById(R.id.subject);
    if (subject != null) {
      subject.addTextChangedListener(mTextEditorWatcher2);
    }

    final Button sendBtn = (Button) dialog.findViewById(R.id.button_send);
    final Button discardBtn = (Button) dialog.findViewById(R.id.button_discard);

    // Validates the draft, then sends it in the background. The progress dialog stays up until the
    // send finishes and 800 ms have passed.
    sendBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View arg0) {

        // Disabled first so a second tap cannot start a parallel send. Both the failed-validation
        // branch and onPostExecute turn it back on.
        sendBtn.setEnabled(false);

        // Both the subject and the message must be non-empty; the message is measured after
        // Teltevik.getOriginalString, so only that text counts.
        if (subject.getText().length() > 0
            && Teltevik.getOriginalString(Init.instance, new SpannableString(message.getText())).length() > 0) {

          // A new progress dialog is made for each send. It is shown through a handler post that
          // then runs on the UI thread.
          sendEmailDialog = new ProgressDialog(ComposeEmail.this, R.style.AppTheme);
          sendEmailDialog.setTitle(R.string.compose_email);
          sendEmailDialog.setMessage(getString(R.string.loading));
          if (sendEmailDialog != null && !sendEmailDialog.isShowing()) {
          
            Init.handler.post(new Runnable() {
              @Override
              public void run() {
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                	try {sendEmailDialog.onStart();sendEmailDialog.show();} catch (final Exception e) {}
                  }
                });
              }
            });
          }

          // The background thread does nothing but wait for the timer below to report a result, so
          // the UI thread never blocks on the network.
          new AsyncTask<Integer, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(final Integer... params) {
              // The latch is released exactly once, when the timer finishes; the one-element array
              // carries the result out of the anonymous TimerTask.
              final CountDownLatch done = new CountDownLatch(1);
              final boolean[] sent = new boolean[1];
              timer = new Timer();
              // The send runs on a Timer tick; doInBackground waits for the success or last retry
              // and returns the send result, so onPostExecute closes the dialogs 800 ms after that
              // and tells a failure.
              timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                  // A tick with no network does nothing and does not count as a try, so sending
                  // waits until a later tick finds a connection.
                  if (NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE)) {
                    boolean result = false;
                    // Sends the subject, the sender, the recipient name, the encoded message and
                    // both user ids. The message is encoded from its plain string, so any spans in
                    // the field are dropped.
                    final int rs = Init.imService.composeEmail(subject.getText().toString(), IMService.username,
                        to.getText().toString(), Teltevik.encodeMessage(new SpannableString(message.getText().toString())),
                        IMService.userid, favorites[post].fuserid, null);
                    try {
                      // Only -99 or a value of -1 or more counts as sent. For example, -1 and 5
                      // succeed, while -2 fails and is retried.
                      if (rs == -99 || rs >= -1) {
                        result = true;
                      }
                      // A failure while the counter is below 3 just increments it and waits for
                      // the next tick 3 s later. Traced: fails at 0→1, 1→2, 2→3, and a fourth
                      // failure at 3 reaches the else branch. That gives at most four connected
                      // attempts.
                      if (msgTryCount < 3 && !result) {
                        msgTryCount++;
                      } else {
                        msgTryCount = 0;
                        // Once the send finishes, either way, the email list is fetched again when
                        // the service reports it is over schedule, and the last-read time is
                        // stamped first.
                        if (Init.imService.isEmailOverScheduled()) {

                          Init.handler.post(new Runnable() {
                            @Override
                            public void run() {
                              IMService.emailLastReadTime = System.currentTimeMillis();
                              final HttpPostSerialExecutorTask hset = new HttpPostSerialExecutorTask();
                              hset.setParam(false, 0, IMService.username, null, null, null, null, null, null, null, null, null,
                                  false, "getEmailList", false, false, false);
                              hset.executeOnExecutor(Executors.newCachedThreadPool(), new String[] {});
                            }
                          });
                        }
                        // The finally block always records the result and releases the latch, even
                        // if cancelling the timer throws, so doInBackground always returns.
                        try {
                          timer.cancel();
                          timer.purge();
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
              }, 0, 3000L);
              // An interrupted wait counts as a failed send.
              try {
                done.await();
              } catch (final InterruptedException e) {
                return false;
              }
              return sent[0];
            }

            @Override
            protected void onPostExecute(final Boolean result) {
              // After 800 ms on the UI thread, the send button is re-enabled, and the progress and
              // compose dialogs are dismissed. A failed send then opens the EMAIL_FAILED alert.
              Init.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      try {
                        sendBtn.setEnabled(true);
                        sendEmailDialog.setCancelable(false);
                        sendEmailDialog.dismiss();
                        dialog.dismiss();
                      } catch (final Exception e1) {
                        
                      }
                      if (!result) {
                        showDialog(EMAIL_FAILED);
                      }
                    }
                  });
                }
              }, 800L);
            }
          }.executeOnExecutor(Executors.newCachedThreadPool(), new Integer[] {});
        } else {
          // An empty subject or empty message shows the send_email_error toast, and the button is
          // enabled again straight away.
          final LayoutInflater inflater = getLayoutInflater();
          final View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup) findViewById(R.id.toast_layout_root));
          final ImageView image = (ImageView) layout.findViewById(R.id.image);
          image.setImageResource(R.drawable.info);
          final TextView toastTxt = (TextView) layout.findViewById(R.id.text);
          toastTxt.setText(getString(R.string.send_email_error));
          final Toast toast = new Toast(Init.instance);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.setView(layout);
          toast.setDuration(Toast.LENGTH_SHORT);
          toast.show();
          sendBtn.setEnabled(true);
        }

      }
    });

    // Unlike the home button, discard always asks for confirmation, even when the draft is empty.
    discardBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ComposeEmail.this, R.style.Theme_Sherlock_Dialog);
        builder.setMessage(getString(R.string.discard_email)).setCancelable(false).setPositiveButton(
            getString(R.string.YES), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface d, final int which) {
            try {
              dialog.dismiss();
            } catch (final Exception e1) {

            }
          }
        }).setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
          @Override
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
        Button b = alert.getButton(DialogInterface.BUTTON1);
        if (b != null) {
          b.setTextColor(Color.WHITE);
          b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
          b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
        }
        b = alert.getButton(DialogInterface.BUTTON2);
        if (b != null) {
          b.setTextColor(Color.WHITE);
          b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
          b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
        }
      }
    });

    // The back key inside the dialog only hides the keyboard and is consumed. The dialog is closed
    // only by home, discard, an outside touch or a finished send.
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	hideKeyboard();
          return true;
        }
        return false;
      }
    });
    // Showing can fail if the activity window is gone; that exception is swallowed.
    try {
      dialog.show();
    } catch (final Exception e) {
      
    }

  }

  /**
   * Hides the keyboard using the recipient label's window token.
   */
  public void hideKeyboard() {
    KeyboardUtil.hideKeyboard(to.getWindowToken(), Init.instance);
  }

  /**
   * Opens the Loading screen and flashes the tapped row. If no profile for fusername is cached, it
   * runs a getProfileList request, then reads the cache again. A profile found there opens the
   * Profile activity; otherwise the loading animation is hidden and a failure toast is shown.
   */
  private void showProfile(final String fusername, final View view) {
    final Intent i = new Intent(this, Loading.class);
    startActivity(i);
    BackgroundSelector.changeColor(view, Init.handler, this);
    final ProfileInfo pInfo;
    if (ProfileController.getProfileInfo(fusername) == null) {
      // The user name is sent wrapped in single quotes; a name x goes out as 'x'.
      IMService.httpPostSE.exe(new IMService.HttpPostSerialExecutor.Params(false, 0, IMService.username, null, null, null,
          null, null, null, "'" + fusername + "'", null, null, false, "getProfileList", true, true, false));
    }
    pInfo = ProfileController.getProfileInfo(fusername);
    if (pInfo != null) {
      final Intent i2 = new Intent(this, Profile.class);
      // Every ProfileInfo field is passed as its own string extra under the same key.
      i2.putExtra("musername", pInfo.musername);
      i2.putExtra("msex", pInfo.msex);
      i2.putExtra("monlinestatus", pInfo.monlinestatus);
      i2.putExtra("mheadline", pInfo.mheadline);
      i2.putExtra("maboutuser", pInfo.maboutuser);
      i2.putExtra("mage", pInfo.mage);
      i2.putExtra("mstate", pInfo.mstate);
      i2.putExtra("mcity", pInfo.mcity);
      i2.putExtra("mcountry", pInfo.mcountry);
      i2.putExtra("muserstatus", pInfo.muserstatus);
      i2.putExtra("mphotoapproval", pInfo.mphotoapproval);
      i2.putExtra("mfromage", pInfo.mfromage);
      i2.putExtra("mtoage", pInfo.mtoage);
      i2.putExtra("mrelationship", pInfo.mrelationship);
      i2.putExtra("mbodytype", pInfo.mbodytype);
      i2.putExtra("methnic", pInfo.methnic);
      i2.putExtra("mreligious", pInfo.mreligious);
      i2.putExtra("mheight", pInfo.mheight);
      i2.putExtra("msmoke", pInfo.msmoke);
      i2.putExtra("mdrink", pInfo.mdrink);
      i2.putExtra("mexercise", pInfo.mexercise);
      i2.putExtra("mdiet", pInfo.mdiet);
      i2.putExtra("mintent", pInfo.mintent);
      i2.putExtra("meducation", pInfo.meducation);
      i2.putExtra("moccupation", pInfo.moccupation);
      i2.putExtra("msign", pInfo.msign);
      i2.putExtra("mbodyarts", pInfo.mbodyarts);
      i2.putExtra("mhavekids", pInfo.mhavekids);
      i2.putExtra("mwantkids", pInfo.mwantkids);
      i2.putExtra("minterest", pInfo.minterest);
      i2.putExtra("mlanguages", pInfo.mlanguages);
      i2.putExtra("allowshare", pInfo.allowshare);
      // Tells Profile which screen launched it, here the simple name "ComposeEmail".
      i2.putExtra("activity", ComposeEmail.class.getSimpleName());
      // Reset before launching so Profile starts with the home-press flag cleared.
      Init.showProfileHomePressed = false;
      // CLEAR_TOP removes any activities above an existing Profile instance instead of stacking
      // another one.
      startActivity(new Intent(i2).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    } else {
      // Broadcasts "Hide Animate" with a placeholder extra so the Loading screen can stop its
      // animation.
      final Intent ii = new Intent("Hide Animate");
      ii.putExtra("", "");
      sendBroadcast(ii);
      final LayoutInflater inflater = getLayoutInflater();
      final View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup) findViewById(R.id.toast_layout_root));
      final ImageView image = (ImageView) layout.findViewById(R.id.image);
      image.setImageResource(R.drawable.info);
      final TextView toastTxt = (TextView) layout.findViewById(R.id.text);
      toastTxt.setText(getString(R.string.show_profile_failed));
      final Toast toast = new Toast(Init.instance);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.setView(layout);
      toast.setDuration(Toast.LENGTH_SHORT);
      toast.show();
    }
  }

  /**
   * Adds the refresh item first and the close item second, keeping whatever the superclass
   * returned.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final boolean result = super.onCreateOptionsMenu(menu);
    menu.add(0, REFRESH_CONTACT, 0, R.string.refresh_contact).setIcon(R.drawable.ic_menu_refresh);
    menu.add(0, CLOSE_ID, 1, R.string.close).setIcon(R.drawable.ic_menu_lock_power_off);
    return result;
  }

  @SuppressWarnings("null")
  @Override
  public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
    switch (item.getItemId()) {
      // Shows the updating-contacts progress dialog through nested posts. It then queues a
      // getFavoritesList request on a fresh executor from a pool thread.
      case REFRESH_CONTACT:
    	favoritesDialog = new ProgressDialog(this, R.style.AppTheme);
    	favoritesDialog.setTitle(getString(R.string.updating_contacts));
    	favoritesDialog.setMessage(getString(R.string.loading));
        Init.handler.post(new Runnable() {
          @Override
          public void run() {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (favoritesDialog != null && !favoritesDialog.isShowing()) {
                  Init.handler.post(new Runnable() {
                    @Override
                    public void run() {
                      runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                       	try {favoritesDialog.onStart();favoritesDialog.show();} catch (final Exception e) {}
                        }
                      });
                    }
                  });
                }
              }
            });
            // The request is only started here, and the finally block starts a new thread that
            // tries to dismiss the dialog straight away, with exceptions swallowed. The dismissal
            // does not wait for the list to arrive.
            Init.threadPool.submit(new Runnable() {
              public void run() {
                new AsyncTask<Integer, Void, Boolean>() {
                  @Override
                  protected Boolean doInBackground(final Integer... params) {
                    Init.handler.post(new Runnable() {
                      @Override
                      public void run() {
                        try {
                          final HttpPostSerialExecutorTask hset = new HttpPostSerialExecutorTask();
                          hset.setParam(false, 0, IMService.username, null, null, null, null, null, null, null, null, null,
                              false, "getFavoritesList", false, false, false);
                          hset.executeOnExecutor(Executors.newCachedThreadPool(), new String[] {});
                        } finally {
	                          final Thread thread = new Thread(){public void run() {
	                        	  try {
	                                favoritesDialog.dismiss();
	                              } catch (final Exception e) {
	                              }
	                        	}};
	                          thread.start();
                        }
                      }
                    });
                    return true;
                  }

                  @Override
                  protected void onPostExecute(final Boolean result) {}
                }.executeOnExecutor(Executors.newCachedThreadPool(), new Integer[] {});

              }
            });
          }
        });
        break;

      // Finishes this screen. When the friend list was loaded, it also fires the tab pending
      // intent; a cancelled intent is ignored.
      case CLOSE_ID:
        try {
          finish();
        } finally {
          if (Init.showFriendListLoaded) {
            try {
              Init.multiPurposeTabPendingIntent.send();
            } catch (final PendingIntent.CanceledException e) {  }
          }
        }
        break;

      default:
        return super.onMenuItemSelected(featureId, item);
    }
    // Both handled items report the selection as consumed.
    return true;
  }

  /**
   * Builds and shows each alert directly and returns null, so the framework keeps no dialog to
   * reuse. Every showDialog call for these ids therefore builds a fresh alert.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    switch (id) {
      // Alert for a favorites change made without a network connection; its single OK button only
      // closes it.
      case DISCARD_FAVORITES_NOT_CONNECTED_TO_NETWORK:
        	final AlertDialog.Builder builder0 = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog)
            .setTitle(R.string.discard_selected_favorites).setMessage(R.string.not_connected_to_network).setPositiveButton(
                R.string.OK, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(final DialogInterface dialog, final int whichButton) {}
                });
        	final AlertDialog alert0 = builder0.create();
        	alert0.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
        	alert0.show();
          if (!MultiPurposeTab.tabletSize) {
          final TextView textView = (TextView) alert0.findViewById(android.R.id.message);
          if (textView != null) {
            textView.setMaxWidth(250);
          }
        }
        	Button b0 = alert0.getButton(DialogInterface.BUTTON1);
        if (b0 != null) {
          b0.setTextColor(Color.WHITE);
          b0.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
          b0.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
        }
        	b0 = alert0.getButton(DialogInterface.BUTTON2);
        if (b0 != null) {
          b0.setTextColor(Color.WHITE);
          b0.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
          b0.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
        }
        break;
        
      // Alert raised by the send's onPostExecute when the send returned false.
      case EMAIL_FAILED:
    	  final AlertDialog.Builder builder1 = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog)
          .setTitle(R.string.email).setMessage(R.string.email_cannot_be_sent).setPositiveButton(
              R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int whichButton) {}
              });
      		final AlertDialog alert1 = builder1.create();
    	  alert1.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
      		alert1.show();
        	if (!MultiPurposeTab.tabletSize) {
        		final TextView textView = (TextView) alert1.findViewById(android.R.id.message);
        	if (textView != null) {
          	textView.setMaxWidth(250);
        			}
      		}
      		Button b1 = alert1.getButton(DialogInterface.BUTTON1);
      	if (b1 != null) {
        	b1.setTextColor(Color.WHITE);
        	b1.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        	b1.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
      		}
      		b1 = alert1.getButton(DialogInterface.BUTTON2);
      	if (b1 != null) {
        	b1.setTextColor(Color.WHITE);
        	b1.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        	b1.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
      		}
    	break;      	
        
      default:
        break;
    }
    return null;
  }

  /**
   * Back finishes the screen and, when the friend list was loaded, fires the tab pending intent.
   * Menu returns false, so no options menu opens from the key. Other keys go to the superclass.
   */
  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      try {
        finish();
      } finally {
        if (Init.showFriendListLoaded) {
          try {
            Init.multiPurposeTabPendingIntent.send();
          } catch (final PendingIntent.CanceledException e) {  }
        }
      }
      return true;
    } else {
      if (keyCode == KeyEvent.KEYCODE_MENU) {
        return false;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Hands profile data to the adapter so rows can show headlines; a null array is ignored and the
   * current profiles are kept.
   */
  public void updateData(final ProfileInfo[] profile) {
    if (profile != null) {
      composeEmailAdapter.setProfileInfo(profile);
    }
  }

  /**
   * Feeds the list from the favorites array and looks up each row's headline in the profile array
   * by user name. Both arrays are held by reference and replaced whole.
   */
  public class ComposeEmailAdapter extends BaseAdapter {

    private ProfileInfo[] profile = null;

    private FavoritesInfo[] favorites = null;

    private LayoutInflater mInflater;

    public ComposeEmailAdapter(final Context context) {
      mInflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the favorites array and asks the list to redraw.
     */
    public void setFavoritesList(final FavoritesInfo[] fav) {
      favorites = fav;
      notifyDataSetChanged();
    }

    /**
     * Replaces the profile array and asks the list to redraw, so headlines appear on rows already
     * shown.
     */
    public void setProfileInfo(final ProfileInfo[] profile) {
      this.profile = profile;
      notifyDataSetChanged();
    }

    /**
     * A null or empty favorites array gives zero rows.
     */
    @Override
    public int getCount() {
      return favorites != null && favorites.length > 0 ? favorites.length : 0;
    }

    @Override
    public FavoritesInfo getItem(final int position) {
      // Indexes the favorites array directly.
      return favorites[position];
    }

    /**
     * Linear search returning the first entry whose fusername equals username, skipping null
     * entries. Returns null when nothing matches or no array is set; username must be non-null,
     * since equals is called on it.
     */
    public FavoritesInfo getItemByUsername(final String username) {
      FavoritesInfo favoritesInfo = null;
      if (favorites != null) {
        for (final FavoritesInfo f : favorites) {
          if (f != null && f.fusername != null) {
            if (username.equals(f.fusername)) {
              favoritesInfo = f;
              break;
            }
          }
        }
      }
      return favoritesInfo;
    }

    /**
     * Linear search returning the first profile whose musername equals username, skipping null
     * entries. Returns null when nothing matches or no array is set.
     */
    public ProfileInfo getProfileInfoByUsername(final String username) {
      ProfileInfo profileInfo = null;
      if (profile != null) {
        for (final ProfileInfo p : profile) {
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
     * Rows have no stable ids; every position reports 0.
     */
    @Override
    public long getItemId(final int position) {
      return 0;
    }

    /**
     * Binds one favorite to a row, reusing the ViewHolder kept in the recycled view's tag. It
     * picks a face bitmap, sets click targets that open the profile, fills the name and headline,
     * and wires the email icon.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
      ViewHolder holder;
      if (convertView == null) {
        // If no inflater is available, convertView stays null and the new holder keeps all-null
        // views; each later block checks its view, so nothing is bound and null is returned.
        if (mInflater != null) {
          convertView = mInflater.inflate(R.layout.emailcontact, null);
        }
        holder = new ViewHolder();
        if (convertView != null) {
          holder.linearLayout0 = (LinearLayout) convertView.findViewById(R.id.linearLayout0);
          holder.relativeLayout0 = (RelativeLayout) convertView.findViewById(R.id.relativeLayout0);
          holder.userface = (ImageView) convertView.findViewById(R.id.userface);
          holder.username = (TextView) convertView.findViewById(R.id.username);
          holder.mheadline = (TextView) convertView.findViewById(R.id.mheadline);
          holder.email = (ImageView) convertView.findViewById(R.id.email);
          convertView.setTag(holder);
        }
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      // The face is chosen in order: a 48x48 icon from ImageManager, then a cached 128 px bitmap
      // rounded down to 48x48, then a default picture.
      fuserfaceIcon = ImageManager.getFuserfaceIconBitmap(favorites[position].fusername, favorites[position].fuserface, 48,
          48, false, true);
      if (fuserfaceIcon == null) {
        final Bitmap b = Init.bitmapCache.getBitmap("loadBitmap_muserfaceicon_" + favorites[position].fusername
            + "_128_360", 0, 0);
        if (b != null) {
          fuserfaceIcon = ImageManager.getRoundedCornerBitmap("loadBitmap_muserfaceicon_"
              + favorites[position].fusername + "_48_360", b, 48, 48, 360, false, true);
        }
      }
      if (fuserfaceIcon == null) {
        // Default pictures: gender "2" gets the woman image, any other non-null value such as "1"
        // gets the man image, and a null gender gets the profile-not-completed image at 43x43
        // instead of 48x48.
        if (favorites[position].fusergender != null) {
          if (favorites[position].fusergender.equals("2")) {
            fuserfaceIcon = ImageManager.getRoundedCornerBitmap("headerimg_woman_small", ((BitmapDrawable) ImageManager
                .getDrawable("headerimg_woman_small", R.drawable.userface_woman_small)).getBitmap(), 48, 48, 360,
                false, false);
          } else {
            fuserfaceIcon = ImageManager.getRoundedCornerBitmap("headerimg_man_small", ((BitmapDrawable) ImageManager
                .getDrawable("headerimg_man_small", R.drawable.userface_man_small)).getBitmap(), 48, 48, 360, false,
                false);
          }
        } else {
          fuserfaceIcon = ImageManager.getRoundedCornerBitmap("headerimg_profile_not_completed_small",
              ((BitmapDrawable) ImageManager.getDrawable("headerimg_profile_not_completed_small",
                  R.drawable.userface_not_completed_small)).getBitmap(), 43, 43, 360, false, false);
        }
      }
      // Final copies of the position, the row view and the name, for the listeners below.
      final int post = position;
      final View view = convertView;
      final String fusername = favorites[position].fusername;
      // The row layout opens the profile only when the name is non-null; the face and name
      // listeners below are attached either way.
      if (holder.relativeLayout0 != null) {
        if (favorites[position].fusername != null) {
          holder.relativeLayout0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
              showProfile(fusername, view);
            }
          });
        }
      }
      if (holder.userface != null) {
        if (fuserfaceIcon != null) {
          // The chosen bitmap is put into the view by a PhotoToLoad task on the shared pool rather
          // than set inline.
          Init.threadPool.submit(new PhotoToLoad(fuserfaceIcon, holder.userface));
        }
        holder.userface.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(final View v) {
            showProfile(fusername, view);
          }
        });
      }
      if (holder.username != null) {
    	  // Both texts get a 5 px left padding.
    	  holder.username.setPadding(5, 0, 0, 0);
        holder.username.setText(favorites[position].fusername);
        holder.username.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(final View v) {
            showProfile(fusername, view);
          }
        });
      }
      if (holder.mheadline != null) {
    	  holder.mheadline.setPadding(5, 0, 0, 0);
        ProfileInfo profileInfo = getProfileInfoByUsername(favorites[position].fusername);
        // Cleared first because a recycled row may still show the previous contact's headline.
        holder.mheadline.setText("");
        if (profileInfo != null && profileInfo.mheadline != null && !profileInfo.mheadline.equals("")) {
          try {
			// The headline is URL-decoded as UTF-8; if decoding throws, the exception is swallowed
			// and the text stays empty.
			holder.mheadline.setText(URLDecoder.decode(profileInfo.mheadline, "UTF-8"));
          } catch(Exception e) {}
        }
      }
      if (holder.email != null) {
        // Copies the shared bitmap now, since the next getView call overwrites the field before
        // the icon is touched.
        final Bitmap fusrfaceIcon = ComposeEmail.this.fuserfaceIcon;
        // The listener runs for every touch event the icon receives and returns false, so the
        // event is not consumed. Each run shows a progress dialog and starts the checks below.
        holder.email.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(final View arg0, final MotionEvent arg1) {
        	favoritesDialog = new ProgressDialog(ComposeEmail.this, R.style.AppTheme);
        	favoritesDialog.setMessage(getString(R.string.loading));
        	  if (favoritesDialog != null && !favoritesDialog.isShowing()) {
            Init.handler.post(new Runnable() {
              @Override
              public void run() {
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                	  try {favoritesDialog.onStart();favoritesDialog.show();} catch (final Exception e) {}
                  }
                });
              }
            });
           }
            Init.threadPool.submit(new Runnable() {
              public void run() {
                new AsyncTask<Integer, Void, Boolean>() {
                  @Override
                  protected Boolean doInBackground(final Integer... params) {
                    // After 200 ms on the handler, the user's face status is checked. 0 gives the
                    // new_friend_failed text, 2 gives upload_userface, and 1 goes on to check the
                    // contact's unread messages. There, -1 gives country_restriction, 0 gives
                    // new_friend_failed, 2 gives the unread_message text with the name, and 1
                    // opens the compose dialog.
                    Init.handler.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        final LayoutInflater inflater = getLayoutInflater();
                        final View layout = inflater.inflate(MultiPurposeTab.toastId,
                            (ViewGroup) findViewById(R.id.toast_layout_root));
                        final ImageView image = (ImageView) layout.findViewById(R.id.image);
                        image.setImageResource(R.drawable.info);
                        final TextView toastTxt = (TextView) layout.findViewById(R.id.text);
                        toastTxt.setText("");
                        toast = new Toast(Init.instance);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.setView(layout);
                        toast.setDuration(Toast.LENGTH_SHORT);

                        int rs = Init.imService.checkUserfaceExist();
                        if (rs == 0) {
                          toastTxt.setText(getString(R.string.new_friend_failed));
                        } else if (rs == 2) {
                          toastTxt.setText(getString(R.string.upload_userface));
                        } else if (rs == 1) {
                          rs = Init.imService.checkNoUnreadMessage(favorites[post].fusername);
                          if (rs == -1) {
                            toastTxt.setText(getString(R.string.country_restriction));
                          } else if (rs == 0) {
                            toastTxt.setText(getString(R.string.new_friend_failed));
                          } else if (rs == 2) {
                            toastTxt.setText(favorites[post].fusername + " " + getString(R.string.unread_message));
                          } else if (rs == 1) {
                            Init.handler.post(new Runnable() {
                              @Override
                              public void run() {
                                runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                    try {
                                      composeEmail(fusrfaceIcon, favorites, post);
                                    } catch (final Exception e) {  }
                                  }
                                });
                              }
                            });
                          }
                        }
                        // The toast shows only if a message was set. The compose path and any
                        // unlisted code leave the text empty, so no toast appears.
                        if (toast != null) {
                          if (!toastTxt.getText().toString().equals("")) {
                            toast.show();
                          }
                        }
                      }
                    }, 200);

                    // The progress dialog is dismissed 800 ms after this post, whatever the checks
                    // above returned.
                    Init.handler.post(new Runnable() {
                      @Override
                      public void run() {
                        Init.handler.postDelayed(new Runnable() {
                          @Override
                          public void run() {
                            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                try {
                                  favoritesDialog.setCancelable(false);
                                  favoritesDialog.dismiss();
                                } catch (final Exception e1) {
                                  
                                }
                              }
                            });
                          }
                        }, 800L);
                      }
                    });
                    return true;
                  }

                  @Override
                  protected void onPostExecute(final Boolean result) {}
                }.executeOnExecutor(Executors.newCachedThreadPool(), new Integer[] {});
              }
            });
            return false;
          }

        });
      }
      return convertView;

    }

  }

  /**
   * Counts failed send attempts for the retry limit of 3 in the send timer; it is reset to 0
   * once a send succeeds or uses up its retries.
   */
  private int msgTryCount;

  /**
   * Holds a row's views so a recycled row skips the findViewById lookups.
   */
  static class ViewHolder {
    LinearLayout linearLayout0;
    RelativeLayout relativeLayout0;
    ImageView userface;
    TextView username;
    TextView mheadline;
    ImageView email;
  }

  /**
   * Handles profile-data broadcasts. Its AsyncTask only posts to the UI thread, where the contacts
   * are reloaded when the extras are present and the action is UPDATE_PROFILE_DATA. The
   * profileList extra must be non-empty, and TaskUtil.getCurrentClass must return a name that does
   * not contain this class's name. Only the extra's presence matters; its value is not passed on.
   */
  public class MessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      Init.threadPool.submit(new Runnable() {
        @Override
        public void run() {
          new AsyncTask<Integer, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(final Integer... params) {
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  Log.d(TAG, "ComposeEmail | onReceive...");
                  final Bundle extra = intent.getExtras();
                  if (extra != null) {
                    final String action = intent.getAction();
                    if (!TaskUtil.getCurrentClass(Init.instance).contains("com.talrivan.activity.ComposeEmail")) {
                      if (action != null && action.equals(UPDATE_PROFILE_DATA)) {
                        final String profileList = extra.getString("profileList");
                        if (profileList != null && !profileList.equals("")) {
                          Init.handler.post(new Runnable() {
                            public void run() {
                              runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateEmailContact();
                                }
                              });
                            }
                          });
                        }
                      }
                    }
                  }
                }
              });
              return true;
            }

            @Override
            protected void onPostExecute(final Boolean result) {}
          }.executeOnExecutor(Executors.newCachedThreadPool(), new Integer[] {});
        }
      });
    }
  }

  /**
   * Drops the shared face bitmap reference.
   */
  private void cleanUp() {
    if (fuserfaceIcon != null) {
      fuserfaceIcon = null;
    }
  }

  /**
   * Unregisters the receiver only when onResume registered it. The flag is cleared in finally, so
   * a failed unregister is not tried again.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (messageReceiver != null) {
      if (receiverRegistered) {
        try {
          unregisterReceiver(messageReceiver);
        } catch (final Exception e) {
          
        } finally {
          receiverRegistered = false;
        }
      }
    }
    // The rest of the teardown runs 100 ms after onDestroy on the thread pool, and any exception
    // is swallowed so one failed unbind does not stop the rest.
    Init.handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        Init.threadPool.submit(new Runnable() {
          @Override
          public void run() {
            try {
              // Strips the compose face view and unbinds drawables and references from the list
              // and the content view. It then unbinds the dialog fields that were set, and finally
              // drops the bitmap.
              ViewUtil.stripImageView(userface, false);
              ViewUtil.unbindDrawables(getListView(), true);
              ViewUtil.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content), true);
              ViewUtil.unbindReferences(getWindow().getDecorView().findViewById(android.R.id.content));
              if (textRemaining != null) {
                ViewUtil.unbindReferences(textRemaining);
              }
              if (subject != null) {
                ViewUtil.unbindReferences(subject);
              }
              if (message != null) {
                ViewUtil.unbindReferences(message);
              }
              if (userface != null) {
                ViewUtil.unbindReferences(userface);
              }
              cleanUp();
            } catch (final Exception e) {
              
            }
          }
        });

      }
    }, 100L);
  }

  /**
   * Records that the app is paused; onResume clears the flag after its 100 ms delay.
   */
  @Override
  protected void onPause() {
    super.onPause();
    Init.onPaused = true;
  }

  /**
   * Starts the spinner, then after 100 ms does the rest on the UI thread. It checks login,
   * registers the receiver, starts the first contact load and sends an analytics event.
   */
  @Override
  protected void onResume() {
    super.onResume();
    startAnimate();
    Init.handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        Init.threadPool.submit(new Runnable() {
          public void run() {
            new AsyncTask<Integer, Void, Boolean>() {
              @Override
              protected Boolean doInBackground(final Integer... params) {
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    Init.onPaused = false;
                    // With no service or no authenticated user, this screen finishes and the login
                    // launcher activity starts. The rest of the block still runs afterwards.
                    if (Init.imService == null || (Init.imService != null && !Init.imService.isUserAuthenticated())) {
                      try {
                        finish();
                      } finally {
                        final Intent i = new Intent(Init.instance, Login.class);
                        i.setAction("android.intent.action.MAIN");
                        i.addCategory("android.intent.category.LAUNCHER");
                        startActivity(i);
                      }
                    }
                    if (messageReceiver != null) {
                      if (!receiverRegistered) {
                        // The flag is set before registering, so a register that throws still
                        // counts as registered, and onDestroy's unregister attempt swallows its
                        // exception.
                        receiverRegistered = true;
                        final IntentFilter i = new IntentFilter();
                        i.addAction(UPDATE_PROFILE_DATA);
                        try {
                          registerReceiver(messageReceiver, i);
                        } catch (final Exception e) {
                          
                        }
                      }
                    }
					
                    // First load only: a progress dialog is shown, the contacts are loaded after
                    // 200 ms and the dialog is dismissed after 800 ms. A later resume skips this
                    // because updateEmailContact sets the flag.
                    if (!showEmailContactLoaded) {
                    	favoritesDialog = new ProgressDialog(ComposeEmail.this, R.style.AppTheme);
                    	favoritesDialog.setTitle(getString(R.string.updating_contacts));
                      favoritesDialog.setMessage(getString(R.string.loading));
                    	favoritesDialog = new ProgressDialog(ComposeEmail.this, R.style.AppTheme);
                    	favoritesDialog.setMessage(getString(R.string.loading));
                    	  if (favoritesDialog != null && !favoritesDialog.isShowing()) {
                        Init.handler.post(new Runnable() {
                          @Override
                          public void run() {
                            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                            	  try {favoritesDialog.onStart();favoritesDialog.show();} catch (final Exception e) {}
                              }
                            });
                          }
                        });
                       }
                      new AsyncTask<Integer, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(final Integer... params) {
                          Init.handler.post(new Runnable() {
                            @Override
                            public void run() {
                              runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                  Init.handler.postDelayed(new Runnable() {
                                    public void run() {
                                        updateEmailContact();
                                    }
                                  }, 200L);
                                  Init.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                      Init.handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                          runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                              try {
                      						  favoritesDialog.setCancelable(false);
                                                favoritesDialog.dismiss();
                                              } catch (final Exception e1) {}
                                            }
                                          });
                                        }
                                      }, 800L);
                                    }
                                  });
                                }
                              });
                            }
                          });
                          return true;
                        }

                        @Override
                        protected void onPostExecute(final Boolean result) {}
                      }.executeOnExecutor(Executors.newCachedThreadPool(), new Integer[] {});
                    }
				
                    // Starts a new analytics session and records the compose_email screen view on
                    // every resume.
                    EasyTracker.getTracker().setStartSession(true);
                    EasyTracker.getTracker().sendEvent("app_flow", "compose_email", "", null);
                  }
                });
                return true;
              }

              @Override
              protected void onPostExecute(final Boolean result) {}
            }.executeOnExecutor(Executors.newCachedThreadPool(), new Integer[] {});
          }
        });
      }
    }, 100L);
  }
  
  /**
   * Adds nothing beyond the superclass handling.
   */
  @Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	}
  
  /**
   * Character limits: 2000 for the message body and 128 for the subject.
   */
  private int maxChar = 2000;
  private int maxChar2 = 128;
  /**
   * Keeps the message within maxChar. An edit that exceeds the limit is rolled back to the
   * snapshot taken in beforeTextChanged; otherwise the counter shows what is left. For example, at
   * 1990 characters it reads "10"; pasting 15 characters into 1990 gives 2005, so the paste is
   * undone.
   */
  private final TextWatcher mTextEditorWatcher = new TextWatcher() {
    @Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
      currentTxt = s.toString();
    }

    @Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
      if (textRemaining != null) {
        if (s.length() > maxChar) {
          // The listener is removed while the old text is restored so that setText does not fire
          // this watcher again.
          message.removeTextChangedListener(this);
          message.setText(currentTxt);
          // The caret goes back to where the edit began; start never exceeds the length of the
          // text before the edit, so it lies within the restored text.
          message.setSelection(start);
          message.addTextChangedListener(this);
        } else {
          textRemaining.setText(String.valueOf((maxChar - s.length())) + " " + getString(R.string.text_remaining));
        }
      }
    }

    @Override
	public void afterTextChanged(final Editable s) {}
  };

  /**
   * Keeps the subject within maxChar2 by rolling back any edit that goes past it and showing the
   * subject_count_reach_limit toast. Unlike the message watcher, there is no counter and no null
   * check on the counter view.
   */
  private final TextWatcher mTextEditorWatcher2 = new TextWatcher() {
    @Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
      currentSubj = s.toString();
    }

    @Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
      if (s.length() > maxChar2) {
        // Detaching during the restore stops setText from triggering this watcher again; the caret
        // then returns to the edit start.
        subject.removeTextChangedListener(this);
        subject.setText(currentSubj);
        subject.setSelection(start);
        subject.addTextChangedListener(this);
        final LayoutInflater inflater = getLayoutInflater();
        final View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup) findViewById(R.id.toast_layout_root));
        ImageView image;
        image = (ImageView) layout.findViewById(R.id.image);
        image.setImageResource(R.drawable.info);
        final TextView toastTxt = (TextView) layout.findViewById(R.id.text);
        toastTxt.setText(getString(R.string.subject_count_reach_limit));
        final Toast toast = new Toast(Init.instance);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
      }
    }

    @Override
	public void afterTextChanged(final Editable s) {}
  };

}
