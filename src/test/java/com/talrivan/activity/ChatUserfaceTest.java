/*
 * Gives the friend a photo and a sign through the friend's app, makes the two members friends and
 * opens the chat, then touches the face icon in the chat title. touch sends only an ACTION_DOWN
 * and goes through the chat's started activities until one of them is Userface; the test retries
 * once if none is found. It then checks the photo bitmap in the intent and the title the Userface
 * screen shows.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.talrivan.Host;
import com.talrivan.R;

/** Job 30: touching the friend's face in the chat's title opens the friend's big photo with the chat title. */
@RunWith(RobolectricTestRunner.class)
public class ChatUserfaceTest {

	/** Touches the view and returns the Userface screen it starts, or null. */
	private static Intent touch(Messaging chat, View face) throws InterruptedException {
		long now = SystemClock.uptimeMillis();
		face.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// A one-element array lets the lambda store the intent it finds, because captured locals
		// must be effectively final.
		Intent[] big = new Intent[1];
		Host.waitFor(() -> {
			// The loop stops at the first Userface intent and skips any other started screen; null
			// is kept if none comes within 10 s.
			for (Intent i = shadowOf(chat).getNextStartedActivity(); i != null && big[0] == null; i = shadowOf(chat).getNextStartedActivity()) {
				big[0] = Userface.class.getName().equals(i.getComponent().getClassName()) ? i : null;
			}
			return big[0] != null;
		}, 10000);
		return big[0];
	}

	@Test
	public void faceOpensBigPhoto() throws Exception {
		Host.start();
		Host.otherMember("ufcbob1");
		// regular_smile.png is base64-encoded and then URL-encoded, because base64 text can
		// contain + and =.
		String png = Base64.getEncoder().encodeToString(Files.readAllBytes(new File("src/main/res/raw/regular_smile.png").toPath()));
		Host.otherApp("action=updateOnlineStatus&username=ufcbob1&password=secret1&status=0&sign=" + URLEncoder.encode("out and about", "UTF-8")
				+ "&userface=" + URLEncoder.encode(png, "UTF-8"));
		MultiPurposeTab tabs = ChatScreens.loginWithFriend("ufcann1", "ufcbob1");
		Messaging chat = ChatScreens.openChat(tabs, "ufcbob1");

		View face = chat.findViewById(R.id.fuserfaceicon);
		Intent big = touch(chat, face);
		if (big == null) {
			// BitmapCache writes the downloaded face in the background; the first touch can read it too early
			big = touch(chat, face);
		}
		assertNotNull(big);
		Bitmap photo = big.getParcelableExtra("bigimagebitmap");
		assertEquals(128, photo.getWidth());

		Userface screen = Robolectric.buildActivity(Userface.class, big).setup().get();
		assertEquals("ufcbob1: out and about", screen.getTitle().toString());
	}
}
