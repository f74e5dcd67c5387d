/*
 * Wraps a map from strings to bitmaps in a Serializable class.
 */
package com.talrivan.model;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.WeakHashMap;

public class FuserfaceIconCachedBitmap implements Serializable {
	private static final long serialVersionUID = 222696345129311948L;

	/**
	 * Transient: not serialized, so it is null after deserialization.
	 */
	public transient WeakHashMap<String, Bitmap> fuserfaceIconBitmap;
}
