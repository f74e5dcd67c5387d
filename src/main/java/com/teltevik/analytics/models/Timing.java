/*
 * A "timing" payload with a measured time as a long and event properties, beside the common type,
 * time stamp and context.
 */
package com.teltevik.analytics.models;

import java.util.Calendar;

public class Timing extends BasePayload {

	public Timing(long measuredTime, EventProperties properties, Calendar timestamp, Context context) {
		super("timing", timestamp, context);
		put("measuredTime", measuredTime);
		put("properties", properties);
	}
}
