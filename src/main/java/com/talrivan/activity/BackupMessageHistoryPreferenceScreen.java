/*
 * Shows a preference category with an icon layout whose image spins when the row is touched. Each
 * time the row's view is bound, onBindView builds the rotation and looks up the image to spin.
 * startAnimate and stopAnimate then act on that most recent image, so they can only be used once
 * onBindView has run. setIcon passes an icon on only when it differs from the one stored last.
 */
package com.talrivan.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talrivan.R;

public class BackupMessageHistoryPreferenceScreen extends PreferenceCategory {

    /**
     * These three fields belong to each instance, so the view this preference bound last decides
     * what its startAnimate and stopAnimate act on.
     */
    private RotateAnimation anim = null;
    
    private ImageView rotate = null;
    
    private Drawable mIcon = null;
    
    public BackupMessageHistoryPreferenceScreen(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BackupMessageHistoryPreferenceScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.preference_icon);   
    }

    @Override
    public void onBindView(View view) {
      super.onBindView(view);
      
      // Turns from 0 to 350 degrees around the view's centre, taking 700 ms per turn. The linear
      // interpolator keeps the speed even, and infinite repeats keep it turning until stopAnimate
      // clears it.
      anim = new RotateAnimation(0f, 350f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);       
      anim.setInterpolator(new LinearInterpolator());
      anim.setRepeatCount(Animation.INFINITE);
      anim.setDuration(700);
    
      rotate = ((ImageView)view.findViewById(R.id.rotate));
      
      LinearLayout linearLayoutPref = ((LinearLayout)view.findViewById(R.id.iconpref));
      
      linearLayoutPref.setOnTouchListener(new View.OnTouchListener() {
              @Override
              public boolean onTouch(View v, MotionEvent event) {
                startAnimate();
                // Returning false leaves the touch unconsumed, so the row's normal click handling
                // still runs after the spin starts.
                return false;
            }
        });
    }
    
    public void startAnimate() {
        rotate.startAnimation(anim);       
    }

    public void stopAnimate() {
        rotate.clearAnimation();
    }
    
    @Override
    public void setIcon(Drawable icon) {
      // Passes on a change only in two cases: a null icon after a stored one, or a non-null icon
      // that does not equal the stored one. Setting the same drawable twice makes the second call
      // do nothing.
      if ((icon == null && mIcon != null) || (icon != null && !icon.equals(mIcon))) {
        mIcon = icon;
        super.setIcon(icon);
      }    
    }
}
