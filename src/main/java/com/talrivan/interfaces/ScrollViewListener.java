/*
 * Callback that receives a ScrollViewExt with its current and previous x and y values.
 */
package com.talrivan.interfaces;

public interface ScrollViewListener {

	void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx,
			int oldy);
	
}
