/*
 * Stand-in for the AppBrain SDK (served from AppBrain's own repository only): the interstitial is
 * never shown.
 */
package com.appbrain;

import android.content.Context;

public class AppBrain {

	private static final AdService ADS = new AdService();

	public static AdService getAds() {
		return ADS;
	}

	public static class AdService {

		/** Returns whether an interstitial was shown: never. */
		public boolean maybeShowInterstitial(Context context) {
			return false;
		}
	}
}
