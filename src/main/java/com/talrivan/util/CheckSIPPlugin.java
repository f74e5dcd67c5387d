package com.talrivan.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.service.IMService;

/**
 * Calls go through the SIP plugin app (package com.droidmsgsip). This checks that it is
 * installed and either asks for the call or sends the user to the plugin's store page.
 */
public class CheckSIPPlugin {
	private static final String TAG = "CheckSIPPlugin";

	public static final String SIP_PACKAGE = "com.droidmsgsip";

	public static boolean isSIPInstalled(Context ctx) {
		try {
			ctx.getPackageManager().getPackageInfo(SIP_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * With the plugin installed, broadcasts "Call" with callusername and bypass (MemberList places
	 * the call); without it, opens the plugin's store page (Amazon's web page on Amazon builds,
	 * the web page when no store app takes the market link).
	 */
	public static void isInstalled(Context ctx, String username, boolean bypass) {
		if (isSIPInstalled(ctx)) {
			Intent i = new Intent("Call");
			i.putExtra("callusername", username);
			i.putExtra("bypass", bypass);
			ctx.sendBroadcast(i);
			return;
		}

		Log.d(TAG, "SIP plugin not installed, opening its store page");
		String url = IMService.isAmazon ? "http://" + ctx.getString(R.string.amazon_droidmsgsip_url)
				: "market://details?id=" + SIP_PACKAGE;
		try {
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception e) {
			try {
				ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + ctx.getString(R.string.droidmsgsip_url)))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} catch (Exception e1) {
				Log.d(TAG, "no app opens the store page: " + e1);
			}
		}
	}
}
