/*
 * Builds a blurred, downscaled snapshot of the window content behind a view and paints it as that
 * view's background. One RenderScript and one blur script are shared by all instances, created by
 * initRenderScript or lazily through getRS. The host view forwards attach and detach so a pre-draw
 * listener runs drawOffscreenBitmap, which renders the root view into a scaled offscreen canvas
 * once and blurs it in place with applyBlur. drawToCanvas, called from the host's draw, clips the
 * blurred bitmap to the background drawable's shape and caches the result in mask, or draws the
 * plain background when blur is off. setBlurRadius clears both bitmaps so they are rebuilt on the
 * next pre-draw pass.
 */
package com.teltevik.blur;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.teltevik.Log;
import com.teltevik.ViewUtils;
import com.teltevik.data.TeltevikPrivateConfig;

public class BlurRenderer {
	
	private static final String TAG = "TeltevikBlurRenderer";
    /**
     * Read once when the class loads; later config changes do not affect it.
     */
    private static final float BITMAP_SCALE_FACTOR = TeltevikPrivateConfig.getInstance().blurBitmapScaleFactor;
    private static RenderScript sRS;
    private static ScriptIntrinsicBlur sScript;
    private static Context sContext;
    private final View mView;
    
    /**
     * Set after a failed init so that getRS stops retrying on every call.
     */
    private static boolean sDoNotInitRS = false;

    public BlurRenderer(View view) {
        mView = view;
        // Kept so that getRS can retry RenderScript creation lazily with an application context.
        sContext = view.getContext().getApplicationContext();
        mCanvas = new Canvas();
        mMatrixScale = new Matrix();
		mPerformBlur = TeltevikPrivateConfig.getInstance().getUseBlurEffect();
		if (mView.isInEditMode()) {
			mPerformBlur = false;
		}
		// Blur stays off for this instance until setBlurRadius finds a RenderScript and re-reads
		// the config.
		if (sRS == null) {
			mPerformBlur = false;
			Log.w(false,TAG, "RS null in cTor");
		}
    }
    
    public static void initRenderScript(Context context) {
    	// When the config disables blur, nothing is created and sDoNotInitRS stays false, so each
    	// getRS call comes back here.
    	if (TeltevikPrivateConfig.getInstance().getUseBlurEffect()) {
	    	try {
		        sContext = context.getApplicationContext();	      
		        sRS = RenderScript.create(context.getApplicationContext());
		        sScript  = ScriptIntrinsicBlur.create(sRS, Element.U8_4(sRS));
	    	}  catch (Throwable ex) {
	 		   sDoNotInitRS = true;
	 		   Log.e(true,TAG, "Could not init renderscript", ex);
	 		}
    	}
    }
    
    /**
     * Creating the renderscript object may fail, so the caller should
     * always check whether the RS is null.
     * @return The RS or null
     */
    public static RenderScript getRS() {
    	if (sRS == null && !sDoNotInitRS) {
    		initRenderScript(sContext);
    	}
    	if (sRS == null) {
    		Log.w(false,TAG, "Returning null RS");
    	}
    	return sRS;
	}

    private final Matrix mMatrixScale;
    private final Canvas mCanvas;   
    /**
     * A null bitmap means the snapshot must be rebuilt on the next pre-draw pass; mask caches the
     * finished composite.
     */
    private Bitmap mBitmap;
    private Allocation mAllocationBitmap;
    private Bitmap mask;
    private boolean mPerformBlur = false;
    private float mRadius = 1;

    
    public void onAttachedToWindow() {
    	// The listener is a single final field, so the remove in onDetachedFromWindow matches this
    	// add.
    	ViewTreeObserver.OnPreDrawListener opdl = onPreDrawListener;
    	mView.getViewTreeObserver().addOnPreDrawListener(opdl);
	}
    
    @SuppressLint("MissingSuperCall")
	public void onDetachedFromWindow() {
    	ViewTreeObserver.OnPreDrawListener opdl = onPreDrawListener;
    	mView.getViewTreeObserver().removeOnPreDrawListener(opdl);
    }
    
