/*
 * Fixed-size hash set with open addressing. A subclass allocates the key array through
 * generateKeys, and NULL marks empty slots. put and get both start at the slot picked from the
 * key's hash and step forward with successor, wrapping at the end, until they reach a free slot or
 * a match. The array never grows.
 */
package com.teltevik.data;

import java.util.Arrays;

public abstract class CustomHashSet<T> {

	private static final float LOAD_FACTOR = 1.5f;

	protected T NULL = null;

	protected T[] keys;

	protected int size;

	public CustomHashSet(int capacity) {
		// The array gets 1.5 times the requested count, truncated, so 10 gives 15 slots; a request
		// of 0 is raised to 1 slot.
		capacity = (int) (capacity * LOAD_FACTOR);
		if (capacity < 1) {
			capacity = 1;
		}

		generateKeys(capacity);
		Arrays.fill(keys, NULL);
	}

	protected abstract void generateKeys(int capacity);

	public T put(T key) {
		if (key == NULL) {
			throw new IllegalArgumentException("key cannot be " + NULL);
		}
		// Because size is below the length past this check, at least one slot is empty, so the
		// probe loop below always ends; an equal key already present is not merged and takes a
		// second slot.
		if (size == keys.length) {
			throw new IllegalStateException("map is full");
		}

		int index = indexFor(key);

		while (keys[index] != NULL) {
			index = successor(index);
		}

		keys[index] = key;

		size++;

		return key;
	}

	public T get(T key) {
		if (key == NULL) {
			throw new IllegalArgumentException("key cannot be " + NULL);
		}

		int index = indexFor(key);
		T candidate = keys[index];
		int probes = 0;
		// probes caps the walk at one pass over the array, so a full array without a match still
		// ends and returns NULL.
		while (candidate != NULL && probes++ < keys.length) {
			if ((candidate.hashCode() == key.hashCode()) && candidate.equals(key)) {
				return candidate;
			}

			index = successor(index);
			candidate = keys[index];
		}

		return NULL;
	}

	private int indexFor(T key) {
		// The remainder lies between -(length-1) and length-1, so abs keeps it in range: a hash of
		// -7 with 5 slots gives -2, then slot 2.
		return Math.abs(key.hashCode() % keys.length);
	}

	protected int successor(int index) {
		index++;
		if (index >= keys.length) {
			index -= keys.length;
		}

		return index;
	}

}
