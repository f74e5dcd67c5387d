/*
 * Runs one server sync per intent on the IntentService worker thread. It downloads the config and
 * then the keywords, each with its stored version and ETag. For each file, the new version is
 * recorded only when the download found a newer file and the helper moved it into place. The
 * last-success time is updated only when both downloads succeeded. The wake lock is always
 * released at the end.
 */
package com.teltevik.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.teltevik.Log;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.data.TeltevikStorageManager;
import com.teltevik.service.helper.ConfigHelper;
import com.teltevik.service.helper.KeywordsHelper;
import com.teltevik.service.task.DownloadJSONFileTask;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.util.Map;

/**
 * Syncs the config and the keywords with the Teltevik server: downloads each one when the server
 * has another version (ETag/304 aware), moves it into place and records its version and ETag. The
 * backend sync thread then picks the newer files up.
 */
public class TeltevikIntentService extends IntentService {

	private static final String TAG = "TeltevikIntentService";

	public TeltevikIntentService() {
		// The name passed to IntentService names its worker thread; onHandleIntent runs there, one
		// intent at a time.
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			TeltevikStatics.init(getApplicationContext(), this, true);
			TeltevikStorageManager storage = TeltevikStorageManager.getInstance(this);
			ConfigHelper configHelper = ConfigHelper.getInstance();
			KeywordsHelper keywordsHelper = KeywordsHelper.getInstance();

			// Read before the download, so the analytics report can show both the old and the new
			// version.
			String oldConfigVersion = configHelper.getConfigVersion(this);
			// execute().get() waits on this worker thread for the download result. The stored
			// version and ETag let the server answer that nothing changed.
			Map<String, Object> config = new DownloadJSONFileTask(this, TeltevikServiceUtils.getConfigUrl(),
					TeltevikStorageManager.getConfigCacheDirPath(this), TeltevikStorageManager.getConfigFileName(),
					oldConfigVersion, configHelper.getConfigEtag(this)).execute().get();
			// Version and ETag are saved only when the download succeeded with a newer file and
			// upadateConfigFile returned true, so a failed move keeps the old ones.
			if (isNewVersion(config) && configHelper.upadateConfigFile(this, storage)) {
				configHelper.setConfigVersion(this, (String) config.get(DownloadJSONFileTask.VERSION_KEY), (String) config.get(DownloadJSONFileTask.ETAG_KEY));
				AnalyticsReporter.reportUpdatedConfigVersion(oldConfigVersion, (String) config.get(DownloadJSONFileTask.VERSION_KEY));
			}

			String oldKeywordsVersion = keywordsHelper.getKeywordsVersion(this);
			Map<String, Object> keywords = new DownloadJSONFileTask(this, TeltevikServiceUtils.getKeywordsUrl(),
					storage.getKeywordsCacheDir().getAbsolutePath(), TeltevikServiceUtils.KEYWORDS_FILE,
					oldKeywordsVersion, keywordsHelper.getKeywordsEtag(this)).execute().get();
			if (isNewVersion(keywords) && keywordsHelper.upadateKeywordsFile(this, storage)) {
				keywordsHelper.setKeywordsVersion(this, (String) keywords.get(DownloadJSONFileTask.VERSION_KEY), (String) keywords.get(DownloadJSONFileTask.ETAG_KEY));
				AnalyticsReporter.reportUpdatedKeywordsVersion(oldKeywordsVersion, (String) keywords.get(DownloadJSONFileTask.VERSION_KEY));
			}

			// The success time moves only when both downloads succeeded, even when neither had
			// anything new; TeltevikAlarmListener reports the time elapsed since it.
			if ((Boolean) config.get(DownloadJSONFileTask.STATUS_KEY) && (Boolean) keywords.get(DownloadJSONFileTask.STATUS_KEY)) {
				TeltevikServiceUtils.setLastSuccessfulUpdate(this, System.currentTimeMillis());
			}
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught exception while syncing with the server", ex);
		} finally {
			// Runs on every path, errors included, to release the wake lock that
			// startWakefulService took in TeltevikAlarmListener.
			WakefulBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	private static boolean isNewVersion(Map<String, Object> result) {
		return (Boolean) result.get(DownloadJSONFileTask.STATUS_KEY) && (Boolean) result.get(DownloadJSONFileTask.NEED_TO_UPDATE_KEY);
	}
}
