/*
 * An EditText that, outside the layout editor, hands touch, key, context-menu, selection and
 * text-watcher calls to a shared common-part object; that object reaches the stock EditText
 * behavior back through the callSuper methods. When a suggestion span is shown through
 * displaySuggestions, a quick-action popup offers the phrase's icons and, if an image already
 * covers the span, a revert item. Picking an item goes through replaceWithIcon or
 * replaceImageWithItsText, which edit the spans while the Teltevik text watcher is detached.
 * setText treats clearing a non-empty text as sending a message, and also decodes incoming text
 * and notifies the common part. One random message id ties all analytics events for the current
 * text together, and onSendingMessage reports what getRecognizedPhrases finds.
 */
package com.teltevik;

import android.content.Context;
import android.graphics.Point;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.data.TeltevikStoreManager;
import com.teltevik.data.JsonParser;
import com.teltevik.data.Phrase;
import com.teltevik.data.TutorialsData;
import com.teltevik.emoticons.button.TeltevikRecentIconsManager;
import com.teltevik.quick.action.ActionItem;
import com.teltevik.quick.action.QuickAction;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TeltevikEditText extends EditText implements ISuggestionDisplayer, ITeltevikGestureResponder, ITeltevikTextEditor{

	private static final String TAG = "TeltevikEditText";
	/**
	 * Icon id looked up in the parser to build the revert item, which is shown only when an image
	 * already covers the span.
	 */
	private static final int REVERT_TO_TEXT = 374;
	/**
	 * Action id of the revert item. Icon items use their 0-based popup position as id, so a
	 * negative id lets the click listener tell the revert item apart.
	 */
	private static final int REMOVE_ICON_ID = -1;
	/**
	 * Created only outside the layout editor, and every Teltevik behavior in this class goes
	 * through it.
	 */
	private TeltevikEditTextAndTextViewCommonPart mTeltevikEditTextAndTextViewerCommonPart;
	/**
	 * Links the tapped, selected, sent and message-sent analytics events of one message. setText
	 * replaces it with a fresh random UUID whenever it receives a different text object.
	 */
	private UUID mMessageId = UUID.randomUUID();
	
	/**
	 * A phrase found in the text, together with the image span that covers exactly its range (if
	 * any) and where that image came from. Only getRecognizedPhrases fills in the icon and the two
	 * source flags.
	 */
	public class RecognizedPhrase {
		public Phrase phrase;
		IconData icon;
		boolean fromButton;
		boolean fromApp;

		RecognizedPhrase (Phrase p) { 
			phrase = p;
			icon = null;
			fromButton = false;
			fromApp = false;
		}
		
		/**
		 * A phrase counts as covered only when getRecognizedPhrases found an image span with
		 * exactly the same start and end.
		 */
		boolean isCoveredByImage () {
			boolean res = (icon!=null);
			return res;
		}
	}
	
    /**
     * Passes null attributes, so the common part is set up the same way as in the two-argument
     * constructor.
     */
    public TeltevikEditText(Context context) {
        this(context, null);
    }

    public TeltevikEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor no common part is created, and the Teltevik behaviour is skipped.
        if (!isInEditMode()) {
            mTeltevikEditTextAndTextViewerCommonPart = new TeltevikEditTextAndTextViewCommonPart(this);
        }        
    }

    public TeltevikEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            mTeltevikEditTextAndTextViewerCommonPart = new TeltevikEditTextAndTextViewCommonPart(this);
        }        
    }
    
    /**
     * The common part decides how to handle the menu item and can reach the stock handler through
     * callSuperOnTextContextMenuItem. Any Throwable is logged and the item is reported as handled
     * (true), so a failure never propagates to the framework.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
    	try {
    		return mTeltevikEditTextAndTextViewerCommonPart.onTextContextMenuItem(id);
    	} catch (Throwable e) {
    		Log.e(true, TAG, "Caught Exception onTextContextMenuItem. id is: " + id, e);
    		return true;
    	}
    }

    /**
     * The same pattern as the context-menu override: the call is delegated, and on any Throwable
     * it is logged and the key event is reported as consumed.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
    	try {
    		return mTeltevikEditTextAndTextViewerCommonPart.dispatchKeyEventPreIme(event);
    	} catch (Throwable e) {
    		Log.e(true, TAG, "Caught Exception in dispatchKeyEventPreIme. Event is: " + event, e);
    		return true;
    	}
    }

    /**
     * Delegated like the other input overrides. A failure consumes the touch event, so the stock
     * handler does not see it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	try{
    		return mTeltevikEditTextAndTextViewerCommonPart.onTouchEvent(ev);
    	} catch (Throwable e) {
    		Log.e(true, TAG, "Caught excedption in onTouchEvent. Event is: "+ev, e);
    		return true;
    	}
    }

    /**
     * Builds and shows the icon popup for one suggestion span. It anchors the popup to the span's
     * range, adds icons up to the configured limit plus an optional revert item, and highlights
     * word markers while the popup is open. It then reports the tap and installs the listener that
     * applies the user's choice.
     */
    @Override
    public void displaySuggestions(final TeltevikSuggestionSpan suggestionSpan, final JsonParser parser) {

    	final long startTime = System.currentTimeMillis();

    	final Phrase phrase = suggestionSpan.phrase;

    	Spannable text = getText();
    	int[] startEnd = new int[2];

    	startEnd[0] = text.getSpanStart(suggestionSpan);
    	startEnd[1] = text.getSpanEnd(suggestionSpan);
    	Utils.setMaxMinStartEnd(startEnd);

    	final int start = startEnd[0];
    	final int end = startEnd[1];

    	// Two points, used at the end as the popup's anchors above and below the text line. A null
    	// result stops everything before any popup item or analytics is produced.
    	Point[] centerPoints = mTeltevikEditTextAndTextViewerCommonPart.calculateCenterPointsForAboveAndBelowLine (start, end);

    	if (null == centerPoints) {
    		Log.w(true, TAG, "Not displaying suggestions since cannot calculate center point of text in the control");
    		return;
    	}

    	IconData[] icons = phrase.icons;
    	final QuickAction quickAction = mTeltevikEditTextAndTextViewerCommonPart.createAndSetNewQuickAction(this, parser, true);

    	// Records when the user touched outside the popup so the suggestion span knows when it was
    	// dismissed. Returning false lets the popup go on with its own handling of that touch.
    	quickAction.setTouchInterceptor(new OnTouchListener() {
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
    				suggestionSpan.setDismissEventTime(event.getEventTime());
    			}
    			return false;
    		}
    	});

    	// Word markers inside the span are shown as selected while the popup is open and are
    	// unselected by the dismiss listener. That listener is installed only when at least one
    	// marker exists.
    	final TeltevikWordMarkerSpan[] wordMarkerSpans = getText().getSpans(start, end, TeltevikWordMarkerSpan.class);
    	for (TeltevikWordMarkerSpan finalWordMarkerSpan : wordMarkerSpans) {
    		finalWordMarkerSpan.setSelected(this, true);
    	}
    	if (wordMarkerSpans.length > 0) {
    		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
    			@Override
    			public void onDismiss() {
    				for (TeltevikWordMarkerSpan finalWordMarkerSpan : wordMarkerSpans) {
    					finalWordMarkerSpan.setSelected(TeltevikEditText.this, false);
    				}
    			}
    		});
    	}

    	// pos counts the items added so far and is also each icon item's action id, so the ids run
    	// 0, 1, 2… in popup order.
    	int pos = 0;
    	StringBuilder iconPathsBuilder = new StringBuilder();
    	final List<String> iconNamesList = new ArrayList<String>();

    	//add the images
    	for (IconData icon : icons) {

    		String iconPath = icon.getFileName();
    		ActionItem item = new ActionItem(pos, null, icon, icon);
    		iconPathsBuilder.append(iconPath);
    		iconNamesList.add(iconPath);
    		iconPathsBuilder.append(", ");

    		quickAction.addActionItem(item);
    		pos++;

    		// The limit is checked after an icon is added. With a limit of 5, exactly five icons
    		// go in, and a limit of 0 or less still lets the first icon in.
    		if (pos >= TeltevikPrivateConfig.getInstance().maxNumberOfIconsInSuggestionPopup) {
    			Log.w(true, TAG, "Not taking more icons to suggestion popup because reached limit set in config of: " + pos);
    			break;
    		}   				
    	}

    	// Only the first image span in the range is used. It is the image currently shown over the
    	// phrase, and both the revert item and the "Switched Icon" report depend on it.
    	final ITeltevikImageSpan[] imageSpans = getText().getSpans(start, end, ITeltevikImageSpan.class);
    	final ITeltevikImageSpan imageSpan = imageSpans.length > 0 ? imageSpans[0]: null;
    	final IconData iconOnText = imageSpan == null ? null: imageSpan.getIcon();

    	 //adds revert to text icon
    	if (null != imageSpan) {
    		IconData revertToTextIcon = parser.getIconById(REVERT_TO_TEXT);

    		if (null == revertToTextIcon) {
    			Log.v(TAG, "Revert to text icon does not exist. Icon name: " + (revertToTextIcon == null? null: revertToTextIcon.getFileName()));
    		}
    		else {
    			ActionItem item = new ActionItem(REMOVE_ICON_ID, null, imageSpan, revertToTextIcon);

    			quickAction.addActionItem(item);
    			iconPathsBuilder.append(revertToTextIcon.getFileName());
    			iconNamesList.add(revertToTextIcon.getFileName());

    			pos++;
    		}
    	}

    	// The total of icon items plus the revert item, held final so the click listener can put
    	// it into its timing label.
    	final int numOfIcons = pos;
    	
    	// With nothing to show, the method returns before any analytics is reported and before the
    	// popup is shown.
    	if(numOfIcons == 0){
    		Log.e(true, TAG, "Could not load any icon files, although they are in the icon map!. Map version is: " + parser.getKeywordsVersion());
    		return;
    	}

    	//report the number of images we got.
    	GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Display Suggestions", phrase.getPhraseSubphraseString(), iconPathsBuilder.toString(), 0);
    	String[] iconNames = null;
    	if (iconNamesList.size() > 0) {
    	    iconNames = new String[iconNamesList.size()];
    	    iconNamesList.toArray(iconNames);
    	}
    	// Reports a "tapped" event with all of the phrase's icons, the image currently on the
    	// text, and that image's button/app source flags. The remaining arguments are left at zero
    	// or null.
    	AnalyticsReporter.reportPhrasesEvent(
    		AnalyticsReporter.PhrasesEventAction.tapped, mMessageId, phrase, icons, 
    		false, 
    		iconOnText, 
    		(imageSpan == null)? false: imageSpan.isFromEmoticonsButton(), 
   			(imageSpan == null)? false: imageSpan.isFromAppButton(),
   			false,
   			null,
   			0, 
   			null,
   			0, 
   			0, 
   			0,
   			0,
   			0,
   			0,
   			0, 
   			0,
   			0,
   			null, 
   			null);

    	// Start of the interval measured until the user picks an item, reported in the click
    	// listener.
    	final long startTimeUserInPopup = System.currentTimeMillis();

    	// pos is the item's position in the popup, while the action id stored on the item decides
    	// between revert and icon selection.
    	quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
    		@Override
    		public void onItemClick(QuickAction quickAction, final int pos, int actionId) {
    			try {
    				Phrase phrase = suggestionSpan.phrase;

    				AnalyticsReporter.ReportTiming(
    					TeltevikConfiguration.Verbosity.Info, 
    					startTimeUserInPopup, 
    					"User Action", 
    					"Time To Select Icon", 
    					phrase.getPhraseSubphraseString() + " " + Integer.toString(numOfIcons) + " images displayed", 
    					TAG, 
    					"The phrase");

    				final ActionItem item = quickAction.getActionItem(pos);

    				IconData finalIcon = null;
    				// Analytics label for a revert, completed below with the file name of the
    				// removed icon.
    				String selectedIconPath = "X_delete - ";
    				ITeltevikImageSpan finalSelectedImageSpan = imageSpan;
    				IconData finalIconOnText = iconOnText;

    				// Revert item: the image is removed and its text restored. keepSuggestionSpan
    				// is false, so the suggestion span removed with the image is not put back.
    				if (item.getActionId() == REMOVE_ICON_ID) {
    					replaceImageWithItsText(finalSelectedImageSpan, suggestionSpan, false);
    					selectedIconPath += imageSpan.getIcon().getFileName();
    					AnalyticsReporter.reportPhrasesEvent(
    						AnalyticsReporter.PhrasesEventAction.popupDelete, 
    						mMessageId, 
    						phrase, 
    						null, 
    							TeltevikStoreManager.isIconUnlocked(imageSpan.getIcon()), 
    						finalIconOnText, 
    						(finalSelectedImageSpan == null)? false: finalSelectedImageSpan.isFromEmoticonsButton(), 
    						(finalSelectedImageSpan == null)? false: finalSelectedImageSpan.isFromAppButton(),
    						false,
    						null,
    						0, 
    						null,
    						0, 
    						0, 
    						pos+1,
    						iconNamesList.size(),
    						0,
    						0,
    						0, 
    						0,
    						0,
    						null,
    						null);
    				} else {
    					// For an icon item the tag is the chosen IconData. Any image already on
    					// the span is replaced by the new icon through replaceWithIcon.
    					finalIcon = (IconData) item.getTag();
    					onSuggestionSelected(finalIcon, finalSelectedImageSpan, suggestionSpan, parser);
    					selectedIconPath = finalIcon.getFileName();

    					TeltevikRecentIconsManager.addRecentIcon(finalIcon.id);

    					// The reported position is 1-based (pos+1). The total is
    					// iconNamesList.size(), which includes the revert item when it was added.
    					AnalyticsReporter.reportPhrasesEvent(
							AnalyticsReporter.PhrasesEventAction.selected, 
							mMessageId, 
							phrase, 
							new IconData[] {finalIcon}, 
							TeltevikStoreManager.isIconUnlocked(finalIcon), 
							finalIconOnText, 
							(finalSelectedImageSpan == null)? false: finalSelectedImageSpan.isFromEmoticonsButton(), 
	   						(finalSelectedImageSpan == null)? false: finalSelectedImageSpan.isFromAppButton(),
	   						false,
	   						null,
	   						0, 
	   						null,
	   						0, 
	   						0, 
	   						pos+1,
	   						iconNamesList.size(),
	   						0,
	   						0,
	   						0, 
	   						0,
	   						0,
	   						null,
	   						null);
    				}

    				GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Picked Icon", phrase.getPhraseSubphraseString(), selectedIconPath, 0);
    				// Sent only when an image was already on the span, labeled "old file - new
    				// label". For a revert, the new label is the "X_delete - …" string.
    				if (null != finalSelectedImageSpan) {
    					GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Switched Icon", phrase.getPhraseSubphraseString(), finalSelectedImageSpan.getIcon().getFileName() + " - " + selectedIconPath, 0);
    				}

    			} catch (Throwable e) {
    				// Failures while applying the choice are logged and swallowed, so the popup
    				// callback never throws.
    				Log.e(true, TAG, "Caught excedption in onItemClick. Pos is: "+pos+". Action id: "+actionId, e);
    			}

    		}
    	});

    	quickAction.show(centerPoints[0], centerPoints[1]);

    	// Increments the tutorial counter each time a popup is actually shown.
    	TutorialsData.setTimesUserClickedOnSuggestions(TutorialsData.getTimesUserClickedOnSuggestions() + 1);

    	// Measures the total time from entering this method to showing the popup.
    	AnalyticsReporter.ReportTiming(
			TeltevikConfiguration.Verbosity.Verbose, 
			startTime, 
			"Performance", 
			"Display Suggestions Popup", 
			"displayed " + String.valueOf(icons.length) + " images", 
			TAG, 
			"num icons");
    }

    /**
     * Applies the phrase's first icon directly, without a popup. With no icons it only logs. No
     * existing image is passed in, so the span is assumed to hold text.
     */
    void replaceSuggestionWithIcon (TeltevikSuggestionSpan suggestionSpan, JsonParser parser) {
    	Phrase phrase = suggestionSpan.phrase;
    	IconData[] icons = phrase.icons;

    	if (null == icons || icons.length == 0) {
    		Log.w(true, TAG, "No icons for phrase: " + phrase + " . Keywords version is: " + parser.getKeywordsVersion());
    		return;
    	}

    	IconData replacementIcon = icons[0];
    	onSuggestionSelected(replacementIcon, null, suggestionSpan, parser);
    }

    /**
     * Puts selectedIcon over the suggestion span's text, then moves the selection to match the
     * shortened or lengthened text. It appends a space when the caret lands at the very end.
     */
    private void replaceWithIcon (IconData selectedIcon, ITeltevikImageSpan imageSpanToReplace, TeltevikSuggestionSpan suggestionSpan, JsonParser parser, boolean fromEmoticonsButton) {
    	
    	// The Teltevik text watcher stays detached for all edits below. It must be re-added on
    	// every path, as it is at the end.
    	mTeltevikEditTextAndTextViewerCommonPart.removeTheTeltevikTextWatcher();
    	
    	// If an image is already there, its text is restored first and the suggestion span is
    	// re-attached over it. That way, the offsets read next describe the text form.
    	if (imageSpanToReplace != null) {
    		replaceImageWithItsText(imageSpanToReplace, suggestionSpan, true);
    	}

    	// Offsets are captured before insertion because the icon text changes the length of the
    	// span's range.
    	int suggestionSpanStart = getText().getSpanStart(suggestionSpan);
    	int suggestionSpanEnd = getText().getSpanEnd(suggestionSpan);
    	int originalSelectionStart = getSelectionStart();
    	int originalSelectionEnd = getSelectionEnd();

    	TeltevikIconConverter.insertTeltevikIconToText(getContext(), getText(), suggestionSpan, selectedIcon, mTeltevikEditTextAndTextViewerCommonPart, parser, fromEmoticonsButton,  false);

    	// Example: the span covers "love" (4 chars) and the icon's replacement text is 2 chars
    	// long, so countCharsRemoved is 2 and a caret at 10 after the span moves to 8. A longer
    	// replacement makes the count negative, and offsets move forward.
    	int partThatGotReplaced = suggestionSpanEnd - suggestionSpanStart;
    	int afterImageAddedCursorEnd = selectedIcon.getUnicodeToReplaceText().length();
    	int countCharsRemoved = partThatGotReplaced - afterImageAddedCursorEnd;

    	// Passes the same Editable object back in. In the overriding setText, old equals text, so
    	// the message id is kept and no send check or decoding runs, but the stock setText and the
    	// common part's onSetText still run.
    	setText(getText());

    	// A selection that overlaps the replaced span is collapsed to the end of the icon. A
    	// selection fully before it is kept, and offsets at or after the span end are shifted
    	// back.
    	if (!(originalSelectionStart < suggestionSpanEnd && originalSelectionEnd > suggestionSpanStart)) {
    		// Moving the pointer according to the change caused by removing the icon (if there is a part removed)
    		if (originalSelectionEnd >= suggestionSpanEnd) {
    			originalSelectionEnd = originalSelectionEnd - countCharsRemoved;
    		}
    		if (originalSelectionStart >= suggestionSpanEnd) {
    			originalSelectionStart = originalSelectionStart - countCharsRemoved;
    		}
    		setSelection(originalSelectionStart, originalSelectionEnd);
    	}
    	else {
    		setSelection(suggestionSpanEnd - countCharsRemoved);
    	}
    	        		
    	// add a SPACE when the careat comes in the end of the text
    	if (getText().length() == originalSelectionStart && originalSelectionStart == suggestionSpanEnd - countCharsRemoved) {
    		getText().append(" ");
    		setSelection(originalSelectionStart + 1);
    	}
    	
		// Re-attaches the watcher detached at the top, once all edits and selection changes are
		// done.
		mTeltevikEditTextAndTextViewerCommonPart.addTheTeltevikTextWatcher();
    }

    /**
     * When the config forces it, the no-extract flag is added to both the outgoing EditorInfo and
     * the view's own IME options before the stock connection is built.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (TeltevikPrivateConfig.getInstance().isImeFlagNoExtractUiForced) {
            outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
            setImeOptions(outAttrs.imeOptions);
        }
        return super.onCreateInputConnection(outAttrs);
    }

    /**
     * Selections made from the popup or by replaceSuggestionWithIcon are always marked as not
     * coming from the emoticons button.
     */
    private void onSuggestionSelected(IconData selectedIcon, ITeltevikImageSpan imageToRemove, TeltevikSuggestionSpan suggestionSpan, JsonParser parser) {
    	replaceWithIcon(selectedIcon, imageToRemove, suggestionSpan, parser, false);
    }

    /**
     * Turns an image back into text. The restored text is the suggestion's original text when it
     * equals the phrase's part to replace ignoring case (so "LOVE" stays "LOVE"); otherwise it is
     * the phrase's own part. The suggestion span is re-attached only if asked.
     */
    private void replaceImageWithItsText(final ITeltevikImageSpan imageSpan, final TeltevikSuggestionSpan suggestionSpan, boolean keepSuggestionSpan) {
    	Editable text = getText();

    	// Offsets are read before the spans are removed, because a span no longer attached reports
    	// -1 as its start and end.
    	int spanStart = text.getSpanStart(imageSpan);
    	int spanEnd = text.getSpanEnd(imageSpan);

    	text.removeSpan(imageSpan);
    	text.removeSpan(suggestionSpan);
    	
    	// Loading image spans also need the common part told of their removal.
    	if(imageSpan.isLoadingImageSpan()) {
			mTeltevikEditTextAndTextViewerCommonPart.onRemoveLoadingImageSpan((TeltevikLoadingImageSpan)imageSpan);
		}

    	Phrase phrase = imageSpan.getPhrase();
    	
    	if (suggestionSpan.originalText.equalsIgnoreCase(phrase.getPartToReplace())) {
    		text.replace(spanStart, spanEnd, suggestionSpan.originalText);
    	} else {
    		text.replace(spanStart, spanEnd, phrase.getPartToReplace());
    	}
    	
    	if (keepSuggestionSpan) {
    		// The re-attached span covers the restored part from the image's old start.
    		// SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of it.
    		int end = spanStart + imageSpan.getPhrase().getLengthOfPartToReplace();
        	text.setSpan(suggestionSpan, spanStart, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	}
    }
    
    @Override
    public void onSingleTap(MotionEvent ev) {
    	try{
    		// -1 means the touch did not fall on a text position, and nothing else happens.
    		int pos = mTeltevikEditTextAndTextViewerCommonPart.getPositionOfTouchEventInText(ev);
    		Log.d(TAG, "pos of touch event in text: " + pos);

    		if (pos != -1) {
    			Editable text = getText();
    			// Only the first suggestion span at the touched position handles the tap. It gets
    			// the event time for ACTION_DOWN and -1 otherwise.
    			TeltevikSuggestionSpan[] spans = text.getSpans(pos, pos, TeltevikSuggestionSpan.class);

    			if (spans.length != 0) {
    			    long up = -1;
    			    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
    			    	up = ev.getEventTime();
    			    }

    			    spans[0].onClick(this, up);
    			}
    		}

    	} catch (Throwable e) {
    		
    		Log.e(true, TAG, "Caught excedption in onSingleTap. Event is: "+ev, e);
    	}
    }

	/**
	 * The callSuper methods give the common part a way to run stock EditText behavior without
	 * re-entering the overrides in this class.
	 */
	@Override
	public boolean callSuperOnTextContextMenuItem(int id) {
		return super.onTextContextMenuItem(id);
	}

	@Override
	public boolean callSuperOnTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public boolean callSuperDispatchKeyEventPreIme(KeyEvent event) {
		return super.dispatchKeyEventPreIme(event);
	}

	/**
	 * Every read of the text first makes sure Teltevik is initialized, except in the layout editor.
	 */
	@Override
	public Editable getText() {
		if (!this.isInEditMode()) {
			TeltevikStatics.makeSureTeltevikIsInitialized(false);
		}
		return super.getText();
	}
	
	@Override
	public void setText(final CharSequence text, boolean callSuperSetText) {
	    // true bypasses all Teltevik processing. false goes through the overriding setText,
	    // including the send check and decoding.
	    if (callSuperSetText) {
	        super.setText(text, BufferType.EDITABLE);
	    } else {
	        this.setText(text, BufferType.EDITABLE);
	    }
	}

	/**
	 * If getText throws ClassCastException, an empty Editable stands in, so
	 * Teltevik.getOriginalString always gets a value.
	 */
	public String getOriginalText(){
		Editable old;
		try {
			old = getText();
		} catch (ClassCastException e){
			old = Editable.Factory.getInstance().newEditable("");
			Log.v(TAG, "set text cast exception caught");
		}
		
		return Teltevik.getOriginalString(getContext(), old);
	}
	
	// Reports the current text as a sent message, along with the phrases recognized in it
	public void onSendingMessage() {
		Log.d(TAG,"On message sent called");
		
		Editable oldText;
		try {
			oldText = getText();
		} catch (ClassCastException e){
			oldText = Editable.Factory.getInstance().newEditable("");
			Log.v(TAG, "cast exception caught in on send message");
		}
		
		// An empty text is only logged, and no activity time or analytics is recorded.
		if (TextUtils.isEmpty(oldText)) {
    		Log.w(true, TAG, "onSendingMessage called when old text is null or empty");
    	}
    	else {
    		TeltevikServiceUtils.setLastUserActivityTime(this.getContext(), System.currentTimeMillis());
    		
    		JsonParser parser = TeltevikPhraseReplacementData.getDataParser();
    		GoogleAnalyticsReporter.reportCustomDimention(4, parser.getKeywordsVersion());
    		
    		String finalText = getOriginalText();
			GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Statistics", "Message Sent", finalText, finalText.length());
			AnalyticsReporter.reportMessageSentEvent(mMessageId, finalText);
			
    		// Reporting the recognized phrases:
    		ArrayList<RecognizedPhrase> rps = getRecognizedPhrases (true);
    		
    		// orderIndex is the 1-based position of each recognized phrase and is reported with
    		// each of its events.
    		int orderIndex = 0;
    		if (null != rps && rps.size() >0) {
    			for (TeltevikEditText.RecognizedPhrase rp: rps) {
    				orderIndex++;

    				Phrase phrase = rp.phrase;
    				// Label for the sent-phrase report: "Not Replaced", the icon's file name, or
    				// that name prefixed with its source.
    				String replacedIconName = "Not Replaced";
    				if (rp.isCoveredByImage()) {
    					replacedIconName = rp.icon.getFileName();
    					
    					if (rp.fromButton) {
    						replacedIconName = "From button: " + replacedIconName; 
    					} else if (rp.fromApp) {
    						replacedIconName = "From app: " + replacedIconName;
    					}
    				}
    				
    				if (null != phrase) {
    					GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Sent Phrase Statistics",
    							phrase.getPhraseSubphraseString(), replacedIconName, 0);
    					
    					// A "suggested" event goes out for every phrase not placed by the
    					// emoticons button or the app, whether or not an icon now covers it.
    					if (!rp.fromButton && !rp.fromApp) {
    						AnalyticsReporter.reportPhrasesEvent(
    							AnalyticsReporter.PhrasesEventAction.suggested, 
    							mMessageId, 
    							phrase, 
    							null, 
    							false, 
    							null, 
    							rp.fromButton, 
    							rp.fromApp,
    							false,
    							null,
    							0, 
    							null,
    							0,
    							0, 
    							0,
    							0,
    							0, 
    							0,
    							0,
    							0, 
    							orderIndex,
    							null, 
    							null);
    					}
    					
    					// Covered phrases report "sent" with their icon unless the icon came from
    					// the app; those go through reportAppIcon below instead.
    					if (rp.isCoveredByImage() && !rp.fromApp) {
    						AnalyticsReporter.reportPhrasesEvent(
                                AnalyticsReporter.PhrasesEventAction.sent, 
                                mMessageId, 
                                phrase, 
                                new IconData[]{rp.icon}, 
                                    TeltevikStoreManager.isIconUnlocked(rp.icon), 
                                null, 
                                rp.fromButton, 
                                rp.fromApp,
                                false,
                                null,
                                0, 
                                null,
                                0, 
                                0, 
                                0, 
                                0,
                                0, 
                                0,
                                0,
                                0,
                                orderIndex,
                                null,
                                null);
    					}
    					
    					// If the icon was sent from the app, we want to report it to the server
    					if (rp.isCoveredByImage() && rp.fromApp) {
    						Log.d(TAG, "Reporting icon from app");
    						AnalyticsReporter.reportAppIcon(rp.icon, orderIndex, mMessageId);
    					}

    				} else {
    					Log.e(true, TAG, "phrase is null");
    				}
    			}
    		}            		
    	}
	}
	
	// Setting an empty text over a non-empty one counts as sending the message, unless the app reports sending itself
	@Override
	public void setText(CharSequence text, BufferType type) {
		Log.d(TAG,"setText Start");
		if (this.isInEditMode()) {
			super.setText(text, type);
		}
		else {
			TeltevikStatics.makeSureTeltevikIsInitialized(false);
			try{
				// Null becomes an empty string, so clearing with null also takes part in the send
				// check.
				if (null == text) {
					text = "";
				}
				
				Editable old;
				try {
					old = getText();
				} catch (ClassCastException e){
					old = Editable.Factory.getInstance().newEditable("");
					Log.v(TAG, "set text cast exception caught");
				}
	    		
	    		// A send is triggered when the new text is empty, the old one is not, and the app
	    		// does not call onSendingMessage itself. Clearing "hi" triggers it once; setting
	    		// "" on an already empty field does not.
	    		if(text.length() == 0 && old != text && old.length() > 0 && !TeltevikPrivateConfig.getInstance().appIsCallingOnSendingMessage) {
	    			onSendingMessage();
	    		}
	    		
	    		// This compares object identity, not content, so re-setting equal text in a new
	    		// object still starts a new message id.
	    		if (old != text) {
	    			Log.i(TAG, "Setting a new text");
	    			mMessageId = UUID.randomUUID();
	    		}
	    		else {
	    			Log.i(TAG, "Setting the same text");
	    		}
	    		
	    		try {
	    			// Decoding works on a fresh Editable built from the text, and only when the
	    			// common part exists and the text is a new object. Empty text skips decoding.
	    			if (null != mTeltevikEditTextAndTextViewerCommonPart && text != old) {
			    		text = Editable.Factory.getInstance().newEditable(text);

			    		JsonParser parser = TeltevikPhraseReplacementData.getDataParser();
			    		
			    		if (text.length() > 0) {
			    			Log.d(TAG,"Start decode");
				    		TeltevikIconConverter.decodeMessage(getContext(), (Editable)text, this, null, mTeltevikEditTextAndTextViewerCommonPart, parser, null, false);
				    		Log.d(TAG,"End decode");
			    		}
		    		}    		
	    			
	    			Log.d(TAG,"superSetText Start");
		    		// The stock setText receives the decoded copy, and the common part then gets
		    		// both the new and the old text.
		    		super.setText(text, type);
		    		Log.d(TAG,"superSetText End");
		    		
		    		if (null != mTeltevikEditTextAndTextViewerCommonPart) {
		    			mTeltevikEditTextAndTextViewerCommonPart.onSetText(text, old);
		    		}
		    		
		    	} catch (IndexOutOfBoundsException e) { 
		    		// IndexOutOfBoundsException is caught here so its log also shows the buffer
		    		// type; any other Throwable reaches the outer catch.
		    		Log.e(true, TAG, "Caught IndexOutOfBoundsException in setText. Text is: " + text + " . Type is: " + type.toString(), e);
		    	}
	    		
	    		Log.d(TAG,"setText End");
			} catch (Throwable e) {
				Log.e(true, TAG, "Caught excedption in setText. Text is: "+text, e);
			}
		}
    }

	/**
	 * Makes two passes over the text. First, each suggestion span is paired with an image span of
	 * identical range; covered ones are kept only when addImagesFromApp is true. Second, image
	 * spans with no exact-range suggestion span are collected, again only when addImagesFromApp is
	 * true. Example: with false, the result holds only phrases still shown as text.
	 */
	public ArrayList<RecognizedPhrase> getRecognizedPhrases(boolean addImagesFromApp) {
		Editable editable = getText();
		ArrayList<RecognizedPhrase> retList = new ArrayList<RecognizedPhrase>();

		if (editable == null || editable.length() <= 0) {
			return retList;
		}

		TeltevikSuggestionSpan[] spans = editable.getSpans(0, editable.length(), TeltevikSuggestionSpan.class);
		int startSpan, endSpan;
		if(spans != null && spans.length > 0) {

			for(TeltevikSuggestionSpan span: spans) {
				startSpan = editable.getSpanStart(span);
				endSpan = editable.getSpanEnd(span);
				RecognizedPhrase rp = new TeltevikEditText.RecognizedPhrase(span.phrase);
				ITeltevikImageSpan[] imsps = editable.getSpans(startSpan, endSpan, ITeltevikImageSpan.class);
				if(imsps != null && imsps.length > 0) {
					for(ITeltevikImageSpan imsp: imsps) {
						int imspStart = editable.getSpanStart(imsp);
						int imspEnd = editable.getSpanEnd(imsp);
						// Only an exact range match counts. If several images match, the last one
						// in the array wins.
						if(imspStart == startSpan && imspEnd == endSpan) {
							rp.icon = imsp.getIcon();
							rp.fromButton = imsp.isFromEmoticonsButton();
							rp.fromApp = imsp.isFromAppButton();
						}
					}
				}
				if(!rp.isCoveredByImage() || addImagesFromApp) {
					retList.add(rp);
				}
			}
		}
		
		ITeltevikImageSpan[] imsps = editable.getSpans(0, editable.length(), ITeltevikImageSpan.class);

		// check for icons that are not covered by a suggestion span
		if(imsps != null && imsps.length > 0) {

			for(ITeltevikImageSpan imsp: imsps) {
				int imspStart = editable.getSpanStart(imsp);
				int imspEnd = editable.getSpanEnd(imsp);

				RecognizedPhrase rp = new TeltevikEditText.RecognizedPhrase(imsp.getPhrase());
				spans = editable.getSpans(imspStart, imspEnd, TeltevikSuggestionSpan.class);
				boolean useIconFromApp = false;
				if(spans != null && spans.length > 0) {
					for(TeltevikSuggestionSpan span: spans) {
						int ssStart = editable.getSpanStart(span);
						int ssEnd = editable.getSpanEnd(span);
						if(ssStart == imspStart && ssEnd == imspEnd) {
							useIconFromApp = true;
							break;
						}
					}
				}
				// An image with no matching suggestion span gets its own entry, carrying the
				// image's phrase, icon and source flags.
				if(!useIconFromApp) {
					rp.icon = imsp.getIcon();
					rp.fromButton = imsp.isFromEmoticonsButton();
					rp.fromApp = imsp.isFromAppButton();
					if(addImagesFromApp){
						retList.add(rp);
					}
					Log.d(TAG, "Found icon from app");
					if(!rp.fromApp) {
						Log.w(false, TAG, "Found icon whitout suggestion span which is not from the app");
					}
				}
			}
		}
		return retList;
	}

    @Override
    public void setSelection(int start, int stop) {
    	try{
    		// Selection overrides are all routed through the common part, and errors are logged
    		// and swallowed. The stock versions are reached through callSuperSetSelection and the
    		// related methods.
    		mTeltevikEditTextAndTextViewerCommonPart.setSelection(start, stop);
    	} catch (Throwable e) {
    		Log.e(true, TAG, "Caught excedption in setSelection. Start is: "+start+". stop is: "+stop, e);
    	}
    }

    @Override
    public void setSelection(int index) {
    	try{ 
    		if (null != mTeltevikEditTextAndTextViewerCommonPart) {
    			mTeltevikEditTextAndTextViewerCommonPart.setSelection(index);
    		}
    	} catch (Throwable e) {
    		Log.e(true, TAG, "Caught excedption in setSelection. index is: "+index, e);
    	}
    }
    
    @Override
    public void extendSelection(int index) {
    	try{
    		mTeltevikEditTextAndTextViewerCommonPart.extendSelection(index);
    	} catch (Throwable e) {
    		Log.e(true, TAG, "Caught excedption in extendSelection. index is: "+index, e);
    	}
    }
    
    @Override
    public void selectAll() {
    	try{
    		mTeltevikEditTextAndTextViewerCommonPart.selectAll();
    	} catch (Throwable e) {
    		Log.e(true, TAG, "Caught excedption in selectAll", e);
    	}
    }
    
    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
    	// Adding and removing text watchers goes through the common part, which can reach the
    	// stock list via the callSuper methods below.
    	mTeltevikEditTextAndTextViewerCommonPart.removeTextChangedListener(watcher);
    }
    
    @Override
    public void addTextChangedListener(TextWatcher watcher) {
    	mTeltevikEditTextAndTextViewerCommonPart.addTextChangedListener(watcher);
    }

	@Override
	public void callSuperSetSelection(int start, int stop) {
		super.setSelection(start, stop);
	}

	@Override
	public void callSuperSetSelection(int index) {
		super.setSelection(index);
	}

	@Override
	public void callSuperExtendSelection(int index) {
		super.extendSelection(index);
	}

	@Override
	public void callSuperSelectAll() {
		super.selectAll();
	}

	@Override
	public void callSuperRemoveTextChangedListener(TextWatcher watcher) {
		super.removeTextChangedListener(watcher);
	}

	@Override
	public void callSuperAddTextChangedListener(TextWatcher watcher) {
		super.addTextChangedListener(watcher);
	}
    
	@Override
	protected void onDetachedFromWindow() {
		// The common part is told before the stock detach runs. For layout, it is notified after
		// the stock layout, so it sees the new positions.
		mTeltevikEditTextAndTextViewerCommonPart.onDetachFromWindow();
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mTeltevikEditTextAndTextViewerCommonPart.onLayoutCalled();
	}
	
	Point getPointOfPositionInText(int position, boolean bottom) {
		return mTeltevikEditTextAndTextViewerCommonPart.getPointOfPositionInText(position, bottom);
	}
	
	public void insetTextCoveredWithIcon(IconData icon, int start, int end, Phrase phrase, JsonParser parser, boolean fromEmoticonsButton) {
		Log.d(TAG, "in insetTextCoveredWithIcon");

		this.mTeltevikEditTextAndTextViewerCommonPart.removeTheTeltevikTextWatcher();

		String replacementText = phrase.getName();
		getText().replace(start, end, replacementText, 0, replacementText.length());
		setSelection(start + replacementText.length());

		int suggestionSpanStart = start + phrase.getIndexOfPartToReplaceInPhrase();

		TeltevikSuggestionSpan span = new TeltevikSuggestionSpan(phrase, this, phrase.getPartToReplace());
		getText().setSpan(span, suggestionSpanStart, suggestionSpanStart + phrase.getPartToReplace().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		replaceWithIcon(icon, null, span, parser, fromEmoticonsButton);
		
		Log.d(TAG, "in insetTextCoveredWithIcon - adding back text changed listener..");
		
		this.mTeltevikEditTextAndTextViewerCommonPart.addTheTeltevikTextWatcher();
	}

	@Override
	public ITeltevikTextWatcher addTheTeltevikTextWatcher() {
		return mTeltevikEditTextAndTextViewerCommonPart.addTheTeltevikTextWatcher();
	}
	
	@Override
	public ITeltevikTextWatcher removeTheTeltevikTextWatcher() {
		return mTeltevikEditTextAndTextViewerCommonPart.removeTheTeltevikTextWatcher();
	}

    public UUID getMessageId() {
        return mMessageId;
    }

	/**
	 * Exposes the common part, which holds the Teltevik text state. It is null when the view was
	 * created in the layout editor.
	 */
	public ITeltevikTextContainer getTextContainer() {
		return mTeltevikEditTextAndTextViewerCommonPart;
	}
}
