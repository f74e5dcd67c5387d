package com.talrivan.util;

import java.util.Locale;

/**
 * Short form of a count for the small like badges: 999, 1.2K, 15K, 3.4M.
 */
public class FormatNumber {

	public static String formatValue(int value) {
		if (value < 1000)
			return String.valueOf(value);

		String[] units = { "K", "M", "B" };
		double v = value;
		int unit = -1;
		while (v >= 1000 && unit < units.length - 1) {
			v /= 1000;
			unit++;
		}

		// one decimal below 10 (1.2K), none above (15K); a trailing .0 is dropped
		String s = v < 10 ? String.format(Locale.US, "%.1f", Math.floor(v * 10) / 10) : String.valueOf((int) v);
		if (s.endsWith(".0"))
			s = s.substring(0, s.length() - 2);
		return s + units[unit];
	}
}
