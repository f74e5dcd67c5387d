/*
 * Styles its text with an underline in the marker colour and, while setSelected has marked it, the
 * selected background colour; the phrase text and size are kept only for toString.
 */
package com.teltevik;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * Marks a recognized phrase in the edit text: underlined in the marker colour, and highlighted
 * while its suggestions are shown.
 */
public class TeltevikWordMarkerSpan extends CharacterStyle implements UpdateAppearance {

	private final int mMarkerColor;
	private final int mSelectedColor;
	private final String mOriginalText;
	private final float mTextSize;
	private boolean mSelected;

	public TeltevikWordMarkerSpan(Context context, String originalText, float textSize) {
		mMarkerColor = context.getResources().getColor(R.color.teltevik_word_marker);
		mSelectedColor = context.getResources().getColor(R.color.teltevik_word_marker_selected);
		mOriginalText = originalText;
		mTextSize = textSize;
	}

	public void setSelected(TeltevikEditText editText, boolean selected) {
		mSelected = selected;
		// Changing the flag does not change the span in the text, so the edit text is invalidated
		// to redraw it in the new state.
		editText.invalidate();
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.setUnderlineText(true);
		tp.setColor(mMarkerColor);
		if (mSelected) {
			tp.bgColor = mSelectedColor;
		}
	}

	@Override
	public String toString() {
		return "TeltevikWordMarkerSpan: " + mOriginalText + " (" + mTextSize + ")";
	}
}
