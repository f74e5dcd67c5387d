/*
 * Holds the sync service's shared-preference keys, endpoints and tuning constants, and static
 * accessors that read and write timestamps and flags in one preferences file. The accessors open
 * that file by SHARED_PREFERENCES and write with commit(), and the synchronized ones serialize on
 * the class object. shouldPerformSync and shouldPerformFlush combine those stored timestamps with
 * TeltevikPrivateConfig values and the current Wi-Fi state to decide whether to contact the server
 * now.
 */
package com.teltevik.service.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.teltevik.Utils;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.service.TeltevikIntentService;

public final class TeltevikServiceUtils {

	private static final String TAG = "TeltevikServiceUtils";

	static final String NON_EXISTANT_APP_ID = "not set!!";
	public static final String EMPTY_STRING = "";
	public static final String SDK_VERSION = "2.2.32";
	/////// Default Values //////
	public static final int CONNECTION_TIMEOUT = 15000;
	public static final long CONNECTION_MANAGER_TIMEOUT = 15000L;
	public static final int READ_TIMEOUT = 15000;
	public static final long INTERVAL_HALF_MINUTE = 30000L;

	/**
	 * ConfigHelper and KeywordsHelper open this same file by its literal name, so renaming it here
	 * alone would split stored state across two files.
	 */
	public static final String SHARED_PREFERENCES = "com.teltevik.SHARED_PREFERENCES";
	//////// Shared preferences keys ////////
	public static final String KEY_UPDATE_REQUIRED = "com.teltevik.UPDATE_REQUIRED";

	/**
	 * These four strings are written and read as literals in ConfigHelper and KeywordsHelper, so
	 * changing a value here without changing it there breaks the match.
	 */
	public static final String KEY_CONFIG_VERSION = "com.teltevik.CONFIG_VERSION";
	public static final String KEY_CONFIG_ETAG = "com.teltevik.CONFIG_ETAG";
	public static final String KEY_KEYWORDS_VERSION = "com.teltevik.KEYWORDS_VERSION";
	public static final String KEY_KEYWORDS_ETAG = "com.teltevik.KEYWORDS_ETAG";
	public static final String KEY_PARSED_KEYWORDS_VERSION = "com.teltevik.PARSED_KEYWORDS_VERSION";
	/**
	 * Changing this stored key value orphans saved timestamps, so getLastSuccessfulUpdate would
	 * return 0 and the next sync check would treat the interval as elapsed.
	 */
	public static final String KEY_LAST_SUCCESSFUL_CHECK_FOR_UPDATES = "com.teltevik.LAST_SUCCESSFUL_CHECK_FOR_UPDATES_UPDATES";
	/**
	 * Private, so it is reached only through setLastSuccessAnalyticsFlush and
	 * getLastSuccessAnalyticsFlush below.
	 */
	private static final String KEY_LAST_SUCCESSFUL_ANALYTICS_FLUSH = "com.teltevik.LAST_SUCCESSFUL_ANALYTICS_FLUSH";
	public static final String KEY_LAST_USER_ACTIVITY = "com.teltevik.LAST_USER_ACTIVITY";
	public static final String KEY_LOGS_VERBOSITY = "com.teltevik.LOGS_VERBOSITY";
	public static final String KEY_ARE_EMOTICONS_STORED_ON_EXTERNAL_STORAGE = "com.teltevik.ARE_EMOTICONS_STORED_ON_EXTERNAL_STORAGE";
	public static final String KEY_APP_ID = "com.teltevik.APP_ID";
	public static final String KEY_TRY_USE_EXTERNAL_STORAGE_TO_CACHE_ICONS = "com.teltevik.TRY_USE_EXTERNAL_STORAGE_TO_CACHE_ICONS";
	public static final String KEY_BACKEND_SYNC = "com.teltevik.BACKEND_SYNC";
	//////// Other ////////
	public static final String NO_CHANGE_JSON_RESPONSE_STRING = "304";
	public static final int NUM_OF_DOWNLOAD_RETRIES = 10;
	public static final int THREAD_POOL_SIZE = 5;
	public static final String ACTION_SYNC_WITH_SERVER = "com.teltevik.SYNC_WITH_SERVER";
	public static final long INTERVAL_BETWEEN_DOWNLOAD_RETRY_MILLIS = 2500;
	public static final String KEYWORDS_FILE = "keywords";
	public static final String OLD_ASSETS_DIR = "/assets";
	public static final String KEYWORDS_DIR = "/teltevik/" + KEYWORDS_FILE;


