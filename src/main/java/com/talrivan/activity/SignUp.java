/*
 * Runs the account sign-up screen. onCreate sets the layout, hides the form and animates the logo,
 * then reveals the scroll view; showSignUp is posted to run afterwards and wires the fields,
 * spinners, birthdate picker and buttons. A sign-up click validates locally, shows a terms dialog,
 * and its OK button runs checkAge and then signUpUser on Init.threadPool; the reply string picks a
 * dialog id that onCreateDialog builds. State shared with the app lives on Init (handler,
 * threadPool, cached country and state adapters, countryPost, imService). onResume may finish this
 * screen, and back, the menu item and the cancel label each open Login.
 */
package com.talrivan.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.android.gcm.GCM;
import com.talrivan.country.Country;
import com.talrivan.country.CountryParser;
import com.talrivan.country.CountrySignUpArrayAdapter;
import com.talrivan.service.IMService;
import com.talrivan.util.DelSpecialChar;
import com.talrivan.util.DeviceUtil;
import com.talrivan.util.EmailValidator;
import com.talrivan.util.KeyboardUtil;
import com.talrivan.util.NetworkUtil;
import com.talrivan.util.ViewUtil;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusOneButton;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * The fields below hold the views that showSignUp finds and the form values that listeners
 * collect. The sign-up click reads them later, on the UI thread and on a pool thread.
 */
