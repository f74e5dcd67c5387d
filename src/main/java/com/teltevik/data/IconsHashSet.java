/*
 * Looks icons up by numeric id in the key array of CustomHashSet, probing slot after slot from the
 * id's home slot.
 */
package com.teltevik.data;

import com.teltevik.IconData;

/**
 * Icons keyed by their id (IconData hashes and compares by id).
 */
public class IconsHashSet extends CustomHashSet<IconData> {

	public IconsHashSet(int capacity) {
		super(capacity);
	}

	@Override
	protected void generateKeys(int capacity) {
		keys = new IconData[capacity];
	}

	public IconData get(int id) {
		// The remainder's absolute value is always below keys.length; for example, id -7 with 5
		// slots gives -2, so slot 2.
		int index = Math.abs(id % keys.length);
		IconData candidate = keys[index];
		int probes = 0;
		// The probe count limits the walk to one pass, so a table with no NULL slot still ends
		// with NULL.
		while (candidate != NULL && probes++ < keys.length) {
			if (candidate.id == id) {
				return candidate;
			}
			index = successor(index);
			candidate = keys[index];
		}
		return NULL;
	}
}
