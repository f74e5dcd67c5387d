package com.teltevik;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.billing.ITeltevikPaymentCallback;
import com.teltevik.data.TeltevikBackendSyncChecker;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.emoticons.button.TeltevikEmoticonsButtonMaker;
import com.teltevik.quick.action.QuickAction;

import java.security.InvalidParameterException;

/**
 * This is the main class used for interacting with Teltevik' functionality.
 * Clients can use this class to initialize Teltevik, to register to Payment events, to set up an Teltevik emoticons button,
 * to manually encode a message, and to manually decode a message.
 */
public class Teltevik {

	/**
	 * Called when the Teltevik keyboard is shown or hidden.
	 */
	public interface OnTeltevikEmoticonsKeyboardListener {
		public void onShow();

		public void onHide();
	}

	private static final String TAG = "Teltevik";
	private static Context sApplicationContext;
	static Context sContext;

	public static ITeltevikPaymentCallback mPaymentCallback;
	private static boolean isInit = false;
	private static Configuration sConfiguration;

	/**
	 * Configuration enables clients to define custom configuration for the contextual suggestions back end.
	 */
	public static class Configuration {

		private Context mContext;

		private static final String KEY_CONTEXTUAL_ICON_SUGGESTIONS = "com.teltevik.CONTEXTUAL_ICON_SUGGESTIONS";
		private static final String KEY_CONTEXTUAL_ANIMATIONS_SUGGESTIONS = "com.teltevik.CONTEXTUAL_ANIMATIONS_SUGGESTIONS";
		private static final String KEY_CONTEXTUAL_MUSIC_SUGGESTIONS = "com.teltevik.CONTEXTUAL_MUSIC_SUGGESTIONS";
		private static final String KEY_CONTEXTUAL_LOCATION_BASED_SUGGESTIONS = "com.teltevik.CONTEXTUAL_LOCATION_BASED_SUGGESTIONS";
		private static final String KEY_CONTEXTUAL_CONTENT_SUGGESTIONS = "com.teltevik.CONTEXTUAL_CONTENT_SUGGESTIONS";
		private static final String KEY_CONTEXTUAL_SUGGESTIONS = "com.teltevik.CONTEXTUAL_SUGGESTIONS";

		/**
		 * True while no setConfigProperty call is in progress. The outermost call clears it and
		 * sets it back when it finishes.
		 */
		private boolean mPerformUpdate = true;
		/**
		 * Set by any write during the current cascade and cleared when the outermost call posts
		 * the refresh.
		 */
		private boolean mValueUpdated = false;

		/**
		 * The constructor
		 * @param ctx the application context of this context is stored.
		 */
		public Configuration(Context ctx) {
			// Keeps the application context. The instance is cached in the static sConfiguration,
			// so it should not hold an activity.
			mContext = ctx.getApplicationContext();
			TeltevikStatics.init(mContext, ctx, true);
		}

		/**
		 * Enables or disables user defined configuration of the icon (emoticon / sticker) suggestions back end.
		 * @param value true if enabled, false to disable.
		 */
		public void enableContextualIconSuggestions(boolean value) {
			Log.i(TAG, "enableContextualIconSuggestions called with param: " + value);
			try {
				setConfigProperty(KEY_CONTEXTUAL_ICON_SUGGESTIONS, value, null);
			} catch (Throwable tr) {
				Log.e(true, TAG, "Caught exception in enableContextualIconSuggestions. Value: " + value, tr);
			}
		}

		/**
		 * Enables or disables user defined configuration of the animation suggestions back end.
		 * @param value true if enabled, false to disable.
		 */
		public void enableContextualAnimationsSuggestions(boolean value) {
			Log.i(TAG, "enableContextualAnimationsSuggestions called with param: " + value);
			setConfigProperty(KEY_CONTEXTUAL_ANIMATIONS_SUGGESTIONS, value, null);
		}


		/**
		 * Enables or disables user defined configuration of the music suggestions back end.
		 * @param value true if enabled, false to disable.
		 */
		public void enableContextualMusicSuggestions(boolean value) {
			Log.i(TAG, "enableContextualMusicSuggestions called with param: " + value);
			setConfigProperty(KEY_CONTEXTUAL_MUSIC_SUGGESTIONS, value, null);
		}

