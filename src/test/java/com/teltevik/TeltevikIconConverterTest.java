package com.teltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.text.Editable;

import com.teltevik.data.JsonParser;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TeltevikIconConverterTest {

	private Activity activity;
	private JsonParser parser;

	@Before
	public void setUp() throws Exception {
		TeltevikTestSupport.initAndWaitForKeywords();
		TeltevikPrivateConfig.getInstance().useEditTextTutorial = false;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		parser = TeltevikPhraseReplacementData.getDataParser();
	}

	@Test
	public void encodedMessageShowsItsIconAgainInATextView() {
		// "good morning" replaces only its part "morning" with the sun icon (206, U+2600).
		TeltevikEditText editText = new TeltevikEditText(activity);
		editText.append("Hi ");
		editText.insetTextCoveredWithIcon(parser.getIconById(206), 3, 3, parser.getPhraseByName("good morning"), parser, true);
		assertEquals("Hi good \u2600 ", editText.getText().toString());

		String sent = Teltevik.encodeMessage(editText.getText());
		assertNotEquals("Hi good morning ", sent);
		assertEquals("Hi good morning ", sent.replaceAll("[\u200B\u200C\u200D\u2060\u2063]", ""));

		TeltevikTextView received = new TeltevikTextView(activity);
		received.setText(sent);
		Editable shown = received.getText();
		assertEquals("Hi good \u2600 ", shown.toString());
		ITeltevikImageSpan[] icons = shown.getSpans(0, shown.length(), ITeltevikImageSpan.class);
		assertEquals(1, icons.length);
		assertEquals(206, icons[0].getIcon().id);
		assertEquals(8, shown.getSpanStart(icons[0]));
		assertEquals("Hi good morning ", Teltevik.getOriginalString(activity, shown));
	}

	@Test
	public void iconUnknownToTheKeywordsIsStillShownUnderItsPhrase() {
		// An icon id the keywords do not have (900) decodes to an icon over its phrase text.
		TeltevikEditText editText = new TeltevikEditText(activity);
		IconData unknown = new IconData(900, "other", false, null, false, null);
		unknown.primaryPhrase = new com.teltevik.data.Phrase("rocket", unknown);
		editText.insetTextCoveredWithIcon(unknown, 0, 0, unknown.primaryPhrase, parser, true);
		String sent = Teltevik.encodeMessage(editText.getText());

		Editable shown = Teltevik.decodeMessage(sent, null, null, false);
		ITeltevikImageSpan[] icons = shown.getSpans(0, shown.length(), ITeltevikImageSpan.class);
		assertEquals(1, icons.length);
		assertEquals(900, icons[0].getIcon().id);
		assertEquals("rocket ", Teltevik.getOriginalString(activity, shown));
	}
}
