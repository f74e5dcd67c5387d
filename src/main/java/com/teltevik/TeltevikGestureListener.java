package com.teltevik;

import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * When an TeltevikGestureListener is set on a view, it receives all touch events ({@link MotionEvent}) for the view. The
 * class takes these MotionEvents, combines them in gestures (e.g. "tap", "double tap", etc) and action through an
 * {@link ITeltevikGestureResponder}.
 */
class TeltevikGestureListener extends GestureDetector.SimpleOnGestureListener {
    private static final String TAG = "TeltevikGestureListener";
    private ITeltevikGestureResponder mGestureResponder;
    /**
     * These are copies made with MotionEvent.obtain, so they belong to this class and are recycled
     * in clearRecordedEvents.
     */
    private List<MotionEvent> mRecordedEvents;
    private boolean mRecordEvents = false;

    /**
     * Constructor
     *
     * @param gestureResponder Object that can handle the finished gestures. Generally, you will want this to be the
     *                         view with the TeltevikGestureListener that you create.
     */
    public TeltevikGestureListener(ITeltevikGestureResponder gestureResponder) {
        mGestureResponder = gestureResponder;
        mRecordedEvents = new ArrayList<MotionEvent>();
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // Returning true lets the detector go on with the rest of the gesture
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        Log.d(TAG, "In onSingleTapUp. Action: " + event.getAction() + " Recording Events: " + ismRecordEvents());
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        Log.d(TAG, "In onSingleTapConfirmed. Action: " + event.getAction() + " Recording Events: " + ismRecordEvents());
        // A confirmed single tap is handled by the responder, and the recorded events are
        // discarded, not replayed.
        mGestureResponder.onSingleTap(event);
        clearRecordedEvents();

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event){
        // We will handle the action in onDoubleTap
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        Log.d(TAG, "In onDoubleTap. Action: " + event.getAction() + " Recording Events: " + ismRecordEvents());
        // A double tap replays the recorded events to super, so default touch handling still runs
        // for gestures on a span.
        playBackEventsIfRecording();

        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        Log.d(TAG, "In onLongPress. Action: " + event.getAction() + " Recording Events: " + ismRecordEvents());
        playBackEventsIfRecording();
    }

    @Override
    public void onShowPress(MotionEvent event) {
        Log.d(TAG, "In onShowPress. Action: " + event.getAction() + " Recording Events: " + ismRecordEvents());
        // We will not implement this. onSingleTapUp should be sufficient.
    }

    public boolean ismRecordEvents() {
        return mRecordEvents;
    }

    /**
     * Turning recording off also recycles and drops any recorded events.
     */
    public void setRecordEvents(boolean record) {
        mRecordEvents = record;

        if (!record) {
            clearRecordedEvents();
        }
    }

    /**
     * A copy is stored because the framework may recycle the original after dispatch.
     */
    public void recordEvent(MotionEvent event) {
        mRecordedEvents.add(MotionEvent.obtain(event));
    }

    private void clearRecordedEvents() {
        // With nothing recorded, this returns early and leaves mRecordEvents unchanged.
        if (mRecordedEvents == null || mRecordedEvents.isEmpty()) {
            return;
        }

        for (MotionEvent moEvent : mRecordedEvents) {
            moEvent.recycle();
        }

        Log.d(TAG, "Clearing recorded events..");
        mRecordedEvents.clear();
        // Clearing also stops recording until the next ACTION_DOWN on a span turns it back on.
        mRecordEvents = false;
    }

    private void playBackEventsIfRecording() {
        if (ismRecordEvents()) {
            // Play back recorded events
            for (MotionEvent moEvent : mRecordedEvents) {
                Log.d(TAG, "Sending event to super. Action: " + moEvent.getAction());
                mGestureResponder.callSuperOnTouchEvent(moEvent);
            }
        }

        // This runs even when not recording, so any leftover events are recycled after a double
        // tap or long press.
        clearRecordedEvents();
    }
}
