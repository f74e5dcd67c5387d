package com.talrivan.util;

/**
 * Base64 for the values the app sends to its server (photos, device fields).
 */
public class Base64 {

	/**
	 * Standard Base64 with padding, on one line.
	 */
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
