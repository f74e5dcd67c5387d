/*
 * Holds the library's settings as public fields that Gson fills from the config JSON.
 * createNewInstance parses a stream and compiles the autoreplace pattern. setNewInstance lays the
 * user's choices over a parsed config, publishes it as the current instance, and then tells Google
 * Analytics and, when needed, storage. The instance methods derive effective settings, such as
 * blur only on devices that are not low on RAM.
 */
package com.teltevik.data;

import android.app.ActivityManager;
import android.content.Context;

import com.google.gson.Gson;
import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.Teltevik;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration.Verbosity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.regex.Pattern;

/**
 * The library's configuration, read from the config JSON (the bundled raw teltevik_config or the
 * copy downloaded from the server). Field names are the JSON keys; the initializers are the
 * defaults for keys the JSON leaves out. One instance is current at a time.
 */
public class TeltevikPrivateConfig {

	private static final String TAG = "TeltevikPrivateConfig";

	public enum IconEncodingMethod {
		Invisible,
		ViralLink
	}

	public enum SuggestionMode {
		Manual,
		AutoDisplaySuggestions,
		AutoReplacePhrases
	}

	/**
	 * Volatile and replaced whole, so readers see either the old config or the new one, never a
	 * mix. It starts as an all-default config.
	 */
	private static volatile TeltevikPrivateConfig sInstance = new TeltevikPrivateConfig();
	/**
	 * The application context saved by forceInit. While it is null, setNewInstance skips the
	 * overrides and notifications, and isLowMemoryDevice returns false.
	 */
	private static Context sContext;

	// Versions ("Major.Minor"); "0.0" means no config was read yet.
	public String version = "0.0";
	public String versionName = "";
	public String appId = "";

	// Servers
	public String baseApiUrl = "";
	public String errorHandlingAPIKey = "";
	public String googleAnalyticsId = "";

	// Verbosity
	public Verbosity logsVerbosity = Verbosity.Info;
	public Verbosity analyticsEventsVerbosity = Verbosity.Info;
	public Verbosity errorHandlingVerbosity = Verbosity.Error;
	public Verbosity gaScreenEventsVerbosity = Verbosity.Info;
	public Verbosity gaTimingEventsVerbosity = Verbosity.Info;
	public Verbosity googleAnalyticsEventsVerbosity = Verbosity.Info;
	public Verbosity screenEventsVerbosity = Verbosity.Info;
	public Verbosity timingEventsVerbosity = Verbosity.Info;

	// Encoding of icons in the sent text
	public IconEncodingMethod iconEncodingMethod = IconEncodingMethod.Invisible;
	public boolean useOnlyConfiguredEncodingMethodForDecoding = false;
	public int decoderRadix = 4;
	public int decoderChunkSize = 4;
	public String[] decoderCodepointStrings = {"\u200B", "\u200C", "\u200D", "\u2060"};
	public String delimiterString = "\u2063";
	public boolean encodeEmojisWithEmojiUnicode = false;
	public boolean encodeIconsWithEmojiReplacementWithEmojiUnicode = false;
	public int viralLinkImageId = 9999;
	public String viralMessage = "";
	public String viralUrl = "";

	// Suggestions and replacement
	public SuggestionMode suggestionMode = SuggestionMode.AutoDisplaySuggestions;
	public int maxWordsInPhrase = 3;
	public int maxNumberOfIconsInSuggestionPopup = 8;
	public boolean autoReplaceKeyPhrasesInTextView = false;
	public boolean autoReplaceKeyPhrasesOnEncode = false;
	public String autoReplaceEmoticonsInTextViewDefaultIconsFamily = "";
	/** The regular expression that autoreplacePattern is compiled from; empty for none. */
	public String autoreplaceRegex = "";
	/**
	 * transient, so Gson neither reads nor writes it. createNewInstance compiles it, and it stays
	 * null when the regex is empty.
	 */
	public transient Pattern autoreplacePattern;
	public HashSet<String> autoreplaceIgnorePhrases = new HashSet<String>();
	public boolean makeNonTeltevikIconsSmart = false;
	public boolean isImeFlagNoExtractUiForced = false;
	public boolean appIsCallingOnSendingMessage = false;

