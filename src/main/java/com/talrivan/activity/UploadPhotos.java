/*
 * Edits and saves the current user's profile, and sends up to three picked images as header or
 * regular photos. onResume starts getProfileInfo once. It requests the profile, fills every widget
 * and loads the three header bitmaps. The input listeners set isChanged, which the back key and
 * home button read before leaving. The save button validates the text and checks the age from
 * mYear, mMonth and mDay, then passes the form to saveProfile. Images picked through
 * onActivityResult land in selectedPath1 to selectedPath3, and doFileUpload sends them. Background
 * work goes through Init.threadPool, an AsyncTask and delayed posts on Init.handler, and shares
 * the one progress dialog field.
 */
package com.talrivan.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.model.ProfileInfo;
import java.text.SimpleDateFormat;

import org.apache.http.HttpEntity;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateFormat;
import android.widget.ArrayAdapter;
import com.talrivan.model.ProfileController;
import com.talrivan.service.IMService;
import com.talrivan.util.ImageHelper;
import java.net.ProxySelector;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import android.content.Intent;
import android.view.KeyEvent;
import android.app.DatePickerDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.DatePicker;
import android.widget.ListView;
import com.talrivan.Log;
import com.talrivan.util.TextViewUtil;
import java.util.ArrayList;
import java.util.Calendar;
import com.talrivan.util.NetworkUtil;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import com.talrivan.util.ImageUtil;
import com.talrivan.util.RealPathUtil;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.res.Configuration;
import com.talrivan.util.ViewUtil;
import com.google.analytics.tracking.android.EasyTracker;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

/**
 * Profile editor screen: fills the form from the stored profile and shows the three header photos.
 * The API 11 target covers AsyncTask.executeOnExecutor and the themed AlertDialog.Builder
 * constructor used below.
 *
 * Profile screen with three photo slots that switch between header photos and regular photo
 * placeholders. Pressing back asks for confirmation before leaving a profile that is empty or has
 * changes.
 *
 * Profile editor for the signed-in user: text fields, spinners, multi-choice languages and diet,
 * birthdate, up to three photo slots, and buttons for saving, viewing and managing photos. Almost
 * all work happens in onCreate listeners.
 */
@SuppressWarnings("deprecation")
@SuppressLint("UseValueOf")
@TargetApi(11)
public class UploadPhotos extends Activity
{
	/**
	 * Last profile read from ProfileController by getProfileInfo or the photo button. The view
	 * button builds its extras from this object, not from the widgets.
	 */
	private ProfileInfo profileInfo;
	private EditText interest;
	private Spinner intent;
	private EditText reasonTxt;
	private EditText languages;
	private EditText aboutme;
	private EditText headline;
	private Spinner relationship;
	private Spinner occupation;
	private Spinner bodytype;
	private Spinner bodyarts;
	private Spinner smoke;
	private Spinner drink;
	private Spinner sports;
	private EditText diet;
	private Spinner wantkids;
	private Spinner havekids;
	private Spinner ethnic;
	private Spinner religious;
	private Spinner height;
	private Spinner highestedu;
	private RadioButton iamaman;
	private RadioButton iamawoman;
	private EditText birthdate;
	private Spinner country;
	private Spinner state;
	private Button likeus;
	private Button saveBtn;

	// get text view here
	private TextView username;
	private TextView titleTxt;
	private TextView moreBtn;
	private TextView textView00;
	private TextView textView01;
	private TextView textView02;

	/**
	 * Broadcast action that marks a header image as deleted. onResume and MessageReceiver spell
	 * the same text out literally, so all three must stay equal.
	 */
	public static final String CHECKIMG = "Check Image UploadPhotos";


	/**
	 * Shows the upload's response text, or a red failure line when doFileUpload throws.
	 */
	private TextView res;
	private final String TAG = "UploadPhotos";
	/**
	 * Base address for the header images, built during getProfileInfo. It stays null until a
	 * profile has been loaded, and switchUpload reuses it for its reloads.
	 */
	private String url;
	private HttpEntity resEntity;
	/**
	 * Shared progress dialog used by the load, the photo button, the upload, the save and the
	 * deletion check. Each operation replaces it, so a dismiss timer closes whichever instance the
	 * field holds when the timer fires.
	 */
	private ProgressDialog dialog = null;
	/**
	 * Progress dialog used only by the view button. It is created once in onCreate and reused on
	 * each tap.
	 */
	private ProgressDialog showDialog = null;
	/**
	 * Progress dialog shown while a gender change request is sent.
	 */
	private ProgressDialog changeStatusDialog = null;
	/**
	 * The change request dialog itself. It is built anew on each changeRequest call and read later
	 * by the OK and cancel handlers.
	 */
	private Dialog changeStatusDG = null;
	/**
	 * Id passed to showDialog when there is no network; onCreateDialog handles it as case 0.
	 */
	private static final int NOT_CONNECTED_TO_NETWORK = 0;
	/**
	 * Request codes for the three photo slots. openGallery receives the same numbers 1 to 3 as
	 * literals, and onActivityResult tests them as literals.
	 */
	private static final int SELECT_FILE1 = 1;
	private static final int SELECT_FILE2 = 2;
	private static final int SELECT_FILE3 = 3;


	private Button photoBtn;
	private Button viewBtn;
	private Button uploadBtn;

	/**
	 * "NONE" marks a photo slot with no file selected.
	 * Photo slot paths. The upload button treats "NONE" (trimmed, any case) as an empty slot.
	 * A null path or the literal "NONE" means no file is sent for that slot.
	 */
	private String selectedPath1 ="NONE";
	private String selectedPath2 ="NONE";
	private String selectedPath3 ="NONE";
	/**
	 * Server date format for the birthdate, for example 1990-03-15. It parses the stored date
	 * during the load and formats the date sent on save.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat sdf2 = new SimpleDateFormat("MMM/dd/yyyy");
	/**
	 * Date picker state and the birthdate used by the save button's age check. The load, a text
	 * parse in the birthdate listener or a pick sets these values.
	 */
	private int mYear=0;
	/**
	 * Zero-based like Calendar, so March is 2. The age check adds 1 before calling checkAge.
	 */
	private int mMonth=0;
	private int mDay=0;
	private String serverResponseMessage;
	/**
	 * Header bitmaps for the left, center and right slots, in order. Null means not loaded yet,
	 * and switchUpload fetches null ones again.
	 */
	private Bitmap b;
	private Bitmap b2;
	private Bitmap b3;
	/**
	 * Becomes _approved when the profile's photo approval is approved, and is then inserted into
	 * every header file name.
	 */
	private String apprStr="";
	/**
	 * True while messageReceiver is registered. It stops onResume registering twice and tells
	 * onDestroy whether to unregister.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Set by MessageReceiver for the left, center and right slots respectively.
	 * checkIfImageDeleted clears each flag when it resets that slot.
	 */
	private boolean delImage1=false;
	private boolean delImage2=false;
	private boolean delImage3=false;
	/**
	 * Change request label, either Gender to Male or Gender to Female. An empty value blocks the
	 * request's OK button.
	 */
	private String type="";
	/**
	 * getProfileLoaded is set when a load starts, not when it succeeds. isChanged is cleared 800
	 * ms after a successful fill.
	 * Set by nearly every input listener. The home button uses it to decide whether to ask about
	 * saving.
	 */
	private boolean isChanged=false;
	/**
	 * Diet option names. setDiets writes them into the field, and the diet click handler compares
	 * against them by exact text with its own hard-coded copies of the same names.
	 */
	protected CharSequence[] diet_options = {"Non Vegetarian", "Healthy most of the time", "Vegetarian", "Vegan", "Fast food", "Sweet tooth", "Other"};
	/**
	 * One flag per diet option, by position. The multi-choice dialog writes ticks into whichever
	 * array it was built with.
	 */
	protected boolean[] diet_selections = new boolean[diet_options.length];
	/**
	 * Language option names in dialog order. The flag array literal in the languages click handler
	 * must list its flags in exactly this order.
	 */
	protected CharSequence[] languages_options = {"Arabic", "Mandarin", "Dutch", "English", "Finnish", "French", "German", "Hebrew", "Hindi", "Italian", "Japanese", "Korean", "Malay", "Norwegian", "Polish", "Portuguese", "Russian", "Spanish", "Swedish", "Tagalog", "Turkish", "Urdu", "Afrikaans", "Bulgarian", "Burmese", "Cantonese", "Croatian", "Danish", "Esperanto", "Estonian", "Greek", "Gujrati", "Hungarian", "Icelandic", "Indian", "Indonesian", "Lithuanian", "Marathi", "Moldovian", "Nepalese", "Punjabi", "Persian", "Romanian", "Serbian", "Taiwanese", "Tamil", "Telugu", "Thai", "Tongan", "Ukrainian", "Vietnamese", "Visayan", "Latvian"};
	/**
	 * Index i tracks whether languages_options[i] is ticked, so both arrays must keep the same
	 * length and order.
	 * Positional flags matching the option arrays. They are replaced on each dialog open with
	 * values parsed from the field text.
	 */
	protected boolean[] languages_selections = new boolean[languages_options.length];
	/**
	 * The diet and languages dialogs currently on screen. Each field tap replaces them.
	 */
	private AlertDialog dietDialog;
	private AlertDialog languagesDialog;
	/**
	 * Outcome of the latest updateProfile call, read by the result dialog in saveProfile.
	 */
	private boolean updateProfileResult = false;
	/**
	 * Public view and spotlight flags sent with the save. Both start true, matching the On radios
	 * checked in onCreate.
	 */
	private boolean publicviewOn = true;
	private boolean spotlightOn = true;
	private RadioButton publicviewOnRadioBtn, spotlightOnRadioBtn;
	private RadioButton publicviewOffRadioBtn, spotlightOffRadioBtn;
	private Button privacyBtn;
	private ScrollView scrollView00;

	/**
	 * Character limits enforced by the three text watchers. about me and interest allow 2000
	 * characters each.
	 */
	private int headlineMaxChar = 128;
	private int adboutmeMaxChar = 2000;
	private int interestMaxChar = 2000;
	/**
	 * Text before the latest edit. All three watchers share it, and each reads it only within the
	 * callbacks of the same edit.
	 */
	private String currentTxt;
	/**
	 * Because the load sets this flag and never clears it, a failed load is retried only from its
	 * alert, not by returning to the screen.
	 */
	private boolean getProfileLoaded = false;



	// detect change profile information
	private final TextWatcher headlineEditorWatcher = new TextWatcher() {
		// Saves the text as it was before the edit, so onTextChanged can put it back.
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			currentTxt = s.toString();
		}

