/*
 * Fetches an image through ImageLoader for a span that stands in the text until the bitmap
 * arrives. Callers set the URL and loader with setImageUrl, register keyed listeners, then call
 * loadImageIfNecessary. The loader callback stores the bitmap and tells every listener onSuccess
 * or onError, and a listener then calls replaceWithImageSpan. The request is kept while any
 * listener is registered. Deferred work is posted to a main-looper Handler.
 */
package com.teltevik;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;

import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.data.TeltevikNetworkStateChecker;
import com.teltevik.data.Phrase;
import com.teltevik.volley.VolleyError;
import com.teltevik.volley.toolbox.IResponseListener;
import com.teltevik.volley.toolbox.ImageLoader;

import java.util.HashMap;

/**
 * Placeholder that loads an image by URL. Once loaded, replaceWithImageSpan swaps it for an
 * TeltevikImageSpan covering the same range. Listeners are keyed by their owner.
 */
public class TeltevikLoadingImageSpan implements ITeltevikImageSpan {
	
	protected static final String TAG = "TeltevikLoadingImageSpan";
	
	/**
	 * Maximum display size handed to the final TeltevikImageSpan; the ForCache pair below is only
	 * passed to the loader request.
	 */
	private int mMaxWidth;
	
	private int mMaxHeight;
	
	private String mUrl;
	
	private ImageLoader mImageLoader;
	
	private int mMaxWidthForCache;
	
	private int mMaxHeightForCache;
	
	/**
	 * Handle of the held request; null means none is held, so the next load issues a new one.
	 */
	private ImageLoader.ImageContainer mImageContainer;
	
	/**
	 * Keyed by owner, so an owner that registers twice replaces its earlier listener instead of
	 * adding a second one.
	 */
	private HashMap<Object, IResponseListener> mRequestListeners = new HashMap<Object, IResponseListener>();
	
	private Handler mHandler = null;
	
	private Bitmap mBitmap;

	private boolean mListenerRegistered = false;
	
	private IconData mIcon;
    
	private Phrase mPhrase;
    
	private boolean mIsFromEmoticonsButton = false;
    
	private boolean mIsFromAppButton = false;

	public TeltevikLoadingImageSpan(int maxWidth, int maxHeight, Context ctx,
			Phrase phrase,
                                    IconData icon, boolean isFromEmoticonsButton,
                                    boolean isFromAppButton) {
		mHandler = new Handler(Looper.getMainLooper());
    	mMaxWidth = maxWidth;
		mMaxHeight = maxHeight;
		mIcon = icon;
	    mPhrase = phrase;
	    mIsFromEmoticonsButton = isFromEmoticonsButton;
	    mIsFromAppButton = isFromAppButton;
    } 
	
	public void setImageUrl(String url, ImageLoader imageLoader, int maxWidth, int maxHeight) {
		mUrl = url;
		mImageLoader = imageLoader;
		mMaxWidthForCache = maxWidth;
		mMaxHeightForCache = maxHeight;
	}
	
	public void registerResponseListener(Object key, IResponseListener responseListener) {
		Log.d(TAG, "Registering response listener. Url: "  + mUrl);
		
		mRequestListeners.put(key, responseListener);
		mListenerRegistered = true;
	}
	
	public void unregisterResponseListener(Object key) {
		Log.d(TAG, "Un-Registering response listener. Before remove: "  + mRequestListeners.size() + " .Url: " + mUrl);
		IResponseListener removed = mRequestListeners.remove(key);
		Log.d(TAG, "After remove: "  + mRequestListeners.size() + ". Removed: " + (removed != null) + " .Url: " + mUrl);
	}
	
