/*
 * Reads a keywords JSON stream into an in-memory model of icons, emoji, phrases and super
 * categories. It first parses with KeywordsFile.parseFromJson; on any failure it resets state with
 * init and parses the same text again with org.json in parseManually. extractInfoFromKeywordsFile
 * then turns the id-based maps of the resulting KeywordsFile into linked objects that the getters
 * read. init runs in the constructor, before each fallback attempt and after a failed one, so a
 * failed load leaves the empty structures rather than a partly built model. isEmpty treats the
 * version "0.0" as the empty data set.
 */
package com.teltevik.data;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import com.teltevik.IconData;
import com.teltevik.IconDataForInteractive;
import com.teltevik.Log;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    /**
     * Built by the plain constructor, so it holds only the empty structures created by init until
     * something parses into it.
     */
    static JsonParser emptyInstance = new JsonParser();

    private static final String TAG = "TeltevikKeywordsJsonParser";

    /**
     * Phrase name that may legitimately map to no icons; for it the missing-icons warning in
     * extractInfoFromKeywordsFile is not logged.
     */
    private static final String REVERT_TO_TEXT_ICON_NAME = "revert_to_text.png";
    /**
     * Family name given to icons that phrases or primary phrases reference by id but that appear
     * in no family of iconFamilies.
     */
    private static final String UNKNOWN = "UNKNOWN";

    /**
     * Maps super category to family name to icon objects. Linked maps keep the order in which the
     * source maps were iterated, which getIconSuperCategoriesInOrder and
     * getFamiliesInOrderForSuperCategory expose.
     */
    private LinkedHashMap<String, LinkedHashMap<String, IconData[]>> mSuperCategoriesToIconFamilies;
    private PhrasesHashSet mPhrases;
    /**
     * One growing char buffer into which every phrase name is appended; Phrase objects refer to
     * their text by start index and length in it.
     */
    private Chars mChars;

    private IconsHashSet mIcons;
    private EmojiHashSet mEmoji;
    /**
     * extractInfoFromKeywordsFile only sizes this set; entries arrive through
     * addEmojiWithVarientSelector.
     */
    private EmojiHashSet mEmojiWithVarientSelector;

    //KeywordsFile fields:
    private KeywordsFile mKeywordsFile;



    /**
     * Calling init here makes every lookup structure non-null before any parse, so getters work on
     * an unparsed instance.
     */
    public JsonParser() {
        init();
    }

    /**
     * A null stream returns at once and leaves the current model untouched. The catches run in
     * order ClassCastException, OutOfMemoryError, then any other Throwable; each retries with
     * parseManually. If the first read succeeded, its text is reused; if the read itself failed,
     * the retry reads the stream again from wherever the first read stopped.
     */
    void parseDataFile(boolean isRetry, InputStream keywordsFile) {
        if (keywordsFile == null) {
            Log.e(true, TAG, "Received null input stream, not parsing.");
            //Do nothing
            return;
        }

        // Declared outside the try so the catch blocks can log the version; it is non-null there
        // only when parseFromJson succeeded and extractInfoFromKeywordsFile then threw.
        KeywordsFile tempKeywordsFile = null;
        String loadedText = null;
        try {
            long start = System.currentTimeMillis();
            // Keeping the text in loadedText lets the fallbacks skip reading the stream, which
            // this call has already consumed.
            String jsonText = loadedText = loadTextFile(keywordsFile);
            long jsonLength = jsonText.length();
            // Empty text only logs; the model keeps whatever init or an earlier load left.
            if (TextUtils.isEmpty(jsonText)) {
                Log.e(true, TAG, "Empty json text, doing nothig");
            } else {
                tempKeywordsFile = KeywordsFile.parseFromJson(jsonText);
                extractInfoFromKeywordsFile(tempKeywordsFile);
                //Report timing
                if (AnalyticsReporter.isInitialized()) {
                    AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Info, start, "Performance", "Create Data From Json with gson", "num Json chars: " + jsonLength, TAG, "num chars");
                }
            }
        } catch (ClassCastException ce) {
            Log.w(true, TAG, "Received ClassCastException while creating json string - trying to parse manually. Version is: " + (tempKeywordsFile == null ? "null" : tempKeywordsFile.version), ce);
            tempKeywordsFile = null;
            try {
                long start = System.currentTimeMillis();
                //Reset the object so nothing partially set by the failed parse remains.
                init();
                // Reuses the text from the first attempt when it was read.
                String jsonText = loadedText != null ? loadedText : loadTextFile(keywordsFile);
                long jsonLength = jsonText.length();
                if (TextUtils.isEmpty(jsonText)) {
                    Log.i(TAG, "Empty json text, doing nothig");
                } else {
                    tempKeywordsFile = parseManually(jsonText);
                    extractInfoFromKeywordsFile(tempKeywordsFile);
                    //Report timing:
                    if (AnalyticsReporter.isInitialized()) {
                        AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Info, start, "Performance", "Create Data From Json manually", "num Json chars: " + jsonLength, TAG, "num chars");
                    }
                    //report to google analytics
                    if (AnalyticsReporter.isInitialized()) {
                        // Only this ClassCastException path sends the success event, with the
                        // parsed version as label and 0 as value.
                        GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, TAG, "Finished manual parse successfully after class cast Exception", tempKeywordsFile.version, 0L);
                    }

                }
            } catch (Throwable t) {
                Log.e(true, TAG, "Could not parse keywords JSON manually after ClassCastException!! Version is: " + (tempKeywordsFile == null ? "null" : tempKeywordsFile.version), t);
                // A failed manual parse may leave partial structures, so init restores the empty
                // model.
                init();
            }
        } catch (OutOfMemoryError oom) {
            // Handles running out of memory during the first attempt with the same manual retry as
            // the other catches.
            Log.w(true, TAG, "Received out of memory error while creating json string - trying to parse stream. Version is: " + (tempKeywordsFile == null ? "null" : tempKeywordsFile.version), oom);
            tempKeywordsFile = null;
            try {
                long start = System.currentTimeMillis();
                init();
                String jsonText = loadedText != null ? loadedText : loadTextFile(keywordsFile);
                long jsonLength = jsonText.length();
                if (TextUtils.isEmpty(jsonText)) {
                    Log.i(TAG, "Empty json text, doing nothig");
                } else {
                    tempKeywordsFile = parseManually(jsonText);
                    extractInfoFromKeywordsFile(tempKeywordsFile);
                    //Report timing:
                    if (AnalyticsReporter.isInitialized()) {
                        AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Info, start, "Performance", "Create Data From Json manually", "num Json chars: " + jsonLength, TAG, "num chars");
                    }
                }
            } catch (Throwable t) {
                Log.e(true, TAG, "Could not parse keywords JSON manually after out of memory!! Version is: " + (tempKeywordsFile == null ? "null" : tempKeywordsFile.version), t);
                init();
            }
        } catch (Throwable t) {
            // Any other failure of the first attempt takes the same manual path.
            Log.w(true, TAG, "Could not parse keywords JSON!! with gson. Trying manually. Version is: " + (tempKeywordsFile == null ? "null" : tempKeywordsFile.version), t);
            tempKeywordsFile = null;
            try {
                long start = System.currentTimeMillis();
                init();
                String jsonText = loadedText != null ? loadedText : loadTextFile(keywordsFile);
                long jsonLength = jsonText.length();
                if (TextUtils.isEmpty(jsonText)) {
                    Log.i(TAG, "Empty json text, doing nothig");
                } else {
                    tempKeywordsFile = parseManually(jsonText);
                    extractInfoFromKeywordsFile(tempKeywordsFile);
                    //Report timing:
                    if (AnalyticsReporter.isInitialized()) {
                        AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Info, start, "Performance", "Create Data From Json manually", "num Json chars: " + jsonLength, TAG, "num chars");
                    }
                }
            } catch (Throwable t1) {
                Log.e(true, TAG, "Could not parse keywords JSON manually!! Version is: " + (tempKeywordsFile == null ? "null" : tempKeywordsFile.version), t1);
                // Resets to the empty model when the manual retry also fails.
                init();
            }
        }
    }

    /**
     * Sections that are null are replaced with empty collections; for any version other than "0.0"
     * an empty section is also logged as an error. The build order matters: icons first, then
     * phrases, primary phrases, locked flags and super categories, because each later step looks
     * icons up in mIcons. Each consumed section is set to null afterwards so its raw maps can be
     * freed.
     */
    private void extractInfoFromKeywordsFile(KeywordsFile file) {
        //Sanity checks:
        if (file.version == null) {
            Log.e(true, TAG, "No kw version definition in kw file");
            // A file without a version is dropped whole; the fresh KeywordsFile replaces every
            // section it had.
            file = new KeywordsFile();
        }
        // Short-circuit order: a null section is always replaced, while an empty one is reported
        // only when the version is not "0.0", the version allowed to carry no data.
        if (file.superCategoriesToIcons == null || ((!file.version.equalsIgnoreCase("0.0") && file.superCategoriesToIcons.isEmpty()))) {
            Log.e(true, TAG, "No super categories to tab icons definition in kw file with version: " + file.version);
            file.superCategoriesToIcons = new HashMap<String, String>();
        }
        if (file.primaryPhrases == null || ((!file.version.equalsIgnoreCase("0.0") && file.primaryPhrases.isEmpty()))) {
            Log.e(true, TAG, "No primary phrases definition in kw file with version: " + file.version);
            file.primaryPhrases = new HashMap<Long, String>();
        }
        if (file.lockedIcons == null) {
            Log.w(file.lockedIcons == null, TAG, "No locked icons definition in kw file with version: " + file.version);
            file.lockedIcons = new HashSet<Long>();
        }
        if (file.phrasesToIcons == null || ((!file.version.equalsIgnoreCase("0.0") && file.phrasesToIcons.isEmpty()))) {
            Log.e(true, TAG, "No phrases to icons definition in kw file with version: " + file.version);
            file.phrasesToIcons = new HashMap<String, HashMap<String, Long[]>>();
        }
        if (file.iconFamilies == null || ((!file.version.equalsIgnoreCase("0.0") && file.iconFamilies.isEmpty()))) {
            Log.e(true, TAG, "No families definition in kw file with version: " + file.version);
            file.iconFamilies = new HashMap<String, HashSet<Long>>();
        }
        if (file.iconIdsToEmojiUnicodes == null || ((!file.version.equalsIgnoreCase("0.0") && file.iconIdsToEmojiUnicodes.isEmpty()))) {
            Log.e(true, TAG, "No icon ids to emojis definition in kw file with version: " + file.version);
            file.iconIdsToEmojiUnicodes = new HashMap<Long, String>();
        }
        if (file.superCategoriesToIconFamilies == null || ((!file.version.equalsIgnoreCase("0.0") && file.superCategoriesToIconFamilies.isEmpty()))) {
            Log.e(true, TAG, "No super categories to icon families definition in kw file with version: " + file.version);
            file.superCategoriesToIconFamilies = new LinkedHashMap<String, LinkedHashMap<String, Long[]>>();
        }

        //Create the object model:
        int numIcons = 0;
        // Sums family sizes for the capacity; an id listed in two families counts twice, e.g.
        // families a:[1,2] and b:[2,3] give 4 for 3 distinct icons.
        for (HashSet<Long> set : file.iconFamilies.values()) {
            numIcons += set.size();
        }
        // All three sets are sized here, replacing those from init.
        mIcons = new IconsHashSet(numIcons);
        mEmoji = new EmojiHashSet(file.numberOfEmojis);
        mEmojiWithVarientSelector = new EmojiHashSet(file.numberOfEmojis);
        //Icons
        for (Map.Entry<String, HashSet<Long>> family : file.iconFamilies.entrySet()) {
            String familyName = family.getKey();
            // An id is an emoji when it lies in the inclusive range emojiMinIndex to
            // emojiMaxIndex; with 100 and 200, id 200 is an emoji and 201 is not.
            for (Long iconId : family.getValue()) {
                //Is emoji?
                boolean isEmoji = (iconId.intValue() >= file.emojiMinIndex && iconId.intValue() <= file.emojiMaxIndex);
                //Create the icon
                String appPackage = file.iconsToExternalApps.get(iconId);
                String website = file.iconsToExternalWebsite.get(iconId);
                IconData icon = null;
                // Icons with neither an app package nor a website become plain IconData; any icon
                // having one or both becomes IconDataForInteractive carrying both values.
                if (appPackage == null && website == null) {
                    icon = new IconData(iconId.intValue(), familyName, false, null, isEmoji, file.iconIdsToEmojiUnicodes.get(iconId));
                } else {
                    icon = new IconDataForInteractive(iconId.intValue(), familyName, false, null, isEmoji, file.iconIdsToEmojiUnicodes.get(iconId), appPackage, website);
                }
                mIcons.put(icon);
                // Only icons found in iconFamilies enter mEmoji; icons created later for missing
                // ids never do.
                if (isEmoji) {
                    mEmoji.put(icon);
                }
            }
        }
        //Clean up
        file.iconFamilies = null;

        //Phrases
        //Initial char capacity is approximated as 10 chars per phrase
        mChars = new Chars();
        // Capacity is approximated as 10 chars per phrase name, so 50 phrases start with 500
        // chars.
        mChars.chars = new char[file.phrasesToIcons.size() * 10];
        mPhrases = new PhrasesHashSet(file.phrasesToIcons.size());
        for (Map.Entry<String, HashMap<String, Long[]>> phrase : file.phrasesToIcons.entrySet()) {
            String phraseName = phrase.getKey();
            HashMap<String, Long[]> ptrToIcons = phrase.getValue();

            // A phrase with no sub-phrase entries produces no Phrase object and so is not found by
            // getPhraseByName.
            if (ptrToIcons == null || ptrToIcons.isEmpty()) {
                if (!phraseName.equals(REVERT_TO_TEXT_ICON_NAME)) {
                    Log.w(true, TAG, "No icons for phrase with name: " + phraseName + " in kw file with version: " + file.version);
                }
            } else {
                // Each sub-phrase entry yields its own Phrase; an empty key means a regular
                // phrase, any other key names the part of the phrase to replace.
                for (Map.Entry<String, Long[]> subPhrase : ptrToIcons.entrySet()) {
                    String subPhraseString = subPhrase.getKey();
                    Long[] iconsArray = subPhrase.getValue();
                    int numberOfIcons = iconsArray.length;
                    IconData[] icons = new IconData[numberOfIcons];
                    for (int i = 0; i < numberOfIcons; i++) {
                        //Find icon:
                        IconData icon = mIcons.get(iconsArray[i].intValue());
                        if (icon == null) {
                            Log.e(true, TAG, "Null icon: " + iconsArray[i].intValue());
                            int iconId = iconsArray[i].intValue();
                            //Is emoji?
                            boolean isEmoji = (iconId >= file.emojiMinIndex && iconId <= file.emojiMaxIndex);
                            //Create the icon
                            String appPackage = file.iconsToExternalApps.get(iconsArray[i]);
                            String website = file.iconsToExternalWebsite.get(iconsArray[i]);
                            if (appPackage == null && website == null) {
                                icon = new IconData(iconId, UNKNOWN, false, null, isEmoji, file.iconIdsToEmojiUnicodes.get(iconsArray[i]));
                            } else {
                                icon = new IconDataForInteractive(iconId, UNKNOWN, false, null, isEmoji, file.iconIdsToEmojiUnicodes.get(iconsArray[i]), appPackage, website);
                            }
                            mIcons.put(icon);
                        }
                        icons[i] = icon;
                    }

                    Phrase p;
                    // The start index is the buffer size before appending; the name is appended
                    // once per sub-phrase entry, so a phrase with two entries occupies two
                    // separate ranges.
                    int nameStartIndex = mChars.size;
                    int nameLength = phraseName.length();
                    mChars.add(phraseName);
                    if (subPhraseString.length() == 0) {
                        //Regular phrase
                        p = new Phrase(mChars, nameStartIndex, nameLength, icons);
                    } else {
                        // The replaced part is located by its first occurrence; for name "good
                        // morning" and sub-phrase "morning" this gives start 5 and length 7.
                        int ptrStartIndex = phraseName.indexOf(subPhraseString);
                        if (ptrStartIndex == -1) {
                            Log.e(true, TAG, "Start index of subphrase < -1: name: " + phraseName + " . ptr: " + subPhraseString);
                            // The entry is skipped, but the name already appended stays in the
                            // buffer.
                            continue;
                        }
                        int ptrLength = subPhraseString.length();
                        // A sub-phrase covering the whole name, start 0 and full length, is stored
                        // as a regular Phrase.
                        if (ptrStartIndex == 0 && ptrLength == nameLength) {
                            Log.w(true, TAG, "Discovered subphrase equals to phrase. Name: " + phraseName + " . Sub: " + subPhraseString);
                            p = new Phrase(mChars, nameStartIndex, nameLength, icons);
                        } else {
                            p = new PhraseWithPartToReplace(mChars, nameStartIndex, nameLength, ptrStartIndex, ptrLength, icons);
                        }
                    }
                    mPhrases.put(p);
                }
            }
        }

        //clean up
        file.phrasesToIcons = null;

        //Trim chars
        mChars.trim();

        //Set primary phrases
        for (Map.Entry<Long, String> phrase : file.primaryPhrases.entrySet()) {
            // Keys are icon ids and values are phrase names, so one icon has at most one primary
            // phrase.
            Long iconId = phrase.getKey();
            String phraseString = phrase.getValue();

            //Sanity check
            if (phraseString == null) {
                Log.w(false, TAG, "Phrase is null for icon id: " + iconId);
                continue;
            }

            //Find objects
            Phrase p = mPhrases.get(phraseString);
            // Phrase lookup runs before the icon check so the error message below can show the
            // phrase found.
            IconData icon = mIcons.get(iconId.intValue());

            //Sanity check
            if (icon == null) {
                // A missing icon is created with the UNKNOWN family, just as in the phrase loop
                // above.
                Log.e(true, TAG, "Null icon found when parsing primary phrases: " + iconId.intValue() + " . Phrase: " + p);
                int iconIdInt = iconId.intValue();
                //Is emoji?
                boolean isEmoji = (iconIdInt >= file.emojiMinIndex && iconIdInt <= file.emojiMaxIndex);
                //Create the icon
                String appPackage = file.iconsToExternalApps.get(iconId);
                String website = file.iconsToExternalWebsite.get(iconId);
                if (appPackage == null && website == null) {
                    icon = new IconData(iconIdInt, UNKNOWN, false, null, isEmoji, file.iconIdsToEmojiUnicodes.get(iconId));
                } else {
                    icon = new IconDataForInteractive(iconIdInt, UNKNOWN, false, null, isEmoji, file.iconIdsToEmojiUnicodes.get(iconId), appPackage, website);
                }
                mIcons.put(icon);
            }

            // A name with no parsed phrase gets a standalone Phrase built from the string; it is
            // not added to mPhrases.
            if (p == null) {
                p = new Phrase(phraseString, icon);
            }
            icon.primaryPhrase = p;
        }
        //Clean up
        file.primaryPhrases = null;
        //Clean up emoji unicodes
        file.iconIdsToEmojiUnicodes = null;


        //Locked icons
        for (Long iconId : file.lockedIcons) {
            // Nothing here creates missing icons, so each locked id has to exist in mIcons by this
            // point.
            IconData icon = mIcons.get(iconId.intValue());
            icon.isLocked = true;
        }

        //Clean up
        file.lockedIcons = null;

        //Super Categories
        for (Map.Entry<String, LinkedHashMap<String, Long[]>> superCat : file.superCategoriesToIconFamilies.entrySet()) {
            String categoryName = superCat.getKey();
            LinkedHashMap<String, Long[]> families = superCat.getValue();
            LinkedHashMap<String, IconData[]> familiesObjects = new LinkedHashMap<String, IconData[]>();
            for (Map.Entry<String, Long[]> family : families.entrySet()) {
                String familyName = family.getKey();
                Long[] icons = family.getValue();
                int numberOfIcons = icons.length;
                IconData[] iconObjects = new IconData[numberOfIcons];
                for (int i = 0; i < numberOfIcons; i++) {
                    // A missing icon is logged and stored as null, so each array keeps the file's
                    // length and positions and callers may meet null entries.
                    IconData icon = mIcons.get(icons[i].intValue());
                    if (icon == null) {
                        Log.e(true, TAG, "Null icon: " + icons[i].intValue());
                    }
                    iconObjects[i] = icon;
                }
                familiesObjects.put(familyName, iconObjects);
            }
            // Entries are added to the existing map, which is replaced only by init.
            mSuperCategoriesToIconFamilies.put(categoryName, familiesObjects);
        }

        //Clean up
        file.superCategoriesToIconFamilies = null;

        // The kept file still holds the version, the tab icon map and the external app and website
        // maps, which the getters read.
        mKeywordsFile = file;
    }

    /**
     * Formats type variable names as a bracketed list, e.g. K and V give "[K, V]"; a null array
     * gives "null" and an empty one "[]". The builder capacity guesses 7 chars per name.
     */
    private String getGenerics(TypeVariable<?>[] generics) {
        if (generics == null) {
            return "null";
        } else if (generics.length == 0) {
            return "[]";
        } else {
            StringBuilder b = new StringBuilder(generics.length * 7);
            b.append('[');
            b.append(generics[0].getName());
            for (int i = 1; i < generics.length; i++) {
                b.append(", ");
                b.append(generics[i].getName());
            }
            b.append(']');
            return b.toString();
        }
    }

    /**
     * Reads the top-level object with Gson's streaming JsonReader, decoding the bytes as UTF-8,
     * and records the "version" string in a new KeywordsFile.
     */
    private KeywordsFile parseStream(InputStream keywordsFile) throws IOException {
        KeywordsFile ans = new KeywordsFile();
        Gson gson = new Gson();
        JsonReader reader = new JsonReader(new InputStreamReader(keywordsFile, "UTF-8"));
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("version")) {
                ans.version = reader.nextString();
            } else if (name.equals("countryList")) {
                reader.beginArray();
                while (reader.hasNext()) {
                }
                reader.endArray();
            }
        }
        reader.endObject();
        reader.close();
        return ans;
    }

    /**
     * Puts directly into the collections of a new KeywordsFile, so its constructor must create
     * them. Every section read with a get method is required: a missing key or wrong type throws
     * JSONException, which aborts the parse and makes parseDataFile fall back to init.
     */
    private KeywordsFile parseManually(String jsonText) throws JSONException {
        Log.d(TAG, "Start manual parse");
        JSONObject json = new JSONObject(jsonText);
        KeywordsFile ans = new KeywordsFile();

        //Version
        ans.version = json.getString("version");

        //Families and icons
        JSONObject families = json.getJSONObject("iconFamilies");
        @SuppressWarnings("unchecked")
        Iterator<String> keys = families.keys();
        while (keys.hasNext()) {
            String familyName = keys.next();
            JSONArray icons = families.getJSONArray(familyName);
            int numIcons = icons.length();
            // A set removes repeated ids within a family, so [3, 3, 4] becomes {3, 4}.
            HashSet<Long> iconIds = new HashSet<Long>();
            for (int i = 0; i < numIcons; i++) {
                Long id = icons.getLong(i);
                iconIds.add(id);
            }
            ans.iconFamilies.put(familyName, iconIds);
        }

        JSONObject iconIdsToEmojiUnicodes = json.getJSONObject("iconIdsToEmojiUnicodes");
        keys = iconIdsToEmojiUnicodes.keys();
        while (keys.hasNext()) {
            String id = keys.next();
            String emoji = iconIdsToEmojiUnicodes.getString(id);
            // Long.decode also accepts hex and leading-zero octal keys, so "12" gives 12, "0x1F"
            // gives 31 and "010" gives 8.
            ans.iconIdsToEmojiUnicodes.put(Long.decode(id), emoji);
        }

        JSONArray lockedIcons = json.getJSONArray("lockedIcons");
        int numLockedIcons = lockedIcons.length();
        for (int i = 0; i < numLockedIcons; i++) {
            Long iconId = lockedIcons.getLong(i);
            ans.lockedIcons.add(iconId);
        }

        JSONObject phrasesToIcons = json.getJSONObject("phrasesToIcons");
        keys = phrasesToIcons.keys();
        while (keys.hasNext()) {
            String phraseName = keys.next();
            // optJSONObject returns null for a value that is not an object, so one bad phrase is
            // skipped instead of failing the whole parse.
            JSONObject subphrasesToIcons = phrasesToIcons.optJSONObject(phraseName);
            if (subphrasesToIcons == null) {
                Log.e(true, TAG, "Found a phrase with no definition: " + phraseName);
                continue;
            }
            @SuppressWarnings("unchecked")
            Iterator<String> subphraseKeys = subphrasesToIcons.keys();
            HashMap<String, Long[]> phraseMap = new HashMap<String, Long[]>();
            while (subphraseKeys.hasNext()) {
                String subphraseName = subphraseKeys.next();
                // An empty sub-phrase key is kept as is; extractInfoFromKeywordsFile treats it as
                // a regular phrase.
                JSONArray icons = subphrasesToIcons.getJSONArray(subphraseName);
                int numIcons = icons.length();
                Long[] iconIds = new Long[numIcons];
                for (int i = 0; i < numIcons; i++) {
                    Long id = icons.getLong(i);
                    iconIds[i] = id;
                }
                phraseMap.put(subphraseName, iconIds);
            }
            ans.phrasesToIcons.put(phraseName, phraseMap);

        }

        JSONObject primaryPhrases = json.getJSONObject("primaryPhrases");
        keys = primaryPhrases.keys();
        while (keys.hasNext()) {
            String iconIdString = keys.next(); //like 1, 2, 3...
            // optString yields an empty string rather than null when the key has no usable value.
            String phrase = primaryPhrases.optString(iconIdString);
            ans.primaryPhrases.put(Long.decode(iconIdString), phrase);
        }


        JSONObject iconsToExternalApps = json.getJSONObject("iconsToExternalApps");
        keys = iconsToExternalApps.keys();
        while (keys.hasNext()) {
            String iconIdString = keys.next(); //like 1, 2, 3...
            String appPackage = iconsToExternalApps.optString(iconIdString);
            ans.iconsToExternalApps.put(Long.decode(iconIdString), appPackage);
        }

        JSONObject iconsToExternalWebsite = json.getJSONObject("iconsToExternalWebsite");
        keys = iconsToExternalWebsite.keys();
        while (keys.hasNext()) {
            String iconIdString = keys.next(); //like 1, 2, 3...
            String website = iconsToExternalWebsite.optString(iconIdString);
            ans.iconsToExternalWebsite.put(Long.decode(iconIdString), website);
        }

        //Super Categories
        JSONObject superCategories = json.getJSONObject("superCategoriesToIcons");
        keys = superCategories.keys();
        while (keys.hasNext()) {
            String categoryName = keys.next();
            // Each super category maps to the name of its tab icon, read later by
            // getSuperCategoryTabIconName.
            String tabIcon = superCategories.getString(categoryName);
            ans.superCategoriesToIcons.put(categoryName, tabIcon);
        }

        JSONObject superCategoriesToIconFamilies = json.getJSONObject("superCategoriesToIconFamilies");
        keys = superCategoriesToIconFamilies.keys();
        while (keys.hasNext()) {
            String categoryName = keys.next();
            JSONObject familiesToIcons = superCategoriesToIconFamilies.getJSONObject(categoryName);
            LinkedHashMap<String, Long[]> familyMap = new LinkedHashMap<String, Long[]>();
            // The family map keeps the order in which keys() yields the families.
            Iterator<String> familyKeys = familiesToIcons.keys();
            while (familyKeys.hasNext()) {
                String family = familyKeys.next();
                JSONArray icons = familiesToIcons.getJSONArray(family);
                int numIcons = icons.length();
                Long[] iconIds = new Long[numIcons];
                for (int i = 0; i < numIcons; i++) {
                    Long id = icons.getLong(i);
                    iconIds[i] = id;
                }
                familyMap.put(family, iconIds);
            }
            ans.superCategoriesToIconFamilies.put(categoryName, familyMap);

        }

        Log.d(TAG, "End manual parse");
        return ans;
    }

    //---------------------------------- Getters -------------------------------------------//

    public Phrase getPhraseByName(String phraseName) {
        // Returns null for a name with no parsed phrase.
        return mPhrases.get(phraseName);
    }

    public String getKeywordsVersion() {
        // Before any successful parse this is the version of the KeywordsFile that init created.
        return mKeywordsFile.version;
    }

    public String[] getIconSuperCategoriesInOrder() {
        String[] ans = new String[mSuperCategoriesToIconFamilies.keySet().size()];
        // Array order follows insertion order of the linked map.
        return mSuperCategoriesToIconFamilies.keySet().toArray(ans);
    }

    public String getSuperCategoryTabIconName(String category) {
        // Returns null for a category absent from the file.
        return mKeywordsFile.superCategoriesToIcons.get(category);
    }

    public HashMap<String, IconData[]> getIconsByFamilyInSuperCategory(String superCategoryName) {
        // Returns the internal map itself, so changes a caller makes alter this parser's state.
        return mSuperCategoriesToIconFamilies.get(superCategoryName);
    }

    public ArrayList<String> getFamiliesInOrderForSuperCategory(String name) {
        ArrayList<String> families = new ArrayList<String>();
        // The name has to be a known super category; for an unknown one get returns null and
        // addAll throws NullPointerException.
        families.addAll(mSuperCategoriesToIconFamilies.get(name).keySet());
        return families;
    }

    public IconData getIconById(int id) {
        // Ids not parsed and not created for a missing reference return whatever IconsHashSet
        // gives for an absent key.
        return mIcons.get(id);
    }

    /**
     * Gets an IconData with a given unicode. If such an IconData does not exist then null is returned.
     */
    public IconData getEmoji(int unicode) {
        return mEmoji.get(unicode);
    }

    /**
     * Gets an IconData with a given unicode. If such an IconData does not exist then null is returned.
     */
    public IconData getEmoji(int[] unicodes) {
        return mEmoji.get(unicodes);
    }

    /**
     * Gets the same value {@link #getEmoji(int)} but with varient selector.
     * <p>
     * This method should be called with the unicode without the varient selector ('\uFE0F').
     *
     * @param unicode the unicode WITHOUT the varient selector
     * @return the IconData if exists, null otherwise.
     */
    public IconData getEmojiWithVarientSelector(int unicode) {
        // Only icons added through addEmojiWithVarientSelector can be found here.
        IconData ans = mEmojiWithVarientSelector.get(unicode);
        return ans;
    }

    /**
     * Gets the same value {@link #getEmoji(int[])} but with varient selector.
     * <p>
     * This method should be called with the unicode without the varient selector ('\uFE0F').
     *
     * @param unicodes the unicodes WITHOUT the varient selector
     * @return the IconData if exists, null otherwise.
     */
    public IconData getEmojiWithVarientSelector(int[] unicodes) {
        IconData ans = mEmojiWithVarientSelector.get(unicodes);
        return ans;
    }

    /**
     * Adds an icon to the set of emoji with varient selector.
     */
    public void addEmojiWithVarientSelector(IconData emoji) {
        // This set is replaced by init and by each parse, so additions made before a new load are
        // lost.
        mEmojiWithVarientSelector.put(emoji);
    }

    //--------------------------------- File Manipulations -----------------------------------//

    private String loadTextFile(InputStream myInput) throws IOException {
        // Reads the whole stream into memory before decoding it as UTF-8 in one step; the stream
        // is not closed here.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Reads in 4 KB chunks, so a 10,000 byte file takes reads of 4096, 4096 and 1808 bytes
        // before read returns -1.
        byte[] buffer = new byte[1024 * 4];
        int read;

        while ((read = myInput.read(buffer)) > 0) {
            bos.write(buffer, 0, read);
        }
        return new String(bos.toByteArray(), "UTF-8");
    }

    // ---------------------------------- Init -----------------------------------------//

    private void init() {
        // Zero capacities give the empty model used before loading and after a failed parse.
        mPhrases = new PhrasesHashSet(0);
        mIcons = new IconsHashSet(0);
        mEmoji = new EmojiHashSet(0);
        mEmojiWithVarientSelector = new EmojiHashSet(0);
        mChars = new Chars();
        mSuperCategoriesToIconFamilies = new LinkedHashMap<String, LinkedHashMap<String, IconData[]>>();
        mKeywordsFile = new KeywordsFile();
    }

    public boolean isEmpty() {
        // Comparing from the literal side makes a null version give false instead of throwing.
        boolean ans = "0.0".equals(getKeywordsVersion());
        if (ans) {
            Log.d(TAG, "parser is empty");
        }
        return ans;
    }

    void setKeywordsVersion(String newVersion) {
        // Changes the version on the current file object, which also changes what isEmpty reports.
        mKeywordsFile.version = newVersion;
    }
}
