package com.talrivan.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.controller.FriendController;
import com.talrivan.model.FriendInfo;

import backend.Backend;

/** IMService against the backend replacement: login, the friend list and a pushed chat message. */
@RunWith(RobolectricTestRunner.class)
public class IMServiceTest {

	private Backend backend;
	private IMService service;

	@Before
	public void setUp() throws IOException {
		backend = Backend.start(0);
		backend.setAsProxy();
		service = Robolectric.setupService(IMService.class);
		Init.imService = service;
	}

	@After
	public void tearDown() {
		service.stopService();
		backend.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private String signUp(String name) {
		return service.signUpUser(name, "secret1", name + "@mail.example", "Female", 1, 2, 1990, "USA", "", false, "", "", "");
	}

	@Test
	public void logsInOnlyWithSignedUpAccountAndRightPassword() {
		assertEquals("1", signUp("alice1"));
		assertEquals("2", signUp("alice1"));
		assertEquals(Init.AUTHENTICATION_FAILED, service.authenticateUser("alice1", "wrong"));
		assertFalse(service.isUserAuthenticated());

		assertNotEquals(Init.AUTHENTICATION_FAILED, service.authenticateUser("alice1", "secret1"));
		assertTrue(service.isUserAuthenticated());
		assertEquals("alice1", IMService.username);
		assertEquals("Female", IMService.sex);
	}

	@Test
	public void friendListAndPushedMessageReachTheApp() throws Exception {
		signUp("alice1");
		assertTrue(Host.otherApp("action=signUpUser&username=bobby1&password=secret1&email=bob@mail.example&sex=Male"
				+ "&birthDay=1&birthMonth=1&birthYear=1980").contains("<signUpUser>1<"));
		Host.otherApp("action=login&username=bobby1&password=secret1");
		Host.otherApp("action=addNewFriendRequest&username=bobby1&password=secret1&fusername=alice1");

		service.authenticateUser("alice1", "secret1");
		FriendInfo[] requests = FriendController.getUnapprovedFriendsInfo();
		assertEquals("bobby1", requests[0].fusername);

		assertTrue(service.sendFriendsReqsResponse("bobby1", null));
		service.getFriendList(false, Init.no, IMService.username, IMService.password);
		FriendInfo friend = FriendController.getFriendInfo("bobby1");
		assertNotNull(friend);
		assertEquals("0", friend.fuserstatus);

		// bob's line travels to the socket alice's app listens on, and ends in a notification
		assertTrue(Host.waitFor(() -> {
			try {
				return Host.otherApp("action=sendMessage&username=bobby1&password=secret1&fusername=alice1&msg=Hello%2Bthere")
						.contains("<messaging>1<");
			} catch (IOException e) {
				return false;
			}
		}, 10000));
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Host.waitFor(() -> shadowOf(nm).getNotification(("bobby1" + "Hello there").hashCode()) != null, 10000));
	}
}
