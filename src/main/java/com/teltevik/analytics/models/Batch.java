package com.teltevik.analytics.models;

import org.json.JSONArray;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The body of one analytics POST: the payloads, the context at flush time and the time it was sent.
 */
public class Batch extends EasyJSONObject {

	public Batch(List<BasePayload> batch) {
		JSONArray array = new JSONArray();
		for (BasePayload payload : batch) {
			array.put(payload.json);
		}
		put("batch", array);
		put("sentAt", BasePayload.toIso8601(Calendar.getInstance(TimeZone.getTimeZone("UTC"))));
	}

	public void setContext(Context context) {
		put("context", context);
	}
}
