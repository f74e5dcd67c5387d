/*
 * Checks that an icon id the loaded keywords lack, 900, survives a round trip. The icon is
 * inserted over the phrase "rocket", encoded with Teltevik.encodeMessage and decoded again. The
 * result must hold one icon span with id 900 whose original text is "rocket " with a trailing
 * space.
 */
package com.teltevik;

import static org.junit.Assert.assertEquals;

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
		// Real keywords are loaded so that 900 is tested against data that is actually in use.
		TeltevikTestSupport.initAndWaitForKeywords();
		TeltevikPrivateConfig.getInstance().useEditTextTutorial = false;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		parser = TeltevikPhraseReplacementData.getDataParser();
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
