/*
 * Caches ProfileInfo objects in Init.profileInfo under their musername: setProfileInfo stores each
 * non-null entry that has a name, skipping the rest, and getProfileInfo looks one up by that name.
 */
package com.talrivan.model;

import com.talrivan.Init;

public class ProfileController {
	
	public static void setProfileInfo(ProfileInfo[] profileInfo) {
		if(profileInfo != null && profileInfo.length > 0) {
			for(int i=0; i<profileInfo.length; i++) {
				if(profileInfo[i] != null && profileInfo[i].musername != null) {
					Init.profileInfo.put(profileInfo[i].musername, profileInfo[i]);
				}
			}
		}
	}
	
	public static ProfileInfo getProfileInfo(String username) {
		return Init.profileInfo.get(username);
	}
}
