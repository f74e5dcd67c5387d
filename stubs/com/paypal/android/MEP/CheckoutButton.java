/*
 * Stand-in for CheckoutButton of the PayPal MPL: the button that starts a checkout (the app sets
 * its click listener).
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

public class CheckoutButton extends Button {

	CheckoutButton(Context context, String label) {
		super(context);
		setText(label);
	}

	/** Resets the button after a checkout; the stand-in button keeps no checkout state. */
	public void updateButton() {
	}
}
