/*
 * Stand-in for the PayPal Mobile Payments Library (MPL, com.paypal.android.MEP; a zip download, not
 * on Maven Central). It answers unpaid: checkout opens PayPalActivity, which ends every payment
 * as cancelled. No payment ever succeeds.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public class PayPal {

	private static PayPal sInstance;

	/** The delegate of the checkout in progress, for PayPalActivity. */
	static PayPalResultDelegate sDelegate;

	private PayPal() {
	}

	public static PayPal initWithAppID(Context context, String appId, int server) {
		sInstance = new PayPal();
		return sInstance;
	}

	/** The library set up by initWithAppID, or null before it. */
	public static PayPal getInstance() {
		return sInstance;
	}

	public boolean isLibraryInitialized() {
		return true;
	}

	public void setLanguage(String language) {
	}

	public void setFeesPayer(int feesPayer) {
	}

	public void setShippingEnabled(boolean enabled) {
	}

	public void setDynamicAmountCalculationEnabled(boolean enabled) {
	}

	/** textType 1 labels the button for a donation, 0 for a payment. */
	public CheckoutButton getCheckoutButton(Context context, int style, int textType) {
		return new CheckoutButton(context, textType == 1 ? "Donate with PayPal" : "Pay with PayPal");
	}

	/** The intent that runs the checkout; its result goes to the delegate. */
	public Intent checkout(PayPalPayment payment, Context context, PayPalResultDelegate delegate) {
		sDelegate = delegate;
		return new Intent(context, PayPalActivity.class);
	}
}