	/**
	 * Return the URL of the configuration endpoint.
	 * @return
	 */
	public static String getConfigUrl() {
		// Joins by plain concatenation, so baseApiUrl has to end with a path separator for
		// "configuration" to become its own segment.
		String url = TeltevikPrivateConfig.getInstance().baseApiUrl + "configuration";
		return url;
	}

	/**
	 * Return the URL of the keywords endpoint.
	 * @return
	 */
	public static String getKeywordsUrl() {
		String url = TeltevikPrivateConfig.getInstance().baseApiUrl + "keywords";
		return url;
	}

	/**
	 * Save to the preferences whether a new version of the config is available in the server.
	 * @param context
	 * @param isUpdateRequired
	 */
	public synchronized static void setUpdateRequired(Context context, boolean isUpdateRequired) {
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(KEY_UPDATE_REQUIRED, isUpdateRequired);
		// commit() writes synchronously, blocking the caller until the value is stored.
		edit.commit();
	}

	/**
	 * Returns true if a new version of the config is available.
	 * @param context
	 * @return
	 */
	public synchronized static boolean getIsUpdateRequired(Context context) {
		// A key that was never written reads as false, so no update is assumed until
		// setUpdateRequired stores true.
		boolean isUpdateRequired = false;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		isUpdateRequired = preferences.getBoolean(KEY_UPDATE_REQUIRED, false);
		return isUpdateRequired;
	}

	/**
	 * @return true if the TeltevikIntentService is currently running in the background. false otherwise.
	 */
	public static boolean isServiceRunning(Context ctx) {
		ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service; the loop returns true as soon as one
		// of them has the fully qualified class name of TeltevikIntentService.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (TeltevikIntentService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public synchronized static void setLastSuccessfulUpdate(Context context, long lastSuccessfulUpdate) {
		Log.i(TAG, "Setting last successful update time to: " + lastSuccessfulUpdate);
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor edit = preferences.edit();
		edit.putLong(KEY_LAST_SUCCESSFUL_CHECK_FOR_UPDATES, lastSuccessfulUpdate);
		edit.commit();
	}

	public synchronized static long getLastSuccessfulUpdate(Context context) {
		// Zero when never set; shouldPerformSync then computes dT as the whole current epoch time,
		// which passes any configured interval.
		long lastSuccessfulUpdate = 0;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		lastSuccessfulUpdate = preferences.getLong(KEY_LAST_SUCCESSFUL_CHECK_FOR_UPDATES, 0);
		return lastSuccessfulUpdate;
	}

	public synchronized static void setLastSuccessAnalyticsFlush(Context context, long lastSuccessfulFlush) {
		Log.i(TAG, "Setting last successful analytics flush time to: " + lastSuccessfulFlush);
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor edit = preferences.edit();
		edit.putLong(KEY_LAST_SUCCESSFUL_ANALYTICS_FLUSH, lastSuccessfulFlush);
		edit.commit();
	}

	public synchronized static long getLastUserActivityTime(Context context) {

		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		// The first read seeds the key with the current time, so a user with no recorded activity
		// counts as just active, and the fallback in getLong below is then not used.
		if (!preferences.contains(KEY_LAST_USER_ACTIVITY)) {
			setLastUserActivityTime(context, System.currentTimeMillis());
		}

		long lastUserActivityTime = preferences.getLong(KEY_LAST_USER_ACTIVITY, System.currentTimeMillis());

		return lastUserActivityTime;
	}

