/*
 * Gives access to a text view's Spannable text, its View, pixel points for line positions, its
 * loading-span container, and a way to detach and reattach its text watchers.
 */
package com.teltevik;

import android.graphics.Point;
import android.text.Spannable;
import android.view.View;

public interface ITeltevikTextContainer {

    public Spannable getText();

    public Point getPointOfPositionInText(int lineNum, boolean rightBound);

    public TeltevikLoadingImageSpansContainer getLoadingImageSpansContainer();

    public View getView();

    public void addBackTheTextWatchers();

    public void removeTextWatchers();

}
