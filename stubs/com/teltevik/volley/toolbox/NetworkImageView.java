/*
 * Stand-in for NetworkImageView of Volley's toolbox (the Teltevik library's modified copy under
 * com.teltevik.volley, not published).
 */
package com.teltevik.volley.toolbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.teltevik.volley.VolleyError;

/**
 * An ImageView that shows the image at a URL, loaded through the ImageLoader, and tells its
 * response listener when the image arrived or failed.
 */
public class NetworkImageView extends ImageView {

	private IResponseListener mResponseListener;
	private ImageLoader.ImageContainer mImageContainer;

	public NetworkImageView(Context context) {
		super(context);
	}

	public NetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void registerResponseListener(IResponseListener listener) {
		mResponseListener = listener;
	}

	/**
	 * Loads the URL unless it is already the one shown or loading. The last argument is passed to
	 * the loader.
	 */
	public void setImageUrl(String url, ImageLoader imageLoader, int maxWidth, int maxHeight, boolean flag) {
		if (mImageContainer != null) {
			if (url.equals(mImageContainer.getRequestUrl())) {
				return;
			}
			mImageContainer.cancelRequest();
		}
		setImageDrawable(null);
		mImageContainer = imageLoader.get(url, new ImageLoader.ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (mResponseListener != null) {
					mResponseListener.onError();
				}
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				if (response.getBitmap() != null) {
					setImageBitmap(response.getBitmap());
					if (mResponseListener != null) {
						mResponseListener.onSuccess();
					}
				}
			}
		}, maxWidth, maxHeight, flag);
	}
}
