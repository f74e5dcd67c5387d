/*
 * Binds each Country in the supplied list to an inflated row that shows its name, its code and a
 * flag image read from the assets folder. The same list backs ArrayAdapter and this class's own
 * count and item lookups. The two lookup methods turn a name or a code into a row index, or -1
 * when nothing matches.
 */
package com.talrivan.country;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountrySignUpArrayAdapter extends ArrayAdapter<Country> {

	private static final String TAG = "CountrySignUpArrayAdapter";
	private static final String ASSETS_DIR = "images/";

	private String textColor = "#ffffff";

	/**
	 * Reassigned on every getView call, so these fields refer only to the most recently bound row.
	 */
	private TextView countryName;
	private TextView countryAbbrev;
	private ImageView countryIcon;
	private Context context;
	private List<Country> countries = new ArrayList<Country>();

	public CountrySignUpArrayAdapter(Context context, int textViewResourceId,
                                     List<Country> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.countries = objects;
	}

	public int getCount() {
		return this.countries.size();
	}

	public Country getItem(int index) {
		return this.countries.get(index);
	}

	/**
	 * Linear scan that compares names exactly and case-sensitively. "United States" is first
	 * rewritten to "USA", so only an entry named "USA" can match it. Returns the first matching
	 * index, or -1 for null, empty or unmatched input.
	 */
	public int getCountryId(String country) {
		int i = 0;

		int ret = -1;

		if (country != null && !country.equals("")) {

			if (country.equals("United States")) {
				country = "USA";
			}

			for (Country c : this.countries) {
				if (c != null) {
					if (c.name != null && country.equals(c.name)) {
						ret = i;
						break;
					}
				}

				i += 1;
			}
		}

		return ret;
	}

	/**
	 * Only the argument is lowercased, so a stored code must itself be lowercase to match: "US"
	 * finds an entry holding "us" but never one holding "US".
	 */
	public int getCountryIdByCode(String countrycode) {
		int i = 0;

		int ret = -1;

		if (countrycode != null && !countrycode.equals("")) {
			for (Country c : this.countries) {
				if (c != null) {
					if (c.countrycode != null
							&& countrycode.toLowerCase(Locale.ENGLISH).equals(c.countrycode)) {
						ret = i;
						break;
					}
				}

				i += 1;
			}
		}

		return ret;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row is reused as it is; only a null convertView causes a fresh inflation, and
		// that uses the inflater obtained from Init.instance.
		if (row == null) {
			Log.d(TAG, "CountrySignUpArrayAdapter | "
					+ "Starting XML Row Inflation ... ");
			LayoutInflater inflater = (LayoutInflater) Init.instance
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.country_listitem, parent, false);
			Log.d(TAG, "CountrySignUpArrayAdapter | "
					+ "Successfully completed XML Row Inflation!");
		}

		Country country = getItem(position);

		countryIcon = (ImageView) row.findViewById(R.id.country_icon);

		countryName = (TextView) row.findViewById(R.id.country_name);
		countryName.setTypeface(Typeface.create("sans-serif-light",
                Typeface.BOLD));
		countryName.setTextColor(Color.parseColor(textColor));

		countryAbbrev = (TextView) row.findViewById(R.id.country_abbrev);
		countryAbbrev.setTypeface(Typeface.create("sans-serif-light",
                Typeface.BOLD));
		countryAbbrev.setTextColor(Color.parseColor(textColor));

		countryName.setText(country.name);

		// The asset path is the directory plus the resource id, e.g. "images/Peru.png" for a
		// Country built by CountryParser.
		String imgFilePath = new StringBuilder(ASSETS_DIR).append(
				country.resourceId).toString();

		// The icon is decoded again on every call. If decoding fails or runs out of memory, the
		// icon is left empty.
		countryIcon.setImageDrawable(null);
		InputStream is = null;
		try {
			is = this.context.getResources().getAssets().open(imgFilePath);
			Bitmap bm = BitmapFactory.decodeStream(is);
			if (bm != null) {
				countryIcon.setImageBitmap(bm);
			}
		} catch (OutOfMemoryError e) {
		} catch (IOException e) {
			Log.d(TAG, "CountrySignUpArrayAdapter " + "| IOException: " + e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		countryAbbrev.setText(country.countrycode);

		return row;
	}

}
