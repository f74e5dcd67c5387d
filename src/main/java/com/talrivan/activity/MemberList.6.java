package com.talrivan.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.controller.MemberController;
import com.talrivan.controller.SpotlightController;
import com.talrivan.country.Country;
import com.talrivan.country.CountryArrayAdapter;
import com.talrivan.country.CountryParser;
import com.talrivan.model.MemberInfo;
import com.talrivan.model.SpotlightInfo;
import com.talrivan.service.IMService;
import com.talrivan.util.EmailValidator;
import com.talrivan.util.NetworkUtil;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Executors;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MemberList extends ListActivity implements OnScrollListener {
	private EditText usernameEditText;
	private Spinner fbySpinner;

	private String mSeekinga = null;
	private String[] filterSearch = null;
	private int mFromAge = 0;
	private int mToAge = 0;
	private String mCountry = null;
	private String mState = null;
	private boolean isSearchDialogOpened = false;
	/**
	 * This is set true whenever the search dialog is opened or a search is submitted.
	 */
	public static boolean cleanSearch = false;

	private TextView toastTxt;
	private Dialog searchFriendDG;
	private Toast toast = null;

	/**
	 * This builds and shows the friend search dialog, restoring each spinner from per-account
	 * settings. With dismissDialog true the dialog is closed 100 ms after it appears.
	 */
	private void searchFriendNow(final boolean dismissDialog) {
		stopLoad();
		// Without a running IMService the method only calls stopLoad and shows nothing.
		if (Init.imService != null) {
			cleanSearch = true;
			isSearchDialogOpened = true;
			searchFriendDG = new Dialog(MemberList.this);
			searchFriendDG.setCanceledOnTouchOutside(true);
			// All view work is in the Runnable posted to Init.handler, and doInBackground only
			// posts it and returns.
			Init.threadPool.submit(new Runnable() {
				public void run() {
					new AsyncTask<Integer, Void, Boolean>() {
						protected Boolean doInBackground(Integer... x) {
							Init.handler.post(new Runnable() {
								public void run() {
									try {
										// requestWindowFeature has to come before setContentView,
										// because the window throws on feature requests once
										// content is set.
										searchFriendDG
												.requestWindowFeature(Window.FEATURE_LEFT_ICON);
										searchFriendDG
												.setContentView(R.layout.search);
										searchFriendDG
												.setFeatureDrawableResource(
														Window.FEATURE_LEFT_ICON,
														R.drawable.ic_menu_search);
										searchFriendDG
												.setTitle(R.string.search_friend);
										searchFriendDG.setCancelable(true);

										final Spinner ima = (Spinner) searchFriendDG
												.findViewById(R.id.search_friend_ima);
										ima.setPadding(10, 0, 0, 0);
										ArrayAdapter<CharSequence> adapterIma = ArrayAdapter
												.createFromResource(
														Init.instance,
														R.array.ima_array,
														R.layout.spinner_text_grey);
										adapterIma
												.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										ima.setAdapter(adapterIma);
										// Every key carries the account suffix, so each account
										// keeps its own search choices. Stored values are list
										// positions, and one at or past the end of the array is
										// not applied.
										int imaPost = IMService.settings.getInt(
												"I am a_"
														+ IMService.usernameOrEmail, 0);
										int count = ima.getCount();
										if (count > 0 && imaPost < count)
											ima.setSelection(imaPost);

										final TableRow betweenTblRow = (TableRow) searchFriendDG
												.findViewById(R.id.betweenTblRow);
										final TableRow countryTblRow = (TableRow) searchFriendDG
												.findViewById(R.id.countryTblRow);
										final TableRow stateTblRow = (TableRow) searchFriendDG
												.findViewById(R.id.stateTblRow);
										final TableRow usernameTableRow = (TableRow) searchFriendDG
												.findViewById(R.id.usernameTblRow);
										final TableRow filterTblRow = (TableRow) searchFriendDG
												.findViewById(R.id.filterTblRow);
										final TableRow intentTblRow = (TableRow) searchFriendDG
												.findViewById(R.id.intentTblRow);
										final TableRow orderbyTblRow = (TableRow) searchFriendDG
												.findViewById(R.id.orderbyTblRow);
										final TableRow nearbyTblRow = (TableRow) searchFriendDG
												.findViewById(R.id.nearbyTblRow);
										final TableRow milesTblRow = (TableRow) searchFriendDG
												.findViewById(R.id.milesTblRow);
										final TableRow photoOnlyTblRow = (TableRow) searchFriendDG
												.findViewById(R.id.photoOnlyTblRow);
										final TableRow religionTblRow = (TableRow) searchFriendDG
												.findViewById(R.id.religionTblRow);
										usernameEditText = (EditText) searchFriendDG
												.findViewById(R.id.search_friend_username);
										usernameEditText.setText("");

										final Spinner seekinga = (Spinner) searchFriendDG
												.findViewById(R.id.search_friend_seekinga);
										seekinga.setPadding(10, 0, 0, 0);
										ArrayAdapter<CharSequence> adapterSeekinga = ArrayAdapter
												.createFromResource(
														Init.instance,
														R.array.seekinga_array,
														R.layout.spinner_text_grey);
										adapterSeekinga
												.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										seekinga.setAdapter(adapterSeekinga);
										int seekingaPost = IMService.settings
												.getInt(
														"Seeking a_"
																+ IMService.usernameOrEmail,
														0);
										count = seekinga.getCount();
										if (count > 0 && seekingaPost < count)
											seekinga.setSelection(seekingaPost);
										// mSeekinga is taken from the stored position before any
										// listener fires, so it has a value even if the user never
										// touches this spinner.
										mSeekinga = seekinga
												.getItemAtPosition(seekingaPost)
												.toString();
										ima.setOnItemSelectedListener(new OnItemSelectedListener() {
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position, long id) {
												final int imaPost = IMService.settings
														.getInt(
																"I am a_"
																		+ IMService.usernameOrEmail,
																-1);
												int seekingaPost = IMService.settings
														.getInt(
																"Seeking a_"
																		+ IMService.usernameOrEmail,
																-1);
												int pos = 0;
												if (position == 0) {
													if (imaPost == 0
															&& seekingaPost == 0)
														pos = 0;
													else
														pos = 1;
												} else if (position == 1) {
													if (imaPost == 1
															&& seekingaPost == 1)
														pos = 1;
													else
														pos = 0;
												}
												final int count = seekinga
														.getCount();
												if (count > 0 && pos < count) 
													seekinga.setSelection(pos);												
												IMService.editor.putInt(
														"I am a_"
																+ IMService.usernameOrEmail,
														position);
												IMService.editor.putInt(
														"Seeking a_"
																+ IMService.usernameOrEmail,
														pos);
												IMService.editor.commit();
												mSeekinga = seekinga
														.getSelectedItem()
														.toString();
											}

											public void onNothingSelected(
													AdapterView<?> parent) {
												// Do nothing if nothing is
												// selected
											}
										});

										seekinga.setOnItemSelectedListener(new OnItemSelectedListener() {
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position, long id) {
												// Position 2 switches to a username lookup: only the
												// username row stays, and the last searched name is
												// filled in when there is one. Any other position
												// clears the field and shows the filter rows.
												if (position == 2) {
													if (Init.searchUsername != null
															&& !Init.searchUsername
																	.equals(""))
														usernameEditText
																.setText(Init.searchUsername);
													betweenTblRow
															.setVisibility(View.GONE);
													countryTblRow
															.setVisibility(View.GONE);
													stateTblRow
															.setVisibility(View.GONE);
													filterTblRow
															.setVisibility(View.GONE);
													intentTblRow
															.setVisibility(View.GONE);
													orderbyTblRow
															.setVisibility(View.GONE);
													nearbyTblRow
															.setVisibility(View.GONE);
													milesTblRow
															.setVisibility(View.GONE);
													photoOnlyTblRow
															.setVisibility(View.GONE);
													religionTblRow
															.setVisibility(View.GONE);
													usernameTableRow
															.setVisibility(View.VISIBLE);
												} else {
													usernameEditText
															.setText("");
													betweenTblRow
															.setVisibility(View.VISIBLE);
													countryTblRow
															.setVisibility(View.VISIBLE);
													stateTblRow
															.setVisibility(View.VISIBLE);
													filterTblRow
															.setVisibility(View.VISIBLE);
													intentTblRow
															.setVisibility(View.VISIBLE);
													orderbyTblRow
															.setVisibility(View.VISIBLE);
													nearbyTblRow
															.setVisibility(View.VISIBLE);
													milesTblRow
															.setVisibility(View.VISIBLE);
													photoOnlyTblRow
															.setVisibility(View.VISIBLE);
													religionTblRow
															.setVisibility(View.VISIBLE);
													usernameTableRow
															.setVisibility(View.GONE);
												}

												final int imaPost = IMService.settings
														.getInt(
																"I am a_"
																		+ IMService.usernameOrEmail,
																-1);
												if (position == 0) {
													if (imaPost == 0) {
														Init.handler.postDelayed(
																new Runnable() {
																	public void run() {
																		if (fbySpinner != null) {
																			int count = fbySpinner
																					.getCount();
																			if (count > 0
																					&& 1 < count)
																				fbySpinner
																						.setSelection(1);
																		}
																	}
																}, 500);

													} else {
														Init.handler.postDelayed(
																new Runnable() {
																	public void run() {
																		if (fbySpinner != null) {
																			int count = fbySpinner
																					.getCount();
																			if (count > 0
																					&& count > 0)
																				fbySpinner
																						.setSelection(0);
																		}
																	}
																}, 500);
													}
												} else if (position == 1) {
													if (imaPost == 1) {
														Init.handler.postDelayed(
																new Runnable() {
																	public void run() {
																		if (fbySpinner != null) {
																			int count = fbySpinner
																					.getCount();
																			if (count > 0
																					&& 2 < count)
																				fbySpinner
																						.setSelection(2);
																		}
																	}
																}, 500);
													} else {
														Init.handler.postDelayed(
																new Runnable() {
																	public void run() {
																		if (fbySpinner != null) {
																			int count = fbySpinner
																					.getCount();
																			if (count > 0
																					&& count > 0)
																				fbySpinner
																						.setSelection(0);
																		}
																	}
																}, 500);
													}
												}

												IMService.editor.putInt(
														"Seeking a_"
																+ IMService.usernameOrEmail,
														position);
												IMService.editor.commit();

												mSeekinga = seekinga
														.getSelectedItem()
														.toString();
											}

											public void onNothingSelected(
													AdapterView<?> parent) {
												// Do nothing if nothing is
												// selected
											}
										});

										final Spinner from = (Spinner) searchFriendDG
												.findViewById(R.id.search_friend_from);
										from.setPadding(10, 0, 0, 0);
										final Spinner to = (Spinner) searchFriendDG
												.findViewById(R.id.search_friend_to);
										to.setPadding(10, 0, 0, 0);

										final ArrayAdapter<CharSequence> adapterAge = ArrayAdapter
												.createFromResource(
														Init.instance,
														R.array.age_array,
														R.layout.spinner_text_grey);
										adapterAge
												.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										from.setAdapter(adapterAge);
										// The defaults 3 and 17 are positions in age_array, not
										// ages.
										int fromPost = IMService.settings.getInt(
												"from age_" + IMService.usernameOrEmail,
												3);
										count = from.getCount();
										if (count > 0 && fromPost < count)
											from.setSelection(fromPost);

										// age_array entries must parse as integers. A non-numeric
										// entry throws NumberFormatException, which the outer
										// catch swallows, leaving the rest of the dialog unbuilt.
										mFromAge = Integer.valueOf(from
												.getItemAtPosition(fromPost)
												.toString());
										from.setOnItemSelectedListener(new OnItemSelectedListener() {
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position, long id) {
												mFromAge = Integer.valueOf(from
														.getSelectedItem()
														.toString());
												IMService.editor.putInt(
														"from age_"
																+ IMService.usernameOrEmail,
														position);
												IMService.editor.commit();
											}

											public void onNothingSelected(
													AdapterView<?> parent) {
												// Do nothing if nothing is
												// selected
											}
										});

										// Both age spinners share one adapter, so they always
										// offer the same list.
										to.setAdapter(adapterAge);
										int toPost = IMService.settings.getInt(
												"to age_" + IMService.usernameOrEmail, 17);
										count = to.getCount();
										if (count > 0 && toPost < count)
											to.setSelection(toPost);

										mToAge = Integer.valueOf(to
												.getItemAtPosition(toPost).toString());
										to.setOnItemSelectedListener(new OnItemSelectedListener() {
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position, long id) {
												mToAge = Integer.valueOf(to.getSelectedItem().toString());
												IMService.editor.putInt("to age_"
														+ IMService.usernameOrEmail, position);
												IMService.editor.commit();
											}

											public void onNothingSelected(
													AdapterView<?> parent) {
												// Do nothing if nothing is
												// selected
											}
										});

										final Spinner country = (Spinner) searchFriendDG
												.findViewById(R.id.search_friend_country);
										country.setPadding(10, 0, 0, 0);

										// The parsed country list is cached in Init for the
										// process, so the countries file is parsed once. If the
										// stream is null the adapter stays null and parsing is
										// tried again next time.
										if (Init.countryArrayAdapter == null) {
											final CountryParser countryParser = new CountryParser();
											final InputStream inputStream = getResources()
													.openRawResource(
															R.raw.countries);
											if (inputStream != null) {
												countryParser
														.parse(inputStream);
												final List<Country> countryList = countryParser
														.getList();
												Init.countryArrayAdapter = new CountryArrayAdapter(
														Init.instance,
														R.layout.country_listitem,
														countryList);
												Init.countryArrayAdapter
														.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
											}
										}

										country.setAdapter(Init.countryArrayAdapter);
										// -1 means this account has no saved country, and then
										// Init.countryPost is shown.
										final int currCtryPost = IMService.settings.getInt("Country_"+ IMService.usernameOrEmail, -1);
										final int countryPost;
										if (currCtryPost == -1) countryPost = Init.countryPost;
										else countryPost = currCtryPost;

										count = country.getCount();
										if (count > 0 && countryPost < count)
											country.setSelection(countryPost);

										final Spinner state = (Spinner) searchFriendDG
												.findViewById(R.id.search_friend_state);
										state.setPadding(10, 0, 0, 0);

										// This adapter is built only once, for the country shown
										// at that time. Later country picks give the state spinner
										// a fresh adapter without touching this cache.
										if (Init.stateAdapter == null) {
											Init.stateAdapter = ArrayAdapter.createFromResource(
													getBaseContext(), Init.stateArray
															.getStateArrayResId(countryPost),
													R.layout.spinner_text_grey);
											Init.stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										}

										state.setAdapter(Init.stateAdapter);
										state.setOnItemSelectedListener(new OnItemSelectedListener() {
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position, long id) {
												mState = state.getSelectedItem().toString();
												IMService.editor.putInt("State_"
														+ IMService.usernameOrEmail, position);
												IMService.editor.commit();
											}
											public void onNothingSelected(
													AdapterView<?> parent) {
												// Do nothing if nothing is
												// selected
											}
										});

										country.setOnItemSelectedListener(new OnItemSelectedListener() {
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position, long id) {

												mCountry = country.getSelectedItem().toString();																								
												IMService.editor.putInt("Country_"
														+ IMService.usernameOrEmail,
														position);
												IMService.editor.commit();

												IMService.editor.putString("mCountry_"
														+ IMService.usernameOrEmail, mCountry);
												IMService.editor.commit();

												final ArrayAdapter<CharSequence> adapterState = ArrayAdapter.createFromResource(
														getBaseContext(), 
														Init.stateArray.getStateArrayResId(position),
														R.layout.spinner_text_grey);
												adapterState.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
												state.setAdapter(adapterState);
												
												// Restore the saved state only when the initially shown country is selected again
												if (countryPost == position) {
													int statePost = IMService.settings.getInt(
															"State_" + IMService.usernameOrEmail, 0);
													int count = state.getCount();
													if (count > 0 && statePost < count)
														state.setSelection(statePost);
												}	
												
												// Every country selection, including the first
												// callback after the adapter is set, clears the
												// spotlight data and list.
												SpotlightController.resetSpotlightInfo();
												if (SpotlightInfo.GADAPTER != null)
													SpotlightInfo.GADAPTER.setSpotlightList(null);
											}

											public void onNothingSelected(
													AdapterView<?> parent) {
												// Do nothing if nothing is
												// selected
											}
										});

										// Slots are 0 Filter by, 1 Order by, 2 Intent, 3 Near by,
										// 4 Miles, 5 Photo only and 6 Religion. The array is
										// replaced each time the dialog is built.
										filterSearch = new String[7];
										final Spinner filterby = (Spinner) searchFriendDG
												.findViewById(R.id.filter_by);
										filterby.setPadding(10, 0, 0, 0);
										ArrayAdapter<CharSequence> adapterFilterby = ArrayAdapter
												.createFromResource(
														Init.instance,
														R.array.filterby_array,
														R.layout.spinner_text_grey);
										adapterFilterby
												.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										filterby.setAdapter(adapterFilterby);
										int filterbyPost = IMService.settings.getInt(
												"Filter by_" + IMService.usernameOrEmail, 0);
										count = filterby.getCount();
										if (count > 0 && filterbyPost < count)
											filterby.setSelection(filterbyPost);
										filterSearch[0] = filterby
												.getItemAtPosition(filterbyPost)
												.toString();

										// It is stored in a field so the delayed runnables of the
										// Seeking a listener can reach it.
										fbySpinner = filterby;
										fbySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position, long id) {
												filterSearch[0] = fbySpinner
														.getSelectedItem().toString();
												IMService.editor.putInt(
														"Filter by_" + IMService.usernameOrEmail,
														position);

												if (position == 0) {
													int pos = 0;
													int imaPos = IMService.settings
															.getInt(
																	"I am a_"
																			+ IMService.usernameOrEmail,
																	-1);

													if (imaPos == 0)
														pos = 1;
													else
														pos = 0;

													int count = seekinga
															.getCount();
													if (count > 0 && pos < count)
														seekinga.setSelection(pos);

												} else if (position == 1) {
													int count = ima.getCount();
													if (count > 0 && count > 0)
														ima.setSelection(0);
													Init.handler.postDelayed(new Runnable() {
														public void run() {
															int count = seekinga
																	.getCount();
															if (count > 0
																	&& count > 0)
																seekinga.setSelection(0);
														}
													}, 500);
												} else if (position == 2) {
													int count = ima.getCount();
													if (count > 0 && 1 < count)
														ima.setSelection(1);
													Init.handler.postDelayed(new Runnable() {
														public void run() {
															int count = seekinga
																	.getCount();
															if (count > 0
																	&& 1 < count)
																seekinga.setSelection(1);
														}
													}, 500);
												}
												IMService.editor.commit();
											}

											public void onNothingSelected(
													AdapterView<?> parent) {
												// Do nothing if nothing is
												// selected
											}
										});

										Spinner orderby = (Spinner) searchFriendDG
												.findViewById(R.id.order_by);
										orderby.setPadding(10, 0, 0, 0);
										ArrayAdapter<CharSequence> adapterOrderby = ArrayAdapter
												.createFromResource(
														Init.instance,
														R.array.orderby_array,
														R.layout.spinner_text_grey);
										adapterOrderby
												.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										orderby.setAdapter(adapterOrderby);
										int orderbyPost = IMService.settings.getInt(
												"Order by_" + IMService.usernameOrEmail, 0);
										count = orderby.getCount();
										if (count > 0 && orderbyPost < count)
											orderby.setSelection(orderbyPost);
										filterSearch[1] = orderby
												.getItemAtPosition(orderbyPost)
												.toString();

										final Spinner oSpinner = orderby;
										oSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position, long id) {
												filterSearch[1] = oSpinner
														.getSelectedItem().toString();
												IMService.editor.putInt("Order by_"
														+ IMService.usernameOrEmail, position);
												IMService.editor.commit();
											}

											public void onNothingSelected(
													AdapterView<?> parent) {
												// Do nothing if nothing is
												// selected
											}
										});

										Spinner nearby = (Spinner) searchFriendDG
												.findViewById(R.id.near_by);
										nearby.setPadding(10, 0, 0, 0);
										ArrayAdapter<CharSequence> adapterNearby = ArrayAdapter
												.createFromResource(
														Init.instance,
														R.array.nearby_array,
														R.layout.spinner_text_grey);
										adapterNearby
												.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										nearby.setAdapter(adapterNearby);
										int nearbyPost = IMService.settings.getInt(
												"Near by_" + IMService.usernameOrEmail, 0);
										count = nearby.getCount();
										if (count > 0 && nearbyPost < count)
											nearby.setSelection(nearbyPost);
										filterSearch[3] = nearby.getItemAtPosition(
												nearbyPost).toString();

										final Spinner nSpinner = nearby;
										nSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position, long id) {
												filterSearch[3] = nSpinner
														.getSelectedItem().toString();
												IMService.editor.putInt("Near by_"
														+ IMService.usernameOrEmail, position);
												IMService.editor.commit();
											}

											public void onNothingSelected(
													AdapterView<?> parent) {
												// Do nothing if nothing is
												// selected
											}
										});

										Spinner miles = (Spinner) searchFriendDG
												.findViewById(R.id.miles);
										miles.setPadding(10, 0, 0, 0);
										ArrayAdapter<CharSequence> adapterMiles = ArrayAdapter
												.createFromResource(
														Init.instance,
														R.array.miles_array,
														R.layout.spinner_text_grey);
										adapterMiles
												.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										miles.setAdapter(adapterMiles);
										int milesPost = IMService.settings.getInt(
												"Miles_" + IMService.usernameOrEmail, 0);
										count = miles.getCount();
										if (count > 0 && milesPost < count)
											miles.setSelection(milesPost);
										filterSearch[4] = miles.getItemAtPosition(
												milesPost).toString();
										final Spinner mSpinner = miles;
										mSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position, long id) {
												filterSearch[4] = mSpinner
														.getSelectedItem().toString();
												IMService.editor.putInt("Miles_"
														+ IMService.usernameOrEmail, position);
												IMService.editor.commit();
											}

											public void onNothingSelected(
													AdapterView<?> parent) {
												// Do nothing if nothing is
												// selected
											}
										});

										Spinner photoonly = (Spinner) searchFriendDG
												.findViewById(R.id.photoonly);
										photoonly.setPadding(10, 0, 0, 0);
										ArrayAdapter<CharSequence> adapterPhotoonly = ArrayAdapter
												.createFromResource(
														Init.instance,
														R.array.photoonly_array,
														R.layout.spinner_text_grey);
										adapterPhotoonly
												.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										photoonly.setAdapter(adapterPhotoonly);
										int photoonlyPost = IMService.settings
												.getInt("PhotoOnly_"
														+ IMService.usernameOrEmail, 0);
										count = photoonly.getCount();
										if (count > 0 && photoonlyPost < count)
											photoonly.setSelection(photoonlyPost);
										filterSearch[5] = photoonly
												.getItemAtPosition(photoonlyPost)
												.toString();
										final Spinner phSpinner = photoonly;
										phSpinner
												.setOnItemSelectedListener(new OnItemSelectedListener() {
													public void onItemSelected(
															AdapterView<?> parent,
															View view, int position,
															long id) {
														filterSearch[5] = phSpinner
																.getSelectedItem()
																.toString();
														IMService.editor
																.putInt(
																		"PhotoOnly_"
																				+ IMService.usernameOrEmail,
																		position);
														IMService.editor.commit();
													}

													public void onNothingSelected(
															AdapterView<?> parent) {
														// Do nothing if nothing
														// is selected
													}
												});

										final Spinner religion = (Spinner) searchFriendDG
												.findViewById(R.id.religion);
										religion.setPadding(10, 0, 0, 0);
										ArrayAdapter<CharSequence> adapterReligion = ArrayAdapter
												.createFromResource(
														Init.instance,
														R.array.religion_array,
														R.layout.spinner_text_grey);
										adapterReligion
												.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										religion.setAdapter(adapterReligion);
										int religionPost = IMService.settings.getInt(
												"Religion_" + IMService.usernameOrEmail, 0);
										count = religion.getCount();
										if (count > 0 && religionPost < count)
											religion.setSelection(religionPost);
										filterSearch[6] = religion
												.getItemAtPosition(religionPost)
												.toString();
										final Spinner rlSpinner = religion;
										rlSpinner
												.setOnItemSelectedListener(new OnItemSelectedListener() {
													public void onItemSelected(
															AdapterView<?> parent,
															View view, int position,
															long id) {
														filterSearch[6] = rlSpinner
																.getSelectedItem()
																.toString();
														IMService.editor.putInt(
																"Religion_"
																		+ IMService.usernameOrEmail,
																position);
														IMService.editor.commit();
													}

													public void onNothingSelected(
															AdapterView<?> parent) {
														// Do nothing if nothing
														// is selected
													}
												});

										Spinner intent = (Spinner) searchFriendDG
												.findViewById(R.id.intent);
										intent.setPadding(10, 0, 0, 0);
										ArrayAdapter<CharSequence> adapterIntent = ArrayAdapter
												.createFromResource(
														Init.instance,
														R.array.intentsearch_array,
														R.layout.spinner_text_grey);
										adapterIntent
												.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										intent.setAdapter(adapterIntent);
										int intentPost = IMService.settings.getInt(
												"Intent_" + IMService.usernameOrEmail, 0);
										count = intent.getCount();
										if (count > 0 && intentPost < count)
											intent.setSelection(intentPost);
										filterSearch[2] = intent
												.getItemAtPosition(intentPost)
												.toString();
										final Spinner iSpinner = intent;
										iSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position, long id) {
												filterSearch[2] = iSpinner
														.getSelectedItem().toString();
												IMService.editor.putInt("Intent_"
														+ IMService.usernameOrEmail, position);
												IMService.editor.commit();
											}

											public void onNothingSelected(
													AdapterView<?> parent) {
												// Do nothing if nothing is
												// selected
											}
										});

										final Dialog d = searchFriendDG;
										Button searchBtn = (Button) searchFriendDG
												.findViewById(R.id.search_friend_ok_button);
										searchBtn
												.setOnClickListener(new OnClickListener() {
													public void onClick(View view) {

														cleanSearch = true;
														boolean find = true;
														if (toast != null)
															toast.cancel();
														// A Member search needs at least 5 characters in the
														// untrimmed field, so "abcd" is rejected. Any other
														// input containing "@" must pass EmailValidator
														// after trimming. "Member" is matched against the
														// displayed spinner text, so it has to equal the
														// seekinga_array entry.
														if (mSeekinga != null
																&& mSeekinga
																		.equals("Member")
																&& usernameEditText
																		.getText()
																		.toString()
																		.length() < 5) {
															find = false;
														} else if (usernameEditText
																.getText()
																.toString()
																.contains("@")
																&& !EmailValidator
																		.isValidEmail(usernameEditText
																				.getText()
																				.toString()
																				.trim())) {
															find = false;
														}

														// The name is kept whether or not the search goes
														// ahead, and the Seeking a listener fills the
														// username field from it when position 2 is chosen.
														Init.searchUsername = usernameEditText
																.getText()
																.toString();
														if (find) {
															// With no connection the dialog closes and dialog 3
															// is shown instead of searching.
															if (!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE)) {
																d.dismiss();
																showDialog(3);
															} else {
																// dismiss is called again further along this path,
																// and IllegalArgumentException from it is ignored
																// each time.
																try {
																	d.dismiss();
																} catch (IllegalArgumentException e) {
																	// Do
																	// nothing
																}

																runOnUiThread(new Runnable() {
																	public void run() {
																		Intent i = new Intent("Spinner Bar Start");
																		i.putExtra("", "");
																		sendBroadcast(i);
																	}
																});

																Init.handler.postDelayed(new Runnable() {
																			public void run() {
																				new AsyncTask<Integer, Void, Boolean>() {
																					protected Boolean doInBackground(Integer... x) {
																						// This thread is built here but started only from
																						// the failure check below. When started it shows the
																						// search dialog again and, if a toast exists, shows
																						// the search-failed message in the custom toast
																						// layout.
																						final Thread killToastTh = new Thread() {
																							public void run() {
																								Init.handler.post(new Runnable() {
																									public void run() {
																										runOnUiThread(new Runnable() {
																											public void run() {
																												searchFriendDG.show();
																											}
																										});

																										LayoutInflater inflater = getLayoutInflater();
																										View layout = inflater.inflate(MultiPurposeTab.toastId,
																												(ViewGroup) findViewById(R.id.toast_layout_root));

																										ImageView image = (ImageView) layout.findViewById(R.id.image);
																										image.setImageResource(R.drawable.info);
																										TextView toastText = (TextView) layout.findViewById(R.id.text);
																										toastText.setText(getString(R.string.search_friend_failed));

																										if (toast != null) {
																											toast.setGravity(Gravity.CENTER, 0, 0);
																											toast.setView(layout);
																											toast.setDuration(Toast.LENGTH_SHORT);
																											toast.show();
																										}
																									}
																								});
																							}
																						};

																						// This is captured before the search so the check
																						// below can tell whether the member list was
																						// replaced.
																						final MemberInfo[] currMemberInfo = MemberController.getMembersInfo();
																						try {
																							d.dismiss();
																						} catch (IllegalArgumentException e) {
																							// Do
																							// nothing
																						}
																						runOnUiThread(new Runnable() {
																							public void run() {
																								// Only a null or empty result leads to the failure
																								// check. Any other result leaves ending the spinner
																								// bar to the delayed broadcasts.
																								String result = search(false, false);
																								if (result == null
																										|| (result != null && result
																												.equals(""))) {
																									Init.handler.postDelayed(new Runnable() {
																												public void run() {
																													try {
																														// The search counts as failed only when, one second
																														// later, the member list is non-empty and is still
																														// the same array object captured before the search.
																														// The comparison is by reference, so a new array
																														// ends the spinner bar even if its contents are
																														// equal.
																														if (MemberController.getMembersInfo() != null
																																&& MemberController
																																		.getMembersInfo().length != 0
																																&& currMemberInfo == MemberController
																																		.getMembersInfo()) {
																															killToastTh
																																	.start();
																														} else {
																															Intent i = new Intent("Spinner Bar End");
																															i.putExtra("", "");
																															sendBroadcast(i);
																														}
																													} catch (Exception e) {
																														// Do
																														// nothing
																														// if
																														// checking
																														// fails
																													}
																												}
																											}, 1000);
																								}
																							}
																						});
																						return true;
																					}

																					@Override
																					protected void onPostExecute(Boolean x) {
																						// This ends the spinner bar 8 seconds after the task
																						// returns, whatever the search outcome.
																						Init.handler.postDelayed(new Runnable() {
																									public void run() {
																										runOnUiThread(new Runnable() {
																													public void run() {
																														Intent i = new Intent("Spinner Bar End");
																														i.putExtra("",
																																"");
																														sendBroadcast(i);
																													}
																												});
																									}
																								},
																								8000);
																					}
																				}.executeOnExecutor(
																								Executors
																										.newCachedThreadPool());
																			}
																		},
																		10);
															}
														}
														// This end broadcast is posted on every click,
														// including rejected input and no network, so a
														// spinner bar started earlier still gets an end
														// broadcast after 5 seconds.
														Init.handler.postDelayed(new Runnable() {
															public void run() {
																runOnUiThread(new Runnable() {
																	public void run() {
																		Intent i = new Intent("Spinner Bar End");
																		i.putExtra("", "");
																		sendBroadcast(i);
																	}
																});
															}
														}, 5000);
													}
												});

										final Button cancelBtn = (Button) searchFriendDG
												.findViewById(R.id.search_friend_cancel_button);
										cancelBtn
												.setOnClickListener(new OnClickListener() {
													public void onClick(View v) {
														try {
															d.dismiss();
														} catch (IllegalArgumentException e) {
															// Do nothing
														}
													}
												});
										// This shows the dialog, and with dismissDialog true it is
										// dismissed again after 100 ms.
										Init.handler.post(new Runnable() {
											public void run() {
												runOnUiThread(new Runnable() {
													public void run() {
														searchFriendDG
																.show();
														if (dismissDialog) {
															Init.handler.postDelayed(
																	new Runnable() {
																		public void run() {
																			try {
																				searchFriendDG.dismiss();
																			} catch (IllegalArgumentException e) {
																				// Do
																				// nothing
																			}
																		}
																	},
																	100);
														}
													}
												});
											}
										});

										// The end broadcast in the finally block below follows
										// this start after 1 second.
										runOnUiThread(new Runnable() {
											public void run() {
												Intent i = new Intent(
														"Spinner Bar Start");
												i.putExtra("", "");
												sendBroadcast(i);
											}
										});

									} catch (Exception e) {
									} finally {
										// This runs even when setup throws, so the spinner bar
										// started above is ended after 1 second. The catch itself
										// swallows the error and skips the remaining setup.
										Init.handler.postDelayed(new Runnable() {
													public void run() {
														Intent i = new Intent("Spinner Bar End");
														i.putExtra("", "");
														sendBroadcast(i);
													}
												},
												1000);
									}

									// This is a further end broadcast after 10 seconds. Receivers
									// of "Spinner Bar End" get several per search and must
									// tolerate repeats.
									Init.handler.postDelayed(new Runnable() {
										public void run() {
											runOnUiThread(new Runnable() {
												public void run() {
													Intent i = new Intent("Spinner Bar End");
													i.putExtra("", "");
													sendBroadcast(i);
												}
											});
										}
									}, 10000);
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
	}
}
