/*
 * A LinearLayout that paints a blurred snapshot of what lies behind it as its background, with all
 * blur work done by the BlurRenderer created in init. Attach and detach are forwarded so the
 * renderer can register its pre-draw listener. draw and dispatchDraw return early when handed the
 * renderer's offscreen canvas. Each override skips work in edit mode and catches Throwable,
 * logging it rather than letting it propagate. The view stored through setViewBehindPopup is read
 * back by the renderer when it builds the snapshot.
 */
package com.teltevik.blur;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.teltevik.Log;
import com.teltevik.R;

public class BlurLinearLayout extends LinearLayout implements IBlurLayout
{
	private static final String TAG = "TeltevikBlurLinearLayout";
	
    /**
     * Stays null in edit mode, so each override below returns early in edit mode or catches the
     * failure.
     */
    private BlurRenderer mBlurRenderer;
    private View mViewBehindLayout;
    
    public BlurLinearLayout(Context context) {
        super(context);
        init(null);
    }
    
    public BlurLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }
    
    @SuppressLint("NewApi")
	public BlurLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	init(attrs);
    }
    
    private void init(AttributeSet attrs) {
    	if (isInEditMode()) {
    		return;
    	}
    	
    	 try {
	        mBlurRenderer = new BlurRenderer(this);
	        if (attrs != null) {
	            // Only the first TeltevikBlurView attribute, the radius, is read; if it is absent
	            // the renderer keeps its default radius of 1.
	            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TeltevikBlurView);
	            for (int i = 0; i < typedArray.getIndexCount(); i++) {
	                    int attr = typedArray.getIndex(i);
	                switch(attr) {
	                // First attribute of the TeltevikBlurView styleable: the blur radius
	                case 0:
	                    float radius = typedArray.getFloat(attr, 1);
	                    mBlurRenderer.setBlurRadius(radius);
	                    break;
	                }
	            }
	            // The typed array must not be read after recycle returns it to the framework.
	            typedArray.recycle();
	        }
    	 } catch (Throwable t) {
    		Log.e(true,TAG, "Caught Exception in Ctor", t);
    	 }
    }

    @Override
    protected void onAttachedToWindow() {    	
    	if (isInEditMode()) {
    		return;
    	}
    	
    	try {
	        super.onAttachedToWindow();
	        mBlurRenderer.onAttachedToWindow();
    	} catch (Throwable t) {
       		Log.e(true,TAG, "Caught Exception in onAttachToWindow", t);
       	}
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	if (isInEditMode()) {
    		return;
    	}
    	try {
	        super.onDetachedFromWindow();
        	mBlurRenderer.onDetachedFromWindow();
	        
    	} catch (Throwable t) {
       		Log.e(true,TAG, "Caught Exception in onDetachFromWindow", t);
       	}
    }

    @Override
    public void draw(Canvas canvas) {
    	if (isInEditMode()) {
    		super.draw(canvas);
    		return;
    	}
    	try {
	        // The renderer draws the whole root view into this canvas, so returning here keeps
	        // this layout out of its own backdrop.
	        if (mBlurRenderer.isOffscreenCanvas(canvas)) {
	            return;
	        }
	        // The renderer paints the blurred or plain background in place of super.draw, and the
	        // children are then drawn directly.
	        mBlurRenderer.drawToCanvas(canvas);
	        super.dispatchDraw(canvas);
    	} catch (Throwable t) {
       		Log.e(true,TAG, "Caught Exception in draw", t);
       	}
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
    	if (isInEditMode()) {
    		return;
    	}
    	try {
	        if (mBlurRenderer.isOffscreenCanvas(canvas)) {
	            return;
	        }
	        super.dispatchDraw(canvas);
    	} catch (Throwable t) {
       		Log.e(true,TAG, "Caught Exception in dispatchDraw", t);
       	}
    }
    
    public void setBlurRadius(float radius) {
    	try {
	        mBlurRenderer.setBlurRadius(radius);
	        // The renderer has dropped its cached bitmaps, so the redraw rebuilds the snapshot at
	        // the new radius.
	        invalidate();
    	} catch (Throwable t) {
       		Log.e(true,TAG, "Caught Exception in dispatchDraw", t);
       	}
    }


	@Override
	public void setViewBehindPopup(View v) {
		mViewBehindLayout = v;
	}


	@Override
	public View getViewBehindPopup() {
		return mViewBehindLayout;
	}
}
