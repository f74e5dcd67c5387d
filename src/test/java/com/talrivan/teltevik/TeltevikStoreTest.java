package com.talrivan.teltevik;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowToast;

import com.talrivan.Host;
import com.talrivan.R;
import com.talrivan.activity.Messaging;
import com.teltevik.ITeltevikImageSpan;
import com.teltevik.billing.TeltevikCreditsStoreActivity;
import com.teltevik.data.TeltevikStoreManager;

/** Job 54: locked icons in the chat's keyboard spend the credits, then lead to the credits store, where no payment succeeds. */
@RunWith(RobolectricTestRunner.class)
public class TeltevikStoreTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void lockedIconsSpendTheCreditsThenLeadToTheStoreWhereNoPaymentSucceeds() throws Exception {
		Messaging chat = TeltevikChat.openChat("tvlock1", "tvlock2");
		EditText box = (EditText) chat.findViewById(R.id.message);
		View content = TeltevikChat.openKeyboard(chat);
		List<View> locked = new ArrayList<>();
		TeltevikChat.collectLockedCells(content, locked);
		// Faces: 105, 106 and 110 are locked; 10 starting credits unlock two at 5 each
		assertEquals(3, locked.size());
		assertEquals(10, TeltevikStoreManager.getUserCreditsLeft());

		shadowOf(app).clearNextStartedActivities();
		for (View cell : locked) {
			cell.performClick();
			Host.waitFor(() -> false, 1500);
		}
		assertEquals(0, TeltevikStoreManager.getUserCreditsLeft());
		assertEquals(2, box.getText().getSpans(0, box.length(), ITeltevikImageSpan.class).length);
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(TeltevikCreditsStoreActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("110.png", store.getStringExtra("com.teltevik.ICON_TRYING_TO_UNLOCK"));

		// the app registers no payment callback, so buying a pack does not go through
		TeltevikCreditsStoreActivity screen = Robolectric.buildActivity(TeltevikCreditsStoreActivity.class, store).setup().get();
		LinearLayout packs = (LinearLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		packs.getChildAt(1).performClick();
		assertEquals("The payment did not go through", ShadowToast.getTextOfLatestToast());
		assertEquals(0, TeltevikStoreManager.getUserCreditsLeft());
		assertEquals(2, box.getText().getSpans(0, box.length(), ITeltevikImageSpan.class).length);
	}
}
