/*
 * Stand-in for darvds' RibbonMenu (com.darvds.ribbonmenu), which is not on Maven Central: a side
 * menu that lists the entries of a string array over the screen. A tap on an entry hands its
 * index to the callback; a tap beside the menu closes it. The menu starts closed.
 */
package com.darvds.ribbonmenu;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class RibbonMenuView extends LinearLayout {

	public interface iRibbonMenuCallback {
		void RibbonMenuItemClick(int itemId);
	}

	private final ListView mMenu;
	private iRibbonMenuCallback mCallback;

	public RibbonMenuView(Context context) {
		this(context, null);
	}

	public RibbonMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		mMenu = new ListView(context);
		mMenu.setBackgroundColor(0xFF2B2B2B);
		mMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mCallback != null) {
					mCallback.RibbonMenuItemClick(position);
				}
			}
		});
		addView(mMenu, new LayoutParams(Math.round(250 * getResources().getDisplayMetrics().density),
				ViewGroup.LayoutParams.MATCH_PARENT));

		View outside = new View(context);
		outside.setBackgroundColor(0x88000000);
		outside.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showContent();
			}
		});
		addView(outside, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
		setVisibility(GONE);
	}

	/** Fills the menu with the entries of a string array resource. */
	public void setMenuItems(int arrayResId) {
		mMenu.setAdapter(new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_list_item_1,
				getResources().getTextArray(arrayResId)) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView item = (TextView) super.getView(position, convertView, parent);
				item.setTextColor(Color.WHITE);
				return item;
			}
		});
	}

	public void setMenuClickCallback(iRibbonMenuCallback callback) {
		mCallback = callback;
	}

	public void toggleMenu() {
		setVisibility(isMenuShowing() ? GONE : VISIBLE);
	}

	/** Closes the menu, showing the screen beneath. */
	public void showContent() {
		setVisibility(GONE);
	}

	public boolean isMenuShowing() {
		return getVisibility() == VISIBLE;
	}
}
