/*
 * Stand-in for VolleyError of Volley (the Teltevik library's modified copy under com.teltevik.volley,
 * not published).
 */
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
