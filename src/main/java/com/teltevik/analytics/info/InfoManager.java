/*
 * Builds one JSON object with app (package name, version name and code), device, os, display size
 * and density, the default locale, and the Config object under Config.getKey().
 */
package com.teltevik.analytics.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Device and app info for the context of a batch and for error reports.
 */
public class InfoManager {

	public JSONObject build(Context context) {
		JSONObject info = new JSONObject();
		try {
			JSONObject app = new JSONObject();
			app.put("packageName", context.getPackageName());
			try {
				// If the app's own package info cannot be read, the app entry keeps only its
				// package name.
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				app.put("versionName", packageInfo.versionName);
				app.put("versionCode", packageInfo.versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				// the app's own package is always there
			}
			info.put("app", app);

			JSONObject device = new JSONObject();
			device.put("manufacturer", Build.MANUFACTURER);
			device.put("model", Build.MODEL);
			info.put("device", device);

			JSONObject os = new JSONObject();
			os.put("name", "Android");
			os.put("version", Build.VERSION.RELEASE);
			os.put("sdk", Build.VERSION.SDK_INT);
			info.put("os", os);

			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			JSONObject display = new JSONObject();
			display.put("width", metrics.widthPixels);
			display.put("height", metrics.heightPixels);
			// densityDpi is dots per inch, 160 for the baseline density, not a scale factor such
			// as 1.0.
			display.put("density", metrics.densityDpi);
			info.put("display", display);

			// Locale.toString joins language and country with an underscore, such as en_US.
			info.put("locale", Locale.getDefault().toString());
			info.put(Config.getKey(), Config.get(context));
		} catch (JSONException e) {
			// put only throws on non-finite numbers
		}
		return info;
	}
}
