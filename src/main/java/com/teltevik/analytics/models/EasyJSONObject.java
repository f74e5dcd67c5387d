package com.teltevik.analytics.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object whose put never throws: enums become their names, arrays and collections become
 * JSON arrays, nested objects of this kind are stored as their JSON.
 */
public class EasyJSONObject {

	final JSONObject json;

	public EasyJSONObject() {
		this(new JSONObject());
	}

	public EasyJSONObject(JSONObject json) {
		this.json = json;
	}

	public void put(String key, Object value) {
		Object wrapped;
		if (value instanceof EasyJSONObject) {
			wrapped = ((EasyJSONObject) value).json;
		} else if (value instanceof Enum) {
			wrapped = value.toString();
		} else {
			wrapped = JSONObject.wrap(value);
		}
		try {
			json.put(key, wrapped);
		} catch (JSONException e) {
			// only a NaN or infinite number gets here: it is left out
		}
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
