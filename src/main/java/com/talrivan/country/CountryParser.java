/*
 * Reads an XML stream and turns each country element into a Country in a list, in document order.
 * It also records each name against its code in a lookup map. parse must run before getList,
 * getCountryCode or getCountryByCode return anything. Each later parse call appends to the same
 * list and overwrites map entries that have equal names. Parser errors are only logged, and the
 * stream is closed in every case.
 */
package com.talrivan.country;

import com.talrivan.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CountryParser {

	private static final String TAG = "CountryParser";
	private static final String FILE_EXTENSION = ".png";

	/**
	 * Keyed by name, and the Country in the list holds the same string object as its name, so the
	 * weak key stays reachable while that Country keeps it.
	 */
	private final WeakHashMap<String, String> map = new WeakHashMap<String, String>();
	private final List<Country> list = new ArrayList<Country>();

	private DocumentBuilder db;
	private DocumentBuilderFactory dbf;

	private String getNodeValue(NamedNodeMap aNamedNodeMap, String aId) {
		String v = null;

		Node Node = aNamedNodeMap.getNamedItem(aId);
		if (null != Node) {
			v = Node.getNodeValue();
		}

		return v;
	}

	public List<Country> getList() {
		return list;
	}

	public String getCountryCode(String key) {
		return map.get(key);
	}

	/**
	 * Scans the map entries and returns a name whose code equals the argument, ignoring case in
	 * the English locale; for example "FR" matches a stored "fr". Returns an empty string for
	 * null, empty or unmatched input. Map iteration order is unspecified, so when two names share
	 * a code, either may come back.
	 */
	public String getCountryByCode(String code) {
		String v = "";

		if (code != null && !code.equals("")) {
			try {
				Iterator<Map.Entry<String, String>> it = map.entrySet()
						.iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> p = it.next();

					String country = p.getKey();
					Object val = p.getValue();

					if (val != null
							&& val.toString()
							.toLowerCase(Locale.ENGLISH)
							.equals(code.toLowerCase(Locale.ENGLISH))) {
						if (country != null && !country.equals("")) {
							v = country;
							break;
						}
					}
				}
			} catch (Exception e) {

			}
		}

		return v;
	}

	public void parse(InputStream in) {

		try {
			dbf = DocumentBuilderFactory.newInstance();
			db = dbf.newDocumentBuilder();
			db.isValidating();

			Document doc = db.parse(in, null);
			doc.getDocumentElement().normalize();

			NodeList nodeList = doc.getElementsByTagName("country");

			for (int j = 0, len = nodeList.getLength(); j < len; j++) {
				final Node rangeNode = nodeList.item(j);
				final NamedNodeMap attr = rangeNode.getAttributes();

				final String name = getNodeValue(attr, "name");
				final String countrycode = getNodeValue(attr, "countrycode");
				final String region = getNodeValue(attr, "region");

				// The resource id is the name plus ".png", e.g. "Peru.png"; a missing name
				// attribute gives "null.png" through String.valueOf.
				Country o = new Country(name, countrycode, region, new StringBuilder(
						String.valueOf(name)).append(FILE_EXTENSION).toString());
				list.add(o);

				map.put(name, countrycode);
			}

		} catch (SAXException e) {
			Log.d(TAG, "CountryParser | SAXException: " + e);
		} catch (IOException e) {
			Log.d(TAG, "CountryParser | IOException: " + e);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "CountryParser | ParserConfigurationException: " + e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
