/*
 * The class keeps the icon and the application context. It ignores a tap whose event time equals
 * the one given to setDismissEventTime. Otherwise it builds one intent and passes it to open,
 * which starts it and then reports the target to analytics.
 */
package com.teltevik;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.teltevik.analytics.AnalyticsReporter;

/**
 * The tap span of an icon that leads outside: it opens the icon's app (the first installed of its
 * ';'-separated packages), else that app's Google Play page (store app, then browser), else the
 * icon's website.
 */
class TeltevikExternalIconInfoSpan implements ITeltevikIconInfoSpan {

	private static final String TAG = "TeltevikExternalIconInfoSpan";

	private final IconData mIcon;
	private final Context mContext;
	/**
	 * A tap carrying exactly this event time is dropped, so the tap that dismissed something does
	 * not also open the icon.
	 */
	private long mDismissEventTime = -2;

	public TeltevikExternalIconInfoSpan(IconData icon, Context context) {
		mIcon = icon;
		// Because an application context is not an activity, open must add FLAG_ACTIVITY_NEW_TASK
		// to every intent it starts.
		mContext = context.getApplicationContext();
	}

	@Override
	public void onClick(ITeltevikTextContainer textContainer, long eventTime) {
		if (eventTime == mDismissEventTime) {
			return;
		}
		try {
			String packages = mIcon.getExternalActivityPackage();
			if (packages != null && packages.length() > 0) {
				String[] ids = packages.split(";");
				for (String id : ids) {
					// Trimming lets "a.b; c.d" try "a.b", then "c.d".
					Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(id.trim());
					if (launch != null) {
						open(launch, id, AnalyticsReporter.ExternalDataType.openApp);
						return;
					}
				}
				// If no listed package is installed, only the first one's store page is tried.
				String id = ids[0].trim();
				try {
					open(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)), id, AnalyticsReporter.ExternalDataType.openGooglePlay);
				} catch (ActivityNotFoundException e) {
					// If no app opens this link either, the exception reaches the outer catch and
					// the tap does nothing.
					open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)), id,
							AnalyticsReporter.ExternalDataType.openGooglePlayBrowser);
				}
			} else if (mIcon.getExternalWebsite() != null) {
				open(new Intent(Intent.ACTION_VIEW, Uri.parse(mIcon.getExternalWebsite())), mIcon.getExternalWebsite(),
						AnalyticsReporter.ExternalDataType.openWebsiteInBrowser);
			}
		} catch (Throwable t) {
			// Catching Throwable means a bad link or a failed start is only logged, never thrown
			// into the view.
			Log.e(true, TAG, "Caught Exception in onClick. Icon: " + mIcon, t);
		}
	}

	private void open(Intent intent, String externalData, AnalyticsReporter.ExternalDataType type) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
		// The report follows startActivity, so a start that throws is never counted.
		AnalyticsReporter.reportPhrasesEvent(AnalyticsReporter.PhrasesEventAction.displayExternalInfo, null, mIcon.primaryPhrase,
				new IconData[] {mIcon}, false, null, false, false, false, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, externalData, type);
	}

	@Override
	public void setDismissEventTime(long eventTime) {
		mDismissEventTime = eventTime;
	}
}
