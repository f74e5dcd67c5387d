/*
 * A "track" payload carrying event properties beside the common type, time stamp and context.
 */
package com.teltevik.analytics.models;

import java.util.Calendar;

public class Track extends BasePayload {

	public Track(EventProperties properties, Calendar timestamp, Context context) {
		super("track", timestamp, context);
		put("properties", properties);
	}
}