@SuppressLint("DefaultLocale")
@TargetApi(11)
public class SignUp extends Activity{
    private static final String TAG 					  = "SignUp";
	/**
	 * Reply codes compared with the string that signUpUser returns: "1" leads to the success
	 * dialog, "2" to the username-taken dialog, and any other string to SIGN_UP_FAILED.
	 */
	private static final String SERVER_RES_RES_SIGN_UP_SUCCESFULL = "1";
	private static final String SERVER_RES_SIGN_UP_USERNAME_CRASHED = "2";
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog. The seven values 0 to 6
	 * must stay distinct, or two cases would collide.
	 */
	private static final int UNDER_AGE = 6;
	private static final int USERNAME_AND_PASSWORD_LENGTH_SHORT = 5;
	private static final int SIGN_UP_SUCCESSFULL 	= 4;
	private static final int SIGN_UP_USERNAME_CRASHED = 3;
	private static final int SIGN_UP_FAILED 				= 2;
	private static final int TYPE_SAME_PASSWORD_IN_PASSWORD_FIELDS 	= 1;
	private static final int FILL_ALL_FIELDS 				= 0;
	/**
	 * Item id that onCreateOptionsMenu adds and onMenuItemSelected matches to open Login.
	 */
	public static final int LOGIN_ID = Menu.FIRST;
	/**
	 * Built in onCreate only when Play services are available. Otherwise it stays null and
	 * initialOnePlus does nothing.
	 */
	private PlusClient mPlusClient;
	private PlusOneButton mPlusOneButton;
	private ScrollView scrollView;
	private ImageView imageView;
    private EditText  usernameText;
    private EditText  passwordText;
    private EditText  passwordAgainText;
    private EditText  eMailText;
    private EditText  eMailConfirmText;
    private RadioButton manRadioBtn;
    private RadioButton womanRadioBtn;
    private EditText   birthdateText;
    private Spinner   countrySpinner;
    /**
     * Set only by the country spinner listener. It stays null until that listener fires, and the
     * sign-up check treats null or empty as a missing field.
     */
    private String mCountry = null;
    private Spinner stateSpinner;
    private Button signUpButton;
    private TextView  cancel;
    /**
     * Set only by the state spinner listener. When the country changes, it keeps its old value
     * until the state listener fires for the new list.
     */
    private String mState = null;
    /**
     * Defaults to "Female" to match the woman radio button, which showSignUp checks at start.
     */
    private String mSex = "Female";
    /**
     * Birthdate parts. The month is zero-based, as from Calendar and DatePicker, so one is added
     * before checkAge and signUpUser. The birthdate click sets them to today when the text field
     * is empty, and onDateSet overwrites them with the user's choice.
     */
    private int mYear = 0;
    private int mMonth = 0;
    private int mDay = 0;
    /**
     * Set at the top of showSignUp. onCreate posts showSignUp only while this is false.
     */
    private boolean showSignUpLoaded = false;
    /**
     * Written on a pool thread by the sign-up task and read in the runnable that task posts to
     * Init.handler. It carries "underage", "", or the server reply.
     */
    private String result = new String();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_up_screen);
		scrollView = (ScrollView)findViewById(R.id.scrollView0);
		// Hidden until the logo animation ends; onAnimationEnd makes it visible and fades it in.
		scrollView.setVisibility(View.GONE);
		// Keeps the soft keyboard closed when the screen opens, even though the first field is
		// editable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		imageView = (ImageView)findViewById(R.id.imageView0);
		// With this IMService flag set, both this logo and the terms dialog logo use the alternate
		// drawable.
		if(IMService.isMeditation){
			imageView.setImageResource(R.drawable.b2m_logo_big);
		}
		if(!showSignUpLoaded){
			// showSignUp is queued through Init.handler and then runOnUiThread, not called
			// directly. The form wiring therefore runs on the UI thread after the layout from
			// setContentView is in place.
			Init.handler.post(new Runnable() {
				@Override
				public void run(){
					SignUp.this.runOnUiThread(new Runnable() {
						@Override
						public void run(){
							showSignUp();
						}
					});
				}
			});
		}
		// The PlusClient is built here but not connected. connect is called only from the plus-one
		// click and from the connection-failure handler.
		if(DeviceUtil.isGooglePlayServiceAvailable()) {
		mPlusClient = new PlusClient.Builder(this, new GooglePlayServicesClient.ConnectionCallbacks() {
			@Override
			public void onDisconnected() {
				Log.e(TAG,"disconnected");
			}

			@Override
			public void onConnected(Bundle connectionHint) {
				// The application context is kept for getToken, because the task outlives this
				// callback.
				final Context context = SignUp.this.getApplicationContext();
				Init.threadPool.submit(new Runnable(){
					@Override
					public void run(){
						  // The token request blocks, so it runs in doInBackground. The callback
						  // submits the task from the thread pool.
						  AsyncTask task = new AsyncTask() {
								  @Override
								  protected Object doInBackground(Object... params) {
								  // The "oauth2:" prefix followed by a scope is the scope string
								  // format that GoogleAuthUtil.getToken takes.
								  String scope = "oauth2:" + Scopes.PLUS_LOGIN;
								  
								  Log.d(TAG,"Account Name = " + mPlusClient.getAccountName());
								  String token = null;
								  try {
									  // The token is only checked for null and logged. Each
									  // exception type, and any other Exception, is printed and
									  // dropped, so a failure here has no effect on sign-up.
									  token = GoogleAuthUtil.getToken(
									  context, mPlusClient.getAccountName(), scope);
									  if (token != null) {
									        // Got token.  *Do not* hardcode or save this token!
											Log.d(TAG,"token received");
									   }
								  }catch (UserRecoverableAuthException e) {
									  e.printStackTrace();
								  }catch (IOException e) {
									  e.printStackTrace();
								  } catch (GoogleAuthException e) {
									  e.printStackTrace();
								  }catch(Exception e){
									  e.printStackTrace();
								  }
								  return null;
								  }
								  };
						  task.execute((Void)null);
					}
				});
			}
		}, new GooglePlayServicesClient.OnConnectionFailedListener() {
			@SuppressLint("NewApi")
			@Override
			public void onConnectionFailed(ConnectionResult result) {
				// With a resolution, the user is sent to it with request code 9000. If the intent
				// cannot be sent, the client reconnects. Without a resolution, nothing happens.
				if (result.hasResolution()) {
					try {
						result.startResolutionForResult(SignUp.this, 9000);
					} catch (IntentSender.SendIntentException e) {
						mPlusClient.connect();
					}
				}
			}
		}).setActions("http://schemas.google.com/AddActivity", "http://schemas.google.com/DiscoverActivity")
		  .setScopes(Scopes.PLUS_LOGIN,Scopes.PROFILE)
		  .build();
		}
        // The order matters here. The scroll view must be made visible before the fade starts, or
        // the fade would animate a view that is gone.
        Animation animTranslate = AnimationUtils.loadAnimation(this, R.anim.translate);
        animTranslate.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation arg0) {
            }
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
            @Override
            public void onAnimationEnd(Animation arg0) {
            	scrollView.setVisibility(View.VISIBLE);
                Animation animFade = AnimationUtils.loadAnimation(SignUp.this, R.anim.fade);
            	scrollView.startAnimation(animFade);
            }
        });
        imageView.startAnimation(animTranslate);
        // initialOnePlus needs mPlusOneButton, which only showSignUp assigns. onResume calls
        // initialOnePlus again to cover the case where the button is still null here.
        initialOnePlus();
    }
    /**
     * Wires every form control. It finds the views, fills and preselects the country spinner,
     * builds the state list, and hooks the birthdate picker, username hint, sign-up and cancel
     * handlers. It is run once per onCreate through the post there, and the later handlers read
     * the fields it assigns.
     */
    private void showSignUp(){
    	showSignUpLoaded = true;
        setTitle("Sign up");
        signUpButton = (Button) findViewById(R.id.signUp);
		cancel		 = (TextView) findViewById(R.id.cancel_signUp);
		usernameText = (EditText) findViewById(R.id.userName);
        passwordText = (EditText) findViewById(R.id.password); 
        passwordAgainText = (EditText) findViewById(R.id.passwordAgain);
        eMailText = (EditText) findViewById(R.id.email);
        eMailConfirmText = (EditText) findViewById(R.id.confirmemail);
        manRadioBtn = (RadioButton) findViewById(R.id.man);
        womanRadioBtn = (RadioButton) findViewById(R.id.woman);
        birthdateText = (EditText) findViewById(R.id.birthdate);
        countrySpinner = (Spinner)findViewById(R.id.country);
        stateSpinner = (Spinner)findViewById(R.id.state);
        mPlusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);
        // Build.VERSION.SDK is the API level as a string. The plus-one button is hidden below API
        // 11 or when the IMService flag checked here is true.
        int currentapiVersion = Integer.valueOf(Build.VERSION.SDK);
        if (currentapiVersion < Build.VERSION_CODES.HONEYCOMB || IMService.isAmazon){
        	mPlusOneButton.setVisibility(View.GONE);
        }
        if(manRadioBtn!=null)
        manRadioBtn.setOnClickListener(radioOnClickListener);
        if(womanRadioBtn!=null){
        womanRadioBtn.setOnClickListener(radioOnClickListener);
        womanRadioBtn.setChecked(true);
        }
        // Both spinners stay disabled while the adapter loads and a country is preselected. The
        // state spinner is always re-enabled at the end; the country spinner is re-enabled unless
        // the preselected country is one of the locked ones.
        countrySpinner.setEnabled(false);
        stateSpinner.setEnabled(false);
        
		// The country adapter is cached on Init and reused by later instances of this screen.
		// Init.countryPost is restored only when it is a valid index; for example, with 200
		// entries, position 199 is set and 200 is skipped.
		if(Init.countrySignUpArrayAdapter!=null){
			countrySpinner.setAdapter(Init.countrySignUpArrayAdapter);
			int count = countrySpinner.getCount();
			if(count>0 && Init.countryPost<count){
				countrySpinner.setSelection(Init.countryPost);
			}
		}else{
			// On first use, the countries list is parsed from the raw resource. The adapter is
			// built on Init.instance rather than this activity and kept on Init, so later openings
			// can reuse it.
			CountryParser countryParser= new CountryParser();
			InputStream inputStream = getResources().openRawResource(
					R.raw.countries);
			if (inputStream != null){
				countryParser.parse(inputStream);
				List<Country> countryList = countryParser.getList();
				Init.countrySignUpArrayAdapter = new CountrySignUpArrayAdapter(
					Init.instance, R.layout.country_listitem, countryList);
					Init.countrySignUpArrayAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					countrySpinner.setAdapter(Init.countrySignUpArrayAdapter);
					int count = countrySpinner.getCount();
					if(count>0 && Init.countryPost<count){
						countrySpinner.setSelection(Init.countryPost);
					}
			}
		}
		String iso = null;
		String country = null;
		boolean found = false;
		// Preselect the country from SIM, then locale name, then locale ISO code; some countries stay locked
		if(countrySpinner!=null){
			if(Init.countrySignUpArrayAdapter!=null){
				try{
					// First choice, the SIM country. getCountryIdByCode returns -1 when the
					// adapter has no such code, and then found stays false. For example, SIM "fr"
					// found in the list selects it and enables the spinner, while "in" or "pk"
					// selects it but leaves the spinner locked.
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					iso = tm.getSimCountryIso();
					if(iso!=null && !iso.equals("")){
						Log.d(TAG, "country based on telco iso=" + iso);
						int post = Init.countrySignUpArrayAdapter.getCountryIdByCode(iso);
						if(post!=-1){
							Init.countryPost = post;
							Log.d(TAG, "Init.countryPost=" + Init.countryPost);
							countrySpinner.setSelection(Init.countryPost);
							iso = iso.toLowerCase();
							String[] bannedCountry = new String[] {"in", "pk"};
							for(int i=0; i<bannedCountry.length;++i){
								if(iso.equals(bannedCountry[i])){
									countrySpinner.setEnabled(false);
									found = true;
									break;
								}
							}
							if(!found){
								countrySpinner.setEnabled(true);
							}
							// found is set after either branch. It therefore means a country was
							// preselected, and both later fallbacks are skipped.
							found = true;
						}
					}
				}catch(Exception e){
				}
				
				if(!found){
				try{
					// Second choice, the locale's display country name. It is matched by name
					// through getCountryId. The lock check compares exact strings, so it applies
					// only when the name equals one of the two entries.
					country = this.getResources().getConfiguration().locale.getDisplayCountry();
					if(country!=null && !country.equals("")){
						Log.d(TAG, "country based on locale=" + country);
						int post = Init.countrySignUpArrayAdapter.getCountryId(country);
						if(post!=-1){
							Init.countryPost = post;
							Log.d(TAG, "Init.countryPost=" + Init.countryPost);
							countrySpinner.setSelection(Init.countryPost);
							String[] bannedCountry = new String[] {"India", "Pakistan"};
							for(int i=0; i<bannedCountry.length;++i){
								if(country.equals(bannedCountry[i])){
									countrySpinner.setEnabled(false);
									found = true;
									break;
								}
							}
							if(!found){
								countrySpinner.setEnabled(true);
							}
							found = true;
						}
					}
				}catch(Exception e){
					found = false;
				}
				}
				
				// Third choice, the locale's country code, matched like the SIM path.
				if(!found){
					try{
						// getCountry returns the locale's two-letter code, lowercased here to
						// match the SIM path. An exception leaves found false.
						iso = this.getResources().getConfiguration().locale.getCountry().toLowerCase();
						if(iso!=null && !iso.equals("")){
							Log.d(TAG, "country based on iso=" + iso);
							int post = Init.countrySignUpArrayAdapter.getCountryIdByCode(iso);
							if(post!=-1){
								Init.countryPost = post;
								Log.d(TAG, "Init.countryPost=" + Init.countryPost);
								countrySpinner.setSelection(Init.countryPost);
								iso = iso.toLowerCase();
								String[] bannedCountry = new String[] {"in", "pk"};
								for(int i=0; i<bannedCountry.length;++i){
									if(iso.equals(bannedCountry[i])){
										countrySpinner.setEnabled(false);
										found = true;
										break;
									}
								}
								if(!found){
									countrySpinner.setEnabled(true);
								}
								found = true;
							}
						}
					}catch(Exception e){
						found = false;
					}
				}
				
			}
		}
		// The state adapter is built once, for the country at Init.countryPost, and then cached on
		// Init. Later openings reuse it until the country listener swaps in a fresh adapter.
		if(Init.stateAdapter == null){
			Init.stateAdapter = ArrayAdapter
			.createFromResource(getBaseContext(), 
					Init.stateArray.getStateArrayResId(Init.countryPost),
					R.layout.spinner_text_white);
			Init.stateAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			stateSpinner.setAdapter(Init.stateAdapter);
		}
		if(Init.stateAdapter!=null){
		stateSpinner.setAdapter(Init.stateAdapter);
        final Spinner sSpinner = stateSpinner;
        // The listeners are attached after the adapters are set. The state listener copies the
        // selected item's text into mState.
        sSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				mState = sSpinner.getSelectedItem().toString();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
        	});
        final Spinner cSpinner = countrySpinner;
 		cSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
 			@Override
 			public void onItemSelected(AdapterView<?> parent, View view, int position,
 					long id) {
 				// On each country selection, mCountry takes the item's text and the state spinner
 				// gets a new adapter. That adapter is built from the state array for that
 				// position, with "All Regions" removed. For example, ["All Regions","A","B"]
 				// becomes ["A","B"]. If the array is empty, the spinner has no items and mState
 				// keeps its previous value.
 				mCountry = cSpinner.getSelectedItem().toString();
				CharSequence[] list = getApplicationContext().getResources().getStringArray(
						Init.stateArray.getStateArrayResId(position));
				ArrayList<CharSequence> newList = new ArrayList<CharSequence>();
				if(list!=null && list.length>0){
					for(int ii=0;ii<list.length;++ii){
						String value = list[ii].toString();
						if(value!=null && !value.equals("All Regions")){
							newList.add(value);
						}
					}
				}
				ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
						SignUp.this.getBaseContext(), R.layout.spinner_text_white, newList);
				adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				SignUp.this.stateSpinner.setAdapter(adapter);
 			}
 			@Override
 			public void onNothingSelected(AdapterView<?> arg0) {
 			}
         	});
		}
        // Enables the country spinner only when no preselection ran. A locked preselection keeps
        // it disabled.
        if(!found)
        countrySpinner.setEnabled(true);
        stateSpinner.setEnabled(true);
        // Turning focus off means a tap fires the click listener and opens the date picker instead
        // of the keyboard.
        birthdateText.setFocusable(false);
        birthdateText.setFocusableInTouchMode(false);
        birthdateText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When no date is chosen yet, the picker opens on today. After a choice, it
				// reopens on the last picked date.
				if(birthdateText.getText().toString().equals("")){
					Calendar cal = Calendar.getInstance();
					mYear = cal.get(Calendar.YEAR);
					mMonth = cal.get(Calendar.MONTH);
					mDay = cal.get(Calendar.DAY_OF_MONTH);
				}
                DatePickerDialog dateDlg = new DatePickerDialog(SignUp.this, R.style.Theme_Sherlock_Dialog,
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int yr, int mth, int d) {
                    	mYear 	= yr;
        	            mMonth 	= mth;
        	            mDay	= d;
        	            // Time.set takes the day, a zero-based month and the year. For example,
        	            // picking 5 March 1990 gives d=5, mth=2, yr=1990, and the text
        	            // "03/05/1990".
        	            Time chosenDate = new Time();
        	            chosenDate.set(d, mth, yr);
        	            long dtDob = chosenDate.toMillis(true);
        	            CharSequence strDate = DateFormat.format("MM/dd/yyyy", dtDob);
        	            birthdateText.setText(strDate);
                    }
                }, mYear, mMonth, mDay);
                dateDlg.setMessage(SignUp.this.getString(R.string.register_whn_birthday));
                dateDlg.getWindow().setBackgroundDrawableResource(R.drawable.transparent);    
                dateDlg.show();
                // getButton returns the dialog's buttons only once it is shown, so styling follows
                // show.
                Button b = dateDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                if(b!=null){
				b.setTextColor(Color.WHITE);
                Typeface font = Typeface.create("sans-serif", Typeface.NORMAL);
                b.setTypeface(font);
                b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
                }
                b = dateDlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                if(b!=null){
                b.setTextColor(Color.WHITE);
                Typeface font = Typeface.create("sans-serif", Typeface.NORMAL);
                b.setTypeface(font);
                b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
                }
			}
		});
        // The username is filtered as it is typed, using DelSpecialChar with these flags.
        TextWatcher delSpecialChar = new DelSpecialChar(usernameText,null,null,true,false);
        usernameText.addTextChangedListener(delSpecialChar);
		// Each time the username field gains focus, a centered custom toast shows the
		// no-special-characters hint.
		usernameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus){
				if(hasFocus){
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(MultiPurposeTab.toastId,
					                               (ViewGroup) findViewById(R.id.toast_layout_root));
					ImageView image = (ImageView) layout.findViewById(R.id.image);
					image.setImageResource(R.drawable.info);
					TextView toastTxt = (TextView) layout.findViewById(R.id.text);
					toastTxt.setText(getString(R.string.register_no_special_char));
					Toast toast = new Toast(Init.instance);
					toast.setGravity(Gravity.CENTER,0,0);
					toast.setView(layout);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
		final Button signUpBtn = signUpButton;
		// Gives the pressed look on any touch. It returns false so the click listener still runs,
		// and each rejecting path restores the normal look.
		signUpBtn.setOnTouchListener(new View.OnTouchListener() {
        		@Override
    			public boolean onTouch(View v, MotionEvent event) {
        		signUpBtn.setTextColor(Color.parseColor("#F2F5EB"));
    			signUpBtn.setBackgroundResource(R.drawable.button_background_mouseover);
        		return false;
            }});
        signUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { 
            	// Every text field must be non-empty, a birthdate must be picked, and both spinner
            	// values must have been set by their listeners. Otherwise the FILL_ALL_FIELDS
            	// dialog is shown.
            	if((usernameText.length()<=0) || passwordText.length()<=0 || passwordAgainText.length()<=0 
            			|| eMailText.length()<=0 || eMailConfirmText.length()<=0 
            			|| mSex==null || mSex.equals("") || birthdateText.getText().toString().equals("")
            			|| mCountry==null || mCountry.equals("")
            			|| mState==null || mState.equals("")){
        			signUpBtn.setTextColor(Color.parseColor("#ffffff"));
        			signUpBtn.setBackgroundResource(R.drawable.button_background);
            		showDialog(FILL_ALL_FIELDS);
            	}else{
            		// One toast is prepared with empty text. Each failing check below fills in the
            		// text, and the toast is shown at the end only when the text is non-empty. The
            		// path that goes on to the terms dialog leaves it empty.
            		LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(MultiPurposeTab.toastId,
					                               (ViewGroup) findViewById(R.id.toast_layout_root));
					ImageView image = (ImageView) layout.findViewById(R.id.image);
					image.setImageResource(R.drawable.info);
					TextView toastTxt = (TextView) layout.findViewById(R.id.text);
					toastTxt.setText("");
					Toast toast = new Toast(Init.instance);
					toast.setGravity(Gravity.CENTER,0,0);
					toast.setView(layout);
					toast.setDuration(Toast.LENGTH_SHORT);
            		// The checks run in order, and the first failure sets the message: emails
            		// differ; email invalid or containing the fixed domain string; username
            		// shorter than 5; password shorter than 5; username exactly "username" or
            		// "admin", case-sensitive. For example, a username "abcd" of length 4 gets the
            		// minimum-username message.
            		if(!eMailText.getText().toString().equals(eMailConfirmText.getText().toString())){
						toastTxt.setText(getString(R.string.register_failed) + " " + getString(R.string.register_invalid_confirm_email));
            		}else if(!EmailValidator.isValidEmail(eMailText.getText().toString().trim())
            				|| eMailText.getText().toString().toLowerCase(Locale.ENGLISH).trim().contains("@msgservice.example")){
						toastTxt.setText(getString(R.string.register_failed) + " " + getString(R.string.register_invalid_email));	
            		}else if(usernameText.getText().toString().length()<5){
						toastTxt.setText(getString(R.string.register_failed) + " " + getString(R.string.register_invalid_min_username));
            		}else if(passwordText.getText().toString().length()<5){
						toastTxt.setText(getString(R.string.register_failed) + " " + getString(R.string.register_invalid_min_password));
            		}else if(usernameText.getText().toString().equals("username") || usernameText.getText().toString().equals("admin") ){
						toastTxt.setText(getString(R.string.register_failed) + " " + getString(R.string.register_invalid_username));
            		}else{

            			// The keyboard is hidden before any dialog or toast that follows.
            			KeyboardUtil.hideKeyboard(usernameText.getWindowToken(), Init.instance);
						if	(passwordText.getText().toString().equals(passwordAgainText.getText().toString())){
							if	(usernameText.length()<5 || passwordText.length()<5){
		            			signUpBtn.setTextColor(Color.parseColor("#ffffff"));
		            			signUpBtn.setBackgroundResource(R.drawable.button_background);
		            			showDialog(USERNAME_AND_PASSWORD_LENGTH_SHORT);
		            		}
            				else{
		            			// With no active network, only the no-network toast is posted.
		            			// When Init.imService is null, neither branch runs and the click
		            			// ends without a message.
		            			if(NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE) == false){
		            				Init.handler.post(new Runnable() {
		            					@Override
		            					public void run(){
		            						LayoutInflater inflater = getLayoutInflater();
		            						View layout = inflater.inflate(MultiPurposeTab.toastId,
		            						                               (ViewGroup) findViewById(R.id.toast_layout_root));
		            						ImageView image = (ImageView) layout.findViewById(R.id.image);
		            						image.setImageResource(R.drawable.info);
		            						TextView toastTxt = (TextView) layout.findViewById(R.id.text);
		            						toastTxt.setText(getString(R.string.no_active_network));
		            						Toast toast = new Toast(Init.instance);
		            						toast.setGravity(Gravity.CENTER,0,0);
		            						toast.setView(layout);
		            						toast.setDuration(Toast.LENGTH_SHORT);
		            						toast.show();
		            					}
		            				});
		            				
		            			}else if(Init.imService!=null){
		            				// The terms dialog has three actions. Tapping the terms area
		            				// opens the terms URL in a browser, OK starts the sign-up, and
		            				// Cancel only dismisses.
		            				final Dialog dialog = new Dialog(SignUp.this, R.style.FullHeightDialog);
		            				dialog.setCanceledOnTouchOutside(true);
		            				dialog.setContentView(R.layout.terms_and_cond);
		            				if(IMService.isMeditation){
		            					ImageView imgV = (ImageView)dialog.findViewById(R.id.imageView1);
		            					imgV.setImageResource(R.drawable.b2m_logo_big);
		            				}
		            				dialog.setCancelable(true);
									RelativeLayout terms_and_cond = (RelativeLayout) dialog.findViewById(R.id.terms_and_cond);
									terms_and_cond.setOnClickListener(new View.OnClickListener() {	
										@Override
										public void onClick(View v) {
											SignUp.this.runOnUiThread(new Runnable() {
										   		@Override
										   		public void run(){
										   			// The URL comes from an IMService constant, and the
										   			// alternate constant is used when the IMService flag
										   			// is set.
										   			String terms = IMService.TERMS_AND_COND;
										   			if(IMService.isMeditation){
										   				terms = IMService.MEDITATION_TERMS_AND_COND;
										   			}
											        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(terms));
											        startActivity(browserIntent);
										   		}
											});
										}
									});
									Button ok = (Button) dialog.findViewById(R.id.ok);
									ok.setOnClickListener(new View.OnClickListener() {	
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											// The button is disabled so repeat taps cannot start a
											// second request. It is re-enabled once the reply has
											// been handled.
											signUpButton.setEnabled(false);
											final ProgressDialog signUpDialog = new ProgressDialog(SignUp.this, R.style.AppTheme);
											signUpDialog.setTitle(getString(R.string.sign_up));
											signUpDialog.setMessage(getString(R.string.loading));
											if(signUpDialog!=null && !signUpDialog.isShowing()){
												Init.handler.post(new Runnable() {
													@Override
													public void run(){
														SignUp.this.runOnUiThread(new Runnable() {
															@Override
															public void run() {
																try{
																	signUpDialog.onStart();
																	signUpDialog.show();
																}catch(Exception e){}
															}
														});
												}});
											}
											// The sign-up runs 500 ms after the progress dialog's
											// show was posted, so the dialog can appear first.
											// checkAge and signUpUser then run on the thread
											// pool, off the UI thread.
											Init.handler.postDelayed(new Runnable() {
												@Override
												public void run(){
													Init.threadPool.submit(new Runnable() {
														@Override
														public void run(){
															// checkAge gets a one-based month; for example,
															// mMonth 2 is sent as 3. A result of 1 goes on to
															// signUpUser, 2 becomes "underage", and 0 becomes
															// "". Any other value leaves result unchanged.
															int rs = Init.imService.checkAge(mYear, mMonth+1, mDay);
															if(rs==0)
																result="";
															else if(rs==2)
																result="underage";
															else if(rs==1)
																result = Init.imService.signUpUser(usernameText.getText().toString(), 
																passwordText.getText().toString(), eMailText.getText().toString(), 
																mSex, mDay, mMonth+1, mYear, mCountry, mState, false, "", "", "");
									            				// The reply is handled on Init.handler, so the
									            				// dialogs and button changes happen there and not on
									            				// the pool thread. "underage" maps to UNDER_AGE, "1"
									            				// to success, "2" to username taken, and anything
									            				// else to SIGN_UP_FAILED.
									            				Init.handler.post(new Runnable() {
									            					@Override
									            					public void run(){
									            						if(!result.equals("") && result.equals("underage")){
									            							signUpBtn.setTextColor(Color.parseColor("#ffffff"));
									            							signUpBtn.setBackgroundResource(R.drawable.button_background);
									            							showDialog(UNDER_AGE);
									            						}else if(!result.equals("") && result.equals(SERVER_RES_RES_SIGN_UP_SUCCESFULL)){
									            							signUpBtn.setTextColor(Color.parseColor("#ffffff"));
									            							signUpBtn.setBackgroundResource(R.drawable.button_background);
									            							showDialog(SIGN_UP_SUCCESSFULL);
									            						}else if (!result.equals("") && result.equals(SERVER_RES_SIGN_UP_USERNAME_CRASHED)){
									            							signUpBtn.setTextColor(Color.parseColor("#ffffff"));
									            							signUpBtn.setBackgroundResource(R.drawable.button_background);
									            							showDialog(SIGN_UP_USERNAME_CRASHED);
									            						}else{
									            							signUpBtn.setTextColor(Color.parseColor("#ffffff"));
									            							signUpBtn.setBackgroundResource(R.drawable.button_background);
									            							showDialog(SIGN_UP_FAILED);
									            						}
									            						signUpButton.setEnabled(true);
											            				Init.handler.post(new Runnable() {
											            					@Override
											            					public void run(){
											            					    SignUp.this.runOnUiThread(new Runnable() {
																					@Override
																					public void run(){
																						try{
																							// The progress dialog is made non-cancelable just
																							// before it is dismissed. Both steps run on the UI
																							// thread, and any exception is ignored.
																							signUpDialog.setCancelable(false);
																							signUpDialog.dismiss();
																						}catch(Exception e){}
																					}
											            					    });
											            					}
											            				});
									            					}
									            				});
													}
												});
											}
										}, 500);
											
										}
									});
									Button cancel = (Button) dialog.findViewById(R.id.cancel);
									cancel.setOnClickListener(new View.OnClickListener() {	
										@Override
										public void onClick(View v){
											dialog.dismiss();
										}
									});
									// A failure to show the terms dialog is ignored, and the form
									// stays as it was.
									try{
									dialog.show();
									}catch(Exception e){}
            					}
							}
						}else{
	            			signUpBtn.setTextColor(Color.parseColor("#ffffff"));
	            			signUpBtn.setBackgroundResource(R.drawable.button_background);
							showDialog(TYPE_SAME_PASSWORD_IN_PASSWORD_FIELDS);
						}
            		}
					// The toast appears only when a validation branch filled in its text.
					if(toast!=null && toastTxt!=null && !toastTxt.getText().toString().equals("")){
						toast.show();
					}
            	}
            	// Runs at the end of every click, on the UI thread, before any OK tap in the terms
            	// dialog. It therefore does not undo the disable set at that point.
            	signUpButton.setEnabled(true);
            }
        });
        // A touch makes the label bold, and ACTION_UP opens Login. Returning false lets the click
        // listener run and set the label back to normal weight.
        final TextView cancelTextView = cancel;
        cancelTextView.setOnTouchListener(new View.OnTouchListener() {
    		@Override
			public boolean onTouch(View v, MotionEvent event) {
    			cancelTextView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    			if(event.getAction() == MotionEvent.ACTION_UP)
	        	SignUp.this.runOnUiThread(new Runnable() {
	        		@Override
					public void run() {
						        Intent i = new Intent(Init.instance, Login.class);
                                startActivity(i);
					}});
                return false;
            }});
        
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	cancelTextView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            }
        });
    }
    /**
     * Shared by both radio buttons. mSex follows whichever one is checked and is stored under
     * "mSex" through Init.editor; commit writes it at once, and the write is skipped when the
     * editor is null.
     */
    View.OnClickListener radioOnClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		if(manRadioBtn.isChecked()){
    			mSex = "Male";
    		}else if	(womanRadioBtn.isChecked()){
    			mSex = "Female";
    		}
    		if(Init.editor!=null){
    		    Init.editor.putString("mSex",mSex);
    	        Init.editor.commit();
    		}
        }
    }; 
    /**
     * Each case builds, shows and styles its alert, then returns null. Because of the null,
     * showDialog does not keep the dialog, so each call with an id builds a new alert. Ids without
     * a case produce nothing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	AlertDialog alert = null;
        switch(id) {
        case UNDER_AGE:
            AlertDialog.Builder adb6 = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog)
            .setMessage(R.string.register_under_age)
            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert = adb6.create();
			alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);			
			alert.show();
			// On non-tablets, the message text is capped at 250 pixels wide.
			if(!MultiPurposeTab.tabletSize){
			TextView textView = (TextView)alert.findViewById(android.R.id.message);
			if(textView!=null){
				textView.setMaxWidth(250);
			}
			}
            // Both buttons are styled after show, because getButton only returns them once the
            // dialog is shown.
            Button b6 = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            if(b6!=null){
			b6.setTextColor(Color.WHITE);
            Typeface font = Typeface.create("sans-serif", Typeface.NORMAL);
            b6.setTypeface(font);
            b6.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
            }
            b6 = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            if(b6!=null){
            b6.setTextColor(Color.WHITE);
            Typeface font = Typeface.create("sans-serif", Typeface.NORMAL);
            b6.setTypeface(font);
            b6.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
            }
            return null;
        case USERNAME_AND_PASSWORD_LENGTH_SHORT:
            AlertDialog.Builder adb5 = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog)
            .setMessage(R.string.username_and_password_length_short)
            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert = adb5.create();
			alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);			
			alert.show();
			if(!MultiPurposeTab.tabletSize){
			TextView textView = (TextView)alert.findViewById(android.R.id.message);
			if(textView!=null){
				textView.setMaxWidth(250);
			}
			}
            Button b5 = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            if(b5!=null){
			b5.setTextColor(Color.WHITE);
            Typeface font = Typeface.create("sans-serif", Typeface.NORMAL);
            b5.setTypeface(font);
            b5.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
            }
            b5 = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            if(b5!=null){
            b5.setTextColor(Color.WHITE);
            Typeface font = Typeface.create("sans-serif", Typeface.NORMAL);
            b5.setTypeface(font);
            b5.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
            }
		return null;
        case FILL_ALL_FIELDS:
            AlertDialog.Builder adb1 = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog)
            .setMessage(R.string.signup_fill_all_fields)
            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert = adb1.create();
			alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);			
			alert.show();
			if(!MultiPurposeTab.tabletSize){
			TextView textView = (TextView)alert.findViewById(android.R.id.message);
			if(textView!=null){
				textView.setMaxWidth(250);
			}
			}
            Button b1 = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            if(b1!=null){
			b1.setTextColor(Color.WHITE);
            Typeface font = Typeface.create("sans-serif", Typeface.NORMAL);
            b1.setTypeface(font);
            b1.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
            }
            b1 = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            if(b1!=null){
            b1.setTextColor(Color.WHITE);
            Typeface font = Typeface.create("sans-serif", Typeface.NORMAL);
            b1.setTypeface(font);
            b1.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
            }
		return null;
        case TYPE_SAME_PASSWORD_IN_PASSWORD_FIELDS:
            AlertDialog.Builder adb2 = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog)
            .setMessage(R.string.signup_type_same_password_in_password_fields)
            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert = adb2.create();
			alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);			
			alert.show();
			if(!MultiPurposeTab.tabletSize){
			TextView textView = (TextView)alert.findViewById(android.R.id.message);
			if(textView!=null){
				textView.setMaxWidth(250);
			}
			}
            Button b2 = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            if(b2!=null){
			b2.setTextColor(Color.WHITE);
            Typeface font = Typeface.create("sans-serif", Typeface.NORMAL);
            b2.setTypeface(font);
            b2.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
            }
            b2 = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            if(b2!=null){
            b2.setTextColor(Color.WHITE);
            Typeface font = Typeface.create("sans-serif", Typeface.NORMAL);
            b2.setTypeface(font);
            b2.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
            }
		return null;
        case SIGN_UP_FAILED:
            AlertDialog.Builder adb3 = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog)
            .setMessage(R.string.signup_failed)
            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert = adb3.create();
			alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);			
			alert.show();
			if(!MultiPurposeTab.tabletSize){
			TextView textView = (TextView)alert.findViewById(android.R.id.message);
			if(textView!=null){
				textView.setMaxWidth(250);
			}
			}
            Button b3 = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            if(b3!=null){
			b3.setTextColor(Color.WHITE);
            Typeface font = Typeface.create("sans-serif", Typeface.NORMAL);
            b3.setTypeface(font);
            b3.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
            }
            b3 = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            if(b3!=null){
            b3.setTextColor(Color.WHITE);
            Typeface font = Typeface.create("sans-serif", Typeface.NORMAL);
            b3.setTypeface(font);
            b3.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
            }
		return null;
        case SIGN_UP_USERNAME_CRASHED:
            AlertDialog.Builder adb4 = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog)
            .setMessage(R.string.signup_username_crashed)
            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert = adb4.create();
			alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);			
			alert.show();
			if(!MultiPurposeTab.tabletSize){
			TextView textView = (TextView)alert.findViewById(android.R.id.message);
			if(textView!=null){
				textView.setMaxWidth(250);
			}
			}
            Button b4 = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            if(b4!=null){
			b4.setTextColor(Color.WHITE);
            Typeface font = Typeface.create("sans-serif", Typeface.NORMAL);
            b4.setTypeface(font);
            b4.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
            }
            b4 = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            if(b4!=null){
            b4.setTextColor(Color.WHITE);
            Typeface font = Typeface.create("sans-serif", Typeface.NORMAL);
            b4.setTypeface(font);
            b4.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
            }
		return null;
        case SIGN_UP_SUCCESSFULL:
            AlertDialog.Builder adb4int = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog)
            .setMessage(R.string.signup_successful)
            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                // Only the success alert does something on OK: it finishes this screen.
                public void onClick(DialogInterface dialog, int whichButton) {
                	SignUp.this.finish();
                }
            });
            alert = adb4int.create();
			alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);			
			alert.show();
			if(!MultiPurposeTab.tabletSize){
			TextView textView = (TextView)alert.findViewById(android.R.id.message);
			if(textView!=null){
				textView.setMaxWidth(250);
			}
			}
            Button b4int = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            if(b4int!=null){
			b4int.setTextColor(Color.WHITE);
            Typeface font = Typeface.create("sans-serif", Typeface.NORMAL);
            b4int.setTypeface(font);
            b4int.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
            }
            b4int = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            if(b4int!=null){
            b4int.setTextColor(Color.WHITE);
            Typeface font = Typeface.create("sans-serif", Typeface.NORMAL);
            b4int.setTypeface(font);
            b4int.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
            }
            return null;
        }
        return null;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // Adds the single Login item, whose id is matched in onMenuItemSelected.
        menu.add(0, LOGIN_ID, 0, R.string.login).setIcon(R.drawable.ic_menu_contact_info);
        return result;
    }
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch(item.getItemId()) {
            case LOGIN_ID: {
            	// Login is opened through Init.handler and then runOnUiThread. Returning true
            	// marks the item as handled.
            	Init.handler.post(new Runnable() {
					@Override
					public void run() {
						SignUp.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								        Intent i = new Intent(Init.instance, Login.class);
										startActivity(i);
							}});
				}}); 
                return true;
            }
        }
        return super.onMenuItemSelected(featureId, item);
    }
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed by returning false without calling super. Back opens Login
		// instead of finishing, re-enables the sign-up button, and returns true so the default
		// back action does not run.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(signUpButton!=null)
			signUpButton.setEnabled(true);
    		Intent i = new Intent(Init.instance, Login.class);
            startActivity(i);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
    protected void onDestroy() {
		super.onDestroy();
		// After 100 ms, a pool task clears drawables and references from the content view and from
		// the text fields and cancel label kept in the fields. Exceptions are ignored, because the
		// views may already be gone.
		Init.handler.postDelayed(new Runnable() {
			public void run(){
				Init.threadPool.submit(new Runnable() {
					@Override
					public void run() {
						try{
						ViewUtil.unbindDrawables(SignUp.this.getWindow().getDecorView().findViewById(android.R.id.content), true);
						ViewUtil.unbindReferences(SignUp.this.getWindow().getDecorView().findViewById(android.R.id.content));
						if(cancel!=null){
							ViewUtil.unbindReferences(cancel);
						}
						if(usernameText!=null){
							ViewUtil.unbindReferences(usernameText);
						}
						if(passwordText!=null){
							ViewUtil.unbindReferences(passwordText);
						}
						if(eMailText!=null){
							ViewUtil.unbindReferences(eMailText);
						}
						if(passwordAgainText!=null){
							ViewUtil.unbindReferences(passwordAgainText);
						}
						}catch(Exception e){}
					}
				});
			}
		}, 100);
	}
	protected void onPause() {
		super.onPause();
	}
	/**
	 * Runs only when Play services, the client and the button all exist. The first plus-one click
	 * while the client is disconnected only starts the connection. Once connected, a click starts
	 * the plus-one intent with request code 0.
	 */
	private void initialOnePlus(){
		if(DeviceUtil.isGooglePlayServiceAvailable() && mPlusClient!=null && mPlusOneButton!=null){
			mPlusOneButton.initialize(
					"https://market.android.com/details?id=" + this.getPackageName(), 
					new PlusOneButton.OnPlusOneClickListener(){
						@Override
						public void onPlusOneClick(Intent intent) {
							if(!mPlusClient.isConnected()){
								mPlusClient.connect();
							}else{
								SignUp.this.startActivityForResult(intent, 0);
							}
						}
			});
		}
	}
    @Override
	protected void onResume() {
		super.onResume();
		// After 100 ms, a pool task starts an AsyncTask on a new cached pool. Its doInBackground
		// posts all its work straight back to the UI thread and returns true, and onPostExecute
		// does nothing.
		Init.handler.postDelayed(new Runnable() {
			@Override
			public void run(){
				Init.threadPool.submit(new Runnable() {
					@Override
					public void run() {
						new AsyncTask<Integer, Void, Boolean>() {
							@Override
							protected Boolean doInBackground(Integer... params) {
								SignUp.this.runOnUiThread(new Runnable() {
									@Override
									public void run(){
										// Clears Init.onPaused. GCM.init runs only while the
										// "gcmInitRunned" setting is false and a network is up,
										// and its exceptions are ignored.
										Init.onPaused = false;
										if(
												!Init.settings.getBoolean("gcmInitRunned", false) 
												&& NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE) == true){
											try{
												GCM.init(false);
											}catch(Exception e){}
										}
										// Called again here because mPlusOneButton exists by now,
										// which may not have held for the call in onCreate.
										initialOnePlus();
										// The screen closes with no IMService. If the user is
										// already authenticated and the friend list is loaded, it
										// also closes, and the multi-purpose tab pending intent is
										// sent in finally so it fires even if finish throws.
										if (Init.imService == null ) {
											SignUp.this.finish();
										}else if(Init.imService != null && Init.imService.isUserAuthenticated() && Init.showFriendListLoaded){
											try{
												SignUp.this.finish();
											}finally{
												try{
												Init.multiPurposeTabPendingIntent.send();
												}catch(PendingIntent.CanceledException e){}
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
		}, 100);
	}
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
