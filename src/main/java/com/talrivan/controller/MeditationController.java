/*
 * Keeps the latest MeditationInfo array in a static field; the getter returns exactly what was
 * last set, or null before any set.
 */
package com.talrivan.controller;

import com.talrivan.model.MeditationInfo;

public class MeditationController {
	
	private static MeditationInfo[] meditationInfo = null;
	
	public static void setMeditationInfo(MeditationInfo[] meditationInfo) {
		MeditationController.meditationInfo = meditationInfo;
	}
	
	public static MeditationInfo[] getMeditationInfo() {
		return meditationInfo;
	}
	
}
