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

@SuppressLint("UseValueOf")
@TargetApi(11)
public class UploadPhotos extends Activity
{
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

	public static final String CHECKIMG = "Check Image UploadPhotos";


	private TextView res;
	private final String TAG = "UploadPhotos";
	private String url;
	private HttpEntity resEntity;
	private ProgressDialog dialog = null;
	private ProgressDialog showDialog = null;
	private ProgressDialog changeStatusDialog = null;
	private Dialog changeStatusDG = null;
	private static final int NOT_CONNECTED_TO_NETWORK = 0;
	private static final int SELECT_FILE1 = 1;
	private static final int SELECT_FILE2 = 2;
	private static final int SELECT_FILE3 = 3;


	private Button photoBtn;
	private Button viewBtn;
	private Button uploadBtn;

	/**
	 * "NONE" marks a photo slot with no file selected.
	 */
	private String selectedPath1 ="NONE";
	private String selectedPath2 ="NONE";
	private String selectedPath3 ="NONE";
	/**
	 * sdf gives the yyyy-MM-dd form, e.g. 2000-01-31; sdf2 gives the display form, e.g.
	 * Jan/31/2000 in an English locale.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat sdf2 = new SimpleDateFormat("MMM/dd/yyyy");
	private int mYear=0;
	private int mMonth=0;
	private int mDay=0;
	private String serverResponseMessage;
	private Bitmap b;
	private Bitmap b2;
	private Bitmap b3;
	private String apprStr="";
	private boolean receiverRegistered = false;
	private boolean delImage1=false;
	private boolean delImage2=false;
	private boolean delImage3=false;
	private String type="";
	private boolean isChanged=false;
	protected CharSequence[] diet_options = {"Non Vegetarian", "Healthy most of the time", "Vegetarian", "Vegan", "Fast food", "Sweet tooth", "Other"};
	/**
	 * Index i tracks whether diet_options[i] is ticked, so both arrays must keep the same length
	 * and order.
	 */
	protected boolean[] diet_selections = new boolean[diet_options.length];
	protected CharSequence[] languages_options = {"Arabic", "Mandarin", "Dutch", "English", "Finnish", "French", "German", "Hebrew", "Hindi", "Italian", "Japanese", "Korean", "Malay", "Norwegian", "Polish", "Portuguese", "Russian", "Spanish", "Swedish", "Tagalog", "Turkish", "Urdu", "Afrikaans", "Bulgarian", "Burmese", "Cantonese", "Croatian", "Danish", "Esperanto", "Estonian", "Greek", "Gujrati", "Hungarian", "Icelandic", "Indian", "Indonesian", "Lithuanian", "Marathi", "Moldovian", "Nepalese", "Punjabi", "Persian", "Romanian", "Serbian", "Taiwanese", "Tamil", "Telugu", "Thai", "Tongan", "Ukrainian", "Vietnamese", "Visayan", "Latvian"};
	/**
	 * Index i tracks whether languages_options[i] is ticked, so both arrays must keep the same
	 * length and order.
	 */
	protected boolean[] languages_selections = new boolean[languages_options.length];
	private AlertDialog dietDialog;
	private AlertDialog languagesDialog;
	private boolean updateProfileResult = false;
	private boolean publicviewOn = true;
	private boolean spotlightOn = true;
	private RadioButton publicviewOnRadioBtn, spotlightOnRadioBtn;
	private RadioButton publicviewOffRadioBtn, spotlightOffRadioBtn;
	private Button privacyBtn;
	private ScrollView scrollView00;

	private int headlineMaxChar = 128;
	private int adboutmeMaxChar = 2000;
	private int interestMaxChar = 2000;
	private String currentTxt;
	private boolean getProfileLoaded = false;



	// detect change profile information
	private final TextWatcher headlineEditorWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// currentTxt is one field shared by all three watchers. It holds the text from before
			// this edit so onTextChanged can roll an over-long edit back.
			currentTxt = s.toString();
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			try{
				// The limit is inclusive: 128 characters are kept, the 129th reverts the whole
				// edit, pasted text included.
				if (s.length() > headlineMaxChar){
					// The watcher is detached while the old text is restored. Otherwise setText
					// would re-enter this watcher, and set currentTxt and isChanged again.
					headline.removeTextChangedListener(this);
					headline.setText(currentTxt);
					// Puts the caret back at the point where the rejected edit began.
					headline.setSelection(start);
					headline.addTextChangedListener(this);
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
					// Duration 0 is Toast.LENGTH_SHORT.
					toast.setDuration(0);
					toast.show();
				}
			}catch(Exception e){
			}
		}

		public void afterTextChanged(Editable s) {
			// Runs for the original edit even after an over-long one was rolled back, so a
			// rejected edit still marks the profile as changed.
			isChanged = true;
		}
	};

	private final TextWatcher aboutmeEditorWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			currentTxt = s.toString();
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			try{
				// Same rule as the headline watcher, with the 2000-character limit.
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

	private final TextWatcher interestEditorWatcher = new TextWatcher(){
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			currentTxt = s.toString();
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			try{
				// Same rule as the headline watcher, with the 2000-character limit.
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

	private boolean moreUpload = false;

	// Extracts the three-digit centimetre value from a "feet - cm" height label, defaulting to 165
	private String heightInCm(String hgt){
		String out = "";
		try{
			int l=hgt.length();
			if(l>=10){
				String size[] = hgt.split(" - ");
				// The part after " - " must be exactly three characters, otherwise the label falls
				// through to "165".
				if(size!=null && size[1]!=null && size[1].length()==3){
					return size[1];
				}
			}
			else if(l==3){
				return hgt;
			}
			out = "165";
		}
		catch(Exception e){
			out = "";
		}
		return out;
	}


	View.OnClickListener publicviewRadioOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				// Set before the confirmation, so the profile counts as changed even when the user
				// answers NO.
				isChanged = true;
				// Perform action on clicks
				if (publicviewOnRadioBtn.isChecked()) {
					publicviewOn = true;
				} else if (publicviewOffRadioBtn.isChecked()) {
					// Turning public view off needs confirmation. publicviewOn becomes false only
					// on YES.
					final AlertDialog.Builder builder = new AlertDialog.Builder(UploadPhotos.this, R.style.Theme_Sherlock_Dialog)
					.setMessage(R.string.public_view_change_confirmation)
					.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							publicviewOn = false;
						}
					})
					.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// On NO the On radio is checked again, so the buttons match
							// publicviewOn, which is still true.
							publicviewOnRadioBtn.setChecked(true);
							dialog.cancel();
						}
					});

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
					// Buttons are styled only after show(), because AlertDialog.getButton returns
					// null before the dialog is shown.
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

	View.OnClickListener spotlightRadioOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			isChanged = true;
			// Perform action on clicks
			if (spotlightOnRadioBtn.isChecked()) {
				// Unlike public view, spotlight changes at once with no confirmation.
				spotlightOn = true;
			} else if (spotlightOffRadioBtn.isChecked()) {
				spotlightOn = false;
			}
		}
	};

	public MessageReceiver messageReceiver = new MessageReceiver();

}
