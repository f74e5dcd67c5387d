package com.teltevik;

import android.text.Spannable;

import java.util.Comparator;

/**
 * Orders image spans by where they start in the text.
 */
class SpanStartSorter implements Comparator<ITeltevikImageSpan> {

	private final Spannable mSpannable;

	public SpanStartSorter(Spannable spannable) {
		mSpannable = spannable;
	}

	@Override
	public int compare(ITeltevikImageSpan a, ITeltevikImageSpan b) {
		return Integer.compare(mSpannable.getSpanStart(a), mSpannable.getSpanStart(b));
	}
}
