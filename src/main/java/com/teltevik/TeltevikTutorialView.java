/*
 * Draws a dimming layer over the whole view and clears an ellipse in it around the rectangle given
 * to setHighlightEllipseValues. Touches go to a GestureDetector, and a confirmed single tap is
 * passed to the listener with whether it landed in the ellipse's bounds. Children are drawn after
 * the mask, so they are neither dimmed nor cleared.
 */
package com.teltevik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * The tutorial overlay: the screen dimmed, with a clear ellipse over the marked phrase. A single
 * tap is reported with whether it fell inside the ellipse.
 */
public class TeltevikTutorialView extends RelativeLayout {

	public interface onTutorialWindowSingleTapConfirmed {
		boolean tutorialWindowSingleTapConfirmed(boolean inHighlightedArea);
	}

	private final Paint mDimPaint = new Paint();
	private final Paint mClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mEllipse = new RectF();
	private final GestureDetector mGestureDetector;
	private onTutorialWindowSingleTapConfirmed mListener;

	public TeltevikTutorialView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		// A software layer gives the view its own bitmap, so the CLEAR paint leaves transparent
		// pixels through which the screen beneath shows.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		mDimPaint.setColor(getResources().getColor(R.color.teltevik_tutorial_dim));
		mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event keeps the rest of the gesture coming to this view;
				// without it no tap could be confirmed.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// RectF.contains tests the bounding rectangle, so a tap in its corners outside the
				// oval still counts as inside; with no listener the tap is not handled.
				return mListener != null && mListener.tutorialWindowSingleTapConfirmed(mEllipse.contains(e.getX(), e.getY()));
			}
		});
	}

	/**
	 * The ellipse is drawn around the given rectangle, a little larger than it.
	 */
	public void setHighlightEllipseValues(Rect rect) {
		// Example: a rectangle from (100, 200) to (300, 240) is 40 high, so the margin is 20 and
		// the ellipse spans (80, 180) to (320, 260).
		int margin = rect.height() / 2;
		mEllipse.set(rect.left - margin, rect.top - margin, rect.right + margin, rect.bottom + margin);
		invalidate();
	}

	public void setOnTutorialWindowSingleTapConfirmed(onTutorialWindowSingleTapConfirmed listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth(), getHeight(), mDimPaint);
		canvas.drawOval(mEllipse, mClearPaint);
		super.dispatchDraw(canvas);
	}
}
