/*
 * Stand-in for Volley of Volley's toolbox (the Teltevik library's modified copy under
 * com.teltevik.volley, not published): holds the one ImageLoader.
 */
package com.teltevik.volley.toolbox;

import android.content.Context;

import java.io.File;

/**
 * Holds the library's one ImageLoader, with its disk cache in the app's cache folder.
 */
public class Volley {

	private static final String ICONS_CACHE_DIR = "teltevik/icons";

	private static ImageLoader sImageLoader;

	public static synchronized void forceInit(Context context) {
		sImageLoader = new ImageLoader(new File(context.getCacheDir(), ICONS_CACHE_DIR));
	}

	public static ImageLoader getImageLoader() {
		return sImageLoader;
	}
}
