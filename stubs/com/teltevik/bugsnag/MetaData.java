/*
 * Stand-in for Bugsnag's MetaData (com.bugsnag.MetaData, re-packaged by the Teltevik library under
 * com.teltevik.bugsnag): the tabs of extra data sent with an error report.
 */
package com.teltevik.bugsnag;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetaData {

	private final Map<String, Object> tab = new LinkedHashMap<String, Object>();

	public void addToTab(String key, Object value) {
		tab.put(key, value);
	}

	@Override
	public String toString() {
		return tab.toString();
	}
}
