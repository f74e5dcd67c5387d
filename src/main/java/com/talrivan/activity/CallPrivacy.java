/*
 * Runs the call-privacy screen, which stays usable only while IMService is bound and
 * authenticated. Otherwise it opens Login and closes itself. It shows default choices at once,
 * loads the stored settings on a background AsyncTask and fills the radio groups and check boxes
 * from them. It then enables OK. Saving reads the widgets back into the server's strings and
 * flags, posts them on another AsyncTask and closes the screen only when the service reports
 * success.
 */
package com.talrivan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.util.ViewUtil;

/**
 * Call privacy settings: who may call (everyone, friends only, nobody), callers' gender, and the
 * member's email notification and sharing choices. Read with getCallRestriction, whose entries
 * are: the restriction ("all", "friends" or "none"), the callers' gender ("all", "Male" or
 * "Female"), then newsEmail, notifEmail, notifChat and allowshare ("1"/"true" for on; missing
 * entries read as off). Save sends them back through saveCallRestriction and closes the screen.
 */
public class CallPrivacy extends Activity {
	private static final String TAG = "CallPrivacy";

	/**
	 * These strings are the restriction values exchanged with the service: show() matches the
	 * loaded restriction against them, and save() sends one of them back.
	 */
	static final String EVERYONE = "all";
	static final String FRIENDS_ONLY = "friends";
	static final String NOBODY = "none";

	private RadioGroup callWho;
	private RadioGroup callGender;
	private CheckBox newsEmail;
	private CheckBox notifEmail;
	private CheckBox notifChat;
	private CheckBox allowShare;
	private Button okBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Back to login when the service is gone or the user is not authenticated
		if (Init.imService == null || !Init.imService.isUserAuthenticated()) {
			Intent i = new Intent(Init.instance, Login.class);
			i.setAction(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			startActivity(i);
			finish();
			return;
		}

		setContentView(R.layout.call_privacy);
		setTitle(R.string.cp_title);

		callWho = (RadioGroup) findViewById(R.id.callWho);
		callGender = (RadioGroup) findViewById(R.id.callGender);
		newsEmail = (CheckBox) findViewById(R.id.newsEmail);
		notifEmail = (CheckBox) findViewById(R.id.notifEmail);
		notifChat = (CheckBox) findViewById(R.id.notifChat);
		allowShare = (CheckBox) findViewById(R.id.allowShare);
		okBtn = (Button) findViewById(R.id.okBtn);

		// Defaults shown until the load finishes or when it fails: everyone may call, callers of
		// any gender.
		callWho.check(R.id.callEveryone);
		callGender.check(R.id.callGenderAll);

		// Saving waits until the current settings are shown, so that they are not overwritten
		okBtn.setEnabled(false);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});

		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		new AsyncTask<Void, Void, String[]>() {
			@Override
			protected String[] doInBackground(Void... params) {
				return Init.imService.getCallRestriction();
			}

			@Override
			protected void onPostExecute(String[] values) {
				// The load may finish after the user has left; touching the widgets then would be
				// pointless.
				if (isFinishing())
					return;
				// OK is enabled after a failed load too, so what is then saved is the defaults set
				// in onCreate.
				if (values == null) {
					showToast(R.string.cp_not_loaded);
				} else {
					show(values);
				}
				okBtn.setEnabled(true);
			}
		}.execute();
	}

	private void show(String[] values) {
		// Needs at least one entry, since values[0] is read directly; all other indexes go through
		// value(), which tolerates short arrays.
		Log.d(TAG, "show | restriction=" + values[0]);

		String restriction = values[0];
		if (FRIENDS_ONLY.equals(restriction))
			callWho.check(R.id.callFriends);
		else if (NOBODY.equals(restriction))
			callWho.check(R.id.callNobody);
		else
			callWho.check(R.id.callEveryone);

		// The match ignores case, so "male" or "MALE" selects Male; anything else, including null,
		// selects all genders.
		String gender = value(values, 1);
		if ("Male".equalsIgnoreCase(gender))
			callGender.check(R.id.callGenderMale);
		else if ("Female".equalsIgnoreCase(gender))
			callGender.check(R.id.callGenderFemale);
		else
			callGender.check(R.id.callGenderAll);

		newsEmail.setChecked(isOn(value(values, 2)));
		notifEmail.setChecked(isOn(value(values, 3)));
		notifChat.setChecked(isOn(value(values, 4)));
		allowShare.setChecked(isOn(value(values, 5)));
	}

	/**
	 * Returns null for an index past the end; isOn(null) is false, so a short array leaves the
	 * remaining boxes unchecked.
	 */
	private static String value(String[] values, int index) {
		return index < values.length ? values[index] : null;
	}

	private static boolean isOn(String value) {
		// For example "1", "true" and "TRUE" are on, while "0", "yes" and null are off.
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	private void save() {
		int who = callWho.getCheckedRadioButtonId();
		// Both flags are sent with the string. Friends gives (true, "friends", false), Everyone
		// gives (false, "all", true) and Nobody gives (false, "none", false). A group always has a
		// checked button, because onCreate and show() check one.
		final boolean friendsOnly = who == R.id.callFriends;
		final boolean allowAll = who == R.id.callEveryone;
		final String restriction = friendsOnly ? FRIENDS_ONLY : (allowAll ? EVERYONE : NOBODY);

		int g = callGender.getCheckedRadioButtonId();
		// The gender values match what show() recognises: "Male", "Female" or "all".
		final String gender = g == R.id.callGenderMale ? "Male" : (g == R.id.callGenderFemale ? "Female" : "all");

		final boolean news = newsEmail.isChecked();
		final boolean email = notifEmail.isChecked();
		final boolean chat = notifChat.isChecked();
		final boolean share = allowShare.isChecked();

		// Disabled while the request runs, so a second tap cannot send the settings twice; it is
		// enabled again only on failure.
		okBtn.setEnabled(false);
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// Runs on the AsyncTask's worker thread, because the service call talks to the
				// server.
				return Init.imService.saveCallRestriction(friendsOnly, restriction, allowAll, gender, news, email, chat, share);
			}

			@Override
			protected void onPostExecute(Boolean saved) {
				if (saved) {
					showToast(R.string.cp_saved);
					finish();
				} else {
					showToast(R.string.cp_not_saved);
					okBtn.setEnabled(true);
				}
			}
		}.execute();
	}

	private void showToast(int textId) {
		LayoutInflater inflater = getLayoutInflater();
		// The toast layout comes from MultiPurposeTab.toastId, with the info icon and the given
		// string.
		View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup) findViewById(R.id.toast_layout_root));
		ImageView image = (ImageView) layout.findViewById(R.id.image);
		image.setImageResource(R.drawable.info);
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(getString(textId));
		// Built on the application context kept in Init.instance, not on this activity.
		Toast toast = new Toast(Init.instance);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the views of this screen's content when the activity goes away.
		ViewUtil.unbindReferences(getWindow().getDecorView().findViewById(android.R.id.content));
	}
}
