package com.teltevik;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.Spannable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.AnalyticsReporter.EditTextTutorialAction;
import com.teltevik.analytics.AnalyticsReporter.PhrasesEventAction;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikPrivateConfig.SuggestionMode;
import com.teltevik.data.TeltevikStoreManager;
import com.teltevik.data.JsonParser;
import com.teltevik.data.Phrase;
import com.teltevik.data.TutorialsData;
import com.teltevik.emoticons.button.TeltevikEmoticonsButtonMaker;
import com.teltevik.quick.action.QuickAction;

import java.util.ArrayList;

/**
 * Text watcher for TeltevikEditText. beforeTextChanged and onTextChanged only record what is about
 * to change. afterTextChanged then acts on that record, adds phrase markers, and may show the
 * suggestions tutorial.
 */
public class TeltevikEditTextTextWatcher implements ITeltevikTextWatcher {
	private static final String TAG = "TeltevikEditTextTextWatcher";

	private Rect mMarkedWordRect;
	private Editable mEditable;
	private TeltevikTutorialView mTutorialView;
	private TeltevikSuggestionSpan mSuggestionSpanForTheReplacedImage;
	private TeltevikTutorialPopupWindow mTutorialWindow;
	private TeltevikEditText mMessageEditor;
	private TeltevikSuggestionSpan mTeltevikSuggestionSpanForTutorial;

	// we'll mark all the data we need on the before list, then we'll take care
	// of it in the after text change, then erase all the information we marked
	// here
	private ITeltevikImageSpan mImageSpanToRemove;
	private TeltevikWordMarkerSpan mMarkerSpanToRemove;
	private CharSequence mTextToRemove;
	private int mTextToRemoveStart;
	private int mImageSpanToRemoveStart;
	private int mMarkerSpanToRemoveStart;
	private CharSequence mTextBelowImageSpan;
	private CharSequence mTextBelowMarkerSpan;
	private String mNewText;
	private int mNewTextStart, mNewTextEnd;
	private CharSequence mTextInBeforeTextChange;
	private int mPlaceToWatchOutForReAddingDeletedTextBelowMarkerSpan;