	public synchronized static void setLastUserActivityTime(Context context, long lastActivityTime) {
		Log.i(TAG, "Setting last user activity time to: " + lastActivityTime);
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor edit = preferences.edit();
		edit.putLong(KEY_LAST_USER_ACTIVITY, lastActivityTime);
		edit.commit();
	}

	public synchronized static long getLastSuccessAnalyticsFlush(Context context) {
		long lastSuccessAnalyticsFlush = 0;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		lastSuccessAnalyticsFlush = preferences.getLong(KEY_LAST_SUCCESSFUL_ANALYTICS_FLUSH, 0);
		return lastSuccessAnalyticsFlush;
	}

	/**
	 * A sync is performed when the service is not running and either an update is forced, or the user is active
	 * (last activity within the configured time) and either no keywords were downloaded yet or the sync interval
	 * since the last successful update has passed.
	 */
	public static boolean shouldPerformSync(Context context) {
		// A running service always yields false, and forceUpdate skips every time check.
		boolean shouldPerformSync = false;
		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();

		if (!isServiceRunning(context)) {
			if (config.forceUpdate) {
				shouldPerformSync = true;
			} else {
				long lastSuccessfulSyncTime = getLastSuccessfulUpdate(context);
				long currentTime = System.currentTimeMillis();
				// Elapsed milliseconds since the last successful sync; for example, a stored 1000
				// and a current 3601000 give 3600000.
				long dT = currentTime - lastSuccessfulSyncTime;
				long dTFromLastActivity = System.currentTimeMillis() - getLastUserActivityTime(context);
				// The bound is inclusive: with a limit of 600000 ms, activity exactly 600000 ms
				// ago still counts as active. An inactive user gets no sync however large dT is.
				boolean isActiveUser = dTFromLastActivity <= config.timeFromLastMessageBeforeStopSyncing;
				if (isActiveUser) {
					boolean isKeywordsVersionDummy = false;
					// When the phrase data is not initialized, the version check is skipped and
					// the flag stays false, so the decision falls through to the interval test.
					if (TeltevikPhraseReplacementData.isInit()) {
						// version "0.0" means the keywords were never downloaded
						isKeywordsVersionDummy = TeltevikPhraseReplacementData.getDataParser().getKeywordsVersion().equalsIgnoreCase("0.0");
					}

					// keywords not downloaded yet, so a sync is required
					if (isKeywordsVersionDummy) {
						shouldPerformSync = true;
					} else {
						long interval = config.syncAlarmScheduleInterval;
						// The restricted interval applies only when data use is restricted and no
						// Wi-Fi connection is seen, which includes a missing ACCESS_NETWORK_STATE
						// permission.
						if (config.restrictDataUsage && !isConnectedToWifi(context)) {
							interval = config.syncAlarmScheduleIntervalRestricted;
						}

						// Also inclusive: with an interval of 3600000, a dT of 3600000 syncs and
						// 3599999 does not.
						shouldPerformSync = dT >= interval;
					}
				}
			}
		}
		return shouldPerformSync;
	}

	public static boolean shouldPerformFlush(Context context) {
		// Starts true, so without restrictDataUsage, or while on Wi-Fi, every call allows a flush.
		boolean shouldFlush = true;
		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
		if (config.restrictDataUsage) {
			long dT = System.currentTimeMillis() - TeltevikServiceUtils.getLastSuccessAnalyticsFlush(context);
			if (!isConnectedToWifi(context)) {
				// Strictly greater: with a restricted interval of 60000 and a dT of exactly 60000,
				// no flush happens yet. A never-stored flush time of 0 makes dT the current epoch
				// time and allows the flush.
				shouldFlush = dT > config.analyticsFlushIntervalRestricted;
			}
		}

		return shouldFlush;
	}

	private static boolean isConnectedToWifi(Context context) {
		// Without the permission the method reports no Wi-Fi instead of querying, so the
		// restricted intervals apply.
		if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// getNetworkInfo returns null when the device does not support the Wi-Fi network type,
			// and that case is treated as not connected.
			return mWifi != null && mWifi.isConnected();
		} else {
			Log.e(TAG, "ACCESS_NETWORK_STATE permission not granted");
			return false;
		}
	}
}
