/*
 * Feeds XML replies to XMLParsingDOM.parseXML and checks the map of tag names to text it returns.
 * Several result elements merge, with later values winning, and unknown tags are dropped. A broken
 * document gives null, an empty tag is left out and a document without results gives an empty map.
 * A last test encodes and decodes a string through XMLString.
 */
package com.talrivan.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talrivan.util.XMLString;

@RunWith(RobolectricTestRunner.class)
public class XMLParsingDOMTest {

	private static Map<String, String> parse(String xml) {
		// getBytes uses the platform charset; the inputs here are plain ASCII, so the choice does
		// not matter.
		return new XMLParsingDOM().parseXML(new ByteArrayInputStream(xml.getBytes()));
	}

	@Test
	public void readsLoginReply() {
		Map<String, String> p = parse("<result><authentication>1</authentication><userid>7</userid>"
				+ "<username>ann</username><syscode>abc</syscode><port>81</port></result>");
		assertEquals("1", p.get("authentication"));
		assertEquals("7", p.get("userid"));
		assertEquals("ann", p.get("username"));
		assertEquals("abc", p.get("syscode"));
		assertEquals("81", p.get("port"));
	}

	@Test
	public void laterResultOverwritesAndUnknownTagsAreIgnored() {
		// The second result overwrites port 80 with 81; signUpUser survives from the first, and
		// other is never kept.
		Map<String, String> p = parse("<r><result><port>80</port><signUpUser>0</signUpUser></result>"
				+ "<result><port>81</port><other>x</other></result></r>");
		assertEquals("81", p.get("port"));
		assertEquals("0", p.get("signUpUser"));
		assertTrue(!p.containsKey("other"));
	}

	@Test
	public void brokenDocumentGivesNullAnEmptyTagIsLeftOut() {
		// An unclosed result makes the parse fail, and parseXML returns null rather than a partial
		// map.
		assertNull(parse("<result><port>80</port>"));
		Map<String, String> p = parse("<result><port/><userid>7</userid></result>");
		assertEquals("7", p.get("userid"));
		assertTrue(!p.containsKey("port"));
		// A root with no result element parses fine and gives an empty map, not null.
		assertTrue(parse("<nothing/>").isEmpty());
	}

	@Test
	public void xmlStringRoundTrip() {
		// encode turns each entity into a %#-code; decode turns those codes into the literal
		// characters, not back into entities.
		String enc = XMLString.encode("a &lt;b&gt; &amp; &quot;c&quot; &apos;d&apos;");
		assertEquals("a %#60;b%#62; %#38; %#34;c%#34; %#39;d%#39;", enc);
		assertEquals("a <b> & \"c\" 'd'", XMLString.decode(enc));
	}
}
