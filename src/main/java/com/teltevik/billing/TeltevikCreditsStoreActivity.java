/*
 * Builds the store screen in code: a balance line and one button per credit pack, each labelled
 * with the price the payment callback quotes. A click runs buy, which asks the callback to pay. On
 * Success it adds the pack's credits, refreshes the balance and plays a sound; otherwise it shows
 * a toast. Each step is reported to AnalyticsReporter with the session id and opening context
 * taken from the launching intent.
 */
package com.teltevik.billing;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.Teltevik;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.AnalyticsReporter.StoreEventAction;
import com.teltevik.data.TeltevikStoreManager;

/**
 * The credits store: shows the user's credit balance and sells credit packs through the payment
 * callback the app registered (Teltevik.registerPaymentCallback). Credits are added only when that
 * callback answers PaymentStatus.Success; with no callback nothing can be bought.
 */
public class TeltevikCreditsStoreActivity extends Activity {

	private static final String TAG = "TeltevikCreditsStoreActivity";

	/** The packs on sale: their SKUs and the credits each brings. */
	static final String[] PACK_SKUS = { "com.teltevik.credits.10", "com.teltevik.credits.50", "com.teltevik.credits.120" };
	/**
	 * This array matches PACK_SKUS by index, and onCreate loops over PACK_SKUS.length, so the two
	 * arrays must keep the same length.
	 */
	static final int[] PACK_CREDITS = { 10, 50, 120 };

	/** True while the store is open; TeltevikLockedIconHelper polls it to see the user come back. */
	public static boolean sIsRunning = false;

	public static class Price {
		public final String readablePrice;
		public final double priceAmount;
		public final String priceCurrency;

		public Price(String readablePrice, double priceAmount, String priceCurrency) {
			this.readablePrice = readablePrice;
			this.priceAmount = priceAmount;
			this.priceCurrency = priceCurrency;
		}
	}

	private String mStoreSessionId;
	private boolean mOpenedToUnlockIcon;
	private String mIconToUnlock;
	private String mSourceScreen;
	private TextView mBalance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first here and cleared in onDestroy, so the flag is true for the whole life of the
		// activity.
		sIsRunning = true;
		Intent intent = getIntent();
		// A string extra the intent lacks comes back null and is passed on to analytics as null.
		mOpenedToUnlockIcon = intent.getBooleanExtra("com.teltevik.GENERATED_BY_TRYING_TO_UNLOCK_ICON", false);
		mIconToUnlock = intent.getStringExtra("com.teltevik.ICON_TRYING_TO_UNLOCK");
		mStoreSessionId = intent.getStringExtra("com.teltevik.ID");
		mSourceScreen = intent.getStringExtra("com.teltevik.SOURCE_SCREEN");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mBalance = new TextView(this);
		layout.addView(mBalance);
		ITeltevikPaymentCallback callback = Teltevik.getPaymentCallback();
		for (int i = 0; i < PACK_SKUS.length; i++) {
			Price price = callback == null ? null : callback.getPriceForSKU(PACK_SKUS[i]);
			Button pack = new Button(this);
			// With a quoted price a label reads "50 credits - " followed by readablePrice; with no
			// callback, or no price for the SKU, it is just "50 credits".
			pack.setText(PACK_CREDITS[i] + " credits" + (price == null ? "" : " - " + price.readablePrice));
			// The listener needs a final copy of the loop index, so that each button buys its own
			// pack.
			final int packIndex = i;
			pack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					buy(packIndex);
				}
			});
			layout.addView(pack);
		}
		setContentView(layout);
		showBalance();

		AnalyticsReporter.reportStoreEvent(StoreEventAction.openedStore, mStoreSessionId, TeltevikStoreManager.getUserCreditsLeft(), 0, 0,
				mOpenedToUnlockIcon, mIconToUnlock, mSourceScreen, null, null, callback == null ? null : callback.GetPaymentMethodName());
	}

	@Override
	protected void onDestroy() {
		sIsRunning = false;
		super.onDestroy();
	}

	private void showBalance() {
		mBalance.setText("Your credits: " + TeltevikStoreManager.getUserCreditsLeft());
	}

	/**
	 * The callback is read again at click time, so a callback registered after the store opened is
	 * still used.
	 */
	private void buy(int packIndex) {
		String sku = PACK_SKUS[packIndex];
		ITeltevikPaymentCallback callback = Teltevik.getPaymentCallback();
		Price price = callback == null ? null : callback.getPriceForSKU(sku);
		String method = callback == null ? null : callback.GetPaymentMethodName();
		// Reported before pay is called, so the start is recorded whatever the outcome.
		reportStoreEvent(StoreEventAction.startPurchseCredits, sku, price, method, 0);

		// pay runs synchronously on the UI thread inside the click; with no callback the status is
		// Failed.
		PaymentStatus status = callback == null ? PaymentStatus.Failed : callback.pay(sku);
		Log.i(TAG, "Payment for " + sku + ": " + status);
		if (status == PaymentStatus.Success) {
			// Credits are added before the report and the redraw, so both show the new balance.
			TeltevikStoreManager.addUserCreditsAvailable(PACK_CREDITS[packIndex]);
			reportStoreEvent(StoreEventAction.creditsPurchased, sku, price, method, PACK_CREDITS[packIndex]);
			showBalance();
			try {
				MediaPlayer player = MediaPlayer.create(this, R.raw.teltevik_bought_credits_sound);
				// MediaPlayer.create returns null when it cannot prepare the sound. A created
				// player releases itself when playback completes.
				if (player != null) {
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					player.start();
				}
			} catch (Throwable ex) {
				// A sound error is only logged; the credits were already added before this point.
				Log.e(true, TAG, "Could not play the bought credits sound", ex);
			}
		} else {
			// Every status other than Success comes here, including Failed.
			reportStoreEvent(StoreEventAction.userCancelled, sku, price, method, 0);
			Toast.makeText(this, "The payment did not go through", Toast.LENGTH_SHORT).show();
		}
	}

	private void reportStoreEvent(StoreEventAction action, String sku, Price price, String method, int amount) {
		// Read at report time, so after a purchase it already includes the new pack.
		int credits = TeltevikStoreManager.getUserCreditsLeft();
		AnalyticsReporter.reportStoreEvent(action, mStoreSessionId, credits, credits, amount, mOpenedToUnlockIcon, mIconToUnlock,
				mSourceScreen, sku, price, method);
	}
}
