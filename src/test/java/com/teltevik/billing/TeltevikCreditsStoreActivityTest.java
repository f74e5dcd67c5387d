/*
 * Tests TeltevikCreditsStoreActivity against a payment callback the test registers. A cancelled
 * payment must leave the credit count unchanged, and a successful one must add the first pack's
 * credits. Each purchase opens a fresh store and clicks child 1 of its first content view. A
 * second test expects opening the store to start the analytics service with an event that names
 * the store. The callback is removed after each test so later tests do not see it.
 */
package com.teltevik.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talrivan.Host;
import com.teltevik.Teltevik;
import com.teltevik.analytics.service.TeltevikAnalyticsService;
import com.teltevik.data.TeltevikStoreManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TeltevikCreditsStoreActivityTest {

	private Activity chat;
	private int credits;

	@Before
	public void initWithoutCredits() {
		Teltevik.init(RuntimeEnvironment.getApplication());
		chat = Robolectric.buildActivity(Activity.class).setup().get();
		// Checks compare against this count taken after init, not against zero.
		credits = TeltevikStoreManager.getUserCreditsLeft();
	}

	@After
	public void clearPaymentCallback() {
		Teltevik.registerPaymentCallback(null);
	}

	@Test
	public void creditsAreAddedOnlyWhenThePaymentSucceeds() {
		// A one-element array lets the same callback answer Cancelled for the first purchase and
		// Success for the second.
		PaymentStatus[] answer = { PaymentStatus.Cancelled };
		Teltevik.registerPaymentCallback(new ITeltevikPaymentCallback() {
			public TeltevikCreditsStoreActivity.Price getPriceForSKU(String productId) {
				return new TeltevikCreditsStoreActivity.Price("$0.99", 0.99, "USD");
			}

			public PaymentStatus pay(String id) {
				return answer[0];
			}

			public String GetPaymentMethodName() {
				return "test";
			}
		});

		buyFirstPack(new Intent(chat, TeltevikCreditsStoreActivity.class));
		assertEquals(credits, TeltevikStoreManager.getUserCreditsLeft());

		answer[0] = PaymentStatus.Success;
		buyFirstPack(new Intent(chat, TeltevikCreditsStoreActivity.class));
		assertEquals(credits + TeltevikCreditsStoreActivity.PACK_CREDITS[0], TeltevikStoreManager.getUserCreditsLeft());
	}

	@Test
	public void openingTheStoreIsReportedToTheAnalyticsQueue() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Cleared first so that only service starts caused by opening the store are examined.
		shadowOf(app).clearStartedServices();
		Robolectric.buildActivity(TeltevikCreditsStoreActivity.class, new Intent(chat, TeltevikCreditsStoreActivity.class)).setup();

		// each event goes to the analytics service's queue as a start of the service
		assertTrue(Host.waitFor(() -> {
			Intent started;
			// Each intent is removed as it is read, so a later poll sees only newer starts. A
			// missing extra becomes "null" through String.valueOf and does not match.
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				if (String.valueOf(started.getStringExtra(TeltevikAnalyticsService.SERIALIZED_EVENT_KEY)).contains("Teltevik Credits Store")) {
					return true;
				}
			}
			return false;
		}, 30000));
	}

	private static void buyFirstPack(Intent intent) {
		Activity store = Robolectric.buildActivity(TeltevikCreditsStoreActivity.class, intent).setup().get();
		LinearLayout packs = (LinearLayout) ((ViewGroup) store.findViewById(android.R.id.content)).getChildAt(0);
		// Index 1 is the row this test treats as the first pack, whose credit count is
		// PACK_CREDITS[0].
		packs.getChildAt(1).performClick();
	}
}
