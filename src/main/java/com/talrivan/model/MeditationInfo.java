/*
 * Holds one meditation record's day and sum as Strings, with their key constants.
 */
package com.talrivan.model;

public class MeditationInfo {
	public static final String MEDITATION_DAY = "day";
	public static final String MEDITATION_SUM = "sum";

	// RuntimeData variables for meditation
	public String meditationday;
	public String meditationsum;
}
