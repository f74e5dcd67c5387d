package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;

/** Job 25: a line over 250 characters is refused with a toast; a chat line typed and sent reaches the friend; the friend's line, and a new personal message in the title, show in the open chat; both lines are there when the chat is opened again. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageTest {

	@Test
	public void sentLineReachesFriendAndReplyShows() throws Exception {
		MultiPurposeTab tabs = ChatScreens.loginWithFriend("msgann1", "msgbob1");
		java.io.BufferedReader bob = ChatScreens.friendApp("msgbob1");
		Messaging chat = ChatScreens.openChat(tabs, "msgbob1");
		// a line longer than 250 characters is refused with a toast
		EditText box = (EditText) chat.findViewById(R.id.message);
		box.setText(new String(new char[251]).replace('\0', 'a'));
		Toast toast = ShadowToast.getLatestToast();
		assertEquals(chat.getString(R.string.email_count_reach_limit), ((TextView) toast.getView().findViewById(R.id.text)).getText().toString());
		assertEquals("", box.getText().toString());

		ChatScreens.send(chat, "hello bob");
		assertTrue(Host.waitFor(() -> ChatScreens.history(chat).contains("hello bob"), 30000));
		String line = ChatScreens.next(bob, "type=message");
		assertTrue(line, line.contains("from=msgann1&msg=hello bob&flash=false"));

		assertEquals("<result><messaging>1</messaging></result>", ChatScreens.receive("msgbob1", "msgann1", "hi ann"));
		assertTrue(Host.waitFor(() -> ChatScreens.history(chat).contains("hi ann"), 30000));

		Host.otherApp("action=updateOnlineStatus&username=msgbob1&password=secret1&status=0&sign=gone+fishing");
		TextView title = (TextView) chat.findViewById(R.id.title);
		assertTrue(Host.waitFor(() -> title.getText().toString().equals("msgbob1: gone fishing"), 30000));

		// both lines are kept: the chat closed and opened again shows them
		assertTrue(Host.waitFor(() -> DatabaseUtils.queryNumEntries(Init.myDbHelper.getReadableDatabase(), "message_history") == 2, 30000));
		assertTrue(Host.waitFor(() -> chat.findViewById(R.id.relativeLayout0).getVisibility() == View.GONE, 30000));
		chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(chat.isFinishing());
		Messaging again = ChatScreens.openChat(tabs, "msgbob1");
		assertTrue(Host.waitFor(() -> ChatScreens.history(again).contains("hi ann"), 30000));
		assertTrue(ChatScreens.history(again).contains("hello bob"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // a sandbox of its own: the app keeps the other test's friends list in its statics
	public void sendWorksAgainAfterAnOfflineTry() throws Exception {
		MultiPurposeTab tabs = ChatScreens.loginWithFriend("offann2", "offbob2");
		Messaging chat = ChatScreens.openChat(tabs, "offbob2");
		ConnectivityManager cm = (ConnectivityManager) Init.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		ChatScreens.send(chat, "sent later");
		shadowOf(cm).setActiveNetworkInfo(online);

		// the network is back: a tap on Send sends the line still in the box
		View button = chat.findViewById(R.id.sendMessageButton);
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(Host.waitFor(() -> ChatScreens.history(chat).contains("sent later"), 30000));

		// the same line from the friend shows in a received bubble, not in the sent one's art
		ChatScreens.receive("offbob2", "offann2", "sent later");
		assertTrue(Host.waitFor(() -> ChatScreens.history(chat).indexOf("sent later") != ChatScreens.history(chat).lastIndexOf("sent later"), 30000));
		Spanned shown = (Spanned) ((TextView) chat.findViewById(R.id.messageHistoryEditText)).getText();
		assertNotEquals(bubbleColour(shown, shown.toString().indexOf("sent later")), bubbleColour(shown, shown.toString().lastIndexOf("sent later")));
	}

	static int bubbleColour(Spanned shown, int at) {
		ImageSpan bubble = shown.getSpans(at, at + 1, ImageSpan.class)[0];
		return ((BitmapDrawable) bubble.getDrawable()).getBitmap().getPixel(0, 0);
	}
}
