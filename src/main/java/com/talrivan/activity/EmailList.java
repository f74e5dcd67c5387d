package com.talrivan.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.controller.EmailController;
import com.talrivan.controller.FriendController;
import com.talrivan.model.EmailInfo;
import com.talrivan.model.FriendInfo;
import com.talrivan.model.ProfileController;
import com.talrivan.model.ProfileInfo;
import com.talrivan.service.IMService;
import com.talrivan.util.BackgroundSelector;
import com.talrivan.util.DeviceUtil;
import com.talrivan.util.ImageManager;
import com.talrivan.util.ImageUtil;
import com.talrivan.util.PhotoToLoad;
import com.talrivan.util.ViewUtil;
import com.talrivan.widget.AmazingAdapter;
import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;

import org.brickred.socialauth.android.SocialAuthAdapter;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class EmailList extends ListActivity implements OnScrollListener {
	private static final String TAG = "EmailList";
	private static final int COMPOSE_EMAIL = 2;
	private static final int REFRESH_EMAIL = 3;
	private static final int DELETE_EMAIL = 4;
	private static final int VIEW_WEBSITE = 5;
	private static final int CONTEXTMENU_SHOW_PROFILE = 0;
	private static final int CONTEXTMENU_SEND_PHOTO = 1;
	public static final String OPEN_COMPOSE_EMAIL = "Compose Email Menu";
	public static final String OPEN_DELETE_EMAIL = "Delete Email Menu";
	public static final String UPDATE_DATA = "EmailList Update Data";
	public static final String UPDATE_USERSTATUS = "EmailList Update User Status";
	public static final String OPEN_MENU = "EmailList Open Menu";
	public static final String NOTIFY_DATA_CHANGED = "EmailList Notify Data Changed";
	private boolean isOnClick;
	private float mDownX;
	private static TextView hiddenTextView;
	private PullToRefreshListView pullToRefreshView;
	private TextView message;
	private static TextView textRemaining;
	private ImageView userface;
	private static SharedPreferences settings;
	private static SharedPreferences.Editor editor;
	private static boolean receiverRegistered = false;
	private WeakHashMap<String, Bitmap> mMUserfaceIconHM = new WeakHashMap<String, Bitmap>();
	private WeakHashMap <Integer, Timestamp> lastTimestampHM = new WeakHashMap <Integer, Timestamp> ();
	private static EmailInfo emailInfo;
	private Bitmap userfaceBitmap = null;
	private static String sharePrefName = "emailSharePref", receiver = null,
			rmessageid = null, existSubjId = null, existSubj = null;
	private Bitmap muserfaceIcon = null;
	private Bitmap userstatusIcon = null;
	private EmailInfo[] emails = null;
	private int currContentId = -1;
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Shows what is left of a 2000-character budget. Example: 150 characters typed shows
			// "1850" followed by the remaining-text label.
			if (textRemaining != null) 
				textRemaining.setText(String.valueOf(2000 - s.length()) + " "
						+ getString(R.string.text_remaining));
		}

		public void afterTextChanged(Editable s) {
		}
	};
    private SocialAuthAdapter adapter;

	public MessageReceiver messageReceiver = new MessageReceiver();

	private void showEmailDetails(final int post) {
		Handler handler = Init.handler;
		handler.post(new Runnable() {
			public void run() {
				EmailList.this.runOnUiThread(new Runnable() {
					public void run() {
						Init.threadPool.submit(new Runnable() {
							public void run() {
					    		new AsyncTask<Integer, Void, Boolean>() {
					    			protected Boolean doInBackground(Integer... tpost) {
					    				Init.handler.post(new Runnable() {
					    					public void run() {
												
												emailInfo = Init.emailAdapter.getItem(post); 
												if (emailInfo != null) {
													try {
														// Cancels the notification whose id is the hash of
														// the username followed by "99". Any failure is
														// ignored so that opening the email still proceeds.
														IMService.mNM.cancel((IMService.username + "99").hashCode());
													} catch (Exception e) {
														
													}
													// The item is marked as read locally before the
													// details screen starts, so the list no longer shows
													// it as new when it is rebound.
													emailInfo.mnewemail = "0";
													EmailController.updateEmailInfo(emailInfo);
												    Intent i = new Intent(EmailList.this, EmailDetails.class);
												    i.putExtra("musername", emailInfo.musername);
												    i.putExtra("msex", emailInfo.msex);
												    i.putExtra("msmessageid", emailInfo.msmessageid);
												    i.putExtra("msubject", emailInfo.msubject);
												    i.putExtra("msubjectid", emailInfo.msubjectid);
												    i.putExtra("mphotoapproval", emailInfo.mphotoapproval);
												    i.putExtra("muserstatus", emailInfo.muserstatus);
				
												    try {
												    	// REORDER_TO_FRONT brings an existing EmailDetails
												    	// instance forward instead of stacking a new one. A
												    	// failure to start it is ignored.
												    	startActivity(new Intent(i).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
												    } catch (Exception e) {
												    }
												    
												    Handler handler = Init.handler;
													// This delayed step reads the static emailInfo when
													// it runs, so it acts on whichever item was opened
													// most recently.
													handler.postDelayed(new Runnable() {
														public void run() {
															EmailList.this.runOnUiThread(new Runnable() {
																public void run() {
																	editor.putInt(String.valueOf(emailInfo.msubjectid) + "_" + IMService.usernameOrEmail, 0);
																	editor.commit();
																	getListView().setVisibility(View.GONE);
																	Init.emailAdapter.notifyDataSetChanged();
																	getListView().setVisibility(View.VISIBLE);
																}
															});
														}
													}, 500);
													
												    // This check runs at once, before the delayed step
												    // above zeroes the stored count 500 ms later. It
												    // therefore still sees the unread count the subject
												    // had when it was opened.
												    if (emailInfo != null && settings.getInt(String.valueOf(emailInfo.msubjectid) + "_" + IMService.usernameOrEmail, 0) > 0) {
													    Init.handler.post(new Runnable() {
													    	public void run() {
																Thread thread = new Thread() {
															    	public void run() {
															    		EmailList.this.runOnUiThread(new Runnable() {
															    			public void run() {
																				int count = Init.emailCount;
																				// The badge count drops by one and never goes below
																				// zero. With 0 it stays 0.
																				if (count > 0) {
																					count--;
																				} else {
																					count = 0;
																				}
																				MultiPurposeTab.setEmailCount(count);
																				
															    				// The local unread count is cleared only when the
															    				// service returns 1. A fresh list is then fetched,
															    				// and emailLastReadTime is stamped first.
															    				if (Init.imService.updateEmailToRead(IMService.username, Integer.valueOf(emailInfo.msubjectid)) == 1) {
																					editor.putInt(String.valueOf(emailInfo.msubjectid) + "_" + IMService.usernameOrEmail, 0);
																					editor.commit();
				
																					Thread thread = new Thread() {
																						public void run() {
																							IMService.emailLastReadTime = System.currentTimeMillis();
																			    			HttpPostSerialExecutorTask hset = new HttpPostSerialExecutorTask();
																			    			hset.setParam(false, 0,
				    									    				    		        IMService.username, null, null, null, null, null, null, 
				    									    				    		         null, null, null, false,
				    									    				    		        "getEmailList", false, false, false);
																								hset.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]); 
																						}
																					};
																					thread.start();
																				}
															    			}
															    		});
															    	}
															    };
																thread.start();
														    };
														});
												    }
												}
					    					}
					    				});
										return true; 
					    			}
					    		}.executeOnExecutor(Executors.newCachedThreadPool()); 
							}
						});
					}
				});
			}
		});
	}
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	public void onScroll(AbsListView view,
			int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		// Paging starts when the last visible row reaches the end of what the adapter reports and
		// more emails exist than are shown. Example: count 50, 60 emails, 8 rows visible. count
		// becomes 58, then 66, and getCount caps it at 60.
		if (firstVisibleItem + visibleItemCount >= totalItemCount) {
			if (Init.emailAdapter != null) {
				if (totalItemCount < Init.emailAdapter.getEmailSize()) {
					Log.d(TAG, "EmailList | onScroll loadmore...");
					Init.emailAdapter.count += visibleItemCount;
					getListView().setVisibility(View.GONE);
					Init.emailAdapter.notifyDataSetChanged();
					getListView().setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// The screen starts on the no_email layout. The adapter and list listeners are attached
		// later, by showEmailList from onResume.
		currContentId = R.layout.no_email;
		setContentView(currContentId);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		pullToRefreshView = (PullToRefreshListView) findViewById(R.id.list);
		if (pullToRefreshView != null) {
			pullToRefreshView.setOnRefreshListener(new OnRefreshListener<ListView>() {
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// Do work to refresh the list here.
					new GetDataTask().executeOnExecutor(Executors.newCachedThreadPool());
				}
			});
	        pullToRefreshView.setDividerDrawable(getResources().getDrawable(R.drawable.list_divider));
		}
		getListView().setDivider(getResources().getDrawable(R.drawable.list_divider));
		// Swap the list's scrollbar thumb through the hidden scroll cache
		try {
			// Reaches into View's private scroll cache to replace the scrollbar thumb with
			// R.drawable.scrollbar. Any lookup or invoke failure is swallowed and the default
			// thumb stays.
			Field mScrollCacheField = View.class.getDeclaredField("mScrollCache");
			if (mScrollCacheField != null) { 
				mScrollCacheField.setAccessible(true); 
				if (mScrollCacheField.get(getListView()) != null) {
					Object mScrollCache = mScrollCacheField.get(getListView()); 
					Field scrollBarField = mScrollCache.getClass().getDeclaredField("scrollBar"); 
					if (scrollBarField != null) {
						scrollBarField.setAccessible(true); 
						if (scrollBarField.get(mScrollCache) != null) {
							Object scrollBar = scrollBarField.get(mScrollCache);
							Method method = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class); 
							if (method != null) {
								method.setAccessible(true); 
								method.invoke(scrollBar, getResources().getDrawable(R.drawable.scrollbar)); 
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}
	
	public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance().activityStart(this);
	    EasyTracker.getInstance().setContext(this);
	}

	public void onStop() {
	    super.onStop();
		// The tracker stop is delayed 100 ms, and any error from it is ignored.
		Init.handler.postDelayed(new Runnable() {
			public void run() {
				EmailList.this.runOnUiThread(new Runnable() {
					public void run() {
					    try {
					    	EasyTracker.getInstance().activityStop(EmailList.this); 
					    } catch (Exception e1) {
			
					    }
					}
				});
			}
		}, 100);
	}

	private void showEmailList() {
		if (Init.imService != null) {
			if (IMService.usernameOrEmail != null) {
				// Each account gets its own preference file, named "emailSharePref_" followed by
				// usernameOrEmail. If the service or account name is not ready yet, settings and
				// editor keep whatever the static fields already held.
				settings = getSharedPreferences(sharePrefName + "_" + IMService.usernameOrEmail, Context.MODE_PRIVATE);
				if (settings != null) {
					editor = settings.edit();
					// Editor.clear() makes the next commit() wipe every key in this account's file
					// before applying the puts batched with it. The first commit through this
					// editor therefore drops all unread counts and checkbox states written by an
					// earlier session.
					editor.clear();
				}
			}
		}
		if (Init.emailAdapter == null) {
			Init.emailAdapter = new EmailListAdapter(this); 
		}
		this.setListAdapter(Init.emailAdapter);
		hiddenTextView = (TextView) findViewById(R.id.hiddenTextView);
        Handler handler = Init.handler;
        handler.post(new Runnable() {
        	public void run() {
            	EmailList.this.runOnUiThread(new Runnable() {
            		public void run() {
						EmailInfo[] emailInfo = EmailController.getEmailInfo();
						if (emailInfo != null) {
							if (emailInfo != null && emailInfo.length > 0) {

								int currSubjectId = 0;
								
								Timestamp currTimestamp = null;
								HashMap <Integer, String> lastMsg = new HashMap <Integer, String> ();
								HashMap <Integer, EmailInfo> entries = new HashMap <Integer, EmailInfo> ();
								WeakHashMap <Integer, EmailInfo> map = new WeakHashMap <Integer, EmailInfo> ();
								ValueComparator bvc = new ValueComparator(map);
					           	TreeMap <Integer, EmailInfo> sortedEmailInfoMap = new TreeMap <Integer, EmailInfo> (bvc);

								// Keeps one entry per subject. An entry is kept only if it is
								// newer than the one already recorded for that subject, was not
								// sent by the current user, and carries a non-empty message that
								// differs from the last one kept. Example for subject 7: bob "hi"
								// at 10:00 is kept. Own "yo" at 10:05 is skipped, and its time is
								// not recorded. Bob "ok" at 10:10 replaces the first, so the row
								// shows "ok".
								for (EmailInfo e : emailInfo) {
									if (e != null && e.msubjectid != null) {
										int subjectid = Integer.valueOf(e.msubjectid);
										currTimestamp = null;
										
										try {
											if (e != null && e.mtimestamp != null) {
												Date date = Init.sdf.parse(e.mtimestamp);
												currTimestamp = new Timestamp(date.getTime());
											} else {
												currTimestamp = new Timestamp(new Date().getTime());
											}
										} catch (Exception pe) {
											currTimestamp = new Timestamp(new Date().getTime());
											pe.printStackTrace();
										}
										
										if (currTimestamp != null) {
											if (currSubjectId == 0 || !lastTimestampHM.containsKey(subjectid) || 
													(lastTimestampHM.containsKey(subjectid) && 
													lastTimestampHM.get(subjectid).before(currTimestamp))) {
												currSubjectId = subjectid;
												
												if (e.msender != null && !e.msender.equals(IMService.username) &&
														e.mmsg != null && !e.mmsg.equals("") && 
														(!lastMsg.containsKey(subjectid) || 
														(lastMsg.containsKey(subjectid) && !lastMsg.get(subjectid).equals(e.mmsg)))) {
													lastMsg.put(subjectid, e.mmsg);
													e.mmsg = lastMsg.get(subjectid);
													lastTimestampHM.put(subjectid, currTimestamp);
													entries.put(subjectid, e);
												}
											}
										}
									}
								}
								
					           	// The comparator looks up each key's EmailInfo in map, so map must
					           	// be complete before putAll. The keys then iterate newest first.
					           	map.putAll(entries);
					           	sortedEmailInfoMap.putAll(entries);
								final EmailInfo[] newEmailInfo = new EmailInfo[sortedEmailInfoMap.keySet().size()]; 
								int newIndex = 0;
					           	Iterator <Integer> keyIterator = sortedEmailInfoMap.keySet().iterator();
					           	while (keyIterator.hasNext()) {
					           		newEmailInfo[newIndex] = sortedEmailInfoMap.get(keyIterator.next());
					           		newIndex++;
					           	}

								EmailList.this.runOnUiThread(new Runnable() {
									public void run() {
										updateData(newEmailInfo);
									}
								});
							}
						}
					}
				});
			}
		});
        
        getListView().setSmoothScrollbarEnabled(true);
		getListView().setFastScrollEnabled(true);
		getListView().setScrollingCacheEnabled(true);
		getListView().setClickable(true);
		getListView().setOnItemClickListener(new itemClickListener());
		getListView().setLongClickable(true);
		getListView().setOnItemLongClickListener(new itemLongClickListener());
		getListView().setOnCreateContextMenuListener(new createContextMenuListener());
		getListView().setOnScrollListener(this);
		
		Init.showEmailListLoaded = true;
	}
	
	private void showProfile(final String fusername) {
	    Init.threadPool.submit(new Runnable() {
	    	public void run() {
	    		new AsyncTask<Integer, Void, Boolean>() {
	    			protected Boolean doInBackground(Integer... tpost) {
	    				Init.handler.post(new Runnable() {
	    					public void run() {
										if (ProfileController.getProfileInfo(fusername) == null) {
									    	// The profile is requested only when it is not already
									    	// cached. The user name is sent wrapped in single
									    	// quotes.
									    	IMService.httpPostSE.exe(new IMService.HttpPostSerialExecutor.Params(false, 0,
											        IMService.username, null, null, null, null, null, null, 
											         "'" + fusername + "'", null, null, false,
											        "getProfileList", true, true, false));
										}
										
	    								// The 500 ms wait gives the profile request above time to
	    								// fill the cache. If the fetch is slower, the profile is
	    								// still absent and the failure toast is shown instead.
	    								Init.handler.postDelayed(new Runnable() {
	    									public void run() {
	    										ProfileInfo profileInfo = ProfileController.getProfileInfo(fusername);
												if (profileInfo != null) { 
													Intent i = new Intent(EmailList.this, Profile.class);
													i.putExtra("musername", profileInfo.musername);
													i.putExtra("msex", profileInfo.msex);
													i.putExtra("monlinestatus", profileInfo.monlinestatus);
													i.putExtra("mheadline", profileInfo.mheadline);
													i.putExtra("maboutuser", profileInfo.maboutuser);
													i.putExtra("mage", profileInfo.mage);
													i.putExtra("mstate", profileInfo.mstate);
													i.putExtra("mcity", profileInfo.mcity);
													i.putExtra("mcountry", profileInfo.mcountry);
													i.putExtra("muserstatus", profileInfo.muserstatus);
													i.putExtra("mphotoapproval", profileInfo.mphotoapproval);
													i.putExtra("mfromage", profileInfo.mfromage);
													i.putExtra("mtoage", profileInfo.mtoage);
													i.putExtra("mrelationship", profileInfo.mrelationship);
													i.putExtra("mbodytype", profileInfo.mbodytype);
													i.putExtra("methnic", profileInfo.methnic);
													i.putExtra("mreligious", profileInfo.mreligious);
													i.putExtra("mheight", profileInfo.mheight);
													i.putExtra("msmoke", profileInfo.msmoke);
													i.putExtra("mdrink", profileInfo.mdrink);
													i.putExtra("mexercise", profileInfo.mexercise);
													i.putExtra("mdiet", profileInfo.mdiet);
													i.putExtra("mintent", profileInfo.mintent);
													i.putExtra("meducation", profileInfo.meducation);
													i.putExtra("moccupation", profileInfo.moccupation);
													i.putExtra("msign", profileInfo.msign);
													i.putExtra("mbodyarts", profileInfo.mbodyarts);
													i.putExtra("mhavekids", profileInfo.mhavekids);
													i.putExtra("mwantkids", profileInfo.mwantkids);
													i.putExtra("minterest", profileInfo.minterest);
													i.putExtra("mlanguages", profileInfo.mlanguages);
													i.putExtra("allowshare", profileInfo.allowshare);
													i.putExtra("activity", EmailList.class.getSimpleName());

													Init.showProfileHomePressed = false;
													startActivity(new Intent(i).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
												} else {
													Intent i = new Intent("Hide Animate");
													i.putExtra("", "");
													EmailList.this.sendBroadcast(i);
													
													LayoutInflater inflater = getLayoutInflater();
													View layout = inflater.inflate(MultiPurposeTab.toastId,
													                               (ViewGroup) findViewById(R.id.toast_layout_root));
	
													ImageView image = (ImageView) layout.findViewById(R.id.image);
													image.setImageResource(R.drawable.info);
													TextView toastTxt = (TextView) layout.findViewById(R.id.text);
													toastTxt.setText(getString(R.string.show_profile_failed));
	
													Toast toast = new Toast(Init.instance);
													toast.setGravity(Gravity.CENTER, 0, 0);
													toast.setView(layout);
													toast.setDuration(Toast.LENGTH_SHORT);
													toast.show();
												}  	
	    									}
	    								}, 500);
							}
						});
						return true; 
					}
					
					@Override
					protected void onPostExecute(Boolean result) {
						
					}
				}.executeOnExecutor(Executors.newCachedThreadPool()); 
			}
		});
	}
	
	/**
	 * Nothing is launched here. This only fills the static receiver, rmessageid, existSubjId,
	 * existSubj and userfaceBitmap for the row at post, after first resetting them so a missing
	 * item leaves them null.
	 */
	private void composeEmail(int post) {
		this.userfaceBitmap = null;
		receiver = null;
		rmessageid = null;
		existSubjId = null;
		existSubj = null;
		
		emailInfo = Init.emailAdapter.getItem(post);
		
		if (emailInfo != null) {
			// The avatar comes from the first source that has one: this user's icon in mMUserfaceIconHM, the
			// cached 48x48 bitmap, then a default picked by msex.
			if (mMUserfaceIconHM.get(emailInfo.musername) != null)
				this.userfaceBitmap = mMUserfaceIconHM.get(emailInfo.musername);
			else if (Init.bitmapCache.isBitmapExist("loadBitmap_muserfaceicon_" + emailInfo.musername + "_128_360"))
				this.userfaceBitmap = Init.bitmapCache.getBitmap("loadBitmap_muserfaceicon_" + emailInfo.musername + "_128_360", 48, 48);
			
			if (this.userfaceBitmap == null) {
				if (emailInfo.msex.equals("Male"))
					this.userfaceBitmap = ImageManager.getRoundedCornerBitmap("headerimg_man", ((BitmapDrawable) ImageManager.getDrawable("headerimg_man", R.drawable.userface_man_big)).getBitmap(), 96, 96, 360, false, false);
				else if (emailInfo.msex.equals("Female"))
					this.userfaceBitmap = ImageManager.getRoundedCornerBitmap("headerimg_woman", ((BitmapDrawable) ImageManager.getDrawable("headerimg_woman", R.drawable.userface_woman_big)).getBitmap(), 96, 96, 360, false, false);
				else
					this.userfaceBitmap = ImageManager.getRoundedCornerBitmap("headerimg_profile_not_completed", ((BitmapDrawable) ImageManager.getDrawable("headerimg_profile_not_completed", R.drawable.userface_not_completed_big)).getBitmap(), 96, 96, 360, false, false);
			}
			
			receiver = emailInfo.musername;
			rmessageid = emailInfo.mrmessageid;
			existSubjId = emailInfo.msubjectid;
			existSubj = emailInfo.msubject;
		}
	}
	
	private void composeEmail() {
		Handler handler = Init.handler;
		handler.post(new Runnable() {
			public void run() {
				EmailList.this.runOnUiThread(new Runnable() {
					public void run() {
				        Intent i = new Intent(Init.instance, ComposeEmail.class);
				        startActivity(i);			        
					}
				});
			}
		});
	}

    /**
     * Both items act on the user name left in hiddenTextView by the most recent long click. An
     * empty text does nothing.
     */
    public boolean onContextItemSelected(MenuItem aItem) {
		switch (aItem.getItemId()) {
			case CONTEXTMENU_SHOW_PROFILE:
				if (hiddenTextView.getText() != null) {
					if (!hiddenTextView.getText().toString().equals(""))
						showProfile(hiddenTextView.getText().toString());
				}
				break;
			case CONTEXTMENU_SEND_PHOTO:
				if (hiddenTextView.getText() != null) {
					if (!hiddenTextView.getText().toString().equals(""))
					{
				        Intent i = new Intent(this, PhotoSharing.class);
				        i.putExtra("fusername", hiddenTextView.getText().toString());
				        startActivity(i);
					}
				}
				break;
		}
		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

		// The item ids here must match the cases in onMenuItemSelected.
		menu.add(1, COMPOSE_EMAIL, 1, R.string.compose_email).setIcon(R.drawable.ic_menu_compose);
		menu.add(1, REFRESH_EMAIL, 2, R.string.refresh_email).setIcon(R.drawable.ic_menu_refresh);
		menu.add(1, DELETE_EMAIL, 3, R.string.delete_email).setIcon(R.drawable.ic_menu_delete); 
		menu.add(1, VIEW_WEBSITE, 4, R.string.view_website).setIcon(R.drawable.ic_menu_home);

		return result;
	}

	private void deleteemail() {
		// Does nothing unless at least one row is checked.
		if (Init.emailListCheckboxHM != null && Init.emailListCheckboxHM.containsValue(true)) {
			final AlertDialog.Builder builder = new AlertDialog.Builder (this, R.style.Theme_Sherlock_Dialog);
            Handler handler = Init.handler;
            handler.post(new Runnable() {
            	public void run() {
                	EmailList.this.runOnUiThread(new Runnable() {
                		public void run() {
							builder.setMessage(getString(R.string.delete_selected))
									.setCancelable(false)
									.setPositiveButton(getString(R.string.YES),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													
													IMService.emailLastReadTime = System.currentTimeMillis();
													Handler handler = Init.handler;
										            handler.post(new Runnable() {
										            	public void run() {
															Thread thread = new Thread() {
																public void run() {
																	final StringBuilder delEmailSubjectIds = new StringBuilder();
																	// Joins the checked subject ids with commas, for
																	// example "12,15". That is the form deleteEmail
																	// takes and the form split apart below.
																	for (Iterator<String> i = Init.emailListCheckboxHM.keySet().iterator(); i.hasNext();) {
																		String subjectid = (String) i.next();
																		if (Init.emailListCheckboxHM.get(subjectid) != null &&
																				Init.emailListCheckboxHM.get(subjectid) == true) {
																			if (delEmailSubjectIds.length() > 0)
																				delEmailSubjectIds.append(",");
																			delEmailSubjectIds.append(subjectid);
																		}
																	}
																	
																	Log.d(TAG, "delEmailSubjectIds=" + delEmailSubjectIds.toString());
																	
																	Thread thread = new Thread() { 
																		public void run() {
																        	EmailList.this.runOnUiThread(new Runnable() {
																		        public void run() {
																		        	int count = Init.emailCount;
																					if (count > 0) {
																						count--;
																					} else {
																						count = 0;
																					}
																					MultiPurposeTab.setEmailCount(count);
																		        	   
																		        	boolean result = Init.imService.deleteEmail(IMService.username, delEmailSubjectIds.toString());
																	            
																		        	LayoutInflater inflater = getLayoutInflater();
																		        	View layout = inflater.inflate(MultiPurposeTab.toastId,
																		        		                           (ViewGroup) findViewById(R.id.toast_layout_root));

																		        	ImageView image = (ImageView) layout.findViewById(R.id.image);
																		        	image.setImageResource(R.drawable.info);
																		        	TextView toastTxt = (TextView) layout.findViewById(R.id.text);
																		        	
																				 	if (result) {
																						// A single id has no comma and is removed directly.
																						// Otherwise each id is removed in turn.
																						if (!delEmailSubjectIds.toString().contains(",")) {
																							EmailController.removeEmailInfo(delEmailSubjectIds.toString()); 
																						} else {
																							String[] discardSubIdArray = delEmailSubjectIds.toString().split(",");
																							for (String subjectId : discardSubIdArray) {
																								if (subjectId != null)
																									EmailController.removeEmailInfo(subjectId);
																							}
																						}
																						
																						// The list is emptied and redrawn before it is
																						// reloaded from EmailController, so removed subjects
																						// vanish even when the reload returns null.
																						Init.emailAdapter.setEmailList(null);
																						getListView().setVisibility(View.GONE);
																						Init.emailAdapter.notifyDataSetChanged();
																						getListView().setVisibility(View.VISIBLE);
																						EmailInfo[] emails = EmailController.getEmailInfo();
																						if (emails != null) {
																							Init.emailAdapter.setEmailList(emails);
																						}
																						
																						toastTxt.setText(getString(R.string.request_sent_wait_for_take_effect)); 
																						 
																						Handler handler = Init.handler;
																			            handler.post(new Runnable() {
																			            	public void run() {
																			        			Thread thread = new Thread() {
																			            			public void run() {
																					        			Log.d(TAG, "Checking emails...");
																										
																										IMService.emailLastReadTime = System.currentTimeMillis();
																						    			HttpPostSerialExecutorTask hset = new HttpPostSerialExecutorTask();
																						    			hset.setParam(false, 0,
							    									    				    		        IMService.username, null, null, null, null, null, null, 
							    									    				    		         null, null, null, false,
							    									    				    		        "getEmailList", false, false, false);
																											hset.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]); 
																			            			}
																			            		};
																			            		thread.start();
												    									    };
																			            });
																							
																						// After a successful delete the selections are
																						// dropped, and "Delete Icon" with false hides the
																						// delete icon.
																						Init.emailListCheckboxHM.clear();
																						
																						Intent it = new Intent("Delete Icon");
																						it.putExtra("delete", false);
																						sendBroadcast(it);
																				 	} else {
																				 		toastTxt.setText(getString(R.string.delete_selected_email_failed)); 
																				 	}
																		        	
																		        	Toast toast = new Toast(Init.instance);
																		        	toast.setGravity(Gravity.CENTER, 0, 0);
																		        	toast.setView(layout);
																		        	toast.setDuration(Toast.LENGTH_SHORT);
																		        	toast.show();
																		        	
																		        }
																			});
																		}
																	};
																	thread.start();
																}
															};
															thread.start();
														};
													});
												}
											})
									.setNegativeButton(getString(R.string.NO),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.cancel();
												}
											});
							AlertDialog alert = builder.create();
							alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
							alert.show(); 
							// On phones the message is narrowed to 250 pixels.
							if (!MultiPurposeTab.tabletSize) {
								TextView textView = (TextView) alert.findViewById(android.R.id.message);
								if (textView != null)
								    textView.setMaxWidth(250);
							}
			            	
			            	// The buttons exist only after show(), so they are styled afterwards.
			            	// getButton returns null before that.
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
                	});
                }
            });
		}
	}
	
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case COMPOSE_EMAIL:
			composeEmail();
			break;
		case REFRESH_EMAIL:
			// Refresh sends a request only when isEmailOverScheduled reports true. Otherwise the
			// item does nothing.
			if (Init.imService != null) {
				if (Init.imService.isEmailOverScheduled()) {
					Handler handler = Init.handler;
		            handler.post(new Runnable() {
		            	public void run() {
							Thread thread = new Thread() {
				            	public void run() {
				        			Log.d(TAG, "Checking emails...");
									
									IMService.emailLastReadTime = System.currentTimeMillis();
					    			HttpPostSerialExecutorTask hset = new HttpPostSerialExecutorTask();
					    			hset.setParam(false, 0,
				    		        IMService.username, null, null, null, null, null, null, 
				    		         null, null, null, false,
				    		        "getEmailList", false, false, false);
									hset.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);  
				            	}
				            };
				            thread.start();
						};
		            });
				}
			}
			break;
		case DELETE_EMAIL:
			deleteemail();
			break;
		case VIEW_WEBSITE:
            Handler handler = Init.handler;
            handler.post(new Runnable() {
            	public void run() {
                	EmailList.this.runOnUiThread(new Runnable() {
                		public void run() {
                			Intent i = new Intent("android.intent.action.VIEW", 
                					              Uri.parse("http://www.chatapp.example"));
                			startActivity(i);
                		}
                	});
                }
            });
			break;
		default:
			return super.onMenuItemSelected(featureId, item);
		}

		return true;
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public class EmailListAdapter extends AmazingAdapter {
		private LayoutInflater mInflater;
		/**
		 * Page size. onScroll raises it by the number of visible rows each time the end is
		 * reached.
		 */
		private int count = 50;

		public EmailListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public Bitmap getMUserFaceIcon(String username) {
			return mMUserfaceIconHM.get(username); 
		}

		public void updateMUserFaceIcon(String username, Bitmap mUserfaceIcon) {
			mMUserfaceIconHM.put(username, mUserfaceIcon);
			getListView().setVisibility(View.GONE);
			notifyDataSetChanged();
			getListView().setVisibility(View.VISIBLE);
		}

		public void setEmailList(EmailInfo[] emailInfo) {
			IMService.failDownloadEmailUsrface = false;
			IMService.newEmail = false;
			emails = emailInfo;
			// Every subject is seeded as unchecked. getAmazingView then overwrites the entry from
			// the stored preference when the row is bound.
			if (emailInfo != null) {
				for (EmailInfo e : emailInfo) {
					if (e != null) {
						Init.emailListCheckboxHM.put(e.msubjectid, false);
					}
				}
			}

			// The count is taken only while tab 3 is showing. On any other tab, 0 is written to
			// "inboxCount_<usernameOrEmail>" and the separator text is left alone.
			int count = 0;
			if (emails != null) {
				if (emails.length > 0) {
					if (Init.tabHost.getCurrentTab() == 3) {
						count = emails.length;
					}
				}
			}
			
			if (Init.tabHost.getCurrentTab() == 3) {
				MultiPurposeTab.separator.setText("Inbox" + " (" + count + ")");
			}

			IMService.editor.putInt("inboxCount_" + IMService.usernameOrEmail, count);
			IMService.editor.commit();

			getListView().setVisibility(View.GONE);
			notifyDataSetChanged();
			getListView().setVisibility(View.VISIBLE);
		}

		@Override
		public int getCount() {
			// Shows at most count rows. Example: count 50 with 120 emails gives 50, and 50 with 30
			// emails gives 30. A null list gives 0.
			return emails != null ? (count <= emails.length ? count : emails.length) : 0;
		}
		
		public int getEmailSize() {
			return emails != null ? emails.length : 0;
		}

		@Override
		public EmailInfo getItem(int position) {
			// Returns null past the end of the list or when there is no list. Callers check for
			// null before using the item.
			return emails != null ? (position < emails.length ? emails[position] : null) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		protected void onNextPageRequested(int page) {
		}

		@Override
		protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
		}

		@Override
		public View getAmazingView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				if (mInflater != null) {
					currContentId = R.layout.email_list_screen;
					convertView = mInflater.inflate(currContentId, null);
				}
				
				holder = new ViewHolder();
				if (convertView != null) {
					holder.relativeLayout0 = (RelativeLayout) convertView.findViewById(R.id.relativeLayout0);
					holder.linearLayout3 = (LinearLayout) convertView.findViewById(R.id.linearLayout3);
					holder.userface = (ImageView) convertView.findViewById(R.id.userface);
					holder.favorites = (ImageView) convertView.findViewById(R.id.favorites);
					holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
					holder.username = (TextView) convertView.findViewById(R.id.username);
					holder.icon = (ImageView) convertView.findViewById(R.id.icon);
					holder.monlinestatus = (TextView) convertView.findViewById(R.id.monlinestatus);
					holder.title = (TextView) convertView.findViewById(R.id.title);
					holder.message = (TextView) convertView.findViewById(R.id.message);
					holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
					holder.action = (TextView) convertView.findViewById(R.id.action);
					holder.imageView1 = (ImageView) convertView.findViewById(R.id.imageView1);
					
					// From KitKat on, imageView1 is always hidden.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						if (holder.imageView1 != null) {
							holder.imageView1.setVisibility(View.GONE);
						}
					}

					convertView.setTag(holder);
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			muserfaceIcon = null;
			if (emails != null && position < emails.length && emails[position] != null && emails[position].musername != null) {
				final int post = position;
				
				// Every child view opens details on tap and prepares a reply on long press, so the
				// whole row behaves as one target.
				holder.relativeLayout0.setOnClickListener(new OnClickListener() {
				    public void onClick(View view) {
						showEmailDetails(post);
				    }
				});
				
				// Returning false leaves the long click unconsumed, so the list's context menu
				// still opens. Its items then read the user name put into hiddenTextView here.
				holder.relativeLayout0.setOnLongClickListener(new OnLongClickListener() {
				    public boolean onLongClick(View view) {
				    	if (emails[post].musername != null)
				    		hiddenTextView.setText(emails[post].musername);
					    composeEmail(post);
						return false;
				    }
				});
				
				holder.linearLayout3.setOnClickListener(new OnClickListener() {
				    public void onClick(View view) {
						showEmailDetails(post);
				    }
				});
				
				holder.linearLayout3.setOnLongClickListener(new OnLongClickListener() {
				    public boolean onLongClick(View view) {
				    	if (emails[post].musername != null)
				    		hiddenTextView.setText(emails[post].musername);
					    composeEmail(post);
						return false;
				    }
				});
				
				holder.userface.setOnClickListener(new OnClickListener() {
				    public void onClick(View view) {
						showEmailDetails(post);
				    }
				});
				
				holder.userface.setOnLongClickListener(new OnLongClickListener() {
				    public boolean onLongClick(View view) {
				    	if (emails[post].musername != null)
				    		hiddenTextView.setText(emails[post].musername);
					    composeEmail(post);
						return false;
				    }
				});
				
				holder.favorites.setOnClickListener(new OnClickListener() {
				    public void onClick(View view) {
						showEmailDetails(post);
				    }
				});
				
				holder.favorites.setOnLongClickListener(new OnLongClickListener() {
				    public boolean onLongClick(View view) {
				    	if (emails[post].musername != null)
				    		hiddenTextView.setText(emails[post].musername);
					    composeEmail(post);
						return false;
				    }
				});
				
				holder.checkbox.setOnClickListener(new OnClickListener() {
				    public void onClick(View view) {
						showEmailDetails(post);
				    }
				});
				
				holder.checkbox.setOnLongClickListener(new OnLongClickListener() {
				    public boolean onLongClick(View view) {
				    	if (emails[post].musername != null)
				    		hiddenTextView.setText(emails[post].musername);
					    composeEmail(post);
						return false;
				    }
				});
				
				holder.username.setOnClickListener(new OnClickListener() {
				    public void onClick(View view) {
						showEmailDetails(post);
				    }
				});
				
				holder.username.setOnLongClickListener(new OnLongClickListener() {
				    public boolean onLongClick(View view) {
				    	if (emails[post].musername != null)
				    		hiddenTextView.setText(emails[post].musername);
					    composeEmail(post);
						return false;
				    }
				});
				
				holder.icon.setOnClickListener(new OnClickListener() {
				    public void onClick(View view) {
						showEmailDetails(post);
				    }
				});
				
				holder.icon.setOnLongClickListener(new OnLongClickListener() {
				    public boolean onLongClick(View view) {
				    	if (emails[post].musername != null)
				    		hiddenTextView.setText(emails[post].musername);
					    composeEmail(post);
						return false;
				    }
				});
				
				holder.monlinestatus.setOnClickListener(new OnClickListener() {
				    public void onClick(View view) {
						showEmailDetails(post);
				    }
				});
				
				holder.monlinestatus.setOnLongClickListener(new OnLongClickListener() {
				    public boolean onLongClick(View view) {
				    	if (emails[post].musername != null)
				    		hiddenTextView.setText(emails[post].musername);
					    composeEmail(post);
						return false;
				    }
				});
				
				holder.title.setOnClickListener(new OnClickListener() {
				    public void onClick(View view) {
						showEmailDetails(post);
				    }
				});
				
				holder.title.setOnLongClickListener(new OnLongClickListener() {
				    public boolean onLongClick(View view) {
				    	if (emails[post].musername != null)
				    		hiddenTextView.setText(emails[post].musername);
					    composeEmail(post);
						return false;
				    }
				});
				
				holder.message.setOnClickListener(new OnClickListener() {
				    public void onClick(View view) {
						showEmailDetails(post);
				    }
				});
				
				holder.message.setOnLongClickListener(new OnLongClickListener() {
				    public boolean onLongClick(View view) {
				    	if (emails[post].musername != null)
				    		hiddenTextView.setText(emails[post].musername);
					    composeEmail(post);
						return false;
				    }
				});
				
				holder.timestamp.setOnClickListener(new OnClickListener() {
				    public void onClick(View view) {
						showEmailDetails(post);
				    }
				});
				
				holder.timestamp.setOnLongClickListener(new OnLongClickListener() {
				    public boolean onLongClick(View view) {
				    	if (emails[post].musername != null)
				    		hiddenTextView.setText(emails[post].musername);
					    composeEmail(post);
						return false;
				    }
				});
				
				holder.action.setOnClickListener(new OnClickListener() {
				    public void onClick(View view) {
						showEmailDetails(post);
				    }
				});
				
				holder.action.setOnLongClickListener(new OnLongClickListener() {
				    public boolean onLongClick(View view) {
				    	if (emails[post].musername != null)
				    		hiddenTextView.setText(emails[post].musername);
					    composeEmail(post);
						return false;
				    }
				});
				
				// The status is a code: "Online", a single space for offline, or a count of
				// seconds since last seen. Each known bucket maps to a label, for example "600" to
				// "< 10 mins ago". Values not listed are shown as they are. Colors are set on
				// every bind because rows are recycled.
				if (holder.monlinestatus != null && emails[position].monlinestatus != null) {
					String onlinestatus = emails[position].monlinestatus;
					
					if (onlinestatus.equals("Online")) {
						onlinestatus = "Online Now!";
						holder.monlinestatus.setTextColor(Color.parseColor("#D82028"));
						holder.monlinestatus.setTypeface(Typeface.SANS_SERIF);
					} else {
						holder.monlinestatus.setTextColor(Color.parseColor("#666666"));
						holder.monlinestatus.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
					}
					
					if (onlinestatus.equals(" ")) {
						onlinestatus = "Offline";
						holder.monlinestatus.setTextColor(Color.parseColor("#727272"));
					} else if (onlinestatus.equals("60")) {
						onlinestatus = "< 1 min ago";
						holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
					} else if (onlinestatus.equals("120")) {
						onlinestatus = "< 2 mins ago";
						holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
					} else if (onlinestatus.equals("180")) {
						onlinestatus = "< 3 mins ago";
						holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
					} else if (onlinestatus.equals("240")) {
						onlinestatus = "< 4 mins ago";
						holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
					} else if (onlinestatus.equals("300")) {
						onlinestatus = "< 5 mins ago";
						holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
					} else if (onlinestatus.equals("360")) {
						onlinestatus = "< 6 mins ago";
						holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
					} else if (onlinestatus.equals("420")) {
						onlinestatus = "< 7 mins ago";
						holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
					} else if (onlinestatus.equals("480")) {
						onlinestatus = "< 8 mins ago";
						holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
					} else if (onlinestatus.equals("540")) {
						onlinestatus = "< 9 mins ago";
						holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
					} else if (onlinestatus.equals("600")) {
						onlinestatus = "< 10 mins ago";
						holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
					} else if (onlinestatus.equals("1800")) {
						// Buckets up to 30 minutes are drawn in the highlight color. Longer ones
						// keep the grey set above.
						onlinestatus = "< 30 mins ago";
						holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
					} else if (onlinestatus.equals("3600")) {
						onlinestatus = "< 1 hour ago";
					} else if (onlinestatus.equals("7200")) {
						onlinestatus = "< 2 hours ago";
					} else if (onlinestatus.equals("10800")) {
						onlinestatus = "< 3 hours ago";
					} else if (onlinestatus.equals("86400")) {
						onlinestatus = "< 24 hours ago";
					} else if (onlinestatus.equals("172800")) {
						onlinestatus = "< 2 days ago";
					} else if (onlinestatus.equals("259200")) {
						onlinestatus = "< 3 days ago";
					} else if (onlinestatus.equals("604800")) {
						onlinestatus = "< 1 week ago";
					} else if (onlinestatus.equals("1209600")) {
						onlinestatus = "< 2 weeks ago";
					} else if (onlinestatus.equals("1814400")) {
						onlinestatus = "< 3 weeks ago";
					}
					
					holder.monlinestatus.setText(onlinestatus);
					holder.linearLayout3.setVisibility(View.VISIBLE);
				}
				
				// The avatar is looked up first in this activity's map, then in the shared bitmap
				// cache under "loadBitmap_muserfaceicon_<user>_128_360". If neither has it,
				// failDownloadEmailUsrface is raised.
				if (getMUserFaceIcon(emails[position].musername) != null) {
					muserfaceIcon = getMUserFaceIcon(emails[position].musername);
				} else {
		            Bitmap b = Init.bitmapCache.getBitmap("loadBitmap_muserfaceicon_" + emails[position].musername + "_128_360", 0, 0); 
		            if (b != null && !b.isRecycled()) {
		            	// The icon is stored in the map before the next bind. That bind then finds
		            	// it there, so the notifyDataSetChanged inside updateMUserFaceIcon does
		            	// not repeat.
		            	updateMUserFaceIcon(emails[position].musername, b);
						muserfaceIcon = getMUserFaceIcon(emails[position].musername);
		            } else {
		            	IMService.failDownloadEmailUsrface = true;
		            }
				}
					
				if (muserfaceIcon == null) {
					if (emails[position].msex != null) {
						if (emails[position].msex.equals("Male"))
							muserfaceIcon = ImageManager.getRoundedCornerBitmap("headerimg_man", ((BitmapDrawable) ImageManager.getDrawable("headerimg_man", R.drawable.userface_man_big)).getBitmap(), 96, 96, 360, false, false);
						else if (emails[position].msex.equals("Female"))
							muserfaceIcon = ImageManager.getRoundedCornerBitmap("headerimg_woman", ((BitmapDrawable) ImageManager.getDrawable("headerimg_woman", R.drawable.userface_woman_big)).getBitmap(), 96, 96, 360, false, false);
						else
							muserfaceIcon = ImageManager.getRoundedCornerBitmap("headerimg_profile_not_completed", ((BitmapDrawable) ImageManager.getDrawable("headerimg_profile_not_completed", R.drawable.userface_not_completed_big)).getBitmap(), 96, 96, 360, false, false);
					} else {
						muserfaceIcon = ImageManager.getRoundedCornerBitmap("headerimg_profile_not_completed", ((BitmapDrawable) ImageManager.getDrawable("headerimg_profile_not_completed", R.drawable.userface_not_completed_big)).getBitmap(), 96, 96, 360, false, false);
					}
				}
				
				if (holder.userface != null)
					Init.threadPool.submit(new PhotoToLoad(muserfaceIcon, holder.userface));
				
				if (holder.favorites != null) {
					if (emails[position].isFavorites) {
						holder.favorites.setImageDrawable(ImageManager.getDrawable("star", R.drawable.star));
						holder.favorites.setVisibility(View.VISIBLE);
					} else {
						holder.favorites.setVisibility(View.GONE);
					}
				}
				
				if (holder.checkbox != null) {
					// Checkbox state is stored per subject and account under
					// "checkboxEmailListHM_<subjectid>_<usernameOrEmail>", and mirrored into
					// Init.emailListCheckboxHM. A checked row also broadcasts "Delete Icon" with
					// true on every bind, so the delete icon stays shown while anything is
					// selected.
					if (settings.getBoolean("checkboxEmailListHM_" + emails[position].msubjectid + "_" + IMService.usernameOrEmail, false)) {
						Init.threadPool.submit(new PhotoToLoad(ImageManager.getBitmap("btn_check_on", R.drawable.btn_check_on), holder.checkbox));
						Init.emailListCheckboxHM.put(emails[post].msubjectid, true);
						
						Intent it = new Intent("Delete Icon");
						it.putExtra("delete", true);
						sendBroadcast(it);
					} else {
						Init.threadPool.submit(new PhotoToLoad(ImageManager.getBitmap("btn_check_off", R.drawable.btn_check_off), holder.checkbox));
						Init.emailListCheckboxHM.put(emails[post].msubjectid, false);
					}
					
					final ImageView imageView = holder.checkbox;
					// This toggle listener replaces the open-details listener set on the checkbox
					// earlier in this method. It must stay after that block, or tapping the
					// checkbox would open the email instead of toggling it.
					holder.checkbox.setOnClickListener(new OnClickListener() {
					    public void onClick(View arg0) {
							boolean check = false;
							if (Init.emailListCheckboxHM.get(emails[post].msubjectid) != null) { 
								if (Init.emailListCheckboxHM.get(emails[post].msubjectid) == true)
									check = true;
								else
									check= false;
							} else {
								check= false;
							}

							if (check == false) {
								Init.threadPool.submit(new PhotoToLoad(ImageManager.getBitmap("btn_check_on", R.drawable.btn_check_on), imageView));
								Init.emailListCheckboxHM.put(emails[post].msubjectid, true);
							} else {
								Init.threadPool.submit(new PhotoToLoad(ImageManager.getBitmap("btn_check_off", R.drawable.btn_check_off), imageView));
								Init.emailListCheckboxHM.put(emails[post].msubjectid, false);
							}
							
							Intent i = new Intent("Delete Icon");
							if (Init.emailListCheckboxHM != null && Init.emailListCheckboxHM.containsValue(true))
								i.putExtra("delete", true);
							else
								i.putExtra("delete", false);
							sendBroadcast(i);

							// The stored value is the new state, the opposite of the state read
							// above. The map, the icon and the preference must all agree, because
							// deleteemail reads only the map and the next bind reads only the
							// preference.
							editor.putBoolean("checkboxEmailListHM_" + emails[post].msubjectid + "_" + IMService.usernameOrEmail, !check);
							editor.commit();
					    }
					});
				}
				
				// Set the name text field
				if (holder.username != null)
					holder.username.setText(emails[position].musername);

				userstatusIcon = null;	
				if (emails != null && position < emails.length && emails[position] != null && emails[position].muserstatus != null && Init.isInteger.matcher(emails[position].muserstatus).matches()) {
	                // Only the admin account sees status 6 as the invisible icon. Everyone else
	                // sees 6 as offline.
	                if (IMService.username.equals("admin") && Integer.valueOf(emails[position].muserstatus) == 6) // invisible mode
	                	userstatusIcon = ImageManager.getBitmap("invisible", R.drawable.invisible);
	                else {
						switch (Integer.valueOf(emails[position].muserstatus)) {
							case 0:
								userstatusIcon = ImageManager.getBitmap("online", R.drawable.online);
								break;
	 						case 1:
								userstatusIcon = ImageManager.getBitmap("busy", R.drawable.busy);
								break;
	 						case 2:
								userstatusIcon = ImageManager.getBitmap("away", R.drawable.away);
								break;
							case 3:
								userstatusIcon = ImageManager.getBitmap("away", R.drawable.away);
								break;
							case 4:
								userstatusIcon = ImageManager.getBitmap("busy", R.drawable.busy);
								break;
							case 5:
								userstatusIcon = ImageManager.getBitmap("away", R.drawable.away);
								break;
							case 6:
								userstatusIcon = ImageManager.getBitmap("offline", R.drawable.offline);
								break;
							case 7:
								userstatusIcon = ImageManager.getBitmap("offline", R.drawable.offline);
								break;
						}
					}
				}
				// A non-numeric, missing or unlisted status falls back to the offline icon.
				if (userstatusIcon == null)
					userstatusIcon = ImageManager.getBitmap("offline", R.drawable.offline);
				
				if (holder.icon != null)
					Init.threadPool.submit(new PhotoToLoad(userstatusIcon, holder.icon));
					
				if (holder.title != null)
					holder.title.setText(emails[position].msubject);
					
				if (holder.message != null)
					holder.message.setText(emails[position].mmsg);
				
				// If the timestamp cannot be parsed, the text is left unchanged.
				if (holder.timestamp != null) {
					try {
						Date d = Init.sdf.parse(emails[position].mtimestamp);
						holder.timestamp.setText(Init.formatter.format(d));
					} catch (Exception e) {
						
					}
				}
				
				if (holder.action != null) {
					// The stored count under "<subjectid>_<usernameOrEmail>" decides the unread
					// label. updateData writes it and showEmailDetails zeroes it.
					int read = settings.getInt(String.valueOf(emails[position].msubjectid) + "_" + IMService.usernameOrEmail, 0);
					
					if (read > 0)
						holder.action.setText(getString(R.string.unread_email));
					else
						holder.action.setText("");
				}
			}
			return convertView;
		}
		
		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
		}

		@Override
		public int getPositionForSection(int section) {
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		public Object[] getSections() {
			return null;
		}
	}

	/**
	 * Caches a row's child views so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
        RelativeLayout relativeLayout0;
        LinearLayout linearLayout3;
        ImageView userface;
		ImageView favorites;
		ImageView checkbox;
		TextView username;
		ImageView icon; 
		TextView monlinestatus;
		ImageView imageView1;
		TextView title;
		TextView message;
		TextView timestamp;
		TextView action;
	}

	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			return null;
		}

		/**
		 * doInBackground does no work, so the refresh work happens here. onRefreshComplete must be
		 * reached, or the pull-to-refresh header stays in its refreshing state.
		 */
		@Override
		protected void onPostExecute(String[] result) {
			EmailList.this.runOnUiThread(new Runnable() {
				public void run() {
					// next_email is set to the number of stored emails, or 0 when there are none.
					if (EmailController.getEmailInfo() != null) {
						int cnt = EmailController.getEmailInfo().length;
						if (cnt > 0)
							Init.next_email = cnt;
						else
							Init.next_email = 0;
					}
					else
						Init.next_email = 0;
					
					// A new fetch is made only once the timer period has passed. Otherwise the
					// pull just ends.
					if (Init.imService.isTimerPeriodOverPeriod()) {
	            		IMService.timerPeriodLastReadTime = System.currentTimeMillis();
	            		new Thread() {
	            			public void run() {
	            				Init.imService.getEmailList(IMService.username, true);
	            			}
	            		}.start();
					}
					
					pullToRefreshView.scrollTo(0, 0);
					pullToRefreshView.onRefreshComplete();
				}
			});
			super.onPostExecute(result);
		}
	}

	private void updateData(EmailInfo[] emails) {
		// Clearing the per-subject timestamps lets the next rebuild start fresh. Clearing the
		// checkbox map drops selections for subjects that may no longer be listed; setEmailList
		// reseeds it.
		if (this.lastTimestampHM != null) {
			this.lastTimestampHM.clear();
		}
		
		if (Init.emailListCheckboxHM != null) {
			Init.emailListCheckboxHM.clear();
		}

		// Counts subjects with a positive unread count and stores each count under
		// "<subjectid>_<usernameOrEmail>". Example: mnewemail "2", "0" and "1" give a badge of 2.
		// A zero or non-numeric value leaves any stored count untouched.
		int count = 0;
		// Remember the unread count of each subject
		if (emails != null) {
			for (EmailInfo e : emails) {
				if (Init.imService != null) {
					if (Init.imService != null && IMService.usernameOrEmail != null && editor != null) {
						if (e != null && e.msubjectid != null && e.mnewemail != null) {
							if (Init.isInteger.matcher(e.mnewemail).matches()) {
								if (Integer.valueOf(e.mnewemail) > 0) {
									if (Integer.valueOf(e.mnewemail) > 0) {
										count++;
									}
									editor.putInt(String.valueOf(e.msubjectid) + "_" + IMService.usernameOrEmail, Integer.valueOf(e.mnewemail));
									editor.commit();
								}
							}
						}
					}
				}
			}
		}
		
		Init.emailAdapter.setEmailList(emails);

		getListView().setVisibility(View.GONE);
		Init.emailAdapter.notifyDataSetChanged();
		getListView().setVisibility(View.VISIBLE);

		MultiPurposeTab.setEmailCount(count);
	}
	
	private void updateEmail() {
		int currSubjectId = 0;
		Timestamp currTimestamp = null;
		EmailInfo[] emailInfo = EmailController.getEmailInfo();
		HashMap <Integer, String> lastMsg = new HashMap <Integer, String> ();
		HashMap <Integer, EmailInfo> entries = new HashMap <Integer, EmailInfo> ();
		WeakHashMap <Integer, EmailInfo> map = new WeakHashMap <Integer, EmailInfo> ();
		ValueComparator bvc = new ValueComparator(map);
	   	TreeMap <Integer, EmailInfo> sortedEmailInfoMap = new TreeMap <Integer, EmailInfo> (bvc);

		// Keep the newest incoming message of each subject, sorted by time
		if (emailInfo != null && emailInfo.length > 0) {
			for (EmailInfo e : emailInfo) {
				if (e != null && e.msubjectid != null) {
					int subjectid = Integer.valueOf(e.msubjectid);
					currTimestamp = null;
					boolean error = false;
					
					try {
						if (e.mtimestamp != null) {
							Date date = Init.sdf.parse(e.mtimestamp);
							currTimestamp = new Timestamp(date.getTime());
						} else {
							currTimestamp = new Timestamp(new Date().getTime());
						}
					} catch (Exception pe) {
						// Unlike showEmailList, an unparsable timestamp here drops the entry from
						// the rebuilt list rather than dating it now.
						error = true;
						currTimestamp = new Timestamp(new Date().getTime());
					}
					
					if (error == false && currTimestamp != null) {
						if (currSubjectId == 0 || !lastTimestampHM.containsKey(subjectid) || 
								(lastTimestampHM.containsKey(subjectid) && 
								lastTimestampHM.get(subjectid).before(currTimestamp))) {
							currSubjectId = subjectid;
							
							if (e.msender != null && !e.msender.equals(IMService.username) && 
									e.mmsg != null && !e.mmsg.equals("") &&
									(!lastMsg.containsKey(subjectid) || 
									(lastMsg.containsKey(subjectid) && !lastMsg.get(subjectid).equals(e.mmsg)))) {
								lastMsg.put(subjectid, e.mmsg);
								e.mmsg = lastMsg.get(subjectid);
								lastTimestampHM.put(subjectid, currTimestamp);
								entries.put(subjectid, e);
							}
						}
					}
				}
			}

			map.putAll(entries);
			sortedEmailInfoMap.putAll(entries);
			
			final EmailInfo[] newEmailInfo = new EmailInfo[sortedEmailInfoMap.keySet().size()];
			int newIndex = 0;
	        Iterator <Integer> keyIterator = sortedEmailInfoMap.keySet().iterator();
	       	while (keyIterator.hasNext()) {
	       		newEmailInfo[newIndex] = sortedEmailInfoMap.get(keyIterator.next());
	       		newIndex++;
	       	}
			
			EmailList.this.runOnUiThread(new Runnable() {
				public void run() {
					updateData(newEmailInfo);
				}
			});
		}
		
		getListView().setClickable(true);
		getListView().setOnItemClickListener(new itemClickListener());
		getListView().setLongClickable(true);
		getListView().setOnItemLongClickListener(new itemLongClickListener());
		getListView().setOnCreateContextMenuListener(new createContextMenuListener());
        getListView().setOnScrollListener(this);
	}
	
	private void updateUserStatus() {
		EmailInfo[] emailInfo = EmailController.getEmailInfo();
		boolean update = false;

		if (emailInfo != null && emailInfo.length > 0) {
			for (EmailInfo e : emailInfo) {
				if (e != null && e.musername != null) {
					if (e.muserstatus != null) {
						// A status is copied from the friend record only when both sides have one
						// and they differ.
						FriendInfo frnInfo = FriendController.getFriendInfo(e.musername);
						if (frnInfo != null && frnInfo.fuserstatus != null) {
							if (!e.muserstatus.equals(frnInfo.fuserstatus)) {
								update = true;
								e.muserstatus = frnInfo.fuserstatus;
							}
						}
					}
				}
			}
			
			// The list is persisted and rebuilt only when at least one friend's status changed.
			if (update) {
				EmailController.setEmailsInfo(emailInfo);
				Handler handler = Init.handler;
				handler.post(new Runnable() { 
					public void run() {
						EmailList.this.runOnUiThread(new Runnable() {
							public void run() {
								Log.d(TAG, "updateEmail()...");
								updateEmail();
							}
						});
					}
				});
			}
		}
	}
	
	/**
	 * Recycles the cached avatars and clears all per-instance maps plus the shared checkbox map,
	 * so nothing from this screen is kept after destroy.
	 */
	private void cleanUp() {
		if (this.lastTimestampHM != null) {
			this.lastTimestampHM.clear();
		}
		
		if (this.mMUserfaceIconHM != null) {
			ImageUtil.recycleBitmaps(this.mMUserfaceIconHM);
			this.mMUserfaceIconHM.clear();
		}

		if (Init.emailListCheckboxHM != null) {
			Init.emailListCheckboxHM.clear();
		}

		if (this.userfaceBitmap != null)
			this.userfaceBitmap = null;

		if (this.muserfaceIcon != null)
			this.muserfaceIcon = null;

		if (this.userstatusIcon != null)
			this.userstatusIcon = null;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// handle "Menu" or "Back" key
		boolean eventHandled = false;

		// Back asks to exit through the parent activity when the side menu is closed. If the menu
		// is open, Back closes it instead. The key is consumed either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // handle "Back" key
			if (Init.rbmView != null && !MultiPurposeTab.smenu.isMenuShowing()) {
				DeviceUtil.exitAppConfirmation(getParent());
			} else {
				MultiPurposeTab.smenu.showContent();
			}
			eventHandled = true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Returning false for Menu leaves the key unhandled here.
			eventHandled = false;
		} else {
			eventHandled = super.onKeyDown(keyCode, event);
		}

		return eventHandled;
	}

	public class MessageReceiver extends BroadcastReceiver {
		public void onReceive(Context context, final Intent intent) {
		       Init.threadPool.submit(new Runnable() {
		        public void run() {
		          new AsyncTask<Integer, Void, Boolean>() {
		            protected Boolean doInBackground(Integer... tpost) {
		              EmailList.this.runOnUiThread(new Runnable() {
		                public void run() {
							Log.d(TAG, "EmailList | onReceive...");

							Bundle extra = intent.getExtras();

							// Intents without extras are ignored. Senders such as onResume add an
							// empty extra so that this receiver processes them.
							if (extra != null) {
								String action = intent.getAction();
								if (action != null) {
									// UPDATE_DATA is acted on only after showEmailList has run
									// once, because updateEmail needs the adapter and preferences
									// it sets up.
									if (action.equals(UPDATE_DATA) && Init.showEmailListLoaded) {
						                    new AsyncTask<Integer, Void, Boolean>() {
						                      protected Boolean doInBackground(Integer... tpost) {
						                        Handler handler = Init.handler;
		                            			    handler.postDelayed(new Runnable() {
		                            			    	public void run() {
		                            			    		EmailList.this.runOnUiThread(new Runnable() {
		                            			    			public void run() {
									    					      	Log.d(TAG, "updateEmail()...");
					    					      			    	try {
				                            							    	updateEmail();
				                            			    			} catch (Exception e) {
				                            			    				
				                            			    			}
		                            			    				}
	                            			    				});
	                            			    	    }
		                            			      }, 200);
						                          return true; 
						                        }
						                        
						                        @Override
							                    protected void onPostExecute(Boolean result) {
								                    
						                        }
				    					    }.executeOnExecutor(Executors.newCachedThreadPool()); 
									} else if (action.equals(UPDATE_USERSTATUS)) {
										Handler handler = Init.handler;
								        handler.post(new Runnable() {
								        	public void run() {
							        	   		EmailList.this.runOnUiThread(new Runnable() {
    					    			            public void run() {
    					    					        Log.d(TAG, "updateUserStatus()...");
    					    					        try {
                            							    	updateUserStatus();
                            			    			} catch (Exception e) {
                            			    				
                            			    			}
    					    			            }
    								            });
								        	}
								        });
									} else if (action.equals(OPEN_MENU)) {
										openOptionsMenu();
									} else if (action.equals(OPEN_COMPOSE_EMAIL)) {
										composeEmail();
									} else if (action.equals(OPEN_DELETE_EMAIL)) {
										deleteemail();
									} else if (action.equals(NOTIFY_DATA_CHANGED)) {
										if (Init.emailAdapter != null) {
						            	   		getListView().setVisibility(View.GONE);
											Init.emailAdapter.notifyDataSetChanged();
											getListView().setVisibility(View.VISIBLE);
										}
									}
								}
							}
		                }
		              });
		              
		              return true;  
		            }
		            
		            @Override
					protected void onPostExecute(Boolean result) {
			            
		            }
			      }.executeOnExecutor(Executors.newCachedThreadPool());
		        }
			});
		}
	}

	/**
	 * Trackball events are always consumed and never reach the list.
	 */
	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		return true;
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
	    return true;
	}

	@Override
	protected void onDestroy() { 
		super.onDestroy();

		// The receiver is unregistered at once, before cleanUp, so that no update arrives while
		// the maps are cleared.
		if (messageReceiver != null && receiverRegistered == true) {
			try {
				unregisterReceiver(messageReceiver);
			} catch (Exception e) {
		
			} finally {
				receiverRegistered = false;
			}
		}

		Handler handler = Init.handler;
		// The rest of the teardown runs 100 ms later on the thread pool.
		handler.postDelayed(new Runnable() {
			public void run() {
				Init.threadPool.submit(new Runnable() {
					public void run() {
						try {
							ViewUtil.stripImageView(userface, false);
							ViewUtil.unbindDrawables(getListView(), true);
							ViewUtil.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content), true);
							ViewUtil.unbindReferences(getWindow().getDecorView().findViewById(android.R.id.content));
							ViewUtil.unbindReferences(hiddenTextView);
							ViewUtil.unbindReferences(textRemaining);
							ViewUtil.unbindReferences(userface);
							
							cleanUp();

						} catch (Exception e) {
						
						}
					}
				});
			}
		}, 100);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Handler handler = Init.handler;
		// onPaused is raised 100 ms after pausing, on a background task.
		handler.postDelayed(new Runnable() {
			public void run() {
			    Init.threadPool.submit(new Runnable() {
			        public void run() {
			          new AsyncTask<Integer, Void, Boolean>() {
			            protected Boolean doInBackground(Integer... tpost) {
			            	Init.onPaused = true;
			          	  	return true;  
			            }
			            
			            @Override
						protected void onPostExecute(Boolean result) {
				    	           
			            }
			      }.executeOnExecutor(Executors.newCachedThreadPool());
			        }
				});
			}
		}, 100);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Handler handler = Init.handler;
		// Setup waits 500 ms after resume before registering and loading.
		handler.postDelayed(new Runnable() {
			public void run() {
			    Init.threadPool.submit(new Runnable() {
			        public void run() {
			          new AsyncTask<Integer, Void, Boolean>() {
			            protected Boolean doInBackground(Integer... tpost) {
			              EmailList.this.runOnUiThread(new Runnable() {
			                public void run() {
								Init.onPaused = false;
								
			                    // receiverRegistered is static, so only one instance registers at
			                    // a time. onDestroy resets it even when unregistering fails, so
			                    // the next instance can register again.
			                    if (messageReceiver != null && receiverRegistered == false) {
									receiverRegistered = true;
									IntentFilter i = new IntentFilter();
									i.addAction(UPDATE_DATA);
									i.addAction(UPDATE_USERSTATUS);
									i.addAction(OPEN_MENU);
									i.addAction(OPEN_COMPOSE_EMAIL);
									i.addAction(OPEN_DELETE_EMAIL);
									i.addAction(NOTIFY_DATA_CHANGED);
									try {
										registerReceiver(messageReceiver, i);
									} catch (Exception e) {
					
									}
								}
								
								// The first resume builds the list. Later resumes reload avatars
								// and send UPDATE_DATA. The broadcast comes after the registration
								// above, so this receiver gets it.
								if (!Init.showEmailListLoaded) {
								    Handler handler = Init.handler;
		                			handler.post(new Runnable() {
		                				public void run() {
		                		            EmailList.this.runOnUiThread(new Runnable() {
		                		            	public void run() {
		                							showEmailList();
		                		            	}
		                		            });
		                				}
		                			});
								} else {
		                			Handler handler = Init.handler;
		                			handler.post(new Runnable() {
		                				public void run() {
		                		            Thread thread = new Thread() {
		                		            	public void run() {
		                		            		EmailList.this.runOnUiThread(new Runnable() {
		                		            			public void run() {
		                		            				if (emails != null && emails.length > 0) {
					    											GetUserImageTask guit = new GetUserImageTask();
					    											guit.manualExecute(getApplicationContext(), null, emails);
				    											}
		                		            				
		                		            				Intent i = new Intent(UPDATE_DATA);
		                		            				i.putExtra("", "");
		                		            				sendBroadcast(i);
		                		            			}
		                		            		});
		                		            	}
		                		            };
		                		            thread.start();
		                				}
		                			});
								}
								
								EasyTracker.getTracker().setStartSession(true);
								EasyTracker.getTracker().sendEvent("app_flow", "email_list", "", null);
			                }
			              });
			              
			              return true;  
			            }
			            
			            @Override
						protected void onPostExecute(Boolean result) {
			            	
			            }
				      }.executeOnExecutor(Executors.newCachedThreadPool());
			        }
				});
			}
		}, 500);
	}
	
	private class createContextMenuListener implements View.OnCreateContextMenuListener {
		public void onCreateContextMenu(ContextMenu menu, View view,
				ContextMenuInfo contextMenuInfo) {
			hiddenTextView.getText().toString();
			// The item ids must match the cases in onContextItemSelected.
			menu.add(0, CONTEXTMENU_SHOW_PROFILE, 0, getString(R.string.show_profile));
			menu.add(0, CONTEXTMENU_SEND_PHOTO, 1, getString(R.string.share_photo) + "?");
		}
	}
	
	private class itemClickListener implements OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, final View view, int position, long arg3) {
			BackgroundSelector.changeColor(view, Init.handler, EmailList.this);
			showEmailDetails(position);
		}
	}

	private class itemLongClickListener implements OnItemLongClickListener {
		/**
		 * Puts the row's user name into hiddenTextView for the context menu and stores the reply
		 * target through composeEmail. It returns false so the context menu opens afterwards.
		 */
		public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long arg3) {
			BackgroundSelector.changeColor(view, Init.handler, EmailList.this);
		
			EmailInfo emailInfo = Init.emailAdapter.getItem(position);
			if (emailInfo != null) {
				receiver = emailInfo.musername;
				if (receiver != null)
					hiddenTextView.setText(receiver);
			}
			
			composeEmail(position);
			return false;
		}
	}
	
	/**
	 * Orders subject ids by the mtimestamp of their entry in base, newest first. Example: a at
	 * 10:00 and b at 10:05 give compare(a, b) = 1, so b comes before a. Every key passed in must
	 * be present in base.
	 */
	class ValueComparator implements Comparator<Object> {

	    WeakHashMap <Integer, EmailInfo> base;
	    public ValueComparator(WeakHashMap <Integer, EmailInfo> base) {
	        this.base = base;
	    }

	    // Note: this comparator imposes orderings that are inconsistent with equals.    
	    public int compare(Object a, Object b) {

	    	Timestamp oldTimestamp = null;
			Timestamp currTimestamp = null;
			
			try {
	            Date date = Init.sdf.parse(base.get(a).mtimestamp);
	            oldTimestamp = new Timestamp(date.getTime());
			} catch (Exception e) {
				new Timestamp(new Date().getTime());
				e.printStackTrace();
			}

			try {
	            Date date = Init.sdf.parse(base.get(b).mtimestamp);
	            currTimestamp = new Timestamp(date.getTime());
			} catch (Exception e) {
				new Timestamp(new Date().getTime());
				e.printStackTrace();
			}
			
			// When either timestamp cannot be parsed, the first argument is placed before the
			// second.
			if (oldTimestamp == null || currTimestamp == null) {
				return -1;
			} else {
				if (oldTimestamp.before(currTimestamp)) {
		            return 1;
		        } else if (oldTimestamp.equals(currTimestamp)) {
		            return ((Integer) a).compareTo((Integer) b);
		        } else {
		            return -1;
		        }
			}
	    }
	}
	
}
