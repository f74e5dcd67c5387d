/*
 * Stand-in for the Teltevik library's re-packaged support-v4 ViewPager that can also page vertically
 * (teltevik.android.support.v4.view).
 */
package teltevik.android.support.v4.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that pages horizontally or vertically. Vertical paging swaps the touch axes and lays
 * each page over the previous one from below, so the support ViewPager does the paging itself.
 */
public class TeltevikDirectionalViewPager extends ViewPager {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	private int mOrientation = HORIZONTAL;

	public TeltevikDirectionalViewPager(Context context) {
		super(context);
	}

	public TeltevikDirectionalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getOrientation() {
		return mOrientation;
	}

	public void setOrientation(int orientation) {
		mOrientation = orientation;
		if (orientation == VERTICAL) {
			setOverScrollMode(OVER_SCROLL_NEVER);
			setPageTransformer(true, new PageTransformer() {
				@Override
				public void transformPage(View page, float position) {
					// Cancels the horizontal slide and moves the page vertically instead.
					page.setTranslationX(page.getWidth() * -position);
					page.setTranslationY(position * page.getHeight());
				}
			});
		} else {
			setPageTransformer(false, null);
		}
	}

	/**
	 * In vertical mode a vertical drag is given to the ViewPager as a horizontal one.
	 */
	private MotionEvent swapXY(MotionEvent ev) {
		float width = getWidth();
		float height = getHeight();
		float newX = (ev.getY() / height) * width;
		float newY = (ev.getX() / width) * height;
		ev.setLocation(newX, newY);
		return ev;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mOrientation != VERTICAL) {
			return super.onInterceptTouchEvent(ev);
		}
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		swapXY(ev);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mOrientation != VERTICAL) {
			return super.onTouchEvent(ev);
		}
		return super.onTouchEvent(swapXY(ev));
	}
}
