/*
 * Presents a form for disabling or deleting the account, with optional reasons and a comment, and
 * submits it to the background messaging service. onCreate wires a spinner whose second entry
 * selects deletion, five check boxes that each mirror into a boolean field, and update and cancel
 * buttons. The update button asks for confirmation, then saveNeedABreak shows a progress dialog,
 * posts the service call to Init.handler after 200 ms and, in a later runnable delayed 800 ms,
 * shows a success or failure dialog based on the shared updateNeedABreakResult field. On success
 * the service is hibernated and stopped and an "Exit Now" broadcast is sent; on failure the user
 * may retry through the update button. onResume preselects deletion when the launching intent
 * carries a true "delete" extra.
 */
package com.talrivan.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.util.ViewUtil;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.concurrent.Executors;

/**
 * Targets API level 11, which matches the themed two-argument AlertDialog.Builder constructor and
 * AsyncTask.executeOnExecutor used below.
 */
@TargetApi(11)
public class NeedABreak extends Activity {
	private final String TAG = NeedABreak.class.getSimpleName();
	private boolean receiverRegistered = false;
	/**
	 * Written by the runnable that calls the service and read by the runnable that builds the
	 * result dialog; reset to false at the start of each submission.
	 */
	private boolean updateNeedABreakResult = false;
	private Spinner needabreak;
	/**
	 * True only while the spinner is at position 1; any other position means the submission
	 * disables the account instead of deleting it.
	 */
	private boolean isDeleteAccount = false;
	private CheckBox met_somebody_from_droidmsg;
	/**
	 * Each reason flag below is kept equal to its check box by a listener set in onCreate, and its
	 * value is sent to the service when the user confirms.
	 */
	private boolean iMetSomebodyFromDroidMsgOn=false;
	private CheckBox met_somebody_elsewhere;
	private boolean iMetSomebodyElseWhereOn=false;
	private CheckBox not_enough_people_in_my_area;
	private boolean notEnoughPeopleInMyAreaOn=false;
	private CheckBox too_many_msg_from_those_not_interested;
	private boolean tooManyMsgFromThoseNotInterested=false;
	private CheckBox ads_too_annoying;
	private boolean adsAreTooAnnoying=false;
	private EditText comments_suggesstions;
	private String comments="";
	private Button updateBtn;
	private Button cancelBtn;
	/**
	 * A new progress dialog is created on every call to saveNeedABreak, and the delayed result
	 * runnable dismisses whichever instance this field holds when it runs.
	 */
	private ProgressDialog dialog;
	
