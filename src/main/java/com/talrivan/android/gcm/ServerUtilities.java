package com.talrivan.android.gcm;

import android.content.Context;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.service.IMService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Tells the app's push server (CommonUtilities.SERVER_URL) this device's push registration id,
 * with the member's username, so that it can push to this member.
 */
public final class ServerUtilities {
	private static final String TAG = CommonUtilities.TAG;

	/**
	 * Posts regId and username; on a 200 answer the device counts as registered on the server
	 * (the "gcmInitRunned" setting that GCM.init sets). Returns whether it worked.
	 */
	static boolean register(final Context context, final String regId) {
		Log.d(TAG, "registering device (regId = " + regId + ")");
		HttpURLConnection conn = null;
		try {
			String body = "regId=" + URLEncoder.encode(regId, "UTF-8")
					+ "&username=" + URLEncoder.encode(IMService.username == null ? "" : IMService.username, "UTF-8");
			byte[] bytes = body.getBytes("UTF-8");

			conn = (HttpURLConnection) new URL(CommonUtilities.SERVER_URL).openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();

			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				Log.d(TAG, "push server answered " + status);
				return false;
			}

			if (Init.editor != null) {
				Init.editor.putBoolean("gcmInitRunned", true);
				Init.editor.commit();
			}
			Log.d(TAG, "device registered on the push server");
			return true;
		} catch (Exception e) {
			Log.d(TAG, "push server registration failed: " + e);
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
