/*
 * Holds one member's profile as public fields, with a string constant for each key whose value is
 * the field's own name, such as MAGE = "mage" for the field mage. Code that moves profiles by key
 * can use these constants as the names. MEMBER_LIST names the whole list, and GADAPTER is a single
 * adapter slot shared by every instance.
 */
package com.talrivan.model;

import com.talrivan.adapter.GridAdapter;

public class SpotlightInfo {
	
	public static final String MEMBER_LIST = "memberList";
	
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
	public static final String MONLINESTATUS = "monlinestatus";
	public static final String MLANGUAGES = "mlanguages";
	public static final String MINTENT = "mintent";
	public static final String MSEX = "msex";
	public static final String MSIGN = "msign";
	
	public static final String MNEWSEMAIL = "mnewsemail";
	public static final String MSENDEMAIL = "msendemail";
	public static final String ALLOWSHARE= "allowshare";
	public static final String MBLOCK = "mblock";
	public static final String MUSERTYPE = "musertype";
	
	public static final String MISFRIEND = "misfriend";
	
	/**
	 * Static, so there is one adapter for all SpotlightInfo objects. It stays null until some
	 * caller assigns it, and readers must check for that.
	 */
	public static GridAdapter GADAPTER = null;
	 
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
	/**
	 * Age and height are kept as strings like the other profile values, so callers must parse them
	 * before comparing numbers.
	 */
	public String mage;
	public String mheight;
	public String mrelationship;
	public String moccupation;
	public String meducation;
	public String mfromage;
	public String mtoage;
	public String mcity;
	public String mstate;
	/**
	 * Unlike minterest, minterest_count has no key constant.
	 */
	public String minterest, minterest_count;
	public String maboutuser;
	public String methnic;
	public String monlinestatus;
	public String mlanguages;
	public String mintent;
	public String msex;
	public String msign;
	/**
	 * mbirthdate and memail, like isFavorites further down, have no key constant in this class.
	 */
	public String mbirthdate;
	public String memail;
	
	public String mnewsemail;
	public String msendemail;
	/**
	 * Unlike most fields, allowshare is a boolean even though its key constant is a string;
	 * misfriend below is the same.
	 */
	public boolean allowshare;
	public String mblock;
	public String musertype;
	
	public boolean misfriend;
	
	//Miscellaneous
	public boolean isFavorites;
	
}