	 @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back finishes the activity directly and consumes the key.
	    if (keyCode == android.view.KeyEvent.KEYCODE_BACK){
	    	finish();
	        return true;
	    }
	    else if(keyCode == android.view.KeyEvent.KEYCODE_MENU) 
	    {
	    	// Menu returns false without calling super, so the key is reported as unhandled and
	    	// the default handling is skipped.
	    	return false;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	 @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception during setup is swallowed, which would leave the screen only partly wired.
		try{
			// Custom title bar with only the Home button shown in this activity
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			setContentView(R.layout.needabreak);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
			TextView titleTxt = (TextView) findViewById(R.id.title);
			titleTxt.setText(getString(R.string.needabreak));
			// Home
			final Button homeBtn = (Button) findViewById(R.id.home);
			homeBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						// The Home button behaves like the Back key.
						onBackPressed();
					}catch(Exception e){}
				}
			});
			// Menu button is not shown in this activity so hide it
			TextView menuBtnTxt = (TextView) findViewById(R.id.menuTxt);
			menuBtnTxt.setVisibility(View.GONE);
			Button menuBtn = (Button) findViewById(R.id.menu);
			menuBtn.setVisibility(View.GONE);
			
			// Set delete/disable account choices
			needabreak = (Spinner) findViewById(R.id.needabreak);
			needabreak.setPadding(10, 0, 0, 0);
			// The adapter takes its context from Init.instance rather than this activity; its
			// entries come from the account_array resource.
			ArrayAdapter<CharSequence> reportAdapter = ArrayAdapter.createFromResource(Init.instance, R.array.account_array,
					R.layout.spinner_text_grey);
			reportAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			needabreak.setAdapter(reportAdapter);
			needabreak.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// For example, position 0 or 2 leaves isDeleteAccount false, so saving then
					// disables the account and uses the disable titles and messages.
					if(position==1){
						isDeleteAccount = true;
					}else{
						isDeleteAccount = false;
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
			});

			// "I've met somebody from droidmsg"
			met_somebody_from_droidmsg = (CheckBox) findViewById(R.id.met_somebody_from_droidmsg);
			met_somebody_from_droidmsg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean check) {
					// Copies the checked state into a field so the update handler reads the flags
					// without querying the view.
					if(check){
						iMetSomebodyFromDroidMsgOn = true;
					}else{
						iMetSomebodyFromDroidMsgOn = false;
					}
				}
			});
			
			// I've met somebody elsewhere
			met_somebody_elsewhere = (CheckBox) findViewById(R.id.met_somebody_elsewhere);
			met_somebody_elsewhere.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean check) {
					if(check){
						iMetSomebodyElseWhereOn = true;
					}else{
						iMetSomebodyElseWhereOn = false;
					}
				}
			});
			
			// Not enough people in my area
			not_enough_people_in_my_area = (CheckBox) findViewById(R.id.not_enough_people_in_my_area);
			not_enough_people_in_my_area.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean check) {
					if(check){
						notEnoughPeopleInMyAreaOn = true;
					}else{
						notEnoughPeopleInMyAreaOn = false;
					}
				}
			});
			
			// Too many msg from those who I'm not interested
			too_many_msg_from_those_not_interested = (CheckBox) findViewById(R.id.too_many_msg_from_those_not_interested);
			too_many_msg_from_those_not_interested.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean check) {
					if(check){
						tooManyMsgFromThoseNotInterested = true;
					}else{
						tooManyMsgFromThoseNotInterested = false;
					}
				}
			});
			
			// Ads are too annoying
			ads_too_annoying = (CheckBox) findViewById(R.id.ads_too_annoying);
			ads_too_annoying.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean check) {
					if(check){
						adsAreTooAnnoying = true;
					}else{
						adsAreTooAnnoying = false;
					}
				}
			});
			
			// Comments or Suggesstion
			comments_suggesstions = (EditText) findViewById(R.id.comments_suggesstions);
			
			// Update button
			updateBtn = (Button) findViewById(R.id.update_button);
			updateBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Promt delete account confirmation if user chose to do so
					if(isDeleteAccount){
						// Prompt for confirmation before saving
						AlertDialog.Builder builder = new AlertDialog.Builder(NeedABreak.this, R.style.Theme_Sherlock_Dialog);
						// The delete prompt is not cancelable, so it closes only through YES or
						// NO, while the continue prompt in the other branch can also be cancelled
						// with Back.
						builder.setMessage(getString(R.string.delete_account_confirmation))
						.setCancelable(false).setPositiveButton(getString(R.string.YES),
								new DialogInterface.OnClickListener() {
									// The flags and the comment text are read when YES is pressed,
									// not when the dialog was opened.
									@Override
									public void onClick(DialogInterface d, int which) {
										// Save need a break option data
										saveNeedABreak(isDeleteAccount, iMetSomebodyFromDroidMsgOn, iMetSomebodyElseWhereOn, notEnoughPeopleInMyAreaOn,
												tooManyMsgFromThoseNotInterested, adsAreTooAnnoying, comments_suggesstions.getText().toString());
									}
								}).setNegativeButton(getString(R.string.NO),
										new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface d, int id) {
										d.cancel();
									}
								});
						AlertDialog alert = builder.create();
						// Transparent dialog window background
						alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
						alert.show();
						// On non-tablet screens the message text is capped at 250 pixels wide to
						// keep the dialog narrow.
						if(!MultiPurposeTab.tabletSize){
							TextView textView = (TextView) alert.findViewById(android.R.id.message);
							if(textView!=null)
								textView.setMaxWidth(250);
						}
						// -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE; the
						// buttons exist only after show(), so styling must follow alert.show().
						Button b = alert.getButton(-1);
						if(b!=null){
							b.setTextColor(Color.WHITE);
							b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
							b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
						}
						b = alert.getButton(-2);
						if(b!=null){
							b.setTextColor(Color.WHITE);
							b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
							b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
						}
					}
					// Otherwise ask to continue before saving
					else{
						// Prompt for confirmation before saving
						AlertDialog.Builder builder = new AlertDialog.Builder(NeedABreak.this, R.style.Theme_Sherlock_Dialog);
						builder.setMessage(getString(R.string.are_you_sure_continue))
						.setCancelable(true).setPositiveButton(getString(R.string.YES),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface d, int which) {
										try{
											// Dismissing inside try lets the finally block start
											// the save even if dismiss throws.
											d.dismiss();
										}finally{
											// Save need a break option data
											saveNeedABreak(isDeleteAccount,
													iMetSomebodyFromDroidMsgOn, iMetSomebodyElseWhereOn, notEnoughPeopleInMyAreaOn,
													tooManyMsgFromThoseNotInterested, adsAreTooAnnoying, comments_suggesstions.getText().toString());
										}
									}
								}).setNegativeButton(getString(R.string.NO),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface d, int id) {
										d.cancel();
									}
								});
						AlertDialog alert = builder.create();
						// Transparent dialog window background
						alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
						alert.show();
						// Limit the size of the dialog box
						if(!MultiPurposeTab.tabletSize){
							TextView textView = (TextView) alert.findViewById(android.R.id.message);
							if(textView!=null)
								textView.setMaxWidth(250);
						}
						Button b = alert.getButton(-1);
						if(b!=null){
							b.setTextColor(Color.WHITE);
							b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
							b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
						}
						b = alert.getButton(-2);
						if(b!=null){
							b.setTextColor(Color.WHITE);
							b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
							b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
						}
					}
				}
			});
			
			// Cancel button
			cancelBtn = (Button) findViewById(R.id.cancel_button);
			cancelBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			// Keeps the soft keyboard hidden when the screen opens, even though the form has a
			// text field.
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}catch(Exception e){}
	}
	
	/**
	 * The parameters shadow the fields of the same names, so the values captured at confirmation
	 * are the ones sent, even if check boxes change while the request is pending.
	 */
	public void saveNeedABreak(final boolean isDeleteAccount, final boolean iMetSomebodyFromDroidMsgOn, final boolean iMetSomebodyElseWhereOn, 
			final boolean notEnoughPeopleInMyAreaOn, final boolean tooManyMsgFromThoseNotInterested, final boolean adsAreTooAnnoying, final String comments){
		try{
			// The title defaults to the disable text; for example, isDeleteAccount true switches
			// it to delete_your_account.
			String titleStr = getString(R.string.disable_your_account);
			if(isDeleteAccount){
				titleStr = getString(R.string.delete_your_account);
			}
			dialog = new ProgressDialog(this,R.style.AppTheme);
			dialog.setTitle(titleStr);
			dialog.setMessage(getString(R.string.loading));
			// The dialog was just created, so it is not yet showing; the show is routed through
			// Init.handler and then runOnUiThread so it happens on the UI thread.
			if (dialog != null && !dialog.isShowing()) {
				Init.handler.post(new Runnable(){
					@Override
					public void run() {
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								try{
									dialog.onStart();
									dialog.show();
								}catch(Exception e){}
							}
						});
					}
				});
			}
			// The work is submitted to Init.threadPool, which starts a fresh AsyncTask on a new
			// cached thread pool; doInBackground only schedules runnables and returns true, and
			// onPostExecute does nothing.
			Init.threadPool.submit(new Runnable(){
				@Override
				public void run() {
					new AsyncTask<Integer,Void,Boolean> () {
						@Override
						protected Boolean doInBackground(Integer... params) {
							// Reset before scheduling the call so the result dialog does not show
							// the outcome of an earlier submission.
							updateNeedABreakResult = false;
							// The service call itself runs on Init.handler after 200 ms, not on
							// the AsyncTask thread.
							Init.handler.postDelayed(new Runnable(){
								@Override
								public void run() {
									// Update need a break information
									updateNeedABreakResult = Init.imService.saveNeedABreak(isDeleteAccount, iMetSomebodyFromDroidMsgOn, iMetSomebodyElseWhereOn, 
											notEnoughPeopleInMyAreaOn, tooManyMsgFromThoseNotInterested, adsAreTooAnnoying, comments);
								}
							}, 200);
							// The result runnable is posted and then delayed 800 ms; for example,
							// if this post runs at time t, the result is checked near t+800 ms
							// while the service call was queued for t+200 ms.
							Init.handler.post(new Runnable(){
								@Override
								public void run() {
									Init.handler.postDelayed(new Runnable(){
										@Override
										public void run() {
											runOnUiThread(new Runnable(){
												@Override
												public void run() {
													try{
														// Stop the progress/loading dialog
														dialog.setCancelable(false);
														dialog.dismiss();
													}catch(Exception e){}
													// Set message
													AlertDialog.Builder builder = new AlertDialog.Builder(NeedABreak.this, R.style.Theme_Sherlock_Dialog);
													// The dialog text, buttons and follow-up action all
													// depend on the value left in updateNeedABreakResult
													// by the service call.
													if(updateNeedABreakResult){
														// Stop/Hibernate the activity threads/timer if any
														new Thread(){
															@Override
															public void run() {
																if(Init.imService!=null){
																	Init.imService.hibernate(null, null);
																	Init.imService.stopService();
																}
															}
														}.start();
														// For example, disabling shows
														// disable_your_account_successful followed by a
														// space and disable_your_account_note2, while
														// deleting shows only
														// delete_your_account_successful.
														String deleteStr = getString(R.string.disable_your_account_successful);
														if(isDeleteAccount){
															deleteStr = getString(R.string.delete_your_account_successful);
														}else{
															deleteStr += " "+getString(R.string.disable_your_account_note2);
														}
														// Completed deleting
														builder.setMessage(deleteStr)
														.setCancelable(false).setPositiveButton(getString(R.string.OK),
																new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface d, int which) {
																// Exit Appilication
																Intent i = new Intent("Exit Now");
																i.putExtra("", "");
																sendBroadcast(i);
																onBackPressed();
																d.cancel();
															}
														});
													}
													// Update failed
													else{
														String failedStr = getString(R.string.disable_your_account_failed);
														if(isDeleteAccount){
															failedStr = getString(R.string.delete_your_account_failed);
														}
														builder.setMessage(failedStr)
														.setCancelable(false).setPositiveButton(getString(R.string.YES),
																new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface d, int which) {
																// Retry replays the update button, which prompts
																// again using the current check boxes and comment
																// rather than the values of the failed attempt.
																updateBtn.performClick();
															}
														}).setNegativeButton(getString(R.string.NO),
																new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int id) {
																dialog.cancel();
															}
														});
													}
													// Both outcomes share the same dialog styling below.
													AlertDialog alert = builder.create();
													// Transparent dialog window background
													alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
													alert.show();
													// Limit the size of the dialog box
													if(!MultiPurposeTab.tabletSize){
														TextView textView = (TextView) alert.findViewById(android.R.id.message);
														if(textView!=null)
															textView.setMaxWidth(250);
													}
													Button b = alert.getButton(-1);
													if(b!=null){
														b.setTextColor(Color.WHITE);
														b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
														b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
													}
													b = alert.getButton(-2);
													if(b!=null){
														b.setTextColor(Color.WHITE);
														b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
														b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
													}
												}}); // END OF "runOnUiThread(new Runnable()..."
										}
									}, 800);
								}
							}); // END OF "Init.handler.post(new Runnable..."
							return true;
						}
						@Override
						protected void onPostExecute(final Boolean result) {
							
						}}.executeOnExecutor(Executors.newCachedThreadPool(), new Integer[] { });
				}
			});
		}catch(Exception e){}
	}

	/**
	 * Unbinding drawables and references from the content view is delayed 100 ms and done on
	 * Init.threadPool; any failure there is ignored.
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		Init.handler.postDelayed(new Runnable() {
			public void run() {
				Init.threadPool.submit(new Runnable() {
					public void run() {
						try{
							ViewUtil.unbindDrawables(NeedABreak.this.getWindow().getDecorView().findViewById(android.R.id.content), true);
							ViewUtil.unbindReferences(NeedABreak.this.getWindow().getDecorView().findViewById(android.R.id.content));
						}catch(Exception e){}
					}
				});
			}
		}, 100);
	}

	@Override
	public void onStart(){
		super.onStart();
		// Starts analytics tracking for this activity and points the tracker's context at it.
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getInstance().setContext(this);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		// Stopping the analytics tracking is delayed 100 ms and then run on the UI thread; errors
		// are ignored.
		Init.handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						try{
							EasyTracker.getInstance().activityStop(NeedABreak.this);
						}catch(Exception e){}
					}
				});
			}
		},100);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// Init.onPaused is shared application state, set here and cleared again by the runnable
		// scheduled in onResume.
		Init.onPaused = true;
	}

	@Override
	protected void onResume(){
		super.onResume();
		// The resume work is delayed 100 ms and passes through Init.threadPool and an AsyncTask,
		// but the runnable that does it runs on the UI thread because it touches the spinner.
		Init.handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				Init.threadPool.submit(new Runnable(){
					@Override
					public void run() {
						new AsyncTask<Integer,Void,Boolean> () {
							@Override
							protected Boolean doInBackground(Integer... params) {
								NeedABreak.this.runOnUiThread(new Runnable(){
									@Override
									public void run() {
										try{
											Init.onPaused = false;

											Bundle extra = getIntent().getExtras();
											if(extra!=null){
												try{
													// Preselect the delete account choice if requested
													if(needabreak!=null){
														// getBoolean returns false when "delete" is absent,
														// so only an explicit true preselects position 1,
														// the delete entry.
														boolean agreement = extra.getBoolean("delete");
														if(agreement){
															needabreak.setSelection(1);
														}
													}

												}catch(Exception e1){}
											}

											// For the statistics page
											EasyTracker.getTracker().setStartSession(true);
											EasyTracker.getTracker().sendEvent("app_flow", "need_a_break", "", null);
										}catch(Exception e){}
									}}); // END of NeedABreak.this.runOnUiThread()
								return true;
							}
							@Override
							protected void onPostExecute(final Boolean result) {
								
							}}.executeOnExecutor(Executors.newCachedThreadPool(), new Integer[] { });
					}}); // END of Init.threadPool.submit(new Runnable()...
			}
		},100);	
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
		
}
