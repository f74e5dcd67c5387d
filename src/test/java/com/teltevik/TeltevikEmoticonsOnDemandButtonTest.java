package com.teltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.teltevik.data.TeltevikPrivateConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TeltevikEmoticonsOnDemandButtonTest {

	@Before
	public void setUp() throws Exception {
		TeltevikTestSupport.initAndWaitForKeywords();
		TeltevikPrivateConfig.getInstance().useEditTextTutorial = false;
	}

	@Test
	public void buttonOpensTheKeyboardAndATapPutsTheIconIn() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout root = new LinearLayout(activity);
		TeltevikEditText editText = new TeltevikEditText(activity);
		TeltevikEmoticonsOnDemandButton button = new TeltevikEmoticonsOnDemandButton(activity);
		root.addView(editText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		root.addView(button);
		activity.setContentView(root);
		editText.requestFocus();

		button.performClick();
		TeltevikTestSupport.idleMainLooper();

		PopupWindow keyboard = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(keyboard);
		assertTrue(keyboard.isShowing());
		View content = keyboard.getContentView();
		content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		content.layout(0, 0, 480, 400);
		TeltevikTestSupport.idleMainLooper();

		// With no recent icons yet, the keyboard opens on "Faces", whose first icon is smile (101).
		View firstIcon = content.findViewById(R.id.teltevik_ebp_emoticons_item_emoticon);
		assertNotNull(firstIcon);
		((View) firstIcon.getParent()).performClick();
		TeltevikTestSupport.idleMainLooper();

		Editable text = editText.getText();
		ITeltevikImageSpan[] icons = text.getSpans(0, text.length(), ITeltevikImageSpan.class);
		assertEquals(1, icons.length);
		assertEquals(101, icons[0].getIcon().id);
		assertEquals("smile ", editText.getOriginalText());
	}
}
