package com.talrivan.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.model.ProfileController;
import com.talrivan.model.ProfileInfo;
import com.talrivan.service.IMService;
import com.talrivan.util.TextViewUtil;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Profile editor for the signed-in user: text fields, spinners, multi-choice languages and diet,
 * birthdate, up to three photo slots, and buttons for saving, viewing and managing photos. Almost
 * all work happens in onCreate listeners.
 */
@SuppressLint("UseValueOf")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class UploadPhotos extends Activity {

	private TextView username;
	private TextView titleTxt;
	private Button uploadBtn;
	private Button viewBtn;
	private Button privacyBtn;
	private Button photoBtn;
	private Button saveBtn;
	private Button likeus;
	private ProgressDialog dialog;
	private ProgressDialog showDialog;

	private EditText headline;
	private EditText aboutme;
	private EditText interest;
	private EditText languages;
	private Bitmap b;

	private Spinner height;
	private Spinner sports;
	private Spinner drink;
	private Spinner havekids;
	private Spinner wantkids;
	private Spinner intent;
	private Spinner relationship;
	private Spinner bodytype;
	private Spinner religious;
	private Spinner highestedu;
	private Spinner occupation;
	private Spinner country;
	private Spinner state;
	private Spinner ethnic;
	private Spinner smoke;
	private Spinner bodyarts;

	private EditText birthdate;
	private EditText diet;

	/**
	 * Photo slot paths. The upload button treats "NONE" (trimmed, any case) as an empty slot.
	 */
	private String selectedPath1;
	private String selectedPath2;
	private String selectedPath3;
	/**
	 * Birthdate parts as Calendar uses them: mMonth is 0-based (0 to 11), and mDay is the day of
	 * the month.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private String type;
	/**
	 * Set by nearly every input listener. The home button uses it to decide whether to ask about
	 * saving.
	 */
	private boolean isChanged;

	private boolean publicviewOn;
	private RadioButton publicviewOnRadioBtn;
	private RadioButton publicviewOffRadioBtn;
	private boolean spotlightOn;
	private RadioButton spotlightOnRadioBtn;
	private RadioButton spotlightOffRadioBtn;
	private RadioButton iamaman;
	private RadioButton iamawoman;
	private ScrollView scrollView00;
	private TextView res;
	private TextView textView00;
	private TextView textView01;
	private TextView textView02;

	private final TextWatcher headlineEditorWatcher;
	private final TextWatcher aboutmeEditorWatcher;
	private final TextWatcher interestEditorWatcher;

	protected CharSequence[] languages_options;
	protected CharSequence[] diet_options;

	View.OnClickListener spotlightRadioOnClickListener;
	View.OnClickListener publicviewRadioOnClickListener;

	/**
	 * Positional flags matching the option arrays. They are replaced on each dialog open with
	 * values parsed from the field text.
	 */
	protected boolean[] languages_selections;
	protected boolean[] diet_selections;

	private AlertDialog languagesDialog;
	private AlertDialog dietDialog;

	private ProfileInfo profileInfo;
	private TextView moreBtn;

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// The custom title must be requested before setContentView and filled in after it; the
			// other order throws or leaves the title unused.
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
			homeBtn.setOnClickListener(new OnClickListener() {
				@SuppressLint("NewApi")
				public void onClick(View v) {
					homeBtn.setEnabled(false);
					AlertDialog.Builder builder = new AlertDialog.Builder(UploadPhotos.this,
							R.style.Theme_Sherlock_Dialog);
					// Same duplicate-text test as the save path. Order of checks: duplicated text
					// first, then a headline shorter than 2 trimmed characters, then unsaved
					// changes tracked by isChanged. Only the first matching message is shown.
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
						// A headline shorter than 2 trimmed characters cannot be saved. The
						// negative button leaves the screen without saving.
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
													onBackPressed();
												} catch (Exception ex) {

												}
											}
										});
					} else if (isChanged) {
						builder.setMessage(UploadPhotos.this.getString(R.string.makesure_saveprofile))
								.setCancelable(false)
								.setPositiveButton(UploadPhotos.this.getString(R.string.YES),
										new DialogInterface.OnClickListener() {
											public void onClick(final DialogInterface d, int which) {
												// Yes saves the pending changes. The dialog is not
												// cancelable, so the user must choose.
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
							onBackPressed();
						} catch (Exception ex) {
						}
					}
					AlertDialog alert = builder.create();
					alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
					alert.show();
					if (!MultiPurposeTab.tabletSize) {
						TextView textView = (TextView) alert.findViewById(android.R.id.message);
						if (textView != null) {
							// On phone layouts the message text is capped at 250 pixels wide.
							textView.setMaxWidth(250);
						}
					}
					// Buttons are styled only after show(), because getButton returns null until
					// the dialog has been shown.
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

			// Recolours the asterisk of each required field's label.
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

			// Keeps the keyboard closed when the screen opens, even though the first field is an
			// EditText.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			scrollView00 = (ScrollView) findViewById(R.id.scrollView00);

			res = (TextView) findViewById(R.id.res);
			textView00 = (TextView) findViewById(R.id.textView00);
			textView01 = (TextView) findViewById(R.id.textView01);
			textView02 = (TextView) findViewById(R.id.textView02);

			textView00.setText(UploadPhotos.this.getString(R.string.header1));
			textView01.setText(UploadPhotos.this.getString(R.string.header2));
			textView02.setText(UploadPhotos.this.getString(R.string.header3));

			headline = (EditText) findViewById(R.id.headline);
			headline.addTextChangedListener(headlineEditorWatcher);

			moreBtn = (TextView) findViewById(R.id.moreBtn);
			moreBtn.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// onTouch fires for every event of a gesture (down, move, up), so switchUpload
					// can run several times per tap. Returning false leaves the touch unconsumed.
					switchUpload();
					return false;
				}
			});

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
			if (IMService.sex != null && IMService.sex.equals("Male")) {
				iamaman.setChecked(true);
				// Only the opposite gender's button gets a listener. Clicking it sends a change
				// request, and after 200 ms the original gender is checked again, so the screen
				// never shows the new gender locally.
				iamawoman.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						isChanged = true;
						type = "Gender to Female";
						changeRequest("female");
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
			// Meditation mode swaps in a different intent list. Both lists must work with whatever
			// the save code expects at index 0.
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
			// In meditation mode the intent question is hidden and pinned to the first option, so
			// a value is still present when saving.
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
			// and diet fields use the same pattern.
			birthdate.setFocusable(false);

			birthdate.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					isChanged = true;
					// A stored date is parsed back only when the text is exactly 11 characters.
					// For example, "Jan/05/1990" splits on "/" into month name, day and year,
					// giving mYear 1990, mMonth 0 and mDay 5. Text of any other non-empty length
					// leaves mYear, mMonth and mDay at their last values.
					if (!birthdate.getText().toString().equals("") && birthdate.getText().toString().length() == 11) {
						String[] dateParts = birthdate.getText().toString().split("/");
						mYear = Integer.valueOf(dateParts[2]);
						java.text.DateFormat df1 = new SimpleDateFormat("MMM");
						TimeZone tz = TimeZone.getTimeZone("America/Los_Angeles");
						df1.setTimeZone(tz);
						try {
							Date dt = df1.parse(dateParts[0]);
							Calendar c = Calendar.getInstance();
							c.setTime(dt);
							mMonth = c.get(Calendar.MONTH);
						} catch (ParseException ex) {
							// An unrecognised month name falls back to January (month index 0) and
							// does not abort the picker.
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
					DatePickerDialog dateDlg = new DatePickerDialog(UploadPhotos.this, R.style.Theme_Sherlock_Dialog,
							new DatePickerDialog.OnDateSetListener() {
								public void onDateSet(DatePicker view, int yr, int mth, int d) {
									mYear = yr;
									mMonth = mth;
									mDay = d;
									final Time chosenDate = new Time();
									// Time.set takes day, then month, then year, with the month
									// 0-based as the picker supplies it. For example, 5 January
									// 1990 (mth 0) is written as "01/05/1990".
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
			// Preselects position 65, so height_array must have at least 66 entries.
			height.setSelection(65);
			height.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					isChanged = true;
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			country = (Spinner) findViewById(R.id.country);
			country.setAdapter(Init.countryArrayAdapter);
			// The country's initial selection is set before this listener is attached.
			country.setSelection(Init.countryPost);

			state = (Spinner) findViewById(R.id.state);
			// The shared state adapter is used only until the country listener installs a new
			// adapter for the chosen country.
			state.setAdapter(Init.stateAdapter);
			state.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					isChanged = true;
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			country.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The state list is rebuilt from the per-country array whenever a country
					// selection is reported. The "All Regions" entry is dropped, since a profile
					// needs a concrete region.
					isChanged = true;
					CharSequence[] list = getApplicationContext().getResources().getStringArray(
							Init.stateArray.getStateArrayResId(position));
					ArrayList<CharSequence> newList = new ArrayList<CharSequence>();
					if (list != null && list.length > 0) {
						for (int i = 0; i < list.length; i++) {
							String value = list[i].toString();
							if (value != null && !value.equals("All Regions")) {
								newList.add(value);
							}
						}
					}
					ArrayAdapter<CharSequence> stateAdapter = new ArrayAdapter<CharSequence>(UploadPhotos.this
							.getBaseContext(), R.layout.spinner_text_grey, newList);
					stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					state.setAdapter(stateAdapter);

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

			final Context ctxTheme = new ContextThemeWrapper(this, R.style.CustomDialog);
			languages = (EditText) findViewById(R.id.languages);
			languages.setFocusable(false);
			languages.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
				public void onClick(View arg0) {
					isChanged = true;
					String languagesStr = languages.getText().toString();
					// The stored text is split on "," without trimming, so each token must equal
					// an option exactly. In "English, French" the second token is " French" and is
					// not matched. Empty text splits to a single empty token, so lg.length is
					// never 0 and nothing gets checked.
					String[] lg = languagesStr.split(",");
					// The first dialog is built and shown only so its list can be compared against
					// the stored text. It is dismissed right after, and a second dialog is built
					// with the recovered selections.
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

					// This array is positional: entry n must match entry n of languages_options.
					// There are 53 entries, 22 in the first group and 31 in the second. Adding,
					// removing or reordering a language here or in the options breaks the check
					// marks.
					boolean[] languages_selections1 = { Arabic, Mandarin, Dutch, English, Finnish, French, German,
							Hebrew, Hindi, Italian, Japanese, Korean, Malay, Norwegian, Polish, Portuguese, Russian,
							Spanish, Swedish, Tagalog, Turkish, Urdu, Afrikaans, Bulgarian, Burmese, Cantonese,
							Croatian, Danish, Esperanto, Estonian, Greek, Gujrati, Hungarian, Icelandic, Indian,
							Indonesian, Lithuanian, Marathi, Moldovian, Nepalese, Punjabi, Persian, Romanian, Serbian,
							Taiwanese, Tamil, Telugu, Thai, Tongan, Ukrainian, Vietnamese, Visayan, Latvian };
					// The dialog writes the user's toggles straight into the array it is given, so
					// this field holds the live selection once the second dialog is shown.
					languages_selections = languages_selections1;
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
					// Same parsing rule as languages: comma-separated tokens, untrimmed, exact
					// match against the option text.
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
					// Positional like the languages array: these seven flags must follow the order
					// of diet_options.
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

			// Each header opens the gallery for its own slot, numbered 1 to 3.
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
					String uri = "https://touch.facebook.com/pages/x/ExampleApp#!/ExampleApp?ref=stream";
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					startActivity(i);
				}
			});

			saveBtn = (Button) findViewById(R.id.saveBtn);
			saveBtn.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
				public void onClick(View arg0) {
					// The button is disabled only while the confirmation dialog is built, not
					// while it is open. It is enabled again before the user answers.
					saveBtn.setEnabled(false);
					AlertDialog.Builder builder = new AlertDialog.Builder(UploadPhotos.this,
							R.style.Theme_Sherlock_Dialog);

					builder.setMessage(UploadPhotos.this.getString(R.string.submit_for_approval))
							.setCancelable(false)
							.setPositiveButton(UploadPhotos.this.getString(R.string.YES),
									new DialogInterface.OnClickListener() {
										@SuppressLint("NewApi")
										public void onClick(final DialogInterface d, int which) {
											// && binds tighter than ||, so there are three
											// separate tests. Each one needs its first field to be
											// non-blank after trimming, and that field to equal
											// the other field exactly, untrimmed. Two empty fields
											// therefore never count as duplicates. This is the
											// same test the home button runs, so change both
											// together.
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
												// checkAge takes a 1-based month, so the 0-based
												// Calendar month kept in mMonth is shifted by one
												// (January is 0 here, 1 there). Result 1 saves the
												// profile. Result 2 shows the under-age notice.
												// Result 0 offers a retry through
												// saveBtn.performClick(). Any other value does
												// nothing.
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
																			// Retrying re-runs the whole save flow, including
																			// the confirmation dialog.
																			saveBtn.performClick();
																		}
																	})
															.setNegativeButton(UploadPhotos.this
																	.getString(R.string.NO),
																	new DialogInterface.OnClickListener() {
																		public void onClick(DialogInterface dialog,
																				int id) {
																			// Declining leaves the profile unsaved and isChanged
																			// unchanged.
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
			// Reused for every view-profile click; only its title and message are reset each time.
			showDialog = new ProgressDialog(this, R.style.AppTheme);
			viewBtn = (Button) findViewById(R.id.viewBtn);
			viewBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog.setTitle("Show Profile");
					showDialog.setMessage(UploadPhotos.this.getString(R.string.loading));
					Init.handler.post(new Runnable() {
						public void run() {
							runOnUiThread(new Runnable() {
								public void run() {
									// showDialog is shown only when the separate dialog field
									// already exists and is not showing. That field is created
									// only by the photo or upload buttons.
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
													Thread thread = new Thread() {
														public void run() {
															// Builds the Profile screen from the cached
															// profileInfo fields 200 ms after the click. This
															// runs on a new Thread, and showDialog is dismissed
															// from there once startActivity returns.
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
															// Tells Profile which screen opened it.
															i.putExtra("activity", UploadPhotos.class.getSimpleName());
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
					// Brings an existing privacy screen to the front instead of stacking a new
					// copy.
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
				}
			});

			photoBtn = (Button) findViewById(R.id.photoBtn);
			photoBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A new ProgressDialog replaces the field on every click, so the delayed
					// dismiss calls act on the latest dialog.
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
									// Asks for the current user's profile list. The username is
									// sent again wrapped in single quotes. ProfileController is
									// read 500 ms later, and the Photo screen opens only if a
									// profile is found by then.
									IMService.httpPostSE.exe(new IMService.HttpPostSerialExecutor.Params(
											false, 0, IMService.username, null, null, null, null, null, null,
											"'" + IMService.username + "'", null, null, false,
											"getProfileList", true, false, false));
									Init.handler.postDelayed(new Runnable() {
										public void run() {
											// This is the only place in this class that assigns
											// profileInfo. The view-profile button reads it, so
											// that button depends on this path having run first.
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
									// The progress dialog is closed 800 ms after the request was
									// sent, even if the Photo screen has not opened.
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
					// Disabled only for the duration of this click handler. The upload itself
					// continues after the button is enabled again.
					uploadBtn.setEnabled(false);
					// The "select photos" notice appears only when all three paths are non-null
					// and equal "NONE", ignoring case and surrounding spaces. If any path is null,
					// the code goes on to the upload branch.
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
						// Replaces the shared dialog field; the delayed dismisses at 800 ms and
						// 5000 ms act on whichever instance is current when they run.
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
										// The upload runs 800 ms after this post. The progress
										// dialog is dismissed when the upload returns, and is also
										// dismissed unconditionally 5000 ms after the start,
										// whichever comes first.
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
	 * Only the positive button applies the languages selection; other buttons and dismissal leave
	 * the field text as it was.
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
	 * Logging only. The dialog itself keeps the checked state in the selections array.
	 */
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
		public void onClick(DialogInterface dialog, int clicked, boolean selected) {
			Log.d("UploadPhotos", languages_options[clicked] + " selected: " + selected);
		}
	}

	/**
	 * Logging only, like the languages handler.
	 */
	public class DietSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
		public void onClick(DialogInterface dialog, int clicked, boolean selected) {
			Log.d("UploadPhotos", diet_options[clicked] + " selected: " + selected);
		}
	}
}
