/*
 * Tracks the loading image spans in one text container's text and ties their lifecycle to it. Each
 * added span gets a listener keyed by this container and starts loading. On success the span is
 * replaced in the container's current text. Either way, the span is dropped from the set and
 * unregistered on the main thread, and the optional outer listener is told the result. onSetText,
 * onLayoutCalled and onDetachFromWindowCalled forward text changes, layout and detach to the
 * tracked spans.
 */
package com.teltevik;

import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;

import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.volley.toolbox.IResponseListener;

import java.util.HashSet;

public class TeltevikLoadingImageSpansContainer {

	private HashSet<TeltevikLoadingImageSpan> mSpans = new HashSet<TeltevikLoadingImageSpan>();
	ITeltevikTextContainer mTextContainer;
	private IResponseListener mListener;
	private static final String TAG = "TeltevikLoadingImageSpansContainer";
	
	public TeltevikLoadingImageSpansContainer(ITeltevikTextContainer textContainer) {
		mTextContainer = textContainer;
	}
	
	public TeltevikLoadingImageSpansContainer(ITeltevikTextContainer textContainer,IResponseListener listener) {
		this(textContainer);
		mListener = listener;
	}
	
	public void addLoadingImageSpan(final TeltevikLoadingImageSpan span) {
		mSpans.add(span);
		span.registerResponseListener(this, new IResponseListener() {
			
			@Override
			public void onSuccess() {
				Spannable spannable = mTextContainer.getText();
				boolean success = span.replaceWithImageSpan(spannable, mTextContainer.getView().getContext());
				if (!success) {
					if (mTextContainer instanceof TeltevikEditTextAndTextViewCommonPart) {
                        View v = ((TeltevikEditTextAndTextViewCommonPart) mTextContainer)
                                .getView();
						if (v instanceof TeltevikEditText) { // in an edit text the covered text may have been deleted, so failing is ok
                                    Log.v(TAG,
                                            "Span not replaced in EditText, probably because text it covered was deleted");
                        } else {
							Log.e(true, TAG, "Span not replaced. Text container class is: " +  v.getClass().getSimpleName());
						}
					} else {
						Log.e(true, TAG, "Span not replaced. Text container class is: " +  mTextContainer.getClass().getSimpleName());
					}
				}
				Log.d(TAG, "detaching from span after replacing with image. Success: " + success);
				// The span calls onSuccess from inside its loop over listeners, so sync is false
				// and the unregister is posted, leaving that map unchanged during the loop. The
				// outer listener gets onSuccess when replacement worked and onError when it did
				// not.
				removeLoadingImagespan(span, success, !success, false);
			}
			
			@Override
			public void onError() {
				// A load error is not passed to the outer listener, because success and error are
				// both false here.
				removeLoadingImagespan(span, false, false, false);
			}
		});
		span.loadImageIfNecessary(false);
	}
	
	/**
	 * With sync true the cleanup also runs at once; the posted run still follows and repeats the
	 * unregister and detach.
	 */
	private void removeLoadingImagespan(final TeltevikLoadingImageSpan span, final boolean success, final boolean error, boolean sync) {
		mSpans.remove(span);
		
		if (sync) {
			removeLoadingImageSpanInner(span, success, error);
		}
		
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new NonThrowingRunnable(TAG, "removeLoadingImagespan. Success: " + success + ". Error: " + error, "") {
			
			@Override
			public void innerRun() {
				removeLoadingImageSpanInner(span, success, error);
			}
		});
		
		
	}

	private void removeLoadingImageSpanInner(final TeltevikLoadingImageSpan span,
			final boolean success, final boolean error) {
		span.unregisterResponseListener(TeltevikLoadingImageSpansContainer.this);
		span.onDetachedFromWindowCalled();
		if (mListener != null) {
			if (success) {
				mListener.onSuccess();
			}
			if (error) {
				mListener.onError();
			}
		}
	}
	
	/**
	 * Spans are unregistered and detached but stay in mSpans, so a later onLayoutCalled still
	 * reaches them.
	 */
	public void onDetachFromWindowCalled() {
		for(TeltevikLoadingImageSpan span : mSpans) {
			span.unregisterResponseListener(this);
			span.onDetachedFromWindowCalled();
		}
	}
	
	public void onLayoutCalled() {
		for(TeltevikLoadingImageSpan span : mSpans) {
			span.onLayoutCalled();
		}
	}

	public void onSetText(Spannable text, Spannable oldText) {
		if (!TextUtils.isEmpty(oldText) && !oldText.equals(text)) { //If its the same text (usually the same exact span), we dont do anything
			//otherwise, we need to remove all loading stuff
			TeltevikLoadingImageSpan[] oldSpans = oldText.getSpans(0, oldText.length(), TeltevikLoadingImageSpan.class);
			if (oldSpans != null) {
				for(TeltevikLoadingImageSpan oldSpan : oldSpans) {
					removeLoadingImagespan(oldSpan, false, false, true);
				}
			}
			onDetachFromWindowCalled();//cleanup of any spans still left in the container
		}
		// When text equals oldText its spans are added again. The set and the per-owner listener
		// key stop this from creating duplicates, and loadImageIfNecessary returns early for a URL
		// whose request is already held.
		if (!TextUtils.isEmpty(text)) {
			TeltevikLoadingImageSpan[] newSpans = text.getSpans(0, text.length(), TeltevikLoadingImageSpan.class);
			if (newSpans != null) {
				for(TeltevikLoadingImageSpan newSpan : newSpans) {
					addLoadingImageSpan(newSpan);
				}
			}
		}
	}
	
	/**
	 * Synchronous, so the span is unregistered and its request released before the caller
	 * continues.
	 */
	public void onRemoveSpan(TeltevikLoadingImageSpan span) {
		removeLoadingImagespan(span, false, false, true);
	}
	
}
