/*
 * Checks the About screen end to end in Robolectric: after login it builds About from the
 * side-menu intent, taps the web address and expects a browser VIEW intent, then clicks PayPal's
 * checkout button, runs the activity that button started and hands its result back to About. The
 * two helpers find views: views walks the view tree and text picks a TextView by its exact text.
 * The test then expects the cancel status and message, the ads flag still off and the offer still
 * shown.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.paypal.android.MEP.CheckoutButton;
import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.service.IMService;
import com.talrivan.tab.PreferencesTest;

/** About (job 46): app info, the web site, and the ads-free purchase through PayPal, which never gets paid here. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	/** The views under root of class type, in order. */
	static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
		// The root is added before its children, so matches come in depth-first tree order and the
		// first match is the topmost one on screen in layout order.
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				views(((ViewGroup) root).getChildAt(i), type, found);
			}
		}
		// Returns the list it was given, so callers can pass a fresh ArrayList and use the result
		// directly.
		return found;
	}

	/**
	 * Searches the whole decor view. The text must match exactly, not as a prefix. When no view
	 * matches it throws AssertionError, so a missing text fails the test just as an assert would.
	 */
	static TextView text(Activity screen, String shown) {
		for (TextView t : views(screen.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
			if (t.getText().toString().equals(shown)) {
				return t;
			}
		}
		throw new AssertionError("no text " + shown);
	}

	@Test
	public void showsInfoOpensWebSiteAndAdsFreePurchaseStaysUnpaid() throws Exception {
		// The flag is set before login and before the screen is built, so it is already in place
		// when they run.
		IMService.ENABLE_PAYPAL = true;
		MultiPurposeTab tabs = Host.login("aboutuser1", "secret1");
		Intent intent = PreferencesTest.sideMenu(tabs, 8);
		About about = Robolectric.buildActivity(About.class, intent).setup().get();

		TextView web = text(about, about.getString(R.string.web_url));
		// Only an ACTION_DOWN at (1,1) is sent, with no matching UP. The waitFor result is not
		// asserted, but a missing start would fail on the next line.
		web.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		Host.waitFor(() -> shadowOf(about).peekNextStartedActivity() != null, 30000);
		Intent browser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://" + about.getString(R.string.web_url), browser.getDataString());

		// Kept so its visibility can be checked after the payment ends.
		TextView offer = text(about, about.getString(R.string.dont_like_ads) + " USD$1.99 now!");
		// The checkout button is added to the screen later, so the test polls for up to 30 s
		// before clicking the first one found.
		assertTrue(Host.waitFor(() -> !views(about.getWindow().getDecorView(), CheckoutButton.class, new ArrayList<CheckoutButton>()).isEmpty(), 30000));
		views(about.getWindow().getDecorView(), CheckoutButton.class, new ArrayList<CheckoutButton>()).get(0).performClick();
		Intent checkout = shadowOf(about).getNextStartedActivityForResult().intent;
		assertNotNull(checkout);
		// The class comes from the started intent's component, so whichever checkout activity was
		// launched is the one that runs. Its result code is whatever it set during setup.
		Activity paypal = Robolectric.buildActivity(Class.forName(checkout.getComponent().getClassName()).asSubclass(Activity.class), checkout).setup().get();
		// Delivers that result code with null data to About's result handler.
		shadowOf(about).receiveResult(checkout, shadowOf(paypal).getResultCode(), null);

		// text is used as an assertion here: it throws if the status line is absent.
		text(about, "Status: CANCELED");
		text(about, "The transaction has been cancelled.");
		assertFalse(Init.tempNoAds);
		assertEquals(View.VISIBLE, offer.getVisibility());
	}
}
