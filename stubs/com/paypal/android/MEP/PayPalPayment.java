/*
 * Stand-in for PayPalPayment of the PayPal MPL: what a checkout would pay.
 */
package com.paypal.android.MEP;

import java.math.BigDecimal;

/**
 * Only the currency type can be read back here; the MPL class has getters for the others too.
 */
public class PayPalPayment {

	private String recipient;
	private String currencyType;
	private int paymentType;
	private BigDecimal subtotal;
	private PayPalInvoiceData invoiceData;
	private String merchantName;
	private String customID;
	private String ipnUrl;
	private String memo;

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public void setCurrencyType(String currencyType) {
		this.currencyType = currencyType;
	}

	public String getCurrencyType() {
		return currencyType;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	public void setSubtotal(BigDecimal subtotal) {
		this.subtotal = subtotal;
	}

	public void setInvoiceData(PayPalInvoiceData invoiceData) {
		this.invoiceData = invoiceData;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public void setCustomID(String customID) {
		this.customID = customID;
	}

	public void setIpnUrl(String ipnUrl) {
		this.ipnUrl = ipnUrl;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
