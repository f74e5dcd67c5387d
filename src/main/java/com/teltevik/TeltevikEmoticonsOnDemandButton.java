package com.teltevik;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;

/**
 * The emoticons keyboard button, for layouts: once attached to a window it makes itself the
 * Teltevik emoticons button (TeltevikEmoticonsButtonMaker) for the first TeltevikEditText found
 * beside it (in its parent, or further up), with the activity's content view as the popup's
 * parent.
 */
public class TeltevikEmoticonsOnDemandButton extends ImageButton {

	private static final String TAG = "TeltevikEmoticonsOnDemandButton";

	private boolean mMade;

	public TeltevikEmoticonsOnDemandButton(Context context) {
		super(context);
	}

	public TeltevikEmoticonsOnDemandButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TeltevikEmoticonsOnDemandButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mMade || isInEditMode() || !Teltevik.isInit()) {
			return;
		}
		TeltevikEditText editText = null;
		for (ViewParent parent = getParent(); parent instanceof ViewGroup && editText == null; parent = parent.getParent()) {
			editText = findEditText((ViewGroup) parent);
		}
		View content = getRootView().findViewById(android.R.id.content);
		ViewGroup popupParent = content instanceof ViewGroup ? (ViewGroup) content : (ViewGroup) getParent();
		Teltevik.makeButtonTeltevikEmoticonsButton(this, popupParent, editText, null, false);
		mMade = true;
		Log.d(TAG, "Made emoticons button. Edit text found: " + (editText != null));
	}

	private static TeltevikEditText findEditText(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TeltevikEditText) {
				return (TeltevikEditText) child;
			}
			if (child instanceof ViewGroup) {
				TeltevikEditText found = findEditText((ViewGroup) child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
