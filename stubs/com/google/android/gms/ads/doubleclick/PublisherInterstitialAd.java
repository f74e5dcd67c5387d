/*
 * Stand-in for PublisherInterstitialAd of Google Play services ads: loads nothing and never calls
 * its listener, so no interstitial is ever shown.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

public class PublisherInterstitialAd {

	public PublisherInterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
	}

	public void loadAd(PublisherAdRequest request) {
	}

	public void show() {
	}
}
