package com.talrivan.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Removes, as they are typed, the characters a field does not take: letters always pass, digits
 * and spaces as told, plus any character of allowed. A removed character is replaced by
 * replacement when one is given.
 */
public class DelSpecialChar implements TextWatcher {
	private final EditText editText;
	private final String allowed;
	private final String replacement;
	private final boolean allowDigits;
	private final boolean allowSpaces;

	public DelSpecialChar(EditText editText, String allowed, String replacement, boolean allowDigits, boolean allowSpaces) {
		this.editText = editText;
		this.allowed = allowed;
		this.replacement = replacement;
		this.allowDigits = allowDigits;
		this.allowSpaces = allowSpaces;
	}

	private boolean isAllowed(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
				|| (allowDigits && c >= '0' && c <= '9')
				|| (allowSpaces && c == ' ')
				|| (allowed != null && allowed.indexOf(c) >= 0);
	}

	@Override
	public void afterTextChanged(Editable s) {
		StringBuilder kept = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (isAllowed(c))
				kept.append(c);
			else if (replacement != null)
				kept.append(replacement);
		}

		if (!kept.toString().equals(s.toString())) {
			// not told of its own edit
			editText.removeTextChangedListener(this);
			s.replace(0, s.length(), kept);
			editText.addTextChangedListener(this);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
