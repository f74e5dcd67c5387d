/*
 * Checks that the app's HTTP traffic follows a proxy picked up from a mobile network change. The
 * test logs a user in, starts a second backend that does not know that user, and points the
 * http.proxyPort system property at it. It then broadcasts that a mobile network has connected and
 * waits for the app to build a new HttpClientUtil. The balance screen showing the error string
 * proves that requests now reach the other server. The finally block puts the port back to
 * Host.backend, so later tests reach the normal server.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.service.IMService;
import com.talrivan.tab.PreferencesTest;
import com.talrivan.util.HttpClientUtil;

import backend.Backend;

/** Background (job 49), connectivity and proxy: on a mobile network change the app takes up the network's proxy. */
@RunWith(RobolectricTestRunner.class)
public class ProxyTest {

	@Test
	public void mobileNetworkProxyCarriesTheAppsRequests() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MultiPurposeTab tabs = Host.login("proxyuser1", "secret1");
		// the mobile network now goes through another proxy, to a server that does not know the user
		Backend elsewhere = Backend.start(0);
		try {
			System.setProperty("http.proxyPort", String.valueOf(elsewhere.getPort()));
			// The current client is kept so the wait below can tell, by identity, that a new
			// instance has replaced it.
			HttpClientUtil client = IMService.httpClientUtil;
			NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));
			// The wait needs both conditions: proxyInit alone could already be true from the
			// login, before the client is rebuilt.
			assertTrue(Host.waitFor(() -> Init.proxyInit && IMService.httpClientUtil != client, 30000));

			// The intent is the one that PreferencesTest.sideMenu gives for item 5 of the tabs'
			// side menu.
			BuyCallCredit screen = Robolectric.buildActivity(BuyCallCredit.class, PreferencesTest.sideMenu(tabs, 5)).setup().get();
			TextView balance = (TextView) screen.findViewById(R.id.balanceValue);
			// The balance request goes through the new proxy to a server without this user, so it
			// fails.
			assertTrue(Host.waitFor(() -> balance.getText().toString().equals(screen.getString(R.string.error)), 30000));
		} finally {
			// This runs even when an assertion fails, so the next test in the same JVM still
			// reaches Host.backend.
			System.setProperty("http.proxyPort", String.valueOf(Host.backend.getPort()));
			elsewhere.stop();
		}
	}
}
