/*
 * Checks that the profile editor refuses a one-letter headline on the screen and leaves the stored
 * profile unchanged.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talrivan.Host;
import com.talrivan.R;

/** The profile editor's own checks (job 39). */
@RunWith(RobolectricTestRunner.class)
public class UploadPhotosRulesTest {

	/** A headline shorter than two letters is refused on the screen and nothing reaches the server. */
	@Test
	public void tooShortHeadlineIsNotSaved() throws Exception {
		Host.start();
		Host.otherMember("upshort1");
		// A known headline is stored through the server first, so the final read can prove that it
		// survived.
		Host.otherApp("action=updateProfile&username=upshort1&password=secret1&mheadline=Kept+headline&maboutuser=About+me&mpublicview=true");
		UploadPhotos screen = UploadPhotosTest.open("upshort1");
		((EditText) screen.findViewById(R.id.headline)).setText("A");
		screen.findViewById(R.id.saveBtn).performClick();
		// The save asks for confirmation; the check runs after yes.
		UploadPhotosTest.answer(DialogInterface.BUTTON_POSITIVE);
		// endsWith allows the toast to carry text before the message.
		assertTrue(Host.waitFor(() -> ProfileTest.toast().endsWith(screen.getString(R.string.profile_invalid_min_headline)), 30000));
		// A pause of 1.5 s, so a request sent late would have landed before the server is read.
		Host.waitFor(() -> false, 1500);
		assertTrue(Host.otherApp("action=getProfileList&username=upshort1&password=secret1&fusernames='upshort1'").contains("<mheadline>Kept headline</mheadline>"));
	}
}
