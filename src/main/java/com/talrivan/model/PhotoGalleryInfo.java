/*
 * Holds one gallery photo's owner, other user, time and file name as Strings.
 */
package com.talrivan.model;

public class PhotoGalleryInfo {
	public static final String MUSERNAME = "musername";
	public static final String MFUSERNAME = "mfusername";
	public static final String MDATETIME = "mdatetime";
	/**
	 * Its value is mfilename, not the field name mphotofilename.
	 */
	public static final String MPHOTOFILENAME = "mfilename";
	public static final String PHOTO_GALLERY_LIST = "photoGalleryList";
	
	// Variables
	public String musername;
	public String mfusername;
	public String mdatetime;
	public String mphotofilename;
}
