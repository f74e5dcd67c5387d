/*
 * Stand-in for PublisherAdRequest of Google Play services ads: an empty request built by its
 * Builder.
 */
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {

	private PublisherAdRequest() {
	}

	public static class Builder {

		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
