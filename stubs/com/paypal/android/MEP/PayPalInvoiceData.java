/*
 * Stand-in for PayPalInvoiceData of the PayPal MPL: the items of a payment.
 */
package com.paypal.android.MEP;

import java.util.ArrayList;

public class PayPalInvoiceData {

	private final ArrayList<PayPalInvoiceItem> invoiceItems = new ArrayList<PayPalInvoiceItem>();

	public ArrayList<PayPalInvoiceItem> getInvoiceItems() {
		return invoiceItems;
	}
}
