/*
 * Disables an account from the settings and checks the effect from a second member's point of
 * view. olive1 searches the member list for nora01 before and after the change. The test reaches
 * NeedABreak through the ChangePasswordTest helpers, fills in a reason and a comment, and
 * confirms. It then waits for the result dialog, checks that the service is no longer
 * authenticated and that the search no longer finds nora01, and closes the dialog, which must
 * finish the screen.
 */
package com.talrivan.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.activity.MultiPurposeTab;
import com.talrivan.activity.NeedABreak;

/** Job 7: Settings, "Need a break": disabling the account hides it from other members and logs the app out. */
@RunWith(RobolectricTestRunner.class)
public class NeedABreakTest {

	@Test
	public void disabledAccountIsHiddenAndAppLogsOut() throws Exception {
		MultiPurposeTab tabs = Host.login("nora01", "secret1");
		Host.otherMember("olive1");
		String search = "action=getMemberList&username=olive1&password=secret1&search=nora01";
		// This precondition makes the check near the end meaningful: nora01 is visible before the
		// account is disabled.
		assertTrue(Host.otherApp(search).contains("nora01"));

		Preferences settings = ChangePasswordTest.openSettings(tabs);
		ChangePasswordTest.click(settings, "needabreak");
		// The row click starts NeedABreak from the settings activity, so its shadow holds the
		// intent.
		Intent intent = shadowOf(settings).getNextStartedActivity();
		NeedABreak screen = Robolectric.buildActivity(NeedABreak.class, intent).setup().get();
		((CheckBox) screen.findViewById(R.id.ads_too_annoying)).setChecked(true);
		((EditText) screen.findViewById(R.id.comments_suggesstions)).setText("back soon");
		// The update button only asks for confirmation; nothing is sent until the positive button
		// is clicked.
		screen.findViewById(R.id.update_button).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.are_you_sure_continue), message(confirm));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// A progress dialog is shown while the request runs; without the ProgressDialog check, it
		// would end the wait before the result dialog appears.
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 30000));
		// The result message is two strings joined by one space.
		assertEquals(screen.getString(R.string.disable_your_account_successful) + " " + screen.getString(R.string.disable_your_account_note2),
				message(ShadowAlertDialog.getLatestAlertDialog()));
		assertFalse(Init.imService.isUserAuthenticated());
		assertFalse(Host.otherApp(search).contains("nora01"));

		// Confirming the result dialog is what closes the screen; the wait allows up to 30000 ms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(screen::isFinishing, 30000));
	}

	private static String message(AlertDialog dialog) {
		// The standard AlertDialog message view, android.R.id.message.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}
}
