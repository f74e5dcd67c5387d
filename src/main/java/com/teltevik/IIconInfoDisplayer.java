package com.teltevik;

/**
 * Shows the information of an icon that was tapped (TeltevikTextView).
 */
public interface IIconInfoDisplayer {

	void displayIconInfo(TeltevikInternalIconInfoSpan span, ITeltevikTextContainer textContainer);
}
