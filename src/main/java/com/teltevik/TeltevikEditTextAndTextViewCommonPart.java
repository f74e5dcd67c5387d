/*
 * Shares touch, key, clipboard, selection and set-text handling between the two Teltevik view
 * types: the wrapping view forwards its overrides here and gets its default behaviour back through
 * the ITeltevikTextEditor callSuper methods. Programmatic edits (paste decoding, copy or cut
 * encoding, set-text decoding) run with the Teltevik text watcher detached and re-attach it
 * afterwards, and mTextWatcherEnabled keeps that watcher registered at most once. Touches that
 * land on suggestion or icon spans are consumed and recorded in the gesture listener instead of
 * reaching the default handler. The loading image spans container is told about set-text, layout,
 * detach and span removal.
 */
package com.teltevik;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import teltevik.android.support.v4.view.GestureDetectorCompat;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.TeltevikBackendSyncChecker;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.data.JsonParser;
import com.teltevik.quick.action.QuickAction;

/**
 * This class contains the business logic that is shared between TeltevikEditText and TeltevikTextView
 */
class TeltevikEditTextAndTextViewCommonPart implements ITeltevikTextContainer {
    /**
     * Shared logic for TeltevikEditText and TeltevikTextView. Text watcher handling applies only
     * when the wrapped view is an TeltevikEditText.
     */
    private static final String TAG = "TeltevikEditTextAndTextViewCommonPart";

    /**
     * Tracks whether mTextWatcher is currently registered. It is flipped only by
     * add/removeTheTeltevikTextWatcher, which keeps the watcher registered at most once.
     */
    private boolean mTextWatcherEnabled = false;
    /**
     * When true, onSetText strips every Teltevik span from the text after decoding.
     */
    boolean mDoNotShowIcons = false;
    private TextView mTextView; // A reference to the text view or edit text that uses this class
    /**
     * Created in the constructor with this object as its owner, so it is never null once
     * construction finishes.
     */
    private TeltevikLoadingImageSpansContainer mLoadingImageSpansContainer = null;
    private TeltevikGestureListener mGestureListener;
    private GestureDetectorCompat mGestureDetector;
    /**
     * Fixed in the constructor; when false, the add and remove watcher methods change nothing.
     */
    private boolean mIsEditText;
    /**
     * Only created for an edit text, so it stays null for a text view.
     */
    private ITeltevikTextWatcher mTextWatcher;
    /**
     * The last QuickAction created, kept so the next creation can dismiss it if it is still
     * showing.
     */
    private QuickAction mQuickAction;

    /**
     * The view must implement ITeltevikGestureResponder because of the cast below, and every path
     * that calls super casts it to ITeltevikTextEditor. An edit text ends construction with its
     * watcher registered.
     */
    public TeltevikEditTextAndTextViewCommonPart(TextView textView) {
        // Teltevik setup is ensured before the listener, detector and container below are built.
        TeltevikStatics.makeSureTeltevikIsInitialized(false);

        mTextView = textView;
        mIsEditText = mTextView instanceof TeltevikEditText;

        if (mIsEditText) {
        	AnalyticsReporter.reportNewSession();
        }

        // The cast throws ClassCastException if the view does not implement
        // ITeltevikGestureResponder.
        mGestureListener = new TeltevikGestureListener((ITeltevikGestureResponder)mTextView);
        mGestureDetector = new GestureDetectorCompat(mTextView.getContext(), mGestureListener);
        mLoadingImageSpansContainer = new TeltevikLoadingImageSpansContainer(this);

        if (mIsEditText) {
            mTextWatcher = new TeltevikEditTextTextWatcher((TeltevikEditText)mTextView);
            // Registering through addTheTeltevikTextWatcher sets mTextWatcherEnabled to true.
            addTheTeltevikTextWatcher();
        }
    }

