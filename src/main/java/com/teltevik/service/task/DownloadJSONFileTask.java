/*
 * Downloads a JSON document from a URL in the background, retrying up to ten times, and writes it
 * to a device file only when its "version" field differs from the caller's. doInBackground calls
 * getJsonString, which builds a fresh HttpRequestPreperationParams holder for each attempt. That
 * holder is filled by performHttpUrlRequest on API 9 and up, or by performHttpClientRequest below
 * that, and is read for the body or the 304 case before a finally block closes its streams and
 * connections. The stored etag is sent as If-None-Match, and a 304 reply comes back as the literal
 * string "304". The result map tells the caller whether the call succeeded, whether a new file was
 * written, and which version and etag to keep.
 */
package com.teltevik.service.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.Installation;
import com.teltevik.service.helper.KeywordsHelper;
import com.teltevik.service.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadJSONFileTask extends AsyncTask<Void, Void, Map<String, Object>> {

	/**
	 * Sent as the osName value inside the User-Agent string built by createUserAgentString.
	 */
	public static final String ANDROID = "Android";
	public static final String ETAG_KEY = "etag";
	/**
	 * Callers must read the map through this constant: its string value is spelled as it stands,
	 * so a hand-typed key may not match.
	 */
	public static final String NEED_TO_UPDATE_KEY = "need_to_upadte";
	public static final String STATUS_KEY = "status";
	public static final String VERSION_KEY = "version";

	private static final String TAG = "TeltevikDownloadJSONFileTask";
	
	/**
	 * Name of the top-level JSON field compared against mCurrentVersion; a document without it
	 * fails parsing in doInBackground and is not saved.
	 */
	private static final String JSON_VERSION_KEY = "version";
	/**
	 * Upper bound on attempts; the loop in getJsonString numbers them 1 to 10.
	 */
	private static final int JSON_DOWNLOAD_RETRY_COUNT = 10;
	/**
	 * Milliseconds slept after each failed attempt.
	 */
	private static final int WAIT_BETWEEN_RETRIES = 2500;
	
	private Context mContext;
	private String mUrl;
	/**
	 * Full path built in the constructor as directory + "/" + file name.
	 */
	private String mDestFile;
	private String mCurrentVersion;
	/**
	 * Sent as If-None-Match when non-empty. It must not be null, because both request methods call
	 * length() on it and the resulting NullPointerException ends all retries.
	 */
	private String mCurrentEtag;
	/**
	 * Filled only after a 200 response with a non-empty body; stays "" when the server sends no
	 * ETag header.
	 */
	private String mNewEtag = "";
	
	/**
	 * C'tor. It will throw an exception if the destination directory cannot be created.
	 * @param url The Url for the Json file you want to download
	 * @param destFileDir The directory you want to save the Json file to
	 * @param destFileName The name of the file you want to save to
	 * @param currentVersion The current version of the file in the user's device. If the downloaded file version is the same then we won't save it again.
	 * @param etag The etag received from the server when last downloading this file
	 * @throws IOException Thrown if there was a problem creating the destination directory.
	 */
	public DownloadJSONFileTask(Context context, String url, String destFileDir, String destFileName, String currentVersion, String etag) throws IOException {
		this.mUrl = url;
		// The directory is joined with a single slash, so "a/b" and "c.json" give "a/b/c.json".
		this.mDestFile = destFileDir + "/" + destFileName;
		this.mCurrentVersion = currentVersion;
		this.mCurrentEtag = etag;
		this.mContext = context;

		// Create the destination dir if it doesn't exist yet
		File destDirFile = new File(destFileDir);
		// An existing directory is left as is; only a missing one is created, and a failed mkdirs
		// aborts construction with an IOException.
		if (!destDirFile.exists()) {
			if (!destDirFile.mkdirs()) {
				throw new IOException("Could not create dest dir for Json file: " + destDirFile.getAbsolutePath());
			} else {
				Log.i(TAG, "Created dest dir for json file: " + destDirFile.getAbsolutePath());
			}
		}
	}

	/**
	 * Downloads the json file to the given location and returns a results map containing the status (true / false) + whether the
	 * existing file was replaced with a new version. You can check whether the download succeeded by checking
	 * the result's status flag
	 */
	@Override
	protected Map<String, Object> doInBackground(Void... params) {
		// Defaults describe a failed run that changes nothing: status false, no update, and the
		// caller's own version and etag echoed back. Each early return below hands back this map
		// as it stands.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put(STATUS_KEY, false);
		resultMap.put(NEED_TO_UPDATE_KEY, false);
		resultMap.put(VERSION_KEY, mCurrentVersion);
		resultMap.put(ETAG_KEY, mCurrentEtag);

		try {						

			// Download the file and ensure it is valid

			String jsonString = null;

			// Any exception escaping the retry loop, such as a NullPointerException from a null
			// etag, is reported here as a download failure.
			try {
				jsonString = getJsonString();
			} catch (Exception ex) {
				Log.e(true, TAG, "Error downloading Json " + mUrl, ex);
				return resultMap;
			}

			// Null means every attempt failed or the wait was interrupted. An empty string means
			// the last attempt got a 200 response with an empty body.
			if (jsonString == null) {
				Log.e(false, TAG, "Returning empty result map cause received a null" +
						" Json string for Url: " + mUrl);
				return resultMap;
			} else  if (jsonString.equals("")) {
				Log.e(true, TAG, "Returning empty result map cause received an empty" +
						" Json string for Url: " + mUrl);
				return resultMap;
			} else if (jsonString.equals("304")) {
				Log.v(TAG, "Received empty response from server, so has the same version. Returning result that doesn't need update");
				resultMap.put(STATUS_KEY, true);
				return resultMap;
			}
			
			// Starts as the current version so the variable is defined if parsing throws before
			// the assignment below.
			String newVersion = mCurrentVersion;
			try {
				// Check if we have an updated version
				JSONObject jsonObj = new JSONObject(jsonString);
				// getString throws JSONException when the field is missing, which sends control to
				// the catch below and leaves the status false.
				newVersion = jsonObj.getString(JSON_VERSION_KEY);
				Log.v(TAG, "Comparing Json versions. Existing: " + mCurrentVersion + ". New: " + newVersion);
				// Equal versions count as success without writing the file. For example, a stored
				// "5" and a downloaded "5" return status true and need_to_upadte false.
				if (newVersion.equals(mCurrentVersion)) {
					resultMap.put(STATUS_KEY, true);
					Log.i(TAG, "Downloaded Json with current version so returning result" +
							" map saying no need to update.  Json Url: " + mUrl);
					return resultMap;
				} else {
					Log.v(TAG, "Versions not the same, so need to update");
				}
			} catch (JSONException jex) {
				Log.e(true, TAG, "Bad Json string " + jsonString, jex);
				return resultMap;
			}
			
			// Write the file to the device

			if (FileUtils.saveDataToFile(new File(mDestFile), jsonString)) {
				// Tell the caller that a new version was saved and needs to be loaded
				resultMap.put(STATUS_KEY, true);
				// Only this branch reports the new version and etag, so the caller updates its
				// stored values only after the file was really written.
				resultMap.put(NEED_TO_UPDATE_KEY, true);
				resultMap.put(VERSION_KEY, newVersion);
				resultMap.put(ETAG_KEY, mNewEtag);				
				Log.i(TAG, "Saved Json from Url: " + mUrl + " to file: " + mDestFile);
			} else {
				// A failed write leaves every default in place, including status false.
				Log.e(false, TAG, "Save Json failed from Url: " + mUrl + " to file: " + mDestFile);
			}
		} catch (Throwable t) {
			// Last-resort catch so the task always returns a map instead of failing on the
			// background thread.
			Log.e(true, TAG, "Encountered and unexpected error while downloading a Json file: " + mUrl + " to location on device: " + mDestFile, t);
		}

		return resultMap;
	}


	/**
	 * One attempt per loop pass. It returns the body on 200, "304" on 304, and otherwise null or
	 * the last empty body once attempts run out.
	 */
	@SuppressLint("NewApi")
	private String getJsonString() {

		String jsonString = null;
		int numOfRetries = 0;

		// Iterate through retry logic

		String userAgent = createUserAgentString();
		// Initial holder only carries the gzip-error flag, set to false, into the first pass of
		// the loop.
		HttpRequestPreperationParams preperationParams = new HttpRequestPreperationParams(userAgent, numOfRetries, 
				false);	

		// The pre-increment numbers attempts 1 through 10. The check runs before each attempt, so
		// exactly ten are made unless one succeeds or the wait is interrupted.
		while (DownloadJSONFileTask.JSON_DOWNLOAD_RETRY_COUNT >= ++numOfRetries) {

			try {
				Log.i(TAG, "Downloading JSON file: " + mUrl + ". Retry number: " + numOfRetries + " out of possible " + DownloadJSONFileTask.JSON_DOWNLOAD_RETRY_COUNT);

				// We need this so in case we get an error creating the zip stream we
				// won't have to check for this again. Better make the request and do
				// another request if we receive 200 and can't create the zip stream
				// from the response
				preperationParams = new HttpRequestPreperationParams(userAgent, numOfRetries, 
						preperationParams.encounteredErrorCreatingZipStream);

				long start = System.currentTimeMillis();

				// API 9 and up use HttpURLConnection; older levels use the Apache client path.
				if (Utils.isAndroidVersionAtLeast(9)) {
					performHttpUrlRequest(preperationParams);
				} else {
					performHttpClientRequest(preperationParams);
				}

				// Collected before the response code is checked so that every log line for this
				// attempt shows the same headers, error body and etag.
				String responseParams = createResponseParamsString(preperationParams);
				Log.v(TAG, "Response: " + responseParams);

				// Handle the response
				if (preperationParams.responseCode == 304 /*HTTP_NOT_MODIFIED*/) {
					// Got no data and client can use cached data
					Log.i(TAG, "Received 304 from server");
					return "304";
				}

				// Any code other than 200 or 304, including -1 when none was read, becomes an
				// IOException and goes through the retry handling below.
				if (preperationParams.responseCode == 200) {
					// The body is decoded with the charset taken from Content-Type, or UTF-8. An
					// unsupported charset name raises UnsupportedEncodingException, an
					// IOException, so the attempt is retried.
					jsonString = getJsonString(preperationParams.deflatedInputream, preperationParams.responseCharset);
					if (jsonString.equals("")) {
						throw new IOException("Received empty Json string: " + jsonString + ". Response params: " + responseParams);
					}

					// The etag is stored only on success, so a failed attempt never replaces the
					// value handed back to the caller.
					mNewEtag = preperationParams.responseEtag == null ? "" : preperationParams.responseEtag;
					AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Statistical, start, "Performance", "Download Json and Read Response Time", String.valueOf(jsonString.length()), TAG, "number of chars");

					return jsonString;
				} else {
					throw new IOException("Received response code which is not 200. params are: " + responseParams);
				}
				
			} catch (MalformedURLException mURLex) {
				// The first Log argument is true only on the final attempt; the same pattern
				// repeats for each failure type below.
				Log.e((numOfRetries == DownloadJSONFileTask.JSON_DOWNLOAD_RETRY_COUNT), TAG, "Malformed URL: " + mUrl + " Retry number: " + numOfRetries + " out of: " + DownloadJSONFileTask.JSON_DOWNLOAD_RETRY_COUNT, mURLex);
			} catch (ProtocolException pr_Ex) {
				Log.e((numOfRetries == DownloadJSONFileTask.JSON_DOWNLOAD_RETRY_COUNT), TAG, "Protocol Exception for url: " + mUrl + " Retry number: " + numOfRetries + " out of: " + DownloadJSONFileTask.JSON_DOWNLOAD_RETRY_COUNT, pr_Ex);
			} catch (IOException ioEx) {
				// Checks connectivity to tell an expected offline failure apart from a real
				// network error; a null result means no connection.
				String networkInterface = Utils.isInternetAvailable(mContext);
				if (networkInterface != null) {
					String responseParams = createResponseParamsString(preperationParams);
					Log.w((numOfRetries == DownloadJSONFileTask.JSON_DOWNLOAD_RETRY_COUNT), TAG, "IO Exception on URL " + mUrl + " Retry number: " + numOfRetries + " out of: " + DownloadJSONFileTask.JSON_DOWNLOAD_RETRY_COUNT + " Network interface: " + networkInterface + "Response params: " + responseParams, ioEx);					
				} else {
					Log.w(false, TAG, "IO Exception, but there is no internet connection, so that's expected. URL: " + mUrl + " Retry number: " + numOfRetries + " out of: " + DownloadJSONFileTask.JSON_DOWNLOAD_RETRY_COUNT, ioEx);
				}				
			} catch (IllegalArgumentException iles) {
				// Raised by performHttpClientRequest for a 200 response without an entity; it is
				// retried like the other failures.
				Log.e(true, TAG, "Illegal arg Exception on URL " + mUrl + " Retry number: " + numOfRetries + " out of: " + DownloadJSONFileTask.JSON_DOWNLOAD_RETRY_COUNT, iles);
			} finally {
				// The finally block releases this attempt's resources whether it returned, threw
				// or fell through. Each close has its own try so one failure does not skip the
				// rest.
				if (preperationParams.deflatedInputream != null) {
					try {
						preperationParams.deflatedInputream.close();
					} catch (IOException e) {
						Log.e(true, TAG, "Error while closing the deflated input string. is content zipped = " + preperationParams.isContentGziped, e);
					}
				}

				// The raw stream is closed separately only when it was wrapped in a
				// GZIPInputStream; otherwise it is the same object as deflatedInputream and was
				// already closed above.
				if (preperationParams.isContentGziped && preperationParams.inputStream != null) {
					try {
						preperationParams.inputStream.close();
					} catch (IOException e) {
						Log.e(true, TAG, "Error while closing the input string. is content zipped = " + preperationParams.isContentGziped, e);
					}
				}

				// AndroidHttpClient is closed here. Any other client has its connection manager
				// shut down.
				if (preperationParams.httpClient != null && preperationParams.httpClient instanceof AndroidHttpClient) {
					((AndroidHttpClient)preperationParams.httpClient).close();
				} else if (preperationParams.httpClient != null) {
					// Non-Android clients, such as DefaultHttpClient, have no close method here,
					// so their connection manager is shut down instead.
					preperationParams.httpClient.getConnectionManager().shutdown();
				}

				// Set only on the HttpURLConnection path; disconnect releases the socket because
				// keep-alive is turned off.
				if (preperationParams.urlConnection != null) {
					try {
						preperationParams.urlConnection.disconnect();
					} catch (Throwable t) {
						Log.e(true, TAG, "Error while disconnection HttpUrlConnection", t);
					}
				}
			}

			// If we got here than it means we didn't successfully download a
			// Json String.
			// Let's wait abit before retrying the connection
			try {
				// The wait also follows the tenth failed attempt. Ten failures therefore cost 25 s
				// of sleeping on top of the 15 s connect and read timeouts of each attempt. An
				// interrupt ends the wait and stops further attempts.
				Thread.sleep(WAIT_BETWEEN_RETRIES);
			} catch (InterruptedException e) {
				// The interrupt flag is restored so code higher up can still see it, and the loop
				// ends with whatever jsonString holds.
				Log.w(true, TAG, "Thread interrupted while waiting for next retry downloading Json: " + mUrl, e);
				Thread.currentThread().interrupt();
				break;
			}
		}

		// Reached only after all attempts fail or an interrupt breaks the loop.
		return jsonString;
	}


	/**
	 * Runs one request through HttpURLConnection and records its code, headers, charset, gzip
	 * flag, etag and error body in the holder. On 200 it also opens the body stream; on failure it
	 * records what it can and rethrows.
	 */
	private void performHttpUrlRequest(HttpRequestPreperationParams preperationParams) throws IOException {
		
		// A process-wide system property, so it turns off HTTP keep-alive for every connection in
		// the app, not only this one.
		System.setProperty("http.keepAlive", "false");
		
		URL url = new URL(mUrl);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		preperationParams.urlConnection = urlConnection;

		urlConnection.setRequestProperty("Accept-Charset", preperationParams.requestCharset);

		// On every third retry after a gzip error we clear the
		// "Accept-Encoding" header to ensure no gzip is received
		if (shouldRequestNonZippedContent(preperationParams.retryNumber, preperationParams.encounteredErrorCreatingZipStream)) {
			// An empty Accept-Encoding value replaces any gzip request, so this attempt asks for
			// an uncompressed body.
			urlConnection.setRequestProperty("Accept-Encoding", "");
		} 

		urlConnection.setRequestProperty("User-Agent" , preperationParams.userAgent);

		// With a stored etag the server may answer 304, which getJsonString turns into the "304"
		// sentinel.
		if (mCurrentEtag.length() > 0) {
			urlConnection.setRequestProperty("If-None-Match" , mCurrentEtag);	
		}

		// Both cache headers ask every cache on the way to revalidate, so a stale copy is not
		// returned in place of a 304 or a fresh body.
		urlConnection.setRequestProperty("Cache-Control", "max-age=0, no-cache, no-store");
		urlConnection.setRequestProperty("Pragma", "no-cache");
		// Connect and read each time out after 15 s.
		urlConnection.setReadTimeout(15000);
		urlConnection.setConnectTimeout(15000);

		// setFollowRedirects is static and changes the default for all HttpURLConnection instances
		// in the process.
		HttpURLConnection.setFollowRedirects(true);
		

		System.setProperty("http.keepAlive", "false");

		// Connect and read the response. The response params and the error stream are
		// collected in both the failure and success paths so they can be logged.

		try {
			long start = System.currentTimeMillis();
			urlConnection.connect();
			// getResponseCode triggers the request and reads the status. It returns codes such as
			// 304 or 404 without throwing, so those reach the collection step after this try
			// block.
			preperationParams.responseCode = urlConnection.getResponseCode();

			// Started to actually read from the input stream
			if (preperationParams.responseCode == 200) {
				try {
					preperationParams.deflatedInputream = urlConnection.getInputStream();
					String contentLengthString = "-1";

					try {
						contentLengthString = String.valueOf(urlConnection.getContentLength());
					} catch (Throwable ex) {
						// Content length is used only as a label for the timing report, so a
						// failure here just logs and keeps "-1".
						Log.i(TAG, "Caught Exception while getting entity for logging: " + ex.getStackTrace());
					}


					AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Statistical, start, "Performance", "Download Json Time", contentLengthString, TAG, "number of chars"); //time spent between connect and getting the input stream
				} catch (IOException ioEx) {
					// Any IOException while opening the body sets the flag. From then on, attempts
					// whose number is a multiple of 3 ask for an uncompressed body.
					preperationParams.encounteredErrorCreatingZipStream = true;
					throw ioEx;
				}
			}
		} catch (Throwable t) {

			// Collects response details on the failure path for logging. This is done inside its
			// own try so that a second error cannot replace the exception rethrown below.
			try {
				// Let's check if we have any other headers + let's read the response error
				if (urlConnection.getHeaderFields() != null && urlConnection.getHeaderFields().entrySet() != null) {
					StringBuilder responseHeadersSb = new StringBuilder();
					for (Map.Entry<String, List<String>> header : urlConnection.getHeaderFields().entrySet()) {	
						responseHeadersSb.append( "\n" + header.getKey() + ":" + header.getValue());
					}				
					preperationParams.responseHeaders = responseHeadersSb.toString();	
				}		

				// The header field at index 0 serves as the status line in the logged response
				// params.
				preperationParams.responseStatusLine = urlConnection.getHeaderField(0);
				preperationParams.contentEncoding = urlConnection.getContentEncoding();
				preperationParams.contentType = urlConnection.getContentType();

				// -1 when the server sends no Content-Length.
				preperationParams.responseContentLength = urlConnection.getContentLength();

				// Content-Type must be read before this call, since the charset is parsed out of
				// it.
				populateResponseCharset(preperationParams);
				populateIsContentGzipped(preperationParams);
				
				preperationParams.responseEtag = urlConnection.getHeaderField("ETag");
			} catch (Throwable ex) {
				Log.e(true, TAG, "Error while getting response params", ex);		
			}


			try {					
				// The error stream is null when the server sent no error body;
				// populateResponseError then does nothing.
				InputStream responseErrorStream = urlConnection.getErrorStream();

				populateResponseError(preperationParams, responseErrorStream);				
			} catch (Throwable ex) {
				Log.e(true, TAG, "Error while getting response error", ex);		
			}

			// Rethrow the original exception so upper layers can catch it and handle it
			throw t;
		}

		// Success path, which also covers non-200 codes that did not throw: records the same
		// details as the failure path so getJsonString can log and decide from them.
		try {
			if (urlConnection.getHeaderFields() != null && urlConnection.getHeaderFields().entrySet() != null) {
				StringBuilder responseHeadersSb = new StringBuilder();
				for (Map.Entry<String, List<String>> header : urlConnection.getHeaderFields().entrySet()) {	
					responseHeadersSb.append( "\n" + header.getKey() + ":" + header.getValue());
				}				
				preperationParams.responseHeaders = responseHeadersSb.toString();	
			}		
			
			preperationParams.responseStatusLine = urlConnection.getHeaderField(0);
			preperationParams.contentEncoding = urlConnection.getContentEncoding();
			preperationParams.contentType = urlConnection.getContentType();

			preperationParams.responseContentLength = urlConnection.getContentLength();
	
			populateResponseCharset(preperationParams);
			populateIsContentGzipped(preperationParams);
			preperationParams.responseEtag = urlConnection.getHeaderField("ETag");
		} catch (Throwable ex) {
			Log.e(true, TAG, "Error while getting response params", ex);		
		}
		
		
		try {					
			InputStream responseErrorStream = urlConnection.getErrorStream();
	
			populateResponseError(preperationParams, responseErrorStream);				
		} catch (Throwable ex) {
			Log.e(true, TAG, "Error while getting response error", ex);		
		} 
	}


	/**
	 * Runs one request through the Apache client on older API levels. It fills the same holder
	 * fields as performHttpUrlRequest, and on 200 also opens the body, unzipping it when
	 * Content-Encoding is gzip.
	 */
	@SuppressLint("NewApi")
	private void performHttpClientRequest(HttpRequestPreperationParams preperationParams) throws IllegalStateException, IOException {
		HttpClient httpClient;

		// AndroidHttpClient exists from API 8. Older levels fall back to DefaultHttpClient with
		// the user agent set through the params.
		if (Utils.isAndroidVersionAtLeast(8)) {
			httpClient = AndroidHttpClient.newInstance(preperationParams.userAgent);
		} else {
			httpClient = new DefaultHttpClient();
			HttpProtocolParams.setUserAgent(httpClient.getParams(), preperationParams.userAgent);
		}
		
		// The first timeout bounds the wait for a pooled connection; the next two bound socket
		// reads and connection setup, each at 15 s.
		ConnManagerParams.setTimeout(httpClient.getParams(), 15000L);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 15000);
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
		HttpClientParams.setRedirecting(httpClient.getParams(), true);
		
		// Stored before the request so the finally block in getJsonString can close or shut it
		// down even if execute throws.
		preperationParams.httpClient = httpClient;

		System.setProperty("http.keepAlive", "false");

		HttpGet request = new HttpGet(mUrl);
		// On every third retry after a gzip error we delete the
		// "Accept-Encoding" header to ensure no gzip is received
		if (shouldRequestNonZippedContent(preperationParams.retryNumber, preperationParams.encounteredErrorCreatingZipStream)) {
			// Dropping the header leaves the server no gzip request, so it is expected to send
			// plain content.
			request.removeHeaders("Accept-Encoding");
			Log.w(true, TAG, "Requesting non zipped content. Retry number: " + preperationParams.retryNumber);
		} else {
			if (Utils.isAndroidVersionAtLeast(8)) {
				// Adds the gzip Accept-Encoding header for AndroidHttpClient; older levels set the
				// header by hand below.
				AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
			} else {
				request.setHeader("Accept-Encoding", "gzip");
			}
		}

		request.setHeader("Accept-Charset", preperationParams.requestCharset);

		if (mCurrentEtag.length() > 0) {
			request.setHeader("If-None-Match" , mCurrentEtag);	
		}
		
		request.setHeader("Cache-Control", "max-age=0, no-cache, no-store");
		request.setHeader("Pragma", "no-cache");

		// The reverse-DNS workaround is installed only below API 11, and only then does the
		// request go out.
		if (!Utils.isAndroidVersionAtLeast(11)) {
			workAroundReverseDnsBugInHoneycombAndEarlier(httpClient);
		} else {
			throw new IOException("Using apache client for API version >= 9");
		}

		long start = System.currentTimeMillis();
		// execute does not throw on non-200 status codes; the code is read from the status line
		// further down.
		HttpResponse response = httpClient.execute(request);

		String contentLengthString = "-1";
		try {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				contentLengthString = String.valueOf(entity.getContentLength());
			}
		} catch (Throwable ex) {
			Log.i(TAG, "Caught Exception while getting entity for logging: " + ex.getStackTrace());
		}

		AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Statistical, start, "Performance", "Download Json Time", contentLengthString, TAG, "number of chars"); //time spent between client.execute and its return, if everything goes well

		// Check the content encoding the server actually used
		Header contentEncoding = response.getFirstHeader("Content-Encoding");
		if (contentEncoding != null) {
			// The header is read before populateIsContentGzipped so the gzip decision uses the
			// encoding the server actually sent.
			preperationParams.contentEncoding = contentEncoding.getValue();
		}
		populateIsContentGzipped(preperationParams);	

		StatusLine line = response.getStatusLine();

		if (line != null) {
			// Built as protocol, code and reason, for example "HTTP 200 OK"; a missing protocol
			// version prints "null".
			preperationParams.responseStatusLine = String.format(Locale.US, "%s %d %s", line.getProtocolVersion() == null ? "null" : line.getProtocolVersion().getProtocol(), line.getStatusCode(), line.getReasonPhrase());
		}

		// A missing status line leaves -1, which getJsonString treats as a non-200 failure.
		preperationParams.responseCode = response.getStatusLine() == null ? -1 : response.getStatusLine().getStatusCode();

		Header contentType = response.getFirstHeader("Content-Type");
		if (contentType != null) {
			preperationParams.contentType = contentType.getValue();
		}

		Header etag = response.getFirstHeader("ETag");
		if (etag != null) {
			preperationParams.responseEtag = etag.getValue();
		}

		// Runs after Content-Type is stored; without a charset parameter the default "UTF-8"
		// stays.
		populateResponseCharset(preperationParams);

		// Let's see what other headers we got
		Header[] headers = response.getAllHeaders();

		StringBuilder responseHeadersSb = new StringBuilder();
		if (headers != null && headers.length > 0) {
			for (Header i : headers) {
				responseHeadersSb.append( "\n" + i.getName() + ":" + i.getValue());
			}
		}
		preperationParams.responseHeaders = responseHeadersSb.toString();

		// Only a 200 response has its entity read; other codes are decided by getJsonString from
		// responseCode.
		if (preperationParams.responseCode == 200) {
			HttpEntity entity = response.getEntity();

			if (entity == null) {
				Log.w(false, TAG, "Null entity");
				throw new IllegalArgumentException("Null entity");
			}

			preperationParams.responseContentLength = entity.getContentLength();

			// inputStream keeps the raw entity stream so it can be closed separately when wrapped.
			// deflatedInputream is what getJsonString reads.
			preperationParams.inputStream = entity.getContent();
			preperationParams.deflatedInputream = preperationParams.inputStream;
			if (preperationParams.isContentGziped) {
				try {
					// The GZIPInputStream constructor reads the gzip header right away, so a body
					// that is not really gzip fails here and sets the flag.
					preperationParams.deflatedInputream = new GZIPInputStream(preperationParams.inputStream, 1024);
				} catch (IOException ioEx) {
					preperationParams.encounteredErrorCreatingZipStream = true;
					throw ioEx;
				}
			}
		}
	}


	/**
	 * True only after a gzip error and only on attempt numbers divisible by 3. For example, a gzip
	 * failure on attempt 2 makes attempts 3, 6 and 9 ask for plain content, while 4, 5, 7 and 8
	 * still accept gzip.
	 */
	private boolean shouldRequestNonZippedContent(int numOfRetries,	boolean hasFailedGzip) {
		return hasFailedGzip && numOfRetries % 3 == 0;
	}

	private void populateIsContentGzipped(HttpRequestPreperationParams preperationParams) {
		// The flag is only ever set, never cleared. This works because each attempt starts with a
		// new holder whose flag is false.
		if (preperationParams.contentEncoding != null && preperationParams.contentEncoding.equalsIgnoreCase("gzip")) {
			preperationParams.isContentGziped = true;
		} 
	}
	
	private void populateResponseCharset(HttpRequestPreperationParams preperationParams) {
		
		if (preperationParams.contentType == null) {
			return; 
		} 
		
		// Spaces are removed before splitting on ";". For example, "application/json;
		// charset=utf-8" becomes "application/json" and "charset=utf-8", which gives "utf-8". The
		// "charset=" match is case-sensitive.
		String[] contentTypeValues = preperationParams.contentType.replace(" ", "").split(";");
		
		for (String value : contentTypeValues) {
			if (value.startsWith("charset="))  {
				// The split limit of 2 keeps any further "=" inside the value.
				preperationParams.responseCharset = value.split("=", 2)[1];
				break;
			}
		}
	}

	/**
	 * Reads the whole error body into responseError for logging and always closes the stream. Read
	 * failures are only logged, so the request's own outcome is not changed.
	 */
	private void populateResponseError(HttpRequestPreperationParams preperationParams, InputStream responseErrorStream) {
		if (responseErrorStream != null) {
			try {
				byte[] response = readFully(responseErrorStream);

				// Falls back to UTF-8 when no charset is recorded.
				String errorString = new String(response, preperationParams.responseCharset == null ? "UTF-8" : preperationParams.responseCharset);
				preperationParams.responseError = errorString;
			} catch (Throwable ex) {
				Log.e(true, TAG, "Error while reading response error stream", ex);
			} finally {
				if (responseErrorStream != null) {
					try {
						responseErrorStream.close();
					} catch (Throwable t) {
						Log.e(true, TAG, "Error while colsing response error stream", t);
					}
				}
			}
		}
	}


	private String createResponseParamsString(HttpRequestPreperationParams preperationParams) {
		// Null fields print as "null", so a failed attempt still yields a complete line for the
		// logs.
		String responseParams = String.format(Locale.US, "\nResponse statusLine: %s, is content Gzipped: %s, Response content length: %s, Response ETag: %s, Response error: %s, response headers: %s", preperationParams.responseStatusLine, preperationParams.isContentGziped, preperationParams.responseContentLength, preperationParams.responseEtag, preperationParams.responseError, preperationParams.responseHeaders);
		return responseParams;
	}

	/**
	 * Builds the User-Agent sent with every attempt as 17 semicolon-separated key=value pairs,
	 * ending with "end=end". Each missing piece of data is replaced by a fixed placeholder.
	 */
	@SuppressWarnings("deprecation")
	private String createUserAgentString() {

		PackageInfo pi = null;
		Context context = mContext;
		try {
			// Failure leaves pi null; the appName, appVersion and appVersionName values then
			// become "Unknown", 0 and "Unknown".
			pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(true, TAG, "Package name doesn't exist");
		}

		String userAgent;

		String userId = "unknown";

		// Joins manufacturer, model, release and SDK level into one value, for example "Device:
		// <maker> <model> 4.4 (api level 19)".
		String deviceInfo = "Device: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE + " (api level " + android.os.Build.VERSION.SDK_INT + ")";		

		// ANDROID_ID can be null, which is sent as "Unknown".
		String android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID); 

		// appVersion uses %d because versionCode is an int; every other value goes through %s.
		userAgent = String.format(Locale.US,	"%s=%s;%s=%d;%s=%s;%s=%s;%s=%s;%s=%s;%s=%s;%s=%s;%s=%s;%s=%s;%s=%s;%s=%s;%s=%s;%s=%s;%s=%s;%s=%s;%s=%s",
				"appName", pi == null ? "Unknown" : pi.packageName,
						"appVersion", pi == null ? 0 : pi.versionCode,
								"appVersionName", pi == null ? "Unknown" : pi.versionName,

										"configVersion", TeltevikPrivateConfig.getInstance().version,
										"configVersionName", TeltevikPrivateConfig.getInstance().versionName, 

										"deviceName", deviceInfo,
										"osName", ANDROID,
										"osVersion", String.valueOf(android.os.Build.VERSION.SDK_INT),
										"language", Locale.getDefault().getDisplayLanguage() + "-" + Locale.getDefault().getLanguage(),
										"appId", TeltevikPrivateConfig.getInstance().appId,

										"keywordsVersion", KeywordsHelper.getInstance().getKeywordsVersion(context),

										"screenRatio", String.valueOf(context.getResources().getDisplayMetrics().densityDpi),
										"sdkVersion", "2.2.32",
										"installationId", Installation.id(context),
										"deviceId", android_id == null ? "Unknown" : android_id,
												"userId", userId, // TODO: get internal user id

														"end", "end"
				);

		return userAgent;
	}

	/**
	 * Reads the whole stream into memory before decoding; an unsupported charset name throws
	 * UnsupportedEncodingException.
	 */
	private String getJsonString(InputStream is, String charset) throws IOException {
		byte[] response = readFully(is);

		String result = new String(response, charset);

		return result;

	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. An empty stream gives an empty array,
	 * which getJsonString rejects as an empty body.
	 */
	private byte[] readFully(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count = -1;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	/**
	 * Registers a replacement "https" scheme on port 443 for this client only. It delegates
	 * everything to the default SSLSocketFactory, except that it first writes the target host name
	 * into the socket's address.
	 */
	private void workAroundReverseDnsBugInHoneycombAndEarlier(HttpClient client) {
		// Inject the host name into the socket address so HTTPS doesn't do a reverse DNS lookup
		SocketFactory socketFactory = new LayeredSocketFactory() {
			SSLSocketFactory delegate = SSLSocketFactory.getSocketFactory();

			@Override
			public Socket createSocket() throws IOException {
				return delegate.createSocket();
			}

			@Override
			public Socket connectSocket(Socket sock, String host, int port,
					InetAddress localAddress, int localPort, HttpParams params)
					throws IOException {
				return delegate.connectSocket(sock, host, port, localAddress, localPort, params);
			}

			@Override
			public boolean isSecure(Socket sock) throws IllegalArgumentException {
				return delegate.isSecure(sock);
			}

			@Override
			public Socket createSocket(Socket socket, String host, int port,
					boolean autoClose) throws IOException {
				// The host name is set before the TLS socket is layered on top, so the later host
				// lookup sees the name instead of doing a reverse lookup.
				injectHostname(socket, host);
				return delegate.createSocket(socket, host, port, autoClose);
			}

			private void injectHostname(Socket socket, String host) {
				try {
					// Reflection on the private hostName field of InetAddress. Any failure is
					// ignored and the delegate is called anyway, so behaviour then stays as
					// without the workaround.
					Field field = InetAddress.class.getDeclaredField("hostName");
					field.setAccessible(true);
					field.set(socket.getInetAddress(), host);
				} catch (Exception ignored) {
				}
			}
		};

		client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", socketFactory, 443));
	}
	
	/**
	 * Holds the state of one attempt. The request methods write to it, and getJsonString reads it
	 * for the result and for cleanup. Only the user agent, attempt number and gzip-error flag
	 * carry over between attempts; everything else is reset.
	 */
	private class HttpRequestPreperationParams {

		public HttpClient httpClient = null;
		public String responseHeaders  = null;
		public long responseContentLength = -1;
		public boolean isContentGziped = false;
		public String responseStatusLine = null;
		public InputStream inputStream = null;
		public InputStream deflatedInputream = null;
		public HttpURLConnection urlConnection = null;
		public String contentType = null;
		public int responseCode = -1;
		public String userAgent;
		public String contentEncoding = null;
		/**
		 * Stays "UTF-8" unless Content-Type names a charset.
		 */
		public  String responseCharset = "UTF-8";
		public String requestCharset = "UTF-8";
		public String responseError = null;
		public boolean encounteredErrorCreatingZipStream = false; //set when an IOException is thrown while opening the response input stream
		/**
		 * The first holder uses 0; every holder used for a request has the current attempt number,
		 * 1 to 10.
		 */
		public int retryNumber = 0;
		public String responseEtag = null;

		public HttpRequestPreperationParams (String userAgent, int retryNumber, boolean encounteredErrorCreatingZipStream) {
			this.userAgent = userAgent;
			this.retryNumber = retryNumber;
			this.encounteredErrorCreatingZipStream = encounteredErrorCreatingZipStream;
		}
	}

}
