/*
 * An "alias" payload carrying the from and to strings beside the common fields.
 */
package com.teltevik.analytics.models;

import java.util.Calendar;

public class Alias extends BasePayload {

	public Alias(String from, String to, Calendar timestamp, Context context) {
		super("alias", timestamp, context);
		put("from", from);
		put("to", to);
	}
}
