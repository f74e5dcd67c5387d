package com.talrivan.util;

import android.util.Patterns;

public class EmailValidator {

	/**
	 * True for a well-formed email address (Android's own address pattern); false for null.
	 */
	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
