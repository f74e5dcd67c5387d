/*
 * Holds the profile of one member for the list named "unApprovedMemberList", using the same key
 * constants as SpotlightInfo for the fields the two share. The shape is a smaller copy of that
 * class: it has no online status, languages, intent, interest count or share flag. Its static slot
 * holds an ImageAdapter rather than a GridAdapter.
 */
package com.talrivan.model;

import com.talrivan.adapter.ImageAdapter;

public class UnApprovedMemberInfo {
	
	/**
	 * This name differs from SpotlightInfo.MEMBER_LIST, so the two lists use distinct names.
	 */
	public static final String MEMBER_LIST = "unApprovedMemberList";
	
	public static final String MUSERNAME = "musername";
	public static final String MNAME = "mname";
	public static final String MUSERSTATUS = "muserstatus";
	public static final String MPHOTOAPPROVAL = "mphotoapproval";
	public static final String MBODYTYPE = "mbodytype";
	public static final String MRELIGIOUS = "mreligious";
	public static final String MWANTKIDS = "mwantkids";
	public static final String MHAVEKIDS = "mhavekids";
	public static final String MSMOKE = "msmoke";
	public static final String MDRINK = "mdrink";
	public static final String MEXERCISE = "mexercise";
	public static final String MDIET = "mdiet";
	public static final String MBODYARTS = "mbodyarts";
	public static final String MHEADLINE = "mheadline";
	public static final String MCOUNTRY = "mcountry";
	public static final String MREGISTERDATE = "mregisterdate";
	public static final String MAGE = "mage";
	public static final String MHEIGHT = "mheight";
	public static final String MRELATIONSHIP = "mrelationship";
	public static final String MOCCUPATION = "moccupation";
	public static final String MEDUCATION = "meducation";
	public static final String MFROMAGE = "mfromage";
	public static final String MTOAGE = "mtoage";
	public static final String MCITY = "mcity";
	public static final String MSTATE = "mstate";
	public static final String MINTEREST = "minterest";
	public static final String MABOUTUSER = "maboutuser";
	public static final String METHNIC = "methnic";
	
	public static final String MNEWSEMAIL = "mnewsemail";
	public static final String MSENDEMAIL = "msendemail";
	public static final String MBLOCK = "mblock";
	public static final String MUSERTYPE = "musertype";
	
	public static final String MISFRIEND = "misfriend";
	public static final String MSEX = "msex";
	public static final String MSIGN = "msign";

	/**
	 * One static adapter shared by all instances, which stays null until something assigns it.
	 */
	public static ImageAdapter IAADAPTER = null;
	 
	public String musername;
	public String mname;
	public String muserstatus;
	public String mphotoapproval;
	public String mbodytype;
	public String mreligious;
	public String mwantkids;
	public String mhavekids;
	public String msmoke;
	public String mdrink;
	public String mexercise;
	public String mdiet;
	public String mbodyarts;
	public String mheadline;
	public String mcountry;
	public String mregisterdate;
	public String mage;
	public String mheight;
	public String mrelationship;
	public String moccupation;
	public String meducation;
	public String mfromage;
	public String mtoage;
	public String mcity;
	public String mstate;
	public String minterest;
	public String maboutuser;
	public String methnic;
	/**
	 * mbirthdate and memail have no key constant here.
	 */
	public String mbirthdate;
	public String memail;
	
	public String mnewsemail;
	public String msendemail;
	public String mblock;
	public String musertype;
	
	/**
	 * misfriend is the only boolean; every other profile value is a string, even age and height.
	 */
	public boolean misfriend;
	public String msign;
	public String msex;
	
}
