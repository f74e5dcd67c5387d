package com.teltevik;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

/**
 * The full-screen window of the phrase tutorial; the back key closes it.
 */
class TeltevikTutorialPopupWindow extends PopupWindow {

	public TeltevikTutorialPopupWindow(View contentView, int width, int height, boolean focusable) {
		super(contentView, width, height, focusable);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
