/*
 * Parses photo gallery XML with SAX into PhotoGalleryInfo objects and passes them as an array to
 * an IUpdateData callback at the end of the document. Each photogallery element starts a new
 * entry, and other elements name the field whose decoded text characters stores. The entry is
 * added to the list when its mdatetime value is read.
 */
package com.talrivan.controller;

import com.talrivan.interfaces.IUpdateData;
import com.talrivan.model.PhotoGalleryInfo;
import com.talrivan.util.XMLString;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PhotoGalleryXMLHandler extends WholeTextHandler {
	private String localName = "";
	private boolean finalValue = false;
	private PhotoGalleryInfo photos;
	private Vector<PhotoGalleryInfo> mPhotoGallery = new Vector<PhotoGalleryInfo>();
	private IUpdateData updater;

	public PhotoGalleryXMLHandler(IUpdateData updData) {
		updater = updData;
	}

	public void setLocalName(String name) {
		localName = name;
	}

	public String getLocalName() {
		return this.localName;
	}

	public void clearLocalName() {
		this.localName = "";
	}

	public void setFinalValue(boolean value) {
		this.finalValue = value;
	}

	public boolean getFinalValue() {
		return finalValue;
	}

	@Override
	public void endDocument() throws SAXException {
		// The array is passed even when empty; a document with no photogallery elements gives a
		// zero-length array.
		int size = mPhotoGallery.size();
		PhotoGalleryInfo[] photogallery = new PhotoGalleryInfo[size];

		for (int i = 0; i < size; i++) {
			photogallery[i] = mPhotoGallery.get(i);
		}
		updater.updateData(photogallery);
		super.endDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if ("photogallery".equals(localName)) {
			photos = new PhotoGalleryInfo();
		} else {
			this.setLocalName(localName);
			startText();
		}
		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void startDocument() throws SAXException {
		mPhotoGallery.clear();
		super.startDocument();
	}

	public String getChValue(char[] ch, int start, int length) {
		// Each element's whole text is stored once.
		this.clearLocalName();
		final String value = new String(ch, start, length);
		return (XMLString.decode(value));
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		if (collect(ch, start, length)) {
			return;
		}
		if (this.getLocalName().equals("musername")) {
			photos.musername = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mfusername")) {
			photos.mfusername = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mfilename")) {
			// The XML name mfilename is stored as mphotofilename, the field PhotoGalleryController
			// matches on.
			photos.mphotofilename = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mdatetime")) {
			// mdatetime completes an entry, so it must come after the other three fields. An entry
			// without it is never added.
			photos.mdatetime = getChValue(ch, start, length);
			this.setFinalValue(true);
		}

		if (getFinalValue()) {
			mPhotoGallery.add(photos);
		}

		// Reset after every call, so one mdatetime value adds its entry only once.
		this.setFinalValue(false);
	}
}
