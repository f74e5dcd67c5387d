package com.teltevik;

/**
 * A span over an icon that reacts to a tap on it.
 */
public interface ITeltevikIconInfoSpan {

	void onClick(ITeltevikTextContainer textContainer, long eventTime);

	void setDismissEventTime(long eventTime);
}
