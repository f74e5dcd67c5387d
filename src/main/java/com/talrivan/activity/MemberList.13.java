package com.talrivan.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.controller.MemberController;
import com.talrivan.util.NetworkUtil;
import com.talrivan.util.TaskUtil;
import com.talrivan.widget.AmazingAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.Executors;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

/**
 * executeOnExecutor, used in MessageReceiver, exists only from API 11 (Honeycomb).
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
public class MemberList extends ListActivity implements AbsListView.OnScrollListener {
	
	private AlertDialog buyAlert;
	private PullToRefreshListView pullToRefreshView;
	private TextView message;
	private Toast toast = null;
	private TextView toastTxt;
	private String mSeekinga = null;
	private SocialAuthAdapter adapter;
	private HashMap<String, String> shareHM = new HashMap<String, String>();
	private String providerName = null;
	
	private SocialAuthAdapter adapterForOnlineStatus;
	private boolean isFBPosted = false;
	private int postMsgToFBFailedCount = 0;
	private int postMsgToTwitterFailedCount = 0;
	
	private boolean buyapp = false;
	
	private String callusername = null;
   
    private final class ResponseListener implements DialogListener {
		public void onComplete(Bundle values) {
			Log.d("ShareButton", "Authentication Successful");
			// This is kept in a field so the posted runnables below read it. A later
			// authentication overwrites it.
			providerName = values.getString("provider");
			// Share only if this profile has not been posted to this provider yet
			if(providerName != null && 
					Init.socialUsern != null && 
					(!shareHM.containsKey(Init.socialUsern) ||
							shareHM.get(Init.socialUsern) == null ||
							(shareHM.get(Init.socialUsern) != null && !shareHM.get(Init.socialUsern).equals(providerName)))){
				Log.d("ShareButton", "Provider Name = " + providerName + " | usern = " + Init.socialUsern);
				Init.handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							UserfaceTask userfaceTask = new UserfaceTask();
							userfaceTask.setParam(providerName, adapter, shareHM, MemberList.this);
							// get() blocks this handler thread until the task ends. Any exception
							// is dropped, and the finally block shows the "posted" toast whether
							// or not the task succeeded.
							userfaceTask.execute(new String[]{Init.socialUsern}).get();
						} catch(Exception exc){
						} finally {
							// The toast is built through runOnUiThread, so it reaches the UI
							// thread whichever thread runs Init.handler.
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									LayoutInflater inflater = getLayoutInflater();

									View layout = inflater.inflate(MultiPurposeTab.toastId,
									                               (ViewGroup) findViewById(R.id.toast_layout_root));

									ImageView image = (ImageView) layout.findViewById(R.id.image);
									image.setImageResource(R.drawable.info);

									TextView text = (TextView) layout.findViewById(R.id.text);
									text.setText(Init.socialUsern + "'s profile posted on " + providerName);

									Toast toast = new Toast(Init.instance);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.setView(layout);
									toast.setDuration(Toast.LENGTH_SHORT);
									toast.show();
								}
							});
						}
					}
				});
			} else {
				// This branch runs directly on the thread that delivered onComplete.
				LayoutInflater inflater = getLayoutInflater();

				View layout = inflater.inflate(MultiPurposeTab.toastId,
				                               (ViewGroup) findViewById(R.id.toast_layout_root));

				ImageView image = (ImageView) layout.findViewById(R.id.image);
				image.setImageResource(R.drawable.info);

				TextView text = (TextView) layout.findViewById(R.id.text);
				
				text.setText("Oops! This profile already posted to " + providerName);

				Toast toast = new Toast(Init.instance);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setView(layout);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	
		public void onError(SocialAuthError error) {
			Log.d("MemberList", "Authentication Error");
			// The dialog appears only when there is no network. Other authentication errors are
			// only logged.
			if(!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE)){
				Init.handler.post(new Runnable() {
					@Override
					public void run() {
						showDialog(6);
					}
				});
			}
		}
	
		public void onCancel() {
			Log.d("MemberList", "Authentication Cancelled");
		}

		@Override
		public void onBack() {
			
		}
	}
	
	private final class ResponseListenerForOnlineStatus implements DialogListener {
		public void onComplete(Bundle values) {
			// isFBPosted picks the step: false posts to Facebook, true posts to Twitter. It also
			// picks which failure counter MessageListener.onError uses.
			if(!isFBPosted){
				postToFb();
			} else{
				postToTwitter();
			}
		}
	
		public void onError(SocialAuthError error) {
			Log.d("MemberList", "Authentication Error");
			if(!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE)){
				Init.handler.post(new Runnable() {
					@Override
					public void run() {
						showDialog(8);
					}
				});
			}
		}
	
		public void onCancel() {
			Log.d("MemberList", "Authentication Cancelled");
		}

		@Override
		public void onBack() {
			
		}
	}
	
	private final class MessageListener implements SocialAuthListener<Integer> {
        public void onExecute(String provider, Integer t) {
                // This is true for any status when the provider is "facebook" or "twitter". For
                // other providers only 200, 201 and 204 count. The status is unboxed only when the
                // provider check fails, so a null status then throws.
                if((provider != null && (provider.equals("facebook") || provider.equals("twitter"))) ||
                		(t.intValue() == 200 || t.intValue() == 201 || t.intValue() ==204) ||
                		t.intValue() == 200 || t.intValue() == 201 || t.intValue() ==204){
                	if(Init.settings.getBoolean("postToTwitter", true)){
                		// This must be set before authorize so that
                		// ResponseListenerForOnlineStatus.onComplete routes to postToTwitter
                		// instead of postToFb.
                		isFBPosted = true;
                		adapterForOnlineStatus.authorize(MemberList.this, SocialAuthAdapter.Provider.TWITTER);	
                	}
                	
                	// The Facebook text is the default. Only the exact provider "twitter" switches
                	// it.
                	String str = getString(R.string.post_msg_to_fb_complete);
                	if(provider != null && provider.equals("twitter")){
                		str = getString(R.string.post_msg_to_twitter_complete);
                	}
                	
                	LayoutInflater inflater = getLayoutInflater();

    				View layout = inflater.inflate(MultiPurposeTab.toastId,
    				                               (ViewGroup) findViewById(R.id.toast_layout_root));

    				ImageView image = (ImageView) layout.findViewById(R.id.image);
    				image.setImageResource(R.drawable.info);

    				TextView text = (TextView) layout.findViewById(R.id.text);
    				text.setText(str);

    				Toast toast = new Toast(Init.instance);
    				toast.setGravity(Gravity.CENTER, 0, 0);
    				toast.setView(layout);
    				toast.setDuration(Toast.LENGTH_SHORT);
    				toast.show();

                } 
        }
 
        public void onError(SocialAuthError e) {
        	// Retry posting up to three times, two seconds apart
        	if(!isFBPosted){
        		// Each provider gets at most three retries, so at most four attempts in all, with
        		// at least 6 seconds of added delay. After the third failure no further retry is
        		// scheduled.
        		if(postMsgToFBFailedCount < 3){
        			postMsgToFBFailedCount++;
        			
        			Init.handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							postToFb();
						}
					}, 2000);
        		}
        	} else {
        		if(postMsgToTwitterFailedCount < 3){
        			postMsgToTwitterFailedCount++;
        			
        			Init.handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							postToTwitter();
						}
					}, 2000);
        		}
        	}
        }
	}
	
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The work is handed to Init.threadPool, then to an AsyncTask whose background step
			// only posts back to the UI thread, so every branch below runs on the UI thread after
			// onReceive has returned. A new cached thread pool is created for each broadcast.
			Init.threadPool.submit(new Runnable() {
					@Override
					public void run() { 
						new AsyncTask<Integer, Void, Boolean>() {

							@Override
							protected Boolean doInBackground(Integer... pm) {
								MemberList.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Log.d("MemberList", "MemberList | onReceive...");
										
										Bundle extra = intent.getExtras();
										if(extra != null){
											String action = intent.getAction();
											if(action != null && action.equals("MemberList Update Data")){
												final boolean isVideocall = extra.getBoolean("isVideocall");
												
												Init.handler.post(new Runnable() {
													@Override
													public void run() {
														runOnUiThread(new Runnable() {														
															@Override
															public void run() {
																updateData(MemberController.getMembersInfo(), isVideocall);
															}
														});													
													}
												});
											} else if(action != null && action.equals("MemberList Update User Status")){
												Init.handler.post(new Runnable() {
													@Override
													public void run() {
														runOnUiThread(new Runnable() {														
															@Override
															public void run() {
																Log.d("MemberList", "updateUserStatus()...");
															}
														});
													}
												});
											} else if(action != null && action.equals("MemberList Update Online Status")){
												Init.handler.post(new Runnable() {
													@Override
													public void run() {
														runOnUiThread(new Runnable() {														
															@Override
															public void run() {
																Log.d("MemberList", "updateOnlineStatus()...");
															}
														});
														
													}
												});
											} else if(action != null && action.equals("MemberList Open Menu")){
												openOptionsMenu();
											} else if(action != null && action.equals("Search Menu")){
												Init.next = 30;
												searchFriend();
											} else if (action != null && action.equals("Add User Menu")) {
												addUserById();
											}else if(action != null && action.equals("Online Status Menu")){
												openOnlineStatus();
											} else if(action != null && action.equals("Buy App")){
												buyapp = true;
												// buyapp stays true unless buyAlert exists and is
												// already showing.
												if(buyAlert != null){
													if(buyAlert.isShowing()){
														buyapp = false;
													}
												}
											} else if(action != null && action.equals("MemberList No Records")){
												LayoutInflater inflater = getLayoutInflater();

												View layout = inflater.inflate(MultiPurposeTab.toastId,
												                               (ViewGroup) findViewById(R.id.toast_layout_root));

												ImageView image = (ImageView) layout.findViewById(R.id.image);
												image.setImageResource(R.drawable.info);

												TextView text = (TextView) layout.findViewById(R.id.text);
												text.setText(getString(R.string.search_not_found));

												Toast toast = new Toast(Init.instance);
												toast.setGravity(Gravity.CENTER, 0, 0);
												toast.setView(layout);
												toast.setDuration(Toast.LENGTH_SHORT);
												toast.show();
											} else if(action != null && action.equals("Call")){
												
												String username = extra.getString("callusername");
												final boolean bypass = extra.getBoolean("bypass");
												
												// A null or empty username ignores the call request.
												// Otherwise it is kept in callusername for the later
												// call.
												if(username != null && !username.equals("")){
													callusername = username;
													
													runOnUiThread(new Runnable(){
														@Override
														public void run() {
															Random rand = new Random();
															
															// Randomly show an interstitial ad before calling
															if(!Init.noAds && 
																	rand.nextBoolean()){
																displayInterstitial(true);
															} else {
																call(bypass);
															}
														}
													});
												}
											} else if(action != null && action.equals("Exit Now")){
												String pckg = getApplicationContext().getPackageName();
												String clas = TaskUtil.getCurrentClass(Init.instance);
												// The app exits only when the current top class is
												// this package's MultiPurposeTab.
												if(clas.equals(pckg + ".activity.MultiPurposeTab")){
													exitNow(true, MemberList.this);
												}
											} else if(action != null && action.equals("MemberList Notify Data Changed")){
												// The notify is skipped when no adapter exists yet.
												if(Init.memberAdapter != null){
													Init.handler.post(new Runnable() {
														@Override
														public void run() {
															runOnUiThread(new Runnable() {														
																@Override
																public void run() {
																	Init.memberAdapter.notifyDataSetChanged();
																}
															});
														}
													});	
												}
											} else if(action != null && action.equals("Load Video Call Users")){
												// This reduces to mSeekinga being non-null and
												// non-empty. Otherwise a fresh search starts instead
												// of a refresh.
												if(mSeekinga != null && (mSeekinga == null || !mSeekinga.equals(""))){
													if(pullToRefreshView != null){
														Intent i = new Intent("Spinner Bar Start");
														i.putExtra("", "");
														MemberList.this.sendBroadcast(i);
													
														pullToRefreshView.scrollTo(0, 0);
														
														// Timeline: demo at 200 ms, then a scroll reset, a
														// second demo and a conditional fetch at 800 ms.
														// "Spinner Bar End" is sent at 800 ms even when no
														// fetch runs, which pairs it with the start
														// broadcast above.
														Init.handler.postDelayed(new Runnable() {
															@Override
															public void run() {
																pullToRefreshView.demo();
															}
														}, 200);
														
														Init.handler.postDelayed(new Runnable() {
															@Override
															public void run() {
																pullToRefreshView.scrollTo(0, 0);
																pullToRefreshView.demo();
																
																// Data is fetched again only when
																// isTimerOverPeriodLimit allows it. Otherwise only
																// the pull animation plays.
																if(isTimerOverPeriodLimit()){
																	new GetDataTask2().execute();
																}
																
																Intent intent = new Intent("Spinner Bar End");
																intent.putExtra("", "");
																MemberList.this.sendBroadcast(intent);
															}
														}, 800);
													}
												} else {
													runOnUiThread(new Runnable(){
														@Override
														public void run() {
															searchFriendNow(true);
														}
													});
												}
											}
										}
									}
								});
								// The return value is unused, because onPostExecute is empty.
								return true;
							}

							@Override
							protected void onPostExecute(Boolean run) {								
							}
						}.executeOnExecutor(Executors.newCachedThreadPool(), new Integer[0]);
					}
				});
		}
	}
	
	/**
	 * This list has no sections. Every position maps to section 0, and getSections returns null.
	 */
	public class MemberListAdapter extends AmazingAdapter {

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

		@Override
		public Object[] getSections() {
			return null;
		}
    }
	
	/**
	 * Holds a row's child views so they are looked up once per row view.
	 */
	static class ViewHolder{
		LinearLayout menuLayout;
		LinearLayout linearLayout0;
		RelativeLayout relativeLayout0;
		RelativeLayout relativeLayout1;
		TextView username;
		TextView mage;
		TextView minterested;
		LinearLayout mcall;
		TextView mcall_text;
		LinearLayout emailBtn;
		LinearLayout reportBtn;
		LinearLayout socialBtn;
		TextView maboutuser;
		TextView mdistance;
		TextView mintent;
		TextView mstatecountry;
		TextView mheadline;
		ImageView menu;
		ImageView imageView1;
		TextView monlinestatus;
		ImageView userface;
		ImageView like;
		ImageView favorites;
		ImageView newuser;
		ImageView icon;
		ImageView isfriend;
	}
	
	private class GetDataTask2 extends AsyncTask<Integer, Void, Boolean> {
	     @Override
	     protected Boolean doInBackground(Integer... params) {	    	 
		     // doInBackground does no background work itself. search and the refresh reset run on
		     // the UI thread. onRefreshComplete closes the pull-to-refresh header after the scroll
		     // reset.
		     MemberList.this.runOnUiThread(new Runnable() {
		    	 @Override
		    	 public void run() {
		    		 search(false, true);
		    		 pullToRefreshView.scrollTo(0, 0);
		    		 pullToRefreshView.onRefreshComplete();
		    	 }
		     });
	    	 
	         // The result is ignored, because onPostExecute does nothing.
	         return null;
	     }

	     @Override
	     protected void onPostExecute(Boolean run) {
	     }
	}
}
