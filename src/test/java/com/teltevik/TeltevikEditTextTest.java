/*
 * Checks how TeltevikEditText marks phrases inside a Robolectric activity. setUp loads the
 * keywords, turns the tutorial off and focuses a full-width edit text that is the only child of
 * the content view. One test turns the tutorial on, types a phrase, taps the overlay where the
 * hand image points and expects the suggestions popup offering 104.png. The other mends a typo
 * inside a phrase, picks 101.png and checks that the caret ends up after the icon span. Popups are
 * read through the shadow application's latest popup window, and the views inside them by content
 * description.
 */
package com.teltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.teltevik.data.TeltevikPrivateConfig;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TeltevikEditTextTest {

	private Activity activity;
	private TeltevikEditText editText;

	@Before
	public void setUp() throws Exception {
		// Keywords must be in use before any text is typed, or no phrase would be marked.
		TeltevikTestSupport.initAndWaitForKeywords();
		// With the tutorial off, a marked phrase goes straight to the suggestions popup; only the
		// first test turns the tutorial back on.
		TeltevikPrivateConfig.getInstance().useEditTextTutorial = false;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout root = new LinearLayout(activity);
		editText = new TeltevikEditText(activity);
		root.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		activity.setContentView(root);
		editText.requestFocus();
	}

	@Test
	public void firstMarkedPhraseShowsTheTutorialAndATapOnItShowsSuggestions() {
		TeltevikPrivateConfig.getInstance().useEditTextTutorial = true;
		editText.append("that is cool");
		// Running the work queued on the main looper lets the marking and its popup happen before
		// the popup is read.
		TeltevikTestSupport.idleMainLooper();

		PopupWindow tutorial = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(tutorial.getContentView() instanceof TeltevikTutorialView);
		assertTrue(tutorial.isShowing());

		// The hand image sits just below the marked word, starting at its centre.
		View overlay = tutorial.getContentView();
		RelativeLayout.LayoutParams hand = (RelativeLayout.LayoutParams) overlay.findViewById(R.id.teltevik_tutorial_instructions_image).getLayoutParams();
		// Two pixels above the hand's top-left corner lies the marked word's centre, so the tap
		// lands on the word itself.
		tap(overlay, hand.leftMargin, hand.topMargin - 2);

		assertFalse(tutorial.isShowing());
		PopupWindow suggestions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(suggestions.isShowing());
		assertNotNull(findByDescription(suggestions.getContentView(), "104.png"));
	}

	@Test
	public void iconPickedWithTheCaretInsideThePhraseLeavesTheCaretAfterTheIcon() {
		editText.append("I am hapy today");
		// the user mends the typo: the caret stays inside "happy", which is marked and offered
		editText.setSelection(8);
		editText.getText().insert(8, "p");
		TeltevikTestSupport.idleMainLooper();

		PopupWindow suggestions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(suggestions.isShowing());
		((View) findByDescription(suggestions.getContentView(), "101.png").getParent()).performClick();
		TeltevikTestSupport.idleMainLooper();

		ITeltevikImageSpan[] icons = editText.getText().getSpans(0, editText.length(), ITeltevikImageSpan.class);
		assertEquals(1, icons.length);
		// Equality means the caret sits directly after the icon rather than at its start or back
		// inside the replaced text.
		assertEquals(editText.getText().getSpanEnd(icons[0]), editText.getSelectionStart());
	}

	/**
	 * Sends a down and, 50 ms later, an up at the same point. It then moves the main looper's
	 * clock past the double-tap timeout plus 100 ms, so anything waiting to rule out a double tap
	 * has run before the test checks.
	 */
	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
	}

	/**
	 * Depth-first search that returns the first view, the root included, whose content description
	 * equals the text, or null. A view with no description is compared as "null" through
	 * String.valueOf.
	 */
	static View findByDescription(View view, String description) {
		if (description.contentEquals(String.valueOf(view.getContentDescription()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findByDescription(group.getChildAt(i), description);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
