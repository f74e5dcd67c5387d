package com.talrivan.interfaces;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

/**
 * The chat history: a pull-to-refresh scroll view that tells a ScrollViewListener each time its
 * content scrolls, with the new and the previous scroll position.
 */
public class ScrollViewExt extends PullToRefreshScrollView {
	private ScrollViewListener scrollViewListener;

	public ScrollViewExt(Context context) {
		super(context);
	}

	public ScrollViewExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		ScrollView scroll = new ScrollView(context, attrs) {
			@Override
			protected void onScrollChanged(int x, int y, int oldx, int oldy) {
				super.onScrollChanged(x, y, oldx, oldy);
				if (scrollViewListener != null)
					scrollViewListener.onScrollChanged(ScrollViewExt.this, x, y, oldx, oldy);
			}
		};
		// The XML id stays with this view only.
		scroll.setId(View.NO_ID);
		return scroll;
	}
}
