/*
 * Stand-in for AdBuddizDelegate of the AdBuddiz SDK: the callbacks the app implements.
 */
package com.purplebrain.adbuddiz.sdk;

public interface AdBuddizDelegate {

	void didCacheAd();

	void didShowAd();

	void didFailToShowAd(AdBuddizError error);

	void didClick();

	void didHideAd();
}
