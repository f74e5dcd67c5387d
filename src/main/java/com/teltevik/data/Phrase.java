package com.teltevik.data;

import com.teltevik.IconData;

/**
 * A key phrase and the icons that can replace it. The name is read from the shared Chars buffer,
 * or given as a String. It hashes like its name and equals its name as a String, so that
 * PhrasesHashSet can look it up by text.
 */
public class Phrase {

	public IconData[] icons;

	private Chars mChars;
	private int mNameStart;
	private int mNameLength;
	private String mName;

	public Phrase(Chars chars, int nameStart, int nameLength, IconData[] icons) {
		mChars = chars;
		mNameStart = nameStart;
		mNameLength = nameLength;
		this.icons = icons;
	}

	public Phrase(String name, IconData icon) {
		mName = name;
		mNameLength = name.length();
		this.icons = new IconData[] {icon};
	}

	public String getName() {
		return mName != null ? mName : new String(mChars.chars, mNameStart, mNameLength);
	}

	/**
	 * The whole phrase is replaced, unless a subclass says otherwise.
	 */
	public String getPartToReplace() {
		return getName();
	}

	public int getIndexOfPartToReplaceInPhrase() {
		return 0;
	}

	public int getLengthOfPartToReplace() {
		return mNameLength;
	}

	public boolean isFullReplacement() {
		return true;
	}

	public String getPhraseSubphraseString() {
		return getPhraseSubphraseString(getName(), getPartToReplace());
	}

	/**
	 * "name" for a full replacement, "name|part" when only a part is replaced.
	 */
	public static String getPhraseSubphraseString(String name, String part) {
		if (part == null || part.equals(name)) {
			return name;
		}
		return name + "|" + part;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof String) {
			return getName().equals(o);
		}
		return o instanceof Phrase && getPhraseSubphraseString().equals(((Phrase) o).getPhraseSubphraseString());
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}

	@Override
	public String toString() {
		return getPhraseSubphraseString();
	}
}