		/**
		 * Enables or disables user defined configuration of the location based suggestions back end.
		 * @param value true if enabled, false to disable.
		 */
		public void enableContextualLocationBasedSuggestions(boolean value) {
			Log.i(TAG, "enableContextualLocationBasedSuggestions called with param: " + value);
			setConfigProperty(KEY_CONTEXTUAL_LOCATION_BASED_SUGGESTIONS, value, null);
		}

		/**
		 * Enables or disables user defined configuration of the content suggestions back end.
		 * When the value changes, this also sets the config for icon, animation and music suggestions.
		 * @param value true if enabled, false to disable.
		 */
		public void enableContextualContentSuggestions(final boolean value) {
			Log.i(TAG, "enableContextualContentSuggestions called with param: " + value);
			// Content cascade: a change here also sets icon, animation and music suggestions.
			setConfigProperty(KEY_CONTEXTUAL_CONTENT_SUGGESTIONS, value, new Runnable() {
				public void run() {
					enableContextualIconSuggestions(value);
					enableContextualAnimationsSuggestions(value);
					enableContextualMusicSuggestions(value);
				}
			});
		}

		/**
		 * Enables or disables user defined configuration of the entire contextual suggestions back end.
		 * When the value changes, this also sets the config for content and location-based suggestions.
		 * @param value true if enabled, false to disable.
		 */
		public void enableContextualSuggestions(final boolean value) {
			Log.i(TAG, "enableContextualSuggestions called with param: " + value);
			// Top of the cascade: a change here sets content and location, and content in turn
			// sets its three children.
			setConfigProperty(KEY_CONTEXTUAL_SUGGESTIONS, value, new Runnable() {
				public void run() {
					enableContextualContentSuggestions(value);
					enableContextualLocationBasedSuggestions(value);
				}
			});
		}

		/**
		 * Gets the current value of the icon suggestions config.
		 * @return true if enabled, false if disabled.
		 */
		public boolean isContextualIconSuggestionsEnabled() {
			boolean result;

			try {
				result = TeltevikPrivateConfig.getInstance().contextualIconSuggestionsEnabled;
				Log.i(TAG, "isContextualIconSuggestionsEnabled called. Returning:  false");
			} catch (Throwable tr) {
				Log.e(true, TAG, "Caught exception in isContextualIconSuggestionsEnabled", tr);
				// If the config cannot be read, suggestions are reported as enabled. The other
				// getters follow the same rule.
				result = true;
			}
			return result;
		}

		/**
		 * Gets the current value of the animation suggestions config.
		 * @return true if enabled, false if disabled.
		 */
		public boolean isContextualAnimationSuggestionsEnabled() {
			boolean result;

			try {
				result = TeltevikPrivateConfig.getInstance().contextualAnimationsSuggestionsEnabled;
				Log.i(TAG, "isContextualAnimationSuggestionsEnabled called. Returning:  false");

			} catch (Throwable tr) {
				Log.e(true, TAG, "Caught exception in isContextualAnimationSuggestionsEnabled", tr);
				result = true;
			}
			return result;
		}

		/**
		 * Gets the current value of the music suggestions config.
		 * @return true if enabled, false if disabled.
		 */
		public boolean isContextualMusicSuggestionsEnabled() {
			boolean result;

			try {
				result = TeltevikPrivateConfig.getInstance().contextualMusicSuggestionsEnabled;
				Log.i(TAG, "isContextualMusicSuggestionsEnabled called. Returning:  false");
			} catch (Throwable tr) {
				Log.e(true, TAG, "Caught exception in isContextualMusicSuggestionsEnabled", tr);
				result = true;
			}
			return result;
		}

