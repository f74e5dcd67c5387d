/*
 * Carries one email or inbox entry as public String fields plus a favorites flag, with a string
 * constant for each key whose value matches the field name. It has no behavior, so code that
 * builds or shows a message reads and writes the fields directly.
 */
package com.talrivan.model;

public class EmailInfo {
	public static final String USERNAME = "username";
	/**
	 * Unlike the other keys, this one has no matching field.
	 */
	public static final String EMAIL_LIST = "emailList";
	public static final String MNAME = "mname";
	public static final String MSENDER = "msender";
	public static final String MRECEIVER = "mreceiver";
	public static final String MSUBJECT = "msubject";
	public static final String MTIMESTAMP = "mtimestamp";
	public static final String MNEWEMAIL = "mnewemail";
	public static final String MMSG = "mmsg";
	public static final String MUSERNAME = "musername";
	public static final String MUSERSTATUS = "muserstatus";
	public static final String MONLINESTATUS = "monlinestatus";
	public static final String MPHOTOAPPROVAL = "mphotoapproval";
	public static final String MSEX = "msex";
	public static final String MRMESSAGEID = "mrmessageid";
	public static final String MSMESSAGEID = "msmessageid";
	public static final String MSUBJECTID = "msubjectid";
		
	// RuntimeData variables
	public String username;
	public String mname;
	public String msender;
	public String mreceiver;
	public String msubject;
	public String mtimestamp;
	public String mnewemail;
	public String mmsg;
	public String musername;
	public String muserstatus;
	public String monlinestatus;
	public String mphotoapproval;
	public String msex;

	// RuntimeData variables for inbox
	public boolean isFavorites;
	public String mrmessageid;
	public String msmessageid;
	public String msubjectid;
}
