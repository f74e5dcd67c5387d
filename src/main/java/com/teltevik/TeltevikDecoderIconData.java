/*
 * Mutable holder for one decoded icon match: its phrase and subphrase start indexes, replacement
 * text, phrase name and icon, with a toString listing every field.
 */
package com.teltevik;

class TeltevikDecoderIconData {

	public int phraseStartIndex;
	public int subphraseStartIndex;
	public String replacementText;
	public String phraseName;
	public IconData icon;

	public TeltevikDecoderIconData(
			int phraseStartIndex,
			int subphraseStartIndex,
			String replacement,
			String phraseName,
			IconData icon) {
		super();
		this.phraseStartIndex = phraseStartIndex;
		this.subphraseStartIndex = subphraseStartIndex;
		this.replacementText = replacement;
		this.phraseName = phraseName;
		this.icon = icon;
	}

	@Override
	public String toString() {

		// Concatenation prints a null field as "null" and renders the icon through its own
		// toString.
		String result =
				"TeltevikDecoderIconData. phraseStartIndex: " + phraseStartIndex +
				". subphraseStartIndex: " + subphraseStartIndex +
				". replacementText: " + replacementText +
				". phraseName: " + phraseName +
				". icon: " + icon;

		return result;
	}
}
