/*
 * Stand-in for SipUri of the separate SIP calling app's API: builds the URI of a call.
 */
package com.talrivan.sip.api;

import android.net.Uri;

public final class SipUri {

	private SipUri() {
	}

	/** The URI scheme:contact, e.g. droidmsgsip:alice. */
	public static Uri forgeSipUri(String scheme, String contact) {
		return Uri.fromParts(scheme, contact, null);
	}
}
