/*
 * Stand-in for PayPalResultDelegate of the PayPal MPL: how a checkout ended. The stand-in only
 * ever calls onPaymentCanceled.
 */
package com.paypal.android.MEP;

public interface PayPalResultDelegate {

	void onPaymentSucceeded(String payKey, String paymentStatus);

	void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID, String errorMessage);

	void onPaymentCanceled(String paymentStatus);
}
