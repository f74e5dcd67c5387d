/*
 * Sets a new personal message with both social boxes ticked. The test waits for FriendList to log
 * an authentication error and checks that the friend still sees the new message through the
 * server. Neither success toast may appear.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.talrivan.Host;
import com.talrivan.R;

/**
 * Posting the new personal message to Facebook / Twitter (job 16): the app asks SocialAuth to sign in,
 * whose stand-in answers that sign-in is unavailable; nothing is posted, the status is still saved.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialPostTest {

	@Test
	public void postingTheStatusReachesSignInWhichIsUnavailable() throws Exception {
		Host.start();
		Friends.befriend("postusr1", "postfrn1");
		MultiPurposeTab tabs = Host.login("postusr1", "secret1");
		FriendList friends = Friends.shown(tabs, 1);
		Dialog status = OnlineStatusTest.openStatus(friends);
		CheckBox facebook = (CheckBox) status.findViewById(R.id.postToFB);
		CheckBox twitter = (CheckBox) status.findViewById(R.id.postToTwitter);
		assertEquals(View.VISIBLE, facebook.getVisibility());
		// Both boxes start ticked, so one OK posts to both networks.
		assertTrue(facebook.isChecked() && twitter.isChecked());

		((EditText) status.findViewById(R.id.custom_msg)).setText("Hello from the app");
		status.findViewById(R.id.online_status_ok_button).performClick();
		// The FriendList log tag with this message is how a failed sign-in shows from outside.
		assertTrue(Host.waitFor(() -> ShadowLog.getLogsForTag("FriendList").stream()
				.anyMatch(l -> l.msg.equals("Authentication Error")), 30000));
		// The friend's list from the server carries the new message, so saving does not depend on
		// posting.
		assertTrue(Friends.serverList("postfrn1").contains("<fusersign>Hello from the app</fusersign>"));
		// A condition that is never true makes this a plain 500 ms pause, so a late toast would
		// have time to show.
		Host.waitFor(() -> false, 500);
		assertNotEquals(friends.getString(R.string.post_msg_to_fb_complete), Friends.toast());
		assertNotEquals(friends.getString(R.string.post_msg_to_twitter_complete), Friends.toast());
	}
}