		// Example with the 128 limit: pasting 10 characters into a 125-character headline gives
		// s.length() 135. The field then returns to the 125-character text saved in
		// beforeTextChanged.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// If building the toast throws, the restore already done stays in place and the error
			// is dropped.
			try{
				if (s.length() > headlineMaxChar){
					// The watcher is detached while the old text goes back, so setText does not
					// run this watcher's callbacks for the restore itself.
					headline.removeTextChangedListener(this);
					headline.setText(currentTxt);
					// start is where the rejected edit began, a position that also exists in the
					// restored text, so the cursor returns there.
					headline.setSelection(start);
					headline.addTextChangedListener(this);
					// The toast uses the shared custom layout MultiPurposeTab.toastId and is
					// created on Init.instance rather than on this activity.
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate( MultiPurposeTab.toastId,
							(ViewGroup) findViewById(R.id.toast_layout_root));
					ImageView image = (ImageView) layout.findViewById(R.id.image);
					image.setImageResource(R.drawable.info);
					TextView toastTxt = (TextView) layout.findViewById(R.id.text);
					toastTxt.setText(getString(R.string.headline_count_reach_limit));
					Toast toast = new Toast(Init.instance);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setView(layout);
					// Duration 0 is the value of Toast.LENGTH_SHORT.
					toast.setDuration(0);
					toast.show();
				}
			}catch(Exception e){
			}
		}

		// This also runs for text set by getProfileInfo. The delayed reset after the fill clears
		// the flag again.
		public void afterTextChanged(Editable s) {
			isChanged = true;
		}
	};

	/**
	 * Same guard as the headline watcher, using adboutmeMaxChar and the about me limit message.
	 */
	private final TextWatcher aboutmeEditorWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			currentTxt = s.toString();
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			try{
				if (s.length() > adboutmeMaxChar){
					aboutme.removeTextChangedListener(this);
					aboutme.setText(currentTxt);
					aboutme.setSelection(start);
					aboutme.addTextChangedListener(this);
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(MultiPurposeTab.toastId,
							(ViewGroup) findViewById(R.id.toast_layout_root));
					ImageView image = (ImageView) layout.findViewById(R.id.image);
					image.setImageResource(R.drawable.info);
					TextView toastTxt = (TextView) layout.findViewById(R.id.text);
					toastTxt.setText(getString(R.string.aboutme_count_reach_limit));
					Toast toast = new Toast(Init.instance);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setView(layout);
					toast.setDuration(0);
					toast.show();
				}
			}catch(Exception e){
			}
		}

		public void afterTextChanged(Editable s) {
			isChanged = true;
		}
	};

	/**
	 * Same guard again for interest, using interestMaxChar and its own message.
	 */
	private final TextWatcher interestEditorWatcher = new TextWatcher(){
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			currentTxt = s.toString();
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			try{
				if (s.length() > interestMaxChar){
					interest.removeTextChangedListener(this);
					interest.setText(currentTxt);
					interest.setSelection(start);
					interest.addTextChangedListener(this);
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(MultiPurposeTab.toastId,
							(ViewGroup) findViewById(R.id.toast_layout_root));
					ImageView image = (ImageView) layout.findViewById(R.id.image);
					image.setImageResource(R.drawable.info);
					TextView toastTxt = (TextView) layout.findViewById(R.id.text);
					toastTxt.setText(getString(R.string.interest_count_reach_limit));
					Toast toast = new Toast(Init.instance);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setView(layout);
					toast.setDuration(0);
					toast.show();
				}
			}catch(Exception e){
			}
		}

		public void afterTextChanged(Editable s) {
			isChanged = true;
		}
	};

	/**
	 * False while the slots show the header photos. True while they show the regular photo
	 * placeholders, and then doFileUpload adds more=true.
	 */
	private boolean moreUpload = false;

	// Extracts the three-digit centimetre value from a "feet - cm" height label, defaulting to 165
	private String heightInCm(String hgt){
		String out = "";
		try{
			int l=hgt.length();
			// Labels of ten or more characters are split on " - ", and the second part is kept
			// only if it is exactly three characters long. For example, a label such as 5' 7" -
			// 170 gives 170.
			if(l>=10){
				String size[] = hgt.split(" - ");
				// A label without " - " splits into one element, so reading size[1] throws and the
				// catch returns an empty string instead of 165.
				if(size!=null && size[1]!=null && size[1].length()==3){
					return size[1];
				}
			}
			else if(l==3){
				// A three-character value is taken as a centimetre string already, such as a
				// stored 170.
				return hgt;
			}
			// Any other length, or a split whose second part is not three characters long, falls
			// back to 165.
			out = "165";
		}
		catch(Exception e){
			// A null label or a failed split returns an empty string. Integer.valueOf in
			// saveProfile then throws, and that save is dropped by its catch.
			out = "";
		}
		return out;
	}


	/**
	 * Shared by both public view radios. Switching to On takes effect at once. Switching to Off
	 * waits for confirmation: YES clears publicviewOn, while NO checks On again and leaves the
	 * flag true.
	 */
	View.OnClickListener publicviewRadioOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				// This is set before the confirmation, so even a declined switch marks the form as
				// changed.
				isChanged = true;
				// Perform action on clicks
				if (publicviewOnRadioBtn.isChecked()) {
					publicviewOn = true;
				} else if (publicviewOffRadioBtn.isChecked()) {
					// The Off radio stays checked while the prompt is open. Only the NO button
					// moves the check back.
					final AlertDialog.Builder builder = new AlertDialog.Builder(UploadPhotos.this, R.style.Theme_Sherlock_Dialog)
					.setMessage(R.string.public_view_change_confirmation)
					.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							publicviewOn = false;
						}
					})
					.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							publicviewOnRadioBtn.setChecked(true);
							dialog.cancel();
						}
					});

					// The dialog is shown before its message and buttons are styled, because an
					// AlertDialog returns those views from findViewById and getButton only after
					// show has built them.
					AlertDialog alert = builder.create();
					alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
					alert.show();
					// if not tablet than capped the length of the message
					if(MultiPurposeTab.tabletSize==false){
						TextView textView = (TextView) alert.findViewById(android.R.id.message);
						if(textView!=null){
							textView.setMaxWidth(250);
						}
					}
					// Both buttons get white text, a sans-serif face and the shared button
					// background. The same styling is repeated for the other alerts in this class.
					Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
					if(b!=null){
						b.setTextColor(Color.WHITE);
						b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
						b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
					}
					b = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
					if(b!=null){
						b.setTextColor(Color.WHITE);
						b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
						b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
					}
				}
			} catch(Exception e){
			}
		}
	};

	/**
	 * Spotlight switches without confirmation. The flag follows whichever radio is checked, and
	 * every click counts as a change.
	 */
	View.OnClickListener spotlightRadioOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			isChanged = true;
			// Perform action on clicks
			if (spotlightOnRadioBtn.isChecked()) {
				spotlightOn = true;
			} else if (spotlightOffRadioBtn.isChecked()) {
				spotlightOn = false;
			}
		}
	};

	/**
	 * Registered in onResume for the CHECKIMG action and unregistered in onDestroy. It only raises
	 * the delImage flags.
	 */
	public MessageReceiver messageReceiver = new MessageReceiver();

	/**
	 * Loads the user's profile and fills the form. The request goes out in the background. 500 ms
	 * later on Init.handler, the result is read from ProfileController and each usable value is
	 * copied into its widget, followed by the three header bitmaps. A null result offers a retry
	 * or leaving. The progress dialog closes on its own 800 ms timer, not when the fill ends.
	 */
	private void getProfileInfo() {
		try {
			// Set at the start, so onResume starts no second load while this one runs, and none
			// after it fails.
			getProfileLoaded = true;
			// Each photo slot's height is set to its current width, so the three slots are square.
			textView00.getLayoutParams().height = textView00.getWidth();
			textView01.getLayoutParams().height = textView01.getWidth();
			textView02.getLayoutParams().height = textView02.getWidth();

			// show progress dialog
			dialog = new ProgressDialog(UploadPhotos.this, R.style.AppTheme);
			dialog.setTitle(R.string.profile);
			dialog.setMessage(getString(R.string.loading));
			if (dialog != null && !dialog.isShowing()) {
				// Showing is posted through Init.handler and then runOnUiThread, so the dialog
				// appears on the UI thread whichever thread Init.handler serves.
				Init.handler.post(new Runnable() {
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									dialog.onStart();
									dialog.show();
								} catch (Exception e) {
								}
							}
						});
					}
				});
			}

			// The work is handed to Init.threadPool, which starts an AsyncTask on a new cached
			// thread pool. onPostExecute is empty; every result arrives through runnables posted
			// from doInBackground.
			Init.threadPool.submit(new Runnable() {
				public void run() {
					new AsyncTask<Integer, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Integer... params) {
							// request the profile of the local user
							IMService.httpPostSE.exe(new IMService.HttpPostSerialExecutor.Params(false, 0,
									IMService.username, null, null, null, null, null, null,
									"'" + IMService.username + "'", null, null, false,
									"getProfileList", true, false, false));

							// The profile request above is issued first. Then 500 ms later the
							// stored profile for IMService.username is read back. If
							// ProfileController holds nothing for the user at that moment,
							// profileInfo is null and the retry prompt appears.
							Init.handler.postDelayed(new Runnable() {
								public void run() {
									profileInfo = ProfileController.getProfileInfo(IMService.username);
									// Throughout this fill, an empty value or the text null in any
									// letter case counts as no value and leaves the widget as it
									// was.
									if (profileInfo != null) {

										// age
										if (profileInfo.mage != null && !profileInfo.mage.equals("")
												&& Init.isInteger.matcher(profileInfo.mage).matches()) {
											// IMService.age changes only when mage matches
											// Init.isInteger; otherwise the previous age stays.
											IMService.age = Integer.valueOf(profileInfo.mage);
										}

										// title: status
										if (profileInfo.mphotoapproval != null
												&& !profileInfo.mphotoapproval.equals("")) {
											// The approval status follows the update_profile text
											// after a dash, upper-cased; for example, approved
											// appears as APPROVED.
											titleTxt.setText(getString(R.string.update_profile) + " - "
													+ profileInfo.mphotoapproval.toUpperCase(Locale.ENGLISH));
										}

										// country
										if (country != null && profileInfo.mcountry != null
												&& !profileInfo.mcountry.equals("")
												&& !profileInfo.mcountry.toLowerCase(Locale.ENGLISH).equals("null")) {
											// A usable country also updates IMService.country
											// before the spinner is matched.
											IMService.country = profileInfo.mcountry;
											// Like the other text-matched spinners below, matching
											// is by exact item text. The first equal item is
											// selected, and a value with no match leaves the
											// current selection.
											for (int i = 0; i < country.getAdapter().getCount(); i++) {
												if (profileInfo.mcountry
														.equals(country.getAdapter().getItem(i).toString())) {
													country.setSelection(i);
													break;
												}
											}
										}

										// headline
										if (headline != null && profileInfo.mheadline != null
												&& !profileInfo.mheadline.equals("")
												&& !profileInfo.mheadline.toLowerCase(Locale.ENGLISH)
														.equals("null")) {
											try {
												// Headline and about me are stored URL-encoded. For
												// example, Hi%2C+there decodes to Hi, there. A
												// malformed escape throws and leaves the field
												// unchanged.
												headline.setText(URLDecoder.decode(profileInfo.mheadline, "UTF-8"));
											} catch (Exception e) {
											}
										}

										// photo public view
										if (publicviewOnRadioBtn != null && publicviewOffRadioBtn != null
												&& profileInfo.mpublicview != null
												&& !profileInfo.mpublicview.equals("")) {
											// Only the exact text True turns public view on. Any
											// other non-empty value, such as true or False, checks
											// Off. setChecked does not fire the click listener, so
											// no confirmation appears.
											if (profileInfo.mpublicview.equals("True")) {
												publicviewOn = true;
												publicviewOnRadioBtn.setChecked(true);
											} else {
												publicviewOn = false;
												publicviewOffRadioBtn.setChecked(true);
											}
										}

										// about me
										if (aboutme != null && profileInfo.maboutuser != null
												&& !profileInfo.maboutuser.equals("")
												&& !profileInfo.maboutuser.toLowerCase(Locale.ENGLISH).equals("null")) {
											try {
												aboutme.setText(URLDecoder.decode(profileInfo.maboutuser, "UTF-8"));
											} catch (Exception e) {
											}
										}

										// relationship status
										if (relationship != null && profileInfo.mrelationship != null
												&& !profileInfo.mrelationship.equals("")) {
											// Relationship is matched by fixed position, not by
											// text, so these five indices must stay in step with
											// R.array.relationship_array. Any other value leaves
											// the spinner alone.
											if (profileInfo.mrelationship.equals("Single")) {
												relationship.setSelection(0);
											} else if (profileInfo.mrelationship.equals("Separated")) {
												relationship.setSelection(1);
											} else if (profileInfo.mrelationship.equals("Divorced")) {
												relationship.setSelection(2);
											} else if (profileInfo.mrelationship.equals("Married")) {
												relationship.setSelection(3);
											} else if (profileInfo.mrelationship.equals("Widow/Widower")) {
												relationship.setSelection(4);
											}
										}

										// intent
										if (intent != null && profileInfo.mintent != null
												&& !profileInfo.mintent.equals("")
												&& !profileInfo.mintent.toLowerCase(Locale.ENGLISH).equals("null")) {
											// In meditation mode the intent row is hidden and
											// reset to its first item whenever a stored intent
											// exists.
											if (!IMService.isMeditation) {
												if (profileInfo.mintent.equals("Looking For A Relationship")) {
													intent.setSelection(0);
												} else if (profileInfo.mintent.equals("Looking For Friends")) {
													intent.setSelection(1);
												} else if (profileInfo.mintent.equals("Private Messaging")) {
													intent.setSelection(2);
												} else if (profileInfo.mintent.equals("Prefer Not To Say")) {
													intent.setSelection(3);
												}
											} else {
												intent.setSelection(0);
											}
										}

										// photo spotlight
										if (spotlightOnRadioBtn != null && spotlightOffRadioBtn != null
												&& profileInfo.mspotlight != null
												&& !profileInfo.mspotlight.equals("")) {
											if (profileInfo.mspotlight.equals("True")) {
												spotlightOn = true;
												spotlightOnRadioBtn.setChecked(true);
											} else {
												spotlightOn = false;
												spotlightOffRadioBtn.setChecked(true);
											}
										}

										// birthdate
										if (birthdate != null && profileInfo.mbirthdate != null
												&& !profileInfo.mbirthdate.equals("")
												&& !profileInfo.mbirthdate.toLowerCase(Locale.ENGLISH).equals("null")
												) {
											// The date is parsed, shown and saved again in the
											// device's zone, so a save keeps the same day. A parse
											// failure leaves the field empty or unchanged.
											try {
												Date date = sdf.parse(profileInfo.mbirthdate);
												// The field shows the date as numeric
												// month/day/year: 1990-03-15 from the server becomes
												// 03/15/1990.
												CharSequence strDate = DateFormat.format("MM/dd/yyyy", date);
												birthdate.setText(strDate);
												// the save's age check reads the stored date until the picker sets another
												Calendar c = Calendar.getInstance();
												c.setTime(date);
												// Calendar months start at 0, so a March birthdate
												// stores 2 in mMonth.
												mYear = c.get(Calendar.YEAR);
												mMonth = c.get(Calendar.MONTH);
												mDay = c.get(Calendar.DAY_OF_MONTH);
											} catch (ParseException ex) {
											}
										}

										// height
										if (height != null && profileInfo.mheight != null
												&& !profileInfo.mheight.equals("")
												&& !profileInfo.mheight.toLowerCase(Locale.ENGLISH).equals("null")
												) {
											// The stored height is a centimetre string, so each
											// label goes through heightInCm before comparing. A
											// stored 170 selects the first label whose centimetre
											// part is 170.
											for (int i = 0; i < height.getAdapter().getCount(); i++) {
												if (profileInfo.mheight.equals(heightInCm(
														height.getAdapter().getItem(i).toString()))) {
													height.setSelection(i);
													break;
												}
											}
										}

										// religious
										if (profileInfo.mreligious != null && !profileInfo.mreligious.equals("")
												&& !profileInfo.mreligious.toLowerCase(Locale.ENGLISH).equals("null")
												) {
											for (int i = 0; i < religious.getAdapter().getCount(); i++) {
												if (profileInfo.mreligious
														.equals(religious.getAdapter().getItem(i).toString())) {
													religious.setSelection(i);
													break;
												}
											}
										}

										// languages
										if (languages != null && profileInfo.mlanguages != null
												&& !profileInfo.mlanguages.equals("")
												&& !profileInfo.mlanguages.toLowerCase(Locale.ENGLISH).equals("null")
												) {
											// Languages, diet and interest are copied as stored,
											// without URL decoding. Languages and diet must stay
											// comma-separated option names for their dialogs to
											// tick them.
											languages.setText(profileInfo.mlanguages);
										}

										// ethnic
										if (ethnic != null && profileInfo.methnic != null
												&& !profileInfo.methnic.equals("")
												&& !profileInfo.methnic.toLowerCase(Locale.ENGLISH).equals("null")
												) {
											for (int i = 0; i < ethnic.getAdapter().getCount(); i++) {
												if (profileInfo.methnic
														.equals(ethnic.getAdapter().getItem(i).toString())) {
													ethnic.setSelection(i);
													break;
												}
											}
										}

										// bodytype
										if (bodytype != null && profileInfo.mbodytype != null
												&& !profileInfo.mbodytype.equals("")
												&& !profileInfo.mbodytype.toLowerCase(Locale.ENGLISH).equals("null")
												) {
											for (int i = 0; i < bodytype.getAdapter().getCount(); i++) {
												if (profileInfo.mbodytype
														.equals(bodytype.getAdapter().getItem(i).toString())) {
													bodytype.setSelection(i);
													break;
												}
											}
										}

										// highestedu
										if (highestedu != null && profileInfo.meducation != null
												&& !profileInfo.meducation.equals("")
												&& !profileInfo.meducation.toLowerCase(Locale.ENGLISH).equals("null")
												) {
											for (int i = 0; i < highestedu.getAdapter().getCount(); i++) {
												if (profileInfo.meducation
														.equals(highestedu.getAdapter().getItem(i).toString())) {
													highestedu.setSelection(i);
													break;
												}
											}
										}

										// occupation
										if (occupation != null && profileInfo.moccupation != null
												&& !profileInfo.moccupation.equals("")
												&& !profileInfo.moccupation.toLowerCase(Locale.ENGLISH).equals("null")
												) {
											for (int i = 0; i < occupation.getAdapter().getCount(); i++) {
												if (profileInfo.moccupation
														.equals(occupation.getAdapter().getItem(i).toString())) {
													occupation.setSelection(i);
													break;
												}
											}
										}

										// sports
										if (sports != null && profileInfo.mexercise != null
												&& !profileInfo.mexercise.equals("")
												&& !profileInfo.mexercise.toLowerCase(Locale.ENGLISH).equals("null")
												) {
											for (int i = 0; i < sports.getAdapter().getCount(); i++) {
												if (profileInfo.mexercise
														.equals(sports.getAdapter().getItem(i).toString())) {
													sports.setSelection(i);
													break;
												}
											}
										}

										// diet
										if (diet != null && profileInfo.mdiet != null && !profileInfo.mdiet.equals("")
												&& !profileInfo.mdiet.toLowerCase(Locale.ENGLISH).equals("null")
												) {
											diet.setText(profileInfo.mdiet);
										}

										// smoke
										if (smoke != null && profileInfo.msmoke != null
												&& !profileInfo.msmoke.equals("")
												&& !profileInfo.msmoke.toLowerCase(Locale.ENGLISH).equals("null")
												) {
											for (int i = 0; i < smoke.getAdapter().getCount(); i++) {
												if (profileInfo.msmoke
														.equals(smoke.getAdapter().getItem(i).toString())) {
													smoke.setSelection(i);
													break;
												}
											}
										}

										// drink
										if (drink != null && profileInfo.mdrink != null
												&& !profileInfo.mdrink.equals("")
												&& !profileInfo.mdrink.toLowerCase(Locale.ENGLISH).equals("null")
												) {
											for (int i = 0; i < drink.getAdapter().getCount(); i++) {
												if (profileInfo.mdrink
														.equals(drink.getAdapter().getItem(i).toString())) {
													drink.setSelection(i);
													break;
												}
											}
										}

										// bodyarts
										if (bodyarts != null && profileInfo.mbodyarts != null
												&& !profileInfo.mbodyarts.equals("")
												&& !profileInfo.mbodyarts.toLowerCase(Locale.ENGLISH).equals("null")
												) {
											for (int i = 0; i < bodyarts.getAdapter().getCount(); i++) {
												if (profileInfo.mbodyarts
														.equals(bodyarts.getAdapter().getItem(i).toString())) {
													bodyarts.setSelection(i);
													break;
												}
											}
										}

										// havekids
										if (havekids != null && profileInfo.mhavekids != null
												&& !profileInfo.mhavekids.equals("")
												&& !profileInfo.mhavekids.toLowerCase(Locale.ENGLISH).equals("null")
												) {
											for (int i = 0; i < havekids.getAdapter().getCount(); i++) {
												if (profileInfo.mhavekids
														.equals(havekids.getAdapter().getItem(i).toString())) {
													havekids.setSelection(i);
													break;
												}
											}
										}

										// wantkids
										if (wantkids != null && profileInfo.mwantkids != null
												&& !profileInfo.mwantkids.equals("")
												&& !profileInfo.mwantkids.toLowerCase(Locale.ENGLISH).equals("null")
												) {
											for (int i = 0; i < wantkids.getAdapter().getCount(); i++) {
												if (profileInfo.mwantkids
														.equals(wantkids.getAdapter().getItem(i).toString())) {
													wantkids.setSelection(i);
													break;
												}
											}
										}

										// interest
										if (interest != null && profileInfo.minterest != null
												&& !profileInfo.minterest.equals("")
												&& !profileInfo.minterest.toLowerCase(Locale.ENGLISH).equals("null")
												) {
											interest.setText(profileInfo.minterest);
										}

										// state
										if (state != null && profileInfo.mstate != null
												&& !profileInfo.mstate.equals("")
												&& !profileInfo.mstate.toLowerCase(Locale.ENGLISH).equals("null")
												) {
											// The state list depends on the country, so the
											// adapter is rebuilt from the state resource for the
											// selected country position before the stored state is
											// matched. This adapter keeps every resource entry;
											// the country listener's rebuild leaves out All
											// Regions.
											ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
													getBaseContext(), Init.stateArray
															.getStateArrayResId(country.getSelectedItemPosition()),
													R.layout.spinner_text_grey);
											adapter.setDropDownViewResource(
													android.R.layout.simple_spinner_dropdown_item);
											state.setAdapter(adapter);
											for (int i = 0; i < state.getAdapter().getCount(); i++) {
												if (profileInfo.mstate
														.equals(state.getAdapter().getItem(i).toString())) {
													state.setSelection(i);
													break;
												}
											}
										}

										// Base for the header image addresses, with width and
										// height taken from Init.oneHundredTwentyEightDp. The slot
										// name and .jpg are appended per slot below.
										url = "http://www.chatapp.example/uploader/" + "image.php" + "?width="
												+ Init.oneHundredTwentyEightDp + "&height="
												+ Init.oneHundredTwentyEightDp + "&image=/users/headerimg/"
												+ IMService.username;
		
										// For approved photos each file name gains _approved, so
										// header_left becomes header_left_approved.jpg.
										if (profileInfo.mphotoapproval != null) {
											if (profileInfo.mphotoapproval.equals("approved")) {
												apprStr = "_approved";
											}
										}
		
										// load bitmap
										Init.bitmapCacheFiles.put("loadBitmap_" + IMService.username + "_header_left_100_360", true);
										// The helper returns the bitmap directly. A null result
										// leaves the slot with its default background and label.
										b = IMService.imageHelperSE.exe(new ImageHelper.ImageHelperSerialExecutor.Params(url + "/header_left"
												+ apprStr + ".jpg", null, 128, 128, 360, false, false,
												"loadBitmap", true));
										if (b != null) {
											textView00.setText("");
											textView00
													.setBackgroundDrawable(new BitmapDrawable(b));
										}
		
										Init.bitmapCacheFiles.put("loadBitmap_" + IMService.username + "_header_center_100_360", true);
										b2 = IMService.imageHelperSE.exe(new ImageHelper.ImageHelperSerialExecutor.Params(url + "/header_center"
												+ apprStr + ".jpg", null, 128, 128, 360, false, false,
												"loadBitmap", true));
										if (b2 != null) {
											textView01.setText("");
											textView01
													.setBackgroundDrawable(new BitmapDrawable(b2));
										}
		
										Init.bitmapCacheFiles.put("loadBitmap_" + IMService.username + "_header_right_100_360", true);
										b3 = IMService.imageHelperSE.exe(new ImageHelper.ImageHelperSerialExecutor.Params(url + "/header_right"
												+ apprStr + ".jpg", null, 128, 128, 360, false, false,
												"loadBitmap", true));
										if (b3 != null) {
											textView02.setText("");
											textView02
													.setBackgroundDrawable(new BitmapDrawable(b3));
										}

										// Setting spinner selections fires their selection
										// listeners, and setting text fires the watchers, which
										// all set isChanged. Clearing the flag 800 ms later keeps
										// the loaded values from counting as user edits.
										Init.handler.postDelayed(new Runnable() {
											public void run() {
												runOnUiThread(new Runnable() {
													public void run() {
														isChanged = false;
													}
												});
											}
										}, 800);
									} else {
										// show alert prompt
										AlertDialog.Builder builder = new AlertDialog.Builder(UploadPhotos.this,
												R.style.Theme_Sherlock_Dialog);
										// A missing profile shows a prompt that cannot be
										// cancelled: YES runs the whole load again, and NO closes
										// the screen.
										builder.setMessage(getString(R.string.load_profile_failed))
												.setCancelable(false)
												.setPositiveButton(getString(R.string.YES),
														new DialogInterface.OnClickListener() {
															public void onClick(final DialogInterface d,
																	final int id) {
																// The retry runs getProfileInfo again, which builds
																// a new progress dialog and new timers.
																getProfileInfo();
															}
														})
												.setNegativeButton(getString(R.string.NO),
														new DialogInterface.OnClickListener() {
															public void onClick(
																	final DialogInterface dialog,
																	final int id) {
																dialog.cancel();
																UploadPhotos.this.finish();
															}
														});
										AlertDialog alert = builder.create();
										alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
										alert.show();

										if (!MultiPurposeTab.tabletSize) {
											TextView textView = (TextView) alert
													.findViewById(android.R.id.message);
											if (textView != null) {
												textView.setMaxWidth(250);
											}
										}

										// This local Button b hides the bitmap field b inside this
										// block, so the left header bitmap is not touched.
										Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
										if (b != null) {
											b.setTextColor(Color.WHITE);
											b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
											b.setBackgroundDrawable(getResources()
													.getDrawable(R.drawable.button_background));
										}

										b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
										if (b != null) {
											b.setTextColor(Color.WHITE);
											b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
											b.setBackgroundDrawable(getResources()
													.getDrawable(R.drawable.button_background));
										}
									}
								}
							}, 500);

							// Dismissal happens about 800 ms after this post and waits for no
							// signal from the fill. The dialog is made non-cancelable first, and
							// any error is ignored.
							Init.handler.post(new Runnable() {
								public void run() {
									Init.handler.postDelayed(new Runnable() {
										public void run() {
											runOnUiThread(new Runnable() {
												public void run() {
													try {
														dialog.setCancelable(false);
														dialog.dismiss();
													} catch (Exception e) {
													}
												}
											});
										}
									}, 800);
								}
							});
							// The return value goes nowhere, since onPostExecute is empty.
							return true;
						}

						@Override
						protected void onPostExecute(Boolean run) {
						}
					}.executeOnExecutor(Executors.newCachedThreadPool());
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Back returns true on every path, so the default back handling never runs from the key. The
	 * branches below decide whether and how to leave. Keys other than back and menu go to
	 * Activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean handled = false;
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_MENU:
			// The menu key is swallowed but reported as not handled.
			break;
		case KeyEvent.KEYCODE_BACK:
			// Blank headline and about me after trimming count as an unfilled profile. The prompt
			// then offers to leave now or to open account deletion. If either field is null, this
			// branch is skipped.
			if(headline != null && headline.getText().toString().trim().equals("") &&
			aboutme != null && aboutme.getText().toString().trim().equals(""))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog)
				.setMessage(R.string.ignore_update_profile)
				.setPositiveButton(R.string.update_my_profile_later, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Leaves without saving anything.
						finish();
						}
				})
				.setNegativeButton(getString(R.string.delete_your_account), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						finish();
						// NeedABreak opens with the extra delete set to true. REORDER_TO_FRONT
						// brings an existing instance forward instead of stacking a new one.
						Intent intent = new Intent(UploadPhotos.this, NeedABreak.class);
						intent.putExtra("delete", true);
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
				alert.show();
				if(!MultiPurposeTab.tabletSize)
				{
					TextView textView = (TextView) alert.findViewById(android.R.id.message);
					if(textView != null) textView.setMaxWidth(250);
		        }
				
				
				Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
				if (button != null) {
					button.setTextColor(Color.WHITE);
					button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
					button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
				}
				
				button = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
				if (button != null) {
					button.setTextColor(Color.WHITE);
					button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
					button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
				}
			}
			else if(isChanged){
				// With pending edits the user is asked to save. NO only closes the prompt and
				// stays on the screen.
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog);
				builder.setMessage(getString(R.string.makesure_saveprofile))
			       .setCancelable(false)
			       .setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
			           @Override
			           public void onClick(final DialogInterface d, final int which) {
			        	   // Saves through the no-argument saveProfile, which skips the text
			        	   // checks and age check that the save button runs.
			        	   saveProfile();
			               
			           }
			       })
			       .setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
			           @Override
			           public void onClick(final DialogInterface dialog, final int id) {
			                dialog.cancel();
			           }
			       });
				AlertDialog alert = builder.create();
				alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
				alert.show();
				if(!MultiPurposeTab.tabletSize)
				{
					TextView textView = (TextView) alert.findViewById(android.R.id.message);
					if(textView != null) textView.setMaxWidth(250);
		        }
				Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
				if (button != null) {
					button.setTextColor(Color.WHITE);
					button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
					button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
				}
				
				button = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
				if (button != null) {
					button.setTextColor(Color.WHITE);
					button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
					button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
				}
			}
			else finish();
		    handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, keyEvent);
			break;
		}
		
		return handled;
	}

	/**
	 * Reads every widget and passes its value to the 24-argument saveProfile. Spinners send their
	 * display text, height goes as the centimetre number from heightInCm, and the birthdate is
	 * reformatted to yyyy-MM-dd. Any failure, such as an unreadable height or a spinner with no
	 * selected item, drops the save without a message.
	 */
	private void saveProfile() {
		try{
			Date date = new Date();
			try{
				// The deprecated Date(String) parser reads the field's MM/dd/yyyy text, such as
				// 03/15/1990. Empty or unreadable text throws, and today's date is sent instead.
				date = new Date(birthdate.getText().toString());
			}catch(Exception ex2){}
			// sdf turns the date back into server form, 1990-03-15, and heightInCm gives, for
			// example, 170 from the selected label.
			saveProfile(headline.getText().toString(), aboutme.getText().toString(), publicviewOn, 
				relationship.getSelectedItem().toString(), 
				intent.getSelectedItem().toString(), spotlightOn, sdf.format(date), 
				Integer.valueOf(heightInCm(height.getSelectedItem().toString())), 
				country.getSelectedItem().toString(), state.getSelectedItem().toString(), 
				religious.getSelectedItem().toString(), languages.getText().toString(), 
				ethnic.getSelectedItem().toString(), bodytype.getSelectedItem().toString(), 
				highestedu.getSelectedItem().toString(), occupation.getSelectedItem().toString(), 
				sports.getSelectedItem().toString(), diet.getText().toString(), 
				smoke.getSelectedItem().toString(), drink.getSelectedItem().toString(), 
				bodyarts.getSelectedItem().toString(), havekids.getSelectedItem().toString(), 
				wantkids.getSelectedItem().toString(), interest.getText().toString());
		}catch(Exception ex){
		}
	}

	// Toggles the three photo slots between the header photos and the regular photo placeholders.
	private void switchUpload() {
		try{
		// moreUpload true means the slots show regular photo placeholders, so this branch returns
		// to the header photos.
		if (moreUpload) {
			if(textView00 != null)
			{
				// A missing left bitmap is fetched again after 500 ms. Meanwhile the slot shows
				// the default face and label, and a successful fetch replaces them.
				if(b == null){
					// Each missing bitmap creates its own progress dialog in the shared field. The
					// dismiss timers close whichever instance the field holds when they fire.
					dialog = new ProgressDialog(UploadPhotos.this, R.style.AppTheme);
					dialog.setTitle(R.string.profile);
					dialog.setMessage(getString(R.string.loading));
					if (dialog!=null && !dialog.isShowing()){
						Init.handler.post(new Runnable(){
						@Override
						public void run() {
							runOnUiThread(new Runnable(){
								@SuppressWarnings("deprecation") 
								@Override
							    public void run(){
									try{
										dialog.onStart();
										dialog.show();
									} catch(Exception ex){
									}
								}
							});
						}
					});
					}
					Init.threadPool.submit(new Runnable(){
		                           @Override
		                           public void run() {
		                                   new AsyncTask<Integer, Void, Boolean>(){
		                                           @Override
		                                           protected Boolean doInBackground(Integer... params) {
		                                        	   Init.handler.postDelayed(new Runnable(){
       	                                				@Override
	                   									public void run() {
		                                				// Uses url and apprStr as getProfileInfo left them,
		                                				// so the same file name is requested as during the
		                                				// load.
		                                				b = IMService.imageHelperSE.exe(new ImageHelper.ImageHelperSerialExecutor.Params(url + "/header_left" + apprStr + ".jpg", null, 128, 128, 360, false, false, "loadBitmap", true));
														if(b != null)
														{
															textView00.setText("");
															textView00.setBackgroundDrawable(new BitmapDrawable(b));
														}
		                                        	   		}
		                                        	    }, 500);
		                                        	   Init.handler.post(new Runnable(){
	                                        				@Override
                   									public void run() {
	                                        				Init.handler.postDelayed(new Runnable(){
	                                        				@Override
														public void run() {
	                                        				runOnUiThread(new Runnable(){
	                                        					@SuppressWarnings("deprecation") 
																@Override
	                                        				    public void run(){
	                                        						try{
	                                        							dialog.setCancelable(false);
	                                        							dialog.dismiss();
	                                        						} catch(Exception ex){
	                                        						}
	                                        					}
	                                        					});
													}
		                                        	   		}, 800);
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
				// Runs before the delayed fetch, so the slot shows the current bitmap, or the
				// default face and header label, at once.
				if(b != null)
				{
					textView00.setText("");
					textView00.setBackgroundDrawable(new BitmapDrawable(b));
				}
				else
				{
					textView00.setBackgroundResource(R.drawable.userface_default);
					textView00.setText(getString(R.string.header1));
				}
			}
			if(textView01 != null)
			{
				if(b2 == null){
					dialog = new ProgressDialog(UploadPhotos.this, R.style.AppTheme);
					dialog.setTitle(R.string.profile);
					dialog.setMessage(getString(R.string.loading));
					if (dialog!=null && !dialog.isShowing()){
						Init.handler.post(new Runnable(){
						@Override
						public void run() {
							runOnUiThread(new Runnable(){
								@SuppressWarnings("deprecation") 
								@Override
							    public void run(){
									try{
										dialog.onStart();
										dialog.show();
									} catch(Exception ex){
									}
								}
							});
						}
					});
					}
					Init.threadPool.submit(new Runnable(){
		                           @Override
		                           public void run() {
		                                   new AsyncTask<Integer, Void, Boolean>(){
		                                           @Override
		                                           protected Boolean doInBackground(Integer... params) {
		                                        	   Init.handler.postDelayed(new Runnable(){
       	                                				@Override
	                   									public void run() {
		                                				b2 = IMService.imageHelperSE.exe(new ImageHelper.ImageHelperSerialExecutor.Params(url + "/header_center" + apprStr + ".jpg", null, 128, 128, 360, false, false, "loadBitmap", true));
														if(b2 != null)
														{
															textView01.setText("");
															textView01.setBackgroundDrawable(new BitmapDrawable(b2));
														}
		                                        	   		}
		                                        	    }, 500);
		                                        	   Init.handler.post(new Runnable(){
	                                        				@Override
                   									public void run() {
	                                        				Init.handler.postDelayed(new Runnable(){
	                                        				@Override
														public void run() {
	                                        				runOnUiThread(new Runnable(){
	                                        					@SuppressWarnings("deprecation") 
																@Override
	                                        				    public void run(){
	                                        						try{
	                                        							dialog.setCancelable(false);
	                                        							dialog.dismiss();
	                                        						} catch(Exception ex){
	                                        						}
	                                        					}
	                                        					});
													}
		                                        	   		}, 800);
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
				if(b2 != null)
				{
					textView01.setText("");
					textView01.setBackgroundDrawable(new BitmapDrawable(b2));
				}
				else
				{
					textView01.setBackgroundResource(R.drawable.userface_default);
					textView01.setText(getString(R.string.header2));
				}
			}
			if(textView02 != null)
			{
				if(b3 == null){
					dialog = new ProgressDialog(UploadPhotos.this, R.style.AppTheme);
					dialog.setTitle(R.string.profile);
					dialog.setMessage(getString(R.string.loading));
					if (dialog!=null && !dialog.isShowing()){
						Init.handler.post(new Runnable(){
						@Override
						public void run() {
							runOnUiThread(new Runnable(){
								@SuppressWarnings("deprecation") 
								@Override
							    public void run(){
									try{
										dialog.onStart();
										dialog.show();
									} catch(Exception ex){
									}
								}
							});
						}
					});
					}
					Init.threadPool.submit(new Runnable(){
		                           @Override
		                           public void run() {
		                                   new AsyncTask<Integer, Void, Boolean>(){
		                                           @Override
		                                           protected Boolean doInBackground(Integer... params) {
		                                        	   Init.handler.postDelayed(new Runnable(){
       	                                				@Override
	                   									public void run() {
		                                				b3 = IMService.imageHelperSE.exe(new ImageHelper.ImageHelperSerialExecutor.Params(url + "/header_right" + apprStr + ".jpg", null, 128, 128, 360, false, false, "loadBitmap", true));
														if(b3 != null)
														{
															textView02.setText("");
															textView02.setBackgroundDrawable(new BitmapDrawable(b3));
														}
		                                        	   		}
		                                        	    }, 500);
		                                        	   Init.handler.post(new Runnable(){
	                                        				@Override
                   									public void run() {
	                                        				Init.handler.postDelayed(new Runnable(){
	                                        				@Override
														public void run() {
	                                        				runOnUiThread(new Runnable(){
	                                        					@SuppressWarnings("deprecation") 
																@Override
	                                        				    public void run(){
	                                        						try{
	                                        							dialog.setCancelable(false);
	                                        							dialog.dismiss();
	                                        						} catch(Exception ex){
	                                        						}
	                                        					}
	                                        					});
													}
		                                        	   		}, 800);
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
				if(b3 != null)
				{
					textView02.setText("");
					textView02.setBackgroundDrawable(new BitmapDrawable(b3));
				}
				else
				{
					textView02.setBackgroundResource(R.drawable.userface_default);
					textView02.setText(getString(R.string.header3));
				}
			}
			// The button now offers the other mode, and with moreUpload false doFileUpload leaves
			// out the more part.
			moreBtn.setText(getString(R.string.upload_more_photos));
			moreUpload = false;
		}else{
			// All three slots switch to placeholders, while the header bitmaps stay in b, b2 and
			// b3 for switching back. Selected file paths are kept in both directions, so files
			// picked before a switch are uploaded in the new mode.
			if(textView00 != null)
			{
				textView00.setBackgroundResource(R.drawable.userface_default);
				textView00.setText(getString(R.string.photo1));
			}
			if(textView01 != null)
			{
				textView01.setBackgroundResource(R.drawable.userface_default);
				textView01.setText(getString(R.string.photo2));
			}
			if(textView02 != null)
			{
				textView02.setBackgroundResource(R.drawable.userface_default);
				textView02.setText(getString(R.string.photo3));
			}
			
			moreBtn.setText(getString(R.string.upload_header_photo));
			// From now on doFileUpload adds more=true to the request.
			moreUpload = true;
		}
		}catch(Exception ex){
			
		}
    } 

	/**
	 * Builds the form. It picks the phone or tablet layout, finds every widget and fills the
	 * spinner adapters. It then wires the listeners that set isChanged, open the multi-choice and
	 * date dialogs, and run the save, view, photo and upload actions. Profile values are not
	 * loaded here; onResume starts getProfileInfo. An exception during setup is swallowed and
	 * leaves the later widgets unwired.
	 */
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// The custom title must be requested before setContentView, and its layout is set
			// right after the content, as the window API requires.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			if (!MultiPurposeTab.tabletSize) {
				setContentView(R.layout.upload_photos);
			} else {
				setContentView(R.layout.upload_photos_tablet);
			}
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
			titleTxt = (TextView) findViewById(R.id.title);
			titleTxt.setText(UploadPhotos.this.getString(R.string.update_profile));
			final Button homeBtn = (Button) findViewById(R.id.home);
			// The home button applies the save button's content checks but only warns. Repeated
			// text and a short headline show a message, pending edits ask to save, and an
			// unchanged form leaves at once.
			homeBtn.setOnClickListener(new OnClickListener() {
				@SuppressLint("NewApi")
				public void onClick(View v) {
					homeBtn.setEnabled(false);
					AlertDialog.Builder builder = new AlertDialog.Builder(UploadPhotos.this,
							R.style.Theme_Sherlock_Dialog);
					// && binds tighter than ||, so each pair forms one case. The cases are a
					// non-blank headline equal to about me, a non-blank headline equal to
					// interest, and a non-blank about me equal to interest. Headline and about me
					// both Hello counts as spamming.
					if (!headline.getText().toString().trim().equals("") && (headline.getText().toString().equals(aboutme.getText().toString())) ||

							!headline.getText().toString().trim().equals("") && (headline.getText().toString().equals(interest.getText().toString()))

							||

							!aboutme.getText().toString().trim().equals("") && (aboutme.getText().toString().equals(interest.getText().toString()))) {
						builder.setMessage(UploadPhotos.this.getString(R.string.profile_spamming))
								.setCancelable(false)
								.setPositiveButton(UploadPhotos.this.getString(R.string.Ok),
										new DialogInterface.OnClickListener() {
											public void onClick(final DialogInterface d, int which) {

											}
										});
					} else if (headline.getText().toString().trim().length() < 2) {
						// A trimmed headline shorter than two characters, such as A, stops a
						// silent exit. YES closes the prompt to keep editing, and the negative
						// button leaves without saving.
						builder.setMessage(UploadPhotos.this.getString(R.string.profile_not_saved))
								.setCancelable(false)
								.setPositiveButton(UploadPhotos.this.getString(R.string.YES),
										new DialogInterface.OnClickListener() {
											public void onClick(final DialogInterface d, int which) {

											}
										})
								.setNegativeButton(UploadPhotos.this.getString(R.string.save_profile_later),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												try {
													dialog.cancel();
													// Calls the default back handling directly, so the
													// prompts in onKeyDown do not appear again.
													onBackPressed();
												} catch (Exception ex) {

												}
											}
										});
					} else if (isChanged) {
						// YES saves through saveProfile without the save button's age check; NO
						// only closes the prompt.
						builder.setMessage(UploadPhotos.this.getString(R.string.makesure_saveprofile))
								.setCancelable(false)
								.setPositiveButton(UploadPhotos.this.getString(R.string.YES),
										new DialogInterface.OnClickListener() {
											public void onClick(final DialogInterface d, int which) {
												saveProfile();
											}
										})
								.setNegativeButton(UploadPhotos.this.getString(R.string.NO),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
					} else {
						try {
							// With nothing to warn about, the screen closes through the default
							// back handling, and the button is enabled again.
							onBackPressed();
						} catch (Exception ex) {
						}
						homeBtn.setEnabled(true);
						return;
					}
					AlertDialog alert = builder.create();
					alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
					alert.show();
					if (!MultiPurposeTab.tabletSize) {
						TextView textView = (TextView) alert.findViewById(android.R.id.message);
						if (textView != null) {
							textView.setMaxWidth(250);
						}
					}
					Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
					if (button != null) {
						button.setTextColor(Color.WHITE);
						button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
						button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
					}
					button = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
					if (button != null) {
						button.setTextColor(Color.WHITE);
						button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
						button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
					}
					homeBtn.setEnabled(true);
				}
			});

			TextViewUtil.changeAstericColor((TextView) findViewById(R.id.headlineTextView));
			TextViewUtil.changeAstericColor((TextView) findViewById(R.id.publicviewTextView));
			TextViewUtil.changeAstericColor((TextView) findViewById(R.id.aboutmeTextView));
			TextViewUtil.changeAstericColor((TextView) findViewById(R.id.relationshipTextView));
			TextView intentTextView = (TextView) findViewById(R.id.intentTextView);
			TextViewUtil.changeAstericColor(intentTextView);
			TextViewUtil.changeAstericColor((TextView) findViewById(R.id.spotlightTextView));
			TextViewUtil.changeAstericColor((TextView) findViewById(R.id.birthdateTextView));
			TextViewUtil.changeAstericColor((TextView) findViewById(R.id.heightTextView));
			TextViewUtil.changeAstericColor((TextView) findViewById(R.id.countryTextView));
			TextViewUtil.changeAstericColor((TextView) findViewById(R.id.stateTextView));
			TextViewUtil.changeAstericColor((TextView) findViewById(R.id.religiousTextView));

			TextView menuTxt = (TextView) findViewById(R.id.menuTxt);
			menuTxt.setVisibility(View.GONE);
			Button menu = (Button) findViewById(R.id.menu);
			menu.setVisibility(View.GONE);

			// The keyboard stays hidden when the screen opens, until a field is tapped.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			scrollView00 = (ScrollView) findViewById(R.id.scrollView00);

			res = (TextView) findViewById(R.id.res);
			textView00 = (TextView) findViewById(R.id.textView00);
			textView01 = (TextView) findViewById(R.id.textView01);
			textView02 = (TextView) findViewById(R.id.textView02);

			// Slots start in header mode, matching moreUpload false.
			textView00.setText(UploadPhotos.this.getString(R.string.header1));
			textView01.setText(UploadPhotos.this.getString(R.string.header2));
			textView02.setText(UploadPhotos.this.getString(R.string.header3));

			headline = (EditText) findViewById(R.id.headline);
			headline.addTextChangedListener(headlineEditorWatcher);

			moreBtn = (TextView) findViewById(R.id.moreBtn);
			// Returning false leaves the touch to the view's normal handling after switchUpload
			// has run.
			moreBtn.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switchUpload();
					return false;
				}
			});

			// Both radio pairs start on On, matching the flag defaults; getProfileInfo later
			// applies the stored values.
			publicviewOnRadioBtn = (RadioButton) findViewById(R.id.publicviewOn);
			publicviewOnRadioBtn.setChecked(true);
			publicviewOnRadioBtn.setOnClickListener(publicviewRadioOnClickListener);

			publicviewOffRadioBtn = (RadioButton) findViewById(R.id.publicviewOff);
			publicviewOffRadioBtn.setOnClickListener(publicviewRadioOnClickListener);

			aboutme = (EditText) findViewById(R.id.aboutme);
			aboutme.addTextChangedListener(aboutmeEditorWatcher);

			username = (TextView) findViewById(R.id.username);
			username.setText(IMService.username);
			iamaman = (RadioButton) findViewById(R.id.man);
			iamawoman = (RadioButton) findViewById(R.id.woman);
			// Gender cannot be changed here directly. Only the radio for the other gender gets a
			// listener, which opens a change request for that gender. A null or non-Male sex is
			// shown as female.
			if (IMService.sex != null && IMService.sex.equals("Male")) {
				iamaman.setChecked(true);
				iamawoman.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						isChanged = true;
						type = "Gender to Female";
						// type is set before the dialog opens, matching the radio that
						// changeRequest preselects.
						changeRequest("female");
						// Undoes the radio tap 200 ms later, so the current gender stays shown
						// while the request is pending.
						Init.handler.postDelayed(new Runnable() {
							public void run() {
								iamaman.setChecked(true);
							}
						}, 200);
					}
				});
			} else {
				iamawoman.setChecked(true);
				iamaman.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						isChanged = true;
						type = "Gender to Male";
						changeRequest("male");
						Init.handler.postDelayed(new Runnable() {
							public void run() {
								iamawoman.setChecked(true);
							}
						}, 200);
					}
				});
			}

			relationship = (Spinner) findViewById(R.id.relationship);
			ArrayAdapter<CharSequence> relationshipAdapter = ArrayAdapter.createFromResource(Init.instance,
					R.array.relationship_array, R.layout.spinner_text_grey);
			relationshipAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			relationship.setAdapter(relationshipAdapter);
			// Each spinner listener here and below only marks the form changed. onItemSelected
			// also fires for selections made by code, which is why getProfileInfo clears isChanged
			// after its fill.
			relationship.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					isChanged = true;
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			intent = (Spinner) findViewById(R.id.intent);
			ArrayAdapter<CharSequence> intentAdapter = ArrayAdapter.createFromResource(Init.instance,
					R.array.intent_array, R.layout.spinner_text_grey);
			// Meditation mode swaps in a different intent list. The row is hidden below with its
			// first entry selected.
			if (IMService.isMeditation) {
				intentAdapter = ArrayAdapter.createFromResource(Init.instance, R.array.intent_meditation_array,
						R.layout.spinner_text_grey);
			}
			intentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			intent.setAdapter(intentAdapter);
			intent.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					isChanged = true;
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			if (IMService.isMeditation) {
				intentTextView.setVisibility(View.GONE);
				intent.setSelection(0);
				intent.setVisibility(View.GONE);
			}

			spotlightOnRadioBtn = (RadioButton) findViewById(R.id.spotlightOn);
			spotlightOnRadioBtn.setChecked(true);
			spotlightOnRadioBtn.setOnClickListener(spotlightRadioOnClickListener);

			spotlightOffRadioBtn = (RadioButton) findViewById(R.id.spotlightOff);
			spotlightOffRadioBtn.setOnClickListener(spotlightRadioOnClickListener);

			birthdate = (EditText) findViewById(R.id.birthdate);
			// Not focusable, so a tap opens the date picker instead of the keyboard. The languages
			// and diet fields work the same way.
			birthdate.setFocusable(false);

			birthdate.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					isChanged = true;
					// Only eleven-character text such as Mar/15/1990 is split here. The field
					// holds ten-character MM/dd/yyyy text, so a filled field keeps the picker
					// values set by the load or the last pick.
					if (!birthdate.getText().toString().equals("") && birthdate.getText().toString().length() == 11) {
						String[] dateParts = birthdate.getText().toString().split("/");
						// Splitting Mar/15/1990 on / gives Mar, 15 and 1990. The year and day are
						// read as integers; the month name is parsed below.
						mYear = Integer.valueOf(dateParts[2]);
						java.text.DateFormat df1 = new SimpleDateFormat("MMM");
						// The month name is parsed and read back through a Calendar to get a
						// zero-based month, so Mar gives 2.
						TimeZone tz = TimeZone.getTimeZone("America/Los_Angeles");
						df1.setTimeZone(tz);
						try {
							Date dt = df1.parse(dateParts[0]);
							Calendar c = Calendar.getInstance();
							c.setTime(dt);
							mMonth = c.get(Calendar.MONTH);
						} catch (ParseException ex) {
							// An unknown month name falls back to January.
							mMonth = 0;
						}
						mDay = Integer.valueOf(dateParts[1]);
					} else if (birthdate.getText().toString().equals("")) {
						// An empty field opens the picker on today's date.
						final Calendar c1 = Calendar.getInstance();
						mYear = c1.get(Calendar.YEAR);
						mMonth = c1.get(Calendar.MONTH);
						mDay = c1.get(Calendar.DAY_OF_MONTH);
					}
					// The picker starts from mYear, mMonth and mDay. When neither branch above
					// ran, they still hold the loaded birthdate or the last pick.
					DatePickerDialog dateDlg = new DatePickerDialog(UploadPhotos.this, R.style.Theme_Sherlock_Dialog,
							new DatePickerDialog.OnDateSetListener() {
								public void onDateSet(DatePicker view, int yr, int mth, int d) {
									// The picked values are kept for the save's age check. mth is
									// zero-based like Calendar.
									mYear = yr;
									mMonth = mth;
									mDay = d;
									final Time chosenDate = new Time();
									// Time.set(day, month, year) takes the same zero-based month,
									// and toMillis(true) ignores daylight saving. The field then
									// shows, for example, 03/15/1990.
									chosenDate.set(d, mth, yr);
									final long dtDob = chosenDate.toMillis(true);
									CharSequence strDate = DateFormat.format("MM/dd/yyyy", dtDob);
									birthdate.setText(strDate);
								}
							}, mYear, mMonth, mDay);
					dateDlg.setMessage(UploadPhotos.this.getString(R.string.register_whn_birthday));
					dateDlg.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
					dateDlg.show();
					Button button = dateDlg.getButton(DialogInterface.BUTTON_POSITIVE);
					if (button != null) {
						button.setTextColor(Color.WHITE);
						button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
						button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
					}
					button = dateDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
					if (button != null) {
						button.setTextColor(Color.WHITE);
						button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
						button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
					}
				}

			});

			height = (Spinner) findViewById(R.id.height);
			ArrayAdapter<CharSequence> heightAdapter = ArrayAdapter.createFromResource(Init.instance,
					R.array.height_array, R.layout.spinner_text_grey);
			heightAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			height.setAdapter(heightAdapter);
			// Preselects a fixed entry of the height list until a stored height replaces it.
			height.setSelection(65);
			height.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					isChanged = true;
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			country = (Spinner) findViewById(R.id.country);
			// The country list and its starting position come from shared Init objects.
			country.setAdapter(Init.countryArrayAdapter);
			country.setSelection(Init.countryPost);

			state = (Spinner) findViewById(R.id.state);
			// Starts with the shared Init state adapter; the country listener replaces it with a
			// list for the chosen country.
			state.setAdapter(Init.stateAdapter);
			state.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					isChanged = true;
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			// Every country selection, including those made by code, rebuilds the state list for
			// that country's position.
			country.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					isChanged = true;
					// Init.stateArray maps the country position to a string-array resource id.
					CharSequence[] list = getApplicationContext().getResources().getStringArray(
							Init.stateArray.getStateArrayResId(position));
					ArrayList<CharSequence> newList = new ArrayList<CharSequence>();
					if (list != null && list.length > 0) {
						for (int i = 0; i < list.length; i++) {
							String value = list[i].toString();
							// The All Regions entry is left out, so the rebuilt list offers only
							// specific regions.
							if (value != null && !value.equals("All Regions")) {
								newList.add(value);
							}
						}
					}
					ArrayAdapter<CharSequence> stateAdapter = new ArrayAdapter<CharSequence>(UploadPhotos.this
							.getBaseContext(), R.layout.spinner_text_grey, newList);
					stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					// The previous state is kept when the new list holds the same text. Otherwise
					// the new adapter starts on its first entry.
					Object previousState = state.getSelectedItem();
					state.setAdapter(stateAdapter);
					if (previousState != null) {
						int previousIndex = newList.indexOf(previousState.toString());
						if (previousIndex >= 0) {
							state.setSelection(previousIndex);
						}
					}

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			religious = (Spinner) findViewById(R.id.religious);
			ArrayAdapter<CharSequence> religiousAdapter = ArrayAdapter.createFromResource(Init.instance,
					R.array.religious_array, R.layout.spinner_text_grey);
			religiousAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			religious.setAdapter(religiousAdapter);
			religious.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					isChanged = true;
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			// Themed context shared by the languages and diet dialogs.
			final Context ctxTheme = new ContextThemeWrapper(this, R.style.CustomDialog);
			languages = (EditText) findViewById(R.id.languages);
			languages.setFocusable(false);
			languages.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
				public void onClick(View arg0) {
					// The form counts as changed as soon as the dialog opens, even if nothing gets
					// ticked.
					isChanged = true;
					String languagesStr = languages.getText().toString();
					// The text is split on commas, the separator setLanguages writes. An empty
					// field gives one empty entry that matches no option.
					String[] lg = languagesStr.split(",");
					// This first dialog is shown only to read its list items. Each item equal to a
					// parsed name sets its named flag, then the dialog is dismissed and rebuilt
					// from the new flags. For example, English,French sets positions 3 and 5 of
					// languages_options.
					languagesDialog = new AlertDialog.Builder(ctxTheme, R.style.Theme_Sherlock_Dialog)
							.setTitle("Languages:")
							.setMultiChoiceItems(languages_options, languages_selections,
									new DialogSelectionClickHandler()).setPositiveButton("OK", new LanguagesClickHandler())
							.create();
					try {
						languagesDialog.show();
					} catch (Exception e) {
					}
					boolean Arabic = false;
					boolean Mandarin = false;
					boolean Dutch = false;
					boolean English = false;
					boolean Finnish = false;
					boolean French = false;
					boolean German = false;
					boolean Hebrew = false;
					boolean Hindi = false;
					boolean Italian = false;
					boolean Japanese = false;
					boolean Korean = false;
					boolean Malay = false;
					boolean Norwegian = false;
					boolean Polish = false;
					boolean Portuguese = false;
					boolean Russian = false;
					boolean Spanish = false;
					boolean Swedish = false;
					boolean Tagalog = false;
					boolean Turkish = false;
					boolean Urdu = false;

					boolean Afrikaans = false;
					boolean Bulgarian = false;
					boolean Burmese = false;
					boolean Cantonese = false;
					boolean Croatian = false;
					boolean Danish = false;
					boolean Esperanto = false;
					boolean Estonian = false;
					boolean Greek = false;
					boolean Gujrati = false;
					boolean Hungarian = false;
					boolean Icelandic = false;
					boolean Indian = false;
					boolean Indonesian = false;
					boolean Lithuanian = false;
					boolean Marathi = false;
					boolean Moldovian = false;
					boolean Nepalese = false;
					boolean Punjabi = false;
					boolean Persian = false;
					boolean Romanian = false;
					boolean Serbian = false;
					boolean Taiwanese = false;
					boolean Tamil = false;
					boolean Telugu = false;
					boolean Thai = false;
					boolean Tongan = false;
					boolean Ukrainian = false;
					boolean Vietnamese = false;
					boolean Visayan = false;
					boolean Latvian = false;
					if (languagesDialog != null && lg.length > 0) {
						ListView list = languagesDialog.getListView();
						for (int x = 0; x < list.getCount(); x++) {
							for (int i = 0; i < lg.length; i++) {
								// Comparison is exact and case-sensitive, so an entry with a
								// leading space, such as " French", matches nothing.
								if (lg[i].equals(list.getItemAtPosition(x))) {
									if (lg[i].equals("Arabic")) {
										Arabic = true;
									} else if (lg[i].equals("Mandarin")) {
										Mandarin = true;
									} else if (lg[i].equals("Dutch")) {
										Dutch = true;
									} else if (lg[i].equals("English")) {
										English = true;
									} else if (lg[i].equals("Finnish")) {
										Finnish = true;
									} else if (lg[i].equals("French")) {
										French = true;
									} else if (lg[i].equals("German")) {
										German = true;
									} else if (lg[i].equals("Hebrew")) {
										Hebrew = true;
									} else if (lg[i].equals("Hindi")) {
										Hindi = true;
									} else if (lg[i].equals("Italian")) {
										Italian = true;
									} else if (lg[i].equals("Japanese")) {
										Japanese = true;
									} else if (lg[i].equals("Korean")) {
										Korean = true;
									} else if (lg[i].equals("Malay")) {
										Malay = true;
									} else if (lg[i].equals("Norwegian")) {
										Norwegian = true;
									} else if (lg[i].equals("Polish")) {
										Polish = true;
									} else if (lg[i].equals("Portuguese")) {
										Portuguese = true;
									} else if (lg[i].equals("Russian")) {
										Russian = true;
									} else if (lg[i].equals("Spanish")) {
										Spanish = true;
									} else if (lg[i].equals("Swedish")) {
										Swedish = true;
									} else if (lg[i].equals("Tagalog")) {
										Tagalog = true;
									} else if (lg[i].equals("Turkish")) {
										Turkish = true;
									} else if (lg[i].equals("Urdu")) {
										Urdu = true;
									} else if (lg[i].equals("Afrikaans")) {
										Afrikaans = true;
									} else if (lg[i].equals("Bulgarian")) {
										Bulgarian = true;
									} else if (lg[i].equals("Burmese")) {
										Burmese = true;
									} else if (lg[i].equals("Cantonese")) {
										Cantonese = true;
									} else if (lg[i].equals("Croatian")) {
										Croatian = true;
									} else if (lg[i].equals("Danish")) {
										Danish = true;
									} else if (lg[i].equals("Esperanto")) {
										Esperanto = true;
									} else if (lg[i].equals("Estonian")) {
										Estonian = true;
									} else if (lg[i].equals("Greek")) {
										Greek = true;
									} else if (lg[i].equals("Gujrati")) {
										Gujrati = true;
									} else if (lg[i].equals("Hungarian")) {
										Hungarian = true;
									} else if (lg[i].equals("Icelandic")) {
										Icelandic = true;
									} else if (lg[i].equals("Indian")) {
										Indian = true;
									} else if (lg[i].equals("Indonesian")) {
										Indonesian = true;
									} else if (lg[i].equals("Lithuanian")) {
										Lithuanian = true;
									} else if (lg[i].equals("Marathi")) {
										Marathi = true;
									} else if (lg[i].equals("Moldovian")) {
										Moldovian = true;
									} else if (lg[i].equals("Nepalese")) {
										Nepalese = true;
									} else if (lg[i].equals("Punjabi")) {
										Punjabi = true;
									} else if (lg[i].equals("Persian")) {
										Persian = true;
									} else if (lg[i].equals("Romanian")) {
										Romanian = true;
									} else if (lg[i].equals("Serbian")) {
										Serbian = true;
									} else if (lg[i].equals("Taiwanese")) {
										Taiwanese = true;
									} else if (lg[i].equals("Tamil")) {
										Tamil = true;
									} else if (lg[i].equals("Telugu")) {
										Telugu = true;
									} else if (lg[i].equals("Thai")) {
										Thai = true;
									} else if (lg[i].equals("Tongan")) {
										Tongan = true;
									} else if (lg[i].equals("Ukrainian")) {
										Ukrainian = true;
									} else if (lg[i].equals("Vietnamese")) {
										Vietnamese = true;
									} else if (lg[i].equals("Visayan")) {
										Visayan = true;
									} else if (lg[i].equals("Latvian")) {
										Latvian = true;
									}
									languagesDialog.getListView().setItemChecked(x, true);
								}
							}
						}
					}
					languagesDialog.dismiss();

					// Element i must be the flag for languages_options[i], because the dialog
					// ticks item i from element i.
					boolean[] languages_selections1 = { Arabic, Mandarin, Dutch, English, Finnish, French, German,
							Hebrew, Hindi, Italian, Japanese, Korean, Malay, Norwegian, Polish, Portuguese, Russian,
							Spanish, Swedish, Tagalog, Turkish, Urdu, Afrikaans, Bulgarian, Burmese, Cantonese,
							Croatian, Danish, Esperanto, Estonian, Greek, Gujrati, Hungarian, Icelandic, Indian,
							Indonesian, Lithuanian, Marathi, Moldovian, Nepalese, Punjabi, Persian, Romanian, Serbian,
							Taiwanese, Tamil, Telugu, Thai, Tongan, Ukrainian, Vietnamese, Visayan, Latvian };
					// The dialog writes each later tick straight into this array, which
					// setLanguages reads when OK is pressed.
					languages_selections = languages_selections1;
					// This second dialog stays on screen. OK applies the ticks through
					// LanguagesClickHandler. Ticks made before any other close stay in the array
					// but are replaced on the next open, since the flags are rebuilt from the
					// text.
					languagesDialog = new AlertDialog.Builder(ctxTheme, R.style.Theme_Sherlock_Dialog)
							.setTitle("Languages:")
							.setMultiChoiceItems(languages_options, languages_selections,
									new DialogSelectionClickHandler()).setPositiveButton("OK", new LanguagesClickHandler())
							.create();
					try {
						languagesDialog.show();
					} catch (Exception e) {
					}
					Button button = languagesDialog.getButton(DialogInterface.BUTTON_POSITIVE);
					if (button != null) {
						button.setTextColor(Color.WHITE);
						button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
						button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
					}
					button = languagesDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
					if (button != null) {
						button.setTextColor(Color.WHITE);
						button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
						button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
					}
				}
			});

			ethnic = (Spinner) findViewById(R.id.ethnic);
			ArrayAdapter<CharSequence> ethnicAdapter = ArrayAdapter.createFromResource(Init.instance,
					R.array.ethnic_array, R.layout.spinner_text_grey);
			ethnicAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ethnic.setAdapter(ethnicAdapter);
			ethnic.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					isChanged = true;
				}

				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});

			bodytype = (Spinner) findViewById(R.id.bodytype);
			ArrayAdapter<CharSequence> bodytypeAdapter = ArrayAdapter.createFromResource(Init.instance,
					R.array.bodytype_array, R.layout.spinner_text_grey);
			bodytypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			bodytype.setAdapter(bodytypeAdapter);
			bodytype.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					isChanged = true;
				}

				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});

			highestedu = (Spinner) findViewById(R.id.highestedu);
			ArrayAdapter<CharSequence> highesteduAdapter = ArrayAdapter.createFromResource(Init.instance,
					R.array.education_array, R.layout.spinner_text_grey);
			highesteduAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			highestedu.setAdapter(highesteduAdapter);
			highestedu.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					isChanged = true;
				}

				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});

			occupation = (Spinner) findViewById(R.id.occupation);
			ArrayAdapter<CharSequence> occupationAdapter = ArrayAdapter.createFromResource(Init.instance,
					R.array.occupation_array, R.layout.spinner_text_grey);
			occupationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			occupation.setAdapter(occupationAdapter);
			occupation.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					isChanged = true;
				}

				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});

			sports = (Spinner) findViewById(R.id.sports);
			ArrayAdapter<CharSequence> sportsAdapter = ArrayAdapter.createFromResource(Init.instance,
					R.array.exercise_array, R.layout.spinner_text_grey);
			sportsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sports.setAdapter(sportsAdapter);
			sports.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					isChanged = true;
				}

				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});
			diet = (EditText) findViewById(R.id.diet);
			diet.setFocusable(false);
			diet.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
				public void onClick(View v) {
					isChanged = true;
					// Same two-step build as the languages field, with the seven diet options. For
					// example, Vegetarian,Vegan sets positions 2 and 3.
					String[] lg = diet.getText().toString().split(",");
					dietDialog = new AlertDialog.Builder(ctxTheme, R.style.Theme_Sherlock_Dialog)
							.setTitle("Daily diet:")
							.setMultiChoiceItems(diet_options, diet_selections, new DietSelectionClickHandler())
							.setPositiveButton("OK", new DietClickHandler()).create();
					try {
						dietDialog.show();
					} catch (Exception e) {
					}
					boolean nonVeg = false;
					boolean healthy = false;
					boolean vege = false;
					boolean vegan = false;
					boolean fastfood = false;
					boolean sweet = false;
					boolean other = false;
					if (dietDialog != null && lg.length > 0) {
						ListView list = dietDialog.getListView();
						for (int x = 0; x < list.getCount(); x++) {
							for (int i = 0; i < lg.length; i++) {
								if (lg[i].equals(list.getItemAtPosition(x))) {
									if (lg[i].equals("Non Vegetarian")) {
										nonVeg = true;
									} else if (lg[i].equals("Healthy most of the time")) {
										healthy = true;
									} else if (lg[i].equals("Vegetarian")) {
										vege = true;
									} else if (lg[i].equals("Vegan")) {
										vegan = true;
									} else if (lg[i].equals("Fast food")) {
										fastfood = true;
									} else if (lg[i].equals("Sweet tooth")) {
										sweet = true;
									} else if (lg[i].equals("Other")) {
										other = true;
									}
									dietDialog.getListView().setItemChecked(x, true);
								}
							}
						}
					}
					dietDialog.dismiss();
					// Element order must match diet_options.
					boolean[] diet_selections1 = { nonVeg, healthy, vege, vegan, fastfood, sweet, other };
					diet_selections = diet_selections1;

					dietDialog = new AlertDialog.Builder(ctxTheme, R.style.Theme_Sherlock_Dialog)
							.setTitle("Daily diet:")
							.setMultiChoiceItems(diet_options, diet_selections, new DietSelectionClickHandler())
							.setPositiveButton("OK", new DietClickHandler()).create();
					try {
						dietDialog.show();
					} catch (Exception e) {
					}
					Button button = dietDialog.getButton(DialogInterface.BUTTON_POSITIVE);
					if (button != null) {
						button.setTextColor(Color.WHITE);
						button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
						button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
					}
					button = dietDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
					if (button != null) {
						button.setTextColor(Color.WHITE);
						button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
						button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
					}
				}
			});

			smoke = (Spinner) findViewById(R.id.smoke);
			ArrayAdapter<CharSequence> smokeAdapter = ArrayAdapter.createFromResource(Init.instance,
					R.array.smoke_array, R.layout.spinner_text_grey);
			smokeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			smoke.setAdapter(smokeAdapter);
			smoke.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					isChanged = true;
				}

				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});

			drink = (Spinner) findViewById(R.id.drink);
			ArrayAdapter<CharSequence> drinkAdapter = ArrayAdapter.createFromResource(Init.instance,
					R.array.drink_array, R.layout.spinner_text_grey);
			drinkAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			drink.setAdapter(drinkAdapter);
			drink.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					isChanged = true;
				}

				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});

			bodyarts = (Spinner) findViewById(R.id.art);
			ArrayAdapter<CharSequence> artAdapter = ArrayAdapter.createFromResource(Init.instance,
					R.array.bodyart_array, R.layout.spinner_text_grey);
			artAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			bodyarts.setAdapter(artAdapter);
			bodyarts.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					isChanged = true;
				}

				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});

			havekids = (Spinner) findViewById(R.id.havekids);
			ArrayAdapter<CharSequence> havekidsAdapter = ArrayAdapter.createFromResource(Init.instance,
					R.array.havekids_array, R.layout.spinner_text_grey);
			havekidsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			havekids.setAdapter(havekidsAdapter);
			havekids.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					isChanged = true;
				}

				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});

			wantkids = (Spinner) findViewById(R.id.wantkids);
			ArrayAdapter<CharSequence> wantkidsAdapter = ArrayAdapter.createFromResource(Init.instance,
					R.array.wantkids_array, R.layout.spinner_text_grey);
			wantkidsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			wantkids.setAdapter(wantkidsAdapter);
			wantkids.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					isChanged = true;
				}

				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});

			interest = (EditText) findViewById(R.id.interest);
			interest.addTextChangedListener(interestEditorWatcher);

			// Each slot opens the gallery with its slot number as request code, and
			// onActivityResult maps that number to selectedPath1 to selectedPath3.
			textView00.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					openGallery(1);
				}
			});

			textView01.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					openGallery(2);
				}
			});

			textView02.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					openGallery(3);
				}
			});

			likeus = (Button) findViewById(R.id.likeus);
			likeus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// Opens a fixed external web page in whichever app handles ACTION_VIEW for the
					// link.
					String uri = "https://touch.facebook.com/pages/x/ExampleApp#!/ExampleApp?ref=stream";
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					startActivity(i);
				}
			});

			saveBtn = (Button) findViewById(R.id.saveBtn);
			// The save asks for confirmation first. On YES it checks, in order, for repeated text
			// across headline, about me and interest, for a headline under two characters and for
			// about me under two characters. Only when all three pass is the birthdate checked and
			// the save started.
			saveBtn.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
				public void onClick(View arg0) {
					// Enabled again right after the confirmation is shown, not after the save
					// finishes.
					saveBtn.setEnabled(false);
					AlertDialog.Builder builder = new AlertDialog.Builder(UploadPhotos.this,
							R.style.Theme_Sherlock_Dialog);

					builder.setMessage(UploadPhotos.this.getString(R.string.submit_for_approval))
							.setCancelable(false)
							.setPositiveButton(UploadPhotos.this.getString(R.string.YES),
									new DialogInterface.OnClickListener() {
										@SuppressLint("NewApi")
										public void onClick(final DialogInterface d, int which) {
											// Same repeated-text check as the home button. On
											// failure a short toast explains it and nothing is
											// saved.
											if (!headline.getText().toString().trim().equals("")
													&& (headline.getText().toString().equals(aboutme.getText()
															.toString()))

													||

													!headline.getText().toString().trim().equals("")
													&& (headline.getText().toString().equals(
															interest.getText().toString()))

													||

													!aboutme.getText().toString().trim().equals("")
													&& (aboutme.getText().toString().equals(interest
															.getText().toString()))) {
												LayoutInflater inflater = getLayoutInflater();
												View layout = inflater.inflate(MultiPurposeTab.toastId,
														(ViewGroup) findViewById(R.id.toast_layout_root));

												final ImageView image = (ImageView) layout.findViewById(R.id.image);
												image.setImageResource(R.drawable.info);
												final TextView toastTxt = (TextView) layout.findViewById(R.id.text);

												toastTxt.setText(UploadPhotos.this.getString(R.string.profile_spamming));

												final Toast toast = new Toast(Init.instance);
												toast.setGravity(Gravity.CENTER, 0, 0);
												toast.setView(layout);
												toast.setDuration(Toast.LENGTH_SHORT);
												toast.show();
											} else if (headline.getText().toString().trim().length() < 2) {
												LayoutInflater inflater = getLayoutInflater();
												View layout = inflater.inflate(MultiPurposeTab.toastId,
														(ViewGroup) findViewById(R.id.toast_layout_root));

												final ImageView image = (ImageView) layout.findViewById(R.id.image);
												image.setImageResource(R.drawable.info);
												final TextView toastTxt = (TextView) layout.findViewById(R.id.text);
												toastTxt.setText(UploadPhotos.this.getString(R.string.unable_to_saveprofile)
														+ " "
														+ UploadPhotos.this
																.getString(R.string.profile_invalid_min_headline));
												final Toast toast = new Toast(Init.instance);
												toast.setGravity(Gravity.CENTER, 0, 0);
												toast.setView(layout);
												toast.setDuration(Toast.LENGTH_SHORT);
												toast.show();
											} else if (aboutme.getText().toString().trim().length() < 2) {
												LayoutInflater inflater = getLayoutInflater();
												View layout = inflater.inflate(MultiPurposeTab.toastId,
														(ViewGroup) findViewById(R.id.toast_layout_root));

												final ImageView image = (ImageView) layout.findViewById(R.id.image);
												image.setImageResource(R.drawable.info);
												final TextView toastTxt = (TextView) layout.findViewById(R.id.text);
												toastTxt.setText(UploadPhotos.this.getString(R.string.unable_to_saveprofile)
														+ " "
														+ UploadPhotos.this
																.getString(R.string.profile_invalid_min_aboutme));
												final Toast toast = new Toast(Init.instance);
												toast.setGravity(Gravity.CENTER, 0, 0);
												toast.setView(layout);
												toast.setDuration(Toast.LENGTH_SHORT);
												toast.show();
											} else {
												// checkAge gets a month from 1 to 12, so a March
												// birthday is passed as 3. Result 0 shows a failure
												// prompt with retry, 2 shows the under-age message
												// and 1 saves. Any other value does nothing.
												int result = Init.imService.checkAge(mYear, mMonth + 1, mDay);
												if (result == 0) {
													AlertDialog.Builder builder = new AlertDialog.Builder(
															UploadPhotos.this, R.style.Theme_Sherlock_Dialog)
															.setMessage(R.string.update_profile_failed)
															.setPositiveButton(R.string.YES,
																	new DialogInterface.OnClickListener() {
																		@SuppressWarnings("deprecation")
																		public void onClick(DialogInterface dialog,
																				int whichButton) {
																			// Retry clicks the save button again, which restarts
																			// from the confirmation prompt.
																			saveBtn.performClick();
																		}
																	})
															.setNegativeButton(UploadPhotos.this
																	.getString(R.string.NO),
																	new DialogInterface.OnClickListener() {
																		public void onClick(DialogInterface dialog,
																				int id) {
																			dialog.cancel();
																		}
																	});
													AlertDialog alert = builder.create();
													alert.getWindow().setBackgroundDrawableResource(
															R.drawable.transparent);
													alert.show();
													if (!(MultiPurposeTab.tabletSize)) {
														TextView textView = (TextView) alert
																.findViewById(android.R.id.message);
														if (textView != null) {
															textView.setMaxWidth(250);
														}
													}
													Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
													if (button != null) {
														button.setTextColor(Color.WHITE);
														button.setTypeface(Typeface
																.create("sans-serif", Typeface.NORMAL));
														button.setBackgroundDrawable(getResources().getDrawable(
																R.drawable.button_background));
													}
													button = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
													if (button != null) {
														button.setTextColor(Color.WHITE);
														button.setTypeface(Typeface
																.create("sans-serif", Typeface.NORMAL));
														button.setBackgroundDrawable(getResources().getDrawable(
																R.drawable.button_background));
													}
												} else if (result == 2) {
													AlertDialog.Builder builder = new AlertDialog.Builder(
															UploadPhotos.this, R.style.Theme_Sherlock_Dialog)
															.setMessage(R.string.register_under_age)
															.setPositiveButton(R.string.OK,
																	new DialogInterface.OnClickListener() {
																		@SuppressWarnings("deprecation")
																		public void onClick(DialogInterface dialog,
																				int whichButton) {

																		}
																	});
													AlertDialog alert = builder.create();
													alert.getWindow().setBackgroundDrawableResource(
															R.drawable.transparent);
													alert.show();
													if (!(MultiPurposeTab.tabletSize)) {
														TextView textView = (TextView) alert
																.findViewById(android.R.id.message);
														if (textView != null) {
															textView.setMaxWidth(250);
														}
													}
													Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
													if (button != null) {
														button.setTextColor(Color.WHITE);
														button.setTypeface(Typeface
																.create("sans-serif", Typeface.NORMAL));
														button.setBackgroundDrawable(getResources().getDrawable(
																R.drawable.button_background));
													}
												} else if (result == 1) {
													// Starts the save with the current widget values.
													saveProfile();
												}
											}

										}
									})
							.setNegativeButton(UploadPhotos.this.getString(R.string.NO),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
					alert.show();
					if (!MultiPurposeTab.tabletSize) {
						TextView textView = (TextView) alert.findViewById(android.R.id.message);
						if (textView != null) {
							textView.setMaxWidth(250);
						}
					}
					Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
					if (button != null) {
						button.setTextColor(Color.WHITE);
						button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
						button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
					}
					button = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
					if (button != null) {
						button.setTextColor(Color.WHITE);
						button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
						button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
					}
					saveBtn.setEnabled(true);
				}
			});
			// Created once and reused by every tap on the view button.
			showDialog = new ProgressDialog(this, R.style.AppTheme);
			viewBtn = (Button) findViewById(R.id.viewBtn);
			// Opens this user's profile page built from profileInfo as last loaded, so unsaved
			// edits in the form do not appear there.
			viewBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog.setTitle("Show Profile");
					showDialog.setMessage(UploadPhotos.this.getString(R.string.loading));
					Init.handler.post(new Runnable() {
						public void run() {
							runOnUiThread(new Runnable() {
								public void run() {
									if (dialog != null && !dialog.isShowing()) {
										Init.handler.post(new Runnable() {
											public void run() {
												runOnUiThread(new Runnable() {
													public void run() {
														try {
															showDialog.onStart();
															showDialog.show();
														} catch (Exception ex) {
														}
													}
												});
											}
										});
									}
								}
							});
							Init.threadPool.submit(new Runnable() {
								@SuppressLint("NewApi")
								public void run() {
									new AsyncTask<Integer, Void, Boolean>() {
										@Override
										protected Boolean doInBackground(Integer... params) {
											Init.handler.postDelayed(new Runnable() {
												public void run() {
													// The intent is built and started on a new thread
													// 200 ms after the tap.
													Thread thread = new Thread() {
														public void run() {
															// No profile loaded yet: the dialog closes and
															// nothing opens.
															if (profileInfo == null) {
																try {
																	showDialog.dismiss();
																} catch (IllegalArgumentException ex) {
																}
																return;
															}
															// Fields are passed as held in profileInfo, so
															// headline and about me arrive without the URL
															// decoding the form applies. activity names this
															// screen for the profile page.
															Intent i = new Intent(UploadPhotos.this, Profile.class);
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
															i.putExtra("activity", UploadPhotos.class.getSimpleName());
															// CLEAR_TOP brings an existing Profile activity to
															// the top and closes the activities above it,
															// instead of stacking another.
															startActivity(new Intent(i)
																	.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
															try {
																showDialog.dismiss();
															} catch (IllegalArgumentException ex) {
															}
														}
													};
													thread.start();
												}
											}, 200);
											return true;
										}

										@Override
										protected void onPostExecute(Boolean run) {

										}
									}.executeOnExecutor(Executors.newCachedThreadPool());
								}
							});
						}
					});
				}
			});

			privacyBtn = (Button) findViewById(R.id.privacyBtn);
			privacyBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(UploadPhotos.this, CallPrivacy.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
				}
			});

			photoBtn = (Button) findViewById(R.id.photoBtn);
			// Refreshes profileInfo with the same request as getProfileInfo. 500 ms later it opens
			// the Photo screen for the left header image with the current approval status. If no
			// profile is found, nothing opens and only the 800 ms dismiss runs.
			photoBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog = new ProgressDialog(UploadPhotos.this, R.style.AppTheme);
					dialog.setTitle(R.string.photo);
					dialog.setMessage(UploadPhotos.this.getString(R.string.loading));

					if (dialog != null && !dialog.isShowing()) {
						Init.handler.post(new Runnable() {
							public void run() {
								runOnUiThread(new Runnable() {
									public void run() {
										try {
											dialog.onStart();
											dialog.show();
										} catch (Exception ex) {
										}
									}
								});
							}
						});
					}
					Init.threadPool.submit(new Runnable() {
						@SuppressLint("NewApi")
						public void run() {
							new AsyncTask<Integer, Void, Boolean>() {
								@Override
								protected Boolean doInBackground(Integer... params) {
									// The refreshed profileInfo is also what the view button reads
									// afterwards.
									IMService.httpPostSE.exe(new IMService.HttpPostSerialExecutor.Params(
											false, 0, IMService.username, null, null, null, null, null, null,
											"'" + IMService.username + "'", null, null, false,
											"getProfileList", true, false, false));
									Init.handler.postDelayed(new Runnable() {
										public void run() {
											profileInfo = ProfileController.getProfileInfo(IMService.username);
											if (profileInfo != null) {
												Intent i = new Intent(UploadPhotos.this, Photo.class);
												i.putExtra("fusername", IMService.username);
												i.putExtra("headerimg", "left");
												i.putExtra("activity", "UploadPhotos");
												i.putExtra("mphotoapproval", profileInfo.mphotoapproval);
												startActivity(new Intent(i).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
											}
										}
									}, 500);
									Init.handler.post(new Runnable() {
										public void run() {
											Init.handler.postDelayed(new Runnable() {
												public void run() {
													runOnUiThread(new Runnable() {
														public void run() {
															try {
																dialog.setCancelable(false);
																dialog.dismiss();
															} catch (Exception ex) {
															}
														}
													});
												}
											}, 800);
										}
									});
									return true;
								}

								@Override
								protected void onPostExecute(Boolean run) {

								}
							}.executeOnExecutor(Executors.newCachedThreadPool());
						}
					});
				}
			});

			uploadBtn = (Button) findViewById(R.id.uploadBtn);
			uploadBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Enabled again before this handler returns, so the button stays usable while
					// the upload runs.
					uploadBtn.setEnabled(false);
					// With every slot empty, only a hint toast appears and no request is made.
					if (selectedPath1 != null && selectedPath1.trim().equalsIgnoreCase("NONE") && selectedPath2 != null
							&& selectedPath2.trim().equalsIgnoreCase("NONE") && selectedPath3 != null
							&& selectedPath3.trim().equalsIgnoreCase("NONE")) {
						LayoutInflater inflater = getLayoutInflater();
						View layout = inflater.inflate(MultiPurposeTab.toastId,
								(ViewGroup) findViewById(R.id.toast_layout_root));

						final ImageView image = (ImageView) layout.findViewById(R.id.image);
						image.setImageResource(R.drawable.info);
						final TextView toastTxt = (TextView) layout.findViewById(R.id.text);

						toastTxt.setText(UploadPhotos.this.getString(R.string.select_photos));

						final Toast toast = new Toast(Init.instance);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.setView(layout);
						toast.setDuration(Toast.LENGTH_SHORT);
						toast.show();
					} else {
						dialog = new ProgressDialog(UploadPhotos.this, R.style.AppTheme);
						dialog.setTitle(R.string.upload_photos);
						dialog.setMessage(UploadPhotos.this.getString(R.string.loading));

						if (dialog != null && !dialog.isShowing()) {
							Init.handler.post(new Runnable() {
								public void run() {
									runOnUiThread(new Runnable() {
										public void run() {
											try {
												dialog.onStart();
												dialog.show();
											} catch (Exception ex) {
											}
										}
									});
								}
							});
						}

						Init.threadPool.submit(new Runnable() {
							@SuppressLint("NewApi")
							public void run() {
								new AsyncTask<Integer, Void, Boolean>() {
									@Override
									protected Boolean doInBackground(Integer... params) {
										// doFileUpload runs 800 ms later on Init.handler and
										// closes the progress dialog when it returns.
										Init.handler.postDelayed(new Runnable() {
											public void run() {
												doFileUpload();
												runOnUiThread(new Runnable() {
													public void run() {
														if (dialog.isShowing()) {
															dialog.dismiss();
														}
													}
												});
											}
										}, 800);
										// A second dismiss at 5000 ms closes the dialog if it is
										// still open then.
										Init.handler.post(new Runnable() {
											public void run() {
												Init.handler.postDelayed(new Runnable() {
													public void run() {
														runOnUiThread(new Runnable() {
															public void run() {
																try {
																	dialog.setCancelable(false);
																	dialog.dismiss();
																} catch (Exception ex) {
																}
															}
														});
													}
												}, 5000);
											}
										});
										return true;
									}

									@Override
									protected void onPostExecute(Boolean run) {

									}
								}.executeOnExecutor(Executors.newCachedThreadPool());
							}
						});
					}
					uploadBtn.setEnabled(true);
				}
			});

		} catch (Exception ex) {
			
		}

	}

	/**
	 * Only OK writes the ticks to the field, through setLanguages; other buttons fall through the
	 * switch.
	 */
	public class LanguagesClickHandler implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int clicked) {
			switch (clicked) {
			case DialogInterface.BUTTON_POSITIVE:
				setLanguages();
				break;
			}
		}
	}

	/**
	 * Only the positive button applies the diet selection.
	 * Every other button is ignored.
	 */
	public class DietClickHandler implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int clicked) {
			switch (clicked) {
			case DialogInterface.BUTTON_POSITIVE:
				setDiets();
				break;
			}
		}
	}

	/**
	 * Logs each tick with its option name. The dialog itself stores the tick in
	 * languages_selections, not this handler.
	 */
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
		public void onClick(DialogInterface dialog, int clicked, boolean selected) {
			Log.d("UploadPhotos", languages_options[clicked] + " selected: " + selected);
		}
	}

	/**
	 * Logs diet ticks the same way; the dialog itself stores them in diet_selections.
	 */
	public class DietSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
		public void onClick(DialogInterface dialog, int clicked, boolean selected) {
			Log.d("UploadPhotos", diet_options[clicked] + " selected: " + selected);
		}
	}

	/**
	 * For defining change request
	 */
	@SuppressWarnings("deprecation")
	private void changeRequest(String maleOrFemale){
		// Opens a dialog for requesting a gender change, plus a long reminder toast. maleOrFemale
		// preselects the requested gender and disables the other radio. OK checks the network and
		// the input, shows a progress dialog and, about 800 ms later, sends type and the typed
		// reason through Init.imService.saveChangeRequest.
		try{ 
 			// For defining layout separated from current activity
 			changeStatusDG = new Dialog(this);
 			// Tapping outside or pressing back closes the dialog, and nothing is sent then.
 			changeStatusDG.setCanceledOnTouchOutside(true);
 			changeStatusDG.requestWindowFeature(Window.FEATURE_LEFT_ICON);
    		changeStatusDG.setContentView(R.layout.changerequest);
    		changeStatusDG.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_menu_contact_info);
    		changeStatusDG.setTitle(R.string.change_request);
    		changeStatusDG.setCancelable(true); 
    		
			// These radios only rewrite type; the caller has already set it to match maleOrFemale.
			RadioButton onlyManRadioBtn = (RadioButton) changeStatusDG.findViewById(R.id.specify_gender_man); 			
			onlyManRadioBtn.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View arg0) {
					// Set Change Request To Male here
					type = "Gender to Male";
				}
			});
			
			RadioButton onlyWomanRadioBtn = (RadioButton) changeStatusDG.findViewById(R.id.specify_gender_woman);	
			onlyWomanRadioBtn.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View arg0) {
					// Set Change Request To Female here
					type = "Gender to Female";
				}
			});					
			
			// A null or unknown value leaves both radios enabled and unchecked.
			if (maleOrFemale != null) {
				if (maleOrFemale.equals("female")) {
					onlyWomanRadioBtn.setChecked(true);
					onlyManRadioBtn.setEnabled(false);
				} 
				else if (maleOrFemale.equals("male")) {
					onlyManRadioBtn.setChecked(true);
					onlyWomanRadioBtn.setEnabled(false);
				}	
			} 			
			
			Button okBtn = (Button)changeStatusDG.findViewById(R.id.request_ok_button);		
			okBtn.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View view) { 
					// The reason field is looked up on each OK tap and kept in reasonTxt for the
					// delayed send.
					reasonTxt = (EditText) changeStatusDG.findViewById(R.id.reason);			
					if(!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE)){					
						// Id 0 is NOT_CONNECTED_TO_NETWORK. onCreateDialog shows the no-network
						// alert, and nothing is sent.
						showDialog(0);
					}	
					else{
						// A blank type or reason, or no running Init.imService, shows an error
						// toast and keeps the dialog open.
						if (type == null || type.equals("") || reasonTxt.getText() == null || reasonTxt.getText().toString().equals("") || Init.imService == null) {
							LayoutInflater inflater = getLayoutInflater();
							View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));

							ImageView image = (ImageView) layout.findViewById(R.id.image);
							image.setImageResource(R.drawable.info);
							TextView toastTxt = (TextView) layout.findViewById(R.id.text);
							toastTxt.setText(getString(R.string.change_profile_gender_error));

							Toast toast = new Toast(Init.instance);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.setView(layout);
							toast.setDuration(Toast.LENGTH_LONG);
							toast.show();
						}
						else {					
							changeStatusDialog = new ProgressDialog(UploadPhotos.this, R.style.AppTheme);
							changeStatusDialog.setTitle("Change Request");
							changeStatusDialog.setMessage(getString(R.string.loading));	
								
							if(changeStatusDialog != null && !changeStatusDialog.isShowing()) {		
							    Init.handler.post(new Runnable() { 	    	    
							        public void run() {					    					        	
							    		runOnUiThread(new Runnable() {		
							    			@Override
							    			public void run() {		  
							    				try {							    					
							    					changeStatusDialog.onStart();
							    					changeStatusDialog.show();												    						    								    												    					
							    				} 
							    				catch(Exception e) {}
							    			}
							    		});	
							        }
							    });	
							}			
							
							Init.threadPool.submit(new Runnable() { 
					    		public void run() {

									new AsyncTask<Integer, Void, Boolean>() {
										@Override
										protected Boolean doInBackground(Integer... arg0) {
											Init.handler.post(new Runnable() { 
										    	public void run() {
										    		// The progress dialog closes 800 ms after this post.
										    		// A second runnable scheduled with the same delay
										    		// sends the request.
										    		Init.handler.postDelayed(new Runnable() { 
										    	    	public void run() {
											    			// Dismiss the dialog after waiting for 0.8 seconds (if necessary)
											    			runOnUiThread(new Runnable() {		
											    				@Override
											    				public void run() {				    					
											    					try {
											    						changeStatusDialog.setCancelable(false);
											    						changeStatusDialog.dismiss();
											    				    } 
											    					catch(Exception e) {}
											   					}
											    			});					
										    	    	}
										    		}, 800);
										    		
										    		Init.handler.postDelayed(new Runnable() { 
										    	    	public void run() {
										    	    		runOnUiThread(new Runnable() {		
									    						@Override
									    						public void run() {						    							
							    				    				// Sends on the UI thread and reads the reason text
							    				    				// at send time. True closes the request dialog with
							    				    				// a success toast. False keeps it open with an error
							    				    				// toast.
							    				    				if(Init.imService.saveChangeRequest(type, reasonTxt.getText().toString())) { 
							    				    					try { 
							    				    						changeStatusDG.dismiss();
										    							}
							    				    					catch(IllegalArgumentException e) {}
							    				    					
							    				    					// Show a toast that the change request was saved
							    				    					LayoutInflater inflater = getLayoutInflater();
							    				        				View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));
							    				    					
							    				    					ImageView image = (ImageView) layout.findViewById(R.id.image);
							    				    					image.setImageResource(R.drawable.info);
							    				    					TextView toastTxt = (TextView) layout.findViewById(R.id.text);
							    				    					toastTxt.setText(getString(R.string.save_profile_gender_change_request_success));
							    				    					
							    				    					Toast toast = new Toast(Init.instance);
							    				    					toast.setGravity(Gravity.CENTER, 0, 0);
							    				    					toast.setView(layout);
							    				    					toast.setDuration(Toast.LENGTH_LONG);
							    				    					toast.show();
							    				    				}
							    				    				else {
							    				    					LayoutInflater inflater = getLayoutInflater();
							    				        				View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));
							    				    					
							    				    					ImageView image = (ImageView) layout.findViewById(R.id.image);
							    				    					image.setImageResource(R.drawable.info);
							    				    					TextView toastTxt = (TextView) layout.findViewById(R.id.text);
							    				    					toastTxt.setText(getString(R.string.save_profile_gender_change_request_error));
								    				
							    				    					Toast toast = new Toast(Init.instance);
							    				    					toast.setGravity(Gravity.CENTER, 0, 0);
							    				    					toast.setView(layout);
							    				    					toast.setDuration(Toast.LENGTH_SHORT);
							    				    					toast.show();
							    				    				}			    				    			
									    						}
										    				});	
										    	    	}
										    		}, 800);	
										    	}
									    	});	
											return true;
										}	
										
										@Override
										protected void onPostExecute(Boolean run) {}
									}.executeOnExecutor(Executors.newCachedThreadPool());
					    		}
					    	});										
							
							// One more dismiss about 800 ms after OK, outside the background task,
							// for the same progress dialog.
							Init.handler.post(new Runnable() {	    	    
						        public void run() { 
						        	Init.handler.postDelayed(new Runnable() {	    	    
							        	public void run() {  
							        		runOnUiThread(new Runnable() {		
							    				@Override
							    				public void run() {										
							    					changeStatusDialog.dismiss();
							 					}
							    			});	
							        	}
									}, 800); 	
						        }
						    });		 
						} 
					} 
				}  
	        });  		  
	
   			Button cancelBtn = (Button)changeStatusDG.findViewById(R.id.request_cancel_button);
   			cancelBtn.setOnClickListener(new Button.OnClickListener(){	 
			    public void onClick(View v){	
		    		try{
		    			changeStatusDG.dismiss();
					}
		    		catch(IllegalArgumentException e){} 
			    }
   	        }); 
   			
   			// Show change request dialog here  
			Init.handler.post(new Runnable() { 	    	    
		        public void run() { 
		        	runOnUiThread(new Runnable() {		
	    				@Override
	    				public void run() {
	    					// Showing is posted, while the reminder toast below is shown directly.
	    					changeStatusDG.show();	
	    				}
		    		});		        	
		        }
   		    }); 
   			
   			// Show reminder toast here
			LayoutInflater inflater = getLayoutInflater();
    		View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));
    		
    		ImageView image = (ImageView) layout.findViewById(R.id.image);
    		image.setImageResource(R.drawable.info);
    		
    		TextView toastTxt = (TextView) layout.findViewById(R.id.text);
    		toastTxt.setText(getString(R.string.change_profile_gender));
    		
    		Toast toast = new Toast(Init.instance);
    		toast.setGravity(Gravity.CENTER, 0, 0);
    		toast.setView(layout);
    		toast.setDuration(Toast.LENGTH_LONG);
    		toast.show(); 		
        }
		catch(Exception e){} 
	}

	/**
	 * Builds and shows the no-network alert for id 0 itself and returns null. The activity
	 * therefore keeps no managed dialog, and each showDialog(0) shows a fresh alert. Other ids do
	 * nothing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id){
			case 0:
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog).setMessage(R.string.no_active_network);
				builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				
				AlertDialog alert = builder.create();
				alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
				alert.show();
				
				// Limit message width if displayed on smartphones
				if (!MultiPurposeTab.tabletSize) {
					TextView textView = (TextView) alert.findViewById(android.R.id.message);
					if(textView != null) {
						textView.setMaxWidth(250);
					}
				}
				
				Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
				if(b != null) {
					b.setTextColor(0xFFFFFFFF); 
					b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
					b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
				}
				b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
				if(b != null) {
					b.setTextColor(0xFFFFFFFF); 
					b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
					b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
				}
			
				break;
			default:
				break;
		}
		return null;
	}

	// For saving profile
	public void saveProfile(final String headline, final String aboutme, final boolean publicview, final String relationships, final String intent, final boolean spotlight, final String birthdate, final int height, final String country, final String state, final String religious, final String languages, final String ethnic, final String bodytype, final String highestedu, final String occupation, final String sports, final String diet, final String smoke, final String drink, final String bodyart, final String havekids, final String wantkids, final String interest) {		
		// Sends the given values through Init.imService.updateProfile and reports the outcome. The
		// call runs 200 ms after the task starts, on Init.handler. About 800 ms after the start,
		// the progress dialog closes and a result dialog is built from updateProfileResult.
		// Success offers only OK, which leaves the screen; failure offers a retry through the save
		// button.
		try { 
			// Every value goes to the debug log before sending.
			Log.d("UploadPhotos", "headline=" + headline);
			Log.d("UploadPhotos", "aboutme=" + aboutme);
			Log.d("UploadPhotos", "publicviewOn=" + publicview);
			Log.d("UploadPhotos", "relationship=" + relationships);
			Log.d("UploadPhotos", "intent=" + intent);
			Log.d("UploadPhotos", "spotlight=" + spotlight);
			Log.d("UploadPhotos", "birthdate=" + birthdate);
			Log.d("UploadPhotos", "height=" + height);
			Log.d("UploadPhotos", "country=" + country);
			Log.d("UploadPhotos", "state=" + state);
			Log.d("UploadPhotos", "religious=" + religious);
			Log.d("UploadPhotos", "languages=" + languages);
			Log.d("UploadPhotos", "ethnic=" + ethnic);
			Log.d("UploadPhotos", "bodytype=" + bodytype);
			Log.d("UploadPhotos", "highestedu=" + highestedu);			
			Log.d("UploadPhotos", "occupation=" + occupation);
			Log.d("UploadPhotos", "sports=" + sports);
			Log.d("UploadPhotos", "diet=" + diet);
			Log.d("UploadPhotos", "smoke=" + smoke);
			Log.d("UploadPhotos", "drink=" + drink);
			Log.d("UploadPhotos", "bodyart=" + bodyart);
			Log.d("UploadPhotos", "havekids=" + havekids);
			Log.d("UploadPhotos", "wantkids=" + wantkids);
			Log.d("UploadPhotos", "interest=" + interest);

			dialog = new ProgressDialog(this, R.style.AppTheme);
			dialog.setTitle(R.string.save_profile);
			dialog.setMessage(getString(R.string.loading));
					
			if(dialog != null && !dialog.isShowing()) {		
				Init.handler.post(new Runnable() { 
	        	    public void run() { 					    					        	
			    		runOnUiThread(new Runnable() {		
			    			@Override
			    			public void run() { 		  
			    				try {							    					
			    					dialog.onStart();
			    					dialog.show();									
			    				} 
			    				catch(Exception e) {} 
			    			}
			    		});			
	        	    }
			    }); 			
			}					
			
			Init.threadPool.submit(new Runnable() { 
	    		public void run() {
	    			
			    	new AsyncTask<Integer, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Integer... arg0) {
		    				// Reset first, so a true left over from an earlier save cannot be
		    				// reported for this one.
		    				updateProfileResult = false; 
			    			Init.handler.postDelayed(new Runnable() { 
			    		    	public void run() {	
			    		    		// The update runs on Init.handler, not on the AsyncTask's
			    		    		// thread. Its result is only stored here for the 800 ms
			    		    		// runnable to read.
			    		    		updateProfileResult = Init.imService.updateProfile(headline, aboutme, publicview, relationships, intent, spotlight, birthdate, height, country, state, religious, languages, ethnic, bodytype, highestedu, occupation, sports, diet, smoke, drink, bodyart, havekids, wantkids, interest);
			    		    	}
			    		    }, 200);
			    			
			    			Init.handler.post(new Runnable() { 
					    	    public void run() { 
					    	    	Init.handler.postDelayed(new Runnable() { 
					    	    		public void run() {
							    	    	runOnUiThread(new Runnable() {		
							    				@Override
							    				public void run() {
							    					
							    					// Dismiss the dialog after waiting for 0.8 seconds (if necessary)
							    					try {				
							    						dialog.setCancelable(false);
							    						dialog.dismiss();
							    				    } 
							    					catch(Exception e) {} 
							    					
							    					final AlertDialog.Builder builder = new AlertDialog.Builder(UploadPhotos.this, R.style.Theme_Sherlock_Dialog);
							    					
							    					// Inform users that information is successfully saved. Set country value if it is not null to indicate that country field is changed fine.
							    					if (updateProfileResult) {	
														// IMService.country changes only after a successful
														// save with a non-empty country.
														if (country != null && !country.equals(""))
															IMService.country = country;
														
														// The title marks the profile as edited; a later
														// photo upload changes it to pending.
														titleTxt.setText(getString(R.string.update_profile) + " - EDITED");
														builder.setMessage(getString(R.string.update_profile_successful))
															.setCancelable(false)
															.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface d, int id) {	
																	try {
																		d.cancel();
																		// Leaves through the default back handling, so
																		// onKeyDown's prompts do not appear.
																		onBackPressed();
																	} catch (Exception e){}
																} 
															});
														
														AlertDialog alert = builder.create();
														alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
														alert.show();
														
														// Limit message width if displayed on smartphones
														if (!MultiPurposeTab.tabletSize) {
															TextView textView = (TextView) alert.findViewById(android.R.id.message);
															if(textView != null) {
																textView.setMaxWidth(250);
															}
														}														
														
														// This local Button b hides the bitmap field b, so
														// the header bitmap is untouched.
														Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
														if(b != null) {
															b.setTextColor(0xFFFFFFFF); 
															b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
															b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
														}
														b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
														if(b != null) {
															b.setTextColor(0xFFFFFFFF); 
															b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
															b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
														}
													}
													else { 		
														builder.setMessage(getString(R.string.update_profile_failed))
															.setCancelable(false)
															.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface d, int id) {	
																// Retry goes back through the save button, so the
																// confirmation, the text checks and the age check
																// all run again.
																saveBtn.performClick();
															}
														})
														.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int id) {
																dialog.cancel();	        			
															}
														}); 										
														
														AlertDialog alert = builder.create();
														alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
														alert.show();
														
														// Limit message width if displayed on smartphones
														if (!MultiPurposeTab.tabletSize) {
															TextView textView = (TextView) alert.findViewById(android.R.id.message);
															if(textView != null) {
																textView.setMaxWidth(250);
															}
														}
														
														Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
														if(b != null) {
															b.setTextColor(0xFFFFFFFF); 
															b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
															b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
														}
														b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
														if(b != null) {
															b.setTextColor(0xFFFFFFFF); 
															b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
															b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
														}
													}
							    				} 
							    			});    		    
							    		}
									}, 800);  
								}
						    });		    		 
							return true;
						}
			    	
			    		@Override
						protected void onPostExecute(Boolean run) {}
					}.executeOnExecutor(Executors.newCachedThreadPool());     
			    			    			
	    		}
	    	});			
		}
		catch(Exception e) {}
	}

	/**
	 * Starts a system chooser for any image, using req_code 1, 2 or 3 as the request code. A
	 * failure to start is ignored.
	 */
	public void openGallery(int req_code)
	{
		try{
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, this.getResources().getString(R.string.select_picture)), req_code);
		}catch(Exception e){}
	}

	/**
	 * Resolves a content Uri to a file path through the MediaStore DATA column, returning NONE
	 * when the query, cursor or column fails. managedQuery hands the cursor to the activity, which
	 * closes it itself.
	 */
	public String getPath(Uri uri)
	{
		String path = "NONE";
		try {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			// Only the first row is read. An empty result makes getString throw, and NONE is
			// returned.
			path = cursor.getString(column_index);
		}catch(Exception es){}
		
		return path;
	}

	/**
	 * Decodes the whole image at full size through the content resolver. A missing target throws
	 * FileNotFoundException to the caller, and the stream is closed even when decoding fails.
	 */
	private Bitmap decodeUri(Uri uri) throws FileNotFoundException {
		InputStream in = getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Handles a picked image for slot requestCode, 1 to 3. It stores the path, shows a rounded
	 * preview in the slot and replaces the path with a cache copy made by saveGalaryImageOnKitkat.
	 * Phones resolve the file path through RealPathUtil and correct orientation; tablets use
	 * getPath and skip orientation. Cancelled picks change nothing, and any exception ends
	 * processing silently.
	 */
	@SuppressLint("NewApi")
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {	
        if (resultCode == RESULT_OK) 
        {
        	try {
	        	// The phone and tablet branches differ in how they find the file path and in
	        	// whether the copy is made before or after the preview is set.
	        	if(MultiPurposeTab.tabletSize == false)
	        	{
	        		String   path  = null;
	        			     
	        		// RealPathUtil has one resolver per API range: below 11, 11 to 18, and 19 and
	        		// up.
	        		if (Build.VERSION.SDK_INT < 11) path = RealPathUtil.getRealPathFromURI_BelowAPI11(UploadPhotos.this, data.getData());
	        		else if (Build.VERSION.SDK_INT < 19) path = RealPathUtil.getRealPathFromURI_API11to18(UploadPhotos.this, data.getData());
	        		else path = RealPathUtil.getRealPathFromURI_API19(UploadPhotos.this, data.getData());
	        			        		
	        		if(path != null && !path.equals(""))
	        		{
	        			// The preview is decoded from the resolved file, while orientation and the
	        			// permission grant use the original content Uri.
	        			Uri selectedImageUri = Uri.fromFile(new File(path));
	        			if(selectedImageUri != null && !selectedImageUri.equals(""))
	        			{        	
	        				if (Build.VERSION.SDK_INT >= 19) {
	        	                int takeFlags = data.getFlags();
	        	                // Only the read and write grant bits are passed on, because
	        	                // takePersistableUriPermission accepts no other flags. A Uri that
	        	                // offers no persistable grant is left as it is and processing goes on.
	        	                takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	        	                try {
	        	                	getContentResolver().takePersistableUriPermission(data.getData(), takeFlags);
	        	                } catch (SecurityException e) {}
	        	            }
	        				
	        				Bitmap photo1 = null;
	        				
	        				if(requestCode == 1)
	        				{
	        					// The raw path is stored first. If decoding fails it stays the
	        					// upload path; if the later copy fails, the slot's path becomes
	        					// null and doFileUpload skips it.
	        					selectedPath1 = path;
	        					Log.d("UploadPhotos", "selectedPath1 : "+selectedPath1);
	        				
	        					if(selectedPath1 != null && !selectedPath1.equals("NONE") && textView00 != null && selectedImageUri != null)
		        				{
		        					try {
		        						photo1 = decodeUri(selectedImageUri);
		        					
		        						if(photo1 != null)
		        						{
		        							// getCorrectlyOrientedImage reads rotation from the
		        							// content Uri. A null result leaves the slot as it
		        							// was.
		        							photo1 = ImageUtil.getCorrectlyOrientedImage(this, data.getData(), 100, photo1);
		        							if(photo1 != null)
				        					{				        					
				        						textView00.setText("");				        						
				        					
				        						// The label is cleared first, so only the rounded
				        						// preview shows as the slot's background.
				        						BitmapDrawable ob00 = new BitmapDrawable(ImageHelper.getRoundedCornerBitmap(photo1, 100, 100, 360, false));
				        						if(ob00 != null)
				        						{
				        							textView00.setBackground(ob00);
				        							
				        							// From here on the slot uploads the cache copy
				        							// instead of the gallery file.
				        							selectedPath1 = saveGalaryImageOnKitkat(selectedPath1, data.getData());
				        							Log.d("UploadPhotos", "selectedPath1 : "+selectedPath1);
				        						}
				        					}
		        						}		        						
		        					}catch (FileNotFoundException e) {}
		        				}
	        				}
	        				
	        				// Slots 2 and 3 repeat the same steps: selectedPath2 with textView01,
	        				// and selectedPath3 with textView02.
	        				if(requestCode == 2)
	        				{
	        					selectedPath2 = path;
	        					Log.d("UploadPhotos", "selectedPath2 : "+selectedPath2);
	        					
		        				if(selectedPath2 != null && !selectedPath2.equals("NONE") && textView01 != null && selectedImageUri != null)
		        				{
		        					try {
		        						photo1 = decodeUri(selectedImageUri);
		        					
		        						if(photo1 != null)
		        						{	
		        							photo1 = ImageUtil.getCorrectlyOrientedImage(this, data.getData(), 100, photo1);
		        							if(photo1 != null){
			        							textView01.setText("");
				        					
			        							BitmapDrawable ob00 = new BitmapDrawable(ImageHelper.getRoundedCornerBitmap(photo1, 100, 100, 360, false));
			        							
			        							if(ob00 != null)
				        						{
			        								textView01.setBackground(ob00);
			        								
			        								selectedPath2 = saveGalaryImageOnKitkat(selectedPath2, data.getData());			        								
			        								Log.d("UploadPhotos", "selectedPath2 : "+selectedPath2);
				        						}
		        							}
		        						}		        						
		        					}catch (FileNotFoundException e) {}
		        				}
	        				}
	        				
	        				if(requestCode == 3)
	        				{
	        					selectedPath3 = path;
	        					Log.d("UploadPhotos", "selectedPath3 : "+selectedPath3);
	        					
		        				if(selectedPath3 != null && !selectedPath3.equals("NONE") && textView02 != null && selectedImageUri != null)
		        				{
		        					try {
		        						photo1 = decodeUri(selectedImageUri);
		        					
		        						if(photo1 != null)
		        						{
		        							photo1 = ImageUtil.getCorrectlyOrientedImage(this, data.getData(), 100, photo1);
		        							if(photo1 != null)
				        					{
				        						textView02.setText("");
				        						
				        						BitmapDrawable ob00 = new BitmapDrawable(ImageHelper.getRoundedCornerBitmap(photo1, 100, 100, 360, false));
				        						if(ob00 != null)
				        						{
				        							textView02.setBackground(ob00);
				        							
				        							selectedPath3 = saveGalaryImageOnKitkat(selectedPath3, data.getData());
				        							Log.d("UploadPhotos", "selectedPath3 : "+selectedPath3);
				        						}
				        					}
		        						}		        						
		        					}catch (FileNotFoundException e) {}
		        				}
	        				}
	        			}
	        		}
	        	}
	        	
	        	else
	        	{
	        		// Tablets use the content Uri exactly as the picker returned it.
	        		Uri selectedImageUri = data.getData();
	        		
	        		Bitmap photo2 = null;
	        		
	        		if(requestCode == 1)
    				{
	        			// getPath returns NONE when MediaStore has no file path. That skips the
	        			// preview and keeps the slot empty for upload.
	        			selectedPath1 = getPath(selectedImageUri);
	        			Log.d("UploadPhotos", "selectedPath1 : "+selectedPath1);
	        				
	        			if(selectedPath1 != null && !selectedPath1.equals("NONE") && textView00 != null && selectedImageUri != null)
	        			{
	        				try {
	        					photo2 = decodeUri(selectedImageUri);
	        					
	        					if(photo2 != null)
	        					{
	        						textView00.setText("");
	        						
	        						BitmapDrawable ob00 = new BitmapDrawable(ImageHelper.getRoundedCornerBitmap(photo2, 100, 100, 360, false));
	        						if(ob00 != null)
	        						{
	        							// Here the copy is made before the preview is set, so a
	        							// failed copy still shows the preview but sets the path to
	        							// null.
	        							selectedPath1 = saveGalaryImageOnKitkat(selectedPath1, data.getData());
	        							
	        							textView00.setBackground(ob00);
	        						}
	        					}
	        				
	        				}catch (FileNotFoundException e) {}
	        				
	        				Log.d("UploadPhotos", "selectedPath1: "+selectedPath1);
	        			}
    				}
	        		
	        		if(requestCode == 2)
    				{
	        			selectedPath2 = getPath(selectedImageUri);
	        			Log.d("UploadPhotos", "selectedPath2 : "+selectedPath2);
	        			
	        			if(selectedPath2 != null && !selectedPath2.equals("NONE") && textView01 != null && selectedImageUri != null)
	        			{
	        				try {
	        					photo2 = decodeUri(selectedImageUri);
	        					
	        					if(photo2 != null)
	        					{
	        						textView01.setText("");
	        						
	        						BitmapDrawable ob00 = new BitmapDrawable(ImageHelper.getRoundedCornerBitmap(photo2, 100, 100, 360, false));
	        						if(ob00 != null)
	        						{
	        							selectedPath2 = saveGalaryImageOnKitkat(selectedPath2, data.getData());
	        							
	        							textView01.setBackground(ob00);
	        						}
	        					}
	        				}
	        				catch (FileNotFoundException e) {}
	        				
	        				Log.d("UploadPhotos", "selectedPath2: "+selectedPath2);
	        			}
    				}
	        		
	        		if(requestCode == 3)
    				{
	        			selectedPath3 = getPath(selectedImageUri);
	        			Log.d("UploadPhotos", "selectedPath3 : "+selectedPath3);
	        			
	        			if(selectedPath3 != null && !selectedPath3.equals("NONE") && textView02 != null && selectedImageUri != null)
	        			{
	        				try {
	        					photo2 = decodeUri(selectedImageUri);
	        					
	        					if(photo2 != null)
	        					{
	        						textView02.setText("");
	        						
	        						BitmapDrawable ob00 = new BitmapDrawable(ImageHelper.getRoundedCornerBitmap(photo2, 100, 100, 360, false));
	        						if(ob00 != null)
	        						{
	        							selectedPath3 = saveGalaryImageOnKitkat(selectedPath3, data.getData());
	        							
	        							textView02.setBackground(ob00);
	        						}
	        					}
	        				
	        				}catch (FileNotFoundException e) {}
	        				
	        				Log.d("UploadPhotos", "selectedPath3: "+selectedPath3);
	        			}
    				}
	        	}
	        	
        	}catch(Exception e){}
        }
    }

	/* Copies the picked image into the cache directory and stores a processed copy in the bitmap cache;
	 * returns the copy's path, or null when storage is not mounted or copying failed. */
	private String saveGalaryImageOnKitkat(String path, Uri pathUri)
	{
		// The copy is named from System.currentTimeMillis() plus .png, inside IMService.CACHE_DIR.
		File       	     outPut      = new File(IMService.CACHE_DIR, String.valueOf(System.currentTimeMillis()) + ".png");
		Bitmap     	     alterBitmap;
		
		FileInputStream   fis     = null;
		FileOutputStream  fos     = null;
		
		try {
			// Copying needs mounted external storage. Otherwise null is returned, and the finally
			// block skips caching.
			if(!android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
			{
				return null;
			}
			
			// createNewFile leaves an existing file in place; the output stream below truncates
			// it.
			outPut.createNewFile();
			fis = new FileInputStream(path); 
			fos = new FileOutputStream(outPut);
			
			int      byteRead = 0;
			// Copies one byte per read; read returns -1 at end of file, which ends the loop.
			byte[]   buf      = new byte[1];
			 
			while((byteRead = fis.read(buf))>0)
			{ 
			       fos.write(buf, 0, byteRead);  
			}
			
			// The finally block below, with its caching step, runs before this path actually
			// reaches the caller.
			return outPut.getAbsolutePath();
		}
		
		catch(Exception ess)
		{
			ess.printStackTrace();
			// Any copy failure, including a null path, returns null, and the caller stores that
			// null as the slot path.
			return null;
		}
		
		finally
		{
			if(fis != null)
			{
				try{
					fis.close();
				}
				catch(IOException e)
				{
				
				}
			}
			
			if(fos != null)
			{
				try{
					fos.close();
				}
				catch(IOException e)
				{
				
				}
			}
			
			// Runs on every exit from the try, including failures. A missing copy throws
			// FileNotFoundException and an unreadable one decodes to null, so nothing is cached.
			if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
			{
				try { 		
					FileInputStream decodeIn = new FileInputStream(outPut);
					Bitmap bitmap;
					try {
						bitmap = BitmapFactory.decodeStream(decodeIn);
					} finally {
						try {
							decodeIn.close();
						} catch (IOException e) {}
					}
				
					if(bitmap != null)
					{
						// The copy is rounded, turned upright from the original Uri and cached. A
						// null result from any step stops the caching.
						alterBitmap = ImageHelper.getRoundedCornerBitmap(bitmap, 512, 512, 0, false);
						if(alterBitmap != null)
						{
							try{
								alterBitmap = ImageUtil.getCorrectlyOrientedImage(this, pathUri, 512, alterBitmap);
								if(alterBitmap != null)
								{
									java.io.ByteArrayOutputStream bos = new ByteArrayOutputStream();
									alterBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
								
									try {
										bos.flush();
										bos.close();
									}catch(IOException e){}
								
									// The cache key is the copy's file name alone, the same name
									// doFileUpload later sends as filename1 to filename3.
									Init.bitmapCache.save(outPut.getName(), alterBitmap);
								}
							}catch(Exception e){}
						}
					} 
					
				} catch (FileNotFoundException e) {}
			}
		}
	}

	/**
	 * Receives the CHECKIMG broadcast and marks which header slot lost its image.
	 * checkIfImageDeleted acts on the marks the next time onResume runs.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			Init.threadPool.submit(new Runnable() {
				public void run() {
					new AsyncTask<Integer, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Integer... arg0) {
							// The flags are written on the UI thread, where onResume and
							// checkIfImageDeleted read and clear them.
							runOnUiThread(new Runnable() {
								public void run() {
									Log.d("UploadPhotos", "UploadPhotos | onReceive...");
									
									Bundle extra = intent.getExtras();
				                	
				                	// A broadcast without extras is ignored, as is one whose
				                	// filename names no slot.
				                	if (extra != null) {
				                		String action = intent.getAction();
					                	
					                	if (action != null && action.equals("Check Image UploadPhotos")) {
					                		String filename = extra.getString("filename");
					                		
					                		// Matching is by substring in the order left, center,
					                		// right. header_center.jpg sets delImage2, and a name
					                		// containing both left and right sets only delImage1.
					                		if (filename != null && filename.contains("left")) {
					                			delImage1 = true;
					                		} else if (filename != null && filename.contains("center")) {
					                			delImage2 = true;
					                		} else if (filename != null && filename.contains("right")) {
					                			delImage3 = true;
					                		}
					                	}
				                	}
								}
							});

							return true;
						}

						@Override
						protected void onPostExecute(final Boolean success) {

						}
					}.executeOnExecutor(Executors.newCachedThreadPool());
				}
			});
		}
	}

	/**
	 * Sends the files of every non-empty slot as one multipart request to
	 * IMService.UPDATE_PROFILE_PATH, with the username and, in regular-photo mode, more=true. Any
	 * response turns the title to pending and shows the server text in res; any exception shows a
	 * red failure line instead. The call blocks its caller until the server answers.
	 */
	private void doFileUpload() {
		try {
			HttpClient httpclient = new DefaultHttpClient();
            httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            // Android's DefaultHttpClient takes the system proxy (http.proxyHost); the library one must be told to use it
            ((DefaultHttpClient) httpclient).setRoutePlanner(new ProxySelectorRoutePlanner(httpclient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
            HttpPost httppost = new HttpPost(IMService.UPDATE_PROFILE_PATH);
            MultipartEntity reqEntity = new MultipartEntity();
            
            // The more part is sent only while switchUpload has the slots in regular-photo mode.
            if (moreUpload) {
            	reqEntity.addPart("more", new StringBody("true"));
            }
            
            // Each slot sends its file as uploadedfileN with the bare file name as filenameN; null
            // and NONE paths add nothing. If only slot 2 was picked, just filename2 and
            // uploadedfile2 are sent.
            if (selectedPath1 != null) {
            	if (!selectedPath1.equals("NONE")) {
            		File file1 = new File(selectedPath1);
	                FileBody bin1 = new FileBody(file1);
	                bin1.getMediaType();
	                reqEntity.addPart("filename1", new StringBody(file1.getName()));
	                reqEntity.addPart("uploadedfile1", bin1);
            	}
            }
            
            if (selectedPath2 != null) {
            	if (!selectedPath2.equals("NONE")) {
            		File file2 = new File(selectedPath2);
	                FileBody bin2 = new FileBody(file2);
	                bin2.getMediaType();
	                reqEntity.addPart("filename2", new StringBody(file2.getName()));
	                reqEntity.addPart("uploadedfile2", bin2);
            	}
            }
            
            if (selectedPath3 != null) {
            	if (!selectedPath3.equals("NONE")) {
            		File file3 = new File(selectedPath3);
	                FileBody bin3 = new FileBody(file3);
	                bin3.getMediaType();
	                reqEntity.addPart("filename3", new StringBody(file3.getName()));
	                reqEntity.addPart("uploadedfile3", bin3);
            	}
            }
            
            // The username part comes after all file parts.
            reqEntity.addPart("username", new StringBody(IMService.username));
            httppost.setEntity(reqEntity);
            HttpResponse response = httpclient.execute(httppost);
            resEntity = response.getEntity();

            // The whole response body is read and trimmed; this is the text shown in res.
            final String response_str = EntityUtils.toString(resEntity).trim();
            
            if (resEntity != null) {
                Log.d("UploadPhotos", response_str);
                
                runOnUiThread(new Runnable() {
        			@Override
        			public void run() {
        				// No status or body is checked: any response sets the title to pending and
        				// shows the completed toast.
        				titleTxt.setText(getString(R.string.update_profile) + " - pending");
        				
		                try {
		                	// The response shows in a fixed color, and the form scrolls to the top
		                	// so res is visible.
		                	res.setTextColor(Color.parseColor("#365C84"));
			                res.setText(response_str);
			                
			            	LayoutInflater inflater = getLayoutInflater();
			            	
							View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup) findViewById(R.id.toast_layout_root));

							ImageView image = (ImageView) layout.findViewById(R.id.image);
							image.setImageResource(R.drawable.info);
							
							TextView text = (TextView) layout.findViewById(R.id.text);
							text.setText(getString(R.string.photo_upload_completed));
							
							Toast toast = new Toast(Init.instance);
							toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
							toast.setView(layout);
							toast.setDuration(Toast.LENGTH_SHORT);
							toast.show();
			                
			                scrollView00.scrollTo(0, 0);
		                } catch (Exception e) {
		                	e.printStackTrace();
		                }
        			}
        		});
            }
		} catch (final Exception ex) {
			// Every failure ends here, from a missing file to a network error. The message is
			// fixed, and the exception goes to the error log.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					res.setTextColor(Color.RED);
			        res.setText("Upload failed... Please try again.");
			        res.setVisibility(View.VISIBLE);
			        
			        scrollView00.scrollTo(0, 0);
			        Log.e("UploadPhotos", "error: " + ex.getMessage(), ex);
				}
			});
        }
	}

	/**
	 * Writes the ticked diet options into the field as a comma-separated list in option order,
	 * with no spaces. Ticks on Vegetarian and Fast food give Vegetarian,Fast food, and no ticks
	 * give an empty field.
	 */
	protected void setDiets() {
		try {
			StringBuilder text = new StringBuilder();

			for (int i=0; i<diet_options.length; i++) {
				if (diet_selections[i]) {
					if (text.length() > 0) {
						text.append(",");
					}

					text.append(diet_options[i]);
				}
			}

			diet.setText(text);
		} catch (Exception e) {

		}
	}

	/**
	 * Same for languages: English and Spanish give English,Spanish, the format the languages click
	 * handler splits on.
	 */
	protected void setLanguages() {
		try {
			StringBuilder text = new StringBuilder();

			for (int i=0; i<languages_options.length; i++) {
				if (languages_selections[i]) {
					if (text.length() > 0) {
						text.append(",");
					}

					text.append(languages_options[i]);
				}
			}

			languages.setText(text);
		} catch (Exception e) {

		}
	}

	/**
	 * Resets the header slots whose image was reported deleted. Each flagged slot gets the default
	 * face and label and its flag is cleared. Its plain and _approved cache entries are deleted.
	 * The reset runs on the UI thread 800 ms after the call, and the progress dialog closes right
	 * after it.
	 */
	protected void checkIfImageDeleted() {
		// show dialog if needed
		try {
			dialog = new ProgressDialog(this, R.style.AppTheme);
	    	
		    dialog.setTitle(R.string.profile);
		    dialog.setMessage(getString(R.string.loading));
		    
		    if (dialog != null && !dialog.isShowing()) {
		    	Init.handler.post(new Runnable() {
	        		@Override
	        		public void run() {
	        			runOnUiThread(new Runnable() {
		            		@Override
		            		public void run() {
		            			try {
		            				dialog.onStart();
			            			dialog.show();
		            			} catch (Exception e) {
		            				
		            			}
		            		}
		            	});
	        		}
	        	});
		    }
			
			Init.threadPool.submit(new Runnable() {
				@Override
				public void run() {
					new AsyncTask<Integer, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Integer... arg0) {
							Init.handler.postDelayed(new Runnable() {
				        		@Override
				        		public void run() {
				        			runOnUiThread(new Runnable() {
						            	@Override
						        		public void run() {
						            		try {
						            			if (delImage1) {
							            			delImage1 = false;
							            			textView00.setBackgroundResource(R.drawable.userface_default);
							            			textView00.setText(getString(R.string.header1));
							            			// setWidth and setHeight fix the slot at 96 pixels
							            			// each way.
							            			textView00.setWidth(96);
							            			textView00.setHeight(96);
							            			
							            			// Both the plain and the _approved key are deleted,
							            			// covering either approval state.
							            			Init.bitmapCache.delete("loadBitmap_" + IMService.username + "_header_left_100_360");
							            			Init.bitmapCache.delete("loadBitmap_" + IMService.username + "_header_left_approved_100_360");
							            		}
							            		
							            		if (delImage2) {
							            			delImage2 = false;
							            			textView01.setBackgroundResource(R.drawable.userface_default);
							            			textView01.setText(getString(R.string.header2));
							            			textView01.setWidth(96);
							            			textView01.setHeight(96);
							            			
							            			Init.bitmapCache.delete("loadBitmap_" + IMService.username + "_header_center_100_360");
							            			Init.bitmapCache.delete("loadBitmap_" + IMService.username + "_header_center_approved_100_360");
							            		}
							            		
							            		if (delImage3) {
							            			delImage3 = false;
							            			textView02.setBackgroundResource(R.drawable.userface_default);
							            			textView02.setText(getString(R.string.header3));
							            			textView02.setWidth(96);
							            			textView02.setHeight(96);
							            			
							            			Init.bitmapCache.delete("loadBitmap_" + IMService.username + "_header_right_100_360");
							            			Init.bitmapCache.delete("loadBitmap_" + IMService.username + "_header_right_approved_100_360");
							            		}
						            		} catch (Exception e) {
						            			
						            		}
						            		
						            		Init.handler.post(new Runnable() {
						                		@Override
						                		public void run() {
						                			runOnUiThread(new Runnable() {
										            	@Override
										        		public void run() {
										            		try {
										            			dialog.setCancelable(false);
													    		dialog.dismiss();
										            		} catch (Exception e) {
										            			
										            		}
										            	}
										            });
						                		}
						                	});
						            	}
						            });
				        		}
				        	}, 800);
							
							return true;
						}
						
						@Override
						protected void onPostExecute(final Boolean success) {

						}
					}.executeOnExecutor(Executors.newCachedThreadPool());
				}
			});
		} catch (Exception e) {
			
		}
	}

	/**
	 * The receiver is unregistered inline. The remaining cleanup runs 100 ms after destruction on
	 * Init.threadPool.
	 */
	@Override
	protected void onDestroy() {
		if (messageReceiver != null && receiverRegistered) {
			try {
				unregisterReceiver(messageReceiver);
			} catch (Exception e) {
			} finally {
				receiverRegistered = false;
			}
		}
		super.onDestroy();

		Init.handler.postDelayed(new Runnable() {
			public void run() {
				Init.threadPool.submit(new Runnable() {
					@Override
					public void run() {
						try {
							ViewUtil.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content), true);
							ViewUtil.unbindReferences(getWindow().getDecorView().findViewById(android.R.id.content));
							
							if (textView00 != null) {
								ViewUtil.unbindReferences(textView00);
							}
							
							if (textView01 != null) {
								ViewUtil.unbindReferences(textView01);
							}
							
							if (textView02 != null) {
								ViewUtil.unbindReferences(textView02);
							}
							
							if (messageReceiver != null && receiverRegistered) {
			        			try {
			        				unregisterReceiver(messageReceiver);
			        			} catch (Exception e) {
			        				return;
			        			} finally {
			        				receiverRegistered = false;
			        			}
			        		}
						} catch (Exception e) {
							
						}
					}
				});
			}
		}, 100);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Analytics tracking starts with the screen; onStop ends it.
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getInstance().setContext(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		// The tracker stop is delayed 100 ms and runs on the UI thread; a failure there is
		// ignored.
		Init.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							EasyTracker.getInstance().activityStop(UploadPhotos.this);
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
		// Stays true until onResume clears it, about 100 ms after resuming.
		Init.onPaused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resume work waits 100 ms, then goes through Init.threadPool and an AsyncTask back to the
		// UI thread. There it clears the pause flag, registers the receiver, starts the first
		// profile load and applies pending image deletions.
		Init.handler.postDelayed(new Runnable() {
			public void run() {
				Init.threadPool.submit(new Runnable() {
					@Override
					public void run() {
						new AsyncTask<Integer, Void, Boolean>() {
							@Override
							protected Boolean doInBackground(Integer... arg0) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Init.onPaused = false;

										try {
											// The flag is set before registering, so a second
											// resume does not register again.
											if (messageReceiver != null && !receiverRegistered) {
												receiverRegistered = true;
												IntentFilter i = new IntentFilter();
												i.addAction("Check Image UploadPhotos");
												
												try {
													registerReceiver(messageReceiver, i);
												} catch (Exception e) {
			
												}
											}
											
											// Only the first resume loads the profile, because
											// getProfileInfo sets getProfileLoaded. The load
											// starts from a new thread that hands it straight back
											// to the UI thread.
											if (!getProfileLoaded) {
												Init.handler.post(new Runnable() {
							            			@Override
							            			public void run() {
								                    	Thread thread = new Thread() {
								        					@Override
								        					public void run() {
								        						runOnUiThread(new Runnable() {
											        				@Override
											        				public void run() {
											        					getProfileInfo();
											        				}
											        			});
								        				    }
								        				};
								        				
								        				thread.start();
						                			}
							    				});
											}
											
											// Deletions reported while the screen was away are
											// applied now.
											if (delImage1 || delImage2 || delImage3) {
												checkIfImageDeleted();
											}

				                            // Each resume starts an analytics session and records
				                            // an upload_photos event.
				                            EasyTracker.getTracker().setStartSession(true);
				                            EasyTracker.getTracker().sendEvent("app_flow", "upload_photos", "", null);
				                        } catch (Exception e) {

				                        }
									}
								});

								return true;
							}

							@Override
							protected void onPostExecute(final Boolean success) {
								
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

}
