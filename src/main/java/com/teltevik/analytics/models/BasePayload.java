package com.teltevik.analytics.models;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One analytics event: its type, UTC time stamp (ISO 8601) and context, plus the fields of its kind.
 */
public class BasePayload extends EasyJSONObject {

	public BasePayload(String type, Calendar timestamp, Context context) {
		put("type", type);
		put("timestamp", toIso8601(timestamp));
		put("context", context);
	}

	/** A payload read back from the local queue. */
	public BasePayload(JSONObject json) {
		super(json);
	}

	static String toIso8601(Calendar calendar) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(calendar.getTime());
	}
}
