package com.talrivan.teltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.talrivan.Host;
import com.talrivan.R;
import com.talrivan.activity.Messaging;
import com.teltevik.ITeltevikImageSpan;
import com.teltevik.Teltevik;
import com.teltevik.TeltevikWordMarkerSpan;

/** Job 51: in the chat's message box a known phrase is marked, its icons are offered in a popup, and a tap puts one in. */
@RunWith(RobolectricTestRunner.class)
public class TeltevikPhrasesTest {

	/**
	 * Its shadow is where the latest popup window is looked up.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void phraseTypedInTheChatIsMarkedAndAChosenIconGoesIn() throws Exception {
		Messaging chat = TeltevikChat.openChat("tvmark1", "tvmark2");
		EditText box = (EditText) chat.findViewById(R.id.message);
		box.append("I am happy");
		// Marking and the popup can arrive at different times, so the wait requires both together.
		assertTrue(Host.waitFor(() -> box.getText().getSpans(0, box.length(), TeltevikWordMarkerSpan.class).length == 1
				&& shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing(), 30000));

		TeltevikWordMarkerSpan[] marks = box.getText().getSpans(0, box.length(), TeltevikWordMarkerSpan.class);
		assertEquals(1, marks.length);
		// The marker covers only the known word, not the whole text typed.
		assertEquals("happy", box.getText().subSequence(box.getText().getSpanStart(marks[0]), box.getText().getSpanEnd(marks[0])).toString());
		PopupWindow suggestions = shadowOf(app).getLatestPopupWindow();
		assertTrue(suggestions.isShowing());
		// Icons are found by the content description "<id>.png".
		assertNotNull(TeltevikChat.findByDescription(suggestions.getContentView(), "110.png"));

		((View) TeltevikChat.findByDescription(suggestions.getContentView(), "101.png").getParent()).performClick();
		// The span may appear only after the click, so this waits for it.
		assertTrue(Host.waitFor(() -> box.getText().getSpans(0, box.length(), ITeltevikImageSpan.class).length == 1, 30000));
		ITeltevikImageSpan[] icons = box.getText().getSpans(0, box.length(), ITeltevikImageSpan.class);
		assertEquals(1, icons.length);
		assertEquals(101, icons[0].getIcon().id);
		// The rebuilt text gives the icon's word back followed by a space.
		assertEquals("I am happy ", Teltevik.getOriginalString(chat, box.getText()));
	}
}
