package com.talrivan.activity;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.model.MemberInfo;
import com.talrivan.service.IMService;
import com.talrivan.util.AdmobUtil;
import com.talrivan.util.ViewUtil;
import com.talrivan.widget.AmazingAdapter;
import com.facebook.UiLifecycleHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import java.util.Vector;
import java.util.concurrent.Executors;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MemberList extends ListActivity implements AbsListView.OnScrollListener {

  private Bitmap muserfaceIcon = null;
  private Bitmap dUIcon = null;
  private Bitmap userstatusIcon = null;
  private Bitmap bitmap = null;
  private Bitmap bm = null;

  private void cleanUp() {
    if (muserfaceIcon != null) {
      muserfaceIcon = null;
    }
    if (dUIcon != null) {
      dUIcon = null;
    }
    if (userstatusIcon != null) {
      userstatusIcon = null;
    }
    if (bitmap != null) {
      bitmap = null;
    }
    if (bm != null) {
      bm = null;
    }
  }
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Teardown is posted 100 ms after super.onDestroy() and then runs on the thread pool. The
    // fields it clears are still set at that point, and every failure is swallowed.
    Init.handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        Init.threadPool.submit(new Runnable() {
          @Override
          public void run() {
            try {
              uiHelper.onDestroy();
              if (imageView != null) {
                ViewUtil.stripImageView(imageView, false);
              }
              ViewUtil.unbindDrawables(MemberList.this.getListView(), true);
              ViewUtil.unbindDrawables(
                  MemberList.this.getWindow().getDecorView().findViewById(android.R.id.content), true);
              ViewUtil.unbindReferences(
                   MemberList.this.getWindow().getDecorView().findViewById(android.R.id.content));
              if (imageView != null) {
                ViewUtil.unbindReferences(imageView);
              }
              if (usernameEditText != null) {
                ViewUtil.unbindReferences(usernameEditText);
              }
              if (pMsgEditText != null) {
                ViewUtil.unbindReferences(pMsgEditText);
              }
              if (pUsernameText != null) {
                ViewUtil.unbindReferences(pUsernameText);
              }
              if (textRemaining != null) {
                ViewUtil.unbindReferences(textRemaining);
              }
              if (messageReceiver != null && receiverRegistered) {
                try {
                  unregisterReceiver(messageReceiver);
                }
                catch (Exception e) {
                }
                finally {
                  // The flag is reset even when unregisterReceiver throws, so a later onResume
                  // registers the receiver again.
                  receiverRegistered = false;
                }
              }
              // cleanUp only drops the bitmap references; it does not recycle them.
              cleanUp();
              AdBuddiz.onDestroy();
            }
            catch (Exception e) {
            }
          }
        });

      }
    }, 100);
  }

  private void buyApp() {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The reminder timer starts when the dialog is shown, not when the user answers it.
        IMService.buyTimerLastReadTime = System.currentTimeMillis();
        AlertDialog.Builder builder = new AlertDialog.Builder(MemberList.this, R.style.Theme_Sherlock_Dialog);
        builder.setMessage(getString(R.string.buy_app) + " " + Init.itemPrice + " " + getString(R.string.buy_app2) + " "
            + getString(R.string.buy_app3) + " ")
            .setCancelable(false).setPositiveButton(getString(R.string.upgrade),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(final DialogInterface dialog, final int id) {
                    try {
                      if (IMService.isAmazon) {
                        try {
                          Intent i = new Intent(Intent.ACTION_VIEW,
                              Uri.parse("http://" + getString(R.string.amazon_payapp_url)));
                          startActivity(i);
                        }
                        catch (Exception ingore) {
                        }
                      } else {
                        boolean error = false;
                        // Build.VERSION.SDK is a String, so it is parsed here. Below level 8 the
                        // store link is skipped and the web URL is used instead.
                        int sysVersion = Integer.valueOf(Build.VERSION.SDK);
                        if (sysVersion >= 8) {
                          try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=com.droidmsgnoads"));
                            startActivity(i);
                          }
                          catch (Exception ingore) {
                            error = true;
                          }
                        } else {
                          error = true;
                        }
                        if (error) {
                          try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" +
                                getString(R.string.droidmsgnoads_url)));
                            startActivity(i);
                          }
                          catch (Exception ingore) {
                          }
                        }
                      }
                    }
                    catch (Exception e) {
                    }
                  }
                }).setNegativeButton(getString(R.string.not_now), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(final DialogInterface dialog, final int id) {
                    //default remind user afer 24hours if user has not choosen an time period
                    IMService.buyTimerMaxTimeout = 24 * 60 * 60 * 1000;
                    IMService.editor.putInt("buyapp_spinner_" + IMService.usernameOrEmail, 0);
                    IMService.editor.commit();
                    Init.handler.post(new Runnable() {
                      @Override
                      public void run() {
                        MemberList.this.runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                            buyappDG = new Dialog(MemberList.this);
                            buyappDG.setCanceledOnTouchOutside(true);
                            buyappDG.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                            buyappDG.setContentView(R.layout.buyappreminder);
                            buyappDG.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_menu_about);
                            buyappDG.setTitle(getString(R.string.upgrade));
                            buyappDG.setCancelable(false);
                            Spinner buyappSpinner = (Spinner) buyappDG.findViewById(R.id.buyapp_user);
                            buyappSpinner.setPadding(10, 0, 0, 0);
                            ArrayAdapter<CharSequence> buyAdapter = ArrayAdapter.createFromResource(Init.instance, R.array.buyapp_array, R.layout.spinner_text_grey);
                            // Specify the layout to use when the list
                            // of choices appears
                            buyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            // Apply the adapter to the spinner
                            buyappSpinner.setAdapter(buyAdapter);
                            int buyappPost = IMService.settings.getInt("buyapp_spinner_" + IMService.usernameOrEmail, 0);
                            int count = buyappSpinner.getCount();
                            // A saved position is restored only if it is inside the adapter's
                            // range. A stale index from a shorter array is ignored and the spinner
                            // keeps its default.
                            if (count > 0 && buyappPost < count) {
                              buyappSpinner.setSelection(buyappPost);
                            }
                            buyappSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                              @Override
                              public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
                                  final long id) {
                                // Positions 1 to 4 map to 2 to 5 days. Every other position,
                                // including 0, falls back to 1 day. The largest value, 5 *
                                // 86,400,000 = 432,000,000 ms, still fits in an int.
                                int buyTimerMaxTimeout = 24 * 60 * 60 * 1000; //1 day
                                if (position == 1) { //2 days
                                  buyTimerMaxTimeout = 2 * 24 * 60 * 60 * 1000;
                                } else if (position == 2) { //3 days
                                  buyTimerMaxTimeout = 3 * 24 * 60 * 60 * 1000;
                                } else if (position == 3) { //4 days
                                  buyTimerMaxTimeout = 4 * 24 * 60 * 60 * 1000;
                                } else if (position == 4) { //5 days
                                  buyTimerMaxTimeout = 5 * 24 * 60 * 60 * 1000;
                                }
                                IMService.buyTimerMaxTimeout = buyTimerMaxTimeout;
                                // The chosen position is saved per user under "buyapp_spinner_" +
                                // usernameOrEmail, the same key that is read back above.
                                IMService.editor.putInt("buyapp_spinner_" + IMService.usernameOrEmail, position);
                                IMService.editor.commit();
                              }
                              @Override
                              public void onNothingSelected(final AdapterView<?> arg0) {
                                return;
                              }
                            });
                            Button okBtn = (Button) buyappDG.findViewById(R.id.buyapp_ok_button);
                            okBtn.setOnClickListener(new android.view.View.OnClickListener() {
                              @Override
                              public void onClick(View view) {
                                try {
                                  buyappDG.dismiss();
                                }
                                catch (IllegalArgumentException e) {
                                }
                              }
                            });
                            Init.handler.post(new Runnable() {
                              @Override
                              public void run() {
                                MemberList.this.runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                    buyappDG.show();
                                  }
                                });
                              }
                            });
                          }
                        });
                      }
                    });
                    dialog.cancel();
                  }
                });
        buyAlert = builder.create();
        buyAlert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);

        // AlertDialog creates its message view and buttons only when shown. The lookups below
        // therefore come after show(), and each result is null-checked.
        buyAlert.show();
        if (!MultiPurposeTab.tabletSize) {
          TextView textView = (TextView) buyAlert.findViewById(android.R.id.message);
          if (textView != null) {
            textView.setMaxWidth(250);
          }
        }
        Button b = buyAlert.getButton(DialogInterface.BUTTON_POSITIVE);
        if (b != null) {
          b.setTextColor(Color.WHITE);
          b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
          b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
        }
        b = buyAlert.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (b != null) {
          b.setTextColor(Color.WHITE);
          b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
          b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
        }
      }
    });
  }

  /**
   * Set when the receiver is registered in onResume and cleared in onDestroy. It keeps the
   * receiver from being registered twice or unregistered when it was never registered.
   */
  private boolean receiverRegistered = false;
  private AlertDialog buyAlert = null;
  private Dialog addNewFriendDG = null;
  private Dialog buyappDG = null;
  private Toast toast = null;
  private boolean showMemberListLoaded = false;
  /**
   * Static, so it outlives this activity instance. onDestroy strips it and unbinds its references
   * for that reason.
   */
  public static ImageView imageView = null;
  private EditText usernameEditText;
  private EditText pMsgEditText;
  private static TextView pUsernameText;
  private static TextView textRemaining;
  private PullToRefreshListView pullToRefreshView;
  private TextView message;
  private boolean buyapp = false;
  private UiLifecycleHelper uiHelper;
  private Vector<MemberInfo> filteredMember;

  public MessageReceiver messageReceiver = new MessageReceiver();
  private boolean isCall = false;
  private boolean initOnlineStatusRunned = false;
  @Override
  protected void onPause() {
    super.onPause();
    // The pause work runs 100 ms later on a background AsyncTask. uiHelper.onPause is called from
    // onPostExecute, which runs on the UI thread.
    Init.handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        Init.threadPool.submit(new Runnable() {
          @Override
          public void run() {
            new AsyncTask<Integer, Void, Boolean>() {
              @Override
              protected Boolean doInBackground(final Integer... params) {
                if (toast != null) {
                  toast.cancel();
                }
                if (addNewFriendDG != null) {
                  addNewFriendDG.dismiss();
                }
                // Other code reads this flag to tell whether the activity is paused. onResume sets
                // it back to false.
                Init.onPaused = true;
                return true;
              }
              @Override
              protected void onPostExecute(Boolean run) {
                uiHelper.onPause();
              }
            }.executeOnExecutor(Executors.newCachedThreadPool());
          }
        });
      }
    }, 100);
  }
  @Override
  protected void onResume() {
    super.onResume();
    // The resume work is delayed 500 ms. Everything that touches views or the receiver is sent
    // back to the UI thread; uiHelper.onResume follows in onPostExecute.
    Init.handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        Init.threadPool.submit(new Runnable() {
          @Override
          public void run() {
            new AsyncTask<Integer, Void, Boolean>() {
              @Override
              protected Boolean doInBackground(final Integer... params) {
                MemberList.this.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    try {
                      Init.onPaused = false;
                      if (messageReceiver != null && !receiverRegistered) {
                        // Each action below must match, exactly, the string of an Intent sent
                        // elsewhere, or messageReceiver will not receive that broadcast.
                        receiverRegistered = true;
                        IntentFilter i = new IntentFilter();
                        i.addAction("MemberList Update Data");
                        i.addAction("MemberList Update User Status");
                        i.addAction("MemberList Update Online Status");
                        i.addAction("MemberList Open Menu");
                        i.addAction("Search Menu");
                        i.addAction("Add User Menu");
                        i.addAction("Online Status Menu");
                        i.addAction("Buy App");
                        i.addAction("MemberList No Records");
                        i.addAction("Call");
                        i.addAction("Exit Now");
                        i.addAction("MemberList Notify Data Changed");
                        i.addAction("Load Video Call Users");
                        try {
                          registerReceiver(messageReceiver, i);
                        }
                        catch (Exception err) {
                        }
                      }
                      // The member list is shown on each resume until showMemberListLoaded is set.
                      // initOnlineStatus runs at most once per activity instance.
                      if (!showMemberListLoaded) {
                        Init.handler.post(new Runnable() {
                          @Override
                          public void run() {
                            MemberList.this.runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                showMemberList(false);
                                if (!initOnlineStatusRunned) {
                                  initOnlineStatus();
                                  initOnlineStatusRunned = true;
                                }
                              }
                            });
                          }
                        });
                      }
                      if (IMService.isMeditation && Init.showFriendListFullyLoaded) {
                        Intent i = new Intent("Update Meditation Activity");
                        i.putExtra("", "");
                        sendBroadcast(i);
                      }
                      // The flag is cleared before buyApp runs, so a pending purchase prompt is
                      // shown only once per request.
                      if (buyapp) {
                        buyapp = false;
                        buyApp();
                      }
                      EasyTracker.getTracker().setStartSession(true);
                      EasyTracker.getTracker().sendEvent("app_flow", "member_list", "", null);
                    }
                    catch (Exception e) {
                    }
                  }
                });
                return true;
              }

              @Override
              protected void onPostExecute(Boolean run) {
                uiHelper.onResume();
              }
            }.executeOnExecutor(Executors.newCachedThreadPool());
          }
        });
      }
    }, 500);
  }
  /**
   * Returning true consumes every trackball event, so trackball input never reaches the views.
   */
  @Override
  public boolean dispatchTrackballEvent(final MotionEvent event) {
    return true;
  }

  @Override
  public boolean onTrackballEvent(final MotionEvent event) {
    return true;
  }

  private void lockScreenRotation() {
    // Locks the activity to whichever orientation it is in now. Any other value, such as
    // undefined, leaves the requested orientation unchanged.
    switch (getResources().getConfiguration().orientation) {
    case Configuration.ORIENTATION_PORTRAIT:
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      break;
    case Configuration.ORIENTATION_LANDSCAPE:
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      break;
    default:
      break;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * The search and the refresh-complete call are posted to the UI thread, because both touch
   * views. This task passes (true, false) and GetDataTask2 passes (false, true).
   */
  private class GetDataTask extends AsyncTask<Integer, Void, Boolean> {
    @Override
    protected Boolean doInBackground(final Integer... params) {
      MemberList.this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          search(true, false);
          pullToRefreshView.scrollTo(0, 0);
          pullToRefreshView.onRefreshComplete();
        }
      });
      return null;
    }

    @Override
    protected void onPostExecute(final Boolean run) {
    }
  }

  private class GetDataTask2 extends AsyncTask<Integer, Void, Boolean> {
    @Override
    protected Boolean doInBackground(final Integer... params) {
      MemberList.this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          search(false, true);
          pullToRefreshView.scrollTo(0, 0);
          pullToRefreshView.onRefreshComplete();
        }
      });
      return null;
    }

    @Override
    protected void onPostExecute(final Boolean run) {
    }
  }

  /**
   * A new interstitial is created after every ad event, so the next one is ready to show.
   */
  private class InterstitialAdListener extends AdListener {
    @Override
    public void onAdLoaded() {
      Log.d("MemberList", "onAdLoaded");
      createInterstitialAd();
    }

    @Override
    public void onAdFailedToLoad(final int errorCode) {
      final String message = String.format("onAdFailedToLoad (%s)", AdmobUtil.getErrorReason(errorCode));
      Log.d("MemberList", message);
      // If a call is waiting on the ad, call(false) runs when the ad fails to load or is closed.
      // The call then goes ahead whether or not the ad was shown.
      if (isCall) {
        call(false);
      }
      createInterstitialAd();
    }

    @Override
    public void onAdOpened() {
      Log.d("MemberList", "onAdOpened");
      createInterstitialAd();
    }

    @Override
    public void onAdClosed() {
      Log.d("MemberList", "onAdClosed");
      if (isCall) {
        call(false);
      }
      createInterstitialAd();
    }

    @Override
    public void onAdLeftApplication() {
      Log.d("MemberList", "onAdLeftApplication");
      createInterstitialAd();
    }
  }

  public class MemberListAdapter extends AmazingAdapter {
    private MemberInfo[] members = null;
    private LayoutInflater mInflater;
    private Bitmap isfriendIcon;

    public MemberListAdapter(Context context) {
      mInflater = LayoutInflater.from(context);
    }

    public void addAll(MemberInfo[] currMembers) {
      try {
        MemberInfo[] currMemberInfo = members;
        // While filteredMember is still null it is seeded once from the current array, skipping
        // null slots and entries it already contains (Vector.contains compares with equals). Later
        // calls only append to it.
        final int currMemberCnt = currMemberInfo.length;
        int i;
        if (filteredMember == null) {
          filteredMember = new Vector<MemberInfo>();
          for (i = 0; i < currMemberCnt; i++) {
            if (currMemberInfo[i] != null && !filteredMember.contains(currMemberInfo[i])) {
              filteredMember.add(currMemberInfo[i]);
            }
          }
        }
        for (i = 0; i < currMembers.length; i++) {
          // A member is appended only if it is non-null, has a non-empty username and getItem
          // finds no entry under that username. This keeps a repeated addAll from listing the same
          // user twice.
          if (currMembers[i] != null && !currMembers[i].musername.equals("") && getItem(currMembers[i].musername) == null) {
            filteredMember.add(currMembers[i]);

            final String username = currMembers[i].musername;
            Init.threadPool.submit(new Runnable() {
              @Override
              public void run() {
                new AsyncTask<Integer, Void, Boolean>() {
                  @Override
                  protected Boolean doInBackground(final Integer... params) {
                    Init.handler.post(new Runnable() {
                      @Override
                      public void run() {
                        // The cache key is built from the username, so "alice" gives
                        // "loadBitmap_muserfaceicon_alice_128_360". The put runs on the
                        // Init.handler thread, not on this task's thread.
                        Init.bitmapCacheFiles.put("loadBitmap_muserfaceicon_" + username + "_128_360", true);
                      }
                    });
                    return true;
                  }
          
                  @Override
                  protected void onPostExecute(final Boolean run) {
                  }
                }.executeOnExecutor(Executors.newCachedThreadPool());
              }
            });
          }
        }
        // The vector is copied into a new array and members is replaced in one assignment. Code
        // reading members sees either the old array or the complete new one, never a half-filled
        // one.
        int newSize = filteredMember.size();
        MemberInfo[] newMembersInfo = new MemberInfo[newSize];
        for (i = 0; i < newSize; i++) {
          newMembersInfo[i] = (MemberInfo) filteredMember.get(i);
        }
        members = newMembersInfo;
        // Any exception in this method, including from the loops above, is swallowed. In that case
        // members keeps its previous array and refreshUI is not reached.
        refreshUI();
      }
      catch (Exception e) {
      }
    }

    public void refreshUI() {
      // notifyDataSetChanged is always sent to the UI thread, so addAll may be called from any
      // thread.
      Init.handler.post(new Runnable() {
        @Override
        public void run() {
          MemberList.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              notifyDataSetChanged();
            }
          });
        }
      });
    }
  }
}
