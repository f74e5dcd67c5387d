package com.teltevik;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;

import com.teltevik.data.Phrase;

/**
 * The image span of an icon with outside content (an app or a website) in a text view. It draws
 * like a plain icon span; the text it is shown in is not needed for a still image.
 */
class TeltevikAnimatedImageSpan extends TeltevikImageSpan {

	public TeltevikAnimatedImageSpan(Bitmap image, Phrase phrase, IconData icon, boolean isFromEmoticonsButton, boolean isFromAppButton, Context ctx, int iconWidth, int iconHeight, Editable hostText) {
		super(image, phrase, icon, isFromEmoticonsButton, isFromAppButton, ctx, iconWidth, iconHeight);
	}
}
