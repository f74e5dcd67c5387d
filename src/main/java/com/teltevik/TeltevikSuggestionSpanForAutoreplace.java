package com.teltevik;

import com.teltevik.data.Phrase;

/**
 * A suggestion span put by the auto-replace pass: its phrase is replaced by an icon at once.
 */
class TeltevikSuggestionSpanForAutoreplace extends TeltevikSuggestionSpan {

	public TeltevikSuggestionSpanForAutoreplace(Phrase phrase, ISuggestionDisplayer suggestionDisplayer, String originalText) {
		super(phrase, suggestionDisplayer, originalText);
	}
}
