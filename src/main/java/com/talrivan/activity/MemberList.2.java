package com.talrivan.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.util.DeviceUtil;
import com.talrivan.util.ImageManager;
import com.talrivan.util.NetworkUtil;
import com.talrivan.util.PhotoToLoad;
import java.util.concurrent.Executors;

/**
 * API 11 is needed for AsyncTask.executeOnExecutor and the AlertDialog.Builder constructor that
 * takes a theme.
 */
@TargetApi(11)
public class MemberList extends ListActivity implements AbsListView.OnScrollListener
{
  private ImageView imageView2;
  private Dialog reportDG;
  private String reportUser = "";
  private TextView message;
  private EditText pMsgEditText;
  private CheckBox reportCheckbox;
  private CheckBox blockCheckbox;
  private Toast toast = null;
  private TextView toastTxt;
  /**
   * Milliseconds allowed since timerLastReadTime before isTimerOverPeriodLimit reports true.
   */
  private static int timerMaxTimeout = 1000;
  /**
   * Static and volatile, so every instance and thread sees the latest read time.
   */
  private static volatile long timerLastReadTime = System.currentTimeMillis();
  /**
   * True while code, not the user, is changing blockCheckbox.
   */
  private boolean stopBlock = false;
  private boolean backgroundTaskRunned = false;
  private boolean isSearchDialogOpened = false;
  private CountDownTimer cd;
  private TextView loadingTxt;

