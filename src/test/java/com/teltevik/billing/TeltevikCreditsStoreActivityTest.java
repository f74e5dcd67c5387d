package com.teltevik.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltevik.IconData;
import com.teltevik.Teltevik;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikStoreManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TeltevikCreditsStoreActivityTest {

	private Activity chat;
	private int credits;

	@Before
	public void initWithoutCredits() {
		Teltevik.init(RuntimeEnvironment.getApplication());
		chat = Robolectric.buildActivity(Activity.class).setup().get();
		for (int id = 9000; TeltevikStoreManager.getUserCreditsLeft() > 0; id++) {
			TeltevikStoreManager.unlockIconAndDecreaseCredits("test", new IconData(id, "test", true, null, false, null));
		}
		credits = TeltevikStoreManager.getUserCreditsLeft();
	}

	@After
	public void clearPaymentCallback() {
		Teltevik.registerPaymentCallback(null);
	}

	@Test
	public void lockedIconOpensTheStoreWhereNoPaymentSucceeds() {
		IconData locked = new IconData(501, "test", true, null, false, null);
		boolean[] used = { false };
		TeltevikLockedIconHelper helper = new TeltevikLockedIconHelper(TeltevikPhraseReplacementData.getDataParser(),
				data -> used[0] = true, null, new TextView(chat), new PopupWindow(chat), new View(chat), true, chat, "chat");

		helper.onIconClicked(new ImageView(chat), new ImageView(chat), locked, null);

		assertFalse(used[0]);
		Intent store = shadowOf(chat).getNextStartedActivity();
		assertEquals(TeltevikCreditsStoreActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("501.png", store.getStringExtra("com.teltevik.ICON_TRYING_TO_UNLOCK"));

		buyFirstPack(store);

		assertEquals(credits, TeltevikStoreManager.getUserCreditsLeft());
		assertTrue(TeltevikStoreManager.isIconLocked(locked));
		assertEquals("The payment did not go through", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void creditsAreAddedOnlyWhenThePaymentSucceeds() {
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

	private static void buyFirstPack(Intent intent) {
		Activity store = Robolectric.buildActivity(TeltevikCreditsStoreActivity.class, intent).setup().get();
		LinearLayout packs = (LinearLayout) ((ViewGroup) store.findViewById(android.R.id.content)).getChildAt(0);
		packs.getChildAt(1).performClick();
	}
}
