/*
 * Stand-in for PayPalActivity of the PayPal MPL, the screen that runs a checkout. Paying through
 * PayPal is not available here: the payment ends as cancelled at once, and the activity closes
 * with RESULT_CANCELED.
 */
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

public class PayPalActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PayPalResultDelegate delegate = PayPal.sDelegate;
		PayPal.sDelegate = null;
		if (delegate != null) {
			delegate.onPaymentCanceled("CANCELED");
		}
		setResult(RESULT_CANCELED);
		finish();
	}
}