	// Contextual suggestions (the user's own choices are laid over these)
	public boolean contextualSuggestionsEnabled = true;
	public boolean contextualIconSuggestionsEnabled = true;
	public boolean contextualAnimationsSuggestionsEnabled = true;
	public boolean contextualMusicSuggestionsEnabled = true;
	public boolean contextualLocationBasedSuggestionsEnabled = true;
	public boolean contextualContentSuggestionsEnabled = true;

	// Tutorial
	public boolean useEditTextTutorial = true;
	public boolean closeTutorialOnClickAnywhere = true;
	public int maxTimesToShowTutorial = 3;
	public int numberOfWordsRequiredToShowTutorialAgain = 10;

	// Icon sizes (dp)
	public int iconInEditTextWidth = 32;
	public int iconInEditTextHeight = 32;
	public int iconInTextViewWidth = 48;
	public int iconInTextViewHeight = 48;
	public int smallIconTextWidth = 24;
	public int smallIconTextHeight = 24;
	public boolean useSmallerIconsInIconsOnDemendPopup = false;
	public int maxIconsInRecentsTab = 24;
	/** Icons of these families are always shown small. */
	public HashSet<String> smallIconsFamilies = new HashSet<String>();
	public int maxIconSizeForCache = 128;
	public boolean useBlurEffect = false;
	public float blurBitmapScaleFactor = 0.4f;
	public float lockedIconAlpha = 0.4f;
	public boolean tryUsingExternalStorageForIconCaching = false;

	// Credits store
	public boolean creditsStoreEnabled = true;
	public boolean disableCreditStoreIcon = false;
	public int creditsStoreInitialCredits = 0;
	public int iconPriceInCredits = 5;

	// Analytics
	public boolean analyticsDisabled = false;
	public long analyticsMaxEventsBeforeFlush = 20;
	/**
	 * 60 * 60 * 1000 ms is 3,600,000, one hour.
	 */
	public long analyticsFlushIntervalRestricted = 60 * 60 * 1000;
	public long flushTimeout = 30 * 1000;
	public int emptyAnalyticsFlushIntervalsBeforeKillingService = 3;
	/**
	 * 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, which fits in an int before it is widened to
	 * long.
	 */
	public long statisticalEventsInterval = 24 * 60 * 60 * 1000;
	public boolean doNotSendMessageIdInAnalytics = false;
	public boolean doNotSendMessagesInAnalytics = true;
	public boolean sendErrorsToGoogleAnalytics = false;
	public boolean sendErrorsToTeltevikServer = true;
	public boolean debugPerformance = false;
	public int gaDispatchPeriod = 120;
	public boolean gaDebug = false;

	// Sync with the server
	public boolean forceUpdate = false;
	public boolean restrictDataUsage = false;
	public long backendSyncRequestInterval = 60 * 60 * 1000;
	public long shortIntervalBetweenBackendSyncMillis = 60 * 1000;
	public long longIntervalBetweenBackendSyncMillis = 60 * 60 * 1000;
	public long syncAlarmScheduleInterval = 24 * 60 * 60 * 1000;
	public long syncAlarmScheduleIntervalRestricted = 3 * 24 * 60 * 60 * 1000;
	/**
	 * 7 * 24 * 60 * 60 * 1000 is 604,800,000 ms, seven days; the L suffix makes the last
	 * multiplication long.
	 */
	public long timeFromLastMessageBeforeStopSyncing = 7 * 24 * 60 * 60 * 1000L;

	/**
	 * A caller that keeps the returned object goes on seeing it after setNewInstance swaps in
	 * another, so read it again to get current values.
	 */
	public static TeltevikPrivateConfig getInstance() {
		return sInstance;
	}

	/**
	 * Reads the current instance on every call, so it follows config changes.
	 */
	public static Verbosity getLogsVerbosity() {
		return sInstance.logsVerbosity;
	}

	/**
	 * Reads the newest config (bundled, downloaded or current) on the calling thread.
	 */
	public static void forceInit(Context context) {
		// Kept so that later config changes can reach the overrides, the analytics and the
		// storage.
		sContext = context.getApplicationContext();
		TeltevikBackendSyncChecker.parseConfingAndKeywordsIfNecessary(sContext, true, false);
	}

