package com.talrivan.teltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.talrivan.Host;
import com.talrivan.R;
import com.talrivan.activity.Messaging;
import com.teltevik.ITeltevikImageSpan;
import com.teltevik.billing.TeltevikCreditsStoreActivity;
import com.teltevik.data.TeltevikStoreManager;

/** Job 54: with no credits, a locked icon in the chat's keyboard leads to the credits store, where no payment succeeds. */
@RunWith(RobolectricTestRunner.class)
public class TeltevikStoreTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aLockedIconStaysLockedWithoutAPayment() throws Exception {
		Messaging chat = TeltevikChat.openChat("tvlock1", "tvlock2");
		EditText box = (EditText) chat.findViewById(R.id.message);
		View content = TeltevikChat.openKeyboard(chat);
		List<View> locked = new ArrayList<>();
		TeltevikChat.collectLockedCells(content, locked);
		// Faces has locked icons, and a new user has no credits: a tap leads to the store
		assertFalse(locked.isEmpty());
		assertEquals(0, TeltevikStoreManager.getUserCreditsLeft());
		View cell = locked.get(0);
		Intent store = tapLocked(cell);
		String icon = store.getStringExtra("com.teltevik.ICON_TRYING_TO_UNLOCK");
		assertTrue(icon, icon.endsWith(".png"));

		// the app registers no payment callback, so buying a pack does not go through
		ActivityController<TeltevikCreditsStoreActivity> screen = Robolectric.buildActivity(TeltevikCreditsStoreActivity.class, store).setup();
		LinearLayout packs = (LinearLayout) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
		packs.getChildAt(1).performClick();
		assertEquals("The payment did not go through", ShadowToast.getTextOfLatestToast());
		screen.pause().stop().destroy();
		Host.waitFor(() -> false, 1500);

		// back in the chat the icon is still locked: nothing went in, and a tap leads to the store again
		assertEquals(0, TeltevikStoreManager.getUserCreditsLeft());
		assertEquals(0, box.getText().getSpans(0, box.length(), ITeltevikImageSpan.class).length);
		assertEquals(icon, tapLocked(cell).getStringExtra("com.teltevik.ICON_TRYING_TO_UNLOCK"));
		assertEquals(0, box.getText().getSpans(0, box.length(), ITeltevikImageSpan.class).length);
	}

	/** Taps a locked icon and returns the store screen it starts. */
	private Intent tapLocked(View cell) throws InterruptedException {
		shadowOf(app).clearNextStartedActivities();
		cell.performClick();
		assertTrue(Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 30000));
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(TeltevikCreditsStoreActivity.class.getName(), store.getComponent().getClassName());
		return store;
	}
}
