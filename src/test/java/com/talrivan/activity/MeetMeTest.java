package com.talrivan.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import com.talrivan.Host;
import com.talrivan.R;

/** Meet me (job 42): the next suggested member, yes / no, call. */
@RunWith(RobolectricTestRunner.class)
public class MeetMeTest {

	/** A woman of 26 with a header photo (the user, a woman, seeks women of 21 to 35 unless she sets otherwise). */
	static void candidate(String name) throws Exception {
		Host.otherApp("action=signUpUser&username=" + name + "&password=secret1&email=" + name + "@mail.example&sex=Female"
				+ "&birthDay=1&birthMonth=1&birthYear=2000&country=USA");
		Members.uploadHeaders(name, 1);
	}

	/** The member whose photo the screen shows, or "". */
	static String shown(MeetMe screen) {
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadDataWithBaseURL();
		if (page == null || !page.data.contains("data:image/jpeg;base64,")) {
			return "";
		}
		String[] parts = page.baseUrl.split("/");
		return parts[parts.length - 2];
	}

	@Test
	public void yesNoAndCallOnSuggestedMembers() throws Exception {
		Host.start();
		candidate("mmfirst1");
		candidate("mmsecond2");
		MeetMe screen = FavoritesTest.openFromMenu(Host.login("mmseeker1", "secret1"), 3, MeetMe.class);
		assertTrue(Host.waitFor(() -> "mmfirst1".equals(shown(screen)), 30000));

		// a call goes to friends only
		screen.findViewById(R.id.call).performClick();
		assertTrue(Host.waitFor(() -> screen.getString(R.string.call_isfriend).equals(ProfileTest.toast()), 30000));

		// yes: a friend request and a favourite, then the next member
		screen.findViewById(R.id.yes).performClick();
		assertTrue(Host.waitFor(() -> "mmsecond2".equals(shown(screen)), 30000));
		assertTrue(Host.otherApp("action=getFriendList&username=mmfirst1&password=secret1").contains("<fusername>mmseeker1</fusername>"));
		assertTrue(Host.otherApp("action=isFavorites&username=mmseeker1&password=secret1&fusername=mmfirst1").contains(">1<"));
		assertTrue(Host.otherApp("action=interested&username=mmseeker1&password=secret1&fusername=mmfirst1").contains(">1<"));

		// no: nobody is left to suggest
		screen.findViewById(R.id.no).performClick();
		assertTrue(Host.waitFor(() -> screen.findViewById(R.id.linearLayout1).getVisibility() != View.VISIBLE, 30000));
		assertFalse(Host.otherApp("action=getFriendList&username=mmsecond2&password=secret1").contains("mmseeker1"));
	}
}
