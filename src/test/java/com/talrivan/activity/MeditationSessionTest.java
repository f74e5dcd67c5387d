/*
 * Sets a 5 second start delay, a timer of 1 hour 15 minutes and the Bell 3 sound in the
 * preferences, then starts a session. During the delay the start time must stay 0 and the bell
 * must not play; after it both must change. alert returns the latest alert's message, or an empty
 * string, so waits can poll it safely.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.ListPreference;
import android.widget.Button;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.service.IMService;
import com.talrivan.tab.Preferences;
import com.talrivan.tab.PreferencesTest;

/** Meditation mode (job 45): a session begins after the start delay set in Preferences, with the chosen sound. */
@RunWith(RobolectricTestRunner.class)
public class MeditationSessionTest {

	@BeforeClass
	public static void chooseMeditationFlavour() {
		// Set in BeforeClass so the property is in place before the login.
		System.setProperty("meditation", "true");
	}

	static String alert() {
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		TextView text = a == null ? null : (TextView) a.findViewById(android.R.id.message);
		// An empty string when no dialog or message view exists keeps the equals calls in the
		// waits from throwing.
		return text == null ? "" : text.getText().toString();
	}

	@Test
	public void sessionBeginsAfterTheDelayWithTheChosenSound() throws Exception {
		MultiPurposeTab tabs = Host.login("meditator3", "secret1");
		Preferences settings = PreferencesTest.open(tabs);
		PreferencesTest.choose(settings, "meditation_delay_sound", "5");
		// a timer of 1 hour 15 minutes is kept as 4500 seconds
		ListPreference timer = (ListPreference) settings.findPreference("meditation_timer_duration");
		// The value is found through its visible entry, so the test does not rely on how the value
		// is stored.
		int entry = java.util.Arrays.asList(timer.getEntries()).indexOf("1 Hour 15 Minutes");
		PreferencesTest.choose(settings, "meditation_timer_duration", timer.getEntryValues()[entry].toString());
		// 1 hour 15 minutes is 75 × 60 = 4500; the key ends with the user name.
		assertEquals(4500, IMService.settings.getInt("meditation_timer_duration_meditator3", 0));
		// Bell 3, not heard as a sample first, then confirmed
		PreferencesTest.choose(settings, "meditation_type_sound", "2");
		assertTrue(Host.waitFor(() -> alert().equals(settings.getString(R.string.play_meditation_sound)), 30000));
		// Declining the sample leads to the confirmation alert, which is then accepted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(Host.waitFor(() -> alert().equals(settings.getString(R.string.confirm_meditation_sound)), 30000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> "Bell 3".equals(String.valueOf(settings.findPreference("meditation_type_sound").getSummary())), 30000));

		ShadowSoundPool sounds = shadowOf(Init.mSoundPool);
		// Cleared so the checks below see only sounds played by this session.
		sounds.clearPlayed();
		Button session = MultiPurposeTab.pauseMeditation;
		session.performClick();
		assertEquals(tabs.getString(R.string.stop_meditation), session.getText().toString());
		// within the 5 s delay the session has not begun and no sound plays
		Host.waitFor(() -> false, 2500);
		// At 2.5 s, halfway through the 5 s delay, a start time of 0 shows the session has not
		// begun.
		assertEquals(0, MultiPurposeTab.startTime);
		assertFalse(sounds.wasResourcePlayed(R.raw.meditation_bell_3));
		assertTrue(Host.waitFor(() -> MultiPurposeTab.startTime != 0 && sounds.wasResourcePlayed(R.raw.meditation_bell_3), 30000));
	}
}
