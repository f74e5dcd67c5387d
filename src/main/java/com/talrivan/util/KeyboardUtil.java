/*
 * Static helpers that ask the input method manager to hide the soft keyboard for a window token,
 * or show it for an EditText, both with no flags.
 */
package com.talrivan.util;

import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtil {
	public static void hideKeyboard(IBinder iBinder, Context ctx) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(iBinder, 0);
	}

	public static void showKeyboard(Context ctx, EditText editText) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, 0);
	}
}
