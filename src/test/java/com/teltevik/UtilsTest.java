package com.teltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void versionsCompareByNumberNotByText() {
		assertEquals(1, Utils.compareVersionStrings("2.10", "2.9").result);
		assertEquals(-1, Utils.compareVersionStrings("1.9", "2.0").result);
		assertEquals(0, Utils.compareVersionStrings("2.6", "2.6").result);
	}

	@Test(expected = IllegalArgumentException.class)
	public void aVersionThatIsNotMajorDotMinorIsRefused() {
		assertFalse(Utils.isVersionLegal("2.6.1"));
		Utils.compareVersionStrings("2.6.1", "2.6");
	}
}
