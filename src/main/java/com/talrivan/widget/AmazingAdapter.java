package com.talrivan.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Base of the app's paged, sectioned lists (emails, favourites, received photos, friend
 * requests, members). A subclass draws its rows in getAmazingView and tells where sections start;
 * this class marks each section's first row through bindSectionHeader and, when the last row is
 * shown while more pages may come, asks for the next page once through onNextPageRequested. The
 * subclass answers with nextPage() when that page is in, or notifyNoMorePages() when there is no
 * more.
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {

	private int page = 1;
	private int requestedPage = 0;
	private boolean morePages = true;

	/**
	 * Asks for the given page (the current page + 1).
	 */
	protected abstract void onNextPageRequested(int page);

	/**
	 * Shows or hides the section header part of a row; displaySectionHeader is true for the first
	 * row of its section.
	 */
	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	/**
	 * The row view, as getView would give it.
	 */
	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	/**
	 * Sets up the header pinned at the top of the list for the section of position, faded to alpha.
	 */
	public abstract void configurePinnedHeader(View header, int position, int alpha);

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = getAmazingView(position, convertView, parent);

		if (position == getCount() - 1 && morePages && requestedPage <= page) {
			requestedPage = page + 1;
			onNextPageRequested(page + 1);
		}

		int section = getSectionForPosition(position);
		bindSectionHeader(view, position, getPositionForSection(section) == position);
		return view;
	}

	/**
	 * The requested page has arrived; the next one may be asked for.
	 */
	public void nextPage() {
		page++;
	}

	/**
	 * No page follows: the list stops asking.
	 */
	public void notifyNoMorePages() {
		morePages = false;
	}
}
