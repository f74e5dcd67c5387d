package com.talrivan.photoslide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * The horizontal photo strip of PhotoSlide: a Gallery (spacing, fling animation, centred
 * selection) whose clicks go to a PhotoSlideAdapterView.OnItemClickListener. Its items take
 * PhotoSlideFlow.LayoutParams (Gallery's).
 */
@SuppressWarnings("deprecation")
public class PhotoSlideFlow extends Gallery implements PhotoSlideAdapterView<SpinnerAdapter> {

	public PhotoSlideFlow(Context context) {
		super(context);
	}

	public PhotoSlideFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoSlideFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnItemClickListener(final PhotoSlideAdapterView.OnItemClickListener listener) {
		if (listener == null) {
			super.setOnItemClickListener(null);
			return;
		}
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(PhotoSlideFlow.this, view, position, id);
			}
		});
	}
}
