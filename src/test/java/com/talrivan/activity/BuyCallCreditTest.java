/*
 * Logs in and opens BuyCallCredit from side-menu entry 5, then waits for the zero balance and a
 * USD0.99 price. It presses the billing button and checks that nothing changes on screen or on the
 * server. It presses the social button and expects the earn-credit toast with earned credit still
 * 0. Last it waits for the PayPal button, builds the started PayPalActivity, waits for the
 * cancellation alert and dismisses it, checking the balance again. The toast helper reads the
 * latest toast's text.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.paypal.android.MEP.PayPalActivity;
import com.talrivan.Host;
import com.talrivan.R;
import com.talrivan.service.IMService;
import com.talrivan.tab.PreferencesTest;

/**
 * Call credit (job 47): the balance and the store's prices show; a purchase through the billing stand-in stays unpaid,
 * and so does PayPal's checkout, set up at login (About never opened): it ends cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyCallCreditTest {

	/**
	 * Returns null when no toast was shown. It reads the text through R.id.text inside the toast's
	 * view.
	 */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void showsBalanceAndPricesAndBuyingStaysUnpaid() throws Exception {
		MultiPurposeTab tabs = Host.login("credituser1", "secret1");
		Intent intent = PreferencesTest.sideMenu(tabs, 5);
		BuyCallCredit screen = Robolectric.buildActivity(BuyCallCredit.class, intent).setup().get();
		TextView balance = (TextView) screen.findViewById(R.id.balanceValue);
		TextView price = (TextView) screen.findViewById(R.id.creditValue);
		// The expected balance ends with a space and is matched exactly.
		assertTrue(Host.waitFor(() -> balance.getText().toString().equals("0 hr 0 min 0 sec "), 30000));
		// Only the prefix is compared, so anything after the price is ignored.
		assertTrue(Host.waitFor(() -> price.getText().toString().startsWith("USD0.99"), 30000));

		// the store stand-in ends the purchase as cancelled by the user: the screen stays as it was, with no message
		Dialog before = ShadowDialog.getLatestDialog();
		screen.findViewById(R.id.contBtn).performClick();
		// The condition is never true, so this only waits about 1.5 s for the purchase to end.
		Host.waitFor(() -> false, 1500);
		assertEquals(null, toast());
		assertEquals(before, ShadowDialog.getLatestDialog());
		assertFalse(screen.isFinishing());
		assertTrue(screen.findViewById(R.id.contBtn).isShown());
		assertEquals("0 hr 0 min 0 sec ", balance.getText().toString());
		assertTrue(price.getText().toString().startsWith("USD0.99"));
		// The server is asked directly whether the credit changed.
		assertTrue(Host.otherApp("action=getCallCredit&username=credituser1&password=secret1").contains("<getCallCredit>0<"));

		screen.findViewById(R.id.socialButton).performClick();
		assertTrue(Host.waitFor(() -> screen.getString(R.string.call_earn_credit_info).equals(toast()), 30000));
		assertTrue(Host.otherApp("action=getCallCredit&username=credituser1&password=secret1").contains("<earnedCredit>0<"));

		TextView paypal = (TextView) screen.findViewById(R.id.paypalBtn);
		assertTrue(Host.waitFor(() -> paypal.getVisibility() == View.VISIBLE, 30000));
		// the checkout pays the server's own PayPal account
		assertEquals("payments@im-service.example", IMService.PAYPAL_RECEIPIENT);
		paypal.performClick();
		// The checkout intent is awaited for up to 30 s and then run as an activity.
		Robolectric.buildActivity(PayPalActivity.class, Host.started(PayPalActivity.class, 30000)).setup();
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "The transaction has been cancelled.".equals(((TextView) ShadowAlertDialog.getLatestAlertDialog()
						.findViewById(android.R.id.message)).getText().toString()), 30000));
		// Dismisses the alert. The balance on screen and on the server must still be zero.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("0 hr 0 min 0 sec ", balance.getText().toString());
		assertTrue(Host.otherApp("action=getCallCredit&username=credituser1&password=secret1").contains("<getCallCredit>0<"));
	}
}
