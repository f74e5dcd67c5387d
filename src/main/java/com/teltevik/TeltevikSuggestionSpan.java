package com.teltevik;

import android.view.View;

import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.Phrase;

/** This span displays suggestions using the suggestionDisplayer */
class TeltevikSuggestionSpan{
	
	private static final String TAG = "TeltevikSuggestionSpan";
	public Phrase phrase;
	/**
	 * Starts at -2, which no real event time equals, so the first tap always shows suggestions.
	 */
	private long mDismissEventTIme = -2;
	public ISuggestionDisplayer suggestionDisplayer;
	public String originalText;
	
	public TeltevikSuggestionSpan(Phrase phrase, ISuggestionDisplayer suggestionDisplayer, String originalText)
	{
		this.phrase= phrase;
		this.suggestionDisplayer = suggestionDisplayer;
		this.originalText = originalText;
	}	
	
	public void onClick(View widget, long eventTime) {
		try
		{		
			// Check if we still want to display the suggestions or if we have already dismissed them. 
			if (mDismissEventTIme != eventTime) {
				suggestionDisplayer.displaySuggestions(this, TeltevikPhraseReplacementData.getDataParser());
			}
		}
		catch (Throwable ex)
		{
			Log.e(true, TAG, "Caught Exception in onClick", ex);
		}
		
	}
	
	public void setDismissEventTime(long eventTime) {
		mDismissEventTIme = eventTime;
	}
}
