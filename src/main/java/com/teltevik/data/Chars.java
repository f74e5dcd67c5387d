package com.teltevik.data;

import java.util.Arrays;

/**
 * One char buffer shared by all parsed phrases. A phrase keeps this object and its start and
 * length, so the buffer may be replaced (grown or trimmed) after the phrase was made.
 */
public class Chars {

	public char[] chars = new char[0];

	public int size;

	public void add(String s) {
		int needed = size + s.length();
		if (needed > chars.length) {
			chars = Arrays.copyOf(chars, Math.max(needed, chars.length * 2));
		}
		s.getChars(0, s.length(), chars, size);
		size = needed;
	}

	public void trim() {
		if (size < chars.length) {
			chars = Arrays.copyOf(chars, size);
		}
	}
}
