package com.talrivan.photoslide;

import android.view.View;
import android.widget.Adapter;

/**
 * A view whose items come from an adapter of type T, as PhotoSlideFlow's photo strip, with its own
 * item click listener.
 */
public interface PhotoSlideAdapterView<T extends Adapter> {

	interface OnItemClickListener {
		/**
		 * The item at position (row id id), shown in view, of parent was clicked.
		 */
		void onItemClick(PhotoSlideAdapterView<?> parent, View view, int position, long id);
	}

	T getAdapter();
}
