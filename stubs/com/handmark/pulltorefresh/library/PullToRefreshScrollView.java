/*
 * Stand-in for Android-PullToRefresh's PullToRefreshScrollView: a ScrollView that can be refreshed
 * by pulling it down at its top. Views declared inside it in XML go into the ScrollView.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context) {
		super(context);
	}

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		ScrollView scroll = new ScrollView(context, attrs);
		// The XML id stays with this view only.
		scroll.setId(View.NO_ID);
		return scroll;
	}

	@Override
	protected boolean isReadyForPullStart() {
		return getRefreshableView().getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ScrollView scroll = getRefreshableView();
		View content = scroll.getChildAt(0);
		return content == null || scroll.getScrollY() + scroll.getHeight() >= content.getHeight();
	}
}
