/*
 * Parses in-app product XML with SAX into InappProduct objects and hands them as an array to the
 * IUpdateData callback when the document ends. startElement starts a new product at each
 * inappproduct tag and otherwise records the child's name for the text that follows. characters
 * stores type, nameid and price into the current product, appending it once its price is read.
 * startDocument clears the list, so each parse reports only its own products.
 */
package com.talrivan.controller;

import com.talrivan.interfaces.IUpdateData;
import com.talrivan.model.InappProduct;
import com.talrivan.util.XMLString;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class InappProductXMLHandler extends WholeTextHandler {
	
	private IUpdateData updater;
	private InappProduct inappProduct;
	private String localName;
	private boolean finalValue;
	private Vector<InappProduct> inapps = new Vector<InappProduct>();
	
	public void setLocalName(String value){
		localName = value;
	}
	
	public String getLocalName(){
		return localName;
	}
	
	public void clearLocalName(){ 
		localName =""; 
	}
	
	public void setFinalValue(boolean value){
		finalValue = value;
	}
	
	public boolean getFinalValue() {
		return finalValue;
	}
	
	public InappProductXMLHandler(IUpdateData updater) {
		this.updater = updater;
		localName = "";
		finalValue = false;
	}	
	
	@Override
	public void endDocument() throws SAXException {
		
		// Copies the products in parse order; a document with no products yields an empty array,
		// not null.
		InappProduct[] m = new InappProduct[inapps.size()];
			
		int size = inapps.size();
		for (int j = 0; j < size; j++) {
			m[j] = inapps.get(j);
		}
		
		updater.updateData(m); 
		
		super.endDocument();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		// Only the product tag creates a new object; every other tag becomes the target for the
		// next text.
		if ("inappproduct".equals(localName)) {
			inappProduct = new InappProduct();
		} else {
			setLocalName(localName);
			startText();
		}
		super.startElement(uri, localName, name, attributes);
	}

	@Override
	public void startDocument() throws SAXException {
		inapps.clear();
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
		
		if (getLocalName().equals("type")) {
			inappProduct.inapptype = getChValue(ch, start, len);
		} else if (getLocalName().equals("nameid")) {//nameid
			inappProduct.inappnameid = getChValue(ch, start, len);
		} else if (getLocalName().equals("price")) {
			// Price must come last in each product, since only it triggers the append; a product
			// without a price is never added.
			inappProduct.inappprice = getChValue(ch, start, len);
			setFinalValue(true);
		}
		
		if (getFinalValue() == true) {
			inapps.add(inappProduct);
		}
		
		// Reset on every call, so only the call that reads a price appends the product.
		setFinalValue(false);
	}
	
}
