package com.teltevik.data;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Parsed by Gson, so field names are the JSON keys. Gson builds the object through the no-arg
 * constructor, so the initializers below are the defaults for keys the JSON omits.
 */
public class KeywordsFile {

	/**
	 * Format of version is Major.Minor
	 */
	public String version = "0.0";

	public HashMap<String, HashMap<String, Long[]>> phrasesToIcons = new HashMap<String, HashMap<String, Long[]>>();

	public HashSet<Long> lockedIcons = new HashSet<Long>();

	public HashMap<String, HashSet<Long>> iconFamilies = new HashMap<String, HashSet<Long>>();

	public LinkedHashMap<String, LinkedHashMap<String, Long[]>> superCategoriesToIconFamilies = new LinkedHashMap<String, LinkedHashMap<String, Long[]>>();

	public HashMap<Long, String> primaryPhrases = new HashMap<Long, String>();
	
	/**
	 * A list of icons that will be displayed as the main icon of a certain category,
	 * in the icons bar above the keyboard. 
	 */
	public HashMap<String, String> superCategoriesToIcons = new HashMap<String, String>();
	
	/**
	 * Configuration indexes for emojis (according to their unicode code point value).
	 * The bounds are inclusive
	 */
	public int emojiMinIndex = 1000;
	/**
	 * Inclusive on both ends: 1000 to 2999 spans 2000 code points.
	 */
	public int emojiMaxIndex = 2999;
	
	/**
	 * The number of emojis that Teltevik should consider for extraction
	 */
	public int numberOfEmojis = 845;
	
	/**
	 * The emoji unicode string for each icon id
	 */
	public HashMap<Long, String> iconIdsToEmojiUnicodes = new HashMap<Long, String>();

	/**
	 * Map of icon ids which are actually external apps.
	 * The key is the paid icon id associated with the app, the value is the id list of the apps (; separated)
	 */
	public HashMap<Long, String> iconsToExternalApps = new HashMap<Long, String>();

	/**
	 * Map of icon ids which are actually icons redirecting the user to a website.
	 * The key is the paid icon id, the value is the website url 
	 */
	public HashMap<Long, String> iconsToExternalWebsite = new HashMap<Long, String>();


	static KeywordsFile parseFromJson(String jsontext) {
		KeywordsFile result = null;
		Gson gson = new Gson();
		result = gson.fromJson(jsontext, KeywordsFile.class);
		return result;
	}
}
