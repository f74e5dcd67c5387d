/*
 * Covers the profile editor. The first test seeds a profile and checks the birth date shown, then
 * saves new text and verifies it on the server. It uploads a picked photo, requests a gender
 * change with a reason, and sees the uploaded photo in the left tile of the own profile. The
 * second test checks that a stored country, state and multi-line about me are shown. The helpers
 * open and answer are also used by UploadPhotosRulesTest.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.talrivan.Host;
import com.talrivan.R;

/** Edit my profile, upload my header photos, ask for a change (job 39). */
@RunWith(RobolectricTestRunner.class)
public class UploadPhotosTest {

	/**
	 * Logs in, opens the editor through item 0 of the side menu, and returns once the title holds
	 * " - ". That separator appears only when the profile has loaded.
	 */
	static UploadPhotos open(String me) throws Exception {
		MultiPurposeTab tabs = Host.login(me, "secret1");
		UploadPhotos screen = FavoritesTest.openFromMenu(tabs, 0, UploadPhotos.class);
		TextView title = (TextView) screen.findViewById(R.id.title);
		assertTrue(Host.waitFor(() -> title.getText().toString().contains(" - "), 30000));
		return screen;
	}

	/** Answers the latest alert with its button. */
	static void answer(int button) throws Exception {
		// Alerts appear asynchronously, so this waits until the latest one exists and is showing
		// before clicking.
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 30000));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(button).performClick();
	}

	@Test
	public void editProfileUploadPhotoAndAskForChange() throws Exception {
		Host.start();
		Host.otherMember("upme01");
		// Seeds headline and about me on the server, so the form has known values to load.
		Host.otherApp("action=updateProfile&username=upme01&password=secret1&mheadline=Old+headline&maboutuser=Old+about&mpublicview=true");
		UploadPhotos screen = open("upme01");
		EditText headline = (EditText) screen.findViewById(R.id.headline);
		// The field holds the seeded headline, so the form was filled from the server.
		assertEquals("Old headline", headline.getText().toString());

		// edit the headline and about me, leave the birth date as it is, and save
		assertEquals("01/01/1980", ((TextView) screen.findViewById(R.id.birthdate)).getText().toString());
		headline.setText("Walker of dogs");
		((EditText) screen.findViewById(R.id.aboutme)).setText("I walk dogs every day");
		screen.findViewById(R.id.saveBtn).performClick();
		// Saving asks for confirmation first; this accepts it.
		answer(DialogInterface.BUTTON_POSITIVE);
		// The success alert comes after the confirmation, so the check reads the latest alert's
		// message.
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& screen.getString(R.string.update_profile_successful).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 30000));
		String profile = Host.otherApp("action=getProfileList&username=upme01&password=secret1&fusernames='upme01'");
		// The server reply is the assertion message, so a failure prints it.
		assertTrue(profile, profile.contains("<mheadline>Walker of dogs</mheadline>"));
		// The form shows 01/01/1980 and the server keeps 1980-1-1 without zero padding, so an
		// untouched date must survive the save.
		assertTrue(profile, profile.contains("<mbirthdate>1980-1-1</mbirthdate>"));

		// pick a header photo and upload it
		File picked = new File(Environment.getExternalStorageDirectory(), "me.jpg");
		// Members.jpeg writes a small generated JPEG into external storage to act as the picked
		// file.
		Files.write(picked.toPath(), Members.jpeg(0x808000));
		screen.findViewById(R.id.textView00).performClick();
		// The tile starts a chooser for a result; receiveResult answers it with the file's URI, as
		// a user's pick would.
		Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		screen.findViewById(R.id.uploadBtn).performClick();
		assertTrue(Host.waitFor(() -> screen.getString(R.string.photo_upload_completed).equals(ProfileTest.toast()), 30000));
		// After an upload the title ends in " - pending" instead of its loaded value.
		assertEquals(screen.getString(R.string.update_profile) + " - pending", ((TextView) screen.findViewById(R.id.title)).getText().toString());
		// The server counts one new photo for the account.
		assertTrue(Members.server("action=getNoOfPhotos&username=upme01&password=secret1&fusername=upme01").contains("<newphoto>1<"));

		// ask for a change of gender
		screen.findViewById(R.id.woman).performClick();
		// The gender change dialog is the latest one with a reason field; waiting for the field
		// avoids taking an earlier dialog.
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.reason) != null, 30000));
		android.app.Dialog request = ShadowDialog.getLatestDialog();
		((EditText) request.findViewById(R.id.reason)).setText("Wrong gender at sign up");
		request.findViewById(R.id.request_ok_button).performClick();
		assertTrue(Host.waitFor(() -> screen.getString(R.string.save_profile_gender_change_request_success).equals(ProfileTest.toast()), 30000));
		// Each request is an array whose element 1 is the reason given.
		assertEquals("Wrong gender at sign up", Members.changeRequests("upme01").get(0)[1]);

		// the photo picked for the left tile is the profile's left photo; the middle one stays empty
		screen.findViewById(R.id.viewBtn).performClick();
		// The editor's view button opens the own profile, where zoom_in1 is the left tile and
		// zoom_in2 the middle one.
		Profile mine = ProfileTest.opened("upme01");
		assertTrue(Host.waitFor(() -> mine.findViewById(R.id.zoom_in2).getVisibility() == View.GONE, 30000));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.zoom_in1).getVisibility());
	}

	/**
	 * A profile from another country than the phone's shows its own state once the form is
	 * filled, and its "about me" of several lines comes back whole.
	 */
	@Test
	public void storedStateAndAboutMeOfSeveralLinesAreShown() throws Exception {
		Host.start();
		Host.otherMember("upstat1");
		// %0A encodes the line breaks that the about me must keep.
		Host.otherApp("action=updateProfile&username=upstat1&password=secret1&mheadline=Hello+there&maboutuser=I+walk+dogs%0Aand+cats%0Aevery+day&mpublicview=true&mcountry=Canada&mstate=Ontario");
		UploadPhotos screen = open("upstat1");
		assertEquals("I walk dogs\nand cats\nevery day", ((EditText) screen.findViewById(R.id.aboutme)).getText().toString());
		Spinner country = (Spinner) screen.findViewById(R.id.country);
		Spinner state = (Spinner) screen.findViewById(R.id.state);
		// The country is compared through String.valueOf of the selected item, so the item's text
		// decides.
		assertTrue(Host.waitFor(() -> "Canada".equals(String.valueOf(country.getSelectedItem())), 30000));
		// the form reacts to the country shown once it is laid out
		Host.waitFor(() -> false, 1500);
		// The state is read only after the pause, as the state list follows the country shown.
		assertEquals("Ontario", String.valueOf(state.getSelectedItem()));
	}
}
