package com.talrivan.activity;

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
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltevik.Teltevik;
import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.model.MemberInfo;
import com.talrivan.model.ProfileController;
import com.talrivan.model.ProfileInfo;
import com.talrivan.service.IMService;
import com.talrivan.util.NetworkUtil;
import com.talrivan.util.PhotoToLoad;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

@TargetApi(11)
public class MemberList extends ListActivity implements AbsListView.OnScrollListener {
	private int msgTryCount;
	private Timer timer;
	private MemberInfo memberInfo;
	private EditText subject;
	private TextView message;
	private static TextView textRemaining;

	private Toast toast = null;
	private TextView toastTxt;

	/**
	 * Builds and shows the compose-email dialog for memberInfo, then, about a second later, runs
	 * eligibility checks that can close it again with a toast. UI work is posted through
	 * Init.handler and then runOnUiThread, so it always ends up on the main thread even though it
	 * starts from a pool thread.
	 */
	private void sendEmail() {
		final Dialog dialog = new Dialog(MemberList.this, R.style.customTheme);
		// Keeps the keyboard from popping up when the compose dialog opens.
		dialog.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Runnable task = new Runnable() {
			public void run() {
				new AsyncTask<Integer, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(Integer... args) {
						Init.handler.post(new Runnable() {
							public void run() {
								runOnUiThread(new Runnable() {
									public void run() {
										// set title
										dialog.setCanceledOnTouchOutside(true);
										// requestWindowFeature has to come before setContentView,
										// or the window rejects the custom title.
										dialog.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
										dialog.setContentView(R.layout.compose_email);
										dialog.getWindow().setFeatureInt(
												Window.FEATURE_CUSTOM_TITLE,
												R.layout.title);
										Button homeBtn = (Button) dialog
												.findViewById(R.id.home);
										TextView titleTxt = (TextView) dialog
												.findViewById(R.id.title);
										titleTxt.setText(getString(R.string.compose_email));
										homeBtn.setOnClickListener(new OnClickListener() {
											public void onClick(View v) {
												// Asks before discarding only when something was
												// typed. The message is measured after
												// Teltevik.getOriginalString, so only the original
												// text inside its spans counts. An empty subject and
												// empty message close the dialog with no prompt.
												if ((message != null
														&& message.getText() != null && Teltevik
																.getOriginalString(
																		Init.instance,
																		new SpannableString(
																				message.getText()))
																.length() > 0)
														|| (subject != null
														&& subject
																.getText() != null && subject
																.getText()
																.length() > 0)) {
													AlertDialog.Builder builder = new AlertDialog.Builder(
															MemberList.this,
															R.style.Theme_Sherlock_Dialog);
													builder.setMessage(
															getString(R.string.discard_email))
															.setCancelable(false)
															.setPositiveButton(
																	getString(R.string.YES),
																	new DialogInterface.OnClickListener() {
																		public void onClick(
																				DialogInterface d,
																				int which) {
																			// YES closes both the compose dialog and this
																			// confirmation.
																			dialog.dismiss();
																			d.dismiss();
																		}
																	})
															.setNegativeButton(
																	getString(R.string.NO),
																	new DialogInterface.OnClickListener() {
																		public void onClick(
																				DialogInterface d,
																				int id) {
																			d.cancel();
																		}
																	});

													AlertDialog alert = builder
															.create();
													alert.getWindow()
															.setBackgroundDrawableResource(
																	R.drawable.transparent);
													alert.show();
													// On non-tablet screens the alert text is capped at
													// 250 px wide. setMaxWidth takes pixels, not dp.
													if (!MultiPurposeTab.tabletSize) {
														TextView textView = (TextView) alert
																.findViewById(android.R.id.message);
														if (textView != null)
															textView.setMaxWidth(250);
													}

													Button b = alert
															.getButton(DialogInterface.BUTTON_POSITIVE);
													if (b != null) {
														b.setTextColor(Color.WHITE);
														b.setTypeface(Typeface.create(
																"sans-serif",
																Typeface.NORMAL));
														b.setBackgroundDrawable(getResources()
																.getDrawable(
																		R.drawable.button_background));
													}
													b = alert
															.getButton(DialogInterface.BUTTON_NEGATIVE);
													if (b != null) {
														b.setTextColor(Color.WHITE);
														b.setTypeface(Typeface.create(
																"sans-serif",
																Typeface.NORMAL));
														b.setBackgroundDrawable(getResources()
																.getDrawable(
																		R.drawable.button_background));
													}
												} else {
													dialog.dismiss();
												}
											}
										});
										TextView menuTxt = (TextView) dialog
												.findViewById(R.id.menuTxt);
										menuTxt.setVisibility(View.GONE);
										Button menu = (Button) dialog
												.findViewById(R.id.menu);
										menu.setVisibility(View.GONE);
										// Any exception from show() is swallowed, and the
										// remaining view lookups still run against the dialog.
										try {
											dialog.show();
										} catch (Exception e) {
										}
										ImageView userface = (ImageView) dialog
												.findViewById(R.id.userface);
										if (userface != null) {
											// The photo is used only on a cache hit for this
											// username-based key. Only then is the placeholder
											// text blanked and the image loaded off the main
											// thread.
											final Bitmap b = Init.bitmapCache
													.getBitmap(
															"loadBitmap_muserfaceicon_"
																	+ memberInfo.musername
																	+ "_128_360",
															0, 0);
											if (b != null) {
												TextView noimg = (TextView) dialog
														.findViewById(R.id.noimg);
												noimg.setText("");
												Init.threadPool
														.submit(new PhotoToLoad(
																b,
																userface));
											}
										}
										final TextView to = (TextView) dialog
												.findViewById(R.id.to);
										if (memberInfo.musername != null) {
											to.setTextColor(Color
													.parseColor("#365C84"));
											to.setText(memberInfo.musername);
										}
										subject = (EditText) dialog
												.findViewById(R.id.subject);
										// This local shadows the static field of the same name, so
										// the watcher below updates this dialog's counter. The
										// counter starts at 2000.
										final TextView textRemaining = (TextView) dialog
												.findViewById(R.id.text_remaining);
										if (textRemaining != null) {
											textRemaining.setTextColor(Color
													.parseColor("#ff0000"));
											textRemaining.setText(2000
													+ " "

													+ getString(R.string.text_remaining));
										}
										message = (TextView) dialog
												.findViewById(R.id.message_content);
										if (message != null) {
											message.addTextChangedListener(new TextWatcher() {

												@Override
												public void beforeTextChanged(
														CharSequence s,
														int start, int count,
														int after) {

												}

												@Override
												public void onTextChanged(
														CharSequence s,
														int start,
														int before, int count) {
													// Remaining = 2000 minus the current length, e.g.
													// 150 characters shows "1850 " plus the label. The
													// length counts s as the view holds it, not the
													// Teltevik original string.
													if (textRemaining != null) {
														textRemaining
																.setText(String
																		.valueOf(2000
																				- s.length())
																		+ " "
																		+ getString(R.string.text_remaining));
													}
												}

												@Override
												public void afterTextChanged(
														Editable s) {

												}

											});
										}
										Button sendBtn = (Button) dialog
												.findViewById(R.id.button_send);
										Button discardBtn = (Button) dialog
												.findViewById(R.id.button_discard);
										discardBtn
												.setOnClickListener(new OnClickListener() {
													public void onClick(View arg0) {
														// Same rule as the title-bar home button: confirm
														// only if the subject or the original message text
														// is non-empty.
														if ((message != null
																&& message
																		.getText() != null && Teltevik
																		.getOriginalString(
																				Init.instance,
																				new SpannableString(
																						message.getText()))
																		.length() > 0)
																|| (subject != null
																&& subject
																		.getText() != null && subject
																		.getText()
																		.length() > 0)) {
															AlertDialog.Builder builder = new AlertDialog.Builder(
																	MemberList.this,
																	R.style.Theme_Sherlock_Dialog);
															builder.setMessage(
																	getString(R.string.discard_email))
																	.setCancelable(
																			false)
																	.setPositiveButton(
																			getString(R.string.YES),
																			new DialogInterface.OnClickListener() {
																				public void onClick(
																						DialogInterface d,
																						int which) {
																					dialog.dismiss();
																					d.dismiss();
																				}
																			})
																	.setNegativeButton(
																			getString(R.string.NO),
																			new DialogInterface.OnClickListener() {
																				public void onClick(
																						DialogInterface d,
																						int id) {
																					d.cancel();
																				}
																			});

															AlertDialog alert = builder
																	.create();
															alert.getWindow()
																	.setBackgroundDrawableResource(
																			R.drawable.transparent);
															alert.show();
															if (!MultiPurposeTab.tabletSize) {
																TextView textView = (TextView) alert
																		.findViewById(android.R.id.message);
																if (textView != null)
																	textView.setMaxWidth(250);
															}

															Button b = alert
																	.getButton(DialogInterface.BUTTON_POSITIVE);
															if (b != null) {
																b.setTextColor(Color.WHITE);
																b.setTypeface(
																		Typeface.create(
																				"sans-serif",
																				Typeface.NORMAL));
																b.setBackgroundDrawable(getResources()
																		.getDrawable(
																				R.drawable.button_background));
															}
															b = alert
																	.getButton(DialogInterface.BUTTON_NEGATIVE);
															if (b != null) {
																b.setTextColor(Color.WHITE);
																b.setTypeface(
																		Typeface.create(
																				"sans-serif",
																				Typeface.NORMAL));
																b.setBackgroundDrawable(getResources()
																		.getDrawable(
																				R.drawable.button_background));
															}
														} else {
															dialog.dismiss();
														}
													}
												});
										sendBtn.setOnClickListener(new OnClickListener() {
											public void onClick(View arg0) {
												// Sending needs a non-empty subject and a non-empty
												// original message. Otherwise only the error toast
												// appears and the dialog stays open.
												if (subject.getText().length() > 0
														&& Teltevik
																.getOriginalString(
																		getApplicationContext(),
																		new SpannableString(
																				message.getText()))
																.length() > 0) {
													// show spinner
													Intent i = new Intent(
															"Spinner Bar Start");
													i.putExtra("", "");
													sendBroadcast(i);

													Init.handler.postDelayed(
															new Runnable() {
																public void run() {
																	new AsyncTask<Integer, Void, Boolean>() {

																		@Override
																		protected Boolean doInBackground(
																				Integer... args) {
																			// The timer's first run is immediate, then it
																			// repeats every 3000 ms. A run only sends while the
																			// network is connected; a disconnected tick does
																			// nothing and does not count as a try.
																			timer = new Timer();
																			timer.scheduleAtFixedRate(
																					new TimerTask() {
																						public void run() {
																							if (NetworkUtil
																									.isNetworkConnected(
																											Init.instance,
																											Context.CONNECTIVITY_SERVICE)) {
																								boolean result = false;
																								int rs = Init.imService
																										.composeEmail(
																												subject.getText()
																														.toString(),
																												IMService.username,
																												to.getText()
																														.toString(),
																												Teltevik
																														.encodeMessage(new SpannableString(
																																message.getText()
																																		.toString())),
																												IMService.userid,
																												null,
																												null);
																								try {
																									// composeEmail returning -99, or any value of -1 and
																									// above, counts as success. Other values are
																									// failures.
																									if (rs == -99
																											|| rs >= -1) {
																										result = true;
																									}
																									// Failures are counted in msgTryCount until it
																									// reaches 3. A success, or any result once the count
																									// is 3, leads to the stop branch.
																									if (msgTryCount < 3
																											&& !result) {
																										msgTryCount++;
																									} else {
																										try {
																											// The wait runs on the timer's own thread. While it
																											// blocks, the timer can fire no further runs, and
																											// cancel/purge run only once it returns. The field
																											// is nulled in every case.
																											synchronized (timer) {
																												timer.wait();
																											}
																											timer.cancel();
																											timer.purge();
																										} catch (Exception e) {
																										} finally {
																											timer = null;
																										}
																									}
																								} catch (Exception e) {
																								}
																							}
																						}
																					},
																					0,
																					3000);
																			// This returns as soon as the timer is scheduled.
																			// The "email sent" alert and the closing of the
																			// compose dialog in onPostExecute therefore do not
																			// wait for any composeEmail result.
																			return true;
																		}

																		@Override
																		protected void onPostExecute(
																				final Boolean run) {
																			Init.handler.post(new Runnable() {
																				public void run() {
																					runOnUiThread(new Runnable() {
																						public void run() {
																							AlertDialog.Builder builder = new AlertDialog.Builder(
																									MemberList.this,
																									R.style.Theme_Sherlock_Dialog)
																									.setMessage(
																											R.string.email_sent)
																									.setPositiveButton(
																											R.string.OK,
																											new DialogInterface.OnClickListener() {
																												public void onClick(
																														DialogInterface dialog,
																														int whichButton) {
																													dialog.dismiss();
																												}
																											});
																							AlertDialog alert = builder
																									.create();
																							alert.getWindow()
																									.setBackgroundDrawableResource(
																											R.drawable.transparent);
																							alert.show();
																							if (!MultiPurposeTab.tabletSize) {
																								TextView textView = (TextView) alert
																										.findViewById(android.R.id.message);
																								if (textView != null)
																									textView.setMaxWidth(250);
																							}

																							Button b = alert
																									.getButton(DialogInterface.BUTTON_POSITIVE);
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
																									.getButton(DialogInterface.BUTTON_NEGATIVE);
																							if (b != null) {
																								b.setTextColor(Color.WHITE);
																								b.setTypeface(Typeface
																										.create("sans-serif",
																												Typeface.NORMAL));
																								b.setBackgroundDrawable(getResources()
																										.getDrawable(
																												R.drawable.button_background));
																							}
																							// Closes the compose dialog after the sent alert is
																							// up, so the alert stays on screen alone.
																							dialog.dismiss();
																						}
																					});
																				}
																			});
																		}

																	}.executeOnExecutor(Executors
																			.newCachedThreadPool());
																}
															}, 200);

													Init.handler
															.post(new Runnable() {
																public void run() {
																	Init.handler.postDelayed(
																			new Runnable() {

																				@Override
																				public void run() {
																					runOnUiThread(new Runnable() {
																						public void run() {
																							Intent i = new Intent(
																									"Spinner Bar End");
																							i.putExtra(
																									"",
																									"");
																							sendBroadcast(i);
																						}
																					});
																				}
																			}, 800);
																}
															});
												} else {
													LayoutInflater inflater = getLayoutInflater();
													View layout = inflater
															.inflate(
																	MultiPurposeTab.toastId,
																	(ViewGroup) findViewById(R.id.toast_layout_root));
													ImageView image = (ImageView) layout
															.findViewById(R.id.image);
													image.setImageResource(R.drawable.info);
													TextView toastTxt = (TextView) layout
															.findViewById(R.id.text);
													toastTxt.setText(getString(R.string.send_email_error));
													Toast toast = new Toast(
															Init.instance);
													toast.setGravity(
															Gravity.CENTER, 0,
															0);
													toast.setView(layout);
													toast.setDuration(Toast.LENGTH_SHORT);
													toast.show();
												}
											}
										});
										// Returning true for KEYCODE_BACK consumes the key, so
										// back never closes the compose dialog. Only the home and
										// discard buttons (or a touch outside) close it.
										dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
											@Override
											public boolean onKey(
													DialogInterface dialog,
													int keyCode, KeyEvent event) {
												return keyCode == KeyEvent.KEYCODE_BACK;
											}
										});
									}
								});
							}
						});
						// The checks run 1000 ms after the dialog is posted. If a check sets a
						// message, the user sees the dialog briefly before it closes with a toast.
						Init.handler.postDelayed(new Runnable() {
							public void run() {
								LayoutInflater inflater = getLayoutInflater();
								View layout = inflater.inflate(
										MultiPurposeTab.toastId,
										(ViewGroup) findViewById(R.id.toast_layout_root));
								ImageView image = (ImageView) layout
										.findViewById(R.id.image);
								image.setImageResource(R.drawable.info);
								TextView toastTxt = (TextView) layout
										.findViewById(R.id.text);
								// The text starts blank. The toast is shown and the dialog closed
								// only if a branch below sets a message. For example, a 1 from
								// checkNoUnreadMessage leaves the dialog open.
								toastTxt.setText("");
								toast = new Toast(Init.instance);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.setView(layout);
								toast.setDuration(Toast.LENGTH_SHORT);
								// check if user has uploaded at least 1 photo
								int rs = Init.imService.checkUserfaceExist();
								// A 0 is retried once before it is treated as failure.
								if (rs == 0) {
									rs = Init.imService.checkUserfaceExist();
								}
								if (rs == 0) {
									toastTxt.setText(getString(R.string.new_friend_failed));
								} else if (rs == 2) {
									toastTxt.setText(getString(R.string.upload_userface));
									Init.handler.postDelayed(new Runnable() {
										public void run() {
											Intent i = new Intent(
													"Open Online Status");
											i.putExtra("", "");
											sendBroadcast(i);
										}
									}, 2000);
								} else if (rs == 1) {
									// Only reached when the photo check returned 1. A 0 is retried
									// once here too; -1, 0 and 2 each map to their own message.
									rs = Init.imService
											.checkNoUnreadMessage(memberInfo.musername);
									if (rs == 0) {
										rs = Init.imService
												.checkNoUnreadMessage(memberInfo.musername);
									}
									if (rs == -1) {
										toastTxt.setText(getString(R.string.country_restriction));
									} else if (rs == 0) {
										toastTxt.setText(getString(R.string.new_friend_failed));
									} else if (rs == 2) {
										toastTxt.setText(memberInfo.musername
												+ " "
												+ getString(R.string.unread_message));
									}
								}
								if (toast != null
										&& !toastTxt.getText().toString()
												.equals("")) {
									toast.show();
									dialog.dismiss();
								}
							}
						}, 1000);
						return true;
					}

					@Override
					protected void onPostExecute(final Boolean run) {

					}

				}.executeOnExecutor(Executors.newCachedThreadPool());
			}
		};
		// The whole sequence starts on Init.threadPool. Each AsyncTask in this method runs on its
		// own new cached pool rather than the shared AsyncTask executor.
		Init.threadPool.submit(task);
	}

	/**
	 * Opens member search only if the user's own profile allows it. Otherwise it points the user
	 * to UploadPhotos. With no network it shows dialog 6 and does nothing else.
	 */
	private void searchFriend() {
		Init.handler.post(new Runnable() {
			public void run() {
				if (!NetworkUtil.isNetworkConnected(Init.instance,
						Context.CONNECTIVITY_SERVICE)) {
					showDialog(6);
				} else {
					LayoutInflater inflater = getLayoutInflater();
					final View layout = inflater.inflate(
							MultiPurposeTab.toastId,
							(ViewGroup) findViewById(R.id.toast_layout_root));
					ImageView image = (ImageView) layout
							.findViewById(R.id.image);
					image.setImageResource(R.drawable.info);
					final TextView toastTxt = (TextView) layout
							.findViewById(R.id.text);
					// The check below runs immediately when a profile is cached. It waits 1000 ms
					// when the profile first has to be requested.
					int delay = 0;
					try {
						ProfileInfo profileInfo = ProfileController
								.getProfileInfo(IMService.username);
						if (profileInfo == null) {
							toastTxt.setText(getString(R.string.loading_message));
							toast = new Toast(Init.instance);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.setView(layout);
							toast.setDuration(Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							delay = 1000;
							// The same getProfileList request is sent now and again after 500 ms,
							// both before the check at 1000 ms reads the cache.
							IMService.httpPostSE.exe(new IMService.HttpPostSerialExecutor.Params(
									false, 0, IMService.username, null, null,
									null, null, null, null, "'"
											+ IMService.username + "'", null,
									null, false, "getProfileList",
									true, false, false));
							Init.handler.postDelayed(new Runnable() {
								public void run() {
									IMService.httpPostSE.exe(new IMService.HttpPostSerialExecutor.Params(
											false, 0, IMService.username, null,
											null, null, null, null, null, "'"
													+ IMService.username + "'",
											null, null, false,
											"getProfileList", true,
											false, false));
								}
							}, 500);
						}

						Init.handler.postDelayed(new Runnable() {
							public void run() {
								boolean skip = false;
								boolean isRejected = false;
								ProfileInfo p = ProfileController
										.getProfileInfo(IMService.username);
								// A null or blank approval status falls through to the
								// checkPhotoExist query, not to a refusal.
								if (p != null
										&& p.mphotoapproval != null
										&& !p.mphotoapproval.trim().equals("")) {
									// Locale.ENGLISH keeps lowercasing independent of the device
									// locale, so values like "APPROVED" still match on locales
									// with special case rules.
									String pl = p.mphotoapproval
											.toLowerCase(Locale.ENGLISH);
									if (pl != null) {
										// Approved, pending and changed photos all allow searching
										// right away. Only "rejected" forces the upload screen
										// without asking the server.
										if (pl.equals("approved")
												|| pl.equals("pending")
												|| pl.equals("changed")) {
											skip = true;
										} else if (pl.equals("rejected")) {
											isRejected = true;
										}
									}
								}

								if (skip) {
									searchFriendNow(false);
								} else if (isRejected) {
									toastTxt.setText(getString(R.string.complete_profile_to_view));
									toast = new Toast(Init.instance);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.setView(layout);
									toast.setDuration(Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
									Init.handler.postDelayed(new Runnable() {
										public void run() {
											Intent i = new Intent(
													MemberList.this,
													UploadPhotos.class);
											// Starts after 1000 ms so the toast is visible before
											// the upload screen opens.
											startActivity(i);
										}
									}, 1000);
								} else {
									// Only a result of exactly 1 allows searching. Any other value
									// shows the toast and opens UploadPhotos after 500 ms.
									if (Init.imService.checkPhotoExist() == 1) {
										searchFriendNow(false);
									} else {
										toastTxt.setText(getString(R.string.complete_profile_to_view));
										toast = new Toast(Init.instance);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.setView(layout);
										toast.setDuration(Toast.LENGTH_SHORT);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.show();
										Init.handler.postDelayed(
												new Runnable() {
													public void run() {
														Intent i = new Intent(
																MemberList.this,
																UploadPhotos.class);
														startActivity(i);
													}
												}, 500);
									}
								}
							}
						}, delay);
					} catch (Exception e) {
					}
				}
			}
		});
	}
}
