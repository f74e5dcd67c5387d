/*
 * Holds one friend's account data in public, mutable fields, each starting at null, alongside
 * string constants whose values mostly equal the lowercase field names, so a field and its key can
 * be matched by text. The class has no behavior; code that fills or reads an instance sets and
 * reads the fields directly.
 */
package com.talrivan.model;

import android.graphics.Bitmap;

public class AccountInfo {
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
	public static final String MESSAGE = "message";
	public static String SHOWHISTORY = "showhistory";
	public static final String MESSAGETYPEID = "typeid";
	public static final String FISBLOCKED = "fisblocked";
	public static final String FSYSCODE = "fsyscode";
	public static final String SYSMESSAGE = "sysmessage";
	public static final String FRIEND_LIST = "friendList";

	// RuntimeData variables for friend
	public String fuserid;
	public String fusername;
	public String fuserface;
	public String fusergender;
	public String fgid;
	public String fcname;
	public String fusersign;
	public String fuseremail;
	/**
	 * The only non-String field; its key constant FUSERFACEICONBITMAP spells the name in all
	 * lowercase.
	 */
	public Bitmap fuserfaceIconBitmap;
	public String fuserstatus;
	public String fisblocked;
	public String fsyscode;
	public String showhistory;
}
