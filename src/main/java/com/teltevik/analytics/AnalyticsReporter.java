/*
 * Sends analytics events to Google Analytics and to the Teltevik servers, doing most of the work
 * on one dedicated looper thread. forceInit must run before any method that posts, because sThread
 * stays null until it creates and starts the thread. Each report method checks a verbosity
 * threshold from TeltevikPrivateConfig (an event passes when the threshold's ordinal is at or
 * below the event's level) and usually captures a UTC timestamp on the caller's thread. It then
 * posts a NonThrowingRunnable that builds EventProperties and passes them to
 * TeltevikAnalyticsReporter's track, screen, timing, trackError or trackLog. Statistical timing
 * samples are kept in two static maps, which are read and written only inside runnables on that
 * thread.
 */
package com.teltevik.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.teltevik.BugsnagReporter;
import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.analytics.models.EventProperties;
import com.teltevik.analytics.utils.LooperThreadWithHandler;
import com.teltevik.billing.TeltevikCreditsStoreActivity;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.Phrase;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * A class to report events relevant for analytics. The events are reported
 * on a dedicated analytics thread.
 */

public class AnalyticsReporter {

	/**
	 * Looper thread created and started by forceInit. Runnables posted to its handler run one at a
	 * time in posting order, so the statistical maps below are only touched from this thread.
	 */
	private static LooperThreadWithHandler sThread;

	/**
	 * Keyed by category concatenated with name. The value is (sample count, (sum of measured times
	 * in ms, sum of integer labels)). An entry is removed when its interval is flushed and
	 * recreated from zero by the next sample.
	 */
	private static Map<String, Pair<Integer, Pair<Long, Integer>>> sStatisticalEvents = new HashMap<String, Pair<Integer, Pair<Long, Integer>>>();
	/**
	 * Per key, the wall-clock time of the last flush, or of the key's first sample if it has never
	 * been flushed. Unlike sStatisticalEvents, entries here are overwritten on flush and never
	 * removed.
	 */
	private static Map<String, Long> sStatisticalEventsLastReportTime = new HashMap<String, Long>();

	private static final String TAG = "TeltevikAnalyticsReporter";

	/**
	 * Order matters: the GA reporter is set up first, so the init failures below can be logged
	 * with eToGaOnly. The thread is started before anything can post to it. A failure in Teltevik
	 * analytics or the error reporter is logged and does not stop the rest.
	 */
	public static void forceInit(Context applicationContext,
			Context activityContext) {
		GoogleAnalyticsReporter.forceInit(applicationContext);

		sThread = new LooperThreadWithHandler("TeltevikAnalyticsThread");
		sThread.start();

		try {
			TeltevikAnalyticsReporter.initialize(applicationContext);
		} catch (Throwable ex) {
			Log.eToGaOnly(true, TAG,
					"Caught exception while initializing Teltevik analytics", ex);
		}

		try {
			ErrorReporter.setReporter(new BugsnagReporter(activityContext));
		} catch (Throwable ex) {
			Log.eToGaOnly(true, TAG,
					"Caught exception while initializing ErrorReporter", ex);
		}
	}

	/**
	 * True only when both GA and Teltevik analytics report being initialized.
	 */
	public static boolean isInitialized() {
		return (GoogleAnalyticsReporter.isInitialized() && TeltevikAnalyticsReporter
				.isInitialized());
	}

	/**
	 * Starts a new session for both Teltevik analytics and Google Analytics.
	 */
	public static void reportNewSession() {
		GoogleAnalyticsReporter.reportNewSession();
		TeltevikAnalyticsReporter.startNewSession();
	}

	public static void ReportTiming(Verbosity verbosity, final long startTime,
			final String category, final String name,
			final String labelValueString, final String tag,
			final String labelName) {
		// Returns only when both the GA and the Teltevik timing thresholds reject this verbosity.
		// The event goes on if either destination accepts it (threshold ordinal <= event ordinal).
		if (TeltevikPrivateConfig.getInstance().gaTimingEventsVerbosity
				.ordinal() > verbosity.ordinal()
				&& TeltevikPrivateConfig.getInstance().timingEventsVerbosity
						.ordinal() > verbosity.ordinal()) {
			return;
		}

		// startTime must be a System.currentTimeMillis value; for example, a start taken 1500 ms
		// earlier gives measuredTime 1500. The gate above runs first, so the clock is not read for
		// rejected events.
		final long measuredTime = System.currentTimeMillis() - startTime;
		ReportTimingNoCalc(verbosity, measuredTime, category, name,
				labelValueString, tag, labelName);
	}

