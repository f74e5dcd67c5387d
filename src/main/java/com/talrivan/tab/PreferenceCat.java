/*
 * Preference category whose title is drawn as a fixed-height white-on-blue bar, and which also
 * hides the scroll bars of the preference list.
 */
package com.talrivan.tab;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

public class PreferenceCat extends PreferenceCategory{
	public PreferenceCat(Context context) {
		super(context);
	}
	
	public PreferenceCat(Context context,
			AttributeSet attrs) {
		super(context, attrs);

	}

	public PreferenceCat(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// Looks up the list in the parent view; if it is not found, the title is still styled.
		ListView l = (ListView)parent.findViewById(android.R.id.list);
		if(l != null){
			l.setVerticalScrollBarEnabled(false);
			l.setHorizontalScrollBarEnabled(false);
		}
		// Assumes the default category view is a TextView. The height of 50 is in pixels and the
		// text size of 20 is in scaled pixels.
		TextView View = (TextView) super.onCreateView(parent);
		
		View.setHeight(50);
		View.setTextSize(20);
		View.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		View.setBackgroundColor(Color.parseColor("#81A2E6"));
		View.setTextColor(Color.WHITE);
		 return View;
		}
}
