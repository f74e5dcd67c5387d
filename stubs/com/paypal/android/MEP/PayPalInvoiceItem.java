/*
 * Stand-in for PayPalInvoiceItem of the PayPal MPL: one item of a payment.
 */
package com.paypal.android.MEP;

import java.math.BigDecimal;

/**
 * No getter for name, unit price or quantity here, unlike the MPL class.
 */
public class PayPalInvoiceItem {

	private String name;
	private String id;
	private BigDecimal totalPrice;
	private BigDecimal unitPrice;
	private int quantity;

	public void setName(String name) {
		this.name = name;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	public void setTotalPrice(BigDecimal totalPrice) {
		this.totalPrice = totalPrice;
	}

	public BigDecimal getTotalPrice() {
		return totalPrice;
	}

	public void setUnitPrice(BigDecimal unitPrice) {
		this.unitPrice = unitPrice;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
