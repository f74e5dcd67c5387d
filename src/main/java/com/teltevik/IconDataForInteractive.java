/*
 * Carries an app package and a website and hands both back unchanged through the IconData getters,
 * so a tap on the icon can lead outside the app.
 */
package com.teltevik;

import com.teltevik.data.Phrase;

/**
 * An icon that leads to an outside app (by package) or a website.
 */
public class IconDataForInteractive extends IconData {

	private final String mAppPackage;
	private final String mWebsite;

	public IconDataForInteractive(int id, String family, boolean isLocked, Phrase primaryPhrase, boolean isEmoji, String unicodeHex, String appPackage, String website) {
		super(id, family, isLocked, primaryPhrase, isEmoji, unicodeHex);
		mAppPackage = appPackage;
		mWebsite = website;
	}

	@Override
	public boolean hasExternalData() {
		// True even when both the package and the website are null.
		return true;
	}

	@Override
	public String getExternalActivityPackage() {
		return mAppPackage;
	}

	@Override
	public String getExternalWebsite() {
		return mWebsite;
	}
}
