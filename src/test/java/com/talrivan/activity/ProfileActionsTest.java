package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;

/** From a member's profile: like, friend request, email, report and block, share (stand-in: refused) (job 37). */
@RunWith(RobolectricTestRunner.class)
public class ProfileActionsTest {

	@Test
	public void fromProfileLikeBefriendReportBlockEmailAndShareRefused() throws Exception {
		Host.start();
		MemberListScreen.youngWoman("pstar1");
		Members.uploadHeaders("pstar1", 1);
		Host.otherMember("pfan01");
		Members.uploadHeaders("pfan01", 1);
		Members.uploadFace("pfan01");
		MultiPurposeTab tabs = Host.login("pfan01", "secret1");
		Profile profile = ProfileTest.openFromMembers(tabs, "pstar1");

		// like: pstar1 becomes a favourite, and pstar1's profile counts the like
		View like = profile.findViewById(R.id.like);
		assertTrue(Host.waitFor(() -> like.hasOnClickListeners(), 30000));
		like.performClick();
		assertTrue(Host.waitFor(() -> "Liked!".equals(ProfileTest.toast()), 30000));
		assertTrue(Host.otherApp("action=isFavorites&username=pfan01&password=secret1&fusername=pstar1").contains(">1<"));
		// a search on the members tab fetches pstar1 again: the row and the profile count the like
		Init.tabHost.setCurrentTab(1);
		MemberList members = (MemberList) tabs.getLocalActivityManager().getCurrentActivity();
		assertTrue(Host.waitFor(() -> members.getListView().getChildCount() > 0, 30000));
		MemberListScreen.openSearch(members).findViewById(R.id.search_friend_ok_button).performClick();
		ListView list = members.getListView();
		assertTrue(Host.waitFor(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				TextView name = (TextView) row.findViewById(R.id.username), count = (TextView) row.findViewById(R.id.interested);
				if (name != null && "pstar1".equals(name.getText().toString()) && "1".equals(count.getText().toString())) {
					return true;
				}
			}
			return false;
		}, 30000));
		TextView likes = (TextView) ProfileTest.openFromMembers(tabs, "pstar1").findViewById(R.id.interested);
		assertTrue(Host.waitFor(() -> "1".equals(likes.getText().toString()), 30000));

		// friend request
		shadowOf(profile).clickMenuItem(3);
		assertTrue(Host.waitFor(() -> profile.getString(R.string.request_sent).equals(ProfileTest.toast()), 30000));
		assertTrue(Host.otherApp("action=getFriendList&username=pstar1&password=secret1").contains("<fusername>pfan01</fusername>"));

		// email
		shadowOf(profile).clickMenuItem(6);
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.subject) != null, 30000));
		android.app.Dialog compose = ShadowDialog.getLatestDialog();
		Host.waitFor(() -> false, 1500);
		assertTrue(compose.isShowing());
		((EditText) compose.findViewById(R.id.subject)).setText("Hi there");
		((TextView) compose.findViewById(R.id.message_content)).setText("Nice photos");
		compose.findViewById(R.id.button_send).performClick();
		assertTrue(Host.waitFor(() -> Members.server("action=getEmailList&username=pstar1&password=secret1").contains("Hi there"), 30000));
		assertTrue(Host.waitFor(() -> profile.getString(R.string.email_sent).equals(MemberListScreen.alert()), 30000));

		// report and block
		profile.findViewById(R.id.reportbutton).performClick();
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.description) != null, 30000));
		android.app.Dialog report = ShadowDialog.getLatestDialog();
		CheckBox block = (CheckBox) report.findViewById(R.id.blockCheckbox);
		// the dialog sets the box from the server's answer in the background first
		Host.waitFor(() -> false, 3000);
		((EditText) report.findViewById(R.id.description)).setText("sends links");
		block.performClick();
		assertTrue(Host.waitFor(() -> profile.getString(R.string.block_member_success).equals(ProfileTest.toast()), 30000));
		report.findViewById(R.id.report_ok_button).performClick();
		java.util.List<String[]> reports = ReflectionHelpers.getField(Host.backend.im, "reports");
		assertTrue(Host.waitFor(() -> !reports.isEmpty(), 30000));
		assertEquals("Spam | sends links", reports.get(reports.size() - 1)[2]);
		assertTrue(Host.otherApp("action=isMemberBlocked&username=pfan01&password=secret1&fusername=pstar1").contains(">1<"));

		// share: sign-in to the social networks is refused, nothing is posted
		ShadowLog.clear();
		profile.findViewById(R.id.socialbutton).performClick();
		assertTrue(ShadowLog.getLogsForTag("Profile").stream().anyMatch(l -> l.msg.contains("Authentication Error")));
	}

	/**
	 * Without header photos of my own I cannot ask for friendship, without a face picture I cannot email.
	 * Runs in a sandbox of its own (GraphicsMode), as after the app's own start: the other test leaves
	 * its user's favourites in the app's statics.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void friendRequestNeedsMyPhotoAndEmailMyFace() throws Exception {
		Host.start();
		Host.otherMember("pshy01");
		Profile profile = ProfileTest.openFromFavorites("pnoph01", "pshy01");

		shadowOf(profile).clickMenuItem(3);
		assertTrue(Host.waitFor(() -> profile.getString(R.string.complete_profile).equals(ProfileTest.toast()), 30000));
		assertFalse(Host.otherApp("action=getFriendList&username=pshy01&password=secret1").contains("pnoph01"));

		shadowOf(profile).clickMenuItem(6);
		assertTrue(Host.waitFor(() -> profile.getString(R.string.upload_userface).equals(ProfileTest.toast()), 30000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
