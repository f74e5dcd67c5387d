/*
 * A "log" payload carrying event properties beside the common type, time stamp and context.
 */
package com.teltevik.analytics.models;

import java.util.Calendar;

public class Log extends BasePayload {

	public Log(EventProperties properties, Calendar timestamp, Context context) {
		super("log", timestamp, context);
		put("properties", properties);
	}
}
