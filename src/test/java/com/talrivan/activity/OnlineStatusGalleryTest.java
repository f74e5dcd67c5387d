package com.talrivan.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.talrivan.Host;
import com.talrivan.R;

/** Job 15: the own photo picked from the gallery (a class of its own: the app keeps its lists in statics). */
@RunWith(RobolectricTestRunner.class)
public class OnlineStatusGalleryTest {

	/** A photo picked from the gallery, which answers with the photo's address only, becomes the new photo that friends see. */
	@Test
	public void photoPickedFromTheGalleryReachesFriends() throws Exception {
		Host.start();
		Friends.befriend("statusr2", "statfrn2");
		MultiPurposeTab tabs = Host.login("statusr2", "secret1");
		Dialog status = OnlineStatusTest.openStatus(Friends.shown(tabs, 1));
		status.findViewById(R.id.dp).performClick();
		UserfaceGallery gallery = Robolectric.buildActivity(UserfaceGallery.class, shadowOf((Activity) tabs).getNextStartedActivity()).setup().get();
		gallery.findViewById(R.id.btnLaunch).performClick();
		Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
		File picked = new File(Environment.getExternalStorageDirectory(), "face.jpg");
		Files.write(picked.toPath(), Members.jpeg(0x2E7D32));
		shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		gallery.findViewById(R.id.btnOk).performClick();
		assertTrue(Host.waitFor(() -> FriendList.imageViewChange, 30000));
		status.findViewById(R.id.online_status_ok_button).performClick();
		assertTrue(Host.waitFor(() -> !Friends.serverList("statfrn2").contains("<fuserface>default.gif</fuserface>"), 30000));
	}
}
