/*
 * Starts the app and checks what Init prepares: the service, the Teltevik library, six sound slots
 * and the tab screen's intents. Login must show its login button. The test then draws the login
 * window into a bitmap and writes it out as a PNG, which NATIVE graphics mode makes a real
 * rendering.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;
import com.teltevik.Teltevik;

/** The start: Android creates Init, which starts IMService and Teltevik; the launcher shows Login. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void startShowsLogin() throws Exception {
		Login login = Host.start().get();
		// Everything checked below is set up after the service exists, so the test waits for it
		// first.
		assertTrue(Host.waitFor(() -> Init.imService != null, 30000));
		// Init's start: the library, the tab screen's intent for notifications, the sounds (slots 0 to 5)
		assertTrue(Teltevik.isInit());
		assertTrue(Host.waitFor(() -> Init.mSoundPoolMap != null && Init.mSoundPoolMap.size() == 6, 30000));
		assertEquals(MultiPurposeTab.class.getName(), Init.multiPurposeTabIntent.getComponent().getClassName());
		assertNotNull(Init.multiPurposeTabPendingIntent);
		assertEquals(login.getString(R.string.login), ((Button) login.findViewById(R.id.login_button)).getText().toString());

		View root = login.getWindow().getDecorView();
		// The decor view has already been laid out, so its width and height give the bitmap's
		// size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The screenshot system property sets the output path; without it the image goes to
		// target/login.png.
		try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot", "target/login.png"))) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