	public static void ReportTimingNoCalc(final Verbosity verbosity, final long measuredTime,
			final String category, final String name,
			final String labelValueString, final String tag,
			final String labelName) {
		// Repeats ReportTiming's gate so that callers who already measured the time and call this
		// method directly are filtered the same way.
		if (TeltevikPrivateConfig.getInstance().gaTimingEventsVerbosity
				.ordinal() > verbosity.ordinal()
				&& TeltevikPrivateConfig.getInstance().timingEventsVerbosity
						.ordinal() > verbosity.ordinal()) {
			return;
		}

		sThread.handler().post(new NonThrowingRunnable(TAG, "reportTiming", "category: " + category) {
			@Override
			public void innerRun() {
				// Unlike the other report methods, this timestamp is taken on the analytics thread
				// when the runnable runs, not when the caller posted, so any queue delay shifts
				// it.
				final Calendar timestamp = Calendar.getInstance(TimeZone
						.getTimeZone("UTC"));

				// Statistical events are not sent one by one. Samples are summed per category+name
				// key, and only averages are sent once the configured interval has passed.
				if (verbosity == Verbosity.Statistical) {
					int labelValueInt;
					try {
						// The label must parse as an int. On failure the sample is logged and
						// dropped before it touches the maps, and the verbose log line at the end
						// is skipped too.
						labelValueInt = Integer.parseInt(labelValueString);
					} catch (NumberFormatException ex) {
						Log.e(true,
								TAG,
								"Number format exception on statistical timing event. Category: "
										+ category + " Name: " + name
										+ " Label: " + labelValueString, ex);
						return;
					}

					String motherKey = category + name;
					Pair<Integer, Pair<Long, Integer>> mother = sStatisticalEvents
							.get(motherKey);

					if (mother == null) {
						Pair<Long, Integer> sumPair = new Pair<Long, Integer>((long) 0, 0);
						mother = new Pair<Integer, Pair<Long, Integer>>(
								0, sumPair);
						sStatisticalEvents.put(motherKey, mother);
					}

					// The new sample is added to the running totals here but only stored in the
					// else branch. For example, stored (2, (250, 7)) plus a 150 ms sample labelled
					// 5 gives count 3, sumTimes 400 and sumValues 12.
					int newNumberOfSamples = mother.first + 1;

					Pair<Long, Integer> sums = mother.second;

					long sumTimes = sums.first + measuredTime;
					int sumValues = sums.second + labelValueInt;

					Long lastReportTime = sStatisticalEventsLastReportTime
							.get(motherKey);
					long currTime = System.currentTimeMillis();
					// A key's first sample starts its interval at the current time, so interval is
					// 0 and the sample always accumulates instead of flushing.
					if (lastReportTime == null) {
						lastReportTime = currTime;
						sStatisticalEventsLastReportTime.put(motherKey,
								currTime);
					}

					long interval = currTime - lastReportTime;
					// The interval must strictly exceed statisticalEventsInterval. The sample that
					// triggers the flush is included in the averages, which use integer division:
					// 400/3 sends 133 ms and 12/3 sends label 4.
					if (interval > TeltevikPrivateConfig.getInstance().statisticalEventsInterval) {
						// End of interval, time to report and start over

						// Report to GA
						GoogleAnalyticsReporter.ReportTiming(verbosity,
								sumTimes / newNumberOfSamples, category, name,
								String.valueOf(sumValues / newNumberOfSamples));

						// Report to Teltevik servers
						if (TeltevikPrivateConfig.getInstance().timingEventsVerbosity
								.ordinal() <= verbosity.ordinal()) {
							// Only the Teltevik send is gated here. This method puts no verbosity
							// gate on the GA call above.
							EventProperties props = new EventProperties();
							props.put("category", category);
							props.put("name", name);
							// Unlike the non-statistical path, the label sent here is the averaged
							// int rather than the caller's string.
							props.put("label", sumValues / newNumberOfSamples);
							TeltevikAnalyticsReporter.timing(sumTimes
									/ newNumberOfSamples, props, timestamp);
						}

						// Start over
						sStatisticalEventsLastReportTime.put(motherKey,
								currTime);
						// Removing the entry, rather than zeroing it, makes the next sample
						// recreate a zero entry. The last-report time set just above keeps the new
						// interval anchored at this flush.
						sStatisticalEvents.remove(motherKey);
					} else {
						// Accumulate
						sums = new Pair<Long, Integer>(sumTimes, sumValues);
						// Pair fields are final, so both pairs are rebuilt and stored again rather
						// than updated in place.
						mother = new Pair<Integer, Pair<Long, Integer>>(
								newNumberOfSamples, sums);
						sStatisticalEvents.put(motherKey, mother);
					}
				} else {
					// Report to GA
					GoogleAnalyticsReporter.ReportTiming(verbosity,
							measuredTime, category, name, labelValueString);

					// Report to Teltevik servers
					if (TeltevikPrivateConfig.getInstance().timingEventsVerbosity
							.ordinal() <= verbosity.ordinal()) {
						EventProperties props = new EventProperties();
						props.put("category", category);
						props.put("name", name);
						props.put("label", labelValueString);
						TeltevikAnalyticsReporter.timing(measuredTime, props,
								timestamp);
					}
				}

				// Logged for every parsed sample whether or not it caused a flush. The time and
				// label shown are the raw values, not averages.
				Log.v(tag, category + " -- " + name + " time: " + measuredTime
						+ " " + labelName + ": " + labelValueString);
			}
		});
	}