	/**
	 * Expects onSuccess to have already set mBitmap. getSpanStart and getSpanEnd return -1 when
	 * this span is not in the spannable; in that case nothing changes and false is returned.
	 */
	boolean replaceWithImageSpan(Spannable spannable, Context ctx) {
		int start = spannable.getSpanStart(this);
		int end = spannable.getSpanEnd(this);
		
		boolean spanWasInSpannable = true;
		
		if (start >= 0 && end >= 0) {
			TeltevikImageSpan is = new TeltevikImageSpan(mBitmap, mPhrase, mIcon, mIsFromEmoticonsButton, mIsFromAppButton, ctx, mMaxWidth, mMaxHeight);
				
			spannable.setSpan(is, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			spannable.removeSpan(this);
			spanWasInSpannable = true;
		} else {
			Log.v(TAG, "Span is not in the spannable. Url: " + mUrl);
			spanWasInSpannable = false;
		}

		return spanWasInSpannable;
	}
	
	/**
	 * isInLayoutPass is true only when called from onLayoutCalled; it decides below whether an
	 * immediate response is handled at once or posted.
	 */
	void loadImageIfNecessary(final boolean isInLayoutPass) {
		if (TextUtils.isEmpty(mUrl)) {
			if (mImageContainer != null) {
				mImageContainer.cancelRequest();
				mImageContainer = null;
			}
			
			setDefaultImageOrNull();
			
			return;
		}
		
		// A held request for the same URL is reused, so repeated layout passes start no duplicate
		// loads. A different URL cancels the old request first.
		if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
			if (mImageContainer.getRequestUrl().equals(mUrl)) {
				return;
			} else {
				mImageContainer.cancelRequest();
				setDefaultImageOrNull();
			}
		}
		
		mImageContainer = mImageLoader.get(mUrl, new ImageLoader.ImageListener() {
			
			@Override
			public void onErrorResponse(final VolleyError error) {
				try {
					// The connectivity check only picks the log level; listeners are told onError
					// right after, without waiting for its callback.
					TeltevikNetworkStateChecker.checkInternet(new TeltevikNetworkStateChecker.TeltevikNetworkSateCheckCallback() {
						
						@Override
						public void run(boolean connectionState) {
							if (connectionState) {
								Log.e(true, TAG, "Error loading image from url: " + mUrl + ". Error: " + error.getMessage(), error);
							} else {
								Log.w(false, TAG, "Error loading image, but its OK since there us no internet connection. Url: " + mUrl + ". Error: " + error.getMessage(), error);
							}
						}
					});
					for(IResponseListener listener : mRequestListeners.values()) {
						listener.onError();
					}
				} catch (Throwable tr) {
					Log.e(true, TAG, "Caught exception in onErrorResponse. Url: " + mUrl, tr);
				}
			}				
			
			@Override 
			public void onResponse(final ImageLoader.ImageContainer response, final boolean isImmediate) {
				try {
					try {
						// An immediate response during layout is posted, so listeners, which
						// replace this span in the text, run after the current layout pass. An
						// immediate null bitmap in this case is dropped.
						if (isImmediate && isInLayoutPass) {
							if (response.getBitmap() != null) {
								mHandler.post(new NonThrowingRunnable(TAG, "onResponse", "") {
									@Override
									public void innerRun() {
										responseInternal(response, isImmediate);
									}
								});
							}
							
						} else {
							responseInternal(response, isImmediate);
						}
					} catch (Throwable tr) {
						Log.e(true, TAG, "Caught exception in onResponse. Url: " + mUrl, tr);
						
						for(IResponseListener listener : mRequestListeners.values()) {
							listener.onError();
						}
					}
				} catch (Throwable tr) {
					Log.e(true, TAG, "Caught exception in onResponse error response. Url: " + mUrl, tr);
				}
			}

			

			void responseInternal(final ImageLoader.ImageContainer response,
					final boolean isImmediate) {
				Bitmap b = response.getBitmap();
				if (b != null) {
					if (mRequestListeners.size() > 0) {
						// The bitmap is stored before onSuccess because listeners read it through
						// replaceWithImageSpan.
						mBitmap = b;
						for(IResponseListener listener : mRequestListeners.values()) {
							listener.onSuccess();
						}	
					} else { // No one is waiting for the image any more, so release the request
						Log.w(true, TAG, "No listeners. Was registered at least once: " + mListenerRegistered + ". Url: " + mUrl);
						// Posted, and onDetachedFromWindowCalled re-checks the listener map when
						// it runs, so a listener registered in between keeps the request.
						mHandler.post(new NonThrowingRunnable(TAG, "detatching from window", "") {
							@Override
							public void innerRun() {
								onDetachedFromWindowCalled();
							}							
						});
					}
				} else {
					// A null bitmap on an immediate response is not reported as an error
					if (!isImmediate) {
						Log.e(true, TAG, "Bitmap is null. Url: " + mUrl);
						for(IResponseListener listener : mRequestListeners.values()) {
							listener.onError();
						}
					}
				}
			}
		}, mMaxWidthForCache, mMaxHeightForCache, false);
	}

	private void setDefaultImageOrNull() {
	}
	
	void onLayoutCalled() {
		Log.d(TAG, "layout called. Url: " + mUrl);
		loadImageIfNecessary(true);
	}
	
	void onDetachedFromWindowCalled() {
		Log.d(TAG, "detach called. Url: " + mUrl);
		
		// Cancelling and clearing mImageContainer lets a later loadImageIfNecessary start afresh.
		if(mRequestListeners.size() > 0) {
			Log.d(TAG, "Not detaching cause this span is still hooked to something. Url: " + mUrl);
		} else if (mImageContainer != null) {
			mImageContainer.cancelRequest();
			mImageContainer = null; 
		}
	}

	@Override
	public Phrase getPhrase() {
		return mPhrase;
	}

	@Override
	public IconData getIcon() {
		return mIcon;
	}

	@Override
	public boolean isFromEmoticonsButton() {
		return mIsFromEmoticonsButton;
	}

	@Override
	public boolean isFromAppButton() {
		return mIsFromAppButton;
	}

	@Override
	public boolean isLoadingImageSpan() {
		return true;
	}
}
