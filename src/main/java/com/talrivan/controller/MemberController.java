/*
 * Stores member info in a static array and looks members up by username.
 */
package com.talrivan.controller;

import com.talrivan.model.MemberInfo;

public class MemberController {
	
	private static MemberInfo[] membersInfo = null;
	
	public static void setMembersInfo(MemberInfo[] memberInfo) {
		MemberController.membersInfo = memberInfo;
	}
	
	/**
	 * Searches linearly for the first entry whose musername equals username; returns null for a
	 * null name, an unset or empty array, or no match.
	 */
	public static MemberInfo getMembersInfo(String username) {
		if (username != null && membersInfo != null && membersInfo.length > 0) {
			MemberInfo mi = null;
			for (int i = 0; i < membersInfo.length; i++) {
				if (membersInfo[i] != null && membersInfo[i].musername != null && membersInfo[i].musername.equals(username)) {
					mi = membersInfo[i];
					break;
				}
			}
			if (mi != null) {
				return mi;
			}
		}
		return null;
	}
	
	public static MemberInfo[] getMembersInfo() {
		return membersInfo;
	}
	
}
