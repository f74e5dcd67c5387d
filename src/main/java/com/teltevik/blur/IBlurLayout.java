package com.teltevik.blur;

import android.view.View;

/**
 * A layout whose background is the blurred view behind its popup.
 */
public interface IBlurLayout {

	void setViewBehindPopup(View view);

	View getViewBehindPopup();
}
