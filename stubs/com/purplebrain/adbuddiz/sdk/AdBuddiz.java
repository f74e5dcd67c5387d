/*
 * Stand-in for the AdBuddiz SDK (not on Maven Central): caches and shows nothing, and never calls
 * the delegate.
 */
package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;

public class AdBuddiz {

	public static void setPublisherKey(String publisherKey) {
	}

	public static void setDelegate(AdBuddizDelegate delegate) {
	}

	public static void cacheAds(Activity activity) {
	}

	public static void showAd(Activity activity) {
	}

	public static void onDestroy() {
	}
}
