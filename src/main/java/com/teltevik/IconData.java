/*
 * Holds one icon's metadata: id, family, lock state, primary Phrase, emoji flag, and up to two
 * emoji codepoints. The codepoints come from a dash-separated hex string at construction.
 * getUnicodeRepresentation builds text from them, and getUnicodeToReplaceText falls back to a
 * fixed default when none are set. Equality and hashing use only the id. The copy constructor lets
 * subclasses rebuild from an instance and override how the codepoints become text.
 */
package com.teltevik;

import com.teltevik.data.Phrase;

public class IconData {
    private static final String TAG = "TeltevikIconData";

    /**
     * Single-codepoint string used when the icon has no codepoint of its own.
     */
    private static final String DEFAULT_UNICODE_REPRESENTATION = new String(new int[]{Integer.parseInt("1f6c5", 16)}, 0, 1);

    /**
     * Sentinel for an unset codepoint slot; both slots start at this value.
     */
    public static final int EMPTY_EMOJI_CODEPOINT = -1;

    private static final String PNG = ".png";

    public int id;

    public String family;

    public boolean isLocked;

    public Phrase primaryPhrase;

    public boolean isEmoji;

    public int firstEmojiCodepoint = EMPTY_EMOJI_CODEPOINT;

    public int secondEmojiCodepoint = EMPTY_EMOJI_CODEPOINT;

    public IconData(int id, String family, boolean isLocked, Phrase primaryPhrase, boolean isEmoji, String unicodeRepresentation) {
        this.id = id;
        this.family = family;
        this.isLocked = isLocked;
        this.primaryPhrase = primaryPhrase;
        this.isEmoji = isEmoji;
        extractUnicodeRepresentation(unicodeRepresentation);
    }

    protected IconData(IconData other) {
        // Passes null so nothing is parsed, then copies the already-parsed codepoints directly.
        this(other.id, other.family, other.isLocked, other.primaryPhrase, other.isEmoji, null);
        firstEmojiCodepoint = other.firstEmojiCodepoint;
        secondEmojiCodepoint = other.secondEmojiCodepoint;
    }

    public boolean isInFamily(String family) {
        return this.family.equalsIgnoreCase(family);
    }

    public boolean isLocked() {
        return isLocked;
    }

    public boolean hasEmojiFallback() {
        return firstEmojiCodepoint != EMPTY_EMOJI_CODEPOINT;
    }

    public String getUnicodeRepresentation() {
        // The length argument is 1 when the second slot is unset, so the sentinel is never turned
        // into a character.
        return firstEmojiCodepoint == EMPTY_EMOJI_CODEPOINT ?
                null : new String(new int[] {firstEmojiCodepoint, secondEmojiCodepoint}, 0, secondEmojiCodepoint != EMPTY_EMOJI_CODEPOINT ? 2 : 1);
    }

    public String getUnicodeToReplaceText() {
        String response = getUnicodeRepresentation();
        if (response == null) {
            response = DEFAULT_UNICODE_REPRESENTATION;
        }
        return response;
    }

    public String getFileName() {
        return Integer.toString(id) + PNG;
    }

    @Override
    public boolean equals(Object o) {
        // Matches by id only: two instances with the same id but different family or codepoints
        // are equal, and hashCode returns the id to agree.
        return o instanceof IconData && equals((IconData) o);
    }

    public boolean equals(IconData o) {
        return id == o.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "ID: " + id + ". Family: " + family + ". Is emoji: " + isEmoji
                + ". has emoji fallback: " + hasEmojiFallback() + ". Primary Phrase: " + primaryPhrase
                + ". IsLocked: " + isLocked + ". Unicode to replace text: " + getUnicodeToReplaceText();
    }

    /**
     * Example: "a1-b2" sets first to 0xA1 and second to 0xB2, and parts after the second are
     * ignored. A non-hex or empty part throws NumberFormatException, and null leaves both slots
     * unset.
     */
    private void extractUnicodeRepresentation(String unicodesString) {
        if (unicodesString != null) {
            String[] unicodeStrings = unicodesString.split("-");
            firstEmojiCodepoint = Integer.parseInt(unicodeStrings[0], 16);
            if (unicodeStrings.length != 1) {
                secondEmojiCodepoint = Integer.parseInt(unicodeStrings[1], 16);
            }
        }
    }

    /**
     * A base icon has no external data; the getters below log an error and return null.
     */
    public boolean hasExternalData() {
        return false;
    }

    public String getExternalActivityPackage() {
        Log.e(true, TAG, "getExternalActivityPackage called on IconData");
        return null;
    }

    public String getExternalWebsite() {
        Log.e(true, TAG, "getExternalWebsite called on IconData");
        return null;
    }
}