	/**
	 * Parses a config JSON stream. A missing or unreadable stream gives the defaults.
	 */
	public static TeltevikPrivateConfig createNewInstance(InputStream inputStream) {
		TeltevikPrivateConfig config = null;
		// A null stream skips parsing and falls through to the defaults below.
		if (inputStream != null) {
			try {
				// Gson fills fields whose names match JSON keys; keys the JSON leaves out keep
				// their initializer values.
				config = new Gson().fromJson(new InputStreamReader(inputStream, "UTF-8"), TeltevikPrivateConfig.class);
			} catch (Throwable t) {
				// Any parse error is logged and leaves config null, so the defaults are used
				// instead of failing.
				Log.e(true, TAG, "Could not parse the config JSON", t);
			} finally {
				try {
					inputStream.close();
				} catch (Exception e) {
					Log.e(true, TAG, "Could not close the config JSON stream", e);
				}
			}
		}
		if (config == null) {
			config = new TeltevikPrivateConfig();
		}
		// The JSON may set the regex to null or to empty, and either leaves autoreplacePattern
		// null. A compiled pattern matches ignoring case.
		if (config.autoreplaceRegex != null && config.autoreplaceRegex.length() > 0) {
			config.autoreplacePattern = Pattern.compile(config.autoreplaceRegex, Pattern.CASE_INSENSITIVE);
		}
		// An explicit null in the JSON replaces the default set, so an empty set is restored for
		// callers.
		if (config.autoreplaceIgnorePhrases == null) {
			config.autoreplaceIgnorePhrases = new HashSet<String>();
		}
		return config;
	}

	/**
	 * Makes the config current, with the user's own choices laid over it.
	 */
	public static void setNewInstance(TeltevikPrivateConfig config) {
		// Compared with the outgoing instance before it is replaced. For example, true in the new
		// config and false in the old one triggers the storage change below.
		boolean externalStorageChanged = config.tryUsingExternalStorageForIconCaching != sInstance.tryUsingExternalStorageForIconCaching;
		if (sContext != null) {
			// Overrides are applied before the config is published, so no reader sees it without
			// the user's choices.
			Teltevik.Configuration.setPrivateConfigProperties(sContext, config);
		}
		sInstance = config;
		Log.i(TAG, "New config set. Version: " + config.version);
		if (sContext != null) {
			// Called after sInstance is set, so getInstance already returns the new config at this
			// point.
			GoogleAnalyticsReporter.onConfigChange(config, sContext);
			if (externalStorageChanged) {
				TeltevikStorageManager.onUseExternalStorageConfigurationChange(sContext);
			}
		}
	}

	public int getIconPriceInCredits(IconData icon) {
		return iconPriceInCredits;
	}

	public boolean getUseBlurEffect() {
		// Blur needs both the config flag and a device that is not low on RAM.
		return useBlurEffect && !isLowMemoryDevice();
	}

	public boolean isAnalyticsDisabled() {
		return analyticsDisabled;
	}

	public boolean isGoogleAnalyticsDisabled() {
		// An absent or empty tracking id counts as disabled.
		return googleAnalyticsId == null || googleAnalyticsId.length() == 0;
	}

	public boolean isLowMemoryDevice() {
		if (sContext == null) {
			return false;
		}
		ActivityManager am = (ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks the system whether the device is low-RAM; a missing ActivityManager counts as not
		// low.
		return am != null && am.isLowRamDevice();
	}

	/**
	 * Icon images are served as <baseApiUrl>icons/<id>.png.
	 */
	public String getIconUrl(IconData icon) {
		// No separator is added here, so baseApiUrl must end with a slash.
		return baseApiUrl + "icons/" + icon.getFileName();
	}

	public int getMaxWidthForCache(IconData icon) {
		return maxIconSizeForCache;
	}

	public int getMaxHeightForCache(IconData icon) {
		return maxIconSizeForCache;
	}

	public boolean useSmallIcon(IconData icon) {
		// Icons without a family are never shown small.
		return icon.family != null && smallIconsFamilies.contains(icon.family);
	}
}
