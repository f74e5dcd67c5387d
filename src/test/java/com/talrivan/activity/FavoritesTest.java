/*
 * Checks the favourites screen reached from the side menu. Two favourites are added on the server,
 * and their rows must appear. Tapping the first row's username loads its headline into the row.
 * Removing a ticked favourite through the menu and a confirmation must remove it from the list and
 * from the server. `openFromMenu` opens the screen under test by reading the intent the tab screen
 * started and building that activity.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.Robolectric;

import com.darvds.ribbonmenu.RibbonMenuView;
import com.talrivan.Host;
import com.talrivan.R;

/** Favourites (job 41). */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	/** The user opens the side menu and taps its n-th entry; returns the screen it starts. */
	static <T extends android.app.Activity> T openFromMenu(MultiPurposeTab tabs, int n, Class<T> screen) throws Exception {
		// The menu's entries exist only after the menu button is pressed, so the click comes
		// before the lookup.
		tabs.findViewById(R.id.menu_button).performClick();
		RibbonMenuView menu = (RibbonMenuView) tabs.findViewById(R.id.ribbon_menu);
		ListView items = (ListView) menu.getChildAt(0);
		// Waits until entry n has been laid out as a child view, since performItemClick needs that
		// view.
		Host.waitFor(() -> items.getChildCount() > n, 30000);
		items.performItemClick(items.getChildAt(n), n, n);
		// Robolectric records started intents without launching them, so the intent is read here
		// and built into the activity below.
		Intent intent = shadowOf((android.app.Activity) tabs).getNextStartedActivity();
		assertTrue(intent.getComponent().getClassName().equals(screen.getName()));
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static Favorites openFavorites(MultiPurposeTab tabs) throws Exception {
		// Entry 1 of the side menu is expected to start Favorites, and the class check in
		// openFromMenu fails otherwise.
		return openFromMenu(tabs, 1, Favorites.class);
	}

	/** The list shows my favourites, with a favourite's headline once its profile has come; removing the ticked one removes it here and on the server. (Their profiles: ProfileTest.) */
	@Test
	public void listFavouritesAndRemoveTheSelectedOne() throws Exception {
		Host.start();
		Host.otherMember("fvone1");
		// Only fvone1 gets a headline, so the headline check can tell when its profile has been
		// fetched.
		Host.otherApp("action=updateProfile&username=fvone1&password=secret1&mheadline=Likes+long+walks&maboutuser=About+me&mpublicview=true");
		Host.otherMember("fvtwo2");
		Host.otherMember("fvme01");
		Host.otherApp("action=addFavoritesRequest&username=fvme01&password=secret1&fusername=fvone1");
		Host.otherApp("action=addFavoritesRequest&username=fvme01&password=secret1&fusername=fvtwo2");
		Favorites favorites = openFavorites(Host.login("fvme01", "secret1"));
		ListView list = favorites.getListView();
		// The child count counts rows the ListView has actually drawn, not just the adapter's
		// items.
		assertTrue(Host.waitFor(() -> list.getChildCount() == 2, 30000));
		assertEquals("fvone1", text(list.getChildAt(0), R.id.username));
		assertEquals("fvtwo2", text(list.getChildAt(1), R.id.username));
		// a favourite's headline shows once its profile has come (here the user opens it from the row)
		assertEquals("", text(list.getChildAt(0), R.id.mheadline));
		// Tapping the username fetches the profile, after which the row shows the headline.
		list.getChildAt(0).findViewById(R.id.username).performClick();
		assertTrue(Host.waitFor(() -> text(list.getChildAt(0), R.id.mheadline).equals("Likes long walks"), 30000));

		((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).setChecked(true);
		// Menu.FIRST is the remove item; the confirmation it opens is answered with the positive
		// button.
		shadowOf(favorites).clickMenuItem(Menu.FIRST);
		UploadPhotosTest.answer(DialogInterface.BUTTON_POSITIVE);
		// Both adapter count and drawn children are polled, so the row view below reflects the
		// shrunk data.
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1, 30000));
		assertEquals("fvtwo2", text(list.getChildAt(0), R.id.username));
		String onServer = Host.otherApp("action=getFavoritesList&username=fvme01&password=secret1");
		assertFalse(onServer.contains("fvone1"));
		assertTrue(onServer.contains("fvtwo2"));
	}

	static String text(android.view.View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
