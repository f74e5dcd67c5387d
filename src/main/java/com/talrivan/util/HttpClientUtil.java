/*
 * Sends form-encoded POSTs and GETs to a fixed IM server through two Apache HttpClient instances,
 * and probes that server with a plain HttpURLConnection. The constructor builds the shared static
 * state: the target host, the parameters, the connection manager and both clients. It must run
 * before the static sendHttpGetRequest is used, while post also needs the instance url. Each
 * request first checks connectivity, holds a partial wake lock while Init.screenOff is set, and
 * records a 407 reply in Init.isBehindProxy. After a request, helper threads wait a set time, then
 * either abort the POST or drain the GET response and close expired connections.
 */
package com.talrivan.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.service.IMService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Nearly all fields are static and shared by every instance, so each new instance (renew creates
 * one) replaces the clients, host and parameters that every caller uses, including the static
 * methods.
 */
@SuppressLint("Wakelock")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HttpClientUtil {

	/*
	 * Aborts the given post after the current sleep time when kill is set.
	 */
	public class InterruptHttpPostThread implements Runnable {

		private HttpPost httpPost = null;
		private boolean kill = false;
		/**
		 * Copied from the outer static sleep when this object is built, so it is 1500 ms unless
		 * setConnectionTimeout has since stored its connection timeout there.
		 */
		private int currSleep = sleep;

		public InterruptHttpPostThread(HttpPost h, boolean k) {
			httpPost = h;
			kill = k;
		}

		@Override
		public void run() {
			if (kill && httpPost != null) {
				try {
					// An interrupted sleep jumps to the empty catch, so the abort is skipped.
					Thread.sleep(currSleep);
					killHttpPost(httpPost);
				} catch (Exception e) {

				}
			}
		}

	}

	public static class InterruptHttpClientThread implements Runnable {

		private DefaultHttpClient httpClientTh = null;
		/**
		 * Every constructor call overwrites this default.
		 */
		private int sleep = 10000;
		private HttpResponse response;

		public InterruptHttpClientThread(DefaultHttpClient httpClient,
				int sleep, HttpResponse response) {
			this.httpClientTh = httpClient;
			this.sleep = sleep;
			this.response = response;
		}

		@Override
		public void run() {
			killHttpClient(httpClientTh, sleep, response);
		}

	}

	private static final String TAG = "HttpClientUtil";

	private static DefaultHttpClient httpClient = null;
	private static DefaultHttpClient httpClient2 = null;
	private static HttpHost targetHost = null;
	private static HttpParams httpParameters = null;
	private static String proxyHost, proxyPort;
	/**
	 * Delay in milliseconds before InterruptHttpPostThread aborts a POST; setConnectionTimeout
	 * replaces it with the connection timeout.
	 */
	private static int sleep = 1500;
	private HttpResponse httpResponse;
	private String url = null;

	/**
	 * One thread-safe manager backs both clients, so they share a single connection pool.
	 */
	private ClientConnectionManager conMgr;

	public HttpClientUtil(String url, String target, int port, int conTimeout,
			int soTimeout) {
		// Any exception is swallowed, and the static fields keep whatever was assigned before it
		// was thrown.
		try {
			this.url = url;
			// A port of -1, as passed by renew, makes HttpHost use the scheme's default port.
			targetHost = new HttpHost(target, port, "http");
			httpParameters = new BasicHttpParams();
			httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
					HttpVersion.HTTP_1_1);

			// The proxy from setProxy applies only when an instance is constructed, and only if
			// the port matches Init.isInteger; otherwise requests go direct.
			if (proxyPort != null && proxyHost != null) {
				if (Init.isInteger.matcher(proxyPort).matches()) {
					HttpHost proxy = new HttpHost(proxyHost,
							Integer.valueOf(proxyPort).intValue());
					httpParameters
							.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				}
			}
			SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schReg.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));
			conMgr = new ThreadSafeClientConnManager(httpParameters, schReg);
			// The clients must exist before the settings below can be applied to them: no stale
			// checking, no redirects, no Expect: 100-continue, UTF-8 content and 8192-byte socket
			// buffers.
			initialHttpClient(conMgr);
			HttpConnectionParams.setStaleCheckingEnabled(
					httpClient.getParams(), false);
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					conTimeout);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(),
					soTimeout);
			HttpConnectionParams.setTcpNoDelay(httpClient.getParams(), true);
			HttpConnectionParams.setSocketBufferSize(httpClient.getParams(),
					8192);
			HttpClientParams.setRedirecting(httpClient.getParams(), false);
			HttpProtocolParams.setContentCharset(httpClient.getParams(),
					HTTP.UTF_8);
			HttpProtocolParams.setUseExpectContinue(httpClient.getParams(),
					false);

			HttpConnectionParams.setStaleCheckingEnabled(
					httpClient2.getParams(), false);
			HttpConnectionParams.setConnectionTimeout(httpClient2.getParams(),
					conTimeout);
			HttpConnectionParams.setSoTimeout(httpClient2.getParams(),
					soTimeout);
			HttpConnectionParams.setTcpNoDelay(httpClient2.getParams(), true);
			HttpConnectionParams.setSocketBufferSize(httpClient2.getParams(),
					8192);
			HttpClientParams.setRedirecting(httpClient2.getParams(), false);
			HttpProtocolParams.setContentCharset(httpClient2.getParams(),
					HTTP.UTF_8);
			HttpProtocolParams.setUseExpectContinue(httpClient2.getParams(),
					false);
		} catch (Exception e) {
		}
	}

	public void setProxy(String host, String port) {
		proxyHost = host;
		proxyPort = port;
	}

	public void setConnectionTimeout(int conTimeout, int soTimeout,
			boolean manualkill) {
		sleep = conTimeout;
		// These calls write into the shared parameter object the clients were built with. The
		// clients are rebuilt at most once, while Init.httpClientInit is false and the friend list
		// is not fully loaded; setting the flag before rebuilding stops later calls from
		// rebuilding again.
		HttpConnectionParams.setConnectionTimeout(httpParameters, conTimeout);
		HttpConnectionParams.setSoTimeout(httpParameters, soTimeout);

		if (!Init.httpClientInit) {
			if (!Init.showFriendListFullyLoaded) {
				if (conMgr != null) {
					Init.httpClientInit = true;
					initialHttpClient(conMgr);
				}
			}
		}
	}

	public void renew() {
		if (httpClient != null) {
			// Both clients share one manager, so this closes the whole pool. The new instance then
			// reassigns all the static clients and parameters, using the IMService timeouts.
			httpClient.getConnectionManager().shutdown();
		}

		if (httpClient2 != null) {
			httpClient2.getConnectionManager().shutdown();
		}

		IMService.httpClientUtil = new HttpClientUtil(
				"http://www.im-service.example/im.do", "www.im-service.example", -1,
				IMService.timeoutConnection, IMService.timeoutSocket);
	}

	private void initialHttpClient(ClientConnectionManager conMgr) {
		httpClient = new DefaultHttpClient(conMgr, httpParameters);
		// Each client retries a failed request once, even if the request was already sent.
		httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(1, true));
		
		httpClient2 = new DefaultHttpClient(conMgr, httpParameters);
		httpClient2.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(1, true));


	}

	private void killHttpPost(HttpPost httpPost) {
		try {
			if (httpPost != null) {
				httpPost.abort();
			}
		} catch (Exception e) {

		}
	}

	/*
	 * Waits, consumes the response content and closes expired connections.
	 */
	private static void killHttpClient(DefaultHttpClient httpClientTh,
			int sleep, HttpResponse response) {
		try {
			// If the sleep is interrupted, control goes straight to the outer catch, and neither
			// draining nor closing happens.
			Thread.sleep(sleep);
			if (httpClientTh != null && httpClientTh.getConnectionManager() != null) {
				try {
					if (response != null && response.getEntity() != null) {
						HttpEntity enty = response.getEntity();
						if (enty != null) {
							try {
								enty.consumeContent();
							} catch (IOException e) {
								
							}
						}
					}
				} catch (Exception e) {

				} finally {
					try {
						// Closes only connections that are past their expiry; open live ones stay
						// pooled.
						httpClientTh.getConnectionManager()
								.closeExpiredConnections();
					} catch (Exception e) {

					}
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Counts failed POSTs and stamps the socket read time once the count has reached two. Example:
	 * starting at 0, the first failure makes it 1, the second makes it 2, and the third sees 2 >=
	 * 2, stamps the time and makes it 3. A 200 reply in post resets the count to 0.
	 */
	public void killAll(boolean force) {
		if (Init.timerSocketTryConnCount >= 2 || force) {
			IMService.timerSocketTimeoutLastReadTime = System
					.currentTimeMillis();
		}
		Init.timerSocketTryConnCount = Init.timerSocketTryConnCount + 1;
	}

	public HttpResponse post(List<NameValuePair> nameValuePairs,
			boolean encrypt, boolean secondServer, int killTimer,
			boolean kill, boolean cache) {
		Init.isBehindProxy = false;

		if (!NetworkUtil.isNetworkConnected(Init.instance,
				Context.CONNECTIVITY_SERVICE)) {
			return null;
		}

		WakeLock wl = null;

		try {

			// A partial wake lock keeps the CPU running for the request while the screen is off.
			// The outer finally releases it on every return path.
			if (Init.screenOff) {
				PowerManager pm = (PowerManager) Init.instance
						.getSystemService(Context.POWER_SERVICE);
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						TAG);
				wl.acquire();
			}

			boolean error = false;

			// Without a constructed target host, url and parameters, post returns null and sends
			// nothing.
			if (targetHost != null && url != null && httpParameters != null) {
				// Cleared so that a failure before execute returns leaves null to be returned
				// below.
				httpResponse = null;
				try {
					HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs,
							HTTP.UTF_8);
					HttpPost httppost = null;
					final DefaultHttpClient finalHttpClient;
					final HttpHost finalHost;

					// Always sends through the second client to the constructor's target host and
					// url.
					finalHttpClient = httpClient2;
					finalHost = targetHost;
					httppost = new HttpPost(url);

					// Asks caches to accept a response up to 300 seconds stale, or none at all.
					if (cache) {
						httppost.addHeader("Cache-Control", "max-stale=300");
					} else {
						httppost.addHeader("Cache-Control", "max-stale=0");
					}

					httppost.addHeader("From", "encrypt");
					httppost.addHeader("Connection", "keep-alive");
					httppost.addHeader("Accept", "text/xml");
					httppost.addHeader("Accept-Encoding", "identity");
					httppost.addHeader("Accept-Charset", "UTF-8");
					httppost.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
					httppost.setEntity(entity);

					final int killTimerFinal = killTimer;
					// Runs returnNull on its own thread, which only sleeps killTimer milliseconds;
					// execute does not wait for it.
					Thread thread = new Thread() {
						@Override
						public void run() {
							returnNull(killTimerFinal);
						}
					};
					thread.start();

					// Blocks until a reply arrives or the timeouts set in the constructor or
					// setConnectionTimeout expire; the retry handler may send the request twice.
					httpResponse = finalHttpClient.execute(finalHost, httppost);
					// Started only after execute has returned. When kill is true, it aborts this
					// POST after currSleep milliseconds.
					new Thread(new InterruptHttpPostThread(httppost,
							kill)).start();
				} catch (SocketTimeoutException e) {
					error = true;
					Log.d(TAG, "SocketTimeoutException: " + e);
				} catch (ConnectTimeoutException e) {
					error = true;
					Log.d(TAG, "ConnectTimeoutException: " + e);
				} catch (UnsupportedEncodingException e) {
					error = true;
					Log.d(TAG, "UnsupportedEncodingException: " + e);
				} catch (IOException e) {
					error = true;
					Log.d(TAG, "IOException: " + e);
				} catch (Exception e) {
					error = true;
					Log.d(TAG, "Exception: " + e);
				} catch (Throwable e) {
					error = true;
					Log.d(TAG, "Throwable: " + e);

				} finally {
					try {
						// Any caught exception counts as one failure through killAll. A 200 resets
						// the counter. A 407 drains the body and returns null, and this return
						// overrides the one below. Other statuses go back to the caller and leave
						// the counter unchanged.
						if (error) {
							killAll(false);
						} else {
							if (httpResponse != null
									&& httpResponse.getStatusLine()
											.getStatusCode() == 200) {
								Init.timerSocketTryConnCount = 0;
							} else if (httpResponse != null
									&& httpResponse.getStatusLine()
											.getStatusCode() == 407) {
								Init.isBehindProxy = true;
								consumeResponse(httpResponse);
								return null;
							}
						}
					} catch (Exception e) {

					}
				}
				return httpResponse;
			}
			return null;
		} catch (Exception e) {
			return null;
		} finally {
			if (wl != null) {
				wl.release();
			}
		}
	}

	/**
	 * Concatenates authServerAddr and params with nothing between them, so params must carry its
	 * own separator, such as a leading '?'. Returns the body text, or null on no network, a 407 or
	 * any failure.
	 */
	public static String sendHttpGetRequest(String authServerAddr, String params, boolean encrypt, boolean gzip, int killTimer) {
		Init.isBehindProxy = false;

		if (!NetworkUtil.isNetworkConnected(Init.instance,
				Context.CONNECTIVITY_SERVICE)) {
			return null;
		}

		WakeLock wl = null;

		try {

			if (Init.screenOff) {
				PowerManager pm = (PowerManager) Init.instance
						.getSystemService(Context.POWER_SERVICE);
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						TAG);
				wl.acquire();
			}

			StringBuilder sb = new StringBuilder("");
			HttpResponse response = null;

			try {
				HttpGet httpget = new HttpGet();
				httpget.setURI(new URI(authServerAddr + params));

				final int killTimerFinal = killTimer;
				Thread httpClientHBThread = new Thread() {
					@Override
					public void run() {
						returnNull2(killTimerFinal);
					}
				};
				httpClientHBThread.start();

				response = null;
				// Uses the first client with an absolute URI, so targetHost plays no part here.
				response = httpClient.execute(httpget);

				if (response != null
						&& response.getStatusLine().getStatusCode() == 407) {
					Init.isBehindProxy = true;
					consumeResponse(response);
					return null;
				}

				// The body is gunzipped whenever gzip is true, whatever the response headers say;
				// a body that is not gzip makes GZIPInputStream throw and ends in the catch below.
				// Only the non-gzip branch trims whitespace.
				if (gzip) {
					InputStreamReader in = new InputStreamReader(
							new BufferedInputStream(new GZIPInputStream(
									response.getEntity().getContent())),
							HTTP.UTF_8);

					char[] buf = new char[8192];
					int len;
					while ((len = in.read(buf)) != -1) {
						sb.append(buf, 0, len);
					}
				} else {
					sb.append(EntityUtils.toString(response.getEntity(),
							HTTP.UTF_8).trim());
				}

				// After the body is read, this thread waits killTimer milliseconds, drains any
				// remaining content and closes expired connections of the first client.
				new Thread(new InterruptHttpClientThread(httpClient,
						killTimer, response)).start();

				return sb.toString();
			} catch (Exception e) {
				// Any failure, including a null entity, is logged, the response is drained if it
				// exists, and null is returned.
				Log.d(TAG, "Exception: " + e);
				consumeResponse(response);
			}
			return null;
		} catch (Exception e) {
			return null;
		} finally {
			if (wl != null) {
				wl.release();
			}
		}
	}

	/**
	 * Only sleeps killTimer milliseconds on its own thread and then returns null; post ignores the
	 * result.
	 */
	private HttpResponse returnNull(int killTimer) {
		try {
			Thread.sleep(killTimer);
		} catch (Exception e) {

		}
		return null;
	}

	/**
	 * A null response or entity is ignored, and IOException while draining is swallowed. Draining
	 * the content lets the client reuse the connection.
	 */
	private static void consumeResponse(HttpResponse response) {
		try {
			if (response != null && response.getEntity() != null) {
				response.getEntity().consumeContent();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Static twin of returnNull, so the static GET method can run it on its own thread.
	 */
	private static String returnNull2(int killTimer) {
		try {
			Thread.sleep(killTimer);
		} catch (Exception e) {

		}
		return null;
	}

	/**
	 * Returns true only when the server answers 200. A proxy in use or a 407 reply sets
	 * Init.isBehindProxy; any other outcome returns false.
	 */
	public static boolean isAuthServerAvailable(boolean cache) {
		Init.isBehindProxy = false;

		if (!NetworkUtil.isNetworkConnected(Init.instance,
				Context.CONNECTIVITY_SERVICE)) {
			return false;
		}

		WakeLock wl = null;

		try {

			if (Init.screenOff) {
				PowerManager pm = (PowerManager) Init.instance
						.getSystemService(Context.POWER_SERVICE);
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						TAG);
				wl.acquire();
			}

			URL url;
			try {
				url = new URL("http://www.im-service.example/im.do");

				HttpURLConnection urlc;

				if (proxyPort != null && proxyHost != null) {
					// The port is parsed without a pattern check; a non-numeric port throws
					// NumberFormatException, which the generic catch turns into false.
					Proxy p = new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress(proxyHost, Integer
									.parseInt(proxyPort)));
					urlc = (HttpURLConnection) url.openConnection(p);
				} else {
					urlc = (HttpURLConnection) url.openConnection();
				}

				if (urlc != null) {
					urlc.setRequestProperty(
							"User-Agent",
							"Mozilla/5.0 (Windows; U; Windows NT 6.1; en-GB; "
									+ "    rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13 (.NET CLR 3.5.30729)");

					if (cache) {
						// Response caching is enabled only when cache is true; otherwise the
						// connection's default applies.
						urlc.setUseCaches(true);
						urlc.addRequestProperty("Cache-Control", "max-stale=300");
					} else {
						urlc.addRequestProperty("Cache-Control", "max-stale=0");
					}

					urlc.addRequestProperty("Keep-Alive", "300");
					urlc.addRequestProperty("Connection", "keep-alive");
					urlc.addRequestProperty("Accept", "text/xml");
					urlc.addRequestProperty("Accept-Encoding", "identity");
					urlc.addRequestProperty("Accept-Charset", "UTF-8");
					urlc.addRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
					
					try {
						urlc.connect();
						if (urlc.getResponseCode() == 200) {
							Log.d(TAG, "Authenticate server is working...");
							return true;
						} else if (urlc.usingProxy()
								|| urlc.getResponseCode() == 407) {
							Init.isBehindProxy = true;
						}
					} finally {
						// Runs on every path out of the inner try, including the early return
						// true.
						urlc.disconnect();
					}
				}
			} catch (MalformedURLException e) {

			} catch (IOException e) {

			} catch (Exception e) {
				Log.d(TAG, "Exception: " + e);
			}

			// Reached on any status other than 200 and on every caught exception.
			Log.d(TAG, "Authenticate server not available...");
			return false;
		} catch (Exception e) {
			return false;
		} finally {
			if (wl != null) {
				wl.release();
			}
		}
	}
}
