/*
 * Holds a friend's data in String fields only, with no Bitmap field, so every field can be written
 * by Java serialization.
 */
package com.talrivan.model;

import java.io.Serializable;

public class FriendCachedInfo implements Serializable {
	private static final long serialVersionUID = 111696345129311948L;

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
}
