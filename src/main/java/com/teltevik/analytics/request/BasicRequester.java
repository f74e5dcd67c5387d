/*
 * Opens one HTTP connection per call, writes the batch's JSON as UTF-8 in a POST body and maps the
 * response code to true or false; network failures are logged and become false.
 */
package com.teltevik.analytics.request;

import android.content.Context;

import com.teltevik.Log;
import com.teltevik.analytics.models.Batch;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs a batch as JSON to the Teltevik analytics endpoint, baseApiUrl + "analytics".
 */
public class BasicRequester {

	private static final String TAG = "TeltevikBasicRequester";

	private final Context mContext;

	public BasicRequester(Context context) {
		mContext = context;
	}

	/** @return true if the server accepted the batch (a 2xx answer) */
	public boolean send(Batch batch) {
		HttpURLConnection connection = null;
		try {
			// The path is appended directly, so any separator belongs at the end of baseApiUrl; a
			// malformed URL is an IOException and yields false.
			connection = (HttpURLConnection) new URL(TeltevikPrivateConfig.getInstance().baseApiUrl + "analytics").openConnection();
			connection.setConnectTimeout(TeltevikServiceUtils.CONNECTION_TIMEOUT);
			connection.setReadTimeout(TeltevikServiceUtils.READ_TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setRequestProperty("User-Agent", "Teltevik/" + TeltevikServiceUtils.SDK_VERSION + " " + mContext.getPackageName());
			OutputStream out = connection.getOutputStream();
			try {
				out.write(batch.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			int code = connection.getResponseCode();
			Log.i(TAG, "Analytics batch sent, response code: " + code);
			// Integer division keeps the hundreds digit: 204 gives 2 and true, while 301 gives 3
			// and 500 gives 5, both false.
			return code / 100 == 2;
		} catch (IOException ex) {
			Log.w(false, TAG, "Could not send the analytics batch", ex);
			return false;
		} finally {
			if (connection != null) {
				// The connection is released on every path, success or failure.
				connection.disconnect();
			}
		}
	}
}
