/*
 * Serves the middle pager: one vertical page per icon family inside a single category tab. The
 * family names come from the map's key set, so their order follows HashMap iteration rather than
 * any insertion order. Each page inflates a layout with a pager backed by an
 * EmoticonsPagerAdapterWithTable, which receives that family's icons together with the tab, Recent
 * and count details, plus a circle indicator. The selected table page is saved to
 * mLastPagesLocation and restored only when both the category and the family match.
 */
package com.teltevik.emoticons.button;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import teltevik.android.support.v4.view.TeltevikDirectionalViewPager;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;
import java.util.Locale;

public class EmoticonFamiliesPagerAdapter extends
		EmoticonsOnDemandPagerAdapterBase {

	private static final String TAG = "TeltevikEmoticonFamiliesPagerAdapter";

	private String mTabName;
	private int mTabNumber;
	private boolean mIsRecentsTab;
	private int mNumberOfGeniousIcons;
	private TeltevikLockedIconHelper mLockedIconHelper;
	private TeltevikEmoticonsButtonMaker.LastPagesLocation mLastPagesLocation;

	private HashMap<String, IconData[]> mFamiliesToIcons;
	private String[] mIconFamilies;

	public EmoticonFamiliesPagerAdapter(
			HashMap<String, IconData[]> familiesToIcons, String tabName,
			int tabNumber, final TeltevikLockedIconHelper lockedIconHelper,
			final boolean isRecentsTab, final int numberOfGeniousIcons,
			final TeltevikEmoticonsButtonMaker.LastPagesLocation lastItemsLocation,
			final EmoticonsOnDemandPagerAdapterBase parent) {
		super("TeltevikEmoticonFamiliesPagerAdapter-" + tabNumber,
				AdapterType.Family, tabNumber, 0, parent, tabNumber);
		// Any failure, such as a null map, is logged and leaves mIconFamilies null, so getCount
		// returns 0.
		try {
			
			mTabName = tabName;
			mTabNumber = tabNumber;
			mIsRecentsTab = isRecentsTab;
			mNumberOfGeniousIcons = numberOfGeniousIcons;
			mLockedIconHelper = lockedIconHelper;
			mLastPagesLocation = lastItemsLocation;
			mFamiliesToIcons = familiesToIcons;

			// An empty map on a normal tab gives null families, while on the Recent tab it gives
			// an empty array; either way the count is 0.
			if (familiesToIcons.keySet().isEmpty() && !tabName.equalsIgnoreCase(EmoticonCategoriesPagerAdapter.RECENT)) {
				Log.e(true, TAG,  "No Icon families in category: " 
						+ tabName);
				mIconFamilies = null;
			} else {
				mIconFamilies = new String[familiesToIcons.keySet().size()];
				familiesToIcons.keySet().toArray(mIconFamilies);
			}
		} catch (Throwable t) {
			Log.e(true, TAG,  "Caught Exception in constructor", t);
		}
	}

	@Override
	public CharSequence getPageTitle(int i) {
		String family = "EMPTY";

		try {
			// The index wraps by modulo; for example, with three families i=4 gives family 1. With
			// an empty array, i % 0 throws an ArithmeticException, which is caught, and "EMPTY" is
			// returned.
			family = mIconFamilies == null ? "EMPTY"
					: mIconFamilies[i % mIconFamilies.length]
							.toUpperCase(Locale.getDefault());
		} catch (Throwable t) {
			Log.e(true, TAG,  "Caught Exception in getPageTitle", t);
		}
		return family;
	}

	@Override
	public int getCount() {
		return mIconFamilies == null ? 0 : mIconFamilies.length;
	}

	@Override
	protected View instantiateItem(final View collection) {
		View view = null;
		try {
			LayoutInflater layoutInflater = (LayoutInflater) collection
					.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
			view = layoutInflater.inflate(
					R.layout.teltevik_emoticons_button_popup_icons_pager, null);
		} catch (Throwable t) {
			Log.e(true, TAG,  "Caught Exception in instantiateItem", t);
		}
		return view;
	}

	@Override
	protected void instantiateItemInternal(final InstantiatedViewHolder holder) {
		View view = holder.view;
		String family;
		if (mIconFamilies == null) {
			family = "EMPTY";
		} else {
			// No wrapping happens here, so position must be below getCount.
			family = mIconFamilies[holder.position];
		}

		IconData[] iconsToDisplay = null;

		if (mIconFamilies != null) {
			// An unknown family key yields null, which is passed on to the table adapter as is.
			iconsToDisplay = mFamiliesToIcons.get(family);
		}

		TeltevikDirectionalViewPager pager = (TeltevikDirectionalViewPager) view
				.findViewById(R.id.teltevik_ebp_icons_pager);
		pager.setOffscreenPageLimit(1);
		holder.pager = pager;

		EmoticonsPagerAdapterWithTable iconsAdapter = new EmoticonsPagerAdapterWithTable(
				iconsToDisplay, mLockedIconHelper, family, holder.position,
				mTabName, mTabNumber, mIsRecentsTab, mNumberOfGeniousIcons, this);
		pager.setAdapter(iconsAdapter);

		CirclePageIndicator circlePageIndicator = (CirclePageIndicator) view
				.findViewById(R.id.teltevik_ebp_icons_pager_indicator);
		circlePageIndicator.setViewPager(pager);
		TeltevikDirectionalViewPager.OnPageChangeListener pageChangeListener = new TeltevikDirectionalViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				try {
					// Records which table page is showing within this family.
					mLastPagesLocation.setTableNumber(position);
				} catch (Throwable t) {
					Log.e(true, TAG, "Caught Exception in onPageSelected", t);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		};
		circlePageIndicator.setOnPageChangeListener(pageChangeListener);

		// Both levels must match; for example, with category 1, family 2 and table 4 recorded,
		// only family page 2 of tab 1 jumps to table 4.
		if (mLastPagesLocation.getCategoryPage() == mTabNumber
				&& mLastPagesLocation.getFamilyPage() == holder.position) {
			circlePageIndicator
					.setCurrentItem(mLastPagesLocation.getTableNumber());
		}
		holder.instantiated = true;
	}
}
