/*
 * Keeps recently used icon ids in a static Stack, oldest at the bottom, and persists them to
 * SharedPreferences as one string joined with ";;". forceInit must run first, because
 * addRecentIcon and isEmpty dereference sContext and sRecentIcons without checks; getRecentIcons
 * tolerates a null stack. Readers receive ids newest first.
 */
package com.teltevik.emoticons.button;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.data.TeltevikPrivateConfig;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Stack;

public class TeltevikRecentIconsManager {
	
	private static final String IDS_DIVIDER = ";;";

	private static final String KEY_RECENT_ICONS = "com.teltevik.RECENT_ICONS_V2";
	
	private static final String TAG = "TeltevikRecentIconsManager";
	
	private static Stack<String> sRecentIcons;

	private static Context sContext;

	/**
	 * A repeated call only logs a warning; it still replaces the context and reloads the stack
	 * from preferences.
	 */
	public static void forceInit(Context forceInit) {
		if(sContext != null){
			Log.w(true,TAG,  "Calling init of " + TAG + " more than once");
		}
		
		sContext = forceInit;
		populateRecentIds();
	}
	
	public static void addRecentIcon(long iconId){
		String idString = Long.toString(iconId);
		// Removing before pushing moves a repeated id to the top without duplicating it; for
		// example, [5,9,7] after adding 9 becomes [5,7,9].
		sRecentIcons.remove(idString);
		sRecentIcons.push(idString);
		
		
		// Trims from the bottom, which holds the oldest ids; for example, with a limit of 3,
		// [5,7,9] after adding 2 becomes [7,9,2].
		while (sRecentIcons.size() > TeltevikPrivateConfig.getInstance().maxIconsInRecentsTab){
			sRecentIcons.remove(0);
		}
		
		// store
		
		final SharedPreferences prefs = sContext.getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
		final SharedPreferences.Editor edit = prefs.edit();
		
		// Copies the stack bottom to top, so the stored string lists ids oldest first.
		LinkedHashSet<String> set = new LinkedHashSet<String>();
		for(int i=0; i<sRecentIcons.size(); i++){
			set.add(sRecentIcons.get(i));
		}
		
		if(set.size() > 0){
			final String unlockedIdsString = convertSetToIdsString(set);
			edit.putString(KEY_RECENT_ICONS, unlockedIdsString);
			// commit writes synchronously before returning.
			edit.commit();
		}
	}
	
	static boolean isEmpty(){
		return sRecentIcons.isEmpty();
	}
	
	static String[] getRecentIcons(){
		String[] array = new String[sRecentIcons == null ? 0 : sRecentIcons.size()];
		if(array.length> 0){
			int lastIndex = array.length - 1;
			// Copies in reverse so the newest comes first; for example, a stack of [5,9,7] gives
			// ["7","9","5"].
			for (int i=lastIndex;i>-1;i--){
				array[lastIndex-i] = sRecentIcons.get(i);
			}
			return array;
		} else {
			return array;
		}
	}

	private static void populateRecentIds() {
		final SharedPreferences prefs = sContext.getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
		if(!prefs.contains(KEY_RECENT_ICONS)){
			Log.i(TAG,  "Shared perfs do not contain a value for recent icons, so this tab will be empty");
		}
		
		sRecentIcons = new Stack<String>();
		
		// With nothing stored the empty default applies, and the stack stays empty.
		String resultString= prefs.getString(KEY_RECENT_ICONS, "");
		if(!(resultString.length() == 0))
		{
			LinkedHashSet<String> result = convertIdsStringToSet(resultString);
			// The stored ids are oldest first, which matches the stack's bottom-to-top order, and
			// the set drops any duplicates.
			sRecentIcons.addAll(result);
		}
	}

	/**
	 * Extract all ids from ids string (concat of ids + divider).
	 * @param idsString
	 * @return set of found ids or empty set if no id was found.
	 */
	private static LinkedHashSet<String> convertIdsStringToSet(final String idsString) {
		final String[] idsAsStrings = idsString.split(IDS_DIVIDER);
		LinkedHashSet<String> result = new LinkedHashSet<String>();
		if (idsAsStrings != null && idsAsStrings.length > 0) {
			result.addAll(Arrays.asList(idsAsStrings));
		} else {
			Log.w(false, TAG, "No ids to extract from ids string:" + idsString);
		}
		return result;
	}

	/**
	 * Converts a set of icon ids to a single string. Will not contain a final divider.
	 * @param unlockedIds
	 * @return String with ids, divided such as id1;;id2;;id3
	 */
	private static String convertSetToIdsString(final LinkedHashSet<String> unlockedIds) {
		StringBuilder sb = new StringBuilder("");
		if (unlockedIds == null || unlockedIds.isEmpty()) {
			Log.w(false, TAG, "No ids to convert to string:" + unlockedIds);
		} else {
			for (final String id : unlockedIds) {
				sb.append(id).append(IDS_DIVIDER);
			}
			// Removes the trailing divider; for example, {5,9} builds "5;;9;;" and this trims it
			// to "5;;9".
			sb.delete(sb.length() - IDS_DIVIDER.length(), sb.length());
		}
		return sb.toString();
	}

}
