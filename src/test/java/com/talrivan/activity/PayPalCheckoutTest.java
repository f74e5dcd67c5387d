package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.paypal.android.MEP.PayPalActivity;
import com.talrivan.Host;
import com.talrivan.R;
import com.talrivan.service.IMService;
import com.talrivan.tab.PreferencesTest;

/** Call credit (job 47) through PayPal, set up at the app's start: BuyCallCredit's checkout ends cancelled (unpaid), About never opened. */
@RunWith(RobolectricTestRunner.class)
public class PayPalCheckoutTest {

	@Test
	public void payPalCheckoutFromBuyCallCreditStaysUnpaid() throws Exception {
		MultiPurposeTab tabs = Host.login("paypaluser1", "secret1");
		Intent intent = PreferencesTest.sideMenu(tabs, 5);
		BuyCallCredit screen = Robolectric.buildActivity(BuyCallCredit.class, intent).setup().get();
		TextView price = (TextView) screen.findViewById(R.id.creditValue);
		TextView paypal = (TextView) screen.findViewById(R.id.paypalBtn);
		assertTrue(Host.waitFor(() -> price.getText().toString().startsWith("USD0.99") && paypal.getVisibility() == View.VISIBLE, 30000));
		// the checkout pays the server's own PayPal account
		assertEquals("payments@im-service.example", IMService.PAYPAL_RECEIPIENT);

		paypal.performClick();
		Robolectric.buildActivity(PayPalActivity.class, Host.started(PayPalActivity.class, 30000)).setup();
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "The transaction has been cancelled.".equals(((TextView) ShadowAlertDialog.getLatestAlertDialog()
						.findViewById(android.R.id.message)).getText().toString()), 30000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("0 hr 0 min 0 sec ", ((TextView) screen.findViewById(R.id.balanceValue)).getText().toString());
		assertTrue(Host.otherApp("action=getCallCredit&username=paypaluser1&password=secret1").contains("<getCallCredit>0<"));
	}
}
