package com.teltevik;

import android.widget.Toast;

import com.teltevik.analytics.AnalyticsReporter;

/**
 * Shows what a tapped icon in a text view stands for: its phrase text, in a toast.
 */
class TeltevikIconInfoDisplayer implements IIconInfoDisplayer {

	@Override
	public void displayIconInfo(TeltevikInternalIconInfoSpan span, ITeltevikTextContainer textContainer) {
		String text = span.originalText != null ? span.originalText : (span.phrase != null ? span.phrase.getName() : null);
		if (text == null) {
			return;
		}
		Toast.makeText(textContainer.getView().getContext(), text, Toast.LENGTH_SHORT).show();
		AnalyticsReporter.reportPhrasesEvent(AnalyticsReporter.PhrasesEventAction.displayInfo, null, span.phrase,
				new IconData[] {span.icon}, false, null, false, false, false, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null);
	}
}
