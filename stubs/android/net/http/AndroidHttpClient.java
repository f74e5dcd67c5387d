/*
 * Stand-in for android.net.http.AndroidHttpClient, removed from the platform in API 23 (absent from
 * android-all 35). Only DownloadJSONFileTask's pre-API-9 path names it. A DefaultHttpClient with the
 * given User-Agent that asks for gzip.
 */
package android.net.http;

import org.apache.http.HttpRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends DefaultHttpClient {

	public static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient client = new AndroidHttpClient();
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		return client;
	}

	public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
		request.addHeader("Accept-Encoding", "gzip");
	}
}
