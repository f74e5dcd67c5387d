/*
 * Holds one in-app product's type, price and name id as Strings, each with a key constant.
 */
package com.talrivan.model;

public class InappProduct {
	public static final String INAPP_TYPE = "type";
	public static final String INAPP_PRICE = "price";
	public static final String INAPP_NAMEID = "nameid";

	// RuntimeData variables for product
	public String inapptype;
	public String inappprice;
	public String inappnameid;
}
