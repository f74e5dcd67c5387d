package com.talrivan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The photo web view: every touch goes to the screen's GestureDetector (flings to change photo)
 * as well as to the page.
 */
public class CustomWebView extends WebView {
	private GestureDetector gestureDetector;

	public CustomWebView(Context context) {
		super(context);
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = gestureDetector != null && gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event) || handled;
	}
}
