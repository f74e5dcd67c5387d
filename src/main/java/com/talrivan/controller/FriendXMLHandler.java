/*
 * Parses a friend-list XML stream with SAX. It builds one FriendInfo per friend element and, once
 * that friend's fsyscode arrives, sorts it into an online, other-status, blocked, offline or
 * unapproved list. startElement records which child element's text comes next, characters copies
 * that text into the current friend, and endDocument joins the lists in display order and passes
 * them to the IUpdateData callback. Each finished friend also starts a FriendInfoTask that checks
 * its photo on another thread. startDocument clears the lists, so one handler can parse several
 * documents in turn.
 */
package com.talrivan.controller;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.activity.Login;
import com.talrivan.activity.Messaging;
import com.talrivan.interfaces.IUpdateData;
import com.talrivan.model.FriendInfo;
import com.talrivan.service.IMService;
import com.talrivan.util.ImageManager;
import com.talrivan.util.NewFriendAlertUtil;
import com.talrivan.util.TaskUtil;
import com.talrivan.util.XMLString;

import java.util.Vector;
import java.util.concurrent.Executors;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FriendXMLHandler extends WholeTextHandler {
	
	private static final String TAG = "FriendXMLHandler";
	/**
	 * Receives the friend array and the unapproved array at the end of each parse.
	 */
	private IUpdateData updater;
	/**
	 * Name of the child element whose text is expected next; it is emptied after the text is read,
	 * so later text is not stored under it.
	 */
	private String localName;
	/**
	 * Set when a friend's fsyscode is read, which marks the friend as complete and triggers its
	 * classification in characters.
	 */
	private boolean finalValue;
	private FriendInfo friend;
	/**
	 * Friends with status 1 to 5, placed between online and blocked friends.
	 */
	private Vector<FriendInfo> mFriends = new Vector<FriendInfo>();
	private Vector<FriendInfo> mOnlineFriends = new Vector<FriendInfo>();	
	private Vector<FriendInfo> mBlockedFriends = new Vector<FriendInfo>();
	private Vector<FriendInfo> mOfflineFriends = new Vector<FriendInfo>();
	private Vector<FriendInfo> mUnapprovedFriends = new Vector<FriendInfo>();
	
	public void setLocalName(String value){
		localName = value;
	}
	
	public String getLocalName(){
		return localName;
	}
	
	public void clearLocalName(){ 
		localName =""; 
	}
	
	public void setFinalValue(boolean value){
		finalValue = value;
	}
	
	public boolean getFinalValue() {
		return finalValue;
	}
	
	public FriendXMLHandler(IUpdateData updater) {
		this.updater = updater;
		localName = "";
		finalValue = false;
	}	
	
	@Override
	public void endDocument() throws SAXException {
		
		/* Friends are ordered online first, then other statuses, then blocked, then offline.
		 * Blocked and offline friends are left out depending on Init.hideOfflineContacts.
		 */
		int onlf = mFriends.size();
		// Here off holds the online count and onlf holds the count of other statuses, and the copy
		// offsets below depend on that.
		int off = mOnlineFriends.size();
		int offblk = 0;
		int offcon = 0; 
		// A value of 0 keeps offline and blocked friends, 1 keeps only offline ones, and any other
		// value drops both. With 2 online, 3 other, 1 blocked and 4 offline at value 0, the array
		// has 10 slots: online at 0-1, others at 2-4, blocked at 5 and offline at 6-9. At value 1
		// it has 9 slots, with offline at 5-8.
		if (Init.hideOfflineContacts == 0) {
			offcon = mOfflineFriends.size();
			offblk = mBlockedFriends.size();
		} else if (Init.hideOfflineContacts == 1) {
			offcon = mOfflineFriends.size();
		}
		
		FriendInfo[] FriendS = new FriendInfo[onlf + off + offblk + offcon];
			
		for (int si = 0; si < off; si++) {
			FriendS[si] = mOnlineFriends.get(si);
		}
			
		for (int s0 = 0; s0 < onlf; s0++) {
			FriendS[s0 + off] = mFriends.get(s0);
		}
			
		for (int s1 = 0; s1 < offblk; s1++) {
			FriendS[s1 + off + onlf] = mBlockedFriends.get(s1);
		}
			
		for (int s2 = 0; s2 < offcon; s2++) {
			FriendS[s2 + off + onlf + offblk] = mOfflineFriends.get(s2);
		}
			
		int unC = mUnapprovedFriends.size();
		FriendInfo[] unApprovedFriends = new FriendInfo[unC];
		for (int si = 0; si < unC; si++) {
			unApprovedFriends[si] = mUnapprovedFriends.get(si);
		}
		
		// frn stays null unless Init.photoChanged is set or FriendController.compareFriendsInfo
		// returns true; otherwise updateData receives null for the friend list.
		FriendInfo[] frn = null;
		
		if (FriendS != null) {
			if (Init.photoChanged || FriendController.compareFriendsInfo(FriendS)) {
				// Resetting photoChanged means one photo change pushes the list through only once.
				Init.photoChanged = false;
				frn = FriendS;
			}
		}
		
		
		// Operator precedence makes the inner test read "no adapter yet, or the adapter exists and
		// NewFriendAlertUtil.alert accepts its count". Both branches require
		// compareUnapprovedFriendsInfo to return true first.
		if (unApprovedFriends != null 
				&& FriendController.compareUnapprovedFriendsInfo(unApprovedFriends)) {
			if (Init.unApprovedFriendListAdapter == null 
					|| Init.unApprovedFriendListAdapter != null
					&& NewFriendAlertUtil.alert(Init.unApprovedFriendListAdapter.getCount())) {
				// alerted2 is set at the end of this block, so while it stays true, later parses
				// raise no further alert.
				if (Init.minimized && !Init.alerted2) {
					boolean skip = false;
					if (IMService.settings != null) {
						int currUserStatus = IMService.settings.getInt("onlinestatus_" + IMService.usernameOrEmail, 0);
						// A current-user status of 7 skips only the notification-manager update;
						// the vibration and the notification below still run.
						if (currUserStatus == 7) {
							skip = true;
						}
					}
					if (!skip) {
						Init.updateNotificationManager(Init.instance, Init.currentOnlineStatus);
					}
					// A missing settings object or key counts as "false". Boolean.valueOf treats
					// anything other than "true" (ignoring case) as false, so the device vibrates.
					String silentMode = IMService.settings != null
							? IMService.settings.getString("silentMode_" + IMService.usernameOrEmail, "false")
							: "false";
					if (!Boolean.valueOf(silentMode)) {
						Init.vibrateHelperSE.exe(new Init.VibrateHelperSerialExecutor.Params(-1, "vibrate"));
					}

					if (IMService.mNM != null) {
						Notification notification = new Notification(R.drawable.onlinenewmsg, 
								Init.instance.getText(R.string.new_friend_request_exist), 
								System.currentTimeMillis());

						// Auto-cancel removes the notification when it is tapped; insistent
						// repeats its sound until the user responds.
						notification.flags = Notification.FLAG_AUTO_CANCEL | 
						Notification.FLAG_INSISTENT;
						// Tapping the notification opens Login as a launcher entry point.
						Intent i2 = new Intent(Init.instance, Login.class);
						i2.setAction(Intent.ACTION_MAIN);
						i2.addCategory(Intent.CATEGORY_LAUNCHER);
						PendingIntent contentIntent = PendingIntent.getActivity(Init.instance, 0, i2, 0);
						String originalmsg = Init.instance.getString(R.string.new_friend_request_text);
						String msg = originalmsg;
						// In meditation mode the notification title is left empty while its text
						// stays.
						if (IMService.isMeditation) {
							msg = "";
						}
						notification.setLatestEventInfo(Init.instance, msg, 
								Init.instance.getText(R.string.new_friend_request_exist), contentIntent);
						// The id is the hash of the username plus "99", so a repeated alert
						// replaces the earlier notification instead of adding another.
						IMService.mNM.notify((IMService.username + "99").hashCode(), notification);							
					}
					Init.alerted2 = true;
				}
			}
		}
		
		// frn may be null here; unApprovedFriends is always a new array, possibly empty.
		updater.updateData(frn, unApprovedFriends); 
		
		super.endDocument();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		// The friend element itself starts a new record without starting text capture; every other
		// element name becomes the target for the next text.
		if ("friend".equals(localName)) {
			friend = new FriendInfo();
		} else {
			setLocalName(localName);
			startText();
		}
		super.startElement(uri, localName, name, attributes);
	}

	@Override
	public void startDocument() throws SAXException {
		// Clearing here keeps friends from an earlier document parsed by the same handler out of
		// this result.
		mFriends.clear();
		mOnlineFriends.clear();
		mOfflineFriends.clear();
		mBlockedFriends.clear();
		mUnapprovedFriends.clear();
		super.startDocument();
	}
	
	/**
	 * Clearing localName reads each element's whole text once and ignores whitespace between
	 * elements.
	 */
	public String getChValue(char[] ch, int start, int len){
		String str;
		clearLocalName();
		str = new String(ch, start, len);
		str =  XMLString.decode(str);
		return str;
	}

	
	@Override
	public void characters(char[] ch, int start, int len) throws SAXException {
		// When collect returns true, this call returns before any field is set or any friend is
		// classified.
		if (collect(ch, start, len)) {
			return;
		}
		if (getLocalName().equals("fuserface")) {
			friend.fuserface = getChValue(ch, start, len);
		} else if (getLocalName().equals("fuserid")) {
			friend.fuserid = getChValue(ch, start, len);
		} else if (getLocalName().equals("fusername")) {
			friend.fusername = getChValue(ch, start, len);
		} else if (getLocalName().equals("fuseremail")) {
			friend.fuseremail = getChValue(ch, start, len);
		} else if (getLocalName().equals("fusersign")) {
			friend.fusersign = getChValue(ch, start, len);
		} else if (getLocalName().equals("fuserstatus")) {
			friend.fuserstatus = getChValue(ch, start, len);
		} else if (getLocalName().equals("fgid")) {
			friend.fgid = getChValue(ch, start, len);
		} else if (getLocalName().equals("fisblocked")) {
			friend.fisblocked = getChValue(ch, start, len);
		} else if (getLocalName().equals("fcname")) {
			friend.fcname = getChValue(ch, start, len);
		} else if (getLocalName().equals("fusergender")) {
			friend.fusergender = getChValue(ch, start, len);
		} else if (getLocalName().equals("fsyscode")) {
			// fsyscode must be the last field of a friend element. Only it sets finalValue, and a
			// friend without it is never added to any list.
			friend.fsyscode = getChValue(ch, start, len);
			setFinalValue(true);
		}
		
		if (getFinalValue() == true) {
			try {
				// A new cached thread pool is created for each friend. An exception while starting
				// the task is ignored, so the classification below still runs.
				FriendInfoTask fit = new FriendInfoTask();
				fit.setParam(friend);
				fit.executeOnExecutor(Executors.newCachedThreadPool());
			} catch (Exception e) {
			}
			// The blocked flag is checked first, so fisblocked "1" puts a friend in the blocked
			// list whatever its status. Otherwise, a status that is null, fails Init.isInteger or
			// lies outside 0 to 8 leaves the friend in no list.
			if (friend.fisblocked != null && !friend.fisblocked.equals(" ") && Init.isInteger.matcher(friend.fisblocked).matches() 
					&& Integer.valueOf(friend.fisblocked).intValue() == 1) {
	            mBlockedFriends.add(friend);
			} else if (friend.fuserstatus != null && Init.isInteger.matcher(friend.fuserstatus).matches()) {
				if (IMService.username.equals("admin") && Integer.valueOf(friend.fuserstatus) == 6) {
					//for admin, status 6 is listed with online friends
					mOnlineFriends.add(friend);
				} else {
					// Status 0 goes to online, 1 to 5 go to mFriends, 6 and 7 go to offline, and 8
					// goes to unapproved.
					switch (Integer.valueOf(friend.fuserstatus)) {
					case 0:
						//online
						mOnlineFriends.add(friend);
						break;
					case 1:
						mFriends.add(friend);
						break;
					case 2:
						mFriends.add(friend);
						break;
					case 3:
						mFriends.add(friend);
						break;
					case 4:
						mFriends.add(friend);
						break;
					case 5:
						mFriends.add(friend);
						break;
					case 6:
						//offline
						mOfflineFriends.add(friend);
						break;
					case 7:
						//offline
						mOfflineFriends.add(friend);
						break;
					case 8:
						//unapproved
						mUnapprovedFriends.add(friend);
						break;
					}	
				}
			}
			// Cleared so that text of the next friend does not repeat the classification before
			// that friend's own fsyscode arrives.
			setFinalValue(false);
		}
	}
	
	/**
	 * Refreshes a friend's photo in the background when it has changed.
	 */
	public class FriendInfoTask extends AsyncTask<Integer, Void, Boolean> {
	
		private FriendInfo friend;
		
		public void setParam(FriendInfo f) {
			this.friend = f;
		}
		
		/**
		 * Starts a plain thread and returns true at once, so the photo work may still be running
		 * after the task finishes; onPostExecute does nothing with the result.
		 */
		protected Boolean doInBackground(Integer... params) {
			
			Thread thread = new Thread () {
				
				public void run() {
					try {
						
						// Marks the username in Init.softHashMap when the stored FriendController
						// entry has a different fuserface, for example "a.jpg" stored and "b.jpg"
						// parsed.
						if (friend.fuserface != null && FriendController.getFriendInfo(friend.fusername) != null 
								&& FriendController.getFriendInfo(friend.fusername).fuserface != null 
								&& !FriendController.getFriendInfo(friend.fusername).fuserface.equals(friend.fuserface)) {
							Init.softHashMap.put(friend.fusername, true);
						}
						
						// The photo is reloaded only once the friend list is fully loaded, the
						// screen is on and the foreground activity is one of the three listed in
						// this package.
						if (Init.showFriendListFullyLoaded) {
							
							if (TaskUtil.getCurrentPackage(Init.instance).contains("com.talrivan") 
									&& !Init.screenOff && (TaskUtil.getCurrentClass(Init.instance).contains("com.talrivan.activity.MultiPurposeTab") 
									|| TaskUtil.getCurrentClass(Init.instance).contains("com.talrivan.activity.Messaging")
									|| TaskUtil.getCurrentClass(Init.instance).contains("com.talrivan.activity.UnApprovedFriendList"))) {
								
								if (Init.softHashMap.get(friend.fusername).equals(true)) {
									
									// Removing the mark first means each detected change reloads
									// the photo once.
									Init.softHashMap.remove(friend.fusername);	
									
									if(!friend.fuserface.equals("default.gif")) {
										
										Log.d(TAG, "Loading photo...!!!");
										// Drops the in-memory icon and records the 48-pixel cache
										// key before asking ImageManager for a fresh 48 by 48
										// bitmap.
										Init.mFuserfaceIconHs.remove(friend.fusername);
										Init.bitmapCacheFiles.put("fuserface_" + friend.fusername + "_48", true);
										boolean found = false;
										Bitmap bm = ImageManager.getFuserfaceIconBitmap(friend.fusername, friend.fuserface, 48, 48, true, false);
										// A loaded bitmap sets photoChanged, so the next
										// endDocument passes the full friend list. Messaging gets
										// an "Update MsgBg" broadcast if it is showing this
										// friend.
										if (bm != null) {
											found = true;
											if (TaskUtil.getCurrentClass(Init.instance).contains("com.talrivan.activity.Messaging") && Messaging.friend != null && Messaging.friend.fusername != null) { 
												if (Messaging.friend.fusername.equals(friend.fusername)) {	
													Intent i2 = new Intent("Update MsgBg");
													i2.putExtra("", "");
													Init.instance.sendBroadcast(i2);
												}
											}
											Init.photoChanged = true;
										}
										
										// When the friend open in Messaging has status 8 and no
										// icon loaded, header images are tried center, then left,
										// then right, stopping at the first that loads. The
										// unapproved list is then told to refresh.
										boolean unapprUserTheme = false;
										if (Init.isInteger.matcher(Messaging.friend.fuserstatus).matches() 
												&& Integer.valueOf(Messaging.friend.fuserstatus).intValue() == 8 && !found) {
											unapprUserTheme =  true;
										}
										if (unapprUserTheme) {
											String prefix = "http://www.messenger.example/uploader/image.php?width=" 
												+ Init.fourtyEightDp + "&height=" + Init.fourtyEightDp
												+ "&image=/users/headerimg/";
											String urlCenter = prefix
												+ Messaging.friend.fusername
												+ "/header_center_approved.jpg";
											Bitmap centerBitmap = ImageManager.loadBitmap(
													Messaging.friend.fusername,
													urlCenter, 48, 48, 
													360, true, false, true, false);
											if (centerBitmap == null) {
												String urlLeft = prefix
													+ Messaging.friend.fusername
													+ "/header_left_approved.jpg";
												
												Bitmap leftBitmap = ImageManager.loadBitmap(
													Messaging.friend.fusername, 
													urlLeft, 48, 48, 
													360, true, false, true, false);
												if (leftBitmap == null) {
													String urlRight = prefix						
														+ Messaging.friend.fusername
														+ "/header_right_approved.jpg";
													ImageManager.loadBitmap(
														Messaging.friend.fusername, 
														urlRight, 48, 48, 
														360, true, false, true, false);
												}
											}
											
											Intent i2 = new Intent("UnApprovedFriendList Notify Data Changed");
											i2.putExtra("", "");
											Init.instance.sendBroadcast(i2);
										}									
									}
								}
							}
						} 
					} catch (Exception e2) {
					}
				}
				
			};
			thread.start();
			return true;
		}
		
		protected void onPostExecute(Boolean run) {
		}
		
	}
	
}
