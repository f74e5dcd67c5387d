package com.teltevik.data;

import com.teltevik.IconData;

import java.util.Locale;

/**
 * A phrase of which only a part is replaced by the icon, e.g. "good morning" with "morning".
 */
public class PhraseWithPartToReplace extends Phrase {

	private int mPartStart;
	private int mPartLength;

	public PhraseWithPartToReplace(Chars chars, int nameStart, int nameLength, int partStart, int partLength, IconData[] icons) {
		super(chars, nameStart, nameLength, icons);
		mPartStart = partStart;
		mPartLength = partLength;
	}

	/**
	 * The part is looked up in the name ignoring case; when it is not there, it is taken as
	 * starting the phrase.
	 */
	public PhraseWithPartToReplace(String name, String part, IconData icon) {
		super(name, icon);
		mPartStart = Math.max(0, name.toLowerCase(Locale.US).indexOf(part.toLowerCase(Locale.US)));
		mPartLength = part.length();
	}

	@Override
	public String getPartToReplace() {
		String name = getName();
		return name.substring(mPartStart, Math.min(name.length(), mPartStart + mPartLength));
	}

	@Override
	public int getIndexOfPartToReplaceInPhrase() {
		return mPartStart;
	}

	@Override
	public int getLengthOfPartToReplace() {
		return mPartLength;
	}

	@Override
	public boolean isFullReplacement() {
		return false;
	}
}