    /**
     * For a focused view, min and max span the selection in either direction and are clamped at 0;
     * for an unfocused view they cover the whole text, while selStart and selEnd stay 0.
     */
    boolean onTextContextMenuItem(int id) {
        boolean returnValue = false;
        int min = 0;
        int max = mTextView.getText().length();
        int selStart = 0;
        int selEnd = 0;

        if (mTextView.isFocused()) {
            selStart = mTextView.getSelectionStart();
            selEnd = mTextView.getSelectionEnd();

            // Example: a backward selection from 7 to 3 gives min 3 and max 7, and a selection of
            // -1 gives 0.
            min = Math.max(0, Math.min(selStart, selEnd));
            max = Math.max(0, Math.max(selStart, selEnd));
        }

        switch (id) {
            case android.R.id.cut:
                returnValue = copyOrCut(id, min, max, selStart, selEnd, false);
                break;

            case android.R.id.copy:
                returnValue = copyOrCut(id, min, max, selStart, selEnd, true);
                break;

            case android.R.id.paste:
                // Detached so neither the paste nor the decoding edits reach the watcher; it is
                // re-attached after decoding.
                removeTheTeltevikTextWatcher();

                // The default paste inserts the clipboard content first, then the whole text (not
                // only the pasted part) is decoded with the invisible encoding.
                returnValue = ((ITeltevikTextEditor)mTextView).callSuperOnTextContextMenuItem(id);

                JsonParser parser = TeltevikPhraseReplacementData.getDataParser();
                boolean useSmallIcons = false;

                // Small icons can only be chosen by a TeltevikTextView.
                if (mTextView instanceof TeltevikTextView) {
                    useSmallIcons = ((TeltevikTextView)mTextView).mUseSmallIcons;
                }

                // ISuggestionDisplayer is checked first, so a view implementing both interfaces
                // takes this branch.
                if (mTextView instanceof ISuggestionDisplayer) {
                    TeltevikIconConverter.decodeMessage(mTextView.getContext(),
                            (Editable)mTextView.getText(),
                            (ISuggestionDisplayer)mTextView,
                            null,
                            this,
                            parser,
                            TeltevikPrivateConfig.IconEncodingMethod.Invisible,
                            useSmallIcons);
                } else if (mTextView instanceof IIconInfoDisplayer) {
                    TeltevikIconConverter.decodeMessage(mTextView.getContext(),
                            (Editable)mTextView.getText(),
                            null,
                            (IIconInfoDisplayer)mTextView,
                            this,
                            parser,
                            TeltevikPrivateConfig.IconEncodingMethod.Invisible,
                            useSmallIcons);
                } else {
                    Log.e(true, TAG, "mTextView is not a suggestion diplayer and not icon info displayer");
                }

                addTheTeltevikTextWatcher();

                break;

            default:
                returnValue = ((ITeltevikTextEditor)mTextView).callSuperOnTextContextMenuItem(id);
                break;
        }

        return returnValue;
    }

    /**
     * Back is handled here, before the input method sees it. The first ACTION_DOWN starts tracking
     * and is consumed, and a tracked, uncancelled ACTION_UP returns whether closing the open popups reported success.
     */
    boolean dispatchKeyEventPreIme(KeyEvent event) {
        boolean returnValue = false;
        Log.d(TAG, "In dispatch key event pre ime. Key is: " + event.getAction());
        // A repeat count of 0 keeps auto-repeat events of a held key from restarting tracking.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            // Tracking with this object as target is what marks the later ACTION_UP as tracking.
            mTextView.getKeyDispatcherState().startTracking(event, this);
            returnValue = true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            mTextView.getKeyDispatcherState().handleUpEvent(event);
            // A cancelled or untracked up event is not consumed.
            returnValue = (event.isTracking() && !event.isCanceled())
                    ? onBack() : false;
        } else {
            // Every key other than Back goes to the default pre-IME handling.
            returnValue = ((ITeltevikTextEditor)mTextView).callSuperDispatchKeyEventPreIme(event);
        }

