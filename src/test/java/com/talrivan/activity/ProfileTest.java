/*
 * Shares profile helpers with the other tests and checks one profile. openFromFavorites starts the
 * host, makes fav a favourite of me, logs in, taps the first favourites row and hands over to
 * opened, which builds the started Profile and waits until it shows the name. openFromMembers
 * waits for the member data, switches to the members tab and taps the profile button of the named
 * row. toast reads the latest toast's text for assertions. The test fills pmark1's headers,
 * profile fields and likes, then opens the profile through favourites.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.controller.MemberController;

/** A member's profile with its header photos and like count, opened from my favourites (job 36). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/** Logs in as me, whose favourite fav is; opens Favorites from the side menu and taps fav's row. */
	static Profile openFromFavorites(String me, String fav) throws Exception {
		Host.start();
		Host.otherMember(me);
		// Only one favourite is added, so the first row tapped below is fav's.
		Host.otherApp("action=addFavoritesRequest&username=" + me + "&password=secret1&fusername=" + fav);
		MultiPurposeTab tabs = Host.login(me, "secret1");
		Favorites favorites = FavoritesTest.openFavorites(tabs);
		ListView list = favorites.getListView();
		assertTrue(Host.waitFor(() -> list.getChildCount() > 0, 30000));
		list.getChildAt(0).findViewById(R.id.username).performClick();
		return opened(fav);
	}

	/** The profile of name that the tap started, once it shows the name. */
	static Profile opened(String name) throws InterruptedException {
		// Host.started waits up to 30 s for the Profile intent; the assertNotNull makes a timeout
		// fail here rather than in buildActivity.
		Intent intent = Host.started(Profile.class, 30000);
		assertNotNull(intent);
		Profile profile = Robolectric.buildActivity(Profile.class, intent).setup().get();
		TextView shown = (TextView) profile.findViewById(R.id.musername);
		// The name field is filled in the background, so returning earlier would give callers a
		// profile with no data yet.
		assertTrue(Host.waitFor(() -> shown != null && name.equals(shown.getText().toString()), 30000));
		return profile;
	}

	/** The latest toast's text, or "". */
	static String toast() {
		android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
		// A toast with no view, or a view lacking R.id.text, gives "", so callers can compare with
		// equals without null checks.
		if (t == null || t.getView() == null) {
			return "";
		}
		TextView text = (TextView) t.getView().findViewById(R.id.text);
		return text == null ? "" : text.getText().toString();
	}

	/** Opens the members tab once the tab screen has preloaded it, and taps the profile button of name's row. */
	static Profile openFromMembers(MultiPurposeTab tabs, String name) throws Exception {
		// Switching tabs before the member data has loaded would show an empty list.
		assertTrue(Host.waitFor(() -> MemberController.getMembersInfo() != null, 30000));
		Init.tabHost.setCurrentTab(1);
		MemberList members = (MemberList) tabs.getLocalActivityManager().getCurrentActivity();
		ListView list = members.getListView();
		// Both the adapter and a visible row naming the member must be there, or row() below could
		// find nothing to tap.
		assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0 && MemberListScreen.shown(list).contains(name), 30000));
		MemberListScreen.row(list, name).findViewById(R.id.mcall).performClick();
		return opened(name);
	}

	@Test
	public void profileShowsHeaderPhotosFieldsAndLikeCount() throws Exception {
		Host.start();
		Host.otherMember("pmark1");
		Members.uploadHeaders("pmark1", 3);
		Host.otherApp("action=updateProfile&username=pmark1&password=secret1&mheadline=Hello+there&maboutuser=I+like+hiking&mpublicview=true");
		Host.otherMember("plike1");
		Host.otherApp("action=saveInterest&username=plike1&password=secret1&fusername=pmark1&like=true");
		Host.otherMember("plike2");
		Host.otherApp("action=saveInterest&username=plike2&password=secret1&fusername=pmark1&like=true");

		// pview1 was never created beforehand; openFromFavorites creates it with otherMember.
		Profile profile = openFromFavorites("pview1", "pmark1");
		TextView headline = (TextView) profile.findViewById(R.id.mheadline);
		assertTrue(Host.waitFor(() -> headline != null && headline.getText().toString().contains("Hello there"), 30000));
		assertEquals("pmark1", ((TextView) profile.findViewById(R.id.musername)).getText().toString());
		TextView interested = (TextView) profile.findViewById(R.id.interested);
		// The expected 3 counts plike1's and plike2's likes and pview1's favourite request from
		// openFromFavorites, the only three actions on pmark1.
		assertTrue(Host.waitFor(() -> "3".equals(interested.getText().toString()), 30000));
		ImageView center = (ImageView) profile.findViewById(R.id.centerImage);
		// A BitmapDrawable means a decoded bitmap has been set on the centre header view.
		assertTrue(Host.waitFor(() -> center.getDrawable() instanceof BitmapDrawable, 30000));
	}
}
