package com.teltevik.analytics.models;

import org.json.JSONObject;

/**
 * The context of a payload or batch: device info, config and session.
 */
public class Context extends EasyJSONObject {

	public Context() {
	}

	public Context(JSONObject json) {
		super(json);
	}
}
