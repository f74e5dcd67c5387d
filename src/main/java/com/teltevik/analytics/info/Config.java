package com.teltevik.analytics.info;

import android.content.Context;

import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.service.utils.TeltevikServiceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The versions in use (SDK, config, keywords) and the app id, sent in every payload's context.
 */
public class Config {

	public static String getKey() {
		return "config";
	}

	public static Object get(Context context) {
		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
		JSONObject info = new JSONObject();
		try {
			info.put("sdkVersion", TeltevikServiceUtils.SDK_VERSION);
			info.put("appId", config.appId);
			info.put("version", config.version);
			info.put("versionName", config.versionName);
			info.put("keywordsVersion", TeltevikPhraseReplacementData.getParsedKeywordsVersion(context));
		} catch (JSONException e) {
			// put only throws on non-finite numbers
		}
		return info;
	}
}
