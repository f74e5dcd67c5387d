/*
 * Accessors for a span's IconData and Phrase, plus flags for its origin and loading state.
 */
package com.teltevik;

import com.teltevik.data.Phrase;

public interface ITeltevikImageSpan {

    public IconData getIcon();

    public boolean isFromAppButton();

    public boolean isFromEmoticonsButton();

    public boolean isLoadingImageSpan();

    public Phrase getPhrase();

}
