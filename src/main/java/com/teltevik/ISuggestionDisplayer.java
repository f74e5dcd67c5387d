package com.teltevik;

import com.teltevik.data.JsonParser;

/**
 * Shows the icon suggestions for a marked phrase (TeltevikEditText).
 */
public interface ISuggestionDisplayer {

	void displaySuggestions(TeltevikSuggestionSpan suggestionSpan, JsonParser parser);
}
