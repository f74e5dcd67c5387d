package com.talrivan.activity;

import static com.talrivan.activity.MemberListScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.talrivan.Host;
import com.talrivan.R;
import com.talrivan.service.IMService;

/** Job 19: the search dialog's filters narrow the member list (also to members near me, nearest first); the search key finds a member by username; an unknown name finds nothing. */
@RunWith(RobolectricTestRunner.class)
public class MemberListSearchTest {

	@Test
	public void searchWomenOnlyThenByUsername() throws Exception {
		Host.start();
		Host.otherMember("sman01");
		Host.otherApp("action=signUpUser&username=swoman1&password=secret1&email=sw@mail.example&sex=Female"
				+ "&birthDay=1&birthMonth=1&birthYear=2000&country=USA");
		userWithPhoto("seeker1");
		// the phone is in London: the app sends its position when the user logs in
		android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.5074);
		here.setLongitude(-0.1278);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		MemberList members = openMembers("seeker1");
		ListView list = members.getListView();
		Dialog search = openSearch(members);
		((Spinner) search.findViewById(R.id.search_friend_seekinga)).setSelection(1);
		search.findViewById(R.id.search_friend_ok_button).performClick();
		assertTrue(Members.waitFor(() -> !shown(list).contains("sman01"), 30000));
		assertTrue(shown(list), shown(list).contains("swoman1"));

		// the search key of the members tab opens SearchUsername with the typed name
		Host.otherMember("zlatan7");
		assertFalse(shown(list).contains("zlatan7"));
		SearchUsername byName = Robolectric.buildActivity(SearchUsername.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zlatan7")).setup().get();
		assertTrue(Members.waitFor(byName::isFinishing, 30000));
		assertTrue(Members.waitFor(() -> shown(list).contains("zlatan7"), 30000));

		// a username nobody has: the app says so and keeps the list
		Dialog member = openSearch(members);
		((Spinner) member.findViewById(R.id.search_friend_seekinga)).setSelection(2);
		// the dialog takes the choice once it is laid out: the username field shows (and is set from the last search)
		assertTrue(Members.waitFor(() -> member.findViewById(R.id.usernameTblRow).getVisibility() == View.VISIBLE, 30000));
		((EditText) member.findViewById(R.id.search_friend_username)).setText("nobody42");
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		int before = toasts.size();
		member.findViewById(R.id.search_friend_ok_button).performClick();
		// every toast since the click, as the user sees them come: a later one must not hide it
		assertTrue(Members.waitFor(() -> toasts.subList(before, toasts.size()).stream().anyMatch(t -> t.getView() != null
				&& t.getView().findViewById(R.id.text) instanceof TextView
				&& members.getString(R.string.search_not_found).equals(((TextView) t.getView().findViewById(R.id.text)).getText().toString())), 30000));
		assertTrue(shown(list).contains("swoman1"));

		// near me, within 100 miles, nearest first: the others' apps send their positions
		for (String name : new String[] { "nfar01", "nout01", "nnear1", "nmid01" }) {
			youngWoman(name);
		}
		at("nnear1", 51.55, -0.05);
		at("nmid01", 51.4543, -0.9781);
		at("nfar01", 51.752, -1.2577);
		at("nout01", 53.4808, -2.2426);
		Dialog near = openSearch(members);
		((Spinner) near.findViewById(R.id.search_friend_seekinga)).setSelection(1);
		assertTrue(Members.waitFor(() -> near.findViewById(R.id.nearbyTblRow).getVisibility() == View.VISIBLE, 30000));
		((Spinner) near.findViewById(R.id.order_by)).setSelection(3);
		((Spinner) near.findViewById(R.id.near_by)).setSelection(1);
		((Spinner) near.findViewById(R.id.miles)).setSelection(3);
		// the dialog takes the choices once it is laid out, as on a phone before the user can tap OK
		assertTrue(Members.waitFor(() -> IMService.settings.getInt("Miles_seeker1", 0) == 3
				&& IMService.settings.getInt("Near by_seeker1", 0) == 1 && IMService.settings.getInt("Order by_seeker1", 0) == 3, 30000));
		near.findViewById(R.id.search_friend_ok_button).performClick();
		assertTrue(shown(list), Members.waitFor(() -> shown(list).trim().equals("nnear1 nmid01 nfar01"), 30000));
		assertEquals("~4 miles away", ((TextView) row(list, "nnear1").findViewById(R.id.mdistance)).getText().toString());
	}

	/** Where a member's app last said it was (saveLocation, as IMService sends it). */
	static void at(String name, double latitude, double longitude) throws Exception {
		Host.otherApp("action=saveLocation&username=" + name + "&password=secret1&latitude=" + latitude + "&longitude=" + longitude);
	}
}
