package com.teltevik.service.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.data.TeltevikStorageManager;

import java.io.File;
import java.io.IOException;

/**
 * Singleton for the config version and ETag stored in the shared preferences file. The methods are
 * synchronized on the one instance, so a write of both keys never interleaves with a read.
 */
public class ConfigHelper {

	private static final String TAG = "TeltevikConfigHelper";

	private static ConfigHelper mInstance = null;

	private ConfigHelper() {}

	public static ConfigHelper getInstance() {
		if (mInstance == null) {
			mInstance = new ConfigHelper();
		}

		return mInstance;
	}

	/**
	 * Version and ETag go into one commit so they always change together. commit() writes before
	 * returning. These key strings match KEY_CONFIG_VERSION and KEY_CONFIG_ETAG in
	 * TeltevikServiceUtils, so change them in both places.
	 */
	public synchronized void setConfigVersion(Context context, String configVersion, String eTag) {
		Log.i(TAG, "Setting config version to: " + configVersion);
		SharedPreferences preferences = context.getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("com.teltevik.CONFIG_VERSION", configVersion);
		edit.putString("com.teltevik.CONFIG_ETAG", eTag);
		edit.commit();
	}

	public synchronized String getConfigVersion(Context context) {
		String configVersion = "0.0";
		SharedPreferences preferences = context.getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
		// Returns "0.0" when no version was ever stored.
		configVersion = preferences.getString("com.teltevik.CONFIG_VERSION", "0.0");
		return configVersion;
	}

	public synchronized String getConfigEtag(Context context) {
		String configEtag = "";
		SharedPreferences preferences = context.getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
		// Returns an empty string when no ETag was ever stored.
		configEtag = preferences.getString("com.teltevik.CONFIG_ETAG", "");
		return configEtag;
	}

	/**
	 * Moves the downloaded config file from the config cache dir into the config dir, creating the config dir if needed.
	 * @param context
	 * @param storageManager
	 * @return true if success
	 * @throws IOException if the config dir could not be created
	 */
	public synchronized boolean upadateConfigFile(Context context, TeltevikStorageManager storageManager) throws IOException {

		String srcPath = TeltevikStorageManager.getConfigCacheDirPath(context) + "/" + TeltevikStorageManager.getConfigFileName();
		String destPath = TeltevikStorageManager.getConfigFilePath(context);

		// renameTo does not create parent directories, so the config dir must exist before the
		// move.
		File configDirFile = new File(TeltevikStorageManager.getConfigDirPath(context));
		if (!configDirFile.exists()) {
			boolean success = configDirFile.mkdirs();
			if (success) {
				Log.i(TAG, "Created config dir: " + configDirFile.getAbsolutePath());
			} else {
				throw new IOException("Could not create config dir: " + configDirFile.getAbsolutePath());
			}
		}

		Log.i(TAG, "Copying new config file from " + srcPath + " to: " + destPath);

		File configFileToUpdate = new File(srcPath);
		// This moves the file rather than copying it, so the cached copy is gone afterwards. It
		// returns false instead of throwing when the move fails, for example when the source is
		// missing.
		return configFileToUpdate.renameTo(new File(destPath));
	}
}
