/*
 * Makes a view blink a pressed background. Each public method swaps the background at once, then
 * schedules three runnables on the given handler: at 200 ms the original returns, at 400 ms the
 * pressed one is reapplied, and at 800 ms the original is restored for good. Each runnable passes
 * its work to the activity's UI thread before it touches the view.
 */
package com.talrivan.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import com.talrivan.Init;
import com.talrivan.R;

/**
 * Briefly flashes a pressed background on a view and then restores the original one.
 */
public class BackgroundSelector {
	public static void changeColor(final View view,
			final Handler handler, Activity activity) {
		// Captured before the swap so that the later restore steps can put back whatever
		// background the view had.
		final Drawable bckCurr = view.getBackground();
		Drawable bg =  Init.instance.getResources().getDrawable(R.drawable.blue_background);
		// Pressed and focused state is set so that a state-aware drawable draws its pressed look.
		bg.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_focused});
		view.setBackgroundDrawable(bg);
		handler.postDelayed(new ColorRestoreStart(activity, view, bckCurr), 200);
		handler.postDelayed(new ColorPressed(activity, view, bg), 400);
		handler.postDelayed(new ColorRestoreEnd(activity, view, bckCurr), 800);
	}
	
	public static void selectCircle(final View view,
			final Handler handler, Activity activity) {
		final Drawable bckCurr = view.getBackground();
		Drawable bg =  Init.instance.getResources().getDrawable(R.drawable.circle_transparent);
		bg.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_focused});
		view.setBackgroundDrawable(bg);
		handler.postDelayed(new CircleRestoreStart(activity, view, bckCurr), 200);
		handler.postDelayed(new CirclePressed(activity, view, bg), 400);
		handler.postDelayed(new CircleRestoreEnd(activity, view, bckCurr), 800);
	}
}
