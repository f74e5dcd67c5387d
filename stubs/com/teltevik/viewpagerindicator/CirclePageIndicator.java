/*
 * Stand-in for CirclePageIndicator of ViewPagerIndicator (re-packaged by the Teltevik library under
 * com.teltevik.viewpagerindicator; an apklib only): the dots under a pager.
 */
package com.teltevik.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import teltevik.android.support.v4.view.TeltevikDirectionalViewPager;

/**
 * A row (or column) of dots, one per page of a pager, with the current page filled. It listens to
 * the pager and passes the page events on to its own listener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private static final int HORIZONTAL = 0;

	private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TeltevikDirectionalViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	private int mOrientation = HORIZONTAL;
	private final float mRadius;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRadius = 3 * getResources().getDisplayMetrics().density;
		mPaintPage.setStyle(Paint.Style.STROKE);
		mPaintPage.setColor(Color.GRAY);
		mPaintFill.setStyle(Paint.Style.FILL);
		mPaintFill.setColor(Color.DKGRAY);
	}

	/**
	 * The library throws IllegalStateException for a pager without an adapter; this binds any
	 * pager, and with no adapter nothing is drawn.
	 */
	public void setViewPager(TeltevikDirectionalViewPager viewPager) {
		mViewPager = viewPager;
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = viewPager.getCurrentItem();
		invalidate();
	}

	public void setOrientation(int orientation) {
		mOrientation = orientation;
		requestLayout();
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	public void setCurrentItem(int item) {
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	private int getCount() {
		return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int thickness = (int) (mRadius * 4);
		if (mOrientation == HORIZONTAL) {
			setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
					resolveSize(thickness + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
		} else {
			setMeasuredDimension(resolveSize(thickness + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
					getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		// A single page draws nothing here, while the library draws one dot and stops only at zero
		// pages.
		if (count <= 1) {
			return;
		}
		float step = mRadius * 3;
		float length = mOrientation == HORIZONTAL ? getWidth() : getHeight();
		float across = (mOrientation == HORIZONTAL ? getHeight() : getWidth()) / 2f;
		float first = (length - step * (count - 1)) / 2f;
		for (int i = 0; i < count; i++) {
			float along = first + i * step;
			float x = mOrientation == HORIZONTAL ? along : across;
			float y = mOrientation == HORIZONTAL ? across : along;
			canvas.drawCircle(x, y, mRadius, i == mCurrentPage ? mPaintFill : mPaintPage);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Unlike the library's default non-snap mode, the filled dot does not slide with the
		// scroll; it jumps in onPageSelected.
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		invalidate();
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
