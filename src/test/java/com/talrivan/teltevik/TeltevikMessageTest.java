package com.talrivan.teltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talrivan.Host;
import com.talrivan.R;
import com.talrivan.activity.Messaging;
import com.teltevik.Teltevik;

/** Job 52: a chat message with an icon goes out encoded, and the chat history shows sent and received icons. */
@RunWith(RobolectricTestRunner.class)
public class TeltevikMessageTest {

	@Test
	public void messageWithAnIconIsSentEncodedAndAReceivedOneShowsItsIcon() throws Exception {
		Messaging chat = TeltevikChat.openChat("tvcode1", "tvcode2");
		EditText box = (EditText) chat.findViewById(R.id.message);
		TextView history = (TextView) chat.findViewById(R.id.messageHistoryEditText);
		TeltevikChat.typeAndPickIcon(box, "I am happy", 101);
		// the friend's app is on line to get the message
		Host.otherApp("action=login&username=tvcode2&password=secret1");
		chat.findViewById(R.id.sendMessageButton).performClick();

		assertTrue(Host.waitFor(() -> history.getText().toString().contains("I am \uD83D\uDE04"), 30000));
		assertEquals(101, TeltevikChat.iconIds((Spanned) history.getText()).get(0).intValue());
		// what the friend's app gets: the text, with the icon encoded in it
		try (ServerSocket friendsApp = new ServerSocket(0)) {
			Host.otherApp("action=getFriendList&username=tvcode2&password=secret1&clientPort=" + friendsApp.getLocalPort());
			String line = Host.backend.im.pushed.stream().filter(l -> l.contains("type=message&from=tvcode1")).findFirst().get();
			String sent = URLDecoder.decode(line.replaceAll(".*&msg=([^&]*).*", "$1"), "UTF-8");
			assertNotEquals("I am happy ", sent);
			assertEquals(Arrays.asList(101), TeltevikChat.iconIds(Teltevik.decodeMessage(sent, null, null, false)));
		}

		// the friend answers with an icon of their own (their app encodes it with the same library)
		TeltevikChat.typeAndPickIcon(box, "so cool", 104);
		String answer = Teltevik.encodeMessage(box.getText());
		assertNotEquals("so cool ", answer);
		Host.otherApp("action=sendMessage&username=tvcode2&password=secret1&fusername=tvcode1&msg="
				+ URLEncoder.encode(URLEncoder.encode(answer, "UTF-8"), "UTF-8"));

		assertTrue(Host.waitFor(() -> TeltevikChat.iconIds((Spanned) history.getText()).size() == 2, 30000));
		assertEquals(Arrays.asList(101, 104), TeltevikChat.iconIds((Spanned) history.getText()));
		assertFalse(history.getText().toString().contains("cool"));
	}
}