		/**
		 * Gets the current value of the location based suggestions config.
		 * @return true if enabled, false if disabled.
		 */
		public boolean isContextualLocationBasedSuggestionsEnabled() {
			boolean result;

			try {
				result = TeltevikPrivateConfig.getInstance().contextualLocationBasedSuggestionsEnabled;
				Log.i(TAG, "isContextualLocationBasedSuggestionsEnabled called. Returning:  false");
			} catch (Throwable tr) {
				Log.e(true, TAG, "Caught exception in isContextualLocationBasedSuggestionsEnabled", tr);
				result = true;
			}

			return result;
		}

		/**
		 * Gets the current value of the content suggestions config.
		 * @return true if enabled, false if disabled.
		 */
		public boolean isContextualContentSuggestionsEnabled() {
			boolean result;

			try {
				result = TeltevikPrivateConfig.getInstance().contextualContentSuggestionsEnabled;
				Log.i(TAG, "isContextualContentSuggestionsEnabled called. Returning:  false");
			} catch (Throwable tr) {
				Log.e(true, TAG, "Caught exception in isContextualContentSuggestionsEnabled", tr);
				result = true;
			}
			return result;
		}

		/**
		 * Gets the current value of the contextual suggestions (the entire back end) config.
		 * @param ifPossible not used.
		 * @return true if enabled, false if disabled.
		 */
		public boolean isContextualSuggestionsEnabled(boolean ifPossible) {
			boolean result;

			try {
				result = TeltevikPrivateConfig.getInstance().contextualSuggestionsEnabled;
				Log.i(TAG, "isContextualSuggestionsEnabled called. Returning:  false");
			} catch (Throwable tr) {
				Log.e(true, TAG, "Caught exception in isContextualSuggestionsEnabled", tr);
				result = true;
			}
			return result;
		}

		/**
		 * Does nothing.
		 */
		public static void suspendNetworkUse() {
		}

		/**
		 * Does nothing.
		 */
		public static void resumeNetworkUse() {
		}

		/**
		 * Posts to the main looper, so this returns before the config is parsed. The parse reads
		 * sContext, which only Teltevik.init sets.
		 */
		private void updatePrivateConfig() {
			Handler handler = new Handler(Looper.getMainLooper());
			NonThrowingRunnable postRunnable = new NonThrowingRunnable(TAG, "Teltevik config parsing", "") {

				@SuppressLint("NewApi")
				@Override
				public void innerRun() {
					TeltevikBackendSyncChecker.parseConfingAndKeywordsIfNecessary(sContext, true, true);
				}
			};
			handler.post(postRunnable);
		}

		/**
		 * Reentrant: the cascade runnables call back into this method on the same thread, which
		 * the object's monitor allows. mPerformUpdate marks the outermost call, and mValueUpdated
		 * collects writes from every nested call, so a cascade posts updatePrivateConfig once. For
		 * example, enableContextualSuggestions(false) over stored true writes 6 keys, then posts
		 * one refresh.
		 */
		private synchronized void setConfigProperty(String key, boolean value, Runnable runnable) {
			try {
				boolean performUpdate = mPerformUpdate;
				mPerformUpdate = false;
				// Null means the key was never stored, so the first call always writes, even when
				// the value matches the built-in default.
				Boolean oldValue = getConfigProperty(key);
				if (oldValue == null || value != oldValue) {
					// The file name must match the one in both getConfigProperty variants, or
					// reads and writes go to different files.
					SharedPreferences settings = mContext.getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
					SharedPreferences.Editor edit = settings.edit();
					edit.putBoolean(key, value);
					// commit() writes synchronously, so nested calls and updatePrivateConfig see
					// the new value.
					edit.commit();

					mValueUpdated = true;
					AnalyticsReporter.reportUserConfigChanged(key, oldValue, value);
					// The cascade runs only when this key's value changed. If the parent already
					// holds the value, children that differ are left as they are.
					if (runnable != null) {
						runnable.run();
					}
				}

				// Only the outermost call (not the ones made from the runnables) triggers the config update
				if (performUpdate) {
					mPerformUpdate = true;
					if (mValueUpdated) {
						mValueUpdated = false;
						updatePrivateConfig();
					}
				}
			} catch (Throwable tr) {
				Log.e(true, TAG, "Caught exception in setConfigProperty. Key: " + key + ". Value: " + value, tr);
			}
		}


