/*
 * A "screen" payload with a screen name and event properties, beside the common type, time stamp
 * and context.
 */
package com.teltevik.analytics.models;

import java.util.Calendar;

public class Screen extends BasePayload {

	public Screen(String name, EventProperties properties, Calendar timestamp, Context context) {
		super("screen", timestamp, context);
		put("name", name);
		put("properties", properties);
	}
}
