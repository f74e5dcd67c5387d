package com.teltevik.analytics.db;

import com.teltevik.analytics.models.BasePayload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns payloads into the JSON text kept in the local queue, and back.
 */
public class JsonPayloadSerializer {

	public String serialize(BasePayload payload) {
		return payload.toString();
	}

	public BasePayload deserialize(String text) throws JSONException {
		return new BasePayload(new JSONObject(text));
	}
}
