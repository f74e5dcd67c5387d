/*
 * Stand-in for TabPageIndicator of ViewPagerIndicator (re-packaged by the Teltevik library under
 * com.teltevik.viewpagerindicator; an apklib only): the tabs above a pager.
 */
package com.teltevik.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import teltevik.android.support.v4.view.TeltevikDirectionalViewPager;

/**
 * A scrolling row of tabs, one per page of a pager. A tab shows the page's icon when the adapter
 * is an IconPagerAdapter. Tapping a tab moves the pager; the tab of the current page is selected.
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

	private final LinearLayout mTabLayout;
	private TeltevikDirectionalViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mSelectedTabIndex;

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mTabLayout = new LinearLayout(context);
		addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(TeltevikDirectionalViewPager viewPager) {
		mViewPager = viewPager;
		viewPager.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		mTabLayout.removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		int size = (int) (40 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < count; i++) {
			final int index = i;
			// Tabs are icon-only ImageViews with the title as content description, whereas the
			// library's tabs are text views showing the page title, with the icon beside it.
			ImageView tab = new ImageView(getContext());
			if (adapter instanceof IconPagerAdapter) {
				tab.setImageDrawable(((IconPagerAdapter) adapter).getIconDrawable(i));
			}
			tab.setContentDescription(adapter.getPageTitle(i));
			tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentItem(index);
				}
			});
			mTabLayout.addView(tab, new LinearLayout.LayoutParams(size, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		setCurrentItem(Math.min(mSelectedTabIndex, Math.max(0, count - 1)));
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	public void setCurrentItem(int item) {
		mSelectedTabIndex = item;
		mViewPager.setCurrentItem(item);
		for (int i = 0; i < mTabLayout.getChildCount(); i++) {
			View tab = mTabLayout.getChildAt(i);
			tab.setSelected(i == item);
			// Half alpha for unselected tabs is this stub's own; the library relies on the
			// selected state and its theme, and smooth-scrolls to the selected tab.
			tab.setAlpha(i == item ? 1f : 0.5f);
			if (i == item) {
				requestChildFocus(tab, tab);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		if (position != mSelectedTabIndex) {
			setCurrentItem(position);
		}
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
