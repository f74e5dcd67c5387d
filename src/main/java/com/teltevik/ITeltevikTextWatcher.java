package com.teltevik;

import android.text.TextWatcher;

/**
 * The library's own text watchers, told apart from the app's.
 */
public interface ITeltevikTextWatcher extends TextWatcher {
}
