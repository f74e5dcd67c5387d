package com.talrivan.teltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.talrivan.Host;
import com.talrivan.R;
import com.talrivan.activity.Messaging;
import com.teltevik.ITeltevikImageSpan;
import com.teltevik.Teltevik;
import com.teltevik.TeltevikImageSpan;

/** Job 53: the chat's emoticons button opens the emoticon keyboard; a tap on an icon it shows puts it in the message box, a word typed after it and backspace next to it keep it, backspace on it takes it out. */
@RunWith(RobolectricTestRunner.class)
public class TeltevikKeyboardTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void emoticonsButtonOfTheChatPutsAnIconInAndItsBackspaceTakesItOut() throws Exception {
		Messaging chat = TeltevikChat.openChat("tvkeys1", "tvkeys2");
		EditText box = (EditText) chat.findViewById(R.id.message);
		View content = TeltevikChat.openKeyboard(chat);

		// with no recent icons yet the keyboard opens on "Faces", whose first icon is smile (101);
		// once the keyboard shows it, the image loader holds it, and the tap puts it in from there
		ImageView first = (ImageView) content.findViewById(com.teltevik.R.id.teltevik_ebp_emoticons_item_emoticon);
		assertTrue(Host.waitFor(() -> first.getDrawable() != null, 30000));
		((View) first.getParent()).performClick();
		assertTrue(Host.waitFor(() -> box.getText().getSpans(0, box.length(), ITeltevikImageSpan.class).length == 1, 30000));
		ITeltevikImageSpan[] icons = box.getText().getSpans(0, box.length(), ITeltevikImageSpan.class);
		assertEquals(1, icons.length);
		assertEquals(101, icons[0].getIcon().id);
		assertTrue(icons[0] instanceof TeltevikImageSpan);
		assertEquals("smile ", Teltevik.getOriginalString(chat, box.getText()));

		// a word typed after it keeps the icon
		box.append("hi");
		Host.waitFor(() -> false, 200);
		assertEquals(java.util.Arrays.asList(101), TeltevikChat.iconIds(box.getText()));
		assertEquals("smile hi", Teltevik.getOriginalString(chat, box.getText()));

		// the keyboard's backspace takes the word and the space, keeping the icon, then the icon
		View backspace = content.findViewById(com.teltevik.R.id.teltevik_ebp_backspace_button);
		for (int i = 0; i < 3; i++) {
			press(backspace);
		}
		assertEquals(java.util.Arrays.asList(101), TeltevikChat.iconIds(box.getText()));
		press(backspace);
		assertEquals("", box.getText().toString());
	}

	private static void press(View backspace) throws InterruptedException {
		long now = SystemClock.uptimeMillis();
		backspace.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		backspace.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		Host.waitFor(() -> false, 100);
	}
}
