/*
 * Logs in with an email address, with remember me and auto login checked, and expects the tab
 * screen and the account's username. It then clears the statics that a new process would start
 * without and starts Login again. The test expects the stored email and password, both checked
 * boxes, and a login with no click.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.service.IMService;

/** Job 2 beyond LoginTest: log in by email, remember me brings the fields back on the next start, auto login logs in by itself. */
@RunWith(RobolectricTestRunner.class)
public class RememberLoginTest {

	@Test
	public void loginByEmailIsRememberedAndLogsInAutomaticallyOnNextStart() throws Exception {
		Login login = Host.start().get();
		// The result is not asserted; the typing below only needs the service that Init starts.
		Host.waitFor(() -> Init.imService != null, 30000);
		Host.otherMember("gwen01");
		((EditText) login.findViewById(R.id.login_username)).setText("gwen01@mail.example");
		((EditText) login.findViewById(R.id.login_password)).setText("secret1");
		((CheckBox) login.findViewById(R.id.remember_me)).setChecked(true);
		((CheckBox) login.findViewById(R.id.auto_login)).setChecked(true);
		login.findViewById(R.id.login_button).performClick();
		// peekNextStartedActivity leaves the intent in place, so getNextStartedActivity on the
		// next line can still read it.
		assertTrue(Host.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 30000));
		assertEquals(MultiPurposeTab.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The username field held an email, yet IMService holds the account name, so the server's
		// reply supplies it.
		assertEquals("gwen01", IMService.username);

		// the app ends; the next start is a new process, whose statics start empty
		Init.imService.stopService();
		// Without these resets, Host.start would reuse the running service and the stored
		// username, and the checks below would not prove that anything was remembered.
		Init.imService = null;
		Init.mConnection = null;
		IMService.username = null;

		Login next = Host.start().get();
		assertEquals("gwen01@mail.example", ((EditText) next.findViewById(R.id.login_username)).getText().toString());
		assertEquals("secret1", ((EditText) next.findViewById(R.id.login_password)).getText().toString());
		assertTrue(((CheckBox) next.findViewById(R.id.remember_me)).isChecked());
		assertTrue(((CheckBox) next.findViewById(R.id.auto_login)).isChecked());
		// No button is clicked on this screen, so only auto login can start the tab screen.
		assertTrue(Host.waitFor(() -> shadowOf(next).peekNextStartedActivity() != null, 30000));
		Intent tabs = shadowOf(next).getNextStartedActivity();
		assertEquals(MultiPurposeTab.class.getName(), tabs.getComponent().getClassName());
		// The username is null again after the reset above, so it can only come from the new
		// login.
		assertEquals("gwen01", IMService.username);
	}
}