	// Teltevik server events

	public enum PhrasesEventAction {
		suggested, tapped, selected, sent, switched, backspaceDelete, popupDelete, displayInfo, displayExternalInfo
	}

	public static void reportPhrasesEvent(PhrasesEventAction action, UUID messageId, Phrase phrase, IconData[] icons,
			boolean wasUnlocked, IconData previousIcon, boolean fromButton,
			boolean fromApp, boolean isFromGenious, String tabName,
			int tabNumber, String FamilyName, int familyNumber,
			int pageNumber, int position, int outOf, int row,
			int column, int numRows, int numColumns,
			int serialNumberInMessage, String externalData, ExternalDataType externalDataType) {
		// The whole event is skipped unless the analytics threshold is at or below Info.
		// Everything after this point is built on the analytics thread.
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Info
				.ordinal()) {
			return;
		}

		// Captured on the caller's thread before posting, so time spent waiting in the queue does
		// not shift the event's time.
		final Calendar timestamp = Calendar.getInstance(TimeZone
				.getTimeZone("UTC"));

		sThread.handler().post(new NonThrowingRunnable(TAG, "reportPhrasesEvent", "action: " + action) {
			public void innerRun() {
				EventProperties props = new EventProperties();
				// The message id is left out for displayInfo events and whenever the config
				// forbids sending message ids.
				if (action != PhrasesEventAction.displayInfo && !TeltevikPrivateConfig.getInstance().doNotSendMessageIdInAnalytics) {
					props.put("msgid", messageId);
				}
				props.put("category", "Phrases");
				props.put("action", action.toString());
				if (phrase != null) {
					props.put("phraseName", phrase.getName());
					props.put("partToReplace", phrase.getPartToReplace());
				}

				// A null entry becomes -1 so that the ids keep the same positions as the icons.
				// For example, [a, null, b] is sent as [a.id, -1, b.id].
				if (icons != null && icons.length > 0) {
					Long[] iconIds = new Long[icons.length];
					for (int i = 0; i < icons.length; ++i) {
						IconData icon = icons[i];
						if (icon != null) {
							iconIds[i] = new Long(Long.valueOf(icon.id));
						} else {
							iconIds[i] = -1L;
						}
					}
					props.put("iconNames", iconIds);
				}

				if (previousIcon != null) {
					props.put("prevIconName", previousIcon.id);
				}
				props.put("fromButton", fromButton);
				props.put("fromApp", fromApp);
				// isFromGenious is only meaningful for button selections, so it is sent only when
				// fromButton is true.
				if (fromButton) {
					props.put("isFromGenious", isFromGenious);
				}

				// Position data is sent only for selected. The grid, tab, family and page fields
				// are added only when the selection came from the button with no previous icon,
				// and null tab or family names are left out.
				if (action == PhrasesEventAction.selected) {
					props.put("position", position);
					props.put("outOf", outOf);

					if (fromButton && previousIcon == null) {
						props.put("row", row);
						props.put("column", column);
						props.put("numRows", numRows);
						props.put("numColumns", numColumns);
						
						if (tabName != null) {
							props.put("tabName", tabName);
						}
						props.put("tabNumber", tabNumber);
						if (FamilyName != null) {
							props.put("FamilyName", FamilyName);
						}
						props.put("familyNumber", familyNumber);
						props.put("pageNumber", pageNumber);
					}
				}

				props.put("serialNumberInMessage", serialNumberInMessage);

				// wasUnlocked is sent for every action except tapped and suggested.
				if (action != PhrasesEventAction.tapped && action != PhrasesEventAction.suggested) {
					props.put("wasUnlocked", wasUnlocked);
				}
				
				// TextUtils.isEmpty treats null and "" alike. externalDataType goes out only with
				// non-empty data, even if the caller passed a type.
				if (!TextUtils.isEmpty(externalData)) {
					props.put("externalData", externalData);
					props.put("externalDataType", externalDataType);
				}
				TeltevikAnalyticsReporter.track(props, timestamp);
			}
		});
	}
	
	/**
	 * Uses the same Info gate as reportPhrasesEvent. The posted runnable's label names it
	 * reportUncoveredEmoji, which is what NonThrowingRunnable receives for this event.
	 */
	public static void reportAppIcon(final IconData icon, final int serialNumberInMessage, final UUID messagetId) {
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Info
				.ordinal()) {
			return;
		}

		final Calendar timestamp = Calendar.getInstance(TimeZone
				.getTimeZone("UTC"));
		
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportUncoveredEmoji", "action: emojiKeyword") {
			@Override
			public void innerRun() {
				EventProperties props = new EventProperties();
				if (!TeltevikPrivateConfig.getInstance().doNotSendMessageIdInAnalytics) {
					props.put("msgid", messagetId);
				}
				props.put("category", "Phrases");
				props.put("action", "emojiKeyword");
				if (icon != null) {
					props.put("iconID", icon.id);
					String unicodeRep = icon.getUnicodeRepresentation();
					props.put("emojiUnicode", unicodeRep);

					// Built as the lowercase hex of each code point joined by "-". For example,
					// "A" followed by the code point 1F600 gives "41-1f600". A null representation
					// leaves it as "", while emojiUnicode is still put as null.
					String escapedUnicodeRepresentation = "";
					if (unicodeRep != null) {
						final int len = unicodeRep.length();
						for (int offset = 0; offset < len;) {
							final int codepoint = unicodeRep
									.codePointAt(offset);
							if (offset > 0) {
								escapedUnicodeRepresentation += "-";
							}
							escapedUnicodeRepresentation += Integer
									.toHexString(codepoint);
							// Advancing by charCount steps over a whole surrogate pair, so a
							// supplementary character produces one hex group instead of two.
							offset += Character.charCount(codepoint);
						}
					}
					props.put("escapedUnicodeRepresentation",
							escapedUnicodeRepresentation);
				}
				props.put("serialNumberInMessage", serialNumberInMessage);
				TeltevikAnalyticsReporter.track(props, timestamp);
			}
		});		
	}
	
	public static void reportUserConfigChanged(String property, Boolean oldVal, boolean newVal) {
		// The GA event is sent before the Teltevik gate below, so that gate only decides whether
		// the Teltevik statistics event goes out.
		GoogleAnalyticsReporter.reportEvent(
				Verbosity.Info,
				"User config Changed",
				property,
				"Old value: " + oldVal + ". New value: " + newVal,
				0);
		
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Info
				.ordinal()) {
			return;
		}

		EventProperties props = new EventProperties();
		props.put("propertyName", property);
		// A null old value is sent as the string "Not set", so missing and false stay
		// distinguishable.
		props.put("oldValue", oldVal == null ? "Not set" : oldVal);
		props.put("newValue", newVal);
		reportStatistics("User config changed", props);		
	}

	public static void reportRequestBackendSync(long millisFromLastSuccessfulAlarm) {
		// This event and the version events below use the Verbose level rather than Info, so they
		// pass only under a threshold at or below Verbose.
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Verbose
				.ordinal()) {
			return;
		}
				
		EventProperties props = new EventProperties();
		props.put("intervalFromLastSuccessfulAlarm", millisFromLastSuccessfulAlarm);
		reportStatistics("Request backend sync", props);		
	}
	
	public static void reportUpdatedKeywordsVersion(String from, String to) {
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Verbose
				.ordinal()) {
			return;
		}
				
		EventProperties props = new EventProperties();
		props.put("from", from);
		props.put("to", to);
		reportStatistics("Updated keywords version", props);		
	}

	public static void reportUpdatedConfigVersion(String from, String to) {
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Verbose
				.ordinal()) {
			return;
		}
				
		EventProperties props = new EventProperties();
		props.put("from", from);
		props.put("to", to);
		reportStatistics("Updated config version", props);		
	}

	public static void reportDiscoveredMajorNewVersion(String newVer,
			String currVer) {
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Verbose
				.ordinal()) {
			return;
		}
		
		// Unlike its sibling methods, this one catches and logs (GA only) any failure while
		// building or posting the event, so the caller never sees an exception from it.
		try {				
			EventProperties props = new EventProperties();
			props.put("newVer", newVer);
			props.put("currVer", currVer);
			reportStatistics("Discovered major new version", props);
		} catch (Throwable ex) {
			Log.eToGaOnly(true, TAG,
					"Caught exception while reporting a major new version event", ex);
		}
	}

	public static void reportFinishedProcessingKeywordsVersion(String oldVer,
			String newVer) {
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Verbose
				.ordinal()) {
			return;
		}
				
		EventProperties props = new EventProperties();
		props.put("oldVer", oldVer);
		props.put("newVer", newVer);
		// Same category and action keys as reportStatistics, but delivered through trackLog
		// instead of track.
		reportLog("Finished processing keywords version", props);
	}

	public static void reportFinishedProcessingConfigVersion(String oldVer,
			String newVer) {
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Verbose
				.ordinal()) {
			return;
		}
				
		EventProperties props = new EventProperties();
		props.put("oldVer", oldVer);
		props.put("newVer", newVer);
		reportLog("Finished processing config version", props);
	}

	public static void reportMessageSentEvent(final UUID messageId, final String text) {
		// The config instance is read once here and reused inside the runnable, so the message-id
		// and text flags come from that same instance.
		final TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
		if (config.analyticsEventsVerbosity.ordinal() > Verbosity.Info
				.ordinal()) {
			return;
		}
				
		final Calendar timestamp = Calendar.getInstance(TimeZone
				.getTimeZone("UTC"));		
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportMessagingEvent", "text: " + text) {
			@Override
			public void innerRun() {
				EventProperties props = new EventProperties();
				if (!config.doNotSendMessageIdInAnalytics) {
					props.put("msgid", messageId);
				}
				props.put("action", PhrasesEventAction.sent.toString());
				props.put("category", "Sent Message");
				// Message text is sent only when it is non-null and the config does not forbid
				// sending messages.
				if (text != null && !config.doNotSendMessagesInAnalytics) {
					props.put("text", text);
				}						
				TeltevikAnalyticsReporter.track(props, timestamp);
			}
		});
	}

	public enum EditTextTutorialAction {
		opened, cancelled, phraseClicked
	}

	public static void reportEditTextTutorialEvent(EditTextTutorialAction action, UUID messageId, Phrase phrase,
			int number) {
		// There is no gate before posting. Each branch of the runnable checks its own threshold,
		// and the GA view for opened is always requested.
		final Calendar timestamp = Calendar.getInstance(TimeZone
				.getTimeZone("UTC"));

		// Final copies let the anonymous runnable capture the arguments.
		final EditTextTutorialAction fAction = action;
		final UUID fMessageId = messageId;
		final Phrase fPhrase = phrase;
		final int fNumber = number;

		sThread.handler().post(new NonThrowingRunnable(TAG, "reportEditTextTutorialEvent", "action: " + action) {
			public void innerRun() {
				EventProperties props = new EventProperties();
				if (!TeltevikPrivateConfig.getInstance().doNotSendMessageIdInAnalytics) {
					props.put("msgid", fMessageId);
				}
				props.put("category", "EditText Tutorial");
				props.put("tutorialNumber", fNumber);
				if (fPhrase != null) {
					props.put("phraseName", fPhrase.getName());
					props.put("partToReplace", fPhrase.getPartToReplace());
				}

				// opened is reported as a screen, gated by screenEventsVerbosity. Every other
				// action is a tracked event gated by analyticsEventsVerbosity, and only those
				// carry an action key.
				if (fAction == EditTextTutorialAction.opened) {
					GoogleAnalyticsReporter
							.reportView("Tutorial number: " + fNumber);
					if (TeltevikPrivateConfig.getInstance().screenEventsVerbosity
							.ordinal() <= Verbosity.Info.ordinal()) {
						TeltevikAnalyticsReporter.screen("Edit text tutorial",
								props, timestamp);
					}
				} else {
					if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity
							.ordinal() <= Verbosity.Info.ordinal()) {
						props.put("action", fAction.toString());
						TeltevikAnalyticsReporter.track(props, timestamp);
					}
				}
			}
		});
	}

	public enum StoreEventAction {
		finishedConsumptionFlow, startConsumptionFlowFromInventoryQuery, startPurchseCredits, creditsPurchased, startConsumptionFlowAfterPurchase, openedStore, launchingStore, unlockIcon, userCancelled
	}

	public static void reportStoreEvent(StoreEventAction action, String sessionId, int remmainingAfterProcessing,
			int remainingCreditsAfterPurchase, int amountPurchased,
			boolean openedHereFollowingTryingToUnlockIcon,
			String iconTryingToUnlockIfAny, String sourceIfAny,
			String sku, TeltevikCreditsStoreActivity.Price price, String paymentMethodIfAny) {
		// As in the tutorial method, thresholds are checked inside the runnable, and the GA view
		// for openedStore is requested without one.
		final Calendar timestamp = Calendar.getInstance(TimeZone
				.getTimeZone("UTC"));

		final StoreEventAction fAction = action;
		final String fStoreSessionId = sessionId;
		final int fRemmainingAfterProcessing = remmainingAfterProcessing;
		final int fRemainingCreditsAfterPurchase = remainingCreditsAfterPurchase;
		final int fAmountPurchased = amountPurchased;
		final boolean fOpenedHereFollowingTryingToUnlockIcon = openedHereFollowingTryingToUnlockIcon;
		final String fIconTryingToUnlockIfAny = iconTryingToUnlockIfAny;
		final String fSourceIfAny = sourceIfAny;
		final String fSku = sku;
		final TeltevikCreditsStoreActivity.Price fPrice = price;
		final String fPaymentMethodIfAny = paymentMethodIfAny;
		
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportStoreEvent", "action:" + action) {
			public void innerRun() {
				EventProperties props = new EventProperties();
				if (fAction == StoreEventAction.openedStore) {
					GoogleAnalyticsReporter
							.reportView("Teltevik Credits Store "
									+ (fOpenedHereFollowingTryingToUnlockIcon ? " (following trying to unlock icon)"
											: "following click on store balance"));

					if (TeltevikPrivateConfig.getInstance().screenEventsVerbosity
							.ordinal() <= Verbosity.Info.ordinal()) {
						// paymentMethod is sent only with the openedStore screen. The tracked
						// store events below never include it.
						props.put("storeSessionId", fStoreSessionId);
						props.put("category", "Store");
						props.put("remainingCredits",
								fRemmainingAfterProcessing);
						props.put("openedFollowingTryingToUnlockIcon",
								fOpenedHereFollowingTryingToUnlockIcon);
						props.put("iconTryingToUnlock",
								fIconTryingToUnlockIfAny);
						props.put("source", fSourceIfAny);
						props.put("paymentMethod", fPaymentMethodIfAny);

						TeltevikAnalyticsReporter.screen("Teltevik Credits Store",
								props, timestamp);
					}
				} else {
					// Two conditions must both hold: the threshold is at or below Billing, and the
					// action is creditsPurchased or the threshold is at or below Info. If Billing
					// ranks above Info, a threshold between them lets through only
					// creditsPurchased.
					if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity
							.ordinal() <= Verbosity.Billing.ordinal()
							&& (fAction == StoreEventAction.creditsPurchased || TeltevikPrivateConfig
									.getInstance().analyticsEventsVerbosity
									.ordinal() <= Verbosity.Info.ordinal())) {
						props.put("action", fAction.toString());
						props.put("sku", fSku);
						// A null price simply leaves out the price, amount and currency keys.
						if (fPrice != null) {
							props.put("price", fPrice.readablePrice);
							props.put("priceAmount", fPrice.priceAmount);
							props.put("priceCurrency", fPrice.priceCurrency);
						}
						props.put("newCredits",
								fRemainingCreditsAfterPurchase);
						props.put("amount", fAmountPurchased);
	
						props.put("storeSessionId", fStoreSessionId);
						props.put("category", "Store");
						props.put("remainingCredits",
								fRemmainingAfterProcessing);
						props.put("openedFollowingTryingToUnlockIcon",
								fOpenedHereFollowingTryingToUnlockIcon);
						props.put("iconTryingToUnlock",
								fIconTryingToUnlockIfAny);
						props.put("source", fSourceIfAny);
	
						TeltevikAnalyticsReporter.track(props, timestamp);
					}
				}
			}
		});
	}

	public enum ExternalDataType {
		openApp, openGooglePlay, openGooglePlayBrowser,  openWebsiteInBrowser
	}
	public static void reportIconsOnDemandScreenView(String tabName,
			int tabNumber, String familyName, int familyNumber, int pageNumber) {
		final Calendar timestamp = Calendar.getInstance(TimeZone
				.getTimeZone("UTC"));

		final String fTabName = tabName;
		final String fFamilyName = familyName;
		final int fPageNumber = pageNumber;
		final int fTabNumber = tabNumber;
		final int fFamilyNumber = familyNumber;
		
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportIconsOnDemandScreenView", "tabName: " + tabName) {
			@Override
			public void innerRun() {
				// Built from the raw values, so a null tab or family name appears as "null". For
				// example, tab Faces, family Smileys, page 2 gives
				// "TeltevikEmoticonsButton--Faces--Smileys--2".
				String view = "TeltevikEmoticonsButton--" + fTabName + "--"
						+ fFamilyName + "--" + fPageNumber;
				GoogleAnalyticsReporter.reportView(view);
				
				// The GA view above is always requested. The Teltevik "IOD" screen event also
				// needs screenEventsVerbosity at or below Info.
				if (TeltevikPrivateConfig.getInstance().screenEventsVerbosity.ordinal() <= Verbosity.Info.ordinal()) {
					EventProperties props = new EventProperties();
					props.put("tabName", fTabName);
					props.put("tabNumber", fTabNumber);
					props.put("familyName", fFamilyName);
					props.put("familyNumber", fFamilyNumber);
					props.put("pageNumber", fPageNumber);
	
					TeltevikAnalyticsReporter.screen("IOD", props, timestamp);
				}
			}
		});
	}
	
	public static void reportError(
			Verbosity severity,
			String tag,
			String msg,
			Throwable ex,
			boolean isExternalReport,
			boolean isUncaughtException) {
		final Calendar timestamp = Calendar.getInstance(TimeZone
				.getTimeZone("UTC"));

		final Verbosity fSeverity = severity;
		final String fTag = tag;
		final String fMsg = msg;
		final Throwable fEx = ex;
		final boolean fIsExternalReport = isExternalReport;
		
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportError", msg, true) {
			public void innerRun() { 			
				// This only writes a logcat line. The method still goes on to evaluate and send
				// the error through whatever destinations the config allows.
				if (!AnalyticsReporter.isInitialized()) {
					android.util.Log.e(
							TAG,
							"Report error event called before Teltevik was initialized!! Error: "
									+ fMsg);
				}
	
				// External reports never reach the Teltevik server or ErrorReporter, but they can
				// still go to GA. Each destination compares its own threshold with the error's
				// severity.
				boolean needTeltevik = !fIsExternalReport
						&& TeltevikPrivateConfig.getInstance().sendErrorsToTeltevikServer
						&& TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity
								.ordinal() <= fSeverity.ordinal();
	
				// Unlike needTeltevik, GA is not skipped for external reports. It depends only on
				// sendErrorsToGoogleAnalytics and the GA threshold compared with the severity.
				boolean needGa = TeltevikPrivateConfig.getInstance().sendErrorsToGoogleAnalytics
						&& TeltevikPrivateConfig.getInstance().googleAnalyticsEventsVerbosity
								.ordinal() <= fSeverity.ordinal();
	
				if (needTeltevik || needGa) {
					// Without a throwable, GA still gets the section headings with empty text
					// after them, and the Teltevik event has no exception keys.
					String stackTrace = "";
					String message = "";
					if (fEx != null) {
						stackTrace = Log.getStackTraceString(fEx);
						message = fEx.toString();
					}
	
					// Report to Google Analytics
					if (needGa) {
						// The GA description is the message, then the exception's toString, then
						// the stack trace, each under its own heading. fSeverity.toString()
						// becomes the GA category and the tag becomes the action.
						StringBuilder desc = new StringBuilder(fMsg);
						desc.append("\n\nException message: \n");
						desc.append(message);
						desc.append("\n\nStack trace: \n");
						desc.append(stackTrace);
						GoogleAnalyticsReporter.reportEvent(fSeverity,
								fSeverity.toString(), fTag, desc.toString(), 0);
					}
	
					// Report to Teltevik servers
					if (needTeltevik) {
						EventProperties props = new EventProperties();
						props.put("category", "Errors");
						props.put("tag", fTag);
						props.put("msg", fMsg);
						if (fEx != null) {					
							props.put("exceptionMessage", message);
							props.put("stackTrace", stackTrace);
						}
						// The severity is passed through so that trackError receives the error's
						// level along with its properties.
						TeltevikAnalyticsReporter.trackError(fSeverity, props,
								timestamp);
					}
				}

				// ErrorReporter is decided independently of needTeltevik and needGa, using
				// errorHandlingVerbosity.
				if (!fIsExternalReport
						&& (TeltevikPrivateConfig.getInstance().errorHandlingVerbosity
								.ordinal() <= fSeverity.ordinal())) {
					// The throwable is passed as given, which may be null.
					ErrorReporter.notify(fTag, fMsg, fEx);
				}
			}
		});
	}	

	private static void reportStatistics(final String action, final EventProperties properties) {
		final Calendar timestamp = Calendar.getInstance(TimeZone
				.getTimeZone("UTC"));

		// A null properties argument is replaced by an empty set. Otherwise the caller's object
		// itself is filled and sent, not a copy of it.
		final EventProperties props = properties == null ? new EventProperties() : properties;
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportStatistics", "Action: " + action) {
			public void innerRun() {
				// Put on the analytics thread after any caller keys, so a caller's own category or
				// action value is overwritten.
				props.put("category", "Statistics");
				props.put("action", action);
				TeltevikAnalyticsReporter.track(props, timestamp);
			}
		});		
	}

	private static void reportLog(final String action, final EventProperties properties) {
		final Calendar timestamp = Calendar.getInstance(TimeZone
				.getTimeZone("UTC"));

		// Same null handling as reportStatistics. The caller's properties object is the one filled
		// and sent.
		final EventProperties props = properties == null ? new EventProperties() : properties;		
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportLog", "Action: " + action) {
			public void innerRun() {
				props.put("category", "Statistics");
				props.put("action", action);
				// Unlike reportStatistics, which sends through track, this goes through trackLog,
				// with the same "Statistics" category.
				TeltevikAnalyticsReporter.trackLog(props, timestamp);
			}
		});
	}
}