    private final ViewTreeObserver.OnPreDrawListener onPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        public boolean onPreDraw() {
        	try {
		        if (mView.getVisibility() == View.VISIBLE) {
		        	drawOffscreenBitmap();
		        }
        	} catch (Throwable t) {
        		Log.e(true,TAG, "Caught Exception in onPreDraw", t);
        	}
            // Returning true lets the frame continue to draw.
            return true;
        }
    };
    
    public boolean isOffscreenCanvas(Canvas canvas) {
        // Identity comparison: only the renderer's own canvas counts as offscreen.
        return canvas == mCanvas;
    }
    
    public void applyBlur() {
        if(mPerformBlur) {  
        	RenderScript rs = getRS();
        	if (rs == null) {
        		mPerformBlur = false;
        		Log.w(false,TAG, "Not applyig blur cause couldnt create renderscript");
        	} else {
	            // Blurs in place: the same allocation serves as input and output, and the result
	            // is copied back into mBitmap.
	            mAllocationBitmap.copyFrom(mBitmap);
	            sScript.setRadius(mRadius);
	            sScript.setInput(mAllocationBitmap);
	            sScript.forEach(mAllocationBitmap);            
	            // Copy the blurred result back into mBitmap
	            mAllocationBitmap.copyTo(mBitmap);
        	}
        }
   }

    public void drawToCanvas(Canvas canvas) {
    	RenderScript rs = getRS();
    	if (rs == null) {
    		mPerformBlur = false;
    		Log.w(false,TAG, "RS null in drawToCanvas");
    	}
        if (mPerformBlur && (mBitmap != null)) {
        	// Once composed, the mask is redrawn unchanged on later frames without being blurred
        	// again.
        	if (null != mask) {
        		canvas.drawBitmap(mask, new Matrix(), null);
        	} else {
        		// If the background is null or the view has zero size, this yields null and the
        		// unmasked blurred bitmap is drawn instead; the next draw tries again.
        		mask = drawableToBitmap(mView.getBackground(), mView.getWidth(), mView.getHeight());
        		if(null == mask){
        			canvas.drawBitmap(mBitmap, new Matrix(), null);  
        		}else{
        			// paint that keeps the blurred pixels only where the background mask is drawn
    	            Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	            xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); 	            

    	            // draw the blurred bitmap into the background mask
    	            Canvas mMaskCanvas = new Canvas(mask);  
    	            mMaskCanvas.save();
    	            // Scales the downscaled snapshot back up to view size; with a factor of 0.25
    	            // the scale is 4, so a bitmap 104 pixels wide covers 416 pixels.
    	            mMaskCanvas.scale(1/BITMAP_SCALE_FACTOR, 1/BITMAP_SCALE_FACTOR);
    	            mMaskCanvas.drawBitmap(mBitmap, 0, 0, xferPaint);  
    	            Drawable d = mView.getBackground();
    	            if (null != d){
	    	            d.setBounds(0, 0, mask.getWidth(), mask.getHeight());
	    	            // The scale is undone before the background is drawn, so the drawable is
	    	            // painted at full mask size on top of the blur.
	    	            mMaskCanvas.restore();    
	    	            d.draw(mMaskCanvas);
    	            }
    	            canvas.drawBitmap(mask, new Matrix(), null); 
        		}
        	}
        } else {      
        	// Blur is off, so the view's background is drawn here instead, since the host skips
        	// super.draw.
        	Drawable background = mView.getBackground();
        	if (null != background){
        		background.setBounds(0, 0, mView.getWidth(), mView.getHeight());
                background.draw(canvas);
        	}
        }
    }
    
    private  Bitmap drawableToBitmap (Drawable drawable, int width, int height){
        Bitmap bmp = null;
        if (drawable == null) {
            bmp = null;
        } else {
            int color = 0xFF000000;
            // Filtering the drawable against opaque black makes its drawn pixels opaque, so the
            // SRC_IN draw keeps the blur over the whole drawn shape.
            drawable.setColorFilter(color, PorterDuff.Mode.DST_OVER);
            try {
                bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            } catch (Throwable t) {
        		Log.e(true,TAG, "Caught Exception in drawableToBitmap", t);
        		bmp = null;
        	}
            // Clears the filter so that later normal draws of the shared background are not
            // tinted.
            drawable.clearColorFilter();
        }
        return bmp;
}

    
    @SuppressLint("NewApi")
    private void drawOffscreenBitmap() {
        if (mPerformBlur) {
        	RenderScript rs = getRS();
        	if (rs == null) {
          		mPerformBlur = false;
           		Log.w(false,TAG, "RS null in drawOffscreenBitmap");
           	} else if (mBitmap == null) {
	        	// Round the width to a multiple of 4
		        int bmpWidth = (int)Math.ceil(mView.getWidth() * BITMAP_SCALE_FACTOR);
		        int bmpHeight = (int)Math.ceil(mView.getHeight() * BITMAP_SCALE_FACTOR);
		        // A scaled width of 100 becomes (104) & ~3 = 104, and 101 also becomes 104; both
		        // sizes are kept at least 1.
		        bmpWidth = Math.max((bmpWidth + 4) & ~3, 1);
		        bmpHeight = Math.max(bmpHeight, 1);
		        mBitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
		        // The old allocation is tied to the replaced bitmap, so it is destroyed before a
		        // new one is bound.
		        if (mAllocationBitmap != null) {
		        	mAllocationBitmap.destroy();
		        }
		        mAllocationBitmap = Allocation.createFromBitmap(sRS, mBitmap);
		        Allocation.createSized(sRS, Element.U8_3(sRS), bmpWidth * bmpHeight);
		        mMatrixScale.setScale(BITMAP_SCALE_FACTOR, BITMAP_SCALE_FACTOR);
		        // Drops saves left over from an earlier rebuild before the new bitmap and scale
		        // matrix are set.
		        mCanvas.restoreToCount(1);
		        mCanvas.setBitmap(mBitmap);
		        mCanvas.setMatrix(mMatrixScale);
	            final int restoreCount = mCanvas.save();
	            int leftOffset = ViewUtils.getRelativeLeftToViewRoot(mView);
	            int topOffset = ViewUtils.getRelativeTopToViewRoot(mView);          
	            // Shifts the drawing so the area under this view lands at the bitmap's origin.
	            mCanvas.translate(-leftOffset, -topOffset);
	            
	            // The host view must implement IBlurLayout; otherwise the cast throws and
	            // onPreDraw's catch logs it.
	            IBlurLayout blurlayout = ((IBlurLayout)mView);
	                       
	            View rootForeground = blurlayout.getViewBehindPopup();
	            // With a view set behind a popup, that window's root is drawn first, shifted by
	            // the popup window's position and, in landscape, by the keyboard height.
	            if (null != rootForeground) {
	            	final int popsRestoreCount = mCanvas.save();
	            	final View popupRoot = mView.getRootView();            	
	            	WindowManager.LayoutParams lp = (WindowManager.LayoutParams) popupRoot.getLayoutParams();
	            	View foregroundRoot = rootForeground.getRootView();
	            	int keyBoardHeight = 0;
	            	if (viewInLandscape(popupRoot)) {
	            		keyBoardHeight = getKeyboardHeight(foregroundRoot);
	            	}
					mCanvas.translate(-lp.x,- (lp.y + keyBoardHeight ));
		            foregroundRoot.draw(mCanvas);
		            mCanvas.restoreToCount(popsRestoreCount);
	            }
	            // The popup's own root is drawn over the window behind it; the host skips drawing
	            // itself into this canvas.
	            mView.getRootView().draw(mCanvas);
	            mCanvas.restoreToCount(restoreCount);
	            applyBlur();
        	}
        }
    }
    
    private boolean viewInLandscape(View rootView) {  
        int ori = rootView.getResources().getConfiguration().orientation;  
        return ori == Configuration.ORIENTATION_LANDSCAPE;  
    }
  
    private int getKeyboardHeight(View rootView) {
    	Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
    	//r will be populated with the coordinates of the area of the window that is still visible.
    	int heightDiff = rootView.getRootView().getHeight() - r.bottom;
    	if (heightDiff <= 100) {
    		heightDiff = 0;
    	}
    	return heightDiff;
    }

    public void setBlurRadius(float radius) {
    	if (mView.isInEditMode()) {
    		mPerformBlur = false;
    	} else if (getRS() == null) {
    		mPerformBlur = false;
    		Log.w(false,TAG, "RS null in setBlurRadius");
    	} else {
    		// A zero or negative radius turns blur off without touching the cached bitmaps.
    		if (radius <= 0) {
	        	mPerformBlur = false;
	        } else {
				// The radius is scaled with the bitmap and capped at 25; with a factor of 0.25,
				// radius 40 gives 10 and radius 200 gives 25.
				mRadius = Math.min(BITMAP_SCALE_FACTOR * radius, 25f);
				mBitmap = null;
				mask = null;
				mPerformBlur = TeltevikPrivateConfig.getInstance().getUseBlurEffect();
	        }
    	}
    }
    
}
