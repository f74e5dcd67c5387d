/*
 * Picks a smiley from the chat's emoticon strip and checks that the message box holds one image
 * span. It sends the message and expects the friend's stream to carry Init.smiley.Imgstr[0]. A
 * reference pixel from the smile image is then searched for in the history's picture spans. After
 * the history is cleared, a plain incoming message must not draw the smile, while an incoming ":)"
 * must.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;

/** Job 29: a smiley picked from the chat's emoticon strip goes into the message as an icon, is sent as its code and is drawn in the history's bubble, as is the friend's. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatEmoticonTest {

	/**
	 * Plain text that is not Spanned counts as 0 icons.
	 */
	private static int icons(TextView view) {
		CharSequence text = view.getText();
		return text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length : 0;
	}

	/** Whether a picture in the history has a pixel of the colour. */
	private static boolean drawn(TextView view, int color) {
		// Only BitmapDrawable spans are scanned, pixel by pixel. The scan stops at the first pixel
		// that matches.
		Spanned text = (Spanned) view.getText();
		for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
			if (span.getDrawable() instanceof BitmapDrawable) {
				Bitmap b = ((BitmapDrawable) span.getDrawable()).getBitmap();
				for (int x = 0; x < b.getWidth(); x++) {
					for (int y = 0; y < b.getHeight(); y++) {
						if (b.getPixel(x, y) == color) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	@Test
	public void smileyIsPickedSentAndShownAsIcon() throws Exception {
		MultiPurposeTab tabs = ChatScreens.loginWithFriend("emoann1", "emobob1");
		java.io.BufferedReader bob = ChatScreens.friendApp("emobob1");
		Messaging chat = ChatScreens.openChat(tabs, "emobob1");

		// Menu.FIRST is the id of the first options item.
		shadowOf(chat).clickMenuItem(android.view.Menu.FIRST);
		Gallery strip = (Gallery) chat.findViewById(R.id.gallery);
		assertTrue(Host.waitFor(() -> strip.getVisibility() == View.VISIBLE, 30000));
		// Clicks position 0 with no view and id 0.
		strip.performItemClick(null, 0, 0);
		EditText box = (EditText) chat.findViewById(R.id.message);
		assertEquals(1, icons(box));

		chat.findViewById(R.id.sendMessageButton).performClick();
		TextView history = (TextView) chat.findViewById(R.id.messageHistoryEditText);
		assertTrue(Host.waitFor(() -> icons(history) > 0, 30000));
		String line = ChatScreens.next(bob, "type=message");
		assertNotNull(line);
		// The line is passed as the failure message so a mismatch shows what was sent.
		assertTrue(line, line.contains("msg=" + Init.smiley.Imgstr[0]));

		// The pixel at (16,16) of the smile image is the reference colour.
		int smile = BitmapFactory.decodeResource(chat.getResources(), R.raw.regular_smile).getPixel(16, 16);
		assertTrue(drawn(history, smile));
		// Cleared so the sent smiley cannot satisfy the checks that follow.
		history.setText("");
		ChatScreens.receive("emobob1", "emoann1", "plain");
		assertTrue(Host.waitFor(() -> ChatScreens.history(chat).contains("plain"), 30000));
		assertFalse(drawn(history, smile));
		ChatScreens.receive("emobob1", "emoann1", ":)");
		assertTrue(Host.waitFor(() -> drawn(history, smile), 30000));
	}
}
