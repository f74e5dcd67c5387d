package com.talrivan.activity;

import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talrivan.Host;
import com.talrivan.R;

/** The tab screen's header shows the user's own photo once it is downloaded (job 9); a class of its own, as FriendList keeps its receiver in statics. */
@RunWith(RobolectricTestRunner.class)
public class TabScreenPhotoTest {

	@Test
	public void ownPhotoShowsInTheHeader() throws Exception {
		Host.start();
		Host.otherMember("tabface1");
		Members.uploadFace("tabface1");
		MultiPurposeTab tabs = Host.login("tabface1", "secret1");

		ImageView face = (ImageView) tabs.findViewById(R.id.tab_userface);
		assertTrue(Host.waitFor(() -> face.getDrawable() instanceof BitmapDrawable, 30000));
	}
}
