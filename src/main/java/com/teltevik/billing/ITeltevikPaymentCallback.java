/*
 * Declares how a payment method supplies SKU prices, performs a payment by id, and reports its own
 * name.
 */
package com.teltevik.billing;

public interface ITeltevikPaymentCallback {

	public TeltevikCreditsStoreActivity.Price getPriceForSKU(String productId);

	public PaymentStatus pay(String id);

	public String GetPaymentMethodName();
}
