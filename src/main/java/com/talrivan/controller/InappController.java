/*
 * Holds the in-app product list in a static array set by setInappProduct and read by index or by
 * name id; each getter returns 0 or null while the array is unset.
 */
package com.talrivan.controller;

import com.talrivan.model.InappProduct;

public class InappController {
	
	private static InappProduct[] inappProduct = null;
	
	public static int getSize() {
		return inappProduct != null ? inappProduct.length : 0;
	}
	
	public static void setInappProduct(InappProduct[] inappProduct) {
		InappController.inappProduct = inappProduct;
	}
	
	/**
	 * Returns null for an unset array or an empty slot; an index outside the array still throws.
	 */
	public static InappProduct getInappProduct(int idx) {
		return inappProduct != null && inappProduct[idx] != null ? inappProduct[idx] : null;
	}
	
	/**
	 * Searches linearly and returns the price of the first product whose inappnameid equals
	 * nameid, or null on a null name, no match or any exception.
	 */
	public static String getPriceByNameId(String nameid) {
		try {
			if (nameid != null && inappProduct != null && inappProduct.length > 0) {
				for (int i = 0; i < inappProduct.length; i++) {
					if (inappProduct[i] != null && inappProduct[i].inappnameid != null 
							&& inappProduct[i].inappnameid.equals(nameid)) {
						return inappProduct[i].inappprice;
					}
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
	
}
