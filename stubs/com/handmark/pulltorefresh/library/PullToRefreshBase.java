/*
 * Stand-in for Chris Banes' Android-PullToRefresh 2.x (com.handmark.pulltorefresh.library), which is
 * published only as an apklib. A vertical LinearLayout holding a spinner header and the refreshable
 * view. Dragging down at the top of the view pulls the header in; releasing past its height
 * refreshes. Dragging up at the end of the view reports a pull event (PULL_FROM_END). The app
 * refreshes by code with setRefreshing and ends a refresh with onRefreshComplete.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum State {
		RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, OVERSCROLLING
	}

	public enum Mode {
		PULL_FROM_START, PULL_FROM_END
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnPullEventListener<V extends View> {
		void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
	}

	private final T mRefreshableView;
	private final ProgressBar mHeader;
	private final int mHeaderHeight;
	private final int mTouchSlop;
	private State mState = State.RESET;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnPullEventListener<T> mOnPullEventListener;
	private float mInitialY;
	private boolean mPulling;
	private boolean mEndReported;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderHeight = Math.round(56 * getResources().getDisplayMetrics().density);

		mHeader = new ProgressBar(context);
		LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mHeaderHeight);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		mHeader.setVisibility(INVISIBLE);
		addViewInternal(mHeader, lp);

		mRefreshableView = createRefreshableView(context, attrs);
		addViewInternal(mRefreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		// The header sits above the top edge until a pull scrolls it in.
		setPadding(0, -mHeaderHeight, 0, 0);
	}

	/** Creates the view that is refreshed (the list or scroll view). */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its first content, so a pull down may start. */
	protected abstract boolean isReadyForPullStart();

	/** True when the refreshable view shows the end of its content. */
	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final boolean isRefreshing() {
		return mState == State.REFRESHING;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public final void setOnPullEventListener(OnPullEventListener<T> listener) {
		mOnPullEventListener = listener;
	}

	/** Starts a refresh by code: shows the header (when doScroll) and calls the refresh listener. */
	public final void setRefreshing(boolean doScroll) {
		if (isRefreshing()) {
			return;
		}
		setState(State.REFRESHING, Mode.PULL_FROM_START);
		if (doScroll) {
			showHeader(mHeaderHeight);
		}
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		}
	}

	/** Ends the refresh and hides the header. */
	public final void onRefreshComplete() {
		if (isRefreshing()) {
			setState(State.RESET, Mode.PULL_FROM_START);
			showHeader(0);
		}
	}

	/** Shows half of the header for a moment, so the user sees that the view can be pulled. */
	public final boolean demo() {
		if (isRefreshing() || !isReadyForPullStart()) {
			return false;
		}
		showHeader(mHeaderHeight / 2);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isRefreshing() && !mPulling) {
					showHeader(0);
				}
			}
		}, 500);
		return true;
	}

	/** Views declared inside this one in XML go into the refreshable view. */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (mRefreshableView instanceof ViewGroup) {
			((ViewGroup) mRefreshableView).addView(child, index, params);
		} else {
			super.addView(child, index, params);
		}
	}

	/** Scrolls the top offset pixels of the header into view; 0 hides it. */
	private void showHeader(int offset) {
		scrollTo(0, -offset);
		mHeader.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
	}

	private void addViewInternal(View child, ViewGroup.LayoutParams params) {
		super.addView(child, -1, params);
	}

	private void setState(State state, Mode mode) {
		mState = state;
		notifyPullEvent(state, mode);
	}

	private void notifyPullEvent(State state, Mode mode) {
		if (mOnPullEventListener != null) {
			mOnPullEventListener.onPullEvent(this, state, mode);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = event.getY();
			mPulling = false;
			mEndReported = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - mInitialY;
			if (!isRefreshing() && dy > mTouchSlop && isReadyForPullStart()) {
				mPulling = true;
			} else if (dy < -mTouchSlop && !mEndReported && isReadyForPullEnd()) {
				// The end pull is only reported; the refreshable view keeps the gesture.
				mEndReported = true;
				notifyPullEvent(State.PULL_TO_REFRESH, Mode.PULL_FROM_END);
			}
			break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mPulling) {
				int offset = (int) Math.min(Math.max(0, (event.getY() - mInitialY) / 2), 2 * mHeaderHeight);
				showHeader(offset);
				State state = offset >= mHeaderHeight ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
				if (state != mState) {
					setState(state, Mode.PULL_FROM_START);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPulling) {
				mPulling = false;
				if (mState == State.RELEASE_TO_REFRESH) {
					setRefreshing(true);
				} else {
					setState(State.RESET, Mode.PULL_FROM_START);
					showHeader(0);
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
