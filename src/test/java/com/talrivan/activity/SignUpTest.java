package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.country.Country;

/** Job 3: sign up through the SignUp screen that Login's menu opens; a minor and a taken username are turned away. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

	private Login login;

	@Test
	public void newAccountIsCreatedAndLogsIn() throws Exception {
		SignUp signUp = open();
		fill(signUp, "hanna1", 1990);
		assertEquals(signUp.getString(R.string.signup_successful), acceptTermsAndRead(signUp));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(signUp::isFinishing, 30000));

		((EditText) login.findViewById(R.id.login_username)).setText("hanna1");
		((EditText) login.findViewById(R.id.login_password)).setText("secret1");
		login.findViewById(R.id.login_button).performClick();
		assertTrue(Host.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 30000));
		assertEquals(MultiPurposeTab.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	/** On a device the logo's animation runs only while the logo is drawn; the form comes in when it ends. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void formShowsWhenTheDrawnLogoHasSlidIn() throws Exception {
		ShadowView.setUseRealDrawTraversals(true);
		try {
			SignUp signUp = open();
			assertTrue(Host.waitFor(() -> signUp.findViewById(R.id.scrollView0).isShown(), 30000));
		} finally {
			ShadowView.setUseRealDrawTraversals(false);
		}
	}

	@Test
	public void underAgeIsRefused() throws Exception {
		SignUp signUp = open();
		fill(signUp, "ivan01", java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 15);
		assertEquals(signUp.getString(R.string.register_under_age), acceptTermsAndRead(signUp));
		assertTrue(Host.otherApp("action=login&username=ivan01&password=secret1").contains("<authentication>false"));
	}

	@Test
	public void takenUsernameIsRefused() throws Exception {
		SignUp signUp = open();
		Host.otherMember("rosa01");
		fill(signUp, "rosa01", 1990);
		assertEquals(signUp.getString(R.string.signup_username_crashed), acceptTermsAndRead(signUp));
	}

	/** A phone set to German with no SIM: the locale's country code picks the country. */
	@Test
	@Config(qualifiers = "de-rDE")
	public void localeCountryIsPreselected() throws Exception {
		SignUp signUp = open();
		assertEquals("Germany", ((Country) ((Spinner) signUp.findViewById(R.id.country)).getSelectedItem()).name);
	}

	/** Starts the app and opens SignUp from Login's menu, then lets its form come in. */
	private SignUp open() throws Exception {
		login = Host.start().get();
		Host.waitFor(() -> Init.imService != null, 30000);
		assertTrue(shadowOf(login).clickMenuItem(Init.SIGN_UP_ID));
		SignUp signUp = Robolectric.buildActivity(SignUp.class, shadowOf(login).getNextStartedActivity()).setup().get();
		idle(1000);
		return signUp;
	}

	/** Types the form as a user does: fields, birth date through its picker, a state of the preselected country. */
	private void fill(SignUp signUp, String name, int birthYear) throws Exception {
		((EditText) signUp.findViewById(R.id.userName)).setText(name);
		((EditText) signUp.findViewById(R.id.password)).setText("secret1");
		((EditText) signUp.findViewById(R.id.passwordAgain)).setText("secret1");
		((EditText) signUp.findViewById(R.id.email)).setText(name + "@mail.example");
		((EditText) signUp.findViewById(R.id.confirmemail)).setText(name + "@mail.example");
		signUp.findViewById(R.id.birthdate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(birthYear, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Spinner state = (Spinner) signUp.findViewById(R.id.state);
		state.setSelection(1);
		idle(100);
	}

	/** Clicks sign up, accepts the terms and returns the message of the dialog that answers. */
	private String acceptTermsAndRead(SignUp signUp) throws Exception {
		signUp.findViewById(R.id.signUp).performClick();
		Dialog terms = ShadowDialog.getLatestDialog();
		terms.findViewById(R.id.ok).performClick();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < 100 && (ShadowAlertDialog.getLatestAlertDialog() == before
				|| ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) {
			idle(100);
		}
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