	/**
	 * Inflates the tutorial view once. The popup that hosts it is created lazily when the tutorial
	 * is first shown.
	 */
	public TeltevikEditTextTextWatcher(TeltevikEditText messageEditor) {
		try {
			mMessageEditor = messageEditor;

			// Inflate the tutorial layout
			LayoutInflater layoutInflater = (LayoutInflater) messageEditor
					.getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			mTutorialView = (TeltevikTutorialView) layoutInflater.inflate(
					R.layout.teltevik_contextual_suggestions_tutorial, null);

			Button closeTutorialButton = (Button) mTutorialView
					.findViewById(R.id.teltevik_tutorial_close_button);
			closeTutorialButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						cancelTutorial();

					} catch (Throwable ex) {
						Log.e(
								true,
								TAG,
								"Caught Exception in onClick",
								ex);
					}
				}
			});

			mTutorialView
					.setOnTutorialWindowSingleTapConfirmed(new TeltevikTutorialView.onTutorialWindowSingleTapConfirmed() {
						@Override
						public boolean tutorialWindowSingleTapConfirmed(
								boolean inHighlightedArea) {
							// Returns true only when the tap was handled: it opened suggestions
							// for the tutorial phrase, or it closed the tutorial.
							boolean ret = false;

							try {
								if (mTutorialWindow != null
										&& mTutorialWindow.isShowing()) {
									if (inHighlightedArea) {
										mTutorialWindow.dismiss();

										if (mTeltevikSuggestionSpanForTutorial != null) {
											mMessageEditor.displaySuggestions(
													mTeltevikSuggestionSpanForTutorial,
													TeltevikPhraseReplacementData
															.getDataParser());

											GoogleAnalyticsReporter
													.reportEvent(
															Verbosity.Info,
															"Statistics",
															"Tutorial Phrase Clicked",
															"tutorial display number: "
																	+ TutorialsData
																			.timesShowedEditTextTutorial()
																	+ ", phrase: "
																	+ mTeltevikSuggestionSpanForTutorial.phrase
																			.getPhraseSubphraseString(),
															0);

											AnalyticsReporter
													.reportEditTextTutorialEvent(
															EditTextTutorialAction.phraseClicked,
															mMessageEditor
																	.getMessageId(),
															mTeltevikSuggestionSpanForTutorial.phrase,
															TutorialsData
																	.timesShowedEditTextTutorial());
											ret = true;
										}
									} else {
										if (TeltevikPrivateConfig
												.getInstance().closeTutorialOnClickAnywhere) {
											cancelTutorial();
											ret = true;
										}
									}
								}

							} catch (Throwable ex) {
								Log.e(
										true,
										TAG,
										"Caught Exception in highlightedEllipseSingleTapConfirmed",
										ex);
							}
							return ret;
						}
					});
		} catch (Throwable e) {
			Log.e(true, TAG,
					"Caught an Exception while creating edit text text warcher");
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		boolean watcherRemoved = false;
		try {
			// Processing is skipped only when contextual suggestions are disabled and performance
			// debugging is on. The same gate guards the other two callbacks.
			if (TeltevikPrivateConfig.getInstance().contextualIconSuggestionsEnabled
					|| !TeltevikPrivateConfig.getInstance().debugPerformance) {
				Log.d(TAG, "in after text changed");
				
				if (mImageSpanToRemove != null)
					Log.d(TAG, "afterTextChanged: " + (s.getSpanStart(mImageSpanToRemove) >= 0?"true" : "false"));

				mEditable = s;
				// Chosen anew on every change. If no suggestion span under the selection
				// qualifies, it stays null, and this change gets neither auto suggestion nor a
				// tutorial.
				mTeltevikSuggestionSpanForTutorial = null;
				long startTime = System.currentTimeMillis();

				QuickAction.dismissAllOpenedQuickActions();

				// remove our own watcher while we change the text
				ITeltevikTextWatcher watcher = mMessageEditor
						.removeTheTeltevikTextWatcher();
				watcherRemoved = true;
				assertWatcherIsThis(watcher);

				// before everything, we'll check if text was deleted. If it
				// was,
				// we may need to finish the job and delete icons and text
				// below
				// them
				if (s == mTextInBeforeTextChange) {
					Log.d(TAG, "Start take care of span deletions");
					takeCareOfTeltevikSpanDeletions(s);
					Log.d(TAG, "End take care of span deletions");
				}

				// if we have text, lets highlight phrases and consider showing
				// tutorial
				if (mEditable.length() > 0) {
					long startTime2 = System.currentTimeMillis();
					JsonParser parser = TeltevikPhraseReplacementData
							.getDataParser();

					Log.d(TAG, "Start add markers");
					TeltevikMarkerInserter.addSuggestionMarkersToText(
							mEditable, mMessageEditor, parser,
							mMessageEditor.getContext());
					Log.d(TAG, "End add markers");
					
					AnalyticsReporter.ReportTiming(Verbosity.Statistical,
							startTime2, "Performance",
							"Phrase Highlighting", String.valueOf(mEditable
									.length()),
							"TeltevikEditTextTextWatcher", "num chars");

					// now let's see if we found information that can help
					// us with the tutorial
					// first check if there was a spannable within the cursor's
					// selection.
					// we'll take the first suggestion span we find. That one will be the one we'll display a tutorial for
					int selStart = mMessageEditor.getSelectionStart();
					int selEnd = mMessageEditor.getSelectionEnd();
					TeltevikSuggestionSpan teltevikSuggestionSpanCandidatesForTutorial[] = mEditable
							.getSpans(selStart, selEnd,
									TeltevikSuggestionSpan.class);
					if (teltevikSuggestionSpanCandidatesForTutorial != null
							&& teltevikSuggestionSpanCandidatesForTutorial.length > 0) {
						for (TeltevikSuggestionSpan ss : teltevikSuggestionSpanCandidatesForTutorial) {
							boolean foundCoveringImageSpan = false;
							boolean foundCoveredMarkerSpan = false;
							
							int spanStart = mEditable.getSpanStart(ss);
							int spanEnd = mEditable.getSpanEnd(ss);
							
							// now that we found a suggestion span within the
							// cursor, we might only want to show its phrase
							// i.e. if we found a phrase that doesn't exist yet
							// below an already replaced emoji, we just want to
							// show its phrase.
							// you'd think the marker span should help, but
							// deleting some of the text causes the marker not
							// to appear.  We'll decide we found a phrase that
							// doesn't exist yet if it does not have an image span on it,
							// and there is a marker span underneath it
							ITeltevikImageSpan[] imageSpans = mEditable.getSpans(spanStart, spanEnd, ITeltevikImageSpan.class);
							if (imageSpans != null && imageSpans.length > 0) {
								for (ITeltevikImageSpan imageSpan : imageSpans) {
									int imageStart = mEditable.getSpanStart(imageSpan);
									int imageEnd = mEditable.getSpanEnd(imageSpan);
									
									// getSpans also returns spans that only touch the range at an
									// edge. Such an image is beside the phrase, not over it, so it
									// does not count.
									if (imageStart != spanEnd && imageEnd != spanStart) {
										foundCoveringImageSpan = true;
										break;
									}
								}
							}
							
							if (!foundCoveringImageSpan) {
								TeltevikWordMarkerSpan[] markerSpans = mEditable.getSpans(spanStart, spanEnd, TeltevikWordMarkerSpan.class);
								if (markerSpans != null && markerSpans.length > 0) {
									for (TeltevikWordMarkerSpan ms : markerSpans) {
										int markerStart = mEditable.getSpanStart(ms);
										int markerEnd = mEditable.getSpanEnd(ms);
										
										// Only a marker with exactly the suggestion's range shows
										// that the phrase has not been replaced yet.
										if (markerStart == spanStart && markerEnd == spanEnd) {
											foundCoveredMarkerSpan = true;
											break;
										}
									}
									
									
								}
								
								if (foundCoveredMarkerSpan) {
									mTeltevikSuggestionSpanForTutorial = ss;
									break;
								} else {
									Log.e(true, TAG, "Could not find a marker span underneath a suggestion span without an image above it");
								}
								
							}
						}
					}

					// check if we need to do anything (display suggestions or
					// replace icons)
					TeltevikPrivateConfig config = TeltevikPrivateConfig
							.getInstance();
					// The auto modes act on the same span picked for the tutorial: the first
					// qualifying one under the selection.
					if (config.suggestionMode != SuggestionMode.Manual) {
						// we know if something has changed, then we just need
						// to check where the change took place.
						if (mTeltevikSuggestionSpanForTutorial != null) {
							if (config.suggestionMode == SuggestionMode.AutoDisplaySuggestions) {
								mMessageEditor.displaySuggestions(
										mTeltevikSuggestionSpanForTutorial,
										parser);

							} else if (config.suggestionMode == SuggestionMode.AutoReplacePhrases) {
								mMessageEditor.replaceSuggestionWithIcon(
										mTeltevikSuggestionSpanForTutorial,
										parser);
							}
						}
					}

					// tutorial stuff
					if (config.useEditTextTutorial
							&& !TeltevikEmoticonsButtonMaker
									.isEmoticonsButtonShowing()
							&& mImageSpanToRemove == null) {
						// Reached only when no emoticons button is showing and this change did not
						// delete an icon.
						int timesShowedTutorial = TutorialsData
								.timesShowedEditTextTutorial();
						if (timesShowedTutorial < config.maxTimesToShowTutorial) {
							if (mTeltevikSuggestionSpanForTutorial != null) {
								String phrase = mTeltevikSuggestionSpanForTutorial.phrase
										.getPartToReplace().trim();
								if (!Utils.isStringEmpty(phrase)) {
									ArrayList<String> wordsThatDisplayedTutorial = TutorialsData
											.getStringList("words_that_displayed_tutorial");
									// Each trimmed phrase is considered once. After the first
									// display, another one needs the integer ratio of recorded
									// phrases to displays to reach the configured number. It also
									// needs no more suggestion clicks than displays. For example,
									// 7 phrases over 3 displays gives 2.
									if (!wordsThatDisplayedTutorial
											.contains(phrase)) {
										// check if we have displayed in the
										// past (then we require a certain
										// ratio) or if this is the first time
										// we want to display (then just display
										// anyway)
										if (timesShowedTutorial == 0
												|| (wordsThatDisplayedTutorial
														.size()
														/ timesShowedTutorial >= config.numberOfWordsRequiredToShowTutorialAgain && TutorialsData
														.getTimesUserClickedOnSuggestions() <= timesShowedTutorial)) {
											// lets calculate the rect of the marked word and display the tutorial
											mMarkedWordRect = calculateMarkedWordRect();
											
											// A rect without positive width has no usable
											// on-screen area for the highlight.
											if (mMarkedWordRect != null && mMarkedWordRect.left < mMarkedWordRect.right) {
												showTutorialPopupWindow();
												
												TutorialsData
														.reportShowEditTextTutorial(TutorialsData
																.timesShowedEditTextTutorial());
												AnalyticsReporter
														.reportEditTextTutorialEvent(
																EditTextTutorialAction.opened,
																mMessageEditor
																		.getMessageId(),
																mTeltevikSuggestionSpanForTutorial == null ? null
																		: mTeltevikSuggestionSpanForTutorial.phrase,
																TutorialsData
																		.timesShowedEditTextTutorial());
											} else {
												if (mMarkedWordRect == null) {
													Log.w(true, TAG, "mMarkedWordRect is null, so not signaling to show tutorial");
												}
											}
										}

										// save the phrase so we know we
										// displayed a tutorial for it
										wordsThatDisplayedTutorial
												.add(phrase);
										// The phrase is recorded whether or not the tutorial was
										// shown. It is then never considered again, and it raises
										// the ratio for the next display.
										TutorialsData
												.setStringList(
														"words_that_displayed_tutorial",
														wordsThatDisplayedTutorial);
									}
								}
							}
						}
					}
				}

				watcher = mMessageEditor
						.addTheTeltevikTextWatcher();
				watcherRemoved = false;
				assertWatcherIsThis(watcher);

				Log.d(TAG, "ATC end");
				AnalyticsReporter.ReportTiming(Verbosity.Verbose, startTime,
						"Performance", "After Text Change Processing", String
								.valueOf(mEditable.length()),
						"TeltevikEditTextTextWatcher", "num chars");
			}
		} catch (Throwable ex) {
			Log.e(true, TAG,
					"Caught Exception in Aftet text changed. Message is: " + s,
					ex);
			if (watcherRemoved) {
				mMessageEditor.addTheTeltevikTextWatcher();
			}
		}

	}

	/**
	 * Finishes the work recorded before the change, in this order: fix image spans over the
	 * inserted text, cover bare emoji, drop unpaired surrogates, then handle one recorded span or
	 * text deletion.
	 */
	private void takeCareOfTeltevikSpanDeletions(Editable s) {
		try {
			Log.d(TAG, "Text below marker span: "
					+ mTextBelowMarkerSpan + ". Below image span: "
					+ mTextBelowImageSpan);

			// check if there was text that was changed
			if (mNewTextEnd <= s.length()) {
				Editable newText = (Editable) s.subSequence(mNewTextStart,
						mNewTextEnd);
				// Runs only if the inserted text is still at the recorded place (case ignored).
				if (newText != null
						&& newText.toString().equalsIgnoreCase(mNewText)) {
					// make sure the new text is taken care of fully by image
					// spans
					Log.d(TAG, "Start make image spans fit emojis");
					boolean changed = makeImageSpansFitEmojiAgain(s,
							mNewTextStart, mNewTextEnd,
							TeltevikPhraseReplacementData.getDataParser());
					Log.d(TAG, "End make image spans fit emojis. Changed something: " + changed);

					// if there was any text that was changed, lets take care
					// of it with emoji suggestions
					Log.d(TAG, "Start handle uncovered emojis");
					boolean coveredSomething = TeltevikIconConverter.handleUncoveredEmoji(s,
							mNewTextStart, mNewTextEnd,
							TeltevikPhraseReplacementData.getDataParser(),
							mMessageEditor.getContext(), mMessageEditor, null,
							null, false, mMessageEditor.getMessageId());
					Log.d(TAG, "End handle uncovered emojis. Covered something: " + coveredSomething);
					
					// we may have received a lone surrogate, which needs to be taken care of
					Log.d(TAG, "Start remove isolated surrogates");
					int origEnd = mNewTextStart + newText.length();
					int skip = 0;
					// A valid high-low surrogate pair advances by 2. Each removal takes one char
					// out of the inserted range, so origEnd shrinks by one.
					for (int i = mNewTextStart; i < origEnd; i+= skip) {
						char c = s.charAt(i);
						skip = 1;
						boolean remove = false;
						if (Character.isHighSurrogate(c)) {

							if (i + 1 >= s.length() || !Character.isLowSurrogate(s.charAt(i+1))) {
								remove = true;
							} else {
								skip += 1;
							}
						} else if (Character.isLowSurrogate(c) && (i == 0 || !Character.isHighSurrogate(s.charAt(i-1)))) {
								remove = true;
						} 
						if (remove) {
							s.delete(i, i + 1);
							origEnd -= 1;
							skip = 0;

							Log.w(false,
									TAG,
									"Removed lone surrogate");
						}
					}
					Log.d(TAG, "End remove isolated surrogates");
				
				}
			}
			
			// check for removals of spans that we want to take care of (regardless if the text was changed)
			if (mImageSpanToRemove != null) {
				// checked if the image span we tried to remove was perhaps added back
				int start = mEditable.getSpanStart(mImageSpanToRemove);
				// A start of 0 or more means the image span is still attached after the deletion.
				// The span, its matching suggestion span and all the text under it are then
				// removed, so the icon goes in one step.
				if (start >= 0) {
					Log.d(TAG, "ATC deletion of icon needing deletion detected");
					
					// remove the image and suggestion spans
					int end = mEditable.getSpanEnd(mImageSpanToRemove);
					mEditable.removeSpan(mImageSpanToRemove);
					mEditable.removeSpan(mSuggestionSpanForTheReplacedImage);
					
					// remove the text below the image with that image
					mEditable.delete(start, end);
					mMessageEditor.setSelection(start);
					Log.d(TAG, "Completely deleted an icon, and the text below it. Start pos: " + start + ". End: " + end);
				}
			// check if we deleted a marker span, and the text associated with it
			} else if (mMarkerSpanToRemove != null) {
				Log.d(TAG, "ATC deletion of marker span detected");
				// do the same we would do if we would have deleted a text span
				int start = mMarkerSpanToRemoveStart;
				// The last character is left out because the keyboard is expected to re-add the
				// whole word at the marker's last position, which beforeTextChanged watches for.
				// The cursor is put right after the re-added part.
				int length = mTextBelowMarkerSpan.length() - 1;
				String textToAdd = mTextBelowMarkerSpan.subSequence(0, length).toString();
				
				Log.d(TAG, "Adding text that was below deleted marker span: " + textToAdd + ". Pos: " + start);
				mEditable.insert(start, textToAdd);
				mMessageEditor.setSelection(start + length);
				
			} else if (mTextToRemove != null) {
				int start = mTextToRemoveStart;
				int selStart = mMessageEditor.getSelectionStart();
				Log.d(TAG, "Deleting text to remove: " + mTextToRemove + ". At position: " + start);
				
				// we're going to delete the text before us
				mEditable.delete(start, start + mTextToRemove.length());
				mMessageEditor.setSelection(selStart - mTextToRemove.length());
				
			}
			
		} catch (Throwable ex) {
			Log.e(true, TAG,
					"Caught Exception while taking care of span deletion.", ex);
		}
	}

	/**
	 * Makes sure that all the image spans around the range given are over only
	 * emoji. If an image span is over more than only emoji, then resize it so
	 * it's exactly over the emoji. If it is over no emoji, then remove it
	 * altogether.
	 * 
	 * @param text
	 * @param start
	 * @param end
	 * @param parser
	 * @return A boolean marker telling us if we made a change
	 */
	private static boolean makeImageSpansFitEmojiAgain(Spannable text,
			int start, int end, JsonParser parser) {
		// The search reaches 3 chars either side of the range, clamped to the text, so spans next
		// to the change are checked too.
		boolean ret = false;
		
		// grab all image spans in the area, and validate that all of them are over text
		ITeltevikImageSpan spans[] = text.getSpans(Math.max(0, start - 3),
				Math.min(end + 3, text.length()),
				ITeltevikImageSpan.class);
		
		// if there were any image spans in the area, lets do some work
		if (spans != null && spans.length > 0) {
			for (ITeltevikImageSpan span : spans) {
				// grab the span location, and check if it's over more than only emoji
				int startSpan = text.getSpanStart(span);
				int origEndSpan = text.getSpanEnd(span);
				// The scan runs one char past the span so that a second code point or a selector
				// just after it can join the emoji. origEndSpan keeps the real end for the
				// comparison below.
				int endSpan = Math.min(text.length(), origEndSpan + 1);	// we like to extend the span and see if that works
				int startEmoji = -1, endEmoji = -1;
				
				// go between the span being tested, and find if there are any emoji there, or far ahead of us
				int i, skip;
				for (i = startSpan, skip = 0; i < endSpan; i+= skip) {
					skip = 0;
					IconData icon = null;
					
					int unicode = Character.codePointAt(text, i);	// grab the current character
					skip = Character.charCount(unicode);	// skip one char
					
					if (unicode > 255) {	// chars up to 255 are simple chars,
											// so don't even try to find emojis corresponding to them
						// see if this char itself is an emoji
						icon = parser.getEmoji(unicode);
					}
					
					// if we didn't find the emoji based on the first char, try checking if we're at a 
					// double emoji
					int unicode2 = -1;
					boolean doubleEmoji = false;
					// A pair of code points is tried only when the first one alone matched nothing
					// and the scan range has room.
					if (icon == null && i + skip < endSpan) {	// try grabbing with the next char
						unicode2 = Character.codePointAt(text, i + skip);
						icon = parser.getEmoji(new int[] { unicode, unicode2 });
						
						if (icon != null) {
							skip += Character.charCount(unicode2);
							doubleEmoji = true;
						}
					} 
					
					// check if there are any variant selectors after that
					if (icon != null && i + skip < endSpan) {
						int varientSelector = Character.codePointAt(text,
								i + skip);
						if (varientSelector == EmojiWithVarientSelector.EMOJI_VARIENT_SELECTOR) {
							IconData prevIcon = icon;

							// try grabbing with the specific variant
							// selector
							icon = doubleEmoji ? parser.getEmojiWithVarientSelector(new int[] {unicode, unicode2})
									: parser.getEmojiWithVarientSelector(unicode);

							// The new wrapper is added to the parser, so later lookups of this
							// emoji with the selector find it.
							if (icon == null) {
								// if it's still null, then we don't have an
								// EmojiWithVarientSelector instance for it yet. So 
								// create one and add to data file
								icon = new EmojiWithVarientSelector(prevIcon);
								parser.addEmojiWithVarientSelector(icon);

							} 

							skip += Character.charCount(varientSelector);
						}
					}
					
					// if we found an emoji, we're good to go for now, so we can just break out of the loop
					if (icon != null) {
						startEmoji = i;
						endEmoji = i + skip;
						
						// Only the first emoji in the span is used. Any later emoji stays outside
						// the span.
						break;
					}
				}	// going through the span and checking if there was any emoji there
				
				// check if the emoji found is the same as the original span.  If so, there's nothing left to do here
				if (startEmoji != startSpan || endEmoji != origEndSpan) {
					ret = true;
					
					text.removeSpan(span);
					
					// if span has a suggestion span to go with it, remove it
					TeltevikSuggestionSpan ss = getSuggestionSpanBelowImage(
							text, startSpan, origEndSpan);
					if (ss != null) {
						text.removeSpan(ss);
					}
					
					// make sure we have an emoji to add the span on
					if (startEmoji >= 0 && endEmoji >= 0 && startEmoji >= startSpan && endEmoji <= endSpan) {
						if (startEmoji <= startSpan && endEmoji >= origEndSpan) {
							// Extension reaches at most the one extra char scanned past the
							// original end.
							if (startEmoji >= startSpan && origEndSpan < endSpan && endEmoji > origEndSpan && endEmoji <= endSpan) {
								// if the emoji is larger than the original span,
								// extend the span to fit over the emoji
								
								if (ss != null) {
									text.setSpan(ss, startEmoji, endEmoji,
											Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								}
								text.setSpan(span, startEmoji, endEmoji,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								
								Log.d(TAG, "Expanded emoji from: " + startSpan + "-"
										+ endSpan + " to: " + startEmoji + "-"
										+ endEmoji);
							}
						} else {
							// if the emoji is smaller than the original span
							// size, reduce the original span to fit over the emoji
							if (ss != null) {
								text.setSpan(ss, startEmoji, endEmoji,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
							text.setSpan(span, startEmoji, endEmoji,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							
							Log.d(TAG, "Reduced emoji from: " + startSpan + "-"
									+ endSpan + " to: " + startEmoji + "-"
									+ endEmoji);
						}
					}

				}
			}
			
		}
		
		return ret;
	}

	/**
	 * Returns the suggestion span with exactly this range, or null. Spans that only partly overlap
	 * are ignored.
	 */
	private static TeltevikSuggestionSpan getSuggestionSpanBelowImage(
			Spannable text, int startSpan, int endSpan) {
		TeltevikSuggestionSpan ret = null;
		
		TeltevikSuggestionSpan[] suggestionSpans = text.getSpans(startSpan, endSpan, TeltevikSuggestionSpan.class);
		if (suggestionSpans != null && suggestionSpans.length > 0) {
			for (TeltevikSuggestionSpan ss : suggestionSpans) {
				int suggestionStart = text.getSpanStart(ss);
				int suggestionEnd = text.getSpanEnd(ss);
				
				if (suggestionStart == startSpan && suggestionEnd == endSpan) {
					ret = ss;
					break;
				}
			}
		}
		
		return ret;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		try {
			if (TeltevikPrivateConfig.getInstance().contextualIconSuggestionsEnabled
					|| !TeltevikPrivateConfig.getInstance().debugPerformance) {
				long startTime = System.currentTimeMillis();
				
				mTextToRemoveStart = -1;
				mTextToRemove = null;
				
				// if there was a fake text set that contains the last characters, and the erased text below it was set to work with the given position,
				// then set it for the removed text to be taken care of
				if (start == mPlaceToWatchOutForReAddingDeletedTextBelowMarkerSpan && mTextBelowMarkerSpan != null && count == 0 && after == mTextBelowMarkerSpan.length()) {
					mTextToRemove = mTextBelowMarkerSpan;
					mTextToRemoveStart = start - (mTextToRemove.length() - 1);
				} 
				
				// we'll mark all the data we need on the before list, then we'll take care of it in the after text change
				mImageSpanToRemove = null;
				mSuggestionSpanForTheReplacedImage = null;
				mTextBelowImageSpan = null;
				mMarkerSpanToRemove = null;
				mTextBelowMarkerSpan = null;
				mImageSpanToRemoveStart = -1;
				mMarkerSpanToRemoveStart = -1;
				
				mTextInBeforeTextChange = s;
				
				
				mPlaceToWatchOutForReAddingDeletedTextBelowMarkerSpan = -1;
				Log.d(TAG, "B4 text changed - start: " + start + " count: " + count
						+ " after: " + after);
				// Only net deletions are handled. A zero-width lookup at the end of the deleted
				// range also returns spans touching that point.
				if (after < count && after >= 0) {
					Spannable spannable = (Spannable) s;
					ITeltevikImageSpan[] imageSpans = spannable.getSpans(start
							+ count, start + count, 
							ITeltevikImageSpan.class);
					
					// if there are image spans nearby to the deleted text, lets remember them in case the deletion will cause the span to be
					// be removed hard-core
					int imageSpanEnd = 0;
					if (imageSpans != null && imageSpans.length > 0) {
						for (int i = 0; i < imageSpans.length; i++) {
							ITeltevikImageSpan span = imageSpans[i];
							mImageSpanToRemoveStart = spannable
									.getSpanStart(span);
							
							// make sure we're not taking the same span that we're taking care of
							if (mImageSpanToRemoveStart != start + count) {
								mImageSpanToRemove = span;
								imageSpanEnd = spannable
										.getSpanEnd(span);
								mTextBelowImageSpan = s.subSequence(
										mImageSpanToRemoveStart, imageSpanEnd)
										.toString();

								break;	// only take care to remove if you've found a span within start to end

							} else {
								mImageSpanToRemoveStart = -1;	// re-initialize the image start respectivly
							}

						}
					}
					
					// if we found an image span to remove, let's try to also find the suggestion span that sits underneath it
					if (mImageSpanToRemove != null) {
						TeltevikSuggestionSpan[] suggestionSpans = spannable
								.getSpans(mImageSpanToRemoveStart,
										imageSpanEnd,
										TeltevikSuggestionSpan.class);
						if (suggestionSpans != null
								&& suggestionSpans.length > 0) {
							for (TeltevikSuggestionSpan ss : suggestionSpans) {
								int suggestionStart = spannable
										.getSpanStart(ss);
								int suggestionEnd = spannable
										.getSpanEnd(ss);
								
								if (suggestionStart == mImageSpanToRemoveStart && suggestionEnd == imageSpanEnd) {
									mSuggestionSpanForTheReplacedImage = ss;
									break;
								}
							}
						}
						// since there were no spans within the range that was erased 
					} else if (after == 0) {
						// if we couldn't find a span where the text was deleted, perhaps we deleted a marker span without deletion it's text
						TeltevikWordMarkerSpan[] markerSpans = spannable.getSpans(start + count, start + count, TeltevikWordMarkerSpan.class);
						
						// if we found a marker span near where the text was deleted, then remember that marker span,  we might need to do something about the text underneath it
						if (markerSpans != null && markerSpans.length > 0) {
							for (int i=0; i < markerSpans.length; i++) {
								TeltevikWordMarkerSpan span = markerSpans[i];
								
								mMarkerSpanToRemoveStart = spannable.getSpanStart(span);
								int markerSpanEnd = spannable.getSpanEnd(span);
								
								// we need the marker to be within the deleted text
								if (mMarkerSpanToRemoveStart == start && markerSpanEnd == start + count) {
									mMarkerSpanToRemove = span;
									mTextBelowMarkerSpan = s.subSequence(
											mMarkerSpanToRemoveStart, markerSpanEnd)
											.toString();
									
									// remember that the last letter in the marker span will appear only later on, so we'll remember that
									mPlaceToWatchOutForReAddingDeletedTextBelowMarkerSpan = markerSpanEnd - 1;
									break;
								} else {
									mMarkerSpanToRemoveStart = -1;
								}
								
							}
						}
						
					}

					// tracking
					if (mImageSpanToRemove != null) {
						// A reporting failure is only logged. It leaves the recorded deletion
						// state intact.
						try {
							String removedIconPath = mImageSpanToRemove.getIcon().getFileName();
							Phrase p = null;
							String phraseString = null;
							
							if (mSuggestionSpanForTheReplacedImage == null) {
								Log.w(false, TAG,
										"There was no suggestion span for a replaced image span: " + removedIconPath);
								
							} else {
								p = mSuggestionSpanForTheReplacedImage.phrase;
								if (p == null) {
									Log.e(true, TAG, "There is a deleting, but phrase is null: " + removedIconPath);
								} else {
									phraseString = Phrase.getPhraseSubphraseString(
											p.getName(), p.getPartToReplace());
								}
								
							}
							
							AnalyticsReporter.reportPhrasesEvent(PhrasesEventAction.backspaceDelete, mMessageEditor.getMessageId(), p, null, TeltevikStoreManager.isIconUnlocked(mImageSpanToRemove.getIcon()),
									mImageSpanToRemove.getIcon(), mImageSpanToRemove.isFromEmoticonsButton(), mImageSpanToRemove.isFromAppButton(), false, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null);
							
							GoogleAnalyticsReporter.reportEvent(Verbosity.Info, "Deleted Icon", removedIconPath, phraseString, 0);
							AnalyticsReporter.ReportTiming(Verbosity.Verbose, startTime,
									"Performance", "B4 Text Change Processing", String
											.valueOf(s.length()),
									"TeltevikEditTextTextWatcher", "num chars");
							
						} catch (Throwable ex) {
							Log.e(true, TAG, "Caught exception while firing icon deleted event", ex);
						}
					}
				}
				Log.d(TAG, "B4 text changed - end");
			}
		} catch (Throwable ex) {
			Log.e(true, TAG,
					"Caught Exception in beforeTextChanged", ex);

		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (TeltevikPrivateConfig.getInstance().contextualIconSuggestionsEnabled
				|| !TeltevikPrivateConfig.getInstance().debugPerformance) {
			Log.d(TAG, "onTextChanged.  text: " + s + ". start: " + start
					+ ". before: " + before + ". count: " + count);
			if (mImageSpanToRemove != null)
				Log.d(TAG, "onTextChanged: " + (((Spannable) s).getSpanStart(mImageSpanToRemove) >= 0?"true" : "false"));
			
			if (mTextToRemove != null) {
				// Any other insertion at the watched place cancels the pending removal. The
				// comparison ignores case.
				if (!s.subSequence(start, start + count).toString().equalsIgnoreCase(mTextToRemove.toString())) {
					mTextToRemoveStart = -1;
					mTextToRemove = null;
				} else {
					// we continue removing the same text that was there
					mTextToRemove = mTextToRemove.subSequence(0, mTextToRemove.length() - 1);
				}
			}
			
			mNewTextStart = start;
			mNewTextEnd = start + count;
			mNewText = s.subSequence(start, start + count).toString();
			Log.d(TAG, "onTextChanged - End");
		}
	}

	private void showTutorialPopupWindow() {
		Display display = ((WindowManager) mMessageEditor.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Rect rectgle = new Rect();
		Window window = ((Activity) mMessageEditor.getContext()).getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		// The top of the visible frame is used as the status bar height and taken off the screen
		// height below.
		int statusBarHeight = rectgle.top;

		// place the popup window a little above the spannable
		mMarkedWordRect = calculateMarkedWordRect();
		
		// safety measure
		if (mMarkedWordRect == null) {
			Log.w(true, TAG, "mMarkedWordRect is null, so not showing tutorial");
		} else {
		
			mTutorialView.setHighlightEllipseValues(mMarkedWordRect);
			
			ImageView tapInstructionsImage = (ImageView) mTutorialView.findViewById(R.id.teltevik_tutorial_instructions_image);
			DisplayMetrics displaymetrics = new DisplayMetrics();
			((Activity) mMessageEditor.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int[] imageAndMargin = getTapInstructionsImageAndMargin(displaymetrics.widthPixels, displaymetrics.heightPixels - statusBarHeight, mMarkedWordRect);
			tapInstructionsImage.setImageResource(imageAndMargin[0]);
			RelativeLayout.LayoutParams tapInstructionsLayoutParams = (RelativeLayout.LayoutParams) tapInstructionsImage.getLayoutParams();
			tapInstructionsLayoutParams.leftMargin = imageAndMargin[1];
			tapInstructionsLayoutParams.topMargin = imageAndMargin[2];
			tapInstructionsImage.setLayoutParams(tapInstructionsLayoutParams);
			
			// The window is created once. Later shows resize it to the current display size.
			if (mTutorialWindow == null) {
				mTutorialWindow = new TeltevikTutorialPopupWindow(mTutorialView, display.getWidth(), display.getHeight(), true);
			} else {
				mTutorialWindow.setWidth(display.getWidth());
				mTutorialWindow.setHeight(display.getHeight());
			}
			
			
			// The full-screen popup does not interact with the input method.
			mTutorialWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
			
			mTutorialWindow.showAtLocation(mMessageEditor, Gravity.CENTER, 0, 0);
		}	// mMarkedWordRect != null
	}

	/**
	 * Given information about the screen's dimensions and the dimensions of the
	 * marked word, calculate the position of where to put the tap (finger)
	 * instructions.
	 * 
	 * @param width
	 *            Screen's width
	 * @param height
	 *            Adjusted screen height (to take into account the status bar)
	 * @param markedWordRect
	 *            A rect measuring the marked word
	 * @return The drawable resource id, the left margin and the top margin
	 */
	private int[] getTapInstructionsImageAndMargin(int width, int height,
			Rect markedWordRect) {
		int[] ret = null;

		// The word's quadrant picks the image. In the left half the image starts at the word's
		// center; in the right half it ends there. In the upper half it sits below the word; in
		// the lower half it sits above. For example, on a 720x1200 area, a word centered at (500,
		// 900) gets the top-right image with left = 500 - bitmap width and top = rect.top - bitmap
		// height.
		if (width / 2 >= markedWordRect.centerX()) {
			// put it either at the top or the bottom, and on the left
			if (height / 2 >= markedWordRect.centerY()) {
				// bottom
				ret = new int[] { R.drawable.teltevik_tutorial_bottom_left,
						markedWordRect.centerX(), markedWordRect.bottom };
			} else {
				// top
				BitmapDrawable bd = (BitmapDrawable) mMessageEditor.getContext()
						.getResources().getDrawable(
								R.drawable.teltevik_tutorial_top_left);
				ret = new int[] { R.drawable.teltevik_tutorial_top_left,
						markedWordRect.centerX(),
						markedWordRect.top - bd.getBitmap().getHeight() };
			}
		} else {
			if (height / 2 >= markedWordRect.centerY()) {
				// bottom
				BitmapDrawable bd = (BitmapDrawable) mMessageEditor.getContext()
						.getResources().getDrawable(
								R.drawable.teltevik_tutorial_bottom_right);
				ret = new int[] { R.drawable.teltevik_tutorial_bottom_right,
						markedWordRect.centerX() - bd.getBitmap().getWidth(),
						markedWordRect.bottom };

			} else {
				// top
				BitmapDrawable bd = (BitmapDrawable) mMessageEditor.getContext()
						.getResources().getDrawable(
								R.drawable.teltevik_tutorial_top_right);
				ret = new int[] {
						R.drawable.teltevik_tutorial_top_right,
						markedWordRect.centerX() - bd.getBitmap().getWidth(),
						markedWordRect.top - bd.getBitmap().getHeight() };
			}
		}

		return ret;
	}

	private Rect calculateMarkedWordRect() {
		Rect ret = null;
		Rect rectgle = new Rect();
		// The editor's context must be an Activity.
		Window window = ((Activity) mMessageEditor.getContext()).getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		int statusBarHeight = rectgle.top;

		// calculate the position of the marked word
		int start = mEditable.getSpanStart(mTeltevikSuggestionSpanForTutorial);
		int end = mEditable.getSpanEnd(mTeltevikSuggestionSpanForTutorial);

		Point upperLeftCorner = mMessageEditor.getPointOfPositionInText(
				start, true);
		Point lowerRightCorner = mMessageEditor
				.getPointOfPositionInText(end, false);
		if (upperLeftCorner != null && lowerRightCorner != null) {
			int[] location = new int[2];
			mMessageEditor.getLocationOnScreen(location);
			Log.i("LIOR", location[0] + upperLeftCorner.x + ", "
					+ (location[1] + upperLeftCorner.y) + ", "
					+ (location[0] + lowerRightCorner.x) + ", "
					+ (location[1] + lowerRightCorner.y));
			// 7 dp of padding around the word; at density 2.0 that is 14 px. Coordinates are
			// on-screen positions shifted up by the status bar height. The lower corner's y counts
			// up from the editor's bottom edge, so the bottom is the baseline of the word's end.
			// Null is returned if either corner position is unavailable.
			int ellipseMargin = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 7, mMessageEditor
							.getContext().getResources().getDisplayMetrics());
			ret = new Rect(location[0] + upperLeftCorner.x - ellipseMargin,
					location[1] + upperLeftCorner.y - statusBarHeight
							- ellipseMargin, location[0] + lowerRightCorner.x
							+ ellipseMargin, location[1] + mMessageEditor.getHeight()
							- mMessageEditor.getTotalPaddingBottom() - lowerRightCorner.y
							- statusBarHeight + ellipseMargin);
		}

		return ret;
	}

	private void assertWatcherIsThis(ITeltevikTextWatcher watcher) {
		// A mismatch is only logged. Processing continues.
		if (!this.equals(watcher)) {
			Log.e(true, TAG,
					"Removed or added a text watcher which is not this");
		}
	}

	private void cancelTutorial() {
		// Both callers act on the tutorial view, which appears only inside mTutorialWindow, so the
		// window exists here. Without a tutorial phrase, an empty phrase string is reported.
		mTutorialWindow.dismiss();
		
		Phrase phrase = null;
		String phraseString = "";
		if (mTeltevikSuggestionSpanForTutorial != null && mTeltevikSuggestionSpanForTutorial.phrase != null) {
			phrase = mTeltevikSuggestionSpanForTutorial.phrase;
			phraseString = phrase.getPhraseSubphraseString();
		}

		GoogleAnalyticsReporter.reportEvent(Verbosity.Info,
				"Statistics", "Tutorial Canceled", "tutorial display number: "
						+ TutorialsData.timesShowedEditTextTutorial()
						+ ", phrase: " + phraseString, 0);

		AnalyticsReporter.reportEditTextTutorialEvent(
				EditTextTutorialAction.cancelled, mMessageEditor
						.getMessageId(), phrase, TutorialsData
						.timesShowedEditTextTutorial());
	}
}
