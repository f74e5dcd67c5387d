/*
 * Adds up a view's offset and each ancestor's offset minus that ancestor's scroll, climbing
 * parents until one is not a View, giving the position in the root's coordinates.
 */
package com.teltevik;

import android.view.View;
import android.view.ViewParent;

/**
 * Positions of a view relative to the root of its hierarchy.
 */
public class ViewUtils {

	public static int getRelativeLeftToViewRoot(View view) {
		int left = view.getLeft();
		ViewParent parent = view.getParent();
		while (parent instanceof View) {
			View p = (View) parent;
			left += p.getLeft() - p.getScrollX();
			parent = p.getParent();
		}
		return left;
	}

	public static int getRelativeTopToViewRoot(View view) {
		int top = view.getTop();
		ViewParent parent = view.getParent();
		while (parent instanceof View) {
			View p = (View) parent;
			top += p.getTop() - p.getScrollY();
			parent = p.getParent();
		}
		return top;
	}
}
