package com.teltevik.viewpagerindicator;

import android.graphics.drawable.Drawable;

/**
 * A pager adapter that gives an icon for each page, shown as its tab by TabPageIndicator.
 */
public interface IconPagerAdapter {

	Drawable getIconDrawable(int index);

	int getCount();
}
