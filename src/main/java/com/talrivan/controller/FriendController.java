/*
 * Holds the friends list in a static field and the unapproved-friends list in
 * Init.unapprovedFriendsInfo, with lookups by fusername plus merge and removal helpers for the
 * unapproved list. setFriendsInfo also stores any non-null array in Init.lastFriendsInfo, which
 * checkFriend and getFriendInfo fall back to while the field is still null; isFriend has no such
 * fallback. The active friend name and the typing flag are plain static values behind their
 * getters and setters.
 */
package com.talrivan.controller;

import com.talrivan.Init;
import com.talrivan.model.FriendInfo;

import java.util.Vector;

public class FriendController{

	private static FriendInfo[] friendsInfo = null;   
	private static String activeFriend;  
	private static boolean userTyping = false;
	
	public static void setFriendsInfo(FriendInfo[] friends){
		friendsInfo = friends;
		if(friendsInfo!=null){
			Init.lastFriendsInfo = friendsInfo;			
		}
	}
	/**
	 * Arrays compare by identity, so this returns true for any non-null array other than the
	 * stored one, even one with equal contents.
	 */
	public static boolean compareFriendsInfo(FriendInfo[] friendsInfo){
		if(friendsInfo!=null){
			if(!friendsInfo.equals(FriendController.friendsInfo))return true;
		}
		return false;
	}
	public static boolean isFriend(final String fusername) {
		if (friendsInfo == null || friendsInfo.length<=0) return false;
		for(int i = 0;i<friendsInfo.length;i++){
			if (friendsInfo[i]!=null&&friendsInfo[i].fusername.equals(fusername)) return true;
		}
		return false;
	}
	public static boolean isUnapprovedFriends(final String fusername) {
		if (Init.unapprovedFriendsInfo == null || Init.unapprovedFriendsInfo.length <= 0) return false;
		for(int i = 0;i<Init.unapprovedFriendsInfo.length;i++){
			if (Init.unapprovedFriendsInfo[i]!=null&&Init.unapprovedFriendsInfo[i].fusername.equals(fusername)) return true;
		}
		return false;
	}
	/**
	 * Both the name and fsyscode must match; the first such entry is returned, or null when none
	 * matches.
	 */
	public static FriendInfo checkFriend(final String username, final String fsyscode) {
		FriendInfo friend = null;
		if(friendsInfo==null){
			friendsInfo = Init.lastFriendsInfo;
		}
		if(friendsInfo == null || friendsInfo.length<=0) return friend;
		for(int i = 0;i<friendsInfo.length;i++){
			if (friendsInfo[i]!=null&&friendsInfo[i].fusername!=null&&friendsInfo[i].fusername.equals(username)) {
				if(friendsInfo[i].fsyscode!=null&&friendsInfo[i].fsyscode.equals(fsyscode)){
					friend = friendsInfo[i];
					break;
				}
			}
		}
		return friend;
	}
	public static void setActiveFriend(final String fusername) {
		activeFriend = fusername;
	}
	public static String getActiveFriend() {
		return activeFriend;
	}
	public static void setUserTyping(final boolean isTyping){
		userTyping = isTyping;
	}
	public static boolean getUserTyping(){
		return userTyping;
	}
	public static FriendInfo getFriendInfo(final String fusername){
		if(friendsInfo == null){
			friendsInfo = Init.lastFriendsInfo;
		}
		FriendInfo friend = null;

		if(fusername == null || friendsInfo == null || friendsInfo.length <= 0) return friend;

		for(int i = 0;i<friendsInfo.length;i++){
			if (friendsInfo[i]!=null&&friendsInfo[i].fusername!=null&&(friendsInfo[i].fusername.equals(fusername))) {
				return friendsInfo[i];
			}
		}
		return friend;
	}
	public static void setUnapprovedFriendsInfo(FriendInfo[] unapprovedFriendsInfo) {
		Init.unapprovedFriendsInfo = unapprovedFriendsInfo;
	}
	public static boolean compareUnapprovedFriendsInfo(FriendInfo[] unapprovedFriendsInfo){
		if(unapprovedFriendsInfo!=null){
			// When the arrays differ, a change is reported unless Init.minimized is set and no
			// list is stored yet; for example, minimized with a null stored list gives false.
			if(!unapprovedFriendsInfo.equals(Init.unapprovedFriendsInfo))return (!Init.minimized)?true:(Init.unapprovedFriendsInfo!=null)?true:false;
		}
		return false;
	}
	public static void removeUnapprovedFriendsInfo(final String fusername){

		if(fusername == null)return;

		// Nulls only the first matching slot of the friends array in place, so its length does not
		// change.
		if(friendsInfo!=null && friendsInfo.length > 0){
			for(int i=0;i<friendsInfo.length;i++){
				if(friendsInfo[i] != null && friendsInfo[i].fusername != null && friendsInfo[i].fusername.equals(fusername)){
					friendsInfo[i] = null;
					break;
				}
			}			
		}

		if(Init.unapprovedFriendsInfo == null || Init.unapprovedFriendsInfo.length <= 0) return;

		int j = 0;
		boolean found = false;
		int size = 1;
		
		// Sized for exactly one match: for [a, b, c] removing b, size is 2 and the copy becomes
		// [a, c]; a one-entry list still gets size 1.
		if(Init.unapprovedFriendsInfo.length > 1){
			size = Init.unapprovedFriendsInfo.length-1;
		}
		FriendInfo[] newUnapprovedFriendsInfo = new FriendInfo[size];

		for(int i=0;i<Init.unapprovedFriendsInfo.length;i++){
			if(Init.unapprovedFriendsInfo[i] != null && Init.unapprovedFriendsInfo[i].fusername != null && Init.unapprovedFriendsInfo[i].fusername.equals(fusername)){
				found = true;
			}else{
				// the array only has room for all but the removed entry
				if(j < newUnapprovedFriendsInfo.length){
					newUnapprovedFriendsInfo[j] = Init.unapprovedFriendsInfo[i];
				}
				j++;
			}
		}

		// The copy is stored only when a match was found, so an unknown name leaves the list
		// untouched; if every entry matched, as with [a] removing a (j is 0), the list becomes
		// null, and with several matches the unused slots stay null.
		if(found){
			if(j>=1){
				setUnapprovedFriendsInfo(newUnapprovedFriendsInfo);
			}else{
				setUnapprovedFriendsInfo(null);
			}
		}
	}
	public static void addUnapprovedFriendsInfo(FriendInfo[] unapprovedFriendsInfo){
		// Any exception during the merge is swallowed before the final store, leaving the stored
		// list as it was.
		try{
			if(unapprovedFriendsInfo == null || unapprovedFriendsInfo.length <= 0)return;
			// With nothing stored yet, the incoming array is kept as given, including any null
			// entries.
			if(Init.unapprovedFriendsInfo == null || Init.unapprovedFriendsInfo.length <= 0){
				setUnapprovedFriendsInfo(unapprovedFriendsInfo);
				return;
			}			
			// New entries whose names are not yet stored come first, then each non-null stored
			// entry not already present by FriendInfo.equals; stored [a, b] and incoming [b, c]
			// give [c, a, b].
			Vector<FriendInfo> filteredFrn = new Vector<FriendInfo>();
			for(int i=0;i<unapprovedFriendsInfo.length;i++){
				if(unapprovedFriendsInfo[i] != null && unapprovedFriendsInfo[i].fusername != null && !isUnapprovedFriends(unapprovedFriendsInfo[i].fusername)){
					filteredFrn.add(unapprovedFriendsInfo[i]);
				}
			}			
			for(int i=0;i<Init.unapprovedFriendsInfo.length;i++){
				if(Init.unapprovedFriendsInfo[i] != null && !filteredFrn.contains(Init.unapprovedFriendsInfo[i])){
					filteredFrn.add(Init.unapprovedFriendsInfo[i]);
				}
			}		
			int newSize = filteredFrn.size();
			FriendInfo[] newFrnInfo = new FriendInfo[newSize];
			for(int i = 0 ; i < newSize ; i++){
				newFrnInfo[i] = filteredFrn.get(i);
			}		
			// An empty merge result, such as only null stored entries and only known incoming
			// names, leaves the stored list unchanged.
			if(newFrnInfo!=null && newFrnInfo.length > 0){
				setUnapprovedFriendsInfo(newFrnInfo);
			}
		}catch(Exception ex){
		}
	}
	public static FriendInfo[] getFriendsInfo() {
		return friendsInfo;
	}
	public static FriendInfo[] getUnapprovedFriendsInfo(){
		return Init.unapprovedFriendsInfo;
	}
}
