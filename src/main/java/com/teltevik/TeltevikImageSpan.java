/*
 * Wraps a bitmap as an ImageSpan whose drawable bounds are scaled to fit the given maximum sizes
 * while keeping the bitmap's aspect ratio. It also carries the phrase, icon and source flags that
 * callers read back through the interface getters.
 */
package com.teltevik;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import com.teltevik.data.Phrase;

public class TeltevikImageSpan extends ImageSpan implements ITeltevikImageSpan {

	private static final String TAG = "TeltevikImageSpan";
    /**
     * Passing 0 as a maximum width or height keeps the drawable's intrinsic size on that axis; the
     * int arguments are compared against this double value.
     */
    private static final double USE_INTRINSIC_SIZE = 0;
    private IconData icon;
    private Phrase phrase;
    private boolean isFromEmoticonsButton = false;
    private boolean isFromAppButton = false;

    public TeltevikImageSpan(Bitmap image, Phrase phrase,
                            IconData icon, boolean isFromEmoticonsButton, boolean isFromAppButton,
                            Context ctx, int iconWidth, int iconHeight) {
    	super(getDrawable(image, ctx, iconWidth, iconHeight));
    	
        this.icon = icon;
        this.phrase = phrase;

        this.isFromEmoticonsButton = isFromEmoticonsButton;

        this.isFromAppButton = isFromAppButton;
    }

	/**
	 * Runs before super, because the drawable handed to ImageSpan must already have its bounds,
	 * and those bounds set the span's drawn size.
	 */
	private static Drawable getDrawable(Bitmap image, Context ctx,
			int iconWidth, int iconHeight) {
    	if (ctx == null)
    		Log.e(true, TAG, "context is null");
    	if (image == null)
    		Log.e(true, TAG, "image is null");
    	Drawable dr = new BitmapDrawable(ctx.getResources(), image);
    	int height = getIconHeight(dr, iconHeight);
		dr.setBounds(0, 0, getIconWidth(dr, iconWidth), height);
		return dr;
	}
    
    private static int getIconHeight(Drawable d, int maxHeight) {
    	return getIconHeight(d.getIntrinsicWidth(), d.getIntrinsicHeight(), maxHeight);
    }
    
    /**
     * Only a wider-than-tall image gets a height below maxHeight: for a 200x100 bitmap and a max
     * of 40, the ratio 0.5 gives 20. A square or taller image gets maxHeight itself.
     */
    private static int getIconHeight(int width, int height, int maxHeight) {
    	
        if (maxHeight == USE_INTRINSIC_SIZE){
            return height;
        }

        if (height < width) {
            float ratio = (float)height / width;
            return Math.round(maxHeight * ratio);
        } else {
            return maxHeight;
        }
    }

    private static int getIconWidth(Drawable d, int maxWidth) {
    	return getIconWidth(d.getIntrinsicWidth(), d.getIntrinsicHeight(), maxWidth);
    }
    
    /**
     * Mirrors getIconHeight: with the same 200x100 bitmap and a max of 40 the width stays 40, so
     * the longer side fills the maximum and the result is 40x20.
     */
    private static int getIconWidth(int width, int height, int maxWidth) {
        if (maxWidth == USE_INTRINSIC_SIZE){
            return width;
        }

        if (width < height) {
            float ratio = (float)width / height;
            return Math.round(maxWidth * ratio);
        } else {
            return maxWidth;
        }
    }
    
    @Override
    public Phrase getPhrase() {
        return phrase;
    }

    @Override
    public IconData getIcon() {
        return icon;
    }
    
    @Override
    public boolean isFromEmoticonsButton() {
    	return isFromEmoticonsButton;
    }
    
    @Override
    public boolean isFromAppButton() {
    	return isFromAppButton;
    }

	/**
	 * Always false, telling callers that this span already holds its final image.
	 */
	@Override
	public boolean isLoadingImageSpan() {
		return false;
	}
}
