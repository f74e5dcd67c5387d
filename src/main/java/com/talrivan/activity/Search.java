/*
 * Fills the ListView countryLV with countries parsed from the raw resource R.raw.countries, shown
 * through CountrySignUpArrayAdapter under the title "Search". onResume defers the work by 100 ms
 * through Init.handler, Init.threadPool and an AsyncTask, then builds the list once on the UI
 * thread. onPause and onResume toggle the shared Init.onPaused flag. onDestroy schedules unbinding
 * of the content view on the thread pool.
 */
package com.talrivan.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ListView;

import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.country.Country;
import com.talrivan.country.CountrySignUpArrayAdapter;
import com.talrivan.country.CountryParser;
import com.talrivan.util.ViewUtil;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Executors;

@TargetApi(11)
public class Search extends Activity {
	/**
	 * Set by showSearch itself, so only the first resume after creation parses and binds the list.
	 */
	private boolean showSearchLoaded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.country_listview);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	 
	private void showSearch() {
		showSearchLoaded = true;
		setTitle("Search");
		CountryParser countryParser = new CountryParser();
		InputStream rawCountries = getResources().openRawResource(R.raw.countries);
		if (rawCountries != null) {
			// The parser collects the entries from the stream, and getList then returns them for
			// the adapter.
			countryParser.parse(rawCountries);
			List<Country> countries = countryParser.getList();
			// The adapter is built with Init.instance as its context, not this activity, and uses
			// R.layout.country_listitem for each row.
			final CountrySignUpArrayAdapter adapter = new CountrySignUpArrayAdapter(Init.instance, R.layout.country_listitem, countries);
			ListView lv = (ListView) findViewById(R.id.countryLV);
	        lv.setAdapter(adapter);
		}
	}
	 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleanup runs 100 ms after destruction on a pool thread, and exceptions are ignored so a
		// failed unbind never reaches the pool.
		Init.handler.postDelayed(new Runnable() {
			public void run() {
				Init.threadPool.submit(new Runnable() {
					public void run() {
						try {
							//kill all references
							ViewUtil.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content), true);
							ViewUtil.unbindReferences(getWindow().getDecorView().findViewById(android.R.id.content));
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
		Init.onPaused = true;
	}
	 
	@Override
	protected void onResume() {
		super.onResume();
		// Unlike the preview screen, there is no authentication check: the resume path only clears
		// Init.onPaused and builds the list on first entry.
		Init.handler.postDelayed(new Runnable() {
			public void run() {
				Init.threadPool.submit(new Runnable() {
					public void run() {
						new AsyncTask<Integer, Void, Boolean>() {
							protected Boolean doInBackground(Integer... paramVarArgs){
								runOnUiThread(new Runnable() {
									public void run() {
										Init.onPaused = false;
										if (!showSearchLoaded) {
											// The handler post plus runOnUiThread make showSearch
											// run in a later UI message, after the current resume
											// work.
											Init.handler.post(new Runnable() {
												public void run() {
													runOnUiThread(new Runnable() {
														public void run() {
															showSearch();
												        }
												    });
												}
											});
										}
									}
								});
								return true;
							}
							protected void onPostExecute(Boolean result){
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
