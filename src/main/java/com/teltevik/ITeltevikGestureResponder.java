/*
 * Declares the touch callbacks for a view: raw touch dispatch and single taps.
 */
package com.teltevik;

import android.view.MotionEvent;

interface ITeltevikGestureResponder {

    public boolean callSuperOnTouchEvent(MotionEvent me);

    public void onSingleTap(MotionEvent me);

}
