/*
 * Connectivity and telephony queries: whether the active network is connected or connecting, which
 * of mobile or Wi-Fi is connected (stored through Init.setConnectionType), roaming state and the
 * device ID. Both connectivity checks refresh the stored connection type before reading the active
 * network. Exceptions from the system calls leave the false or empty defaults.
 */
package com.talrivan.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.talrivan.Init;
import com.talrivan.Log;

public class NetworkUtil {
	private final static String TAG = "CheckConnectivity";

	/**
	 * Last network info read for each type by setConnectionType.
	 */
	private static NetworkInfo mobileInfo;
	private static NetworkInfo wifiInfo;

	/**
	 * Returns if the network appears to be connected.
	 * 
	 * @param ctx
	 * @param conService
	 * @return true if connected, false otherwise
	 */
	public static boolean isNetworkConnected(Context ctx, String conService) {
		boolean connected = false;

		// conService must name the connectivity service, or the cast to ConnectivityManager fails.
		ConnectivityManager conManager = (ConnectivityManager) ctx.getSystemService(conService);

		if (conManager != null) {
			setConnectionType(conManager);

			if (conManager.getActiveNetworkInfo() != null) {
				try {
					connected = conManager.getActiveNetworkInfo().isConnected();
				} catch (Exception e) {
				}
			}
		}

		return connected;
	}

	/**
	 * Returns if the network appears to be connecting/connected.
	 * 
	 * @param ctx
	 * @param conService
	 * @return true if connecting/connected, false otherwise
	 */
	public static boolean isNetworkConnecting(Context ctx, String conService) {
		boolean connecting_connected = false;

		ConnectivityManager conManager = (ConnectivityManager) ctx.getSystemService(conService);

		if (conManager != null) {
			setConnectionType(conManager);

			if (conManager.getActiveNetworkInfo() != null) {
				try {
					connecting_connected = conManager.getActiveNetworkInfo().isConnectedOrConnecting();
				} catch (Exception e) {
				}
			}
		}

		return connecting_connected;
	}

	/**
	 * Mobile wins when both are connected; if neither is, the stored type is left unchanged.
	 */
	public static void setConnectionType(ConnectivityManager conManager) {
		try {
			mobileInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			wifiInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if ((mobileInfo != null) && mobileInfo.isConnected()) {
				Init.setConnectionType(ConnectivityManager.TYPE_MOBILE);
			} else if ((wifiInfo != null) && wifiInfo.isConnected()) {
				Init.setConnectionType(ConnectivityManager.TYPE_WIFI);
			}
		} catch (Exception ex) {
			Log.d(TAG, "Exception: " + ex.getMessage());
		}
	}

	public static boolean checkRoaming(Context ctx) {
		boolean roaming_network = false;

		TelephonyManager mTelephony = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

		if (mTelephony != null) {
			try {
				roaming_network = mTelephony.isNetworkRoaming();
			} catch (Exception e) {
			}
		}

		return roaming_network;
	}

	/**
	 * Returns the telephony device ID, or the empty default when no TelephonyManager is available
	 * or the call throws.
	 */
	public static String getIMEI(Context ctx) {
		String id = "";

		TelephonyManager mTelephony = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

		if (mTelephony != null) {
			try {
				id = mTelephony.getDeviceId();
			} catch (Exception e) {
			}
		}

		return id;
	}
}
