/*
 * Parses meditation XML with SAX. Each meditations element starts a new MeditationInfo, its day
 * and sum children fill it, and reading sum appends it to the list. At document end the list is
 * copied into an array and passed to the IUpdateData callback. startDocument clears the list
 * first, so one handler can be reused across parses.
 */
package com.talrivan.controller;

import com.talrivan.interfaces.IUpdateData;
import com.talrivan.model.MeditationInfo;
import com.talrivan.util.XMLString;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MeditationXMLHandler extends WholeTextHandler {
	
	private IUpdateData updater;
	private MeditationInfo meditation;
	private String localName;
	private boolean finalValue;
	private Vector<MeditationInfo> meditations = new Vector<MeditationInfo>();
	
	public void setLocalName(String value){
		localName = value;
	}
	
	public String getLocalName(){
		return localName;
	}
	
	public void clearLocalName(){ localName =""; }
	
	public void setFinalValue(boolean value){
		finalValue = value;
	}
	
	public boolean getFinalValue(){
		return finalValue;
	}
	
	public MeditationXMLHandler(IUpdateData updater) {
		this.updater = updater;
		localName = "";
		finalValue = false;
	}	
	
	@Override
	public void endDocument() throws SAXException {
		// Copies the records in parse order; a document without records yields an empty array, not
		// null.
		MeditationInfo[] meditationInfo = new MeditationInfo[meditations.size()];
		int i = meditations.size();
		for (int j = 0; j < i; j++) {
			meditationInfo[j] = meditations.get(j);
		}
	
		updater.updateData(meditationInfo); 
		
		super.endDocument();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		// Each meditations start tag opens a new record; any other tag becomes the target for the
		// next text.
		if ("meditations".equals(localName)) {
			meditation = new MeditationInfo();
		} else {
			setLocalName(localName);
			startText();
		}		
		super.startElement(uri, localName, name, attributes);
	}

	@Override
	public void startDocument() throws SAXException {
		meditations.clear();
		super.startDocument();
	}
	
	public String getChValue(char[] ch, int start, int len){
		String str;
		// Clearing localName reads each element's whole text once and ignores text between
		// elements.
		clearLocalName();
		str = new String(ch, start, len);
		str =  XMLString.decode(str);
		return str;
	}

	@Override
	public void characters(char[] ch, int start, int len) throws SAXException {
		if (collect(ch, start, len)) {
			return;
		}
		// sum must follow day, since only sum completes a record; a record without sum is never
		// added.
		if (getLocalName().equals("day")) {
			meditation.meditationday = getChValue(ch, start, len);
		} else if (getLocalName().equals("sum")) {
			meditation.meditationsum = getChValue(ch, start, len);
			setFinalValue(true);
		} 
		
		if (getFinalValue() == true) {
			meditations.add(meditation);
		}
		// Reset on every call, so each record is appended once, by the call that reads its sum.
		setFinalValue(false);
	}
	
}
