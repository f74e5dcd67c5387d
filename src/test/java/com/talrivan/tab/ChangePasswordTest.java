/*
 * Each test logs a user in through Host, opens the settings screen from the side menu, and drives
 * the change-password dialog, returning the toast that each attempt shows. openSettings and click
 * are package-level helpers that NeedABreakTest also uses. change clears earlier toasts before
 * each attempt, so its wait can only be met by that attempt's toast. The server side is checked
 * with login queries sent through Host.otherApp.
 */
package com.talrivan.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.talrivan.Host;
import com.talrivan.R;
import com.talrivan.activity.MultiPurposeTab;

/** Job 8: Settings, "Change password": a wrong old password is refused, the right one changes it at the server. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

	@Test
	public void passwordIsChangedOnlyWithTheOldOne() throws Exception {
		MultiPurposeTab tabs = Host.login("maria1", "secret1");
		Preferences screen = openSettings(tabs);

		// The wrong attempt must come first: it leaves the password at secret1, so the next call
		// can still use it as the old one.
		assertEquals(screen.getString(R.string.incorrect_old_password), change(screen, "wrong1", "newpass1"));
		assertEquals(screen.getString(R.string.password_changed), change(screen, "secret1", "newpass1"));
		// The server now accepts the new password and refuses the old one.
		assertTrue(Host.otherApp("action=login&username=maria1&password=newpass1").contains("<authentication>true"));
		assertTrue(Host.otherApp("action=login&username=maria1&password=secret1").contains("<authentication>false"));
	}

	@Test
	public void tooShortNewPasswordIsExplained() throws Exception {
		// A separate account, so its old password is still secret1 whatever the first test changed
		// for maria1.
		Preferences screen = openSettings(Host.login("maria2", "secret1"));

		// "abc" has 3 characters, below the 5 that the message requires.
		assertEquals("The new password must be at least 5 characters long.", change(screen, "secret1", "abc"));
	}

	/** Side menu "Settings", as the user opens it. */
	static Preferences openSettings(MultiPurposeTab tabs) throws InterruptedException {
		tabs.findViewById(R.id.menu_button).performClick();
		((ListView) MultiPurposeTab.smenu.getChildAt(0)).performItemClick(null, 7, 7);
		Intent intent = shadowOf((android.app.Activity) tabs).getNextStartedActivity();
		// The intent is only recorded, not run, so the Preferences activity is built and set up
		// from it here.
		Preferences screen = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		// The rows fill in after setup, so this waits up to 30000 ms for the changePassword row.
		assertTrue(Host.waitFor(() -> screen.findPreference("changePassword") != null, 30000));
		return screen;
	}

	/** Clicks a settings row. */
	static void click(Preferences screen, String key) {
		Preference pref = screen.findPreference(key);
		ListAdapter rows = screen.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// The adapter's items are the Preference objects themselves, so identity finds the
			// row; its position is passed as both position and id.
			if (rows.getItem(i) == pref) {
				screen.getListView().performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	/** Opens "Change password", types the passwords, confirms and returns the toast's text. */
	private static String change(Preferences screen, String old, String next) throws InterruptedException {
		// Without this reset, a toast from an earlier call would end the wait at once.
		ShadowToast.reset();
		click(screen, "changePassword");
		// The dialog appears after the click, not during it, so this waits until it is showing.
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 30000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.old_password)).setText(old);
		((EditText) dialog.findViewById(R.id.new_password)).setText(next);
		((EditText) dialog.findViewById(R.id.verify_password)).setText(next);
		// The verify field is given the same text as the new one, so a mismatch is never the
		// reason for the result.
		dialog.findViewById(R.id.change_password_ok_button).performClick();
		assertTrue(Host.waitFor(() -> ShadowToast.getLatestToast() != null, 30000));
		Toast toast = ShadowToast.getLatestToast();
		// The toast carries its own view, and the message is read from its R.id.text child.
		return ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
	}
}
