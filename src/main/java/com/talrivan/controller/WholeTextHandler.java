package com.talrivan.controller;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that reads each element's whole text: the parser may deliver it in pieces, so the
 * pieces are collected and handed to characters() once, when the element ends. An element with no
 * text is skipped, so its field stays unset.
 */
public abstract class WholeTextHandler extends DefaultHandler {
	private final StringBuilder text = new StringBuilder();
	private boolean flushing = false;

	/** The field element being read, or "" when there is none. */
	public abstract String getLocalName();

	/** Called as a field element starts: drops any text left from before. */
	protected void startText() {
		text.setLength(0);
	}

	/**
	 * Called first in characters(): while the element is still being read it keeps the piece and
	 * returns true; it returns false when characters() is handed the whole text to act on.
	 */
	protected boolean collect(char[] ch, int start, int length) {
		if (flushing) {
			return false;
		}
		if (!getLocalName().equals("")) {
			text.append(ch, start, length);
		}
		return true;
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if (!getLocalName().equals("") && text.length() > 0) {
			char[] value = text.toString().toCharArray();
			text.setLength(0);
			flushing = true;
			try {
				characters(value, 0, value.length);
			} finally {
				flushing = false;
			}
		}
		super.endElement(uri, localName, name);
	}
}
