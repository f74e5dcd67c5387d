/*
 * Stand-in for SkuDetails of the TrivialDrive billing helper: a product as the Play store
 * describes it in JSON.
 */
package com.talrivan.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

	private final String mSku;
	private final String mPrice;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
