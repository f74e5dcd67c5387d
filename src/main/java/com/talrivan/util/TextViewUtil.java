/*
 * Restyles the end of a TextView's text as small, light sans-serif, red text. changeAstericColor
 * styles only the last character, and changeRecommendColor styles the last twelve, or the whole
 * text if it is shorter. Both skip a null view or text of length 1 or less, and both rebuild the
 * text from its plain string, so any existing spans are dropped.
 */
package com.talrivan.util;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.widget.TextView;

import com.talrivan.Init;

public class TextViewUtil {
	
	
	public static void changeAstericColor(TextView textview) {
		if (textview != null && textview.length() > 1) {
			int end = textview.getText().length();
			int start = end - 1;
			SpannableString s = new SpannableString(textview.getText().toString());
			// 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge does not
			// take the styling.
			s.setSpan(new TextAppearanceSpan(Init.instance, android.R.style.TextAppearance_Small), start, end, 33);
			s.setSpan(new TypefaceSpan("sans-serif-light"), start, end, 33);
			s.setSpan(new ForegroundColorSpan(Color.parseColor("#ff0000")), start, end, 33);
			textview.setText(s);
		}
	}
	
	public static void changeRecommendColor(TextView textview) {
		if (textview != null && textview.length() > 1) {
			int end = textview.getText().length();
			// For a 20-character text, start is 8 and characters 8 to 19 are styled; for 5
			// characters, start clamps to 0.
			int start = Math.max(0, end - 12);
			SpannableString s = new SpannableString(textview.getText().toString());
			s.setSpan(new TextAppearanceSpan(Init.instance, android.R.style.TextAppearance_Small), start, end, 33);
			s.setSpan(new TypefaceSpan("sans-serif-light"), start, end, 33);
			s.setSpan(new ForegroundColorSpan(Color.parseColor("#ff0000")), start, end, 33);
			textview.setText(s);
		}
	}
	
}
