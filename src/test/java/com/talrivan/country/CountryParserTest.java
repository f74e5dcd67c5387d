/*
 * Parses a list of two countries and checks the order, the lookup of a code by name and the lookup
 * of a name by code.
 */
package com.talrivan.country;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CountryParserTest {

	@Test
	public void readsCountriesAndLooksUpCodes() {
		CountryParser parser = new CountryParser();
		parser.parse(new ByteArrayInputStream(("<countries>"
				+ "<country name=\"Norway\" countrycode=\"NO\" region=\"Europe\"/>"
				+ "<country name=\"USA\" countrycode=\"US\" region=\"Americas\"/>"
				+ "</countries>").getBytes()));
		assertEquals(2, parser.getList().size());
		assertEquals("USA", parser.getList().get(1).name);
		assertEquals("NO", parser.getCountryCode("Norway"));
		// The code lookup ignores case: "us" finds USA, whose code is stored as "US".
		assertEquals("USA", parser.getCountryByCode("us"));
		// An unknown code gives an empty string, not null.
		assertEquals("", parser.getCountryByCode("xx"));
	}
}
