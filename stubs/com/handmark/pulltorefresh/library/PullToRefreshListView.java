/*
 * Stand-in for Android-PullToRefresh's PullToRefreshListView: a ListView that can be refreshed by
 * pulling it down at its top. The inner list has the id android.R.id.list, so a ListActivity whose
 * layout holds this view finds it with getListView(). As the library does, the list gets a
 * non-selectable header row unless the layout sets ptrListViewExtrasEnabled to false.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView list = new ListView(context, attrs);
		list.setId(android.R.id.list);
		// the library's attribute, merged into the app's resources as the library's are
		int extras = context.getResources().getIdentifier("ptrListViewExtrasEnabled", "attr", context.getPackageName());
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { extras });
		if (a.getBoolean(0, true)) {
			list.addHeaderView(new FrameLayout(context), null, false);
		}
		a.recycle();
		return list;
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView list = getRefreshableView();
		if (list.getCount() == 0) {
			return true;
		}
		View first = list.getChildAt(0);
		return list.getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= list.getPaddingTop());
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView list = getRefreshableView();
		int count = list.getCount();
		if (count == 0) {
			return true;
		}
		View last = list.getChildAt(list.getChildCount() - 1);
		return list.getLastVisiblePosition() == count - 1
				&& (last == null || last.getBottom() <= list.getHeight() - list.getPaddingBottom());
	}
}
