/*
 * Stand-in for IabHelper, the Google Play in-app billing helper of Google's TrivialDrive sample
 * that apps copy into their own package (Play billing is not available here). It answers unpaid:
 * setup works and the store knows no products, every purchase flow ends as cancelled, and nothing
 * is ever owned, so nothing can be consumed.
 */
package com.talrivan.inappbilling.util;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** The connection to the billing service; null after dispose(). */
	public BillingService mService = new BillingService();

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	/** Play on a current device supports subscriptions; the app shows its Play purchase button beside PayPal's. */
	public boolean subscriptionsSupported() {
		return true;
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
	}

	public void dispose() {
		mService = null;
	}

	/** Stands in for the Play store's IInAppBillingService: it lists no products. */
	public static class BillingService {

		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle details = new Bundle();
			details.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			details.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
			return details;
		}
	}
}
