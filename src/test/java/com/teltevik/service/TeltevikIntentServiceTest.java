package com.teltevik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.teltevik.Utils;
import com.teltevik.data.TeltevikStorageManager;
import com.teltevik.service.helper.KeywordsHelper;
import com.teltevik.service.utils.TeltevikServiceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class TeltevikIntentServiceTest {

	private Backend backend;

	@Before
	public void startBackend() throws Exception {
		backend = Backend.start(0);
		backend.setAsProxy();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	@Test
	public void syncAlarmStoresTheServersNewerKeywords() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearStartedServices();
		new TeltevikAlarmListener().onReceive(app, new Intent(TeltevikServiceUtils.ACTION_SYNC_WITH_SERVER));
		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals(TeltevikIntentService.class.getName(), sync.getComponent().getClassName());

		TeltevikIntentService service = Robolectric.buildService(TeltevikIntentService.class, sync).create().get();
		service.onHandleIntent(sync);

		String stored = KeywordsHelper.getInstance().getKeywordsVersion(app);
		assertEquals(1, Utils.compareVersionStrings(stored, bundledVersion(app, "teltevik_keywords")).result);
		File keywords = new File(TeltevikStorageManager.getInstance(app).getKeywordsDir(), TeltevikServiceUtils.KEYWORDS_FILE);
		assertTrue(new String(Files.readAllBytes(keywords.toPath()), StandardCharsets.UTF_8).contains("\"" + stored + "\""));
	}

	private static String bundledVersion(Context context, String rawName) throws Exception {
		int id = context.getResources().getIdentifier(rawName, "raw", context.getPackageName());
		String json = new String(context.getResources().openRawResource(id).readAllBytes(), StandardCharsets.UTF_8);
		Matcher version = Pattern.compile("\"version\"\\s*:\\s*\"([0-9.]+)\"").matcher(json);
		assertTrue(version.find());
		return version.group(1);
	}
}
