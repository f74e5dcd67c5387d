/*
 * Serves the outer pager of the emoticons popup, with one page per super category that the parser
 * returns. The constructor reads those categories and builds one tab icon for each into the static
 * ICONS_FOR_TABS, which getIconDrawable then serves. Each page inflates a layout holding a
 * vertical pager backed by a new EmoticonFamiliesPagerAdapter, plus a circle indicator. The Recent
 * page merges mIconsForGenious with the stored recent ids into a single "default" family. Family
 * page changes are written to the shared mLastPagesLocation and read back when a page is rebuilt,
 * so the last family shown is restored.
 */
package com.teltevik.emoticons.button;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import teltevik.android.support.v4.view.TeltevikDirectionalViewPager;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.data.JsonParser;
import com.teltevik.viewpagerindicator.CirclePageIndicator;
import com.teltevik.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EmoticonCategoriesPagerAdapter extends
		EmoticonsOnDemandPagerAdapterBase implements IconPagerAdapter {

	private static final String TAG = "TeltevikEmoticonCategoriesPagerAdapter";
	/**
	 * Matched against category names case-insensitively, here and in EmoticonFamiliesPagerAdapter.
	 */
	final static String RECENT = "Recent";

	private TeltevikLockedIconHelper mLockedIconHelper;
	private TeltevikEmoticonsButtonMaker.LastPagesLocation mLastPagesLocation;
	private String[] mSuperCategoriesInOrder;
	/**
	 * Static, so the adapter built last overwrites the icons seen by every instance; it stays null
	 * until some constructor finds at least one category.
	 */
	private static Drawable[] ICONS_FOR_TABS = null;
	private List<IconData> mIconsForGenious = null;

	public EmoticonCategoriesPagerAdapter(
			final TeltevikLockedIconHelper lockedIconHelper,
			final TeltevikEmoticonsButtonMaker.LastPagesLocation lastItemsLocation,
			final Context context,
			final List<IconData> iconsForGenious) {
		super("TeltevikEmoticonCategoriesPagerAdapter", AdapterType.Category, 0, 0, null, -1);
		try {
			mLockedIconHelper = lockedIconHelper;
			mLastPagesLocation = lastItemsLocation;
			// A null list becomes an empty one, so later size() calls need no null check.
			mIconsForGenious = iconsForGenious == null ? new ArrayList<IconData>() : iconsForGenious;

			mSuperCategoriesInOrder = mLockedIconHelper.getDataParser()
					.getIconSuperCategoriesInOrder();

			if (mSuperCategoriesInOrder == null
					|| mSuperCategoriesInOrder.length == 0) {
				Log.e(true, TAG,  "No Icon categories in parser");
			} else {
				calculateIconsForTabs(lockedIconHelper, context);

			}
		} catch (Throwable t) {
			Log.e(true, TAG,  "Caught Exception in constructor", t);
		}

	}

	@Override
	public int getCount() {
		return mSuperCategoriesInOrder == null ? 0
				: mSuperCategoriesInOrder.length;
	}

	/**
	 * A null array or an out-of-range index is caught and "EMPTY" is returned; for example, i=5
	 * with three categories gives "EMPTY".
	 */
	public String getCategoryName(int i) {
		String name = "EMPTY";
		try {
			name = mSuperCategoriesInOrder[i];
		} catch (Throwable t) {
			Log.e(true, TAG,  "Caught Exception in getCategoryName", t);
		}
		return name;
	}

	@Override
	public Drawable getIconDrawable(int index) {
		Drawable drawable = null;
		
		// Negative and too-large indices both fall back to the first tab icon; for example, index
		// 7 with four icons returns icon 0. The result is null only if the icons were never built.
		if (index < 0) {
			Log.e(true, TAG,  "index < 0 - " + index);
			index = 0;
		}
		
		if(ICONS_FOR_TABS == null) {
			Log.e(true, TAG, "ICONS_FOR_TABS is null. index is: " + index);
		} else {
			if (index >= ICONS_FOR_TABS.length) {
				Log.e(true, TAG,  "index >= ICONS_FOR_TABS.length. Index:" + index + " . Length: " + ICONS_FOR_TABS.length);
				index = 0; 
			}
			drawable = ICONS_FOR_TABS[index];
		}
		
		return drawable;
	}

	@Override
	public int getItemPosition(Object object) {
		// -2 means "position none": the page is always recreated
		int position = -2;
		try {
			InstantiatedViewHolder holder = (InstantiatedViewHolder) object;
			// Recent pages always report -2, so a data-set change rebuilds them from the current
			// recents list; other pages defer to the base class. A failed cast is caught and -2 is
			// returned.
			boolean recentsTab = getCategoryName(holder.position).equalsIgnoreCase(RECENT);
			
			if(recentsTab){
				return -2;
			}
			
			position = super.getItemPosition(holder);
		} catch (Throwable t) {
			Log.e(true, TAG,  "Caught Exception in getItemPosition", t);
		}
		
		
		return position;
	}

	@Override
	protected View instantiateItem(final View collection) {
		View page = null;
		try {
			LayoutInflater layoutInflater = (LayoutInflater) collection.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
			page = layoutInflater.inflate(
					R.layout.teltevik_emoticons_button_popup_icon_families_pager,
					null);
		} catch (Throwable t) {
			// On an inflation failure the page returned is null.
			Log.e(true, TAG,  "Caught Exception in instantiateItem", t);
		}

		return page;
	}

	@Override
	protected void onHolderCreated(final InstantiatedViewHolder holder) {
		
	}

	@Override
	protected void instantiateItemInternal(InstantiatedViewHolder holder) {

		View view = holder.view;

		String category = getCategoryName(holder.position);
		TeltevikDirectionalViewPager pager = (TeltevikDirectionalViewPager) view
				.findViewById(R.id.teltevik_ebp_icon_families_pager);
		pager.setOffscreenPageLimit(1);

		holder.pager = pager;

		boolean recentTab = category.equalsIgnoreCase(RECENT);
		
		HashMap<String, IconData[]> iconsByFamilyInCategory= new HashMap<String, IconData[]>();
		
		// A Recent tab with no stored recents and no mIconsForGenious leaves the map empty, and
		// the families adapter then builds zero pages.
		if (recentTab && 
				(!TeltevikRecentIconsManager.isEmpty() || mIconsForGenious.size() > 0)) {
			// Show recents
			ArrayList<IconData> allRecents = new ArrayList<IconData>();
			// The mIconsForGenious icons come first, then the stored recents newest first; their
			// count is passed down as mIconsForGenious.size() so the two groups can be told apart.
			allRecents.addAll(mIconsForGenious);
			String[] recentIdsForATab = TeltevikRecentIconsManager.getRecentIcons();

			JsonParser parser = mLockedIconHelper.getDataParser();
			
			for (String id : recentIdsForATab) {
				IconData icon = parser.getIconById(Integer.parseInt(id));
				// Ids that the parser no longer knows are logged and skipped, so only icons that
				// resolve are shown.
				if (icon == null) {
					Log.w(false, TAG, "No icon for id even though it is in the recents list: " + id);
				} else {
					allRecents.add(icon);
				}
			}

			// All Recent icons go into one "default" family, so this tab has a single vertical
			// page.
			iconsByFamilyInCategory.put("default", allRecents.toArray(new IconData[allRecents.size()]));
		}  else if (!recentTab) {
			iconsByFamilyInCategory = mLockedIconHelper.getDataParser()
					.getIconsByFamilyInSuperCategory(category);
		}


		EmoticonFamiliesPagerAdapter iconFamiliesAdapter = new EmoticonFamiliesPagerAdapter(
				iconsByFamilyInCategory, category,
				holder.position, mLockedIconHelper, recentTab, mIconsForGenious.size(), mLastPagesLocation, this);
		pager.setAdapter(iconFamiliesAdapter);
		pager.setOrientation(TeltevikDirectionalViewPager.VERTICAL);

		CirclePageIndicator circlePageIndicator = (CirclePageIndicator) view
				.findViewById(R.id.teltevik_ebp_icon_families_pager_indicator);
		circlePageIndicator.setViewPager(pager);
		circlePageIndicator
				.setOrientation(1);
		circlePageIndicator
				.setOnPageChangeListener(new TeltevikDirectionalViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						try {
							// Records which family page is showing, for the restore check below.
							mLastPagesLocation.setFamilyPage(position);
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
				});

		// The family page is restored only on the category page that was last recorded; for
		// example, with category 2 and family 3 recorded, only page 2 jumps to family 3.
		if (mLastPagesLocation.getCategoryPage() == holder.position) {
			circlePageIndicator
					.setCurrentItem(mLastPagesLocation.getFamilyPage());
		}
		// Set last, so an exception earlier in the wiring leaves the holder marked as not
		// instantiated.
		holder.instantiated = true;
	}

	/**
	 * Fills one drawable per category in the same order, so tab i matches category i. The
	 * food-and-drinks button drawable is used when the icon name is missing, the package name is
	 * null, or the name resolves to no resource.
	 */
	private void calculateIconsForTabs(final TeltevikLockedIconHelper lockedIconHelper, final Context context) {
		
		Drawable[] tmpIcons = new Drawable[mSuperCategoriesInOrder.length];
		
		int dummyIndex = 0;
		
		// Iterate all super categories and extract their tab icon
		for (String category : mSuperCategoriesInOrder) {
			final String tabIconName = lockedIconHelper.getDataParser().getSuperCategoryTabIconName(category);
			if (tabIconName == null) {
				Log.e(true, TAG, "No icon name defined for category: " + category + " Keywords version: " + lockedIconHelper.getDataParser().getKeywordsVersion());
				tmpIcons[dummyIndex] = context.getResources().getDrawable(R.drawable.teltevik_ebp_food_and_drinks_button);
			} else {
				String pkgName = context.getPackageName();
				if (pkgName == null) {
					Log.e(true, TAG, "package Name is null");
					tmpIcons[dummyIndex] = context.getResources().getDrawable(R.drawable.teltevik_ebp_food_and_drinks_button);
				} else {
					// Resolves the drawable by its name at runtime; 0 means that no resource has
					// that name.
					int tabDrawableId = context.getResources().getIdentifier(tabIconName, "drawable", pkgName);
					if (tabDrawableId == 0) {
						Log.e(true, TAG, "Could not find resource with name: " + tabIconName + " for tab icon of category: " + category);
						// Could not find the resolved name - use a default icon
						 tmpIcons[dummyIndex] = context.getResources().getDrawable(R.drawable.teltevik_ebp_food_and_drinks_button);
					} else {
						tmpIcons[dummyIndex] = context.getResources().getDrawable(tabDrawableId);
					}
				}
			}
			dummyIndex= dummyIndex+1;
		}
		
		// Published only after the whole loop finishes, so an exception mid-loop leaves the
		// previous array in place rather than a partial one.
		ICONS_FOR_TABS = tmpIcons;
		
	}
}
