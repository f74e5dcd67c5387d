/*
 * Stand-in for Purchase of the TrivialDrive billing helper: a bought product. The stand-in helper
 * never completes a purchase, so it never makes one.
 */
package com.talrivan.inappbilling.util;

public class Purchase {

	private final String mSku;

	public Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
