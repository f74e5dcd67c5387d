/*
 * Runs against its own Backend, set as the HTTP proxy, and a real IMService that the app reaches
 * through Init.imService. The test signs up two members and logs one in, then opens CallPrivacy
 * and checks the defaults: everyone may call, news email on. It switches to friends only with no
 * news email, saves, reopens the screen to see the saved values, and asks the server as the other
 * member whether a call is allowed.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.service.IMService;

import backend.Backend;

/** Call privacy settings (job 44): the screen shows the member's settings and saves changes that the server then applies. */
@RunWith(RobolectricTestRunner.class)
public class CallPrivacyTest {

	private Backend backend;
	private IMService service;

	@Before
	public void setUp() throws IOException {
		// The proxy setting makes the app's HTTP requests reach this backend.
		backend = Backend.start(0);
		backend.setAsProxy();
		service = Robolectric.setupService(IMService.class);
		// Screens find the service through this static field, so it must be set before any screen
		// is built.
		Init.imService = service;
	}

	@After
	public void tearDown() {
		// tearDown clears the proxy properties so that later tests do not send requests to a
		// stopped backend.
		service.stopService();
		backend.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * The test treats an enabled OK button as the sign that the settings have loaded.
	 */
	private CallPrivacy open() throws InterruptedException {
		CallPrivacy screen = Robolectric.buildActivity(CallPrivacy.class).setup().get();
		assertTrue(Host.waitFor(() -> screen.findViewById(R.id.okBtn).isEnabled(), 30000));
		return screen;
	}

	@Test
	public void friendsOnlyIsSavedShownAgainAndKeepsOthersFromCalling() throws Exception {
		service.signUpUser("alice1", "secret1", "alice1@mail.example", "Female", 1, 2, 1990, "USA", "", true, "", "", "");
		// The second member is created with a raw server request, not through the service.
		Host.otherApp("action=signUpUser&username=bobby1&password=secret1&email=bob@mail.example&sex=Male"
				+ "&birthDay=1&birthMonth=1&birthYear=1980");
		service.authenticateUser("alice1", "secret1");

		CallPrivacy screen = open();
		assertEquals(R.id.callEveryone, ((RadioGroup) screen.findViewById(R.id.callWho)).getCheckedRadioButtonId());
		assertTrue(((CheckBox) screen.findViewById(R.id.newsEmail)).isChecked());

		((RadioGroup) screen.findViewById(R.id.callWho)).check(R.id.callFriends);
		((CheckBox) screen.findViewById(R.id.newsEmail)).setChecked(false);
		((Button) screen.findViewById(R.id.okBtn)).performClick();
		// Saving closes the screen.
		assertTrue(Host.waitFor(screen::isFinishing, 30000));

		CallPrivacy again = open();
		assertEquals(R.id.callFriends, ((RadioGroup) again.findViewById(R.id.callWho)).getCheckedRadioButtonId());
		assertFalse(((CheckBox) again.findViewById(R.id.newsEmail)).isChecked());
		// The other member was never made a friend. The test expects -9999 in the server's answer.
		assertTrue(Host.otherApp("action=allowCall&username=bobby1&password=secret1&fusername=alice1").contains("<allowCall>-9999<"));
	}
}