		/**
		 * Returns null for an absent key so callers can tell "unset" from false. The getBoolean
		 * default is never used because contains() is checked first.
		 */
		private synchronized Boolean getConfigProperty(String key) {
			SharedPreferences settings = mContext.getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
			if (settings.contains(key)) {
				boolean value = settings.getBoolean(key, true);
				return value;
			} else {
				return null;
			}
		}

		/**
		 * Falls back to defaultValue. setPrivateConfigProperties passes the field's current value,
		 * so unset keys leave that field unchanged.
		 */
		private static synchronized boolean getConfigProperty(Context ctx, String key, boolean defaultValue) {
			SharedPreferences settings = ctx.getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
			boolean value = settings.getBoolean(key, defaultValue);

			return value;
		}

		/**
		 * This method should not be used to set user defined config.
		 * The user should use Teltevik.getConfiguration(Context ctx) to get a valid Configuration object and use it to explicitly set
		 * the desired values.
		 *
		 * @param ctx
		 * @param privateConfig
		 */
		public static void setPrivateConfigProperties(Context ctx, TeltevikPrivateConfig privateConfig) {
			// Overwrites fields in place, one key at a time. If a read throws, fields already read
			// keep their new values and the rest keep their old ones.
			try {
				privateConfig.contextualIconSuggestionsEnabled = getConfigProperty(
						ctx, Configuration.KEY_CONTEXTUAL_ICON_SUGGESTIONS,
						privateConfig.contextualIconSuggestionsEnabled);

				privateConfig.contextualAnimationsSuggestionsEnabled = getConfigProperty(
						ctx, Configuration.KEY_CONTEXTUAL_ANIMATIONS_SUGGESTIONS,
						privateConfig.contextualAnimationsSuggestionsEnabled);

				privateConfig.contextualMusicSuggestionsEnabled = getConfigProperty(
						ctx, Configuration.KEY_CONTEXTUAL_MUSIC_SUGGESTIONS,
						privateConfig.contextualMusicSuggestionsEnabled);

				privateConfig.contextualLocationBasedSuggestionsEnabled = getConfigProperty(
						ctx, Configuration.KEY_CONTEXTUAL_LOCATION_BASED_SUGGESTIONS,
						privateConfig.contextualLocationBasedSuggestionsEnabled);

				privateConfig.contextualContentSuggestionsEnabled = getConfigProperty(
						ctx, Configuration.KEY_CONTEXTUAL_CONTENT_SUGGESTIONS,
						privateConfig.contextualContentSuggestionsEnabled);

				privateConfig.contextualSuggestionsEnabled = getConfigProperty(
						ctx, Configuration.KEY_CONTEXTUAL_SUGGESTIONS,
						privateConfig.contextualSuggestionsEnabled);
			} catch (Throwable tr) {
				Log.e(true, TAG, "Caught exception while parsing user config", tr);
			}

		}
	}

	/**
	 * Initializes Teltevik. This should be called once in order to initialize Teltevik.
	 * @param context the context of the client app. The context will be stored for the entire invocation of the application.
	 */
	public synchronized static void init(Context context) {
		// Checked under the class lock, so concurrent calls initialize once.
		if (isInit()) {
			Log.i(TAG, "Not initializing Teltevik because it is already initialized");
			return;
		}

		// If the process lookup fails, the name stays empty and initialization continues.
		String currentProcName = "";
		try {
			int pid = android.os.Process.myPid();
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
				if (processInfo.pid == pid) {
					currentProcName = processInfo.processName;
				}
			}
		} catch (Throwable tr) {
			android.util.Log.e(TAG, "Caught an Exception in closeAllOpenedPopups", tr);
			tr.printStackTrace();
		}
		// Skips the process whose name ends in ":TeltevikService". isInit stays false there, so
		// every later call repeats this check.
		if (currentProcName != null && currentProcName.endsWith(":TeltevikService")) {
			Log.i(TAG, "Not initializing Teltevik because it is called from the Teltevik Service");
			return;
		}


