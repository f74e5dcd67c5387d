/*
 * Holds one favorites entry as public String fields that start at null, with key constants whose
 * values equal the field names; FAVORITES_LIST is the only key without a field.
 */
package com.talrivan.model;

public class FavoritesInfo {
	public static final String FUSERID = "fuserid";
	public static final String FUSERNAME = "fusername";
	public static final String FUSERFACE = "fuserface";
	public static final String FUSERGENDER = "fusergender";
	public static final String FAVORITES_LIST = "favoritesList";
	public static final String MHEADLINE = "mheadline";
	public static final String MSEX = "msex";
	public static final String MPHOTOAPPROVAL = "mphotoapproval";
	public static final String MBLOCK = "mblock";

	// RuntimeData variables for friend
	public String fuserid;
	public String fusername;
	public String fuserface;
	public String fusergender;
	public String mheadline;
	public String msex;
	public String mphotoapproval;
	public String mblock;
}
