/*
 * Stand-in for Todd Davies' ProgressWheel (com.todddavies.components.progressbar), which is not on
 * Maven Central: a grey ring with a dark arc that turns while spin() is in force.
 */
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Uses fixed colours and a 4 dp stroke and ignores the XML attributes passed in, unlike Todd
 * Davies' ProgressWheel, which reads its rim and bar colours, widths and speed from those
 * attributes.
 */
public class ProgressWheel extends View {

	private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBounds = new RectF();
	private boolean mSpinning = false;
	private int mAngle = 0;

	public ProgressWheel(Context context) {
		this(context, null);
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		float width = 4 * getResources().getDisplayMetrics().density;
		mRimPaint.setStyle(Paint.Style.STROKE);
		mRimPaint.setStrokeWidth(width);
		mRimPaint.setColor(0xAADDDDDD);
		mBarPaint.setStyle(Paint.Style.STROKE);
		mBarPaint.setStrokeWidth(width);
		mBarPaint.setColor(0xAA000000);
	}

	public void spin() {
		mSpinning = true;
		invalidate();
	}

	public void stopSpinning() {
		mSpinning = false;
		mAngle = 0;
		invalidate();
	}

	public boolean isSpinning() {
		return mSpinning;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float inset = mRimPaint.getStrokeWidth();
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
		mBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
		canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
		if (mSpinning) {
			canvas.drawArc(mBounds, mAngle - 90, 60, false, mBarPaint);
			mAngle = (mAngle + 10) % 360;
			postInvalidateOnAnimation();
		}
	}
}
