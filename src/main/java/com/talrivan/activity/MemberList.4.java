package com.talrivan.activity;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;
import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.controller.FriendController;
import com.talrivan.controller.MemberController;
import com.talrivan.model.FriendInfo;
import com.talrivan.model.MemberInfo;
import com.talrivan.service.IMService;
import com.talrivan.util.BackgroundSelector;
import com.talrivan.util.ImageManager;
import com.talrivan.util.NetworkUtil;
import com.talrivan.util.PhotoToLoad;
import java.util.Vector;
import java.util.concurrent.Executors;

/**
 * executeOnExecutor is used throughout, and it needs Honeycomb or later.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MemberList extends ListActivity implements
		AbsListView.OnScrollListener {

	private Toast toast = null;
	/**
	 * Set on a worker thread and read later by the toast thread. Its value from the last request
	 * remains until the next one overwrites it.
	 */
	private int addFriendResult = 0;
	/**
	 * Like addFriendResult, this keeps its last value between requests.
	 */
	private int addFavoritesResult = 0;
	private MemberInfo memberInfo = null;
	/**
	 * This field is static, so the newest dialog's picture view replaces the one from any earlier
	 * instance.
	 */
	public static ImageView imageView = null;
	private Dialog onlineStatusDG = null;
	private boolean showMemberListLoaded = false;
	private TextView toastTxt = null;

	/**
	 * isVideocall is read inside an anonymous class, so it must stay effectively final.
	 */
	private void showMemberList(boolean isVideocall) {
		showMemberListLoaded = true;

		// The adapter lives in Init, so every MemberList instance shares the same one.
		if (Init.memberAdapter == null) {
			Init.memberAdapter = new MemberListAdapter(MemberList.this);
		}
		setListAdapter(Init.memberAdapter);
		// The member data is still read and applied on the UI thread. The worker only schedules
		// that work through Init.handler and runOnUiThread.
		Init.threadPool.submit(new Runnable() {
			public void run() {
				new AsyncTask<Integer, Void, Boolean>() {
					protected Boolean doInBackground(Integer... result) {
						Init.handler.post(new Runnable() {
							public void run() {
								MemberList.this.runOnUiThread(new Runnable() {
									public void run() {
										updateData(MemberController.getMembersInfo(), isVideocall);
									}
								});
							}
						});
						return true;
					}

					protected void onPostExecute(Boolean result) {
					}
				}.executeOnExecutor(Executors
						.newCachedThreadPool(), new Integer[] {
						});
			}
		});

		onlineStatusDG = new Dialog(MemberList.this);
		onlineStatusDG.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		onlineStatusDG.setCanceledOnTouchOutside(true);
		// requestWindowFeature must be called before setContentView, or the window rejects it.
		onlineStatusDG.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		onlineStatusDG.setContentView(R.layout.online_status);
		imageView = ((ImageView) onlineStatusDG.findViewById(R.id.dp));
		if (imageView != null) {
			imageView.setScaleType(ScaleType.CENTER);
			Init.threadPool
					.submit(new PhotoToLoad(ImageManager
							.getRoundedCornerBitmap("userface_default_big", R.drawable.userface_default_big,
									96, 96, 360, true), imageView));
		}

		// A long press hands the username to the context menu through this view's text, not
		// through memberInfo.
		final TextView hiddenTextView = (TextView) findViewById(R.id.hiddenTextView);

		getListView().setSmoothScrollbarEnabled(true);
		getListView().setFastScrollEnabled(true);
		getListView().setScrollingCacheEnabled(true);
		getListView().setOnItemLongClickListener(
				new android.widget.AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View v, int index, long id) {
						// Positions 0 and 1 both map to adapter item 0, and position 5 maps to
						// item 4. The list position runs one ahead of the adapter index from
						// position 1 onward.
						if (index > 0)
							index = index - 1;
						BackgroundSelector
								.changeColor(v, Init.handler, MemberList.this);
						// The selected member is kept in a field. The context-item handlers read
						// it later, so a long press must come before any menu choice.
						memberInfo = Init.memberAdapter.getItem(index);
						if (memberInfo != null
								&& !memberInfo.musername.equals("admin"))
							hiddenTextView.setText(memberInfo.musername);
						else
							hiddenTextView.setText("");

						// Returning false leaves the long press unconsumed, so the context menu is
						// still built afterwards. That menu reads the username this handler just
						// wrote into hiddenTextView.
						return false;
					}
				});

		getListView().setOnCreateContextMenuListener(
				new OnCreateContextMenuListener() {
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenuInfo menuInfo) {
						String username = hiddenTextView.getText().toString();
						if (username != null && !username.equals("")) {
							// Item ids 0, 1 and 2 are the cases handled in onContextItemSelected.
							menu.add(0, 0, 0,
									"Add " + username + " as friend?");
							menu.add(0, 1, 1,
									"Add " + username + " to favorites?");
							// You can add yourself as a friend or favorite, but the send-message
							// entry is left out for your own name.
							if (!username.equals(IMService.username))
								menu.add(0, 2, 2, getString(R.string.sendmsgto)
										+ " " + username + "?");
						}
					}
				});

		getListView().setOnScrollListener(this);
	}

	/**
	 * Every id returns true, so the selection is always consumed, including ids with no case.
	 */
	public boolean onContextItemSelected(MenuItem item) {


		switch (item.getItemId()) {
		case 0:
			// add as friend
			Init.threadPool.submit(new Runnable() {
				public void run() {
					new AsyncTask<Integer, Void, Boolean>() {
						protected Boolean doInBackground(Integer... result) {
							if (memberInfo != null) {
								Init.handler.post(new Runnable() {
									public void run() {
										MemberList.this.runOnUiThread(new Runnable() {
											public void run() {
												// This thread only builds and shows the result
												// toast. It is started either after the friend
												// request has finished, so addFriendResult is set,
												// or right away when the preconditions fail. With no
												// network it is never started, and only dialog 2
												// appears.
												final Thread killToastTh = new Thread() {
													public void run() {
														Init.handler.post(new Runnable() {
															public void run() {
																
																int rs = Init.imService.checkPhotoExist();

																LayoutInflater inflater = getLayoutInflater();
																View layout = inflater.inflate(
																		MultiPurposeTab.toastId,
																		(ViewGroup) findViewById(R.id.toast_layout_root));

																ImageView image = (ImageView) layout
																		.findViewById(R.id.image);
																image.setImageResource(R.drawable.info);

																TextView toastTxt = (TextView) layout
																		.findViewById(R.id.text);

																toast = new Toast(
																		Init.instance);
																toast.setGravity(
																		Gravity.CENTER, 0,
																		0);
																toast.setView(layout);
																// A duration of 0 is Toast.LENGTH_SHORT.
																toast.setDuration(0);

																// A result of 0 from checkPhotoExist is retried
																// once. If it is still 0, the request is reported as
																// failed.
																if (rs == 0) {
																	rs = Init.imService.checkPhotoExist();
																}
																
																if (rs == 0) {
																	toastTxt
																			.setText(getString(R.string.new_friend_failed));
																} else if (rs == 2) { 
																	toastTxt
																			.setText(getString(R.string.complete_profile));
																	Init.handler.postDelayed(new Runnable() {
																		public void run() {
																				Intent i = new Intent(MemberList.this,
																						UploadPhotos.class);
																				startActivity(i);																			
																		}

																	}, 2000);

																} else if (rs == 1) {
																	
																	if ((Init.imService != null)
																			&& (memberInfo.musername != null)
																			&& (IMService.username != null)
																			&& (!memberInfo.musername
																				.equals(IMService.username))) {
																			
																		// Friend-request codes are 0 failed, 1 sent, 2 not
																		// found and 3 already a friend. Any other value
																		// leaves the toast text as the layout set it.
																		if (addFriendResult == 0)
																			toastTxt
																				.setText(getString(R.string.new_friend_failed));
																		else if (addFriendResult == 1)
																			toastTxt
																				.setText(getString(R.string.request_sent));
																		else if (addFriendResult == 2)
																			toastTxt
																			.setText(getString(R.string.new_friend_not_found));
																		else if (addFriendResult == 3)
																			toastTxt
																			.setText(memberInfo.musername
																					+ " "
																					+ getString(R.string.new_friend_exist_end));
																		
																	} else {
																		toastTxt
																		.setText(getString(R.string.request_error));
																	}
																}
																

																if (toast != null) {
																	toast.setGravity(
																			Gravity.CENTER,
																			0, 0);
																	toast.show();
																}
															}
														});
													}
												};

												// Both branches below need memberInfo non-null,
												// which the check in doInBackground ensures. Adding
												// to yourself goes straight to the request-error
												// toast.
												if (!NetworkUtil.isNetworkConnected(
														Init.instance,
														Context.CONNECTIVITY_SERVICE))
													showDialog(2);
												else if ((Init.imService != null)
														&& (memberInfo.musername != null)
														&& (IMService.username != null)
														&& (!memberInfo.musername
																.equals(IMService.username))) {
													LayoutInflater inflater = getLayoutInflater();
													View layout = inflater
															.inflate(
																	MultiPurposeTab.toastId,
																	(ViewGroup) findViewById(R.id.toast_layout_root));

													ImageView image = (ImageView) layout
															.findViewById(R.id.image);
													image.setImageResource(R.drawable.info);

													toast = new Toast(
															Init.instance);
													toast.setGravity(
															Gravity.CENTER, 0,
															0);
													toast.setView(layout);
													toast.setDuration(0);

													Init.threadPool.submit(new Runnable() {
														public void run() {
															new AsyncTask<Integer, Void, Boolean>() {
																protected Boolean doInBackground(Integer... result) {
																	Init.handler.post(new Runnable() {
																		public void run() {
																			// The network calls run on this plain thread,
																			// between the "Spinner Bar Start" and "Spinner Bar
																			// End" broadcasts.
																			final Thread thread = new Thread() {
																				public void run() {
																					runOnUiThread(new Runnable() {
																						public void run() {
																							Intent i = new Intent(
																									"Spinner Bar Start");
																							i.putExtra("", "");
																							sendBroadcast(i);
																						}
																					});

																					if (Init.imService.checkPhotoExist() == 1) {

																						int fsyscode = Init.imService.getUserSysCode(memberInfo.musername);

																					
																						TextView toastTxt = (TextView) layout
																								.findViewById(R.id.text);
																						// A system code of 0 is retried once. If it stays 0,
																						// no friend request is sent.
																						if (fsyscode == 0) {
																							fsyscode = Init.imService.getUserSysCode(memberInfo.musername);
																						}
																						
																						if (fsyscode == 0) {
																							toastTxt
																									.setText(getString(R.string.new_friend_failed));
																						} else {
																							addFriendResult = Init.imService.addNewFriendRequest(memberInfo.musername);
																							// A result of 0 gets exactly one retry.
																							if (addFriendResult == 0) {
																								addFriendResult = Init.imService.addNewFriendRequest(memberInfo.musername);
																							}
																							if (addFriendResult == 1) {
																										
																								// The new friend is placed in front of the cached
																								// friends. With 3 old friends the new array has 4
																								// entries, and the new friend is at index 0.
																								// approvedFriendCount here is only ever 0 or 1.
																								Vector<FriendInfo> friendProfileWithVirtualCams = new Vector<FriendInfo>();
			
																								FriendInfo fInfo = new FriendInfo();
			
																								fInfo.fusername = memberInfo.musername;
																								fInfo.fsyscode = String
																										.valueOf(fsyscode);
																								
			
																								
			
																								if (fInfo.fusername != null && fInfo.fsyscode != null) {
																									friendProfileWithVirtualCams.add(fInfo);
																									Log.d("MemberList", "MemberList | Init.usernameJustApproved.add[" + fInfo.fsyscode + "]");
																									// The username is recorded as just approved,
																									// alongside its entry in the friend list.
																									Init.usernameJustApproved.add(fInfo.fusername);
																								}
			
									
																								int approvedFriendCount = friendProfileWithVirtualCams.size();
			
																								FriendInfo[] oldFriendsInfo = FriendController.getFriendsInfo();
			
																								int oldFriendCount = oldFriendsInfo.length;
			
																							
																								FriendInfo[] refinedFriendProfileWithVirtual = new FriendInfo[approvedFriendCount + oldFriendCount];
			
																								for (int i2 = 0; i2 < approvedFriendCount; i2++)
																									refinedFriendProfileWithVirtual[i2] = friendProfileWithVirtualCams.get(i2);
			
																								for (int i2 = 0; i2 < oldFriendCount; i2++)
																									refinedFriendProfileWithVirtual[i2 + approvedFriendCount] = oldFriendsInfo[i2];
			
																								FriendController.setFriendsInfo(refinedFriendProfileWithVirtual);
																							}
																						}
																					}

																					runOnUiThread(new Runnable() {
																						public void run() {
																							Intent i = new Intent(
																									"Spinner Bar End");
																							i.putExtra("", "");
																							sendBroadcast(i);

																							// The toast thread starts only after this point, so
																							// it reads the final addFriendResult.
																							killToastTh.start();
																									
																						}
																					});

																				}
																			};

																			thread.start();
																		}
																	});

																	return true;
																}

																protected void onPostExecute(Boolean result) {
																}
															}.executeOnExecutor(Executors
																	.newCachedThreadPool(),
																	new Integer[] {
																	});
														}
													});
												} else
													MemberList.this.runOnUiThread(new Runnable() {
														public void run() {
															killToastTh.start();
														}
													});
											}
										});
									}
								});
							}
							return true;
						}

						protected void onPostExecute(Boolean result) {
						}
					}.executeOnExecutor(Executors.newCachedThreadPool(),
							new Integer[] {
							});
				}
			});
			break;
		case 1:	
			// add to favorites
			Init.threadPool.submit(new Runnable() {
				public void run() {
					new AsyncTask<Integer, Void, Boolean>() {
						protected Boolean doInBackground(Integer... result) {
							if (memberInfo != null) {
								Init.handler.post(new Runnable() {
									public void run() {
										MemberList.this.runOnUiThread(new Runnable() {
											public void run() {
												final Thread killToastTh = new Thread() {
													public void run() {
														Init.handler.post(new Runnable() {
															public void run() {
																Intent i = new Intent(
																		"Spinner Bar End");
																i.putExtra("", "");
																sendBroadcast(i);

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

																toast = new Toast(
																		Init.instance);
																toast.setGravity(
																		Gravity.CENTER, 0,
																		0);
																toast.setView(layout);
																toast.setDuration(0);

																if ((Init.imService != null)
																		&& (memberInfo.musername != null)
																		&& (IMService.username != null)
																		&& (!memberInfo.musername
																				.equals(IMService.username))) {
																	// Favorites codes are 0 failed, 1 sent and 2 already
																	// a favorite.
																	if (addFavoritesResult == 0)
																		toastTxt
																				.setText(getString(R.string.add_favorites_failed));
																	else if (addFavoritesResult == 1) {
																		toastTxt
																				.setText(getString(R.string.request_sent));

																		// On success the favorites list is fetched again.
																		// The member list is then redrawn with isVideocall
																		// false.
																		Init.handler.post(new Runnable() {
																			public void run() {
																				final Thread thread = new Thread() {
																					public void run() {																						
																						runOnUiThread(new Runnable() {
																							public void run() {
																								HttpPostSerialExecutorTask hset = new HttpPostSerialExecutorTask();
																								hset.setParam(false, 0, IMService.username, null, null, null, null, null, null, null, null, null, false, "getFavoritesList", false, false, false);
																								hset.executeOnExecutor(Executors.newCachedThreadPool(), new String[] {});																							
																								updateData(MemberController.getMembersInfo(), false); 
																							}
																						});																						
																					}
																				};

																				thread.start();
																			}
																		});																		
																	} else if (addFavoritesResult == 2)
																		toastTxt
																				.setText(memberInfo.musername
																						+ " "
																						+ getString(R.string.add_favorites_exist_end));
																} else
																	toastTxt
																			.setText(getString(R.string.request_error));

																if (toast != null)
																	toast.show();
															}
														});
													}
												};

												if (!NetworkUtil.isNetworkConnected(
														Init.instance,
														Context.CONNECTIVITY_SERVICE))
													showDialog(2);
												else if ((Init.imService != null)
														&& (memberInfo.musername != null)
														&& (IMService.username != null)
														&& (!memberInfo.musername
																.equals(IMService.username))) {
													final Thread thread = new Thread() {
														public void run() {
															MemberList.this
																	.runOnUiThread(new Runnable() {
																		public void run() {
																			Intent i = new Intent(
																					"Spinner Bar Start");
																			i.putExtra("",
																					"");
																			sendBroadcast(i);
																		}
																	});

															Init.threadPool
																	.submit(new Runnable() {
																		public void run() {
																			new AsyncTask<Integer, Void, Boolean>() {
																				protected Boolean doInBackground(
																						Integer... result) {
																					Init.handler
																							.post(new Runnable() {
																								public void run() {
																									// A member already marked as favorite gets code 2
																									// without any request being sent.
																									if (memberInfo.isFavorites) {
																										addFavoritesResult = 2;
																									}
																									else {
																										addFavoritesResult = Init.imService
																												.addFavoritesRequest(
																														memberInfo.musername,
																														IMService.username);
																									}

																									MemberList.this
																											.runOnUiThread(new Runnable() {
																												public void run() {
																													Intent i = new Intent(
																															"Spinner Bar End");
																													i.putExtra(
																															"",
																															"");
																													sendBroadcast(i);

																													// Started only once addFavoritesResult holds the
																													// outcome of this request.
																													killToastTh
																															.start();
																												}
																											});
																								}
																							});

																					return true;
																				}

																				protected void onPostExecute(
																						Boolean result) {
																				}
																			}.executeOnExecutor(
																					Executors
																							.newCachedThreadPool(),
																					new Integer[] {
																					});
																		}
																	});
														}
													};

													thread.start();
												} else
													MemberList.this.runOnUiThread(new Runnable() {
														public void run() {
															killToastTh.start();
														}
													});

											}
										});
									}
								});
							}
							return true;
						}

						protected void onPostExecute(Boolean result) {
						}
					}.executeOnExecutor(Executors.newCachedThreadPool(),
							new Integer[] {
							});
				}
			});
			break;
		case 2:
			// Any exception from sendEmail is dropped, so choosing item 2 shows nothing when it
			// fails.
			try {
				sendEmail();
			} catch (Exception e) {
			}
			break;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean support = super.onCreateOptionsMenu(menu);

		// Options ids 3 to 8 in group 1 do not overlap context ids 0 to 2.
		menu.add(1, 3, 0, R.string.search_friend).setIcon(
				R.drawable.ic_menu_search);
		menu.add(1, 4, 1, R.string.new_friend).setIcon(R.drawable.ic_menu_add);
		menu.add(1, 5, 2, R.string.change_online_status).setIcon(
				R.drawable.ic_menu_online_status);
		menu.add(1, 6, 3, R.string.friend_approval).setIcon(
				R.drawable.ic_menu_approve_friend);
		menu.add(1, 7, 4, R.string.preferences).setIcon(
				R.drawable.ic_menu_preferences);
		menu.add(1, 8, 5, R.string.logout).setIcon(
				R.drawable.ic_menu_lock_power_off);

		// The superclass result decides whether the menu is shown.
		return support;
	}
}
