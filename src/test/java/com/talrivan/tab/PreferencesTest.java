/*
 * Provides helpers that open Settings from the side menu and act on its rows, along with three
 * tests of what the settings change. sideMenu drains started activities both before and after the
 * tap, so it returns only the screen the tap starts. open builds that screen and waits for its
 * rows. Settings are stored under the setting name joined to the user name. The tests check each
 * change in storage or in its effect, then reopen the screen to read the values back.
 */
package com.talrivan.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.activity.MultiPurposeTab;
import com.talrivan.model.FriendInfo;
import com.talrivan.service.IMService;

/** Settings (job 43): opened from the side menu, each change is kept per user and takes effect. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/** Clicks entry index of the side menu and returns the screen it starts. */
	public static Intent sideMenu(MultiPurposeTab tabs, int index) {
		// the tab screen's timer brings it to the front now and then: what was started before the tap, and the tab screen, are not the tap's
		while (shadowOf((android.app.Activity) tabs).getNextStartedActivity() != null) {
		}
		// The drain loop above must run before this tap, so that earlier starts are not mistaken
		// for the tap's.
		tabs.findViewById(R.id.menu_button).performClick();
		ListView menu = (ListView) MultiPurposeTab.smenu.getChildAt(0);
		menu.performItemClick(null, index, index);
		Intent started;
		// Skips intents that bring MultiPurposeTab back; the loop stops at the first other intent,
		// or at null when nothing else was started.
		while ((started = shadowOf((android.app.Activity) tabs).getNextStartedActivity()) != null
				&& started.getComponent() != null && MultiPurposeTab.class.getName().equals(started.getComponent().getClassName())) {
		}
		return started;
	}

	/** Clicks a preference row as the user would. */
	public static void click(Preferences screen, String key) {
		// Works the same way as ChangePasswordTest.click: the row is found by Preference identity
		// in the list adapter.
		Preference pref = screen.findPreference(key);
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == pref) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	/** Picks a value of a list setting, as its dialog hands it over. */
	public static void choose(Preferences screen, String key, String value) {
		Preference pref = screen.findPreference(key);
		// Skips the dialog, so only the listener runs; a preference without one fails here with a
		// NullPointerException.
		pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
	}

	public static Preferences open(MultiPurposeTab tabs) throws InterruptedException {
		// Index 7 is the Settings entry, as in ChangePasswordTest.openSettings.
		Intent intent = sideMenu(tabs, 7);
		assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
		Preferences screen = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		// The screen counts as ready once its silentMode row exists.
		assertTrue(Host.waitFor(() -> screen.findPreference("silentMode") != null, 30000));
		return screen;
	}

	@Test
	public void changesAreKeptPerUserAndTakeEffect() throws Exception {
		MultiPurposeTab tabs = Host.login("prefuser1", "secret1");
		Preferences screen = open(tabs);

		click(screen, "silentMode");
		// The key is the setting name, "_" and the user name, e.g. silentMode_prefuser1, and the
		// value is stored as the string "true".
		assertEquals("true", IMService.settings.getString("silentMode_prefuser1", "false"));
		click(screen, "autoLogin");
		assertEquals("true", Init.settings.getString("autoLogin_prefuser1", "false"));

		// Value "2" means one hour: 60 * 60 * 1000 = 3600000 ms in ALARM_PERIOD.
		choose(screen, "updateRate", "2");
		assertTrue(Host.waitFor(() -> IMService.ALARM_PERIOD == 60 * 60 * 1000, 30000));

		click(screen, "extendBatteryLife");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After confirming extendBatteryLife, the period becomes 120000 ms (2 minutes) and the
		// updateRate row is disabled.
		assertTrue(Host.waitFor(() -> IMService.ALARM_PERIOD == 120000 && !screen.findPreference("updateRate").isEnabled(), 30000));

		click(screen, "enableEmail");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming enableEmail hides the fourth tab, at index 3.
		assertTrue(Host.waitFor(() -> tabs.getTabWidget().getChildAt(3).getVisibility() == View.GONE, 30000));

		// A freshly opened screen shows what was stored, not what the first screen holds in
		// memory.
		Preferences again = open(tabs);
		assertTrue(((CheckBoxPreference) again.findPreference("silentMode")).isChecked());
		assertTrue(((CheckBoxPreference) again.findPreference("autoLogin")).isChecked());
		// The summary starts with the chosen rate's label, then the shared description.
		assertEquals("1 hour. " + again.getString(R.string.check_msg_frequency_desc), again.findPreference("updateRate").getSummary());
		assertFalse(((CheckBoxPreference) again.findPreference("extendBatteryLife")).isChecked());
		assertFalse(((CheckBoxPreference) again.findPreference("enableEmail")).isChecked());
	}

	/** In silent mode a friend's new line makes no sound. */
	@Test
	public void silentModeKeepsANewLineQuiet() throws Exception {
		// Sets up friends: prefpal3 asks prefuser3, and prefuser3 approves, so a message from
		// prefpal3 reaches a friend.
		Host.start();
		Host.otherMember("prefuser3");
		Host.otherMember("prefpal3");
		Host.otherApp("action=addNewFriendRequest&username=prefpal3&password=secret1&fusername=prefuser3");
		Host.otherApp("action=sendFriendsReqsResponse&username=prefuser3&password=secret1&approve=prefpal3");
		MultiPurposeTab tabs = Host.login("prefuser3", "secret1");
		click(open(tabs), "silentMode");
		// The friend list must be loaded before the message arrives.
		assertTrue(Host.waitFor(() -> Init.friendAdapter != null && Init.friendAdapter.getCount() > 0, 30000));
		// Clears the sounds played so far, so only a sound caused by the message can count.
		shadowOf(Init.mSoundPool).clearPlayed();
		Host.otherApp("action=sendMessage&username=prefpal3&password=secret1&fusername=prefuser3&msg=hi");
		assertTrue(Host.waitFor(() -> FriendInfo.FADAPTER != null && FriendInfo.FADAPTER.checkExistItem("prefpal3"), 30000));
		// The condition is never true, so this waits the full 3000 ms, giving a sound time to
		// play.
		Host.waitFor(() -> false, 3000);
		assertFalse(shadowOf(Init.mSoundPool).wasResourcePlayed(R.raw.outofcredit_tone));
	}

	/** The email tab, once hidden in the settings, stays hidden at the next login. */
	@Test
	public void hiddenEmailTabStaysHiddenAtTheNextLogin() throws Exception {
		MultiPurposeTab tabs = Host.login("prefuser2", "secret1");
		click(open(tabs), "enableEmail");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// A fresh login, whose tab screen must read the stored setting.
		MultiPurposeTab again = Host.login("prefuser2", "secret1");
		assertEquals(View.GONE, again.getTabWidget().getChildAt(3).getVisibility());
	}
}
