/*
 * Covers login end to end. A new member is signed up with full profile fields and befriended
 * through direct server requests, then must log in as the service's user and see a non-empty
 * friend list. A wrong password for a known member must put exactly the login_failed text in the
 * error field and leave the screen open.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.service.IMService;

/** Log in from the start and reach the tab screen; a wrong password stays on Login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void newUserLogsInAndSeesFriendsTab() throws Exception {
		Host.start();
		Host.otherMember("david1");
		Host.otherApp("action=signUpUser&username=carol&password=secret1&email=carol@mail.example&sex=Female"
				+ "&birthDay=1&birthMonth=2&birthYear=1990&country=USA");
		// carol asks and david1 accepts, so carol has one friend for the list to show.
		Host.otherApp("action=addNewFriendRequest&username=carol&password=secret1&fusername=david1");
		Host.otherApp("action=sendFriendsReqsResponse&username=david1&password=secret1&approve=carol");

		MultiPurposeTab tabs = Host.login("carol", "secret1");
		assertTrue(IMService.username.equals("carol"));
		// The list is filled asynchronously: first Init's static tab host and adapter must exist
		// and hold a row, then the ListView's own adapter.
		assertTrue(Host.waitFor(() -> Init.tabHost != null && Init.friendAdapter != null && Init.friendAdapter.getCount() > 0, 30000));
		FriendList friends = (FriendList) tabs.getLocalActivityManager().getCurrentActivity();
		ListView list = friends.getListView();
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() > 0, 30000));
	}

	@Test
	public void wrongPasswordShowsFailureAndStays() throws Exception {
		Login login = Host.start().get();
		// Waits for the service so the login click has something to reach.
		Host.waitFor(() -> Init.imService != null, 30000);
		Host.otherMember("erin01");
		((EditText) login.findViewById(R.id.login_username)).setText("erin01");
		((EditText) login.findViewById(R.id.login_password)).setText("nope");
		login.findViewById(R.id.login_button).performClick();
		TextView error = (TextView) login.findViewById(R.id.login_error);
		// Waits for any text first, then checks it is exactly the failure message.
		assertTrue(Host.waitFor(() -> error.getText().length() > 0, 30000));
		assertEquals(login.getString(R.string.login_failed), error.getText().toString());
		assertFalse(login.isFinishing());
	}
}
