/*
 * Keeps unlocked icon ids as strings in an in-memory set, loaded once at init and written back in
 * full on each unlock. The set is saved as a string set on Android 11 and later, and as one
 * ";;"-joined string on earlier versions. Credits are a single int that is read, changed and
 * rewritten on each call. While loading, icon file names saved by older versions are mapped to
 * their ids.
 */
package com.teltevik.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Static store of icon-unlock state and user credits, kept in the "com.teltevik.SHARED_PREFERENCES"
 * file. forceInit must run first, because every other method reads sContext or sUnlockedIds.
 */
public class TeltevikStoreManager {

	/**
	 * Default for getStringSet when the key is absent; it is only read, never changed.
	 */
	private static final HashSet<String> EMPTY_UNLOCKED_ICONS = new HashSet<String>();

	/**
	 * Separator for the string form of the id set; each id is followed by it.
	 */
	private static final String IDS_DIVIDER = ";;";

	private static final String KEY_STORE_CREDITS = "com.teltevik.KEY_STORE_CREDITS";

	private static Context sContext = null;

	private static final String TAG = "TeltevikStoreManager";

	private static final String KEY_UNLOCKED_ICONS = "com.teltevik.UNLOCKED_ICONS";

	/**
	 * Set by populateUnlockedIds and updated in place by unlockIconAndDecreaseCredits; on Android
	 * 11 and later this same set is handed to putStringSet.
	 */
	private static HashSet<String> sUnlockedIds;

	private static HashMap<String, String> sOldPathsToIds = null;

	/**
	 * A repeated call only logs and then reinitialises. The old-name map must be filled before
	 * populateUnlockedIds, which reads it.
	 */
	static void forceInit(Context applicationContext) {
		if (sContext != null) {
			Log.e(true, "TeltevikStoreManager", "Calling init of TeltevikStoreManager more than once");
		}

		sContext = applicationContext;

		// Maps icon file names used by older versions to their icon ids
		sOldPathsToIds = new HashMap<String, String>();
		sOldPathsToIds.put("usa_eagle.png", "494");
		sOldPathsToIds.put("bye_flag.png", "145");
		sOldPathsToIds.put("time_pocketwatch.png", "612");
		sOldPathsToIds.put("shy_rambo_turtle.png", "391");
		sOldPathsToIds.put("sad_rambo_turtle.png", "365");
		sOldPathsToIds.put("in_love_rambo_turtle.png", "183");
		sOldPathsToIds.put("burned_peacok.png", "74");
		sOldPathsToIds.put("cool_peacok.png", "164");
		sOldPathsToIds.put("depressed_peacok.png", "148");
		sOldPathsToIds.put("in_love_peacok.png", "357");
		sOldPathsToIds.put("socks_chirstmas.png", "622");
		sOldPathsToIds.put("bells.png", "33");
		sOldPathsToIds.put("lollipop_chirstmas.png", "300");
		sOldPathsToIds.put("rose.png", "563");
		sOldPathsToIds.put("penguin.png", "377");
		sOldPathsToIds.put("panda.png", "328");
		sOldPathsToIds.put("beer_bottle.png", "184");
		sOldPathsToIds.put("guitar_electric.png", "204");
		sOldPathsToIds.put("guitar_classic.png", "180");

		populateUnlockedIds();
	}

	public static boolean isStoreEnabled() {
		return TeltevikPrivateConfig.getInstance().creditsStoreEnabled;
	}

	public static boolean isIconLocked(IconData iconData) {
		// Short-circuits: a null icon, a disabled store, or an icon not marked isLocked all give
		// false before the unlocked set is consulted.
		return (iconData != null) && isStoreEnabled() && iconData.isLocked && !isIconUnlocked(iconData);
	}

	public static void addUserCreditsAvailable(int amount) {
		// Read-modify-write with no bound: adding 5 to 10 stores 15, and a negative amount lowers
		// the total.
		int currentAmount = getUserCreditsLeft();
		int newAmount = currentAmount + amount;
		Log.i(TAG, "Adding more credits. Current amount: " + currentAmount + ". Addition: " + amount + ". New total: " + newAmount);
		writeNewValueToUserCredits(newAmount);
	}

	private static void writeNewValueToUserCredits(int newAmount) {
		SharedPreferences prefs = sContext.getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(KEY_STORE_CREDITS, newAmount);
		// commit writes synchronously, so a following getUserCreditsLeft sees the new value.
		edit.commit();
	}

	public static boolean canUserBuyIcon(IconData iconData) {
		return getUserCreditsLeft() >= TeltevikPrivateConfig.getInstance().getIconPriceInCredits(iconData);
	}

	@SuppressLint("NewApi")
	public static void unlockIconAndDecreaseCredits(String sourceScreen, IconData iconData) {
		String id = Integer.toString(iconData.id);
		// add returns false when the id is already present, and analytics are reported only for a
		// new unlock. Either way, the set is saved and the price is subtracted below.
		boolean added = sUnlockedIds.add(id);
		int iconPrice = TeltevikPrivateConfig.getInstance().getIconPriceInCredits(iconData);
		if (!added) {
			Log.e(true, "TeltevikStoreManager", "Unlocking icon id which is already unlocked:" + id);
		} else {
			Log.i(TAG, "Unlocked icon id: " + id);
			GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Store", "Unlocked Icon", id, 0L);

			// The before and after credit figures are computed from the balance before
			// decreaseUserCreditsAvailable runs; with 20 credits and price 5 the report carries 20
			// and 15.
			AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.unlockIcon, null, getUserCreditsLeft(), getUserCreditsLeft()
					- iconPrice, iconPrice, false, id, sourceScreen, null, null, null);
		}

