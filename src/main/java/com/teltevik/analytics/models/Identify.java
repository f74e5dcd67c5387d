/*
 * An "identify" payload holding a user id string and its traits beside the common fields.
 */
package com.teltevik.analytics.models;

import java.util.Calendar;

public class Identify extends BasePayload {

	public Identify(String userId, Traits traits, Calendar timestamp, Context context) {
		super("identify", timestamp, context);
		put("userId", userId);
		put("traits", traits);
	}
}
