package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.service.IMService;

/**
 * The start of the meditation flavour (job 45), the README's second start command: the flavour is
 * chosen at start (system property meditation=true); the tab screen shows the session button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeditationStartTest {

	@BeforeClass
	public static void chooseMeditationFlavour() {
		System.setProperty("meditation", "true");
	}

	@Test
	public void startShowsTheMeditationTabScreen() throws Exception {
		MultiPurposeTab tabs = Host.login("meditator2", "secret1");
		assertTrue(IMService.isMeditation);
		assertEquals(View.VISIBLE, MultiPurposeTab.pauseMeditation.getVisibility());
		assertEquals(tabs.getString(R.string.meditation_settings), MultiPurposeTab.pauseMeditation.getText().toString());
		// Init's sounds (slots 0 to 5) and the session sounds (6 to 17)
		assertTrue(Host.waitFor(() -> Init.mSoundPoolMap != null && Init.mSoundPoolMap.size() == 18, 30000));

		View root = tabs.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot", "target/meditation.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