        return returnValue;
    }

    boolean onTouchEvent(MotionEvent event) {
        Log.d(TAG, "in on touch event: " + event.getAction());
        // Every event goes to the gesture detector first, whether or not it lands on a span.
        mGestureDetector.onTouchEvent(event);
        // -1 means the touch lies too far past the end of its line to hit a character.
        int pos = getPositionOfTouchEventInText(event);

        if (pos != -1) {
            TeltevikSuggestionSpan[] suggestionSpans = ((Editable)mTextView.getText()).getSpans(pos, pos, TeltevikSuggestionSpan.class);
            ITeltevikIconInfoSpan[] suggestionIconSpans =  ((Editable)mTextView.getText()).getSpans(pos, pos, ITeltevikIconInfoSpan.class);

            // Outside any span, recording stops, and that also recycles and clears recorded
            // events.
            if ((suggestionSpans.length == 0) && (suggestionIconSpans.length == 0)) {
                mGestureListener.setRecordEvents(false);
            } else {
                // When already recording, this event is added to the record. An ACTION_DOWN that
                // starts recording is added once, by the next check, and not twice.
                if (mGestureListener.ismRecordEvents()) {
                    mGestureListener.recordEvent(event);
                }

                if ((event.getAction() == MotionEvent.ACTION_DOWN) && !mGestureListener.ismRecordEvents()) {
                    mGestureListener.setRecordEvents(true);
                    mGestureListener.recordEvent(event);
                }

                // A touch on a span is consumed, so the default handler never sees it; the
                // listener may replay recorded events later on a double tap or long press.
                return true;
            }
        }

        return ((ITeltevikTextEditor)mTextView).callSuperOnTouchEvent(event);
    }

    /**
     * Converts view coordinates into a character offset of the text layout, or -1 for a touch well
     * past the line's right end.
     */
    int getPositionOfTouchEventInText(MotionEvent event) {
        Log.d(TAG, "event x: " + event.getX() + " y: " + event.getY());

        Utils.isAndroidVersionAtLeast(14);

        int x = (int)event.getX();
        int y = (int)event.getY();

        // Remove padding
        x -= mTextView.getTotalPaddingLeft();
        // Example: a touch at x 100 with 16 px of left padding and no scroll gives layout x 84.
        y -= mTextView.getTotalPaddingTop();

        // Add scroll
        x += mTextView.getScrollX();
        y += mTextView.getScrollY();

        Layout layout = mTextView.getLayout();
        int line = layout.getLineForVertical(y);
        // The offset comes from the x before any right-to-left change; the mirrored x is used only
        // for the past-end test.
        int off = layout.getOffsetForHorizontal(line, x);
        int paragraphDirection = layout.getParagraphDirection(line);
        // The line width serves as the right edge of the line's content for the past-end test.
        int maxLineRight = (int)layout.getLineWidth(line);

        if (paragraphDirection == Layout.DIR_LEFT_TO_RIGHT) {
            // OK
        } else if (paragraphDirection == Layout.DIR_RIGHT_TO_LEFT) {
            Rect lineBounds = new Rect();

            layout.getLineBounds(line, lineBounds);

            // Mirrors x so it is measured from the line's right edge. Example: bounds width 400
            // and x 350 give 50, which can be compared with the line width as in left-to-right
            // text.
            x = lineBounds.width() - x;

            Log.d(TAG, "line bounds: " + lineBounds.toString());
            Log.d(TAG, "new X: " + x);
        }

        // Touches too far past the end of the line do not hit any character
        if (x > maxLineRight + 25) {
            off = -1;
        }

        return off;
    }

    @Override
    public Spannable getText() {
        return (Spannable)mTextView.getText();
    }

    @Override
    public Point getPointOfPositionInText(int pos, boolean above) {
        // Stays null when the view has no layout yet.
        Point returnPoint = null;
        int offsetLeft = mTextView.getTotalPaddingLeft();
        int offsetTop = mTextView.getTotalPaddingTop();
        Layout layout = mTextView.getLayout();

        if (layout != null) {
            int line = layout.getLineForOffset(pos);
            int baseline = layout.getLineBaseline(line);

            // Layout x of the offset, moved into view coordinates by adding padding and removing
            // scroll.
            float xValue = layout.getPrimaryHorizontal(pos);

            xValue += offsetLeft;
            xValue -= mTextView.getScrollX();

            float yValue = baseline;

            yValue += offsetTop;
            yValue -= mTextView.getScrollY();

            Point point;

            if (above) {
                // returns the y-coordinate of center_position_above_text_suggestion_line
                int line_ascent = layout.getLineAscent(line);
                // Line ascent is negative, so adding it moves up from the baseline to the top of
                // the line.
                point = new Point(Math.round(xValue), Math.round(yValue + line_ascent));
            } else {
                // returns the y-coordinate of center_position_below_text_suggestion_line
                int height = mTextView.getHeight();
                // Gives a distance from the bottom of the view rather than a y coordinate.
                // Example: height 300, view y 120 and bottom padding 10 give 170.
                point = new Point(Math.round(xValue), Math.round(height - yValue - mTextView.getTotalPaddingBottom()));
            }

            returnPoint = point;
        }

        return returnPoint;
    }

    @Override
    public View getView() {
        return mTextView;
    }

    /**
     * Widens the range to whole image spans, replaces it with its encoded string, selects that
     * string and runs the default cut or copy, so the clipboard gets encoded text. For copy, the
     * text and selection are then restored from a snapshot.
     */
    private boolean copyOrCut(int id, int min, int max, int selStart, int selEnd, boolean restoreAfter) {
        boolean returnValue = false;

        Log.v(TAG, "copy or cut. id: " + id + " min: " + min + " max: " + max + " selStart: " + selStart + " selEnd: " + selEnd + " copy: " + restoreAfter);

        // Snapshot copy taken before any edit, used to restore the text after a copy.
        Editable originalEditable = Editable.Factory.getInstance().newEditable(mTextView.getText());

        removeTheTeltevikTextWatcher();

        Editable editable = (Editable)mTextView.getText();
        ITeltevikImageSpan[] minTeltevikSpans = editable.getSpans(min, min, ITeltevikImageSpan.class);
        ITeltevikImageSpan[] maxTeltevikSpans = editable.getSpans(max, max, ITeltevikImageSpan.class);

        // Example: a range 5 to 9 with an image span from 3 to 6 at its start widens to 3 to 9; a
        // span at the end widens max the same way.
        if ((minTeltevikSpans != null) && (minTeltevikSpans.length > 0)) {
            for (ITeltevikImageSpan teltevikImageSpan : minTeltevikSpans) {
                int start = editable.getSpanStart(teltevikImageSpan);

                if (start < min) {
                    min = start;
                }
            }
        }

        if ((maxTeltevikSpans != null) && (maxTeltevikSpans.length > 0)) {
            for (ITeltevikImageSpan teltevikImageSpan : maxTeltevikSpans) {
                int end = editable.getSpanEnd(teltevikImageSpan);

                if (end > max) {
                    max = end;
                }
            }
        }

        // Remove TeltevikWordMarkerSpan.
        TeltevikWordMarkerSpan[] teltevikWordMarkerSpans = editable.getSpans(min, max, TeltevikWordMarkerSpan.class);
        if (teltevikWordMarkerSpans != null && teltevikWordMarkerSpans.length > 0) {
            for (TeltevikWordMarkerSpan span : teltevikWordMarkerSpans) {
                editable.removeSpan(span);
            }
        }

        Spannable teltevikEncodedSpannable = (Spannable)editable.subSequence(min, max);
        String teltevikEncodedString = TeltevikIconConverter.encodeMessage(teltevikEncodedSpannable, mTextView.getContext(), false, TeltevikPrivateConfig.IconEncodingMethod.Invisible, true);
        // The tail is taken before the delete below removes it.
        CharSequence charSequenceAfterMaxIndex = editable.subSequence(max, editable.length());

        // Everything from min is deleted, then the encoded string and the saved tail are appended,
        // which puts the encoded text in place of the range.
        editable.delete(min, editable.length());
        editable.append(teltevikEncodedString);
        editable.append(charSequenceAfterMaxIndex);

        int newMin = min;
        // Example: min 3 and an encoded string of length 12 give a selection from 3 to 15.
        int newMax = min + teltevikEncodedString.length();

        setSelection(newMin, newMax);

        // For cut, the watcher is attached again before the default cut, so it sees the deletion.
        if (!restoreAfter) {
            addTheTeltevikTextWatcher();
        }

        returnValue = ((ITeltevikTextEditor)mTextView).callSuperOnTextContextMenuItem(id);

        if (restoreAfter) {
            ((ITeltevikTextEditor)mTextView).setText(originalEditable, true);
            // Restores the selection as it was before encoding, which is 0 to 0 when the view was
            // unfocused.
            setSelection(selStart, selEnd);
            addTheTeltevikTextWatcher();
        }

        return returnValue;
    }

    private boolean onBack() {
        // The result becomes the return value of a tracked Back release.
        return Teltevik.closeAllOpenedPopups();
    }

    void onSetText(CharSequence text, Spannable originalSpannable) {
        // Runs only for non-empty text that is a different object from originalSpannable.
        if (text.length() != 0 && text != originalSpannable) {
            Editable editable = (Editable)mTextView.getText();
            removeTheTeltevikTextWatcher();
            JsonParser parser = TeltevikPhraseReplacementData.getDataParser();
            boolean useSmallIcons = false;

            if (mTextView instanceof TeltevikTextView) {
                useSmallIcons = ((TeltevikTextView)mTextView).mUseSmallIcons;
            }

            if (mTextView instanceof ISuggestionDisplayer) {
                Log.d(TAG, "Decode start");
                Log.d(TAG, "Decode end");
            } else if (mTextView instanceof IIconInfoDisplayer) {
                Log.d(TAG, "Start decode");
                // Passes null for the encoding method, where paste passes the invisible one.
                TeltevikIconConverter.decodeMessage(mTextView.getContext(), editable, null, (IIconInfoDisplayer)mTextView, this, parser, null, useSmallIcons);
                Log.d(TAG, "End decode");
                // Phrase auto-replacement runs only when the private config enables it for text
                // views.
                if (TeltevikPrivateConfig.getInstance().autoReplaceKeyPhrasesInTextView) {
                    Log.d(TAG, "Start autoreplace phrases");
                    TeltevikIconConverter.autoreplaceTextWithIcons(editable, mTextView.getContext(), (IIconInfoDisplayer)mTextView, useSmallIcons);
                    Log.d(TAG, "End autoreplace phrases");
                }

            } else {
                Log.e(true, TAG, "mTextView is not a suggestion diplayer and not icon info displayer");
            }

            // Stripping after decoding leaves no Teltevik spans in the text.
            if (mDoNotShowIcons) {
                TeltevikIconConverter.removeAllTeltevikSpans(editable);
            }

            // The container sees the final text, after decoding and any stripping.
            mLoadingImageSpansContainer.onSetText(editable, originalSpannable);
            addTheTeltevikTextWatcher();
            // Runs after the watcher is back.
            TeltevikBackendSyncChecker.requestSyncWithServerIfNecessary();
        }
    }

    public void setSelection(int start, int stop) {
        // Only stop is clamped to the text length; start is passed on unchanged.
        if (stop > mTextView.getText().length()) {
            stop = mTextView.getText().length();
        }

        ((ITeltevikTextEditor)mTextView).callSuperSetSelection(start, stop);
    }

    public void setSelection(int index) {
        // An index past the end is clamped to the text length.
        if (index > mTextView.getText().length()) {
            index = mTextView.getText().length();
        }

        ((ITeltevikTextEditor)mTextView).callSuperSetSelection(index);
    }

    public void selectAll() {
        ((ITeltevikTextEditor)mTextView).callSuperSelectAll();
    }

    public void extendSelection(int index) {
        // The clamp treats index as an amount past the current selection end. Example: length 10
        // and end 8 turn index 5 into 2.
        if (mTextView.getSelectionEnd() + index > mTextView.getText().length()) {
            index = mTextView.getText().length() - mTextView.getSelectionEnd();
        }

        ((ITeltevikTextEditor)mTextView).callSuperExtendSelection(index);
    }

    Point[] calculateCenterPointsForAboveAndBelowLine(int startPosition, int endPosition) {
        // Uses this object as the text container for the static version.
        return calculateCenterPointsForAboveAndBelowLine(startPosition, endPosition, this);
    }

    /**
     * Returns the centre points above and below the range, or null if either above point is
     * missing. The above y comes from the start position and the below y from the end position.
     */
    static Point[] calculateCenterPointsForAboveAndBelowLine(int startPosition, int endPosition, ITeltevikTextContainer teltevikTextContainer) {
        Point returnPoints[] = null;

        // returns the y-coordinate for the center_position_above_text_suggestion_line
        Point startSuggestionCursorAboveTheLinePoint = teltevikTextContainer.getPointOfPositionInText(startPosition, true);
        Point endSuggestionCursorAboveTheLinePoint = teltevikTextContainer.getPointOfPositionInText(endPosition, true);

        if ((startSuggestionCursorAboveTheLinePoint != null) && (endSuggestionCursorAboveTheLinePoint != null)) {
            // Integer division truncates. Example: start x 40 and end x 101 give 70.
            Point centerOfSuggestionCursorLineAboveTheLinePoint = new Point((startSuggestionCursorAboveTheLinePoint.x + endSuggestionCursorAboveTheLinePoint.x) / 2, startSuggestionCursorAboveTheLinePoint.y);

            Point startSuggestionCursorBelowTheLinePoint = teltevikTextContainer.getPointOfPositionInText(startPosition, false);
            Point endSuggestionCursorBelowTheLinePoint = teltevikTextContainer.getPointOfPositionInText(endPosition, false);

            if ((startSuggestionCursorAboveTheLinePoint != null) && (endSuggestionCursorBelowTheLinePoint != null)) {
                Point centerOfSuggestionCursorLineBelowTheLinePoint = new Point((startSuggestionCursorBelowTheLinePoint.x + endSuggestionCursorBelowTheLinePoint.x) / 2, endSuggestionCursorBelowTheLinePoint.y);

                Log.v(TAG, "start pos: " + startPosition + "end pos: " + endPosition);
                Log.v(TAG, "center point for above line: " + centerOfSuggestionCursorLineAboveTheLinePoint.x + " " + centerOfSuggestionCursorLineAboveTheLinePoint.y);
                Log.v(TAG, "center point for below line: " + centerOfSuggestionCursorLineBelowTheLinePoint.x + " " + centerOfSuggestionCursorLineBelowTheLinePoint.y);

                returnPoints = new Point[]{centerOfSuggestionCursorLineAboveTheLinePoint,
                        centerOfSuggestionCursorLineBelowTheLinePoint};
            }
        }

        return returnPoints;
    }

    /**
     * Dismisses the currently shown QuickAction, if any, and creates a new one.
     */
    QuickAction createAndSetNewQuickAction(View viewToShowQuickActionInside, JsonParser dataParser, boolean showCreditsIfStoreIsEnabled) {
        // The previous QuickAction is dismissed first, so at most one created here is showing.
        if (mQuickAction != null && mQuickAction.isShowing()) {
            mQuickAction.dismiss();
        }

        mQuickAction = new QuickAction(mTextView.getContext(), viewToShowQuickActionInside, dataParser, showCreditsIfStoreIsEnabled, false);

        return mQuickAction;
    }

    /**
     * This method ensures that there won't be more than 1 TeltevikTextWatcher added to the text view that is being used
     */
    ITeltevikTextWatcher removeTheTeltevikTextWatcher() {
        // A text view has no watcher to manage, so its null mTextWatcher is returned unchanged.
        if (!mIsEditText) {
            return mTextWatcher;
        }

        // The flag skips a second removal, so nested remove and add pairs stay balanced at one
        // registration.
        if (mTextWatcherEnabled) {
            ((ITeltevikTextEditor)mTextView).callSuperRemoveTextChangedListener(mTextWatcher);
            mTextWatcherEnabled = false;
        }

        return mTextWatcher;
    }

    /**
     * This method ensures that there won't be more than 1 TeltevikTextWatcher added to the text view that is being used
     */
    ITeltevikTextWatcher addTheTeltevikTextWatcher() {
        if (!mIsEditText) {
            return mTextWatcher;
        }

        // The flag skips a second registration of the same watcher.
        if (!mTextWatcherEnabled) {
            ((ITeltevikTextEditor)mTextView).callSuperAddTextChangedListener(mTextWatcher);
            mTextWatcherEnabled = true;
        }

        return mTextWatcher;
    }

    @Override
    public void removeTextWatchers() {
        removeTheTeltevikTextWatcher();
    }

    @Override
    public void addBackTheTextWatchers() {
        addTheTeltevikTextWatcher();
    }

    /**
     * An Teltevik watcher passed in here is not removed itself. The call is routed to
     * removeTheTeltevikTextWatcher, which removes mTextWatcher and keeps mTextWatcherEnabled
     * accurate.
     */
    void removeTextChangedListener(TextWatcher textWatcher) {
        // Any Teltevik watcher, whatever the instance, is mapped to removing mTextWatcher.
        if (textWatcher instanceof ITeltevikTextWatcher) {
            Log.e(true, TAG, "Removing the Teltevik text watcher not through calling removeTheTeltevikTextWatcher() which makes sure that there is a max of only one such watcher at each time");

            removeTheTeltevikTextWatcher();
        } else {
            ((ITeltevikTextEditor)mTextView).callSuperRemoveTextChangedListener(textWatcher);
        }
    }

    /**
     * An Teltevik watcher is routed to addTheTeltevikTextWatcher, so mTextWatcher is registered
     * instead of the passed instance.
     */
    void addTextChangedListener(TextWatcher textWatcher) {
        // Any Teltevik watcher, whatever the instance, is mapped to registering mTextWatcher.
        if (textWatcher instanceof ITeltevikTextWatcher) {
            Log.e(true, TAG, "Adding the Teltevik text watcher not through calling addTheTeltevikTextWatcher() which makes sure that there is a max of only one such watcher at each time");

            addTheTeltevikTextWatcher();
        } else {
            ((ITeltevikTextEditor)mTextView).callSuperAddTextChangedListener(textWatcher);
        }
    }

    @Override
    public TeltevikLoadingImageSpansContainer getLoadingImageSpansContainer() {
        return mLoadingImageSpansContainer;
    }

    void onRemoveLoadingImageSpan(TeltevikLoadingImageSpan teltevikLoadingImageSpan) {
        // Forwarded, so the container can update its record of loading spans.
        mLoadingImageSpansContainer.onRemoveSpan(teltevikLoadingImageSpan);
    }

    void onDetachFromWindow() {
        // Forwarded, so the container knows the view left the window.
        mLoadingImageSpansContainer.onDetachFromWindowCalled();
    }

    void onLayoutCalled() {
        // Forwarded on every layout of the view.
        mLoadingImageSpansContainer.onLayoutCalled();
    }
}
