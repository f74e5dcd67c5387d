package com.teltevik;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.teltevik.data.TeltevikPhraseReplacementData;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the library as the app does (Teltevik.init) and waits until the bundled keywords are in
 * use: the sync thread parses them and hands the parser to the main thread.
 */
final class TeltevikTestSupport {

	private TeltevikTestSupport() {
	}

	static void initAndWaitForKeywords() throws InterruptedException {
		Teltevik.init(RuntimeEnvironment.getApplication());
		long deadline = System.currentTimeMillis() + 30000;
		while (TeltevikPhraseReplacementData.getDataParser().isEmpty() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertFalse("bundled keywords were not loaded", TeltevikPhraseReplacementData.getDataParser().isEmpty());
	}

	static void idleMainLooper() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
