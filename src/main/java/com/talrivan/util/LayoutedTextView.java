package com.talrivan.util;

import android.content.Context;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.teltevik.TeltevikTextView;

/**
 * The chat history text (a TeltevikTextView: its text is editable spans, and the messages, sent
 * with their icons encoded, show the icons): tells an OnLayoutListener each time it has been laid
 * out, and a Listener when the soft keyboard comes up or goes away.
 */
public class LayoutedTextView extends TeltevikTextView {

	public interface OnLayoutListener {
		void onLayouted(TextView view);
	}

	public interface Listener {
		void onSoftKeyboardShown(boolean isShowing);
	}

	private OnLayoutListener onLayoutListener;
	private Listener listener;
	private Boolean keyboardShown = null;

	public LayoutedTextView(Context context) {
		super(context);
	}

	public LayoutedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LayoutedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** An appended message goes through setText, which turns its encoded icons into icons. */
	@Override
	public void append(CharSequence text, int start, int end) {
		setText(new SpannableStringBuilder(getText()).append(text, start, end));
	}

	public void setOnLayoutListener(OnLayoutListener onLayoutListener) {
		this.onLayoutListener = onLayoutListener;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (onLayoutListener != null)
			onLayoutListener.onLayouted(this);
	}

	/**
	 * After each layout of the window: the keyboard shows when it takes more than 100dp off the
	 * bottom of the window. Only changes are reported.
	 */
	private final ViewTreeObserver.OnGlobalLayoutListener keyboardWatcher = new ViewTreeObserver.OnGlobalLayoutListener() {
		public void onGlobalLayout() {
			Rect visible = new Rect();
			getWindowVisibleDisplayFrame(visible);
			int hidden = getRootView().getHeight() - visible.bottom;
			boolean shown = hidden > 100 * getResources().getDisplayMetrics().density;
			// the first layout only sets the starting state
			boolean changed = keyboardShown != null && keyboardShown != shown;
			keyboardShown = shown;
			if (changed && listener != null)
				listener.onSoftKeyboardShown(shown);
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getViewTreeObserver().addOnGlobalLayoutListener(keyboardWatcher);
	}

	@Override
	protected void onDetachedFromWindow() {
		getViewTreeObserver().removeOnGlobalLayoutListener(keyboardWatcher);
		super.onDetachedFromWindow();
	}
}
