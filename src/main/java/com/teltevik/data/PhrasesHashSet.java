/*
 * Set of Phrase entries that lives in a Phrase array and is searched by a String key.
 */
package com.teltevik.data;

public class PhrasesHashSet extends CustomHashSet<Phrase> {

	public PhrasesHashSet(int capacity) {
		super(capacity);
	}

	@Override
	protected void generateKeys(int capacity) {
		keys = new Phrase[capacity];
	}

	public Phrase get(String key) {
		if (key == null) {
			throw new IllegalArgumentException("key cannot be " + NULL);
		}

		// The probe starts at the slot of the string's hash and stops at a match, at an empty
		// slot, or after one pass over the array.
		int index = indexFor(key);
		Phrase candidate = keys[index];
		int probes = 0;
		while (candidate != NULL && probes++ < keys.length) {
			if (candidate.equals(key)) {
				return candidate;
			}

			index = successor(index);
			candidate = keys[index];
		}

		return NULL;
	}

	private int indexFor(String key) {
		return Math.abs(key.hashCode() % keys.length);
	}

}
