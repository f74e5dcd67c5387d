/*
 * Opens the emoticon keyboard from the chat, picks an icon, sends the message and reads the
 * friend's pushed line. After the pick the box must hold exactly one ITeltevikImageSpan. The
 * pushed text must contain "smile", so the icon travels as its phrase rather than as an image.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Editable;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;
import com.teltevik.ITeltevikImageSpan;
import com.teltevik.TeltevikEditText;

/** Job 29: an icon picked on the Teltevik emoticon keyboard goes into the chat message and reaches the friend as its phrase. */
@RunWith(RobolectricTestRunner.class)
public class ChatTeltevikTest {

	@Test
	public void keyboardIconIsSent() throws Exception {
		MultiPurposeTab tabs = ChatScreens.loginWithFriend("telann1", "telbob1");
		java.io.BufferedReader bob = ChatScreens.friendApp("telbob1");
		Messaging chat = ChatScreens.openChat(tabs, "telbob1");
		TeltevikEditText box = (TeltevikEditText) chat.findViewById(R.id.message);
		box.requestFocus();

		chat.findViewById(R.id.emoticons_button).performClick();
		assertTrue(Host.waitFor(() -> shadowOf(Init.instance).getLatestPopupWindow() != null, 30000));
		PopupWindow keyboard = shadowOf(Init.instance).getLatestPopupWindow();
		View content = keyboard.getContentView();
		// The popup content is measured and laid out by hand at 480 by 400, so its icon views
		// exist before they are looked up.
		content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		content.layout(0, 0, 480, 400);
		// findViewById finds the first icon in the grid, and the click below goes to its parent
		// cell.
		Host.waitFor(() -> content.findViewById(R.id.teltevik_ebp_emoticons_item_emoticon) != null, 30000);
		((View) content.findViewById(R.id.teltevik_ebp_emoticons_item_emoticon).getParent()).performClick();
		Editable text = box.getText();
		assertEquals(1, text.getSpans(0, text.length(), ITeltevikImageSpan.class).length);

		chat.findViewById(R.id.sendMessageButton).performClick();
		// A non-empty history only shows that the send went through; the phrase itself is checked
		// on the friend's side.
		assertTrue(Host.waitFor(() -> ChatScreens.history(chat).length() > 0, 30000));
		String line = ChatScreens.next(bob, "type=message");
		assertNotNull(line);
		assertTrue(line, line.contains("from=telann1&msg=") && line.contains("smile"));
	}
}
