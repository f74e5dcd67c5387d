/*
 * Stand-in for IconPagerAdapter of ViewPagerIndicator (re-packaged by the Teltevik library under
 * com.teltevik.viewpagerindicator; an apklib only).
 */
package com.teltevik.viewpagerindicator;

import android.graphics.drawable.Drawable;

/**
 * A pager adapter that gives an icon for each page, shown as its tab by TabPageIndicator.
 */
public interface IconPagerAdapter {

	Drawable getIconDrawable(int index);

	int getCount();
}
