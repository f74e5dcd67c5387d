/*
 * An "error" payload with a severity string and event properties, beside the common type, time
 * stamp and context.
 */
package com.teltevik.analytics.models;

import java.util.Calendar;

public class Error extends BasePayload {

	public Error(String severity, EventProperties properties, Calendar timestamp, Context context) {
		super("error", timestamp, context);
		put("severity", severity);
		put("properties", properties);
	}
}
