/*
 * Stand-in for ActionItem of the QuickAction popup library (re-packaged by the Teltevik library under
 * com.teltevik.quick.action; not on Maven Central): one item of the popup.
 */
package com.teltevik.quick.action;

import com.teltevik.IconData;

/**
 * One item of a QuickAction: an icon, its action id and a tag handed back on click.
 */
public class ActionItem {

	private final int mActionId;
	private final String mTitle;
	private final Object mTag;
	private final IconData mIcon;

	public ActionItem(int actionId, String title, Object tag, IconData icon) {
		mActionId = actionId;
		mTitle = title;
		mTag = tag;
		mIcon = icon;
	}

	public int getActionId() {
		return mActionId;
	}

	public Object getTag() {
		return mTag;
	}

	IconData getIcon() {
		return mIcon;
	}

	String getTitle() {
		return mTitle;
	}
}