		android.util.Log.i(TAG, "Initializing Teltevik version 2.2.32");
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null");
		}

		// sContext keeps the caller's context as given. Only sApplicationContext is normalized.
		sContext = context;
		sApplicationContext = context.getApplicationContext();
		TeltevikStatics.init(sApplicationContext, sContext, false);

		// Set last, so a throw from TeltevikStatics.init leaves Teltevik uninitialized and a later
		// call retries.
		isInit = true;
	}

	/**
	 * Checks if Teltevik is initialized.
	 * @return true iff Teltevik is initialized.
	 */
	public static boolean isInit() {
		return isInit;
	}

	/**
	 * Closes the opened quick actions and emoticons button popups.
	 * @return true if anything was closed, false otherwise.
	 */
	public static boolean closeAllOpenedPopups() {
		boolean result = false;
		TeltevikStatics.makeSureTeltevikIsInitialized(false);
		try {
			boolean quickActionsDismissed = QuickAction.dismissAllOpenedQuickActions();
			// True if either kind of popup was closed. Quick actions are dismissed first, and both
			// dismiss calls always run.
			result = TeltevikEmoticonsButtonMaker.dismissAllOpenedButtonPopups() | quickActionsDismissed;
		} catch (Throwable tr) {
			Log.e(true, TAG, "Caught an Exception in closeAllOpenedPopups", tr);
		}

		return result;
	}

	/**
	 * Converts the parameter to a string, replacing icons with their encoded version.
	 * @param context
	 * @param spannable
	 * @return the encoded string, or the plain text of the parameter on failure
	 */
	public static String getOriginalString(Context context, Spannable spannable) {
		TeltevikStatics.makeSureTeltevikIsInitialized(false);
		String result = null;
		// A null input is treated as empty text rather than returning null, unlike encodeMessage.
		if (spannable == null) {
			spannable = Editable.Factory.getInstance().newEditable("");
		}

		try {
			result = TeltevikIconConverter.getOriginalString(context, spannable);
		} catch (Throwable tr) {
			Log.e(true, TAG, "Caught an Exception in getOriginalString", tr);
			result = spannable.toString();
		}

		return result;
	}

	/**
	 * Encodes the input; icons are converted to their encoded version.
	 * @param spannable the text with potential icons
	 * @return the encoded string, the original text on failure, or null if the input is null
	 */
	public static String encodeMessage(Spannable spannable) {
		String result;

		// A null input returns null before the initialization check runs.
		if (spannable == null) {
			Log.w(false, TAG, "Trying to encode a null message. Returning null");
			return null;
		}

		TeltevikStatics.makeSureTeltevikIsInitialized(false);

		try {
			// Uses sApplicationContext, which is set only by init.
			result = TeltevikIconConverter.encodeMessage(spannable,
					sApplicationContext, true, null, false);
		} catch (Throwable tr) {
			Log.e(true, TAG, "Caught exception while encoding message. Returning original message", tr);
			result = spannable.toString();
		}


		return result;
	}

	/**
	 * Decodes the input; encoded icons are converted to their displayed version.
	 * @param msg the encoded text
	 * @param iiid - Image Info Displayer.
	 * @param ita - Teltevik text container.
	 * @param useSmallIcons whether or not to use small icons.
	 * @return the decoded text
	 */
	public static Editable decodeMessage(CharSequence msg, IIconInfoDisplayer iiid, ITeltevikTextContainer ita, boolean useSmallIcons) {
		TeltevikStatics.makeSureTeltevikIsInitialized(false);
		// A null message decodes to an empty Editable.
		if (msg == null) {
			msg = "";
		}

		// The converter edits this Editable in place. It starts as a plain copy of msg, and on
		// failure it is returned as the converter left it.
		Editable result = Editable.Factory.getInstance().newEditable(
				msg.toString());

		try {
			TeltevikIconConverter.decodeMessage(
					sApplicationContext,
					result, //contains the modified message
					null,
					iiid,
					ita,
					TeltevikPhraseReplacementData.getDataParser(),
					null,
					useSmallIcons);
		} catch (Throwable tr) {
			Log.e(true, TAG, "Caught an Exception in decodeMessage", tr);
		}

		return result;
	}

	/**
	 * Makes the button provided an Teltevik emoticons button.
	 * @param emoticonsButton the button which controls showing the Teltevik Keyboard on the screen.
	 * @param buttonPlaceHolderBased an optional placeholder for the button.
	 * @param dummyContainer a container which is included in the view hierarchy of the application.
	 * @param teltevikEditText the Teltevik Edit Text which you wish that the Teltevik Keyboard will be able to receive events from
	 * @param listener an implementation of OnTeltevikEmoticonsKeyboardListener interface which notifies on show / hide events of the Teltevik Keyboard.
	 * @param alignToLeftOfButtonPlaceHolder whether to use padding.
	 * @return true is successful or false on failure
	 */
	public static boolean makeButtonTeltevikEmoticonsButton(
			View emoticonsButton,
			LinearLayout buttonPlaceHolderBased,
			ViewGroup dummyContainer,
			TeltevikEditText teltevikEditText,
			OnTeltevikEmoticonsKeyboardListener listener,
			boolean alignToLeftOfButtonPlaceHolder) {

		TeltevikStatics.makeSureTeltevikIsInitialized(false);
		boolean result = false;
		try {
			TeltevikEmoticonsButtonMaker buttonMakder = new TeltevikEmoticonsButtonMaker();
			result = buttonMakder.makeButtonTeltevikEmoticonsButton(
					emoticonsButton, buttonPlaceHolderBased, dummyContainer,
					teltevikEditText, listener, alignToLeftOfButtonPlaceHolder);
		} catch (Throwable tr) {
			Log.e(true, TAG, "Caught an Exception in makeButtonTeltevikEmoticonsButton", tr);
		}

		return result;
	}

	/**
	 * Makes the button provided an Teltevik emoticons button.
	 * This method is the same as makeButtonTeltevikEmoticonsButton, but without a button placeholder.
	 * @param emoticonsButton the button which controls showing the Teltevik Keyboard on the screen.
	 * @param dummyContainer a container which is included in the view hierarchy of the application.
	 * @param teltevikEditText the Teltevik Edit Text which you wish that the Teltevik Keyboard will be able to receive events from
	 * @param listener an implementation of OnTeltevikEmoticonsKeyboardListener interface which notifies on show / hide events of the Teltevik Keyboard.
	 * @param alignToLeftOfButtonPlaceHolder whether to use padding.
	 * @return true is successful or false on failure
	 */
	public static boolean makeButtonTeltevikEmoticonsButton(
			View emoticonsButton,
			ViewGroup dummyContainer,
			TeltevikEditText teltevikEditText,
			OnTeltevikEmoticonsKeyboardListener listener,
			boolean alignToLeftOfButtonPlaceHolder) {
		TeltevikStatics.makeSureTeltevikIsInitialized(false);
		// Same as the overload above, with no button placeholder.
		return makeButtonTeltevikEmoticonsButton(emoticonsButton, null,
				dummyContainer, teltevikEditText, listener,
				alignToLeftOfButtonPlaceHolder);
	}

	/**
	 * Registers an implementation of ITeltevikPaymentCallback, which is used for receiving payment events.
	 *
	 * @param paymentCallback
	 */
	public static void registerPaymentCallback(ITeltevikPaymentCallback paymentCallback) {
		// Replaces any earlier callback; passing null clears it.
		mPaymentCallback = paymentCallback;
	}

	public static ITeltevikPaymentCallback getPaymentCallback() {
		return mPaymentCallback;
	}

	/**
	 * Gets the Teltevik configuration object.
	 * The Client can use this object to configure the contextual back end.
	 * @param ctx
	 * @return an instance of Configuration.
	 */
	public static Configuration getConfiguration(Context ctx) {

		if (ctx == null) {
			throw new InvalidParameterException("ctx must not be null");
		}

		// Created once, on first call. Later calls ignore ctx and return the cached instance.
		if (sConfiguration == null) {
			sConfiguration = new Configuration(ctx);
		}

		return sConfiguration;
	}
}
