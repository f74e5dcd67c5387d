/*
 * Holds one user's own profile data as public fields, all Strings starting at null except the
 * boolean allowshare, with string constants whose values match the field names. It overlaps
 * MemberInfo but adds public-view and spotlight data and a birth-date key, and omits distance,
 * header image, friend and video-call data. One ImageAdapter reference is kept statically for all
 * instances.
 */
package com.talrivan.model;

import com.talrivan.adapter.ImageAdapter;

public class ProfileInfo {
	public static final String MNAME = "mname";
	public static final String MSIGN = "msign";
	public static final String PROFILE_LIST = "profileList";
	public static final String MUSERNAME = "musername";
	public static final String MUSERSTATUS = "muserstatus";
	public static final String MAGE = "mage";
	public static final String MSEX = "msex";
	public static final String MBIRTHDATE = "mbirthdate";
	public static final String MONLINESTATUS = "monlinestatus";
	public static final String MPHOTOAPPROVAL = "mphotoapproval";
	public static final String MPUBLICVIEW = "mpublicview";
	/**
	 * ACTIVITY has no field in this class, and neither does PROFILE_LIST.
	 */
	public static final String ACTIVITY = "activity";
	public static final String MSPOTLIGHT = "mspotlight";
	public static final String MHEADLINE = "mheadline";
	public static final String MSTATE = "mstate";
	public static final String MCITY = "mcity";
	public static final String MCOUNTRY = "mcountry";
	public static final String MTOAGE = "mtoage";
	public static final String MFROMAGE = "mfromage";
	/**
	 * No mfavorites field exists here, so this key has nothing to fill, while MemberInfo does have
	 * one.
	 */
	public static final String MFAVORITES = "mfavorites";
	public static final String MBLOCK = "mblock";
	public static final String MINTEREST_COUNT = "minterest_count";
	public static final String MINTEREST = "minterest";

	/**
	 * Profile attribute keys, the same set MemberInfo defines, each with a String field of the
	 * same name.
	 */
	public static final String MHEIGHT = "mheight";
	public static final String MBODYTYPE = "mbodytype";
	public static final String MBODYARTS = "mbodyarts";
	public static final String MHAVEKIDS = "mhavekids";
	public static final String MWANTKIDS = "mwantkids";
	public static final String MDIET = "mdiet";
	public static final String MSMOKE = "msmoke";
	public static final String MDRINK = "mdrink";
	public static final String METHNIC = "methnic";
	public static final String MRELIGIOUS = "mreligious";
	public static final String MOCCUPATION = "moccupation";
	public static final String MLANGUAGES = "mlanguages";
	public static final String MEDUCATION = "meducation";
	public static final String MEXERCISE = "mexercise";
	public static final String MRELATIONSHIP = "mrelationship";
	public static final String MINTENT = "mintent";
	public static final String MUSERTYPE = "musertype";
	public static final String MNEWSEMAIL = "mnewsemail";
	public static final String ALLOWSHARE = "allowshare";
	public static final String MREGISTERDATE = "mregisterdate";
	public static final String MSENDEMAIL = "msendemail";
	public static final String MABOUTUSER = "maboutuser";
	
	// Variables
	public String mphotoapproval;
	/**
	 * mpublicview and mspotlight appear only in this class, not in MemberInfo.
	 */
	public String mpublicview;
	public String mspotlight;
	public String mname;
	public String msign;
	public String musername;
	public String muserstatus;
	public String mage;
	public String msex;
	public String mbirthdate;
	/**
	 * memail has no key constant.
	 */
	public String memail;
	public String mheadline;
	public String mstate;
	public String mcity;
	public String mcountry;
	public String mtoage;
	public String mfromage;
	public String mblock;
	public String monlinestatus;
	public String minterest_count;
	public String minterest;
	public String mheight;
	public String mbodytype;
	public String mbodyarts;
	public String mhavekids;
	public String mwantkids;
	public String mdiet;
	public String msmoke;
	public String mdrink;
	public String methnic;
	public String mreligious;
	public String moccupation;
	public String mlanguages;
	public String meducation;
	public String mexercise;
	public String mrelationship;
	public String mintent;
	public String musertype;
	/**
	 * The only boolean field; it reads false until set, while its key is a plain string.
	 */
	public boolean allowshare=false;
	public String mnewsemail;
	public String mregisterdate;
	public String msendemail;
	public String maboutuser;
	
	/**
	 * Static and independent of MemberInfo.IAADAPTER; it stays null until assigned.
	 */
	public static ImageAdapter IAADAPTER = null;
}
