/*
 * Holds a group id, its icon paths and two lists of phrases, with accessors visible only inside
 * this package.
 */
package com.teltevik.data;

import java.util.ArrayList;
import java.util.List;

public class IconGroup {
	private String id;

	private List<String> iconPaths;

	private List<Phrase> positivePhrases;

	private List<Phrase> negativePhrases;

	/**
	 * Every list starts empty, so the getters return empty lists rather than null until a setter
	 * runs; a setter keeps the list it is given, not a copy.
	 */
	public IconGroup() {
		setIconPaths(new ArrayList<String>());
		setPositivePhrases(new ArrayList<Phrase>());
		setNegativePhrases(new ArrayList<Phrase>());
	}

	String getId() {
		return id;
	}

	void setId(String id) {
		this.id = id;
	}

	List<String> getIconPaths() {
		return iconPaths;
	}

	void setIconPaths(List<String> iconPaths) {
		this.iconPaths = iconPaths;
	}

	List<Phrase> getPositivePhrases() {
		return positivePhrases;
	}

	void setPositivePhrases(List<Phrase> positivePhrases) {
		this.positivePhrases = positivePhrases;
	}

	List<Phrase> getNegativePhrases() {
		return negativePhrases;
	}

	void setNegativePhrases(List<Phrase> negativePhrases) {
		this.negativePhrases = negativePhrases;
	}

}