  /**
   * Builds and shows the report dialog for one member. It is used for reporting with a reason and
   * description, and for toggling whether that member is blocked. msex selects the default picture
   * when no cached one exists. All view work is posted onto the UI thread.
   */
  public void openReport(final String username, final String msex)
  {
    Init.threadPool.submit(new Runnable()
    {
      public void run()
      {
        new AsyncTask<Integer, Void, Boolean>()
        {
          @Override
          protected Boolean doInBackground(Integer... params)
          {
            Init.handler.post(new Runnable()
            {
              public void run()
              {
                runOnUiThread(new Runnable()
                {
                  public void run()
                  {
                    reportDG = new Dialog(MemberList.this);
                    reportDG.setCanceledOnTouchOutside(true);
                    // requestWindowFeature must come before setContentView, or the platform
                    // throws.
                    reportDG.requestWindowFeature(Window.FEATURE_LEFT_ICON);

                    reportDG.setContentView(R.layout.report);
                    reportDG.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_menu_contact_info);
                    reportDG.setTitle(username);
                    // Set after setCanceledOnTouchOutside, this leaves neither back nor an outside
                    // touch able to cancel the dialog. Only explicit dismiss calls close it.
                    reportDG.setCancelable(false);
                    Bitmap b;
                    imageView2 = (ImageView) reportDG.findViewById(R.id.dp);
                    imageView2.setScaleType(ImageView.ScaleType.FIT_XY);

                    // Cache lookup keyed by username. On a miss, a bundled default picture is used
                    // when msex is given. With msex null and no cached image, b stays null and the
                    // no-image label is kept.
                    b = Init.bitmapCache.getBitmap("loadBitmap_muserfaceicon_" + username + "_128_360", 0, 0);

                    if (b == null && msex != null)
                    {
                      if (msex.equals("Female"))// Female
                      {
                        b = ImageManager.getRoundedCornerBitmap("headerimg_woman", R.drawable.userface_woman_big, 96, 96, 360, true);
                      }
                      else if (msex.equals("Female"))
                      {
                        b = ImageManager.getRoundedCornerBitmap("headerimg_man", R.drawable.userface_man_big, 96, 96, 360, true);
                      }
                    }

                    // The no-image label is cleared only when there is a bitmap to display.
                    if (b != null)
                    {
                      ((TextView) reportDG.findViewById(R.id.noimg)).setText("");
                      imageView2.setBackgroundColor(Color.TRANSPARENT);
                      imageView2.setScaleType(ImageView.ScaleType.FIT_XY);
                      Init.threadPool.submit(new PhotoToLoad(b, imageView2));
                    }

                    pMsgEditText = (EditText) reportDG.findViewById(R.id.description);

                    pMsgEditText.addTextChangedListener(pTextEditorWatcher);

                    reportCheckbox = ((CheckBox) reportDG.findViewById(R.id.reportCheckbox));

                    blockCheckbox = ((CheckBox) reportDG.findViewById(R.id.blockCheckbox));

                    // The current blocked state is read asynchronously. The listener below is
                    // therefore attached before the box reflects the stored state, which is why
                    // stopBlock guards it.
                    Init.threadPool.submit(new Runnable()
                    {
                      public void run()
                      {
                        new AsyncTask<Integer, Void, Boolean>()
                        {
                          @Override
                          protected Boolean doInBackground(Integer... params)
                          {
                            return true;
                          }

                          protected void onPostExecute(Boolean run)
                          {
                            Init.handler.post(new Runnable()
                            {
                              public void run()
                              {
                                // The flag makes the checkbox listener ignore this programmatic
                                // setChecked, so loading the stored blocked state does not send a
                                // block or unblock request back to the service.
                                stopBlock = true;
                                blockCheckbox.setChecked(Init.imService.isMemberBlocked(username));
                                stopBlock = false;
                              }
                            });

                          }
                        }.executeOnExecutor(Executors.newCachedThreadPool());
                      }
                    });

                    blockCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                      @Override
                      public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
                      {
                        // Changes made while stopBlock is true come from code syncing or reverting
                        // the box, not from the user, and are dropped here.
                        if (!stopBlock)
                        {
                          Init.handler.post(new Runnable()
                          {
                            public void run()
                            {
                              runOnUiThread(new Runnable()
                              {
                                public void run()
                                {
                                  Intent i = new Intent("Spinner Bar Start");
                                  i.putExtra("", "");
                                  sendBroadcast(i);
                                  // The work starts 800 ms after the "Spinner Bar Start"
                                  // broadcast. The matching "Spinner Bar End" is sent after it.
                                  Init.handler.postDelayed(new Runnable()
                                  {
                                    public void run()
                                    {
                                      Init.threadPool.submit(new Runnable()
                                      {
                                        public void run()
                                        {
                                          new AsyncTask<Integer, Void, Boolean>()
                                          {
                                            @Override
                                            protected Boolean doInBackground(Integer... params)
                                            {
                                              // The block call runs on the UI thread.
                                              // doInBackground only queues it and returns true at
                                              // once.
                                              runOnUiThread(new Runnable()
                                              {
                                                public void run()
                                                {
                                                  if (Init.imService.blockMember(username, isChecked))
                                                  {
                                                    String blkStr = getString(R.string.block_member_success);
                                                    if (!isChecked)
                                                    {
                                                      blkStr = getString(R.string.unblock_member_success);
                                                    }

                                                    // With an empty description the user is asked
                                                    // whether to continue reporting. Yes closes only
                                                    // this alert and keeps the report dialog open. No
                                                    // also dismisses the report dialog. With text
                                                    // already typed, only a toast is shown.
                                                    if (pMsgEditText.getText() != null && pMsgEditText.getText().length() == 0)
                                                    {
                                                      AlertDialog.Builder builder = new AlertDialog.Builder(MemberList.this, R.style.Theme_Sherlock_Dialog);
                                                      builder.setMessage(blkStr + " " + getString(R.string.unblock_member_contine_report)).setCancelable(false).setPositiveButton(getString(R.string.YES),
                                                          new DialogInterface.OnClickListener()
                                                          {
                                                            public void onClick(DialogInterface d, int which)
                                                            {
                                                              d.dismiss();
                                                            }
                                                          }).setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener()
                                                      {
                                                        public void onClick(DialogInterface d, int id)
                                                        {
                                                          // Dialog.dismiss throws IllegalArgumentException
                                                          // when its window is no longer attached, for example
                                                          // after the activity has gone. Here it is ignored
                                                          // because the dialog is being closed anyway.
                                                          try
                                                          {
                                                            reportDG.dismiss();
                                                          }
                                                          catch (IllegalArgumentException e)
                                                          {
                                                            // NOP
                                                          }
                                                          d.cancel();
                                                        }
                                                      });
                                                      AlertDialog alert = builder.create();
                                                      alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
                                                      alert.show();

                                                      // On non-tablet screens the message is capped at 250
                                                      // pixels wide.
                                                      if (!MultiPurposeTab.tabletSize)
                                                      {
                                                        TextView textView = (TextView) alert.findViewById(android.R.id.message);
                                                        if (textView != null)
                                                        {
                                                          textView.setMaxWidth(250);
                                                        }
                                                      }

                                                      Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                                                      if (b != null)
                                                      {
                                                        b.setTextColor(Color.WHITE);
                                                        b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                                                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
                                                      }

                                                      b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                                                      if (b != null)
                                                      {
                                                        b.setTextColor(Color.WHITE);
                                                        b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                                                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
                                                      }
                                                    }
                                                    else
                                                    {
                                                      LayoutInflater inflater = getLayoutInflater();
                                                      View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup) findViewById(R.id.toast_layout_root));
                                                      ((ImageView) layout.findViewById(R.id.image)).setImageResource(R.drawable.info);

                                                      TextView toastTxt = (TextView) layout.findViewById(R.id.text);
                                                      toastTxt.setText(blkStr);

                                                      Toast toast = new Toast(Init.instance);
                                                      toast.setGravity(Gravity.CENTER, 0, 0);
                                                      toast.setView(layout);
                                                      toast.setDuration(Toast.LENGTH_SHORT);
                                                      toast.show();
                                                    }
                                                  }
                                                  else
                                                  {
                                                    // Raised so the revert to the previous checked state
                                                    // below does not re-enter the listener and retry the
                                                    // opposite request.
                                                    stopBlock = true;

                                                    LayoutInflater inflater = getLayoutInflater();
                                                    View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup) findViewById(R.id.toast_layout_root));
                                                    ((ImageView) layout.findViewById(R.id.image)).setImageResource(R.drawable.info);

                                                    TextView toastTxt = (TextView) layout.findViewById(R.id.text);
                                                    toastTxt.setText(getString(R.string.unblock_member_failed));

                                                    Toast toast = new Toast(Init.instance);
                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                    toast.setView(layout);
                                                    toast.setDuration(Toast.LENGTH_SHORT);
                                                    toast.show();

                                                    // Puts the box back to the state it had before the
                                                    // user's tap, because the service refused the
                                                    // change.
                                                    blockCheckbox.setChecked(!isChecked);

                                                    stopBlock = false;
                                                  }
                                                }
                                              });
                                              return true;
                                            }

                                            protected void onPostExecute(Boolean run)
                                            {
                                              Init.handler.post(new Runnable()
                                              {
                                                public void run()
                                                {
                                                  runOnUiThread(new Runnable()
                                                  {
                                                    public void run()
                                                    {
                                                      Intent i = new Intent("Spinner Bar End");
                                                      i.putExtra("", "");
                                                      sendBroadcast(i);
                                                    }
                                                  });
                                                }
                                              });
                                            }
                                          }.executeOnExecutor(Executors.newCachedThreadPool());

                                        }
                                      });

                                    }
                                  }, 800);
                                }
                              });
                            }
                          });
                        }
                      }
                    });

                    final Spinner reportSpinner = (Spinner) reportDG.findViewById(R.id.report_user);
                    reportSpinner.setPadding(10, 0, 0, 0);

                    ArrayAdapter<CharSequence> reportAdapter = ArrayAdapter.createFromResource(Init.instance, R.array.report_array, R.layout.spinner_text_grey);
                    reportAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    reportSpinner.setAdapter(reportAdapter);
                    reportSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                      @Override
                      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                      {
                        // reportUser always holds the text of the currently selected reason and
                        // becomes the prefix of the report.
                        reportUser = reportSpinner.getSelectedItem().toString();
                      }

                      @Override
                      public void onNothingSelected(AdapterView<?> arg0)
                      {
                      }
                    });

                    Button okBtn = (Button) reportDG.findViewById(R.id.report_ok_button);
                    okBtn.setOnClickListener(new View.OnClickListener()
                    {
                      @Override
                      public void onClick(View view)
                      {
                        try
                        {
                          // The dialog is closed before the network check. So it stays closed when
                          // offline or when imService is null, and it reopens only through the
                          // failed-report path.
                          reportDG.dismiss();
                        }
                        catch (IllegalArgumentException e)
                        {
                          // NOP
                        }

                        // When offline, showDialog(8) is shown and no report is attempted.
                        if (!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE))
                        {
                          showDialog(8);
                        }
                        else
                        {
                          // Without a service, nothing is sent and no spinner broadcast is made.
                          if (Init.imService != null)
                          {
                            Intent i = new Intent("Spinner Bar Start");
                            i.putExtra("", "");
                            sendBroadcast(i);
                            Init.handler.postDelayed(new Runnable()
                            {
                              public void run()
                              {
                                runOnUiThread(new Runnable()
                                {
                                  public void run()
                                  {
                                    try
                                    {
                                      if (reportCheckbox != null && reportCheckbox.isChecked())
                                      {
                                        String desc = null;

                                        if (pMsgEditText.length() > 0 && pMsgEditText.length() > 0)
                                        {
                                          // The sent text is the selected reason, " | ", then the
                                          // typed description. For example, reason "Spam" and text
                                          // "ads" give "Spam | ads".
                                          desc = reportUser + " | " + pMsgEditText.getText().toString();
                                        }

                                        // Short-circuit order: report() is only called when the
                                        // description is non-empty and desc was built. On any
                                        // failure the same dialog instance is shown again, so the
                                        // reason and typed text are still there for a retry.
                                        if (pMsgEditText.getText().toString().length() <= 0 || desc == null || !Init.imService.report(username, desc))
                                        {
                                          LayoutInflater inflater = getLayoutInflater();
                                          View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup) findViewById(R.id.toast_layout_root));
                                          ((ImageView) layout.findViewById(R.id.image)).setImageResource(R.drawable.info);

                                          TextView toastTxt = (TextView) layout.findViewById(R.id.text);

                                          // An empty description gets its own message. Any other
                                          // failure means the service call returned false.
                                          if (pMsgEditText.getText().toString().length() == 0)
                                          {
                                            toastTxt.setText(getString(R.string.report_description_error));
                                          }
                                          else
                                          {
                                            toastTxt.setText(getString(R.string.report_failed));
                                          }

                                          Toast toast = new Toast(Init.instance);
                                          toast.setGravity(Gravity.CENTER, 0, 0);
                                          toast.setView(layout);
                                          toast.setDuration(Toast.LENGTH_SHORT);
                                          toast.show();

                                          Init.handler.post(new Runnable()
                                          {
                                            public void run()
                                            {
                                              runOnUiThread(new Runnable()
                                              {
                                                public void run()
                                                {
                                                  reportDG.show();
                                                }
                                              });
                                            }
                                          });

                                        }
                                      }

                                      // Reached whether or not the report box was checked. An
                                      // unchecked box just closes the dialog and ends the spinner.
                                      Init.handler.post(new Runnable()
                                      {
                                        public void run()
                                        {
                                          runOnUiThread(new Runnable()
                                          {
                                            public void run()
                                            {
                                              Intent i = new Intent("Spinner Bar End");
                                              i.putExtra("", "");
                                              sendBroadcast(i);
                                            }
                                          });
                                        }
                                      });
                                    }
                                    catch (Exception e1)
                                    {
                                      // NOP
                                    }
                                  }
                                });

                              }
                            }, 800);
                          }
                        }
                      }
                    });

                    Button cancelBtn = (Button) reportDG.findViewById(R.id.report_cancel_button);
                    cancelBtn.setOnClickListener(new View.OnClickListener()
                    {
                      @Override
                      public void onClick(View v)
                      {
                        try
                        {
                          reportDG.dismiss();
                        }
                        catch (IllegalArgumentException e)
                        {
                          // NOP
                        }
                      }
                    });

                    Init.handler.post(new Runnable()
                    {
                      public void run()
                      {
                        runOnUiThread(new Runnable()
                        {
                          public void run()
                          {
                            reportDG.show();
                          }
                        });
                      }
                    });
                  }
                });
              }
            });
            return true;
          }

          protected void onPostExecute(Boolean run)
          {

          }
        }.executeOnExecutor(Executors.newCachedThreadPool());

      }
    });
  }

  /**
   * Strictly greater than the limit. With a last read at 10000 ms, 11000 gives false and 11001
   * gives true.
   */
  private boolean isTimerOverPeriodLimit()
  {
    return (System.currentTimeMillis() - timerLastReadTime > timerMaxTimeout) ? true : false;
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState)
  {
    // At most one load is started while this flag stays set.
    if (!backgroundTaskRunned)
    {
      if (view != null && cd != null && loadingTxt != null && !loadingTxt.equals("Stopped") || view.getLastVisiblePosition() == view.getCount())
      {
        // The prefetch distance grows with list size. Fewer than 30 rows gives 20, 30 or more
        // gives 30, 40 or more gives 40, and 60 or more gives 60. For 45 rows the load starts once
        // the last visible position reaches 5.
        int x = 20;
        if (view.getCount() >= 60)
        {
          x = 60;
        }
        else if (view.getCount() >= 40)
        {
          x = 40;
        }
        else if (view.getCount() >= 30)
        {
          x = 30;
        }

        if (view.getLastVisiblePosition() >= view.getCount() - x || view.getLastVisiblePosition() == view.getCount())
        {
          backgroundTaskRunned = true;
          // With the search dialog open, the countdown timer is restarted instead of calling
          // searchFriend directly.
          if (isSearchDialogOpened)
          {
            cd.start();
          }
          else
          {
            searchFriend();
          }
        }
      }
    }
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
  {
    // True once the last visible row reaches the list's total. It only logs, when the adapter
    // holds more rows than the list reports.
    boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
    if (Init.memberAdapter != null && loadMore)
    {
      if (totalItemCount < Init.memberAdapter.getCount())
      {
        Log.d("MemberList", "MemberList | onScroll loadmore...");
      }
    }
  }

  @Override
  @SuppressLint("NewApi")
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean handled = false;
    // Returning false reports the menu key as unhandled without passing it to the superclass.
    if (keyCode == KeyEvent.KEYCODE_MENU)
    {
      return false;
    }
    else if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      // Back closes the sliding menu when it is showing, or when there is no rbmView. Otherwise it
      // asks to exit through the parent activity. Back is always consumed, so super never finishes
      // this activity.
      if (Init.rbmView == null || MultiPurposeTab.smenu.isMenuShowing())
      {
        MultiPurposeTab.smenu.showContent();
      }
      else
      {
        DeviceUtil.exitAppConfirmation(getParent());
      }
      handled = true;
    }
    else
    {
      handled = super.onKeyDown(keyCode, event);
    }
    return handled;
  }
}
