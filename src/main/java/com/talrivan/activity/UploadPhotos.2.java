package com.talrivan.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateFormat;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.model.ProfileController;
import com.talrivan.model.ProfileInfo;
import com.talrivan.service.IMService;
import com.talrivan.util.ImageHelper;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Profile editor screen: fills the form from the stored profile and shows the three header photos.
 * The API 11 target covers AsyncTask.executeOnExecutor and the themed AlertDialog.Builder
 * constructor used below.
 */
@SuppressLint("UseValueOf")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class UploadPhotos extends Activity {
	private ProgressDialog dialog;
	/**
	 * Left, center and right header bitmaps, in that order, for textView00, textView01 and
	 * textView02.
	 */
	private Bitmap b, b2, b3;
	private ProfileInfo profileInfo;
	private String url, apprStr;
	private TextView username, titleTxt;
	private RadioButton publicviewOnRadioBtn;
	private RadioButton publicviewOffRadioBtn;
	private RadioButton spotlightOnRadioBtn;
	private RadioButton spotlightOffRadioBtn;
	private EditText aboutme;
	private EditText headline;
	private EditText birthdate;
	private Spinner height, relationship, religious, intent;
	private Spinner ethnic, bodyarts, bodytype;
	private Spinner highestedu, occupation;
	private Spinner sports, drink, smoke;
	private Spinner country, state;
	private Spinner havekids, wantkids;
	private EditText languages;
	private EditText interest;
	private EditText diet;
	private TextView textView00, textView01, textView02;
	/**
	 * getProfileLoaded is set when a load starts, not when it succeeds. isChanged is cleared 800
	 * ms after a successful fill.
	 */
	private boolean isChanged, getProfileLoaded;
	private SimpleDateFormat sdf;
	private SimpleDateFormat sdf2;
	/**
	 * Set only from the loaded profile: exactly "True" turns them on, and any other non-empty
	 * value turns them off.
	 */
	private boolean publicviewOn, spotlightOn;

	/**
	 * Requests the local user's profile, then copies each field into its widget. If no profile
	 * comes back, it offers a retry that calls this method again, or finishing the activity. Every
	 * exception is swallowed, so a failure leaves the form as it was.
	 */
	private void getProfileInfo() {
		try {
			getProfileLoaded = true;
			// Makes each header tile square. Before the first layout pass getWidth() is 0, so the
			// tiles would get zero height.
			textView00.getLayoutParams().height = textView00.getWidth();
			textView01.getLayoutParams().height = textView01.getWidth();
			textView02.getLayoutParams().height = textView02.getWidth();

			// show progress dialog
			dialog = new ProgressDialog(UploadPhotos.this, R.style.AppTheme);
			dialog.setTitle(R.string.profile);
			dialog.setMessage(getString(R.string.loading));
			if (dialog != null && !dialog.isShowing()) {
				// The show is posted to the UI thread and may throw if the window is gone. That
				// exception is swallowed and the load still goes ahead.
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

			Init.threadPool.submit(new Runnable() {
				public void run() {
					// doInBackground runs on a thread from a cached pool created for this call.
					// All widget work is posted back through Init.handler.
					new AsyncTask<Integer, Void, Boolean>() {
						// Nothing here waits for the response itself. The profile is read on a
						// fixed timer, and the task's result carries no status; failure is
						// detected only by a null profileInfo.
						@Override
						protected Boolean doInBackground(Integer... params) {
							// request the profile of the local user
							IMService.httpPostSE.exe(new IMService.HttpPostSerialExecutor.Params(false, 0,
									IMService.username, null, null, null, null, null, null,
									"'" + IMService.username + "'", null, null, false,
									"getProfileList", true, false, false));

							// Runs 500 ms after the request call returns. This runnable sets views
							// directly, so Init.handler must deliver on the UI thread.
							Init.handler.postDelayed(new Runnable() {
								public void run() {
									profileInfo = ProfileController.getProfileInfo(IMService.username);
									if (profileInfo != null) {

										// age
										if (profileInfo.mage != null && !profileInfo.mage.equals("")
												&& Init.isInteger.matcher(profileInfo.mage).matches()) {
											IMService.age = Integer.valueOf(profileInfo.mage);
										}

										// title: status
										if (profileInfo.mphotoapproval != null
												&& !profileInfo.mphotoapproval.equals("")) {
											// Locale.ENGLISH keeps the upper-casing fixed in every
											// device locale; for example, a Turkish locale would
											// turn "i" into a dotted capital I.
											titleTxt.setText(getString(R.string.update_profile) + " - "
													+ profileInfo.mphotoapproval.toUpperCase(Locale.ENGLISH));
										}

										// country
										if (country != null && profileInfo.mcountry != null
												&& !profileInfo.mcountry.equals("")
												&& !profileInfo.mcountry.toLowerCase(Locale.ENGLISH).equals("null")) {
											IMService.country = profileInfo.mcountry;
											// Spinner matching compares the stored text with each
											// item's label, exactly and case-sensitively. If
											// nothing matches, the current selection stays.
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
												// Converts '+' to a space and decodes %XX sequences,
												// so "Hi+there%21" becomes "Hi there!". A malformed
												// % sequence throws, and the field keeps its old
												// text.
												headline.setText(URLDecoder.decode(profileInfo.mheadline, "UTF-8"));
											} catch (Exception e) {
											}
										}

										// photo public view
										if (publicviewOnRadioBtn != null && publicviewOffRadioBtn != null
												&& profileInfo.mpublicview != null
												&& !profileInfo.mpublicview.equals("")) {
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
											// These fixed indices must follow the order of the
											// relationship spinner's entries. An unlisted value
											// leaves the selection unchanged.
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
											// In meditation mode the stored intent is ignored and
											// the first entry is always selected.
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
											// The zone affects only the parse.
											// android.text.format.DateFormat.format renders in the
											// device's default zone. A parse failure leaves the
											// field empty or unchanged.
											TimeZone tz = TimeZone.getTimeZone("Asia/Singapore");
											sdf.setTimeZone(tz);
											sdf2.setTimeZone(tz);
											try {
												Date date = sdf.parse(profileInfo.mbirthdate);
												// Shown as month/day/year, for example 03/07/1990.
												CharSequence strDate = DateFormat.format("MM/dd/yyyy", date);
												birthdate.setText(strDate);
											} catch (ParseException ex) {
											}
										}

										// height
										if (height != null && profileInfo.mheight != null
												&& !profileInfo.mheight.equals("")
												&& !profileInfo.mheight.toLowerCase(Locale.ENGLISH).equals("null")
												) {
											// Each spinner label goes through heightInCm before it
											// is compared with the stored height.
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
											// Rebuilds the state list for the country position
											// selected above, so this must stay after the country
											// block. Setting a new adapter also drops any earlier
											// state selection.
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

										// Both dimensions use the same 128dp pixel value, so the
										// server image is requested square.
										url = "http://www.chatapp.example/uploader/" + "image.php" + "?width="
												+ Init.oneHundredTwentyEightDp + "&height="
												+ Init.oneHundredTwentyEightDp + "&image=/users/headerimg/"
												+ IMService.username;
		
										// The "_approved" suffix is chosen only when the status is
										// exactly "approved".
										if (profileInfo.mphotoapproval != null) {
											if (profileInfo.mphotoapproval.equals("approved")) {
												apprStr = "_approved";
											}
										}
		
										// load bitmap
										Init.bitmapCacheFiles.put("loadBitmap_" + IMService.username + "_header_left_100_360", true);
										// exe returns the bitmap directly. A null result leaves
										// the tile's placeholder text and background as they were.
										b = IMService.imageHelperSE.exe(new ImageHelper.ImageHelperSerialExecutor.Params(url + "/header_left"
												+ apprStr + ".jpg", null, 128, 128, 360, false, false,
												"loadBitmap", true));
										if (b != null) {
											// Clears the placeholder label so it isn't drawn over
											// the photo.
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

										// Spinner item-selected callbacks from the setSelection
										// calls above arrive on a later pass, not inside
										// setSelection. Clearing the flag 800 ms later puts it
										// after any change those callbacks record.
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
										// Not cancelable, so back can't dismiss it; the user must
										// pick. YES starts a whole new load with a fresh progress
										// dialog, and NO closes the screen.
										builder.setMessage(getString(R.string.load_profile_failed))
												.setCancelable(false)
												.setPositiveButton(getString(R.string.YES),
														new DialogInterface.OnClickListener() {
															public void onClick(final DialogInterface d,
																	final int id) {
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

										// On phones the message is capped at 250 pixels wide,
										// since setMaxWidth takes pixels, not dp.
										if (!MultiPurposeTab.tabletSize) {
											TextView textView = (TextView) alert
													.findViewById(android.R.id.message);
											if (textView != null) {
												textView.setMaxWidth(250);
											}
										}

										// getButton is read after show(), because the buttons
										// exist only once the dialog is built. This local Button b
										// hides the Bitmap field b inside this block.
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

							// Both timers count from the request call: the profile is read at
							// about 500 ms and the progress dialog is dismissed at about 800 ms.
							// The dismissal therefore follows the form fill or the failure prompt.
							Init.handler.post(new Runnable() {
								public void run() {
									Init.handler.postDelayed(new Runnable() {
										public void run() {
											runOnUiThread(new Runnable() {
												public void run() {
													try {
														// Errors from dismissing a dialog whose window is
														// already gone are ignored.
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

}
