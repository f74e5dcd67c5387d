/*
 * Builds and drives the settings screen: onResume loads the preference XML once through
 * showPreferences, which attaches a listener to each entry, reads its saved state from per-user
 * keys (the entry name plus "_" plus IMService.usernameOrEmail) and writes changes back itself.
 * Every change listener returns false, so the framework never stores the raw value; each one sets
 * the checked state, list row and summary by hand. Meditation mode (IMService.isMeditation)
 * removes several categories and entries, and the other mode removes the category keyed by
 * preferenceCat5. Side flows start from here: restarting the IMService alarm with a new period, a
 * password change, PayPal donation and ads-free checkout, a meditation sound preview with a
 * confirm-or-revert dialog chain, and clearing the message history table.
 */
package com.talrivan.tab;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent.CanceledException;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.Settings.Secure;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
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
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.activity.About;
import com.talrivan.activity.BuyCallCredit;
import com.talrivan.activity.CallPrivacy;
import com.talrivan.activity.Login;
import com.talrivan.activity.MultiPurposeTab;
import com.talrivan.activity.NeedABreak;
import com.talrivan.activity.UploadPhotos;
import com.talrivan.controller.SpotlightController;
import com.talrivan.model.SpotlightInfo;
import com.talrivan.paypal.ResultDelegate;
import com.talrivan.service.IMService;
import com.talrivan.util.KeyboardUtil;
import com.talrivan.util.NetworkUtil;
import com.talrivan.util.SocialAuthShareUtil;
import com.talrivan.util.ViewUtil;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;

import java.math.BigDecimal;
import java.util.concurrent.Executors;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;

/**
 * API level 11 is targeted because the class calls methods from that level, such as
 * AlertDialog.Builder with a theme argument and AsyncTask.executeOnExecutor.
 */
@TargetApi(11)
public class Preferences extends PreferenceActivity {
	/**
	 * Used both as the log tag and as the tag of the partial wake locks taken while sound requests
	 * are sent.
	 */
	private static final String TAG = "Preferences";
	/**
	 * Static handle to the most recently created instance as a Context, assigned in onCreate.
	 */
	public static Context ctx;
	/**
	 * Kept as fields rather than locals because onResume reads adsFreePrefScreen again after
	 * showPreferences has run; all of them are assigned in showPreferences.
	 */
	private PreferenceScreen adsFreePrefScreen, tipsPrefScreen, aboutUsPrefScreen,
	proVerPrefScreen, needabreakPrefScreen, spotlightPrefScreen;
	/**
	 * Item id of the single Close entry that onCreateOptionsMenu adds and onMenuItemSelected
	 * matches.
	 */
	private static final int CLOSE_ID = 0;
	/**
	 * Progress dialog for the password change; a new one is created on every OK tap and dismissed
	 * once the check has finished.
	 */
	private static ProgressDialog changePasswordDialog = null;
	/**
	 * Fields of the change-password dialog, looked up once in showPreferences, cleared each time
	 * the dialog opens, and unbound in onDestroy.
	 */
	private EditText oldPasswordEditText, newPasswordEditText, verifyPasswordEditText;
	/**
	 * Custom toast and its text view, rebuilt on each OK tap of the password dialog and reused for
	 * whichever result message that tap produces.
	 */
	private Toast toast;
	private TextView toastTxt;
	/**
	 * Guard so showPreferences runs only on the first resume even though onResume runs on every
	 * return to the screen; adding the XML again would duplicate every entry.
	 */
	private boolean showPreferencesLoaded = false;
	/**
	 * Donation amount dialog, rebuilt each time enterAmount runs.
	 */
	private static Dialog paymentAmountDG;
	/**
	 * Currency and amount picked in the donation dialog; static and read by payment() when it
	 * builds a donation. An empty currency falls back to USD there, and Cancel resets the amount
	 * to an empty string.
	 */
	private static String donationCurrency = "";
	private static String donationAmount = "";
	/**
	 * Set by payment() to "NoAds" or "Donations" and sent along with the other order details.
	 */
	private String type;
	/**
	 * Two-digit hour and minute text shown as the reminder summary "HH:MM"; each spinner listener
	 * writes one of them and reads the other, so the summary always joins the latest pick of both.
	 */
	private String hourStr = "00";
	private String minStr = "00";
	/**
	 * One-shot flags so the open_donation and remove_ads intent extras start their flow at most
	 * once per instance, even though onResume runs again later.
	 */
	private boolean openDonate = false;
	private boolean removeAds = false;
	/**
	 * True while the sound-type list has been reopened for the confirmation chain; a change event
	 * arriving while it is true is dropped and the flag reset. confirmMeditationSound clears it
	 * when either answer is given.
	 */
	private boolean reopenMeditationSoundDialog = false;
	/**
	 * SocialAuth adapter created each time the spotlight dialog opens; the share button hands it
	 * to SocialAuthShareUtil.shareAll.
	 */
	private SocialAuthAdapter adapter;

