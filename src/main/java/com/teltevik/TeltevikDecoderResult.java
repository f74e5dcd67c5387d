package com.teltevik;

import android.text.Editable;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * What the decoder (or the encoder's first pass) found in a message: the message without the
 * codes, the icons with their positions, the deletions that remove the codes, and the first error.
 */
class TeltevikDecoderResult {

	static class Error {
		String message;
		Throwable exception;

		Error(String message, Throwable exception) {
			this.message = message;
			this.exception = exception;
		}
	}

	private Editable mMessage;
	private final List<TeltevikDecoderIconData> mIcons = new ArrayList<TeltevikDecoderIconData>();
	private final List<Pair<Integer, Integer>> mDeletes = new ArrayList<Pair<Integer, Integer>>();
	private Error mError;

	public TeltevikDecoderResult(Editable message) {
		mMessage = message;
	}

	public Editable getMessage() {
		return mMessage;
	}

	public void setMessage(Editable message) {
		mMessage = message;
	}

	public void addIcon(int phraseStart, int subphraseStart, String replacement, String phraseName, IconData icon) {
		mIcons.add(new TeltevikDecoderIconData(phraseStart, subphraseStart, replacement, phraseName, icon));
	}

	public List<TeltevikDecoderIconData> getIcons() {
		return mIcons;
	}

	public void addDelete(int start, int end) {
		mDeletes.add(new Pair<Integer, Integer>(start, end));
	}

	public List<Pair<Integer, Integer>> getDeletes() {
		return mDeletes;
	}

	public void setError(String message) {
		setError(message, null);
	}

	public void setError(String message, Throwable exception) {
		mError = new Error(message, exception);
	}

	public Error getError() {
		return mError;
	}
}
