package com.teltevik.volley;

/**
 * A failed image request.
 */
public class VolleyError extends Exception {

	public VolleyError(String message) {
		super(message);
	}

	public VolleyError(Throwable cause) {
		super(cause);
	}
}