	/**
	 * Sets up only the custom title bar and the list look; the entries themselves are added later
	 * by showPreferences from onResume. The custom title is requested first because window
	 * features must be requested before the window content is set up.
	 */
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState); 
		ctx = this;
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		TextView titleTxt = (TextView) findViewById(R.id.title);
		titleTxt.setText(getString(R.string.preferences));

		// The home button acts like Back; any exception thrown by onBackPressed is swallowed.
		Button homeBtn = (Button) findViewById(R.id.home);
		homeBtn.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				try {
					onBackPressed();
				} catch (Exception e) {
					// Ignore
				}
			}
		});

		TextView menuTxt = (TextView) findViewById(R.id.menuTxt);
		menuTxt.setTextColor(Color.WHITE);
		// Touching either the menu label or the menu button opens the options menu; returning
		// false leaves the touch to the view's normal handling, and the call is made for each
		// touch event the view receives, not only the first.
		menuTxt.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				openOptionsMenu();
				return false;				
			}
		});

		Button menu = (Button) findViewById(R.id.menu);
		menu.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				openOptionsMenu();
				return false;				
			}
		});
		
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getListView().setBackgroundColor(Color.parseColor("#ffffff"));
		ctx = this;
		
		ListView list = (ListView)findViewById(android.R.id.list);
		list.setDivider(new ColorDrawable(Color.parseColor("#E8E9E4")));
		// Divider height is the display density cast to int, so a density of 2.0 gives a 2 px line
		// and 1.5 gives 1 px.
		list.setDividerHeight((int)getResources().getDisplayMetrics().density);
	}
	
	/**
	 * Builds the email-check sentence from the minute count stored under emailScheduled_ (default
	 * 1). Counts under 60 stay in minutes, with the singular "Minute" for 1 or less; 60 and above
	 * are divided by 60 with integer division, so 30 gives "30 Minutes", 60 gives "1 Hour" and 180
	 * gives "3 Hours". The result ends with ". " so callers can append the rest of the summary
	 * directly.
	 */
	private String checkEvery(){
		String end = "Minute";
		int min = IMService.settings.getInt("emailScheduled_" + IMService.usernameOrEmail, 1);
		if(min > 1 && min < 60){
			end = "Minutes";
		}
		else if(min == 60){
			min = min/60;
			end = "Hour";
		}
		else if(min > 60){
			min = min/60;
			end = "Hours";
		}
		return getString(R.string.email_check_start) + " " +
		min + " " + end + ". ";
	}

	/**
	 * Loads the preference XML and attaches every listener; onResume calls it once on the UI
	 * thread. The XML chosen depends on IMService.ENABLE_PAYPAL, which decides whether the
	 * removeAds entry or the donations entry exists further down. Each block loads saved state
	 * only when the service, the user name and the settings object are all present; otherwise the
	 * entry keeps its XML default.
	 */
	private void showPreferences(){
		showPreferencesLoaded = true;
		
		if(IMService.ENABLE_PAYPAL){
			addPreferencesFromResource(R.xml.preferences);
		}
		else{
			addPreferencesFromResource(R.xml.preferences_nopaypal);
		}	
		
		findViewById(android.R.id.list).setBackgroundColor(Color.WHITE);

		// Silent mode is saved as the string "true" or "false" under silentMode_, not as a
		// boolean, so it has to be read back with getString and parsed.
		final CheckBoxPreference silentModePref = (CheckBoxPreference) getPreferenceScreen().findPreference("silentMode");
		if(Init.imService != null && IMService.usernameOrEmail != null && 
				IMService.settings != null){
			Boolean checked = Boolean.valueOf(IMService.settings.getString("silentMode_" + IMService.usernameOrEmail, "false"));
			silentModePref.setChecked(checked);
		}
		silentModePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is the Boolean the checkbox would take; the listener applies it by hand
				// and returns false so the framework does not also save it under the plain
				// "silentMode" key.
				boolean post = Boolean.valueOf(newValue.toString());
				Log.d(TAG, "silentModePref | onPreferenceChange..." + "post=" + post);
				silentModePref.setChecked(post);
				IMService.editor.putString("silentMode_" + IMService.usernameOrEmail, String.valueOf(post));
				IMService.editor.commit();				 
				return false;
			}		
		});

		// Auto login is kept in Init.settings rather than IMService.settings, and the write is
		// skipped when Init.editor is null.
		final CheckBoxPreference autoLoginPref = (CheckBoxPreference) getPreferenceScreen().findPreference("autoLogin");
		if(Init.imService != null && IMService.usernameOrEmail != null && 
				Init.settings != null){
			Boolean checked = Boolean.valueOf(Init.settings.getString("autoLogin_" + IMService.usernameOrEmail, "false"));
			autoLoginPref.setChecked(checked);
		}			
		autoLoginPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean post = Boolean.valueOf(newValue.toString());
				Log.d(TAG, "autoLoginPref | onPreferenceChange..." + "post=" + post);
				autoLoginPref.setChecked(post);
				if(Init.editor != null){
					Init.editor.putString("autoLogin_" + IMService.usernameOrEmail, String.valueOf(post));
					Init.editor.commit();				 
				}
				return false;
			}		
		});

		// One builder is shared by every open of the clear-history confirmation; each click sets
		// its message and buttons again before create() builds a fresh dialog.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog);
		PreferenceScreen clearMsgHistoryPrefScreen = (PreferenceScreen) getPreferenceScreen().findPreference("clearMsgHistory");
		if(IMService.isMeditation){
			clearMsgHistoryPrefScreen.setSummary("");
		}
		// YES runs clearMsgHistory on a new thread so the database work stays off the UI thread;
		// exceptions are swallowed there, and clearMsgHistory logs its own errors.
		clearMsgHistoryPrefScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				builder.setMessage(getString(R.string.clear_msg_confirmation))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int id) {
						new Thread() {
							public void run() {
								try {
									clearMsgHistory();
								} catch (Exception e) {
									//
								}
							}
						}.start();
					}
				})
				.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();						
					}
				});
				// Every confirmation dialog in this class is styled the same way: transparent
				// window background, message width capped at 250 px when
				// MultiPurposeTab.tabletSize is false, and both buttons with white sans-serif text
				// on button_background. getButton returns the buttons only once the dialog has
				// been shown, so the styling has to follow show().
				final AlertDialog alert = builder.create();		
				alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);	
				alert.show();
				if(!MultiPurposeTab.tabletSize){
					TextView textView = (TextView) alert.findViewById(android.R.id.message);
					if(textView != null){ 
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
				return false;
			}
		});		
		
		// The update rate list, battery checkbox and email list are fetched together because the
		// rate listener rewrites the summaries of all three.
		final ListPreference updateRateListPref = (ListPreference) getPreferenceScreen().findPreference("updateRate");
		final CheckBoxPreference extendBatteryLifePref = (CheckBoxPreference) getPreferenceScreen().findPreference("extendBatteryLife");
		final ListPreference emailListPref = (ListPreference) getPreferenceScreen().findPreference("email");
		if(Init.imService != null && IMService.usernameOrEmail != null && IMService.settings != null){
			// Battery saving defaults to on ("true"), and its summary embeds the saved rate text,
			// which defaults to "30 minutes".
			boolean checked = Boolean.valueOf(IMService.settings.getString("extendBatteryLife_" + IMService.usernameOrEmail, "true"));
			extendBatteryLifePref.setChecked(checked);
			extendBatteryLifePref.setSummary(getString(R.string.extend_battery_life_desc_start) + " " + 
					IMService.settings.getString("updateRate_summary_" + IMService.usernameOrEmail, "30 minutes") + " " + 
					getString(R.string.extend_battery_life_desc_end));
		}
		// Turning battery saving on enables the rate list and restores the alarm period from the
		// saved rate index through setCustomUpdateRate. Turning it off only asks first: YES fixes
		// IMService.ALARM_PERIOD at 120000 ms (two minutes), restarts the alarm and disables the
		// rate list; NO puts everything back exactly as the on branch does.
		extendBatteryLifePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean post = Boolean.valueOf(newValue.toString());
				Log.d(TAG, "extendBatteryLifePref | onPreferenceChange..." + "post=" + post);		
				if(post){
					updateRateListPref.setEnabled(true);
					extendBatteryLifePref.setChecked(true);					
					setCustomUpdateRate();
					IMService.editor.putString("extendBatteryLife_" + IMService.usernameOrEmail, String.valueOf(true));
					IMService.editor.commit();	
				}
				else{
					AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this, R.style.Theme_Sherlock_Dialog);
					builder.setMessage(getString(R.string.confirm_turn_off_settings))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int id) {
							updateRateListPref.setEnabled(false);
							extendBatteryLifePref.setChecked(false);		
							IMService.ALARM_PERIOD = 120000; 
							Init.imService.startAlarm();
							IMService.editor.putString("extendBatteryLife_" + IMService.usernameOrEmail, String.valueOf(false));
							IMService.editor.commit();	
							d.dismiss();
						}
					})
					.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int id) {
							updateRateListPref.setEnabled(true);
							extendBatteryLifePref.setChecked(true);	
							setCustomUpdateRate();
							IMService.editor.putString("extendBatteryLife_" + IMService.usernameOrEmail, String.valueOf(true));
							IMService.editor.commit();	
							d.cancel();
						}
					});
					final AlertDialog alert = builder.create();		
					alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);	
					alert.show();	
					if(!MultiPurposeTab.tabletSize){
						TextView textView = (TextView) alert.findViewById(android.R.id.message);
						if(textView != null){ 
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
				return false;
			}		
		});		
		// The rate list can be used only while battery saving is on, matching what the listener
		// sets on every change.
		if(extendBatteryLifePref.isChecked()){
			updateRateListPref.setEnabled(true);
		}
		else{
			updateRateListPref.setEnabled(false);
		}

		if(Init.imService != null && IMService.usernameOrEmail != null && 
				IMService.settings != null){		
			// Saved rate index, default 1 (30 minutes); a negative saved value leaves the list on
			// its XML default row.
			int post = IMService.settings.getInt("updateRate_" + IMService.usernameOrEmail, 1);
			if(post > -1){
				updateRateListPref.setValueIndex(post);
			}
			String summary = IMService.settings.getString("updateRate_summary_" + IMService.usernameOrEmail, "30 minutes");
			updateRateListPref.setSummary(summary + ". " + 
					getString(R.string.check_msg_frequency_desc));
		}
		// Maps the chosen row to minutes: 0 → 15, 1 → 30, 2 → 60, 3 → 120, anything else → 30.
		// ALARM_PERIOD is in milliseconds, so row 2 gives 1000 × 60 × 60 = 3,600,000, and the
		// alarm is restarted at once. The chosen text is saved under updateRate_summary_ and also
		// written into the battery and email summaries, which read that same key when the screen
		// loads.
		updateRateListPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int post = Integer.valueOf(newValue.toString());
				Log.d(TAG, "updateRateListPref | onPreferenceChange..." + "post=" + post);
				String summary;
				int mins;
				if(post == 0){
					summary = "15 minutes";
					mins = 15;
				}
				else if(post == 1){
					summary = "30 minutes";
					mins = 30;
				}
				else if(post == 2){
					summary = "1 hour";
					mins = 60;
				}
				else if(post == 3){
					summary = "2 hours";
					mins = 120;
				}
				else{
					summary = "30 minutes";
					mins = 30;
				}
				IMService.ALARM_PERIOD = 1000 * 60 * mins;
				Init.imService.startAlarm();
				updateRateListPref.setSummary(summary + ". " + 
						getString(R.string.check_msg_frequency_desc));
				updateRateListPref.setValueIndex(post);
				extendBatteryLifePref.setSummary(getString(R.string.extend_battery_life_desc_start) + " " + 
						summary + " " + getString(R.string.extend_battery_life_desc_end));
				emailListPref.setSummary(checkEvery() + getString(R.string.email_schedule_desc_start) + " " + 
						summary + " " + getString(R.string.email_schedule_desc_end));
				IMService.editor.putString("updateRate_summary_" + IMService.usernameOrEmail, summary);
				IMService.editor.putInt("updateRate_" + IMService.usernameOrEmail, post);
				IMService.editor.commit();
				return false;
			}		
		});

		// Vibration is an int row under offVibration_: 0 reads "Always On" and 1 reads "Never";
		// any other saved number also shows "Always On".
		final ListPreference vibrationListPref = (ListPreference) getPreferenceScreen().findPreference("vibration");
		if(Init.imService != null && IMService.usernameOrEmail != null && 
				IMService.settings != null){
			int offPost = IMService.settings.getInt("offVibration_" + IMService.usernameOrEmail, 0);
			vibrationListPref.setValueIndex(offPost);	
			String summary = "Always On";
			if(offPost == 1){
				summary = "Never";
			}
			vibrationListPref.setSummary(summary);				
		}
		vibrationListPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int post = Integer.valueOf(newValue.toString());
				Log.d(TAG, "vibrationListPref | onPreferenceChange..." + "post=" + post);
				String summary = "Always On";
				if(post == 1){
					summary = "Never";
				}
				vibrationListPref.setSummary(summary);
				vibrationListPref.setValueIndex(post);				
				IMService.editor.putInt("offVibration_" + IMService.usernameOrEmail, post);
				IMService.editor.commit();
				return false;
			}		
		});		
		
		// Outside meditation mode the category whose key is the preferenceCat5 string is emptied
		// and removed from the screen; in meditation mode the meditation sound list is loaded and
		// wired instead.
		final ListPreference meditationSoundListPref = (ListPreference) getPreferenceScreen().findPreference("meditation_sound");
		if(!IMService.isMeditation){
			PreferenceCategory preferenceCat = (PreferenceCategory) findPreference(getResources().getString(R.string.preferenceCat5));
			if(preferenceCat != null){
				preferenceCat.removeAll();
				getPreferenceScreen().removePreference(preferenceCat);
			}
		}
		else{
			if(Init.imService != null && IMService.usernameOrEmail != null && 
					IMService.settings != null){
				// Saved as the boolean offMeditationSound_ and shown as row 1 when true; the
				// sound-type listener reads this same key to decide whether to offer switching
				// sound back on.
				boolean off = IMService.settings.getBoolean("offMeditationSound_" + IMService.usernameOrEmail, false);
				int offPost = 0;
				if(off){
					offPost = 1;
				}	
				meditationSoundListPref.setValueIndex(offPost);
				String summary = "Always On";
				if(offPost == 1){
					summary = "Never";
				}
				meditationSoundListPref.setSummary(summary);	
			}
			meditationSoundListPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					int post = Integer.valueOf(newValue.toString());
					Log.d(TAG, "meditationSoundListPref | onPreferenceChange..." + "post=" + post);
					boolean off = false;	
					String summary = "Always On";
					if(post == 1){
						off = true;
						summary = "Never";
					}		
					meditationSoundListPref.setSummary(summary);
					meditationSoundListPref.setValueIndex(post);
					IMService.editor.putBoolean("offMeditationSound_" + IMService.usernameOrEmail, off);
					IMService.editor.commit();
					return false;
				}		
			});			
		}	
		
		// In meditation mode the category keyed by preferenceCat6 is removed. Otherwise data-usage
		// consent lives in Init.settings under agree_data_usage_ and, once true, the checkbox is
		// disabled, so it cannot be unchecked from this screen.
		final CheckBoxPreference dataConnPref = (CheckBoxPreference) getPreferenceScreen().findPreference("dataConn");
		if(IMService.isMeditation){
			PreferenceCategory preferenceCat = (PreferenceCategory) Preferences.
			this.findPreference(Preferences.this.getResources().getString(R.string.preferenceCat6));
			if(preferenceCat != null){
				preferenceCat.removeAll();
				getPreferenceScreen().removePreference(preferenceCat);
			}
		}
		else{
			if(Init.settings != null && IMService.usernameOrEmail != null){
				boolean checked = Init.settings.getBoolean("agree_data_usage_" 
						+ IMService.usernameOrEmail, false);
				dataConnPref.setChecked(checked);
				if(checked){
					dataConnPref.setEnabled(false);
				}
			}
			dataConnPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean checked = Boolean.valueOf(newValue.toString());
					Log.d(TAG, "dataConn | onPreferenceChange..." + "post=" + checked);
					Init.editor.putBoolean("agree_data_usage_" 
							+ IMService.usernameOrEmail, checked);
					Init.editor.commit(); 
					dataConnPref.setChecked(checked);
					// Giving consent broadcasts the "Setup SIP Profile" action; the finally block
					// disables the checkbox even if the broadcast throws.
					if(checked){
						try {
							Intent it = new Intent("Setup SIP Profile");
							it.putExtra("", "");
							sendBroadcast(it);	
						} finally{
							dataConnPref.setEnabled(false);
						}
					}
					return false;
				}		
			});			
		}
		
		// In meditation mode the category keyed by preferenceCat7 is removed; otherwise the entry
		// opens the CallPrivacy activity, bringing an existing one to the front.
		final PreferenceScreen callPrivacyPrefScreen = (PreferenceScreen) getPreferenceScreen().findPreference("callPrivacy");
		if(IMService.isMeditation){
			PreferenceCategory preferenceCat = (PreferenceCategory) Preferences.
			this.findPreference(Preferences.this.getResources().getString(R.string.preferenceCat7));
			if(preferenceCat != null){
				preferenceCat.removeAll();
				getPreferenceScreen().removePreference(preferenceCat);
			}
		}
		else{
			callPrivacyPrefScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(Preferences.this, CallPrivacy.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
					return false;
				}
			});
		}
		
		// Wake-up screen follows the same pattern as meditation sound: the boolean
		// offMeditationWakeupScreen_, with row 1 meaning "Never" and row 0 "Always On".
		final ListPreference meditationWakeupScreenListPref = (ListPreference) getPreferenceScreen().findPreference("meditation_wakeup_screen");
		if(IMService.isMeditation){
			if(Init.imService != null && IMService.usernameOrEmail != null && 
					IMService.settings != null){
				boolean off = IMService.settings.getBoolean("offMeditationWakeupScreen_" + IMService.usernameOrEmail, false);
				int offPost = 0;
				if(off){
					offPost = 1;
				}	
				meditationWakeupScreenListPref.setValueIndex(offPost);
				String summary = "Always On";
				if(offPost == 1){
					summary = "Never";
				}
				meditationWakeupScreenListPref.setSummary(summary);	
			}
			meditationWakeupScreenListPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					int post = Integer.valueOf(newValue.toString());
					Log.d(TAG, "meditationWakeupScreenListPref | onPreferenceChange..." + "post=" + post);
					boolean off = false;	
					String summary = "Always On";
					if(post == 1){
						off = true;
						summary = "Never";
					}		
					meditationWakeupScreenListPref.setSummary(summary);
					meditationWakeupScreenListPref.setValueIndex(post);
					IMService.editor.putBoolean("offMeditationWakeupScreen_" + IMService.usernameOrEmail, off);
					IMService.editor.commit();
					return false;
				}		
			});			
		}
		
		// The delay saved under offMeditationDelaySound_ is the list value itself (5 to 300), not
		// the row; getMeditationDelaySoundIdx and getMeditationDelaySoundSummary turn it into row
		// and text, e.g. 120 → row 12, "2 Minutes". The default 0 is not in either table and shows
		// as row 0, "5 Seconds".
		final ListPreference meditationDelayListPref = (ListPreference) getPreferenceScreen().findPreference("meditation_delay_sound");
		if(IMService.isMeditation){
			if(Init.imService != null && IMService.usernameOrEmail != null && 
					IMService.settings != null){
				int offPost = IMService.settings.getInt("offMeditationDelaySound_" + IMService.usernameOrEmail, 0);
				meditationDelayListPref.setValueIndex(getMeditationDelaySoundIdx(offPost));
				meditationDelayListPref.setSummary(getMeditationDelaySoundSummary(offPost));
			}
			meditationDelayListPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					int post = Integer.valueOf(newValue.toString());
					Log.d(TAG, "meditationDelaySoundListPref | onPreferenceChange..." + "post=" + post);
					meditationDelayListPref.setSummary(getMeditationDelaySoundSummary(post));
					meditationDelayListPref.setValueIndex(getMeditationDelaySoundIdx(post));
					IMService.editor.putInt("offMeditationDelaySound_" + IMService.usernameOrEmail, post);
					IMService.editor.commit();
					return false;
				}					
			});
		}	
		
		// Dim delay is saved as the list value under offMeditationDimScreen_ and mapped to row and
		// text by the two helpers; the default 0 is row 0, "Off", and 45 is row 8, "45 Seconds".
		final ListPreference meditationDimScreenListPref = (ListPreference) getPreferenceScreen().findPreference("meditation_dim_screen");
		if(IMService.isMeditation){
			if(Init.imService != null && IMService.usernameOrEmail != null && 
					IMService.settings != null){
				int offPost = IMService.settings.getInt("offMeditationDimScreen_" + IMService.usernameOrEmail, 0);
				meditationDimScreenListPref.setValueIndex(getMeditationDimScreenIdx(offPost));
				meditationDimScreenListPref.setSummary(getMeditationDimScreenSummary(offPost));
			}
			meditationDimScreenListPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					int post = Integer.valueOf(newValue.toString());
					Log.d(TAG, "meditationDimScreenListPref | onPreferenceChange..." + "post=" + post);
					meditationDimScreenListPref.setSummary(getMeditationDimScreenSummary(post));
					meditationDimScreenListPref.setValueIndex(getMeditationDimScreenIdx(post));
					IMService.editor.putInt("offMeditationDimScreen_" + IMService.usernameOrEmail, post);
					IMService.editor.commit();
					return false;
				}					
			});
		}	
		
		// The sound type is saved as list row plus 6, which is also the sound id passed to
		// playMeditationSound; getMeditationTypeSound turns it back into a row, e.g. row 3 is
		// saved as 9 and read back as 3, shown as "Bell 4".
		final ListPreference meditationTypeSoundListPref = (ListPreference) getPreferenceScreen().findPreference("meditation_type_sound");
		if(IMService.isMeditation){
			if(Init.imService != null && IMService.usernameOrEmail != null && 
					IMService.settings != null){
				int offPost = getMeditationTypeSound();
				meditationTypeSoundListPref.setValueIndex(offPost);
				meditationTypeSoundListPref.setSummary(getMeditationTypeSoundSummary(offPost));
			}
			meditationTypeSoundListPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					// oldPost is the row saved before this change so a NO answer can revert to it.
					// The list is reopened at once through openPreference and the dialog chain
					// starts: if sound is on, playSoundConfirmation; if it is off, first a
					// question about switching it on. Returning false leaves the list on its old
					// row until confirmMeditationSound moves it.
					final int oldPost = getMeditationTypeSound();
					final int post = Integer.valueOf(newValue.toString());
					final int value = post + 6;
					Log.d(TAG, "meditationTypeSoundListPref | onPreferenceChange..." + "post=" + post);
					if(!reopenMeditationSoundDialog){
						// Set before the list is reopened so that a change event coming from the
						// reopened list is not taken as a new choice; the else branch below only
						// clears the flag.
						reopenMeditationSoundDialog = true;
						openPreference("meditation_type_sound");
						if(!IMService.settings.getBoolean("offMeditationSound_" + IMService.usernameOrEmail, false)){
							playSoundConfirmation(meditationTypeSoundListPref, value, post, oldPost);
						}
						else{
							AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this, R.style.Theme_Sherlock_Dialog);
							builder.setMessage(getString(R.string.turn_on_meditation_sound))
							.setCancelable(false)
							.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface d, int id) {
									// YES switches meditation sound on, both in the sound list and
									// in settings, before going on to the preview question.
									meditationSoundListPref.setSummary("Always On");
									meditationSoundListPref.setValueIndex(0);								
									IMService.editor.putBoolean("offMeditationSound_" + IMService.usernameOrEmail, false);						
									IMService.editor.commit();								
									playSoundConfirmation(meditationTypeSoundListPref, value, post, oldPost);
									d.dismiss();
								}
							})
							.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
								// NO skips the preview and goes straight to the save-or-revert
								// question, with play false so its message leaves out the hearing
								// text.
								public void onClick(DialogInterface d, int id) {
									confirmMeditationSound(meditationTypeSoundListPref, value,
											post, oldPost, false);							
									d.cancel();
								}
							});
							final AlertDialog alert = builder.create();		
							alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);	
							alert.show();	
							if(!MultiPurposeTab.tabletSize){
								TextView textView = (TextView) alert.findViewById(android.R.id.message);
								if(textView != null){ 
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
					}
					else{
						reopenMeditationSoundDialog = false;
					}			
					return false;
				}					
			});
		}	
		
		// Repeat count is saved as the list row itself (0 to 30) under offMeditationSoundRepeat_;
		// row 0 reads "No Repeat".
		final ListPreference meditationSoundRepeatListPref = (ListPreference) getPreferenceScreen().findPreference("meditation_sound_repeat");
		if(IMService.isMeditation){
			if(Init.imService != null && IMService.usernameOrEmail != null && 
					IMService.settings != null){
				int offPost = IMService.settings.getInt("offMeditationSoundRepeat_" + IMService.usernameOrEmail, 0);
				meditationSoundRepeatListPref.setValueIndex(offPost);
				meditationSoundRepeatListPref.setSummary(getMeditationSoundRepeatSummary(offPost));
			}
			meditationSoundRepeatListPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					int post = Integer.valueOf(newValue.toString());
					Log.d(TAG, "meditationSoundRepeatListPref | onPreferenceChange..." + "post=" + post);
					meditationSoundRepeatListPref.setSummary(getMeditationSoundRepeatSummary(post));
					meditationSoundRepeatListPref.setValueIndex(post);
					IMService.editor.putInt("offMeditationSoundRepeat_" + IMService.usernameOrEmail, post);
					IMService.editor.commit();
					return false;
				}					
			});
		}	
		
		// Timer length is saved in seconds under meditation_timer_duration_, default 1800, which
		// maps to row 29 and "30 Minutes"; row and text both come from the lookup tables further
		// down.
		final ListPreference meditationTimerDurationListPref = (ListPreference) getPreferenceScreen().findPreference("meditation_timer_duration");
		if(IMService.isMeditation){
			if(Init.imService != null && IMService.usernameOrEmail != null && 
					IMService.settings != null){
				int offPost = IMService.settings.getInt("meditation_timer_duration_" + IMService.usernameOrEmail, 1800);
				meditationTimerDurationListPref.setValueIndex(getMeditationTimerValueIdx(offPost));
				meditationTimerDurationListPref.setSummary(getMeditationTimerDurationSummary(offPost));
			}
			meditationTimerDurationListPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					int post = Integer.valueOf(newValue.toString());
					Log.d(TAG, "meditationTimerDurationListPref | onPreferenceChange..." + "post=" + post);
					meditationTimerDurationListPref.setSummary(getMeditationTimerDurationSummary(post));
					meditationTimerDurationListPref.setValueIndex(getMeditationTimerValueIdx(post));
					IMService.editor.putInt("meditation_timer_duration_" + IMService.usernameOrEmail, post);
					IMService.editor.commit();
					return false;
				}					
			});
		}		

		// In meditation mode the sharing entry opens the UploadPhotos activity.
		PreferenceScreen meditationSharingPrefScreen = (PreferenceScreen) getPreferenceScreen().findPreference("meditation_sharing");
		if(IMService.isMeditation){
			meditationSharingPrefScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(Preferences.this, UploadPhotos.class);
					startActivity(i);
					return false;
				}
			});
		}	

		// Opens a time picker dialog built anew on each tap. The checkbox, hour and minute are
		// each saved the moment they change; the reminder alarm is started only by the OK button,
		// while unchecking or changing either spinner stops it.
		final PreferenceScreen meditationReminderPrefScreen = (PreferenceScreen) getPreferenceScreen().findPreference("meditation_reminder");
		if(IMService.isMeditation){
			meditationReminderPrefScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					final Dialog dialog = new Dialog(Preferences.this);
					dialog.setCanceledOnTouchOutside(true);
					dialog.setContentView(R.layout.time_picker);
					dialog.setTitle("Time Picker");
					final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.checkBox1);
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton arg0,
								boolean checked) {
							// The summary uses the saved hour and minute positions formatted to
							// two digits, so 7 and 5 become "07:05". Checking resets
							// Init.meditationReminderScheduled to false; unchecking stops the
							// reminder alarm.
							int hour = IMService.settings.getInt(
									"meditationReminderHour_" + IMService.usernameOrEmail, 0);
							int min = IMService.settings.getInt(
									"meditationReminderMinute_" + IMService.usernameOrEmail, 0);
							if(checked){
								String hourStr = String.format("%02d", hour);
								String minStr = String.format("%02d", min);
								meditationReminderPrefScreen.setSummary(hourStr + ":" + minStr);	
								Init.meditationReminderScheduled = false;			
							}
							else{
								meditationReminderPrefScreen.setSummary("");
								Init.imService.stopAlarmMeditation();				
							}					
							IMService.editor.putBoolean("meditationReminder_" + 
									IMService.usernameOrEmail, checked);
							IMService.editor.commit();	
						}						
					});
					boolean on = IMService.settings.getBoolean(
							"meditationReminder_" + IMService.usernameOrEmail, false);				
					// The saved state is applied after the listener is attached, so
					// setChecked(true) fires the listener and rewrites the same values, while
					// setChecked(false) on an unchecked box fires nothing.
					checkBox.setChecked(on);
					final Spinner hourSpinner = (Spinner) dialog.findViewById(R.id.hour);
					ArrayAdapter<CharSequence> hourAdapter = ArrayAdapter.createFromResource(
							Init.instance, R.array.meditation_hour_array, R.layout.spinner_text_grey);
					hourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					hourSpinner.setAdapter(hourAdapter);
					int hour = IMService.settings.getInt(
							"meditationReminderHour_" + IMService.usernameOrEmail, 0);
					// The saved position is selected before the listener is attached; the same
					// position number also serves as the hour in the summaries built from
					// settings.
					hourSpinner.setSelection(hour, true);
					hourSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							// Saves the spinner position, not the item text; hourStr takes the
							// item text for the summary. Any change stops the pending reminder
							// until OK starts it again.
							hourStr = hourSpinner.getItemAtPosition(position).toString();	
							Init.imService.stopAlarmMeditation();
							IMService.editor.putInt("meditationReminderHour_" + IMService.usernameOrEmail, position);
							IMService.editor.commit();
							if(checkBox.isChecked()){
								meditationReminderPrefScreen.setSummary(hourStr + ":" + minStr);
							}
							else{
								meditationReminderPrefScreen.setSummary("");
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
							//
						}
					});
					final Spinner minSpinner = (Spinner) dialog.findViewById(R.id.min);
					ArrayAdapter<CharSequence> minAdapter = ArrayAdapter.createFromResource(
							Init.instance, R.array.meditation_min_array, R.layout.spinner_text_grey);
					minAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					minSpinner.setAdapter(minAdapter);
					int min = IMService.settings.getInt(
							"meditationReminderMinute_" + IMService.usernameOrEmail, 0);
					minSpinner.setSelection(min, true);
					minSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							minStr = minSpinner.getItemAtPosition(position).toString();			
							Init.imService.stopAlarmMeditation();
							IMService.editor.putInt("meditationReminderMinute_" + IMService.usernameOrEmail, position);
							IMService.editor.commit();
							if(checkBox.isChecked()){
								meditationReminderPrefScreen.setSummary(hourStr + ":" + minStr);
							}
							else{
								meditationReminderPrefScreen.setSummary("");
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
							//
						}
					});
					// Seeds hourStr and minStr from the saved positions so the summary is right
					// even before either spinner changes.
					if(checkBox.isChecked()){
						hourStr = String.format("%02d", hour);
						minStr = String.format("%02d", min);
						meditationReminderPrefScreen.setSummary(hourStr + ":" + minStr);
					}
					else{
						meditationReminderPrefScreen.setSummary("");
					}

					// OK starts the reminder alarm from the saved values and closes the dialog;
					// closing by touching outside does not start it.
					Button okBtn = (Button) dialog.findViewById(R.id.okBtn);
					okBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {												
							Init.imService.startAlarmMeditation();
							dialog.dismiss();
						}																			
					});
					// A failure while showing the dialog is swallowed, and the click still returns
					// false.
					try {
						dialog.show();
					} catch (Exception e) {
						//
					}
					return false;
				}
			});
			// Sets the reminder summary when the screen loads, independent of the dialog: "HH:MM"
			// when the reminder is on, empty otherwise.
			boolean on = IMService.settings.getBoolean(
					"meditationReminder_" + IMService.usernameOrEmail, false);
			int hourOfDay = IMService.settings.getInt(
					"meditationReminderHour_" + IMService.usernameOrEmail, 0);
			int minute = IMService.settings.getInt(
					"meditationReminderMinute_" + IMService.usernameOrEmail, 0);

			if(on){
				String hourStr = String.format("%02d", hourOfDay);
				String minStr = String.format("%02d", minute);
				meditationReminderPrefScreen.setSummary(hourStr + ":" + minStr);					
			}
			else{
				meditationReminderPrefScreen.setSummary("");
			}
		}

		// The email list keeps its value as the minute count in string form; its summary joins
		// checkEvery with the saved message-check rate text.
		if(Init.imService != null && IMService.usernameOrEmail != null && 
				IMService.settings != null){
			int post = IMService.settings.getInt("emailScheduled_" + IMService.usernameOrEmail, 1);
			emailListPref.setValue(String.valueOf(post));
			String summary = IMService.settings.getString("updateRate_summary_" + IMService.usernameOrEmail, "30 minutes");
			emailListPref.setSummary(checkEvery() + getString(R.string.email_schedule_desc_start) + " " + 
					summary + " " + getString(R.string.email_schedule_desc_end));	
		}
		// Saves the new minute count as an int, resets IMService.emailLastReadTime to now, and
		// rebuilds the summary only after commit, so that checkEvery reads the new count from
		// settings.
		emailListPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String value = newValue.toString();
				Log.d(TAG, "emailListPref | onPreferenceChange..." + "value=" + value);
				emailListPref.setValue(value);
				IMService.editor.putInt("emailScheduled_" + IMService.usernameOrEmail, Integer.valueOf(value));			
				IMService.emailLastReadTime = System.currentTimeMillis();
				IMService.editor.commit();					
				emailListPref.setSummary(checkEvery() + getString(R.string.email_schedule_desc_start) + " " + 
						IMService.settings.getString("updateRate_summary_" + 
								IMService.usernameOrEmail, "30 minutes") + " " + 
								getString(R.string.email_schedule_desc_end));
				return false;
			}		
		});		

		// In meditation mode only this checkbox is removed from the preferenceCat4 category.
		// Otherwise it is saved as a string under enableEmail_, default "true", and a false value
		// disables the email rate list.
		final CheckBoxPreference enableEmailPref = (CheckBoxPreference) getPreferenceScreen().findPreference("enableEmail");
		if(IMService.isMeditation){
			PreferenceCategory preferenceCat = (PreferenceCategory) Preferences.
			this.findPreference(Preferences.this.getResources().getString(R.string.preferenceCat4));
			if(preferenceCat != null){
				preferenceCat.removePreference(enableEmailPref);
			}
		}
		else{
			if(Init.imService != null && IMService.usernameOrEmail != null && 
					Init.settings != null){
				boolean checked = Boolean.valueOf(IMService.settings.getString("enableEmail_" + IMService.usernameOrEmail, "true"));
				enableEmailPref.setChecked(checked);
				if(!checked){
					emailListPref.setEnabled(false);
				}
			}
			enableEmailPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean checked = Boolean.valueOf(newValue.toString());
					Log.d(TAG, "enableEmailPref | onPreferenceChange..." + "post=" + checked);
					
					// Turning email on shows the tab at index 3 again and enables the rate list
					// immediately; turning it off asks first.
					if(checked){
						enableEmailPref.setChecked(checked);
						Init.tabHost.getTabWidget().getChildAt(3).setVisibility(View.VISIBLE);
						
						emailListPref.setEnabled(true);
						IMService.editor.putString("enableEmail_" + IMService.usernameOrEmail, String.valueOf(checked));
						IMService.editor.commit();
					}
					else{				
						AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this, R.style.Theme_Sherlock_Dialog);
						builder.setMessage(getString(R.string.confirm_turn_off_settings) + getString(R.string.no_able_to_read_email))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int id) {						
								enableEmailPref.setChecked(false);
								IMService.emailLastReadTime = System.currentTimeMillis();
								// YES hides the tab at index 3, disables the rate list and sets
								// the email count to zero one second later through
								// MultiPurposeTab.setEmailCount.
								Init.tabHost.getTabWidget().getChildAt(3).setVisibility(View.GONE);							
								emailListPref.setEnabled(false);
								Init.handler.postDelayed(new Runnable() {
									public void run() {
										MultiPurposeTab.setEmailCount(0);											
									}									
								}, 1000);
								// Selecting a neighbouring tab and then the current one again
								// makes the current tab (0, 1 or 2) get selected afresh; any other
								// current tab is left as it is.
								if(Init.tabHost.getCurrentTab() == 0){
									Init.tabHost.getTabWidget().setCurrentTab(1);
									Init.tabHost.getTabWidget().setCurrentTab(0);
								}
								else if(Init.tabHost.getCurrentTab() == 1){																		
									Init.tabHost.getTabWidget().setCurrentTab(0);
									Init.tabHost.getTabWidget().setCurrentTab(1);											
								}
								else if(Init.tabHost.getCurrentTab() == 2){																		
									Init.tabHost.getTabWidget().setCurrentTab(1);
									Init.tabHost.getTabWidget().setCurrentTab(2);										
								}
								IMService.editor.putString("enableEmail_" + IMService.usernameOrEmail, String.valueOf(false));
								IMService.editor.commit();
								MultiPurposeTab.setBubbleCountPost();															
								d.dismiss();
							}
						})
						.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int id) {
								d.cancel();
							}
						});
						final AlertDialog alert = builder.create();		
						alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);	
						alert.show();	
						if(!MultiPurposeTab.tabletSize){
							TextView textView = (TextView) alert.findViewById(android.R.id.message);
							if(textView != null){ 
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
					return false;
				}		
			});
		}

		// The saved boolean is the inverse of the checkbox: the box shows !spotlightDefault_, and
		// checking it saves false. With nothing saved, the default true leaves the box unchecked.
		// In meditation mode the box is removed from the preferenceCat3 category.
		final CheckBoxPreference spotlightPref = (CheckBoxPreference) getPreferenceScreen().findPreference("spotlightDefault");
		if(IMService.isMeditation){
			PreferenceCategory preferenceCat = (PreferenceCategory) Preferences.
			this.findPreference(Preferences.this.getResources().getString(R.string.preferenceCat3));
			if(preferenceCat != null){
				preferenceCat.removePreference(spotlightPref);
			}
		}
		else{
			if(Init.imService != null && IMService.usernameOrEmail != null && 
					Init.settings != null){
				boolean on = true;
				spotlightPref.setChecked(!IMService.settings.getBoolean("spotlightDefault_" + 
						IMService.usernameOrEmail, on));
			}			
			spotlightPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean post = Boolean.valueOf(newValue.toString());
					Log.d(TAG, "spotlightDefault | onPreferenceChange..." + "post=" + post);					
					spotlightPref.setChecked(post);
					IMService.editor.putBoolean("spotlightDefault_" + IMService.usernameOrEmail, !post);						
					IMService.editor.commit();	
					// After a change the cached spotlight data is reset and the shared spotlight
					// adapter, if one exists, is given a null list.
					SpotlightController.resetSpotlightInfo();	
					if(SpotlightInfo.GADAPTER != null){
						SpotlightInfo.GADAPTER.setSpotlightList(null);
					}	
					
					return false;
				}		
			});			
		}

		// SSL defaults to on. Turning it off asks first, and NO writes true back, so the saved
		// value matches the checkbox after either answer.
		final CheckBoxPreference sslEncryptionPref = (CheckBoxPreference) getPreferenceScreen().findPreference("sslEncryption");
		if(Init.imService != null && IMService.usernameOrEmail != null && 
				Init.settings != null){				
			boolean checked = IMService.settings.getBoolean("sslEncryption_" + 
					IMService.usernameOrEmail, true);
			sslEncryptionPref.setChecked(checked);
		}			
		sslEncryptionPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean checked = Boolean.valueOf(newValue.toString());
				Log.d(TAG, "sslEncryption | onPreferenceChange..." + "post=" + checked);
				if(checked){
					sslEncryptionPref.setChecked(checked);
					IMService.editor.putBoolean("sslEncryption_" + IMService.usernameOrEmail, true);						
					IMService.editor.commit();
				}
				else{
					AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this, R.style.Theme_Sherlock_Dialog);
					builder.setMessage(getString(R.string.confirm_turn_off_settings))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int id) {
							sslEncryptionPref.setChecked(false);
							IMService.editor.putBoolean("sslEncryption_" + IMService.usernameOrEmail, false);						
							IMService.editor.commit();
							d.dismiss();
						}
					})
					.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int id) {
							sslEncryptionPref.setChecked(true);
							IMService.editor.putBoolean("sslEncryption_" + IMService.usernameOrEmail, true);						
							IMService.editor.commit();
							d.cancel();
						}
					});
					final AlertDialog alert = builder.create();		
					alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);	
					alert.show();	
					if(!MultiPurposeTab.tabletSize){
						TextView textView = (TextView) alert.findViewById(android.R.id.message);
						if(textView != null){ 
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
				return false;
			}		
		});

		// In meditation mode this entry and then its whole preferenceCat3 category are removed.
		// Otherwise a click opens a full dialog with its own title bar, reusing the activity's
		// title layout with the menu controls hidden and the home button closing the dialog.
		spotlightPrefScreen = (PreferenceScreen) getPreferenceScreen().findPreference("enableSpotlight");
		if(IMService.isMeditation){
			PreferenceCategory preferenceCat = (PreferenceCategory) Preferences.
			this.findPreference(Preferences.this.getResources().getString(R.string.preferenceCat3));
			if(preferenceCat != null){
				preferenceCat.removePreference(spotlightPrefScreen);
				getPreferenceScreen().removePreference(preferenceCat);
			}
		}
		else{
			spotlightPrefScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					final Dialog dialog = new Dialog(Preferences.this, R.style.customTheme);
					dialog.setCanceledOnTouchOutside(true);
					dialog.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
					dialog.setContentView(R.layout.member_spotlight);
					dialog.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

					Button homeBtn = (Button) dialog.findViewById(R.id.home);
					TextView titleTxt = (TextView) dialog.findViewById(R.id.title);
					titleTxt.setText(getString(R.string.member_spotlight));
					homeBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

					TextView menuTxt = (TextView) dialog.findViewById(R.id.menuTxt);
					menuTxt.setVisibility(View.GONE);
					Button menu = (Button) dialog.findViewById(R.id.menu);
					menu.setVisibility(View.GONE);

					TextView txtView = (TextView) dialog.findViewById(R.id.instruction);
					String url = "www.chatapp.example";				
					String txt = getString(R.string.member_spotlight_instruction);				
					SpannableString content = new SpannableString(txt);
					int firstIdx = txt.indexOf(url);
					int lastIdx = firstIdx + url.length();
					content.setSpan(new UnderlineSpan(), firstIdx, lastIdx, 0);
					content.setSpan(new StyleSpan(Typeface.create("sans-serif-light", Typeface.NORMAL).getStyle()), firstIdx, lastIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					content.setSpan(new ForegroundColorSpan(Color.parseColor("#096EB1")), firstIdx, lastIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					content.setSpan(new ClickableSpan() {
						@Override
						public void onClick(View widget) {
							String url = getString(R.string.web_url);
							if(IMService.isMeditation){
								url = getString(R.string.meditation_web_url);
							}
							Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://" + url));
							startActivity(browserIntent);								
						}
					}, firstIdx, lastIdx, 0);

					txtView.setText(content);
					txtView.setMovementMethod(LinkMovementMethod.getInstance());

					LinearLayout socialButton = (LinearLayout) dialog.findViewById(R.id.socialbutton);	
					// Build.VERSION.SDK is a string and is parsed here; sharing is offered from
					// API 10 upward outside meditation mode, and otherwise the social button is
					// hidden. Errors thrown while sharing are swallowed.
					if(Integer.valueOf(android.os.Build.VERSION.SDK) >= 10){
						if(!IMService.isMeditation){
							adapter = new SocialAuthAdapter(new ResponseListener(), true);
							if(adapter != null){
								socialButton.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {															
										try {
											SocialAuthShareUtil.shareAll(adapter, Init.instance.getString(R.string.checkout_url), Preferences.this, false);
										} catch (Exception e) {
											// Ignore
										}
									}									
								});
							}	
						}
						else{
							socialButton.setVisibility(View.GONE);
						}
					}
					else{
						socialButton.setVisibility(View.GONE);
					}

					try {
						dialog.show();
					} catch (Exception e) {
						//
					}
					return false;
				}
			});		
		}
		
		// Built once per showPreferences run and reused by every click on changePassword; its
		// three fields are the ones stored in the instance fields.
		final Dialog dialog = new Dialog(this);
		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setContentView(R.layout.change_password);
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_menu_privacy);
		dialog.setTitle(R.string.change_password);
		dialog.setCancelable(true);
		oldPasswordEditText = (EditText) dialog.findViewById(R.id.old_password);
		newPasswordEditText = (EditText) dialog.findViewById(R.id.new_password);
		verifyPasswordEditText = (EditText) dialog.findViewById(R.id.verify_password);

		final Button okBtn = (Button) dialog.findViewById(R.id.change_password_ok_button);
		// Final reference to use inside the anonymous listeners below
		final Dialog d = dialog;
		PreferenceScreen changePasswordPrefScreen = (PreferenceScreen) getPreferenceScreen().findPreference("changePassword");
		changePasswordPrefScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Each open clears the three fields and replaces the OK listener, so no input is
				// carried over from an earlier attempt.
				oldPasswordEditText.setText("");
				newPasswordEditText.setText("");
				verifyPasswordEditText.setText("");

				okBtn.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(android.view.View view) {
						// OK first shows a progress dialog on the UI thread, then builds the
						// result toast from MultiPurposeTab.toastId, and checks the input 200 ms
						// later.
						Init.handler.post(new Runnable() {	
							public void run() {
								runOnUiThread(new Runnable() {
									public void run() {
										changePasswordDialog = new ProgressDialog(Preferences.this, R.style.AppTheme);
										changePasswordDialog.setMessage(getString(R.string.loading));
										if(changePasswordDialog != null && !changePasswordDialog.isShowing()){
											Init.handler.post(new Runnable() {	
												public void run() {
													runOnUiThread(new Runnable() {
														public void run() {
															try {
																changePasswordDialog.onStart();
																changePasswordDialog.show();
															} catch (Exception e) {
																//
															}
														}
													});										
												}			
											});
										}
									}
								});			
								LayoutInflater inflater = getLayoutInflater();
								View layout = inflater.inflate(MultiPurposeTab.toastId,
										(ViewGroup) findViewById(R.id.toast_layout_root));
								ImageView image = (ImageView) layout.findViewById(R.id.image);
								image.setImageResource(R.drawable.info);
								toastTxt = (TextView) layout.findViewById(R.id.text);		
								toast = new Toast(Init.instance);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.setView(layout);
								toast.setDuration(Toast.LENGTH_SHORT);

								Init.handler.postDelayed(new Runnable() {  
									public void run() {										 
										// Checks in this order: a non-empty new password shorter
										// than 5 characters fails at once; then all three fields
										// must be filled; then new and verify must match; then
										// IMService.updateUserPassword decides, where 1 is success
										// and closes the dialog, 2 means the old password was
										// wrong, and anything else is a failure. For example,
										// "abc" as the new password shows the minimum-length
										// message without calling the service.
										boolean lenError = false;
										String oldPassword = "";
										String newPassword = "";
										String verifyPassword = "";

										if(oldPasswordEditText.length() > 0 && oldPasswordEditText.length() > 0){
											oldPassword = oldPasswordEditText.getText().toString();
										}
										if(newPasswordEditText.length() > 0 && newPasswordEditText.length() > 0){
											if(newPasswordEditText.length() < 5){
												lenError = true;
											}
											newPassword = newPasswordEditText.getText().toString();
										}
										if(verifyPasswordEditText.length() > 0 && verifyPasswordEditText.length() > 0){
											verifyPassword = verifyPasswordEditText.getText().toString();
										}

										boolean dismiss = false;
										if(lenError){
											toastTxt.setText(getString(R.string.forget_password_min_length));
											toast.show();
										}
										else if(!oldPassword.equals("") && 
												!newPassword.equals("") && !verifyPassword.equals("")){
											if(newPassword.equals(verifyPassword)){
												// The change is sent for IMService.username, not
												// IMService.usernameOrEmail.
												int result = Init.imService.updateUserPassword(IMService.username, oldPassword, newPassword);
												if(result == 1){
													dismiss = true;
													toastTxt.setText(getString(R.string.password_changed));
												}
												else if(result == 2){
													toastTxt.setText(getString(R.string.incorrect_old_password));
												}
												else{
													toastTxt.setText(getString(R.string.password_change_failed));
												}
												toast.show();
											}
											else{
												toastTxt.setText(getString(R.string.incorrect_confirm_password));
												toast.show();									
											}
										}
										else{
											toastTxt.setText(getString(R.string.change_password_fill_all_fields));
											toast.show();
										}					 

										if(dismiss){
											try {
												d.dismiss();
											} catch (IllegalArgumentException e) {
												//
											}
										}
										// The progress dialog is dismissed on every path, from a
										// separate thread, after the message has been shown.
										Thread thread = new Thread(){public void run(){	
											changePasswordDialog.dismiss();
										}};	
										thread.start();
									}
								}, 200);

							}
						});
					}
				});

				// Cancel closes the dialog without changes; an IllegalArgumentException from
				// dismiss is ignored.
				Button cancelBtn = (Button) d.findViewById(R.id.change_password_cancel_button);
				cancelBtn.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(android.view.View view) {							
						try {
							d.dismiss();
						} catch (IllegalArgumentException e) {
							//
						}
					}
				});
				// The dialog is shown through Init.handler and then runOnUiThread, after its
				// listeners are in place.
				Init.handler.post(new Runnable() {	
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								d.show();
							}
						});										
					}			
				});	
				return false;
			}
		});

		// Saved as an int under hideOfflineContacts_, default 0; row 0 shows the show-all text and
		// row 1 the hide text. A change also sets Init.hideOfflineContacts and fetches the friend
		// list again.
		final ListPreference filterContactsListPref = (ListPreference) getPreferenceScreen().findPreference("filterContacts");
		if(Init.imService != null && IMService.usernameOrEmail != null && 
				IMService.settings != null){
			int post = IMService.settings.getInt("hideOfflineContacts_" + 
					IMService.usernameOrEmail, 0);
			if(post > -1){
				filterContactsListPref.setValueIndex(post);
			}
			String summary = getString(R.string.filter_contacts_show_all_contacts_text);
			if(post == 1){
				summary = getString(R.string.filter_contacts_hide_blocked_contact_text);
			}
			filterContactsListPref.setSummary(summary);
		}
		filterContactsListPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int post = Integer.valueOf(newValue.toString());
				Log.d(TAG, "filterContactsListPref | onPreferenceChange..." + "post=" + post);
				Init.hideOfflineContacts = post;

				String summary = getString(R.string.filter_contacts_show_all_contacts_text);
				if(post == 1){
					summary = getString(R.string.filter_contacts_hide_blocked_contact_text);
				}
				filterContactsListPref.setSummary(summary);
				filterContactsListPref.setValueIndex(post);
				IMService.editor.putInt("hideOfflineContacts_" + IMService.usernameOrEmail, post);	
				IMService.editor.commit();
				// The fetch runs on a worker thread reached through Init.handler; when the server
				// returns text it is broadcast as "Take Friend List", limited to this package by
				// setPackage, and a null reply sends nothing.
				new Thread() {
					public void run() {		
						if(Init.imService != null){
							Init.handler.post(new Runnable() {
								public void run() {
									new Thread() {
										public void run() {
											Intent i = new Intent("Take Friend List");
											i.setPackage(getPackageName());
											String tmp = IMService.httpPostSE.exe(new IMService.HttpPostSerialExecutor.Params(
													false, Init.no, IMService.username, IMService.password, null, null, null, null, 
													null, null, null, null, false, "getFriendList", false, false, false));
											if (tmp != null) {
												i.putExtra("friendList", tmp);
												sendBroadcast(i);
												Log.d(TAG, "Preferences | Take Friend List, sendBroadcast...");
											}
										}
									}.start();
								}		
							});
						}
					}
				}.start();										
				return false;
			}		
		});			
		// With PayPal enabled, users who already have no ads (Init.noAds or Init.tempNoAds) see
		// the entry titled as donations and get the amount dialog; everyone else goes straight to
		// the ads-free checkout at the item price.
		if(IMService.ENABLE_PAYPAL){
			adsFreePrefScreen = (PreferenceScreen) getPreferenceScreen().findPreference("removeAds");
			if(Init.noAds || Init.tempNoAds){
				adsFreePrefScreen.setTitle(getString(R.string.donations));
				adsFreePrefScreen.setSummary(getString(R.string.donate_support_our_developer));
				((BaseAdapter) adsFreePrefScreen.getRootAdapter()).notifyDataSetChanged();
			}
			else{
				adsFreePrefScreen.setSummary("");
			}			
			adsFreePrefScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(Init.noAds || Init.tempNoAds){
								enterAmount();
							}
							else{
								launchSimplePayment();
							}	
						}
					});
					return false;
				}
			});
		}
		else{
			// Without PayPal the donations entry, when the XML has it, opens BuyCallCredit with
			// IS_BUYCALLCREDIT set to "false"; errors starting it are swallowed.
			adsFreePrefScreen = (PreferenceScreen) getPreferenceScreen().findPreference("donations");
			if(adsFreePrefScreen != null){
				adsFreePrefScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									Intent i = new Intent(Preferences.this, BuyCallCredit.class);
									i.putExtra(BuyCallCredit.IS_BUYCALLCREDIT, "false");
									i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									startActivity(i);	
								} catch (Exception e) {
									//
								}	
							}
						});
						return false;
					}
				});
			}
		}
		// Outside meditation mode, opens the store listing first and falls back to a web page when
		// the store intent throws or the API level is below 8; when IMService.isAmazon is set only
		// the alternate web page is opened. Every failure is swallowed. In meditation mode the
		// entry is removed from the preferenceCat category.
		proVerPrefScreen = (PreferenceScreen) getPreferenceScreen().findPreference("buyAdsfree");
		if(IMService.isMeditation){
			PreferenceCategory preferenceCat = (PreferenceCategory) Preferences.
			this.findPreference(Preferences.this.getResources().getString(R.string.preferenceCat));
			if(preferenceCat != null){
				preferenceCat.removePreference(proVerPrefScreen);
			}
		}
		else{
			proVerPrefScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@SuppressLint("NewApi")
				public boolean onPreferenceClick(Preference preference) {
					Preferences.this.runOnUiThread(new Runnable() {
						public void run() {
							try {
								if(IMService.isAmazon){
									Intent i = new Intent(Intent.ACTION_VIEW, 
											Uri.parse("http://" + getString(R.string.amazon_payapp_url)));
									startActivity(i);
									return;
								}
								int sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK).intValue();
								boolean error = false;
								if(sdkVersion >= 8){
									try {
										Intent i = new Intent(Intent.ACTION_VIEW, 
												Uri.parse("market://details?id=com.example.noads"));
										startActivity(i);
									} catch (Exception e) {
										error = true;
									}
								}
								else {
									error = true;
								}
								if(error){
									try {
										Intent i = new Intent(Intent.ACTION_VIEW, 
												Uri.parse("http://" + getString(R.string.droidmsgnoads_url)));
										startActivity(i);
									} catch (Exception e) {
										// Ignore
									}	
								}
							} catch (Exception e) {
								// Ignore
							}	
						}
					});
					return false;
				}
			});
		}	

		// Tips opens IMService.TIPS_URL in a browser; in meditation mode the entry is removed from
		// the preferenceCat2 category.
		tipsPrefScreen = (PreferenceScreen) getPreferenceScreen().findPreference("tips");
		if(IMService.isMeditation){
			PreferenceCategory preferenceCat = (PreferenceCategory) Preferences.
			this.findPreference(Preferences.this.getResources().getString(R.string.preferenceCat2));
			if(preferenceCat != null){
				preferenceCat.removePreference(tipsPrefScreen);
			}
		}
		else{
			tipsPrefScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Preferences.this.runOnUiThread(new Runnable() {
						public void run() {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(IMService.TIPS_URL));
							startActivity(browserIntent);			
						}
					});		
					return false;
				}
			});
		}	

		// The listing opened depends on IMService.isMeditation, with the same store-then-web
		// fallback as the ads-free entry; IMService.isAmazon opens its own web page instead.
		aboutUsPrefScreen = (PreferenceScreen) getPreferenceScreen().findPreference("aboutUs");
		aboutUsPrefScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@SuppressLint("NewApi")
			public boolean onPreferenceClick(Preference preference) {
				if(IMService.isAmazon){
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, 
								Uri.parse("http://" + getString(R.string.amazon_free_url)));
						startActivity(i);
					} catch (Exception e) {
						// Ignore
					}
				}
				else{
					Preferences.this.runOnUiThread(new Runnable() {
						public void run() {
							try {
								int sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK).intValue();
								boolean error = false;
								if(sdkVersion >= 8){
									try {
										if(!IMService.isMeditation){
											Intent i = new Intent(Intent.ACTION_VIEW, 
													Uri.parse("market://details?id=com.example.chat"));
											startActivity(i);
										}
										else{
											Intent i = new Intent(Intent.ACTION_VIEW, 
													Uri.parse("market://details?id=com.example.meditate"));
											startActivity(i);	
										}
									} catch (Exception e) {
										error = true;
									}
								}
								else {
									error = true;
								}
								if(error){
									try {
										Intent i = new Intent(Intent.ACTION_VIEW, 
												Uri.parse("http://" + getString(R.string.review_url)));
										startActivity(i);
									} catch (Exception e) {
										// Ignore
									}
								}
							} catch (Exception e) {
								// Ignore
							}	
						}
					});
				}
				return false;
			}
		});
		// A disabled list entry used only to show the version name and code read from the package
		// manager; NameNotFoundException leaves the summary as it was.
		ListPreference versionListPref = (ListPreference) getPreferenceScreen().findPreference("version");
		versionListPref.setEnabled(false);
		try {
			versionListPref.setSummary("Version Name: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName +
					"\nVersion Code: " + 
					getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
		} catch (NameNotFoundException e) {
			//
		}
		// Opens the NeedABreak activity, bringing an existing one to the front.
		needabreakPrefScreen = (PreferenceScreen) getPreferenceScreen().findPreference("needabreak");
		needabreakPrefScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@SuppressLint("NewApi")
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(Preferences.this, NeedABreak.class);
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
				return false;
			}
		});
	}
	
	/**
	 * First question of the sound-type chain: YES plays sound id value and then asks to confirm
	 * with play true, NO asks to confirm without playing. value is the new row plus 6, while post
	 * and oldPost are the new and previous rows, passed along so the next dialog can save or
	 * revert.
	 */
	private void playSoundConfirmation(final ListPreference meditationTypeSoundListPref, 
			final int value, final int post, final int oldPost) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this, R.style.Theme_Sherlock_Dialog);
		builder.setMessage(getString(R.string.play_meditation_sound))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface d, int id) {
				playMeditationSound(value);			
				confirmMeditationSound(meditationTypeSoundListPref, value, 
						post, oldPost, true);
			}
		})
		.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int id) {
				confirmMeditationSound(meditationTypeSoundListPref, value, 
						post, oldPost, false);							
				d.cancel();
			}
		});
		final AlertDialog alert = builder.create();		
		alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);	
		alert.show();	
		if(!MultiPurposeTab.tabletSize){
			TextView textView = (TextView) alert.findViewById(android.R.id.message);
			if(textView != null){ 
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
	 * Turns the saved sound id back into a list row: 6 → 0, values above 6 lose 6 (e.g. 17 → 11),
	 * and values below 6, including the default 0, come back unchanged.
	 */
	private int getMeditationTypeSound(){
		int offPost = IMService.settings.getInt("offMeditationTypeSound_" + IMService.usernameOrEmail, 0);
		if(offPost == 6){
			offPost = 0;
		}
		else if(offPost > 6){
			offPost = offPost - 6;
		}
		return offPost;
	}
	
	/**
	 * Sends a "stopSound" request to Init.soundHelperSE on a new thread posted through
	 * Init.handler, holding a partial wake lock only while Init.screenOff is true; the lock is
	 * released in finally even if the request throws.
	 */
	private void stopMeditationSound(){
		Init.handler.post(new Runnable() { 
			public void run() {
				Thread thread = new Thread() {
					@SuppressWarnings("deprecation")
					@Override
					public void run() {
						PowerManager.WakeLock wl = null;
						try {
							if(Init.screenOff){
								PowerManager pm = (PowerManager) Init.instance.getSystemService(Context.POWER_SERVICE);
								wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
								wl.acquire();
							}		
							Init.soundHelperSE.exe(new Init.SoundHelperSerialExecutor.Params(
									-1, "stopSound", false, false)); 
						} catch (Exception e) {
							//
						}
						finally{
							if(wl != null){
								wl.release();
								wl = null;
							}
						}
					}
				};
				thread.start(); 
			}	
		});		
	}
	
	/**
	 * Same thread and wake-lock handling as stopMeditationSound, but a stop request goes out
	 * before soundType is played, so a new preview replaces one that is still playing.
	 */
	private void playMeditationSound(final int soundType){
		Init.handler.post(new Runnable() { 
			public void run() {
				Thread thread = new Thread() {
					@SuppressWarnings("deprecation")
					@Override
					public void run() {
						PowerManager.WakeLock wl = null;
						try {
							if(Init.screenOff){
								PowerManager pm = (PowerManager) Init.instance.getSystemService(Context.POWER_SERVICE);
								wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
								wl.acquire();
							}		
							Init.soundHelperSE.exe(new Init.SoundHelperSerialExecutor.Params(
									-1, "stopSound", false, false)); 
							Init.soundHelperSE.exe(new Init.SoundHelperSerialExecutor.Params(
									soundType, "playSound", false, true));	
						} catch (Exception e) {
							//
						}	
						finally{
							if(wl != null){
								wl.release();
								wl = null;
							}
						}
					}
				};
				thread.start(); 
			}	
		});		
	}
	
	/**
	 * Last step of the chain. YES stops the preview, saves soundType under offMeditationTypeSound_
	 * and moves the list to post; its finally block closes the list dialog and this one and clears
	 * reopenMeditationSoundDialog even if saving throws. NO restores oldPost, closes the list
	 * dialog and then reopens it with openPreference so another sound can be picked.
	 */
	private void confirmMeditationSound(final ListPreference meditationTypeSoundListPref, final int soundType, 
			final int post, final int oldPost, final boolean play){
		AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this, R.style.Theme_Sherlock_Dialog);
		String msg = getString(R.string.confirm_meditation_sound);
		// After a preview the message is prefixed with the hearing text so the question refers to
		// the sound just played.
		if(play){
			msg = getString(R.string.hearing_meditation_sound) + " " + msg;
		}
		builder.setMessage(msg)
		.setCancelable(false)
		.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface d, int id) {
				try {
					stopMeditationSound();
					meditationTypeSoundListPref.setSummary(getMeditationTypeSoundSummary(post));
					meditationTypeSoundListPref.setValueIndex(post);								
					IMService.editor.putInt("offMeditationTypeSound_" + IMService.usernameOrEmail, soundType);						
					IMService.editor.commit();
				} finally{
					if (meditationTypeSoundListPref.getDialog() != null){
						meditationTypeSoundListPref.getDialog().dismiss();
					}
					d.dismiss();
					stopMeditationSound();
					reopenMeditationSoundDialog = false;
				}
			}
		})
		.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int id) {
				try {
					stopMeditationSound();
					d.cancel();
					meditationTypeSoundListPref.setSummary(getMeditationTypeSoundSummary(oldPost));
					meditationTypeSoundListPref.setValueIndex(oldPost);
					if (meditationTypeSoundListPref.getDialog() != null){
						meditationTypeSoundListPref.getDialog().dismiss();
					}
				} finally{
					reopenMeditationSoundDialog = false;
					stopMeditationSound();
					openPreference("meditation_type_sound");	
				}
			}
		});
		final AlertDialog alert = builder.create();		
		alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);	
		alert.show();	
		if(!MultiPurposeTab.tabletSize){
			TextView textView = (TextView) alert.findViewById(android.R.id.message);
			if(textView != null){ 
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
	 * Depth-first search from screen, or from the root screen when it is null, for the
	 * PreferenceScreen whose own list holds key; nested screens are searched only when an item's
	 * class is exactly PreferenceScreen. Returns null when no screen lists the key.
	 */
	private PreferenceScreen findPreferenceScreenForPreference(String key, PreferenceScreen screen) {
		if (screen == null) screen = this.getPreferenceScreen();
		Adapter ada = screen.getRootAdapter();
		for (int i=0; i<ada.getCount(); i++) {
			String prefKey = ((Preference) ada.getItem(i)).getKey();
			if (prefKey != null && prefKey.equals(key)) {
				return screen;
			}
			if (ada.getItem(i).getClass().equals(PreferenceScreen.class)) {
				PreferenceScreen result = findPreferenceScreenForPreference(key, (PreferenceScreen) ada.getItem(i));
				if (result != null) {
					return result;
				}
			}
		}              
		return null;
	}

	/**
	 * Simulates a tap on the entry inside the screen that holds it, opening its dialog; the list
	 * position passed is the entry's order plus 4, with null views. Nothing happens when no screen
	 * holds the key.
	 */
	private void openPreference(String key) {
		PreferenceScreen screen = findPreferenceScreenForPreference(key, null);
		if (screen != null) {     
			screen.onItemClick(null, null, findPreference(key).getOrder() + 4, 0);
		}
	}

	/**
	 * Pins the current orientation, sets Init.showResultDialog and starts the PayPal checkout for
	 * payment(), with a ResultDelegate tagged "Preferences" to receive the outcome.
	 */
	private void launchSimplePayment(){
		lockScreenRotation();
		Init.showResultDialog = true;
		PayPalPayment payment = payment();
		Intent checkoutIntent = PayPal.getInstance().checkout(payment, this, new ResultDelegate("Preferences"));
		startActivity(checkoutIntent);
	}

	/**
	 * Shows the donation dialog. The currency spinner starts on row 22 of currency_array and
	 * donationCurrency is set to that row's text at once, so it holds a value even if the spinner
	 * is never touched.
	 */
	private void enterAmount(){
		paymentAmountDG = new Dialog(this);
		paymentAmountDG.setCanceledOnTouchOutside(true);
		paymentAmountDG.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		paymentAmountDG.setContentView(R.layout.donations);
		paymentAmountDG.setTitle(getString(R.string.donations));
		paymentAmountDG.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.star);
		paymentAmountDG.setCancelable(true);				
		final Button okBtn = (Button) paymentAmountDG.findViewById(R.id.donation_ok_button);

		final Spinner currencySpinner = (Spinner) paymentAmountDG.findViewById(R.id.currency);
		ArrayAdapter<CharSequence> currencyAdapter = ArrayAdapter.createFromResource(
				Init.instance, R.array.currency_array, R.layout.spinner_text_grey);
		currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		currencySpinner.setAdapter(currencyAdapter);
		currencySpinner.setSelection(22, true);
		donationCurrency = currencySpinner.getSelectedItem().toString();
		currencySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				donationCurrency = currencySpinner.getItemAtPosition(position).toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		final EditText amountText = (EditText) paymentAmountDG.findViewById(R.id.amount);
		// Final reference to use inside the anonymous listeners below
		final Dialog d = paymentAmountDG;
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					public void run() {
						// An empty amount does nothing. Otherwise the button is disabled against a
						// second submit, the dialog closes, a loading toast appears, the keyboard
						// is hidden and the checkout starts with the typed text as donationAmount.
						if(amountText.getText().toString().length() > 0){
							okBtn.setEnabled(false);
							try {
								d.dismiss();
							} finally {
								Toast toast = Toast.makeText(Init.instance, getString(R.string.loading), 
										Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
								KeyboardUtil.hideKeyboard(amountText.getWindowToken(), Init.instance);
								donationAmount = amountText.getText().toString();
								launchSimplePayment();
							}
						}					
					}
				});
			}				
		});				
		// Cancel hides the keyboard and resets donationAmount to an empty string before closing.
		Button cancelBtn = (Button) paymentAmountDG.findViewById(R.id.donation_cancel_button);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				KeyboardUtil.hideKeyboard(amountText.getWindowToken(), Init.instance);
				donationAmount = "";
				d.cancel();
			}				
		});
		paymentAmountDG.show();
	}

	/**
	 * Builds the PayPal payment in one of two modes. Purchase mode applies when neither Init.noAds
	 * nor Init.tempNoAds is set and both Init.itemPrice and Init.itemTypeid are non-empty: USD,
	 * payment type 0, an item named "Ads-free Version" with id itemTypeid at itemPrice. Otherwise
	 * it is a donation in the chosen currency (USD if none) with payment type 3 and
	 * donationAmount. Amounts go through new BigDecimal, which throws NumberFormatException for
	 * text such as "5,00".
	 */
	private PayPalPayment payment() {
		PayPalPayment payment = new PayPalPayment();
		payment.setRecipient(IMService.PAYPAL_RECEIPIENT);
		if(!Init.noAds && !Init.tempNoAds && Init.itemPrice != null && Init.itemTypeid != null 
				&& (Init.itemPrice == null || !Init.itemPrice.equals("")) 
				&& (Init.itemTypeid == null || !Init.itemTypeid.equals(""))){
			payment.setCurrencyType("USD");
			payment.setPaymentType(0);
			payment.setSubtotal(new BigDecimal(Init.itemPrice));	
		}
		else{
			if(donationCurrency != null && !donationCurrency.equals("")){
				payment.setCurrencyType(donationCurrency);
			}
			else{
				payment.setCurrencyType("USD");
			}
			payment.setPaymentType(3);
			payment.setSubtotal(new BigDecimal(donationAmount));
		}
		// One invoice line with quantity 1, so unit and total price are the same; a donationAmount
		// of "5" gives total 5 and unit 5.
		PayPalInvoiceData invoice = new PayPalInvoiceData();
		PayPalInvoiceItem item1 = new PayPalInvoiceItem();
		if(!Init.noAds && !Init.tempNoAds && Init.itemPrice != null && Init.itemTypeid != null 
				&& (Init.itemPrice == null || !Init.itemPrice.equals("")) 
				&& (Init.itemTypeid == null || !Init.itemTypeid.equals(""))){
			type = "NoAds";
			item1.setName("Ads-free Version");
		}
		else{
			type = "Donations";
			item1.setName(getString(R.string.donations));
		}
		if(!Init.noAds && !Init.tempNoAds && Init.itemPrice != null && Init.itemTypeid != null 
				&& (Init.itemPrice == null || !Init.itemPrice.equals("")) 
				&& (Init.itemTypeid == null || !Init.itemTypeid.equals(""))){
			item1.setID(Init.itemTypeid);
			item1.setTotalPrice(new BigDecimal(Init.itemPrice));
			item1.setUnitPrice(new BigDecimal(Init.itemPrice));
		}
		else{
			item1.setTotalPrice(new BigDecimal(donationAmount));
			item1.setUnitPrice(new BigDecimal(donationAmount));
		}
		item1.setQuantity(1);
		invoice.getInvoiceItems().add(item1);
		payment.setInvoiceData(invoice);
		payment.setMerchantName(getString(R.string.app_name));
		payment.setCustomID(IMService.username);
		// The same order details, including total, username, system code, item id, device id, type
		// and currency, are stored through About.setNameValuePairs and appended as query
		// parameters to the IPN URL set on the payment.
		String deviceid = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		About.setNameValuePairs(String.valueOf(item1.getTotalPrice()), IMService.username, IMService.sysCode, item1.getID(), 
				Build.MODEL, NetworkUtil.getIMEI(Init.instance), deviceid, type, 
				payment.getCurrencyType());
		String ipnUrl = "http://www.merchant.example/im.do?action=paypal&amount=" + item1.getTotalPrice() + "&username=" + IMService.username + 
		"&syscode=" + IMService.sysCode + "&typeid=" + item1.getID() + 
		"&model=" + Build.MODEL + "&imei=" + NetworkUtil.getIMEI(Init.instance) + "&deviceid=" + deviceid + "&type=" +
		type + "&currency=" + payment.getCurrencyType();		
		Log.d(TAG, "ipnUrl=" + ipnUrl);
		payment.setIpnUrl(ipnUrl);
		payment.setMemo(getString(R.string.memo_ordering_success));
		return payment;
	}

	/**
	 * Public and static; reads the saved rate index (default 1) and maps it as the rate listener
	 * does, 0 → 15, 1 → 30, 2 → 60, 3 → 120 minutes, anything else 30, then sets ALARM_PERIOD in
	 * milliseconds and restarts the alarm through Init.imService.
	 */
	public static void setCustomUpdateRate(){
		int mins = 30;
		int post = IMService.settings.getInt("updateRate_" + IMService.usernameOrEmail, 1);
		if(post == 0){
			mins = 15;
		}
		else if(post == 1){
			mins = 30;
		}
		else if(post == 2){
			mins = 60;
		}
		else if(post == 3){
			mins = 120;
		}
		IMService.ALARM_PERIOD = 1000 * 60 * mins;
		Init.imService.startAlarm();
	}

	/**
	 * Deletes every row of message_history in one transaction; only when that succeeds does a
	 * second transaction empty sqlite_sequence, SQLite's AUTOINCREMENT counter table, so new ids
	 * start over. That second delete resets the counters of every AUTOINCREMENT table in the
	 * database, not only this one. Does nothing when Init.myDbHelper or the database is null;
	 * errors from either delete are logged.
	 */
	private void clearMsgHistory(){
		if(Init.myDbHelper != null){
			SQLiteDatabase sqlLiteDatabase = Init.myDbHelper.getReadableDatabase();
			if(sqlLiteDatabase != null){
				boolean error = false;
				try {
					sqlLiteDatabase.beginTransaction();
					sqlLiteDatabase.execSQL("DELETE from message_history");
					sqlLiteDatabase.setTransactionSuccessful();
				} catch (Exception e) {
					error = true;
					Log.d(TAG, "clearMsgHistory | Exception: " + e);
				}
				finally{
					// Ending a transaction that was not marked successful rolls it back, so a
					// failed first delete leaves the table as it was and skips the counter reset.
					sqlLiteDatabase.endTransaction();
					if(!error){
						try {
							sqlLiteDatabase.beginTransaction();
							sqlLiteDatabase.execSQL("DELETE from sqlite_sequence");
							sqlLiteDatabase.setTransactionSuccessful();												
						}catch (Exception e) {
							Log.d(TAG, "clearMsgHistory | Exception: " + e);
						}
						finally{
							sqlLiteDatabase.endTransaction();
						}	
					}
				}
			}
		}
	}
	
	/**
	 * Maps a duration in seconds to its list row in three runs: whole minutes 60 to 3600 give rows
	 * 0 to 59 (seconds / 60 − 1), quarter hours from 1 h 15 to 3 h 45 give rows 60 to 70, and
	 * whole hours 4 to 48 give rows 71 to 115. For example 8100 (2 h 15) is row 64 and 36000 (10
	 * h) is row 77; any other value, such as 0 or 90, gives row 0.
	 */
	private int getMeditationTimerValueIdx(int offPost){
		int idx = 0;
		if(offPost == 60){
			idx = 0;
		}
		else if(offPost == 120){
			idx = 1;
		}
		else if(offPost == 180){
			idx = 2;
		}
		else if(offPost == 240){
			idx = 3;
		}
		else if(offPost == 300){
			idx = 4;
		}
		else if(offPost == 360){
			idx = 5;
		}
		else if(offPost == 420){
			idx = 6;
		}
		else if(offPost == 480){
			idx = 7;
		}
		else if(offPost == 540){
			idx = 8;
		}
		else if(offPost == 600){
			idx = 9;
		}
		else if(offPost == 660){
			idx = 10;
		}
		else if(offPost == 720){
			idx = 11;
		}
		else if(offPost == 780){
			idx = 12;
		}
		else if(offPost == 840){
			idx = 13;
		}
		else if(offPost == 900){
			idx = 14;
		}
		else if(offPost == 960){
			idx = 15;
		}
		else if(offPost == 1020){
			idx = 16;
		}
		else if(offPost == 1080){
			idx = 17;
		}
		else if(offPost == 1140){
			idx = 18;
		}		
		else if(offPost == 1200){
			idx = 19;
		}
		else if(offPost == 1260){
			idx = 20;
		}
		else if(offPost == 1320){
			idx = 21;
		}
		else if(offPost == 1380){
			idx = 22;
		}
		else if(offPost == 1440){
			idx = 23;
		}
		else if(offPost == 1500){
			idx = 24;
		}
		else if(offPost == 1560){
			idx = 25;
		}
		else if(offPost == 1620){
			idx = 26;
		}
		else if(offPost == 1680){
			idx = 27;
		}
		else if(offPost == 1740){
			idx = 28;
		}
		else if(offPost == 1800){
			idx = 29;
		}
		else if(offPost == 1860){
			idx = 30;
		}
		else if(offPost == 1920){
			idx = 31;
		}
		else if(offPost == 1980){
			idx = 32;
		}
		else if(offPost == 2040){
			idx = 33;
		}
		else if(offPost == 2100){
			idx = 34;
		}
		else if(offPost == 2160){
			idx = 35;
		}
		else if(offPost == 2220){
			idx = 36;
		}
		else if(offPost == 2280){
			idx = 37;
		}
		else if(offPost == 2340){
			idx = 38;
		}
		else if(offPost == 2400){
			idx = 39;
		}
		else if(offPost == 2460){
			idx = 40;
		}
		else if(offPost == 2520){
			idx = 41;
		}
		else if(offPost == 2580){
			idx = 42;
		}
		else if(offPost == 2640){
			idx = 43;
		}
		else if(offPost == 2700){
			idx = 44;
		}
		else if(offPost == 2760){
			idx = 45;
		}
		else if(offPost == 2820){
			idx = 46;
		}
		else if(offPost == 2880){
			idx = 47;
		}
		else if(offPost == 2940){
			idx = 48;
		}
		else if(offPost == 3000){
			idx = 49;
		}
		else if(offPost == 3060){
			idx = 50;
		}
		else if(offPost == 3120){
			idx = 51;
		}
		else if(offPost == 3180){
			idx = 52;
		}	
		else if(offPost == 3240){
			idx = 53;
		}
		else if(offPost == 3300){
			idx = 54;
		}
		else if(offPost == 3360){
			idx = 55;
		}
		else if(offPost == 3420){
			idx = 56;
		}
		else if(offPost == 3480){
			idx = 57;
		}
		else if(offPost == 3540){
			idx = 58;
		}
		else if(offPost == 3600){
			idx = 59;
		}
		else if(offPost == 3600 + (15 * 60)){
			// The quarter-hour run starts here: 4500 seconds (1 h 15) is row 60, and each further
			// 900 seconds adds one row up to 13500 (3 h 45) at row 70.
			idx = 60;
		}
		else if(offPost == 3600 + (30 * 60)){
			idx = 61;
		}
		else if(offPost == 3600 + (45 * 60)){
			idx = 62;
		}
		else if(offPost == 3600 * 2){
			idx = 63;
		}
		else if(offPost == (3600 * 2) + (15 * 60)){
			idx = 64;
		}
		else if(offPost == (3600 * 2) + (30 * 60)){
			idx = 65;
		}
		else if(offPost == (3600 * 2) + (45 * 60)){
			idx = 66;
		}
		else if(offPost == 3600 * 3){
			idx = 67;
		}
		else if(offPost == (3600 * 3) + (15 * 60)){
			idx = 68;
		}
		else if(offPost == (3600 * 3) + (30 * 60)){
			idx = 69;
		}
		else if(offPost == (3600 * 3) + (45 * 60)){
			idx = 70;
		}
		else if(offPost == 3600 * 4){
			// From 4 hours up the steps are whole hours, and the row is the hour count plus 67,
			// e.g. 24 hours is row 91.
			idx = 71;
		}
		else if(offPost == 3600 * 5){
			idx = 72;
		}
		else if(offPost == 3600 * 6){
			idx = 73;
		}
		else if(offPost == 3600 * 7){
			idx = 74;
		}
		else if(offPost == 3600 * 8){
			idx = 75;
		}
		else if(offPost == 3600 * 9){
			idx = 76;
		}		
		else if(offPost == 3600 * 10){
			idx = 77;
		}
		else if(offPost == 3600 * 11){
			idx = 78;
		}
		else if(offPost == 3600 * 12){
			idx = 79;
		}
		else if(offPost == 3600 * 13){
			idx = 80;
		}
		else if(offPost == 3600 * 14){
			idx = 81;
		}
		else if(offPost == 3600 * 15){
			idx = 82;
		}
		else if(offPost == 3600 * 16){
			idx = 83;
		}
		else if(offPost == 3600 * 17){
			idx = 84;
		}
		else if(offPost == 3600 * 18){
			idx = 85;
		}
		else if(offPost == 3600 * 19){
			idx = 86;
		}
		else if(offPost == 3600 * 20){
			idx = 87;
		}
		else if(offPost == 3600 * 21){
			idx = 88;
		}
		else if(offPost == 3600 * 22){
			idx = 89;
		}
		else if(offPost == 3600 * 23){
			idx = 90;
		}
		else if(offPost == 3600 * 24){
			idx = 91;
		}
		else if(offPost == 3600 * 25){
			idx = 92;
		}
		else if(offPost == 3600 * 26){
			idx = 93;
		}
		else if(offPost == 3600 * 27){
			idx = 94;
		}
		else if(offPost == 3600 * 28){
			idx = 95;
		}
		else if(offPost == 3600 * 29){
			idx = 96;
		}
		else if(offPost == 3600 * 30){
			idx = 97;
		}
		else if(offPost == 3600 * 31){
			idx = 98;
		}
		else if(offPost == 3600 * 32){
			idx = 99;
		}
		else if(offPost == 3600 * 33){
			idx = 100;
		}
		else if(offPost == 3600 * 34){
			idx = 101;
		}
		else if(offPost == 3600 * 35){
			idx = 102;
		}
		else if(offPost == 3600 * 36){
			idx = 103;
		}
		else if(offPost == 3600 * 37){
			idx = 104;
		}
		else if(offPost == 3600 * 38){
			idx = 105;
		}
		else if(offPost == 3600 * 39){
			idx = 106;
		}	
		else if(offPost == 3600 * 40){
			idx = 107;
		}
		else if(offPost == 3600 * 41){
			idx = 108;
		}
		else if(offPost == 3600 * 42){
			idx = 109;
		}
		else if(offPost == 3600 * 43){
			idx = 110;
		}
		else if(offPost == 3600 * 44){
			idx = 111;
		}
		else if(offPost == 3600 * 45){
			idx = 112;
		}
		else if(offPost == 3600 * 46){
			idx = 113;
		}
		else if(offPost == 3600 * 47){
			idx = 114;
		}
		else if(offPost == 3600 * 48){
			idx = 115;
		}
		return idx;
	}
	
	/**
	 * Text for the same seconds values, singular "Minute" and "Hour" only for 1, with the other
	 * sizes plural; a value not in the table reads "1 Minute", matching the row 0 that the index
	 * lookup gives it.
	 */
	private String getMeditationTimerDurationSummary(int offPost){
		String summary = "1 Minute";
		if(offPost == 60){
			summary = "1 Minute";
		}
		else if(offPost == 120){
			summary = "2 Minutes";
		}
		else if(offPost == 180){
			summary = "3 Minutes";
		}
		else if(offPost == 240){
			summary = "4 Minutes";
		}
		else if(offPost == 300){
			summary = "5 Minutes";
		}
		else if(offPost == 360){
			summary = "6 Minutes";
		}
		else if(offPost == 420){
			summary = "7 Minutes";
		}
		else if(offPost == 480){
			summary = "8 Minutes";
		}
		else if(offPost == 540){
			summary = "9 Minutes";
		}
		else if(offPost == 600){
			summary = "10 Minutes";
		}
		else if(offPost == 660){
			summary = "11 Minutes";
		}
		else if(offPost == 720){
			summary = "12 Minutes";
		}
		else if(offPost == 780){
			summary = "13 Minutes";
		}
		else if(offPost == 840){
			summary = "14 Minutes";
		}
		else if(offPost == 900){
			summary = "15 Minutes";
		}
		else if(offPost == 960){
			summary = "16 Minutes";
		}
		else if(offPost == 1020){
			summary = "17 Minutes";
		}
		else if(offPost == 1080){
			summary = "18 Minutes";
		}
		else if(offPost == 1140){
			summary = "19 Minutes";
		}
		else if(offPost == 1200){
			summary = "20 Minutes";
		}
		else if(offPost == 1260){
			summary = "21 Minutes";
		}
		else if(offPost == 1320){
			summary = "22 Minutes";
		}
		else if(offPost == 1380){
			summary = "23 Minutes";
		}
		else if(offPost == 1440){
			summary = "24 Minutes";
		}
		else if(offPost == 1500){
			summary = "25 Minutes";
		}
		else if(offPost == 1560){
			summary = "26 Minutes";
		}
		else if(offPost == 1620){
			summary = "27 Minutes";
		}
		else if(offPost == 1680){
			summary = "28 Minutes";
		}
		else if(offPost == 1740){
			summary = "29 Minutes";
		}
		else if(offPost == 1800){
			summary = "30 Minutes";
		}
		else if(offPost == 1860){
			summary = "31 Minutes";
		}
		else if(offPost == 1920){
			summary = "32 Minutes";
		}
		else if(offPost == 1980){
			summary = "33 Minutes";
		}
		else if(offPost == 2040){
			summary = "34 Minutes";
		}
		else if(offPost == 2100){
			summary = "35 Minutes";
		}
		else if(offPost == 2160){
			summary = "36 Minutes";
		}
		else if(offPost == 2220){
			summary = "37 Minutes";
		}
		else if(offPost == 2280){
			summary = "38 Minutes";
		}
		else if(offPost == 2340){
			summary = "39 Minutes";
		}
		else if(offPost == 2400){
			summary = "40 Minutes";
		}
		else if(offPost == 2460){
			summary = "41 Minutes";
		}
		else if(offPost == 2520){
			summary = "42 Minutes";
		}
		else if(offPost == 2580){
			summary = "43 Minutes";
		}
		else if(offPost == 2640){
			summary = "44 Minutes";
		}
		else if(offPost == 2700){
			summary = "45 Minutes";
		}
		else if(offPost == 2760){
			summary = "46 Minutes";
		}
		else if(offPost == 2820){
			summary = "47 Minutes";
		}
		else if(offPost == 2880){
			summary = "48 Minutes";
		}
		else if(offPost == 2940){
			summary = "49 Minutes";
		}
		else if(offPost == 3000){
			summary = "50 Minutes";
		}
		else if(offPost == 3060){
			summary = "51 Minutes";
		}
		else if(offPost == 3120){
			summary = "52 Minutes";
		}
		else if(offPost == 3180){
			summary = "53 Minutes";
		}	
		else if(offPost == 3240){
			summary = "54 Minutes";
		}
		else if(offPost == 3300){
			summary = "55 Minutes";
		}
		else if(offPost == 3360){
			summary = "56 Minutes";
		}
		else if(offPost == 3420){
			summary = "57 Minutes";
		}
		else if(offPost == 3480){
			summary = "58 Minutes";
		}
		else if(offPost == 3540){
			summary = "59 Minutes";
		}
		else if(offPost == 3600){
			summary = "1 Hour";
		}
		else if(offPost == 3600 + (15 * 60)){
			summary = "1 Hour 15 Minutes";
		}
		else if(offPost == 3600 + (30 * 60)){
			summary = "1 Hour 30 Minutes";
		}
		else if(offPost == 3600 + (45 * 60)){
			summary = "1 Hour 45 Minutes";
		}
		else if(offPost == 3600 * 2){
			summary = "2 Hours";
		}
		else if(offPost == (3600 * 2) + (15 * 60)){
			summary = "2 Hours 15 Minutes";
		}
		else if(offPost == (3600 * 2) + (30 * 60)){
			summary = "2 Hours 30 Minutes";
		}
		else if(offPost == (3600 * 2) + (45 * 60)){
			summary = "2 Hours 45 Minutes";
		}
		else if(offPost == 3600 * 3){
			summary = "3 Hours";
		}
		else if(offPost == (3600 * 3) + (15 * 60)){
			summary = "3 Hours 15 Minutes";
		}
		else if(offPost == (3600 * 3) + (30 * 60)){
			summary = "3 Hours 30 Minutes";
		}
		else if(offPost == (3600 * 3) + (45 * 60)){
			summary = "3 Hours 45 Minutes";
		}
		else if(offPost == 3600 * 4){
			summary = "4 Hours";
		}
		else if(offPost == 3600 * 5){
			summary = "5 Hours";
		}
		else if(offPost == 3600 * 6){
			summary = "6 Hours";
		}
		else if(offPost == 3600 * 7){
			summary = "7 Hours";
		}
		else if(offPost == 3600 * 8){
			summary = "8 Hours";
		}
		else if(offPost == 3600 * 9){
			summary = "9 Hours";
		}
		else if(offPost == 3600 * 10){
			summary = "10 Hours";
		}
		else if(offPost == 3600 * 11){
			summary = "11 Hours";
		}
		else if(offPost == 3600 * 12){
			summary = "12 Hours";
		}
		else if(offPost == 3600 * 13){
			summary = "13 Hours";
		}
		else if(offPost == 3600 * 14){
			summary = "14 Hours";
		}
		else if(offPost == 3600 * 15){
			summary = "15 Hours";
		}
		else if(offPost == 3600 * 16){
			summary = "16 Hours";
		}
		else if(offPost == 3600 * 17){
			summary = "17 Hours";
		}
		else if(offPost == 3600 * 18){
			summary = "18 Hours";
		}
		else if(offPost == 3600 * 19){
			summary = "19 Hours";
		}
		else if(offPost == 3600 * 20){
			summary = "20 Hours";
		}
		else if(offPost == 3600 * 21){
			summary = "21 Hours";
		}
		else if(offPost == 3600 * 22){
			summary = "22 Hours";
		}
		else if(offPost == 3600 * 23){
			summary = "23 Hours";
		}
		else if(offPost == 3600 * 24){
			summary = "24 Hours";
		}
		else if(offPost == 3600 * 25){
			summary = "25 Hours";
		}
		else if(offPost == 3600 * 26){
			summary = "26 Hours";
		}
		else if(offPost == 3600 * 27){
			summary = "27 Hours";
		}
		else if(offPost == 3600 * 28){
			summary = "28 Hours";
		}
		else if(offPost == 3600 * 29){
			summary = "29 Hours";
		}
		else if(offPost == 3600 * 30){
			summary = "30 Hours";
		}
		else if(offPost == 3600 * 31){
			summary = "31 Hours";
		}
		else if(offPost == 3600 * 32){
			summary = "32 Hours";
		}
		else if(offPost == 3600 * 33){
			summary = "33 Hours";
		}
		else if(offPost == 3600 * 34){
			summary = "34 Hours";
		}
		else if(offPost == 3600 * 35){
			summary = "35 Hours";
		}
		else if(offPost == 3600 * 36){
			summary = "36 Hours";
		}
		else if(offPost == 3600 * 37){
			summary = "37 Hours";
		}
		else if(offPost == 3600 * 38){
			summary = "38 Hours";
		}
		else if(offPost == 3600 * 39){
			summary = "39 Hours";
		}	
		else if(offPost == 3600 * 40){
			summary = "40 Hours";
		}
		else if(offPost == 3600 * 41){
			summary = "41 Hours";
		}
		else if(offPost == 3600 * 42){
			summary = "42 Hours";
		}
		else if(offPost == 3600 * 43){
			summary = "43 Hours";
		}
		else if(offPost == 3600 * 44){
			summary = "44 Hours";
		}
		else if(offPost == 3600 * 45){
			summary = "45 Hours";
		}
		else if(offPost == 3600 * 46){
			summary = "46 Hours";
		}
		else if(offPost == 3600 * 47){
			summary = "47 Hours";
		}
		else if(offPost == 3600 * 48){
			summary = "48 Hours";
		}
		return summary;
	}
	
	/**
	 * 0 reads "No Repeat" and 1 to 30 read "N Times" (including "1 Times"); anything else also
	 * reads "No Repeat".
	 */
	private String getMeditationSoundRepeatSummary(int offPost){
		String summary = "No Repeat";
		if(offPost == 0){
			summary = "No Repeat";
		}
		else if(offPost == 1){
			summary = "1 Times";
		}
		else if(offPost == 2){
			summary = "2 Times";
		}
		else if(offPost == 3){
			summary = "3 Times";
		}
		else if(offPost == 4){
			summary = "4 Times";
		}
		else if(offPost == 5){
			summary = "5 Times";
		}
		else if(offPost == 6){
			summary = "6 Times";
		}
		else if(offPost == 7){
			summary = "7 Times";
		}
		else if(offPost == 8){
			summary = "8 Times";
		}
		else if(offPost == 9){
			summary = "9 Times";
		}
		else if(offPost == 10){
			summary = "10 Times";
		}
		else if(offPost == 11){
			summary = "11 Times";
		}
		else if(offPost == 12){
			summary = "12 Times";
		}
		else if(offPost == 13){
			summary = "13 Times";
		}
		else if(offPost == 14){
			summary = "14 Times";
		}
		else if(offPost == 15){
			summary = "15 Times";
		}
		else if(offPost == 16){
			summary = "16 Times";
		}
		else if(offPost == 17){
			summary = "17 Times";
		}
		else if(offPost == 18){
			summary = "18 Times";
		}
		else if(offPost == 19){
			summary = "19 Times";
		}
		else if(offPost == 20){
			summary = "20 Times";
		}
		else if(offPost == 21){
			summary = "21 Times";
		}
		else if(offPost == 22){
			summary = "22 Times";
		}
		else if(offPost == 23){
			summary = "23 Times";
		}
		else if(offPost == 24){
			summary = "24 Times";
		}
		else if(offPost == 25){
			summary = "25 Times";
		}
		else if(offPost == 26){
			summary = "26 Times";
		}
		else if(offPost == 27){
			summary = "27 Times";
		}
		else if(offPost == 28){
			summary = "28 Times";
		}
		else if(offPost == 29){
			summary = "29 Times";
		}
		else if(offPost == 30){
			summary = "30 Times";
		}
		return summary;
	}
	
	/**
	 * 5 to 60 seconds in steps of 5 give rows 0 to 11 (seconds / 5 − 1), then 120 to 300 in whole
	 * minutes give rows 12 to 15; e.g. 45 → 8 and 240 → 14, and anything else → 0.
	 */
	private int getMeditationDelaySoundIdx(int offPost){
		int offIdx = 0;
		if(offPost == 5){
			offIdx = 0;
		}
		else if(offPost == 10){
			offIdx = 1;
		}
		else if(offPost == 15){
			offIdx = 2;
		}
		else if(offPost == 20){
			offIdx = 3;
		}
		else if(offPost == 25){
			offIdx = 4;
		}
		else if(offPost == 30){
			offIdx = 5;
		}
		else if(offPost == 35){
			offIdx = 6;
		}
		else if(offPost == 40){
			offIdx = 7;
		}
		else if(offPost == 45){
			offIdx = 8;
		}
		else if(offPost == 50){
			offIdx = 9;
		}
		else if(offPost == 55){
			offIdx = 10;
		}
		else if(offPost == 60){
			offIdx = 11;
		}
		else if(offPost == 120){
			offIdx = 12;
		}
		else if(offPost == 180){
			offIdx = 13;
		}
		else if(offPost == 240){
			offIdx = 14;
		}
		else if(offPost == 300){
			offIdx = 15;
		}
		return offIdx;
	}
	
	/**
	 * 0 is row 0, then 10 to 60 in steps of 5 give rows 1 to 11 (seconds / 5 − 1), e.g. 30 → 5; 5
	 * and any value not listed also give row 0.
	 */
	private int getMeditationDimScreenIdx(int offPost){
		int offIdx = 0;
		if(offPost == 0){
			offIdx = 0;
		}
		else if(offPost == 10){
			offIdx = 1;
		}
		else if(offPost == 15){
			offIdx = 2;
		}
		else if(offPost == 20){
			offIdx = 3;
		}
		else if(offPost == 25){
			offIdx = 4;
		}
		else if(offPost == 30){
			offIdx = 5;
		}
		else if(offPost == 35){
			offIdx = 6;
		}
		else if(offPost == 40){
			offIdx = 7;
		}
		else if(offPost == 45){
			offIdx = 8;
		}
		else if(offPost == 50){
			offIdx = 9;
		}
		else if(offPost == 55){
			offIdx = 10;
		}
		else if(offPost == 60){
			offIdx = 11;
		}
		return offIdx;
	}
	
	/**
	 * Same value set as getMeditationDelaySoundIdx; seconds up to 55 read "N Seconds", 60 to 300
	 * read in minutes, and unknown values read "5 Seconds".
	 */
	private String getMeditationDelaySoundSummary(int offPost){
		String summary = "5 Seconds";
		if(offPost == 5){
			summary = "5 Seconds";
		}
		else if(offPost == 10){
			summary = "10 Seconds";
		}
		else if(offPost == 15){
			summary = "15 Seconds";
		}
		else if(offPost == 20){
			summary = "20 Seconds";
		}
		else if(offPost == 25){
			summary = "25 Seconds";
		}
		else if(offPost == 30){
			summary = "30 Seconds";
		}
		else if(offPost == 35){
			summary = "35 Seconds";
		}
		else if(offPost == 40){
			summary = "40 Seconds";
		}
		else if(offPost == 45){
			summary = "45 Seconds";
		}
		else if(offPost == 50){
			summary = "50 Seconds";
		}
		else if(offPost == 55){
			summary = "55 Seconds";
		}
		else if(offPost == 60){
			summary = "1 Minute";
		}
		else if(offPost == 120){
			summary = "2 Minutes";
		}
		else if(offPost == 180){
			summary = "3 Minutes";
		}
		else if(offPost == 240){
			summary = "4 Minutes";
		}
		else if(offPost == 300){
			summary = "5 Minutes";
		}
		return summary;
	}
	
	/**
	 * 0 reads "Off" and 10 to 60 read in seconds, with 60 shown as "1 Minute"; values not in the
	 * table read "10 Seconds".
	 */
	private String getMeditationDimScreenSummary(int offPost){
		String summary = "10 Seconds";
		if(offPost == 0){
			summary = "Off";
		}
		else if(offPost == 10){
			summary = "10 Seconds";
		}
		else if(offPost == 15){
			summary = "15 Seconds";
		}
		else if(offPost == 20){
			summary = "20 Seconds";
		}
		else if(offPost == 25){
			summary = "25 Seconds";
		}
		else if(offPost == 30){
			summary = "30 Seconds";
		}
		else if(offPost == 35){
			summary = "35 Seconds";
		}
		else if(offPost == 40){
			summary = "40 Seconds";
		}
		else if(offPost == 45){
			summary = "45 Seconds";
		}
		else if(offPost == 50){
			summary = "50 Seconds";
		}
		else if(offPost == 55){
			summary = "55 Seconds";
		}
		else if(offPost == 60){
			summary = "1 Minute";
		}
		return summary;
	}
	
	/**
	 * Rows 0 to 8 read "Bell 1" to "Bell 9", rows 9 to 11 have their own names, and any other row
	 * reads "Bell 1".
	 */
	private String getMeditationTypeSoundSummary(int offPost){
		String summary = "Bell 1";
		if(offPost == 0){
			summary = "Bell 1";
		}
		else if(offPost == 1){
			summary = "Bell 2";
		}
		else if(offPost == 2){
			summary = "Bell 3";
		}
		else if(offPost == 3){
			summary = "Bell 4";
		}
		else if(offPost == 4){
			summary = "Bell 5";
		}
		else if(offPost == 5){
			summary = "Bell 6";
		}
		else if(offPost == 6){
			summary = "Bell 7";
		}
		else if(offPost == 7){
			summary = "Bell 8";
		}
		else if(offPost == 8){
			summary = "Bell 9";
		}
		else if(offPost == 9){
			summary = "Wood Block";
		}
		else if(offPost == 10){
			summary = "Gong Chinese";
		}
		else if(offPost == 11){
			summary = "Gong Burmese";
		}
		return summary;
	}
	//----------------------------------------------------------------------------	
	/**
	 * Initialize contents of the Menu options.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds one Close item with id CLOSE_ID after the default items; onMenuItemSelected handles
		// it.
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, CLOSE_ID, 0, R.string.close).setIcon(R.drawable.ic_menu_lock_power_off);		
		return result;
	}
	//----------------------------------------------------------------------------  
	/**
	 * Handle actions from the Menu.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Close finishes this screen and, when Init.showFriendListLoaded is true, sends
		// Init.multiPurposeTabPendingIntent from a finally block so it runs even if finish throws;
		// a cancelled intent is ignored.
		switch (item.getItemId()) {
		case CLOSE_ID:
			try {
				finish();
			} finally {
				if(Init.showFriendListLoaded){
					try {
						Init.multiPurposeTabPendingIntent.send();
					} catch (CanceledException e) {
						//
					}
				}	
			}
			return true;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	//---------------------------------------------------------------------------- 
	//Manage memory usage and garbage collection
	@Override
	protected void onDestroy() {
		// Releases view resources 100 ms later on Init.threadPool: drawables and references under
		// the list and the content view, and the three password fields when they exist; any
		// exception is ignored.
		super.onDestroy();
		Init.handler.postDelayed(new Runnable() {  
			public void run() {
				Init.threadPool.submit(new Runnable() {
					public void run() {						
						try {
							ViewUtil.unbindDrawables(getListView(), true);
							ViewUtil.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content), true);
							ViewUtil.unbindReferences(getWindow().getDecorView().findViewById(android.R.id.content));
							
							if(oldPasswordEditText != null)
								ViewUtil.unbindReferences(oldPasswordEditText);
							if(newPasswordEditText != null)
								ViewUtil.unbindReferences(newPasswordEditText);
							if(verifyPasswordEditText != null)
								ViewUtil.unbindReferences(verifyPasswordEditText);
						} catch (Exception e) { /* ignore */ }
					}				
				});
			}
		}, 100);

	}
	//----------------------------------------------------------------------------
	@Override
	protected void onPause() {
		super.onPause();
		// Marks the app as paused; onResume clears the flag again in its delayed work.
		Init.onPaused = true;
	}
	//----------------------------------------------------------------------------	
	@Override
	protected void onResume() {
		super.onResume();
		// The resume work reaches the UI thread after a 100 ms delay by way of Init.threadPool and
		// an AsyncTask on a new cached pool; doInBackground only posts back to the UI thread and
		// returns true, and onPostExecute does nothing.
		Init.handler.postDelayed(new Runnable() {  
			public void run() {
				Init.threadPool.submit(new Runnable() {
					public void run() {		
						new AsyncTask<Integer, Void, Boolean>() {
							// automatically done on worker thread (separate from UI thread)
							protected Boolean doInBackground(final Integer... args) {						
								Preferences.this.runOnUiThread(new Runnable() {
									public void run() {
										Init.onPaused = false;									
										if(IMService.ENABLE_PAYPAL){								
											// If launched via Intent
											Bundle extra = getIntent().getExtras();
											// With PayPal enabled, an open_donation or remove_ads
											// extra set to "true" starts the donation dialog or
											// the ads-free checkout; the openDonate and removeAds
											// flags plus clearing the extras limit each to one
											// run, and open_donation is checked first.
											if (extra != null){
												if(!openDonate && extra.getString("open_donation") != null
														&& extra.getString("open_donation").equals("true")){
													openDonate = true;
													try {
														extra.clear();
													} finally {
														enterAmount();
													}
												}
												else if(!removeAds && extra.getString("remove_ads") != null
														&& extra.getString("remove_ads").equals("true")){
													removeAds = true;
													try {
														extra.clear();
													} finally {
														launchSimplePayment();
													}
												}
											}
										}
										// With no service or no authenticated user the screen
										// finishes and the Login activity is started as a launcher
										// entry; the steps below still run in the same pass.
										if(Init.imService == null || (Init.imService != null && !Init.imService.isUserAuthenticated())){
											try {
												finish();
											} finally {
												Intent i = new Intent(Init.instance, Login.class);
												i.setAction(Intent.ACTION_MAIN);
												i.addCategory(Intent.CATEGORY_LAUNCHER);
												startActivity(i);
											}
										}

										// About.nameValuePairs is reset to null on every resume;
										// payment() fills it again before a checkout starts.
										About.nameValuePairs = null;
										
										// On the first resume only, showPreferences is run on the
										// UI thread by way of Init.handler and a short-lived
										// thread.
										if(!showPreferencesLoaded){
											Init.handler.post(new Runnable() {	
												public void run() {
													Thread thread = new Thread(){public void run()
													{ 
														runOnUiThread(new Runnable() {
															public void run() {
																showPreferences();							
															}

														});
													}
													};
													thread.start(); 
												}			
											});
										}										

										// Once Init.tempNoAds is set, the PayPal entry is retitled
										// as donations if it is not already, and its root adapter
										// is told to redraw so the new title shows.
										if(Init.tempNoAds && adsFreePrefScreen != null){
											if(!adsFreePrefScreen.getTitle().equals(getString(R.string.donations))){
												adsFreePrefScreen.setTitle(getString(R.string.donations));
												BaseAdapter adsFreeListAdapter = ((BaseAdapter) adsFreePrefScreen.getRootAdapter());
												adsFreeListAdapter.notifyDataSetChanged();			
											}
										}
									}
								});
								return true;
							}							 

							// can use UI thread here
							protected void onPostExecute(final Boolean run) {
							}						
						}.executeOnExecutor(Executors.newCachedThreadPool());
					}
				});
			}
		}, 100);				
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed: it finishes the screen and returns to the tab screen the same way as
		// the Close menu item; every other key gets the default handling.
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {  
			try {
				finish();
			} finally {
				if(Init.showFriendListLoaded){
					try {
						Init.multiPurposeTabPendingIntent.send();
					} catch (CanceledException e) {
						//
					}
				}	
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * Pins the requested orientation to the current one before checkout; an orientation other than
	 * portrait or landscape leaves the request unchanged.
	 */
	private void lockScreenRotation() {
		// Stop the screen orientation changing during an event
		switch (this.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		default:
			break;
		}	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only passes the change to the superclass; nothing in this class reacts to it.
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Callback for the SocialAuth adapter used by the spotlight share button; every callback is
	 * empty, so sign-in results, cancels and errors are all ignored.
	 */
	private final class ResponseListener implements DialogListener {
		@Override
		public void onComplete(Bundle values) {
		}

		@Override
		public void onBack() {
			//
		}

		@Override
		public void onCancel() {
			//
		}

		@Override
		public void onError(SocialAuthError error) {
			//
		}		
	}
}
