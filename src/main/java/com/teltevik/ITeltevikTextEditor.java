/*
 * Exposes a text editor's base behaviour under callSuper names: selection, text listeners, key,
 * touch and context-menu handling. It also adds or removes a dedicated ITeltevikTextWatcher and
 * sets text with a continuation flag.
 */
package com.teltevik;

import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;

interface ITeltevikTextEditor {

    void callSuperSetSelection(int i);

    void callSuperSelectAll();

    void callSuperExtendSelection(int length);

    void setText(CharSequence text, boolean isContinuation);

    void callSuperSetSelection(int offset, int off);

    void callSuperAddTextChangedListener(TextWatcher watcher);

    ITeltevikTextWatcher addTheTeltevikTextWatcher();

    boolean callSuperDispatchKeyEventPreIme(KeyEvent event);

    boolean callSuperOnTouchEvent(MotionEvent event);

    void callSuperRemoveTextChangedListener(TextWatcher textWatcher);

    ITeltevikTextWatcher removeTheTeltevikTextWatcher();

    boolean callSuperOnTextContextMenuItem(int id);

}