		SharedPreferences prefs = sContext.getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor edit = prefs.edit();

		// The format must match the one populateUnlockedIds reads for the same Android version.
		if (Utils.isAndroidVersionAtLeast(11)) {
			edit.putStringSet(KEY_UNLOCKED_ICONS, sUnlockedIds);
		} else {
			String unlockedIdsString = convertSetToIdsString(sUnlockedIds);
			edit.putString(KEY_UNLOCKED_ICONS, unlockedIdsString);
		}
		edit.commit();

		decreaseUserCreditsAvailable(iconPrice);
	}

	private static void decreaseUserCreditsAvailable(int amount) {
		int currentAmount = getUserCreditsLeft();
		// No floor at zero: 3 credits minus a price of 5 stores -2.
		int newAmount = currentAmount - amount;
		Log.i(TAG, "Decreasing credits. Current amount: " + currentAmount + ". Decrease: " + amount);
		writeNewValueToUserCredits(newAmount);
	}

	public static boolean isIconUnlocked(IconData iconData) {
		return sUnlockedIds.contains(Integer.toString(iconData.id));
	}

	public static int getUserCreditsLeft() {
		SharedPreferences prefs = sContext.getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());

		// On first use the configured initial credits are written, so later reads find a stored
		// value; the getInt default repeats that same value.
		if (!prefs.contains(KEY_STORE_CREDITS)) {
			Log.i(TAG, "Shared perfs do not contain a value for remaining credits, setting it to the configured initial value of: "
					+ TeltevikPrivateConfig.getInstance().creditsStoreInitialCredits);
			writeNewValueToUserCredits(TeltevikPrivateConfig.getInstance().creditsStoreInitialCredits);
		}

		int result = prefs.getInt(KEY_STORE_CREDITS, TeltevikPrivateConfig.getInstance().creditsStoreInitialCredits);
		return result;
	}

	@SuppressLint("NewApi")
	private static void populateUnlockedIds() {
		Set<String> result;

		SharedPreferences prefs = sContext.getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());

		if (!prefs.contains(KEY_UNLOCKED_ICONS)) {
			Log.i(TAG, "Shared perfs do not contain a value for unlocked icons, so no locked icon will be unlocked");
		}

		// On Android 11 and later the stored value may still be a string from an earlier version,
		// and getStringSet then throws ClassCastException. The catch parses that string and
		// rewrites the key as a set.
		if (Utils.isAndroidVersionAtLeast(11)) {
			try {
				result = prefs.getStringSet(KEY_UNLOCKED_ICONS, EMPTY_UNLOCKED_ICONS);
			} catch (ClassCastException e) {
				Log.i(TAG,
						"Unlocked icons key doesn't contain a set, so user probably upgraded android version. Converting to a set");
				String resultString = prefs.getString(KEY_UNLOCKED_ICONS, "");
				result = convertIdsStringToSet(resultString);
				// put the set and abort the string value
				SharedPreferences.Editor edit = prefs.edit();
				edit.putStringSet(KEY_UNLOCKED_ICONS, result);
				edit.commit();
			}
		} else {
			String resultString = prefs.getString(KEY_UNLOCKED_ICONS, "");
			result = convertIdsStringToSet(resultString);
		}

		sUnlockedIds = new HashSet<String>();
		// Entries saved under old icon file names are replaced by their ids, and other entries are
		// kept as they are, e.g. "panda.png" becomes "328".
		for (String path : result) {
			String newName = sOldPathsToIds.get(path);
			if (newName == null) {
				sUnlockedIds.add(path);
			} else {
				sUnlockedIds.add(newName);
			}
		}
	}

	private static Set<String> convertIdsStringToSet(String idsString) {
		// split drops trailing empty pieces, so "12;;7;;" gives {"12", "7"}.
		String[] ids = idsString.split(IDS_DIVIDER);
		HashSet<String> result = new HashSet<String>();

		if ((ids != null) && (ids.length > 0)) {
			result.addAll(Arrays.asList(ids));
		} else {
			Log.w(false, TAG, "No ids to extract from ids string:" + idsString);
		}
		return result;
	}

	private static String convertSetToIdsString(HashSet<String> ids) {
		StringBuilder sb = new StringBuilder("");
		if ((ids != null) && !ids.isEmpty()) {
			for (String id : ids) {
				// Every id, the last included, is followed by the divider, so {"12", "7"} gives
				// "12;;7;;" in the set's iteration order; an empty or null set gives "".
				sb.append(id).append(IDS_DIVIDER);
			}
		} else {
			Log.w(false, TAG, "No ids to convert to string:" + ids);
		}
		return sb.toString();
	}

}
