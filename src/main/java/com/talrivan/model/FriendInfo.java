/*
 * Holds one friend's data as public String fields plus a new-message icon id, and defines key
 * constants. Several keys, such as HEADERIMG, SOUND, RAND and MSGADDTIME, name values that have no
 * field here. A single adapter reference is kept statically and shared by all instances.
 */
package com.talrivan.model;

import com.talrivan.R;
import com.talrivan.adapter.ChatCustomAdapter;

public class FriendInfo {
	public static final String FUSERID = "fuserid";
	public static final String FUSERNAME = "fusername";
	public static final String FUSERFACE = "fuserface";
	public static final String FUSERGENDER = "fusergender";
	public static final String FGID = "fgid";
	public static final String FCNAME = "fcname";
	public static final String FUSERSIGN = "fusersign";
	public static final String FUSEREMAIL = "fuseremail"; 
	public static final String FUSERFACEICONBITMAP = "fuserfaceiconbitmap";
	public static final String FUSERSTATUS = "fuserstatus";
	public static final String HEADERIMG = "headerimg";
	public static final String BIGIMAGEBITMAP = "bigimagebitmap";
	public static final String USERFACEICONBITMAP = "userfaceiconbitmap";
	public static final String MESSAGE = "message";
	public static final String SHOWHISTORY = "showhistory";
	public static final String MESSAGETYPEID = "typeid";
	public static final String FISBLOCKED = "fisblocked";
	public static final String FSYSCODE = "fsyscode";
	public static final String SYSMESSAGE = "sysmessage";
	public static final String FRIEND_LIST = "friendList";
	public static final String SOUND = "sound";
	public static final String MESSAGINGTITLE = "messagingtitle";
	public static final String RAND = "rand";
	public static final String MSGADDTIME = "msgaddtime";
	
	// RuntimeData variables for friend
	public String fuserid;
	public String fusername;
	public String fuserface;
	public String fusergender;
	public String fgid;
	public String fcname;
	public String fusersign;
	public String fuseremail;
	public String fuserstatus;
	public String fisblocked;
	public String fsyscode;
	public String showhistory;
	
	// Resource id of new message icon
	public int mNewMsgData = R.drawable.blank;
	
	/**
	 * Static, so one adapter serves every FriendInfo; it stays null until assigned.
	 */
	public static ChatCustomAdapter FADAPTER = null;
}
