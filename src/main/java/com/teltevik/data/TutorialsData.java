/*
 * Static access to a per-package SharedPreferences file that counts how often two tutorials were
 * shown and stores string lists serialized through ObjectSerializer. forceInit must run first: the
 * other persistent methods use sApplicationContext and the file name it sets, and before init they
 * log an error and then fail on the null context. A click count on suggestions is kept only in
 * memory.
 */
package com.teltevik.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltevik.Log;
import com.teltevik.Utils;

import java.util.ArrayList;

public class TutorialsData {

	private static final String TAG = "TeltevikTutorialData";

	private static final String EDIT_TEXT_SHOWED_TIMES_KEY = "edit_text_tutorial_showed_times";

	private static final String TEXT_VIEW_SHOWED_TIMES_KEY = "text_view_showed_times";

	public static final String WORDS_THAT_DISPLAYED_TUTORIAL_KEY = "words_that_displayed_tutorial";

	private static Context sApplicationContext;

	/**
	 * Built from the package name at init, so each app using this code gets its own file.
	 */
	public static String SHARED_PREF_FILE_NAME = null;
	
	/**
	 * Never written to preferences, so it is lost whenever the process ends.
	 */
	private static int sTimesUserClickedOnSuggestions = 0;

	public static void forceInit(Context context) {
		if (sApplicationContext != null) {
			Log.w(true, TAG, "Calling init of TutorialData more than once");
		}

		// Keeps the application context rather than the passed one, whatever context the caller
		// supplies.
		sApplicationContext = context.getApplicationContext();

		SHARED_PREF_FILE_NAME = context.getPackageName() + ".teltevik.app_data";
	}

	public static int timesShowedEditTextTutorial() {
		return getIntFromSharedPerfs(EDIT_TEXT_SHOWED_TIMES_KEY);
	}

	/**
	 * The stored value is the argument plus one, so a caller reads the count first and passes it
	 * in: after reading 2, reportShowEditTextTutorial(2) stores 3.
	 */
	public static void reportShowEditTextTutorial(int numTimesShowedBeforeThisTime) {
		setIntInSharedPerfs(EDIT_TEXT_SHOWED_TIMES_KEY, numTimesShowedBeforeThisTime);
	}

	public static int timesShowedTextViewTutorial() {
		return getIntFromSharedPerfs(TEXT_VIEW_SHOWED_TIMES_KEY);
	}

	public static void reportShowTextViewTutorial(int numTimesShowedBeforeThisTime) {
		setIntInSharedPerfs(TEXT_VIEW_SHOWED_TIMES_KEY, numTimesShowedBeforeThisTime);
	}

	private static int getIntFromSharedPerfs(String path) {
		if (SHARED_PREF_FILE_NAME == null) {
			Log.e(true, TAG, "using TutorialData b4 init");
		}
		SharedPreferences sharedPref = sApplicationContext.getSharedPreferences(SHARED_PREF_FILE_NAME,
				Utils.getSharedPreferencesFlags());
		// A key that was never written reads as 0, which is the count before any tutorial was
		// shown.
		int numTimesShowed = sharedPref.getInt(path, 0);

		return numTimesShowed;
	}

	private static void setIntInSharedPerfs(String path, int numTimesShowedBeforeThisTime) {
		if (SHARED_PREF_FILE_NAME == null) {
			Log.e(true, TAG, "using TutorialData b4 init");
		}
		SharedPreferences sharedPref = sApplicationContext.getSharedPreferences(SHARED_PREF_FILE_NAME,
				Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(path, numTimesShowedBeforeThisTime + 1);
		editor.commit();
	}

	public static ArrayList<String> getStringList(String key) {
		ArrayList<String> wordsThatDisplayedTheTutorial = new ArrayList<String>();

		if (SHARED_PREF_FILE_NAME == null) {
			Log.e(true, TAG, "using TutorialData b4 init");
		}
		SharedPreferences sharedPref = sApplicationContext.getSharedPreferences(SHARED_PREF_FILE_NAME,
				Utils.getSharedPreferencesFlags());

		try {
			// The default is a serialized empty list, so a missing key yields an empty list. Any
			// serialization or cast failure is swallowed, and the empty list created above is
			// returned.
			wordsThatDisplayedTheTutorial = (ArrayList<String>) ObjectSerializer.deserialize(sharedPref.getString(key,
					ObjectSerializer.serialize(new ArrayList<String>())));
		} catch (Exception e) {

		}
		return wordsThatDisplayedTheTutorial;
	}

	public static void setStringList(String key, ArrayList<String> wordsThatDisplayedTheTutorial) {
		if (SHARED_PREF_FILE_NAME == null) {
			Log.e(true, TAG, "using TutorialData b4 init");
		}
		SharedPreferences sharedPref = sApplicationContext.getSharedPreferences(SHARED_PREF_FILE_NAME,
				Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor editor = sharedPref.edit();

		// If serialization throws, nothing is put, yet commit still runs, so the stored value for
		// key stays unchanged.
		try {
			editor.putString(key, ObjectSerializer.serialize(wordsThatDisplayedTheTutorial));
		} catch (Exception e) {

		}
		editor.commit();
	}

	public static int getTimesUserClickedOnSuggestions() {
		return sTimesUserClickedOnSuggestions;
	}

	/**
	 * Stores the value in memory only; nothing is written to the preferences file.
	 */
	public static void setTimesUserClickedOnSuggestions(int sTimesUserClickedOnSuggestions) {
		TutorialsData.sTimesUserClickedOnSuggestions = sTimesUserClickedOnSuggestions;
	}
}
