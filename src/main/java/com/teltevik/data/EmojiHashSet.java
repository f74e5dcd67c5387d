/*
 * Stores IconData entries with the same probing scheme, placed by their first code point alone.
 * Entries are looked up by one code point or by a pair, and lookup by an IconData object is
 * refused.
 */
package com.teltevik.data;

import com.teltevik.IconData;

public class EmojiHashSet extends CustomHashSet<IconData> {

	public EmojiHashSet(int capacity) {
		super(capacity);
	}

	@Override
	protected void generateKeys(int capacity) {
		keys = new IconData[capacity];
	}

	@Override
	public IconData put(IconData key) {
		if (key == NULL) {
			throw new IllegalArgumentException("key cannot be " + NULL);
		}
		if (size == keys.length) {
			throw new IllegalStateException("map is full");
		}

		// The slot comes only from firstEmojiCodepoint, so entries that share a first code point
		// fall in one probe run, and both get methods search that run.
		int index = indexFor(key.firstEmojiCodepoint);

		while (keys[index] != NULL) {
			index = successor(index);
		}

		keys[index] = key;

		size++;

		return key;
	}

	@Override
	public IconData get(IconData key) {
		throw new UnsupportedOperationException();
	}

	public IconData get(int key) {
		int index = indexFor(key);
		IconData candidate = keys[index];
		int probes = 0;
		while ((candidate != NULL) && (probes++ < keys.length)) {
			// A single code point matches only entries whose second code point is -1, which skips
			// pairs that start with the same code point.
			if ((candidate.firstEmojiCodepoint == key) && (candidate.secondEmojiCodepoint == -1)) {
				return candidate;
			}

			index = successor(index);
			candidate = keys[index];
		}

		return NULL;
	}

	/**
	 * key must hold at least two elements: key[0] picks the start slot and must equal
	 * firstEmojiCodepoint, and key[1] must equal secondEmojiCodepoint.
	 */
	public IconData get(int key[]) {
		int index = indexFor(key[0]);
		IconData candidate = keys[index];
		int probes = 0;
		while ((candidate != NULL) && (probes++ < keys.length)) {
			if ((candidate.firstEmojiCodepoint == key[0]) && (candidate.secondEmojiCodepoint == key[1])) {
				return candidate;
			}

			index = successor(index);
			candidate = keys[index];
		}

		return NULL;
	}

	private int indexFor(int key) {
		// For example, with 15 slots the code point 40 lands on 40 % 15 = 10.
		return Math.abs(key % keys.length);
	}

}
