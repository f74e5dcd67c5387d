/*
 * Turns fling gestures into tab changes on Init.tabHost: a GestureDetector fed by onTouch or
 * onTouchEvent reports flings to the inner listener, which sorts each into left, right, up or
 * down. A left swipe moves to the next tab and a right swipe to the previous one, within tabs 0 to
 * 3; up and down swipes do nothing.
 */
package com.talrivan.service;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.talrivan.Init;

public class OnSwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;
    private MotionEvent mLastOnDownEvent = null;
    
    public OnSwipeTouchListener(Context ctx){
        this.gestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 200;
        private static final int SWIPE_MIN_DISTANCE = 200;
        private static final int SWIPE_MAX_OFF_PATH = 250;

        /**
         * Keeps the down event so onFling can fall back to it when the detector passes a null
         * start event.
         */
        @Override
        public boolean onDown(MotionEvent e) {
        	mLastOnDownEvent = e;
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	boolean result = false;
            try {
            	if (e1 == null) e1 = mLastOnDownEvent;
            	if (e1 != null && e2 != null) {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
	                // Long, fast horizontal flings: for diffX = 300, diffY = 40, velocityX = 500
	                // all three tests pass, onSwipeRight runs and the fling is reported handled.
	                if (Math.abs(diffY) < 250 && Math.abs(velocityX) >= 200 && Math.abs(diffX) >= 200) {
	                    //Horizontal Swipe motion
	                    if (diffX > 0) {
	                    	onSwipeRight();
	                    } else {
	                    	onSwipeLeft();
	                    }
	                    result = true;
	                }
	                else if (Math.abs(diffX) > Math.abs(diffY)) {
	                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
	                        if (diffX > 0) {
	                        	result = onSwipeRight();
	                        } else {
	                        	result = onSwipeLeft();
	                        }
	                    }
	                }
	                else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
	                    if (diffY > 0) {
	                    	result = onSwipeBottom();
	                    } else {
	                    	result = onSwipeTop();
	                    }
	                }            	
            	}
            } catch (Exception ex) {
            	// Any exception while sorting the fling is printed and the fling is reported as
            	// not handled.
            	ex.printStackTrace();
            }
            
            return result;
        }
    }

    public static boolean onSwipeRight() {
    	int x = swipeTabRight();
    	if (x != -1) {
    		if (Init.tabHost != null) {
    			Init.tabHost.setCurrentTab(x);
    		}
    	}
        return false;
    }

    public static boolean onSwipeLeft() {
    	int x = swipeTabLeft();
    	if (x != -1) {
    		if (Init.tabHost != null) {
    			Init.tabHost.setCurrentTab(x);
    		}
    	}
        return false;
    }

    public boolean onSwipeTop() {
        return false;
    }

    public boolean onSwipeBottom() {
        return false;
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public boolean onTouchEvent(MotionEvent ev){
        return gestureDetector.onTouchEvent(ev);
    }
    
    /**
     * Maps the current tab to the one on its right: 0 to 1, 1 to 2, 2 to 3; from tab 3, any other
     * index or with no tabHost it returns -1 and callers leave the tab unchanged.
     */
    public static int swipeTabLeft() {
    	int tab = -1;
    	if (Init.tabHost != null) {
    		switch (Init.tabHost.getCurrentTab()) {
    			case 0: 
    				tab = 1;
    				break;
    			case 1:
    				tab = 2;
    				break;
    			case 2:
    				tab = 3;
    				break;
    		}
    	}
    	return tab;
    }
    
    /**
     * Mirror of swipeTabLeft: 1 to 0, 2 to 1, 3 to 2, otherwise -1.
     */
    public static int swipeTabRight() {
    	int tab = -1;
    	if (Init.tabHost != null) {
    		switch (Init.tabHost.getCurrentTab()) {
    			case 1: 
    				tab = 0;
    				break;
    			case 2:
    				tab = 1;
    				break;
    			case 3:
    				tab = 2;
    				break;
    		}
    	}
    	return tab;
    }    
}
