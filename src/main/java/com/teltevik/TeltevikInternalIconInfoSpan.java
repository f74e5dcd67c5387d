/*
 * Clickable info span that asks an IIconInfoDisplayer to show the icon's info for a text
 * container, skipping a click whose event time matches the most recent dismiss.
 */
package com.teltevik;

import com.teltevik.data.Phrase;

public class TeltevikInternalIconInfoSpan implements ITeltevikIconInfoSpan {

	private IIconInfoDisplayer mIconInfoDisplayer;
	public IconData icon;

	private static final String TAG = "TeltevikInternalIconInfoSpan";

	/**
	 * Holds -2 until setDismissEventTime is first called; only a click whose time equals the
	 * stored value is skipped.
	 */
	private long dismissEventTime = -2;

	public String originalText;
    public Phrase phrase; 

    public TeltevikInternalIconInfoSpan(Phrase phrase, IconData icon,
                                       IIconInfoDisplayer messageDisplayer, String originalText) {
        this.phrase = phrase;
        this.mIconInfoDisplayer = messageDisplayer;
        this.icon = icon;
        this.originalText = originalText;
    }
	
    @Override
    public void onClick(ITeltevikTextContainer textContainer, long clickEventTime) {
		// Any failure in the displayer is caught and logged, so a click never throws out of
		// onClick.
		try {
            // A click carrying the same event time as the last dismiss is ignored
            if (dismissEventTime != clickEventTime) {
                mIconInfoDisplayer.displayIconInfo(this, textContainer);
            }
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught excedption in onClick", ex);
        }
    }

	@Override
	public void setDismissEventTime(long dismissEventTime) {
		this.dismissEventTime = dismissEventTime;
	}	
}
