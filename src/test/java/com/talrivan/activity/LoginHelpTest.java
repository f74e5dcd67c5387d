/*
 * Drives the login screen's help paths. The forgot-password menu dialog is filled once with an
 * address taken to belong to a signed-up member, expecting forget_password_sent, and once with an
 * unknown name, expecting forget_password_failed. The social login button must leave text starting
 * with social_login_failed in the error field and start no activity. start waits for the service
 * before any request, and askPassword opens the dialog afresh each time.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;

/** Jobs 4 and 5 on the Login screen: forgotten password (menu) and the Facebook login (sign-in stand-in refuses). */
@RunWith(RobolectricTestRunner.class)
public class LoginHelpTest {

	@Test
	public void forgottenPasswordIsSentForKnownEmailOnly() throws Exception {
		Login login = start();
		Host.otherMember("jules1");
		TextView message = (TextView) login.findViewById(R.id.login_error);

		askPassword(login, "jules1@mail.example");
		assertTrue(Host.waitFor(() -> message.getText().length() > 0, 30000));
		assertEquals(login.getString(R.string.forget_password_sent), message.getText().toString());

		askPassword(login, "nobody99");
		// The field already holds the sent text, so a length check would pass at once; the wait
		// keys on the text changing.
		assertTrue(Host.waitFor(() -> !message.getText().toString().equals(login.getString(R.string.forget_password_sent)), 30000));
		assertEquals(login.getString(R.string.forget_password_failed), message.getText().toString());
	}

	@Test
	public void facebookLoginShowsTheRefusalAndStays() throws Exception {
		Login login = start();
		login.findViewById(R.id.login_facebook).performClick();
		String shown = ((TextView) login.findViewById(R.id.login_error)).getText().toString();
		assertTrue(shown, shown.startsWith(login.getString(R.string.social_login_failed)));
		// A fixed 300 ms pause (the condition is never true) gives a late start the chance to
		// appear before none is asserted.
		Host.waitFor(() -> false, 300);
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	private static Login start() throws Exception {
		Login login = Host.start().get();
		// The result is not checked; if the service never comes up, later steps fail instead.
		Host.waitFor(() -> Init.imService != null, 30000);
		return login;
	}

	/** Menu "Forgot password", types the name in its dialog and confirms. */
	private static void askPassword(Login login, String name) throws Exception {
		assertTrue(shadowOf(login).clickMenuItem(Init.FORGET_PASSWORD_ID));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
