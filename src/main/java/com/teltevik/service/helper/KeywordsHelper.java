package com.teltevik.service.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.data.TeltevikStorageManager;

import java.io.File;
import java.io.IOException;

/**
 * Singleton for the keywords version and ETag stored in the shared preferences file. The methods
 * are synchronized on the one instance, so a write of both keys never interleaves with a read.
 */
public class KeywordsHelper {

	private static final String TAG = "TeltevikKeywordsHelper";

	private static KeywordsHelper mInstance = null;

	private KeywordsHelper() {}

	public static KeywordsHelper getInstance() {
		if (mInstance == null) {
			mInstance = new KeywordsHelper();
		}

		return mInstance;
	}

	/**
	 * Version and ETag go into one commit so they always change together. These key strings match
	 * KEY_KEYWORDS_VERSION and KEY_KEYWORDS_ETAG in TeltevikServiceUtils, so change them in both
	 * places.
	 */
	public synchronized void setKeywordsVersion(Context context, String keywordsVersion, String eTag) {
		Log.i(TAG, "Setting Keywords version to: " + keywordsVersion);
		SharedPreferences preferences = context.getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("com.teltevik.KEYWORDS_VERSION", keywordsVersion);
		edit.putString("com.teltevik.KEYWORDS_ETAG", eTag);
		edit.commit();
	}

	public synchronized String getKeywordsVersion(Context context) {
		String keywordsVersion = "0.0";
		SharedPreferences preferences = context.getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
		// Returns "0.0" when nothing was stored. The sync check elsewhere treats a "0.0" keywords
		// version as never downloaded.
		keywordsVersion = preferences.getString("com.teltevik.KEYWORDS_VERSION", "0.0");
		return keywordsVersion;
	}

	public synchronized String getKeywordsEtag(Context context) {
		String keywordsEtag = "";
		SharedPreferences preferences = context.getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
		// Returns an empty string when no ETag was ever stored.
		keywordsEtag = preferences.getString("com.teltevik.KEYWORDS_ETAG", "");
		return keywordsEtag;
	}

	/**
	 * Moves the downloaded keywords file from the keywords cache dir into the keywords dir, creating the keywords dir if needed.
	 * @param context
	 * @param storageManager
	 * @return true if success
	 * @throws IOException if the keywords dir could not be created
	 */
	public synchronized boolean upadateKeywordsFile(Context context, TeltevikStorageManager storageManager) throws IOException {

		// The file name "keywords" is the same as KEYWORDS_FILE. Source and destination differ
		// only in their directory.
		String srcPath = storageManager.getKeywordsCacheDir().getAbsolutePath() + "/" + "keywords";
		String destPath = storageManager.getKeywordsDir().getAbsolutePath() + "/" + "keywords";

		// renameTo does not create parent directories, so the keywords dir must exist before the
		// move.
		File keywordsDirFile = new File(storageManager.getKeywordsDir().getAbsolutePath());
		if (!keywordsDirFile.exists()) {
			boolean success = keywordsDirFile.mkdirs();
			if (success) {
				Log.i(TAG, "Created keywords dir: " + keywordsDirFile.getAbsolutePath());
			} else {
				throw new IOException("Could not create keywords dir: " + keywordsDirFile.getAbsolutePath());
			}
		}

		Log.i(TAG, "Copying new keywords file from " + srcPath + " to: " + destPath);

		File configFileToUpdate = new File(srcPath);
		// This moves the file rather than copying it. It returns false instead of throwing when
		// the move fails.
		return configFileToUpdate.renameTo(new File(destPath));
	}
}
