/*
 * Runs the launcher screen, which sets up the app-wide state in Init on every launch: preferences,
 * notification and vibrator services, dp sizes and the country lists. It binds IMService once for
 * the whole process. The remembered username, password and auto-login choice fill the form. When
 * the service connects with auto-login checked, login() runs by itself. Login and Facebook sign-in
 * both call the service on a worker thread and return to loggedIn() on the UI thread, which saves
 * the choices, creates the user's database and opens the tab screen. A receiver registered once on
 * the application context follows the screen state and finishes this screen or logs in again when
 * told to.
 */
package com.talrivan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.service.IMService;
import com.talrivan.sqlite.DatabaseHelper;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;

/**
 * The launcher: binds IMService, logs the user in and opens the tab screen.
 */
public class Login extends Activity {

	private static final String TAG = "Login";

	private EditText usernameText;
	private EditText passwordText;
	private CheckBox rememberMe;
	private CheckBox autoLogin;
	private TextView loginError;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		usernameText = (EditText) findViewById(R.id.login_username);
		passwordText = (EditText) findViewById(R.id.login_password);
		rememberMe = (CheckBox) findViewById(R.id.remember_me);
		autoLogin = (CheckBox) findViewById(R.id.auto_login);
		loginError = (TextView) findViewById(R.id.login_error);

		// Mode 0 is a private preferences file; the editor kept in Init is committed in
		// loggedIn().
		Init.settings = getSharedPreferences(Init.sharePrefName, 0);
		Init.editor = Init.settings.edit();
		Init.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Init.mNotificationManager = Init.notificationManager;
		// the app's own notification, which FriendList needs beside the manager to alert friend requests
		Init.notification = new Notification.Builder(this).setSmallIcon(R.drawable.icon).setContentTitle(getString(R.string.app_name)).build();
		Init.vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Pixel sizes from dp values; at density 2.0 they are 96, 256 and 772 pixels.
		float density = getResources().getDisplayMetrics().density;
		Init.fourtyEightDp = (int) (48 * density);
		Init.oneHundredTwentyEightDp = (int) (128 * density);
		Init.threeHundredEightySixDp = (int) (386 * density);
		// Loaded once per process: after the first launch the adapter is set and no new thread
		// starts.
		if (Init.countryArrayAdapter == null) {
			// the country and state lists of the profile editor and sign-up (its geo-IP look-up is network)
			new Thread() {
				@Override
				public void run() {
					Init.getCountry(getApplicationContext());
				}
			}.start();
		}

		// The extra is compared as the string "true", so a boolean extra would not clear the
		// notifications.
		if ("true".equals(getIntent().getStringExtra("clearNotif"))) {
			Init.notificationManager.cancelAll();
		}

		String savedUser = Init.settings.getString("rembMeUsername", "");
		usernameText.setText(savedUser);
		passwordText.setText(Init.settings.getString("rembMePassword", ""));
		// Remember me shows as checked only when a username was saved, since loggedIn() stores ""
		// when it is off.
		rememberMe.setChecked(savedUser.length() > 0);
		// Auto-login is stored per username, for example under "autoLogin_" followed by the saved
		// name; a missing key reads as false.
		autoLogin.setChecked(Boolean.parseBoolean(Init.settings.getString("autoLogin_" + savedUser, "false")));

		// Registered once on the application context, so the receiver outlives each Login instance
		// and keeps following screen on/off.
		if (Init.messageReceiver == null) {
			Init.messageReceiver = new MessageReceiver();
			IntentFilter filter = new IntentFilter("Login Finish");
			filter.addAction(Init.CLOSE_LOGIN);
			filter.addAction(Init.AUTO_LOGIN);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			getApplicationContext().registerReceiver(Init.messageReceiver, filter);
		}
		// Points the shared receiver at the newest login screen; onDestroy clears it only when it
		// still points here.
		Init.messageReceiver.login = this;

		((Button) findViewById(R.id.login_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		((Button) findViewById(R.id.login_facebook)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				socialLogin();
			}
		});

		// The binding is also made once per process, and onServiceConnected reaches the current
		// screen through the receiver rather than this instance.
		if (Init.mConnection == null) {
			Init.mConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					Init.imService = ((IMService.IMBinder) service).getService();
					Log.d(TAG, "IMService connected");
					if (Init.messageReceiver != null && Init.messageReceiver.login != null
							&& Init.messageReceiver.login.autoLogin.isChecked()) {
						Init.messageReceiver.login.login();
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName className) {
					Init.imService = null;
				}
			};
			getApplicationContext().bindService(new Intent(this, IMService.class), Init.mConnection, Context.BIND_AUTO_CREATE);
		} else if (Init.imService != null && Init.imService.isUserAuthenticated() && Init.multiPurposeTabIntent != null) {
			startActivity(Init.multiPurposeTabIntent);
		}
	}

	/**
	 * Authenticates off the main thread; on success remembers the user as asked and opens the
	 * tab screen, which dismisses Init.loginDialog once the friend list is shown.
	 */
	void login() {
		// Only the username is trimmed; the password is used exactly as typed.
		final String username = usernameText.getText().toString().trim();
		final String password = passwordText.getText().toString();
		loginError.setText("");
		if (username.length() == 0 || password.length() == 0) {
			loginError.setText(R.string.login_fill_fields);
			return;
		}
		if (Init.imService == null) {
			loginError.setText(R.string.login_no_service);
			return;
		}
		// The dialog cannot be cancelled and is kept in Init, because on success the tab screen
		// dismisses it, not this class.
		Init.loginDialog = ProgressDialog.show(this, "", getString(R.string.login_in_progress), true, false);
		new Thread() {
			@Override
			public void run() {
				// authenticateUser runs on this plain thread, and its result is passed back to the
				// UI thread before any view is touched.
				final String result = Init.imService.authenticateUser(username, password);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loggedIn(username, password, result);
					}
				});
			}
		}.start();
	}

	private void loggedIn(String username, String password, String result) {
		Log.d(TAG, "authenticateUser: " + result);
		// Failure is a null result, the AUTHENTICATION_FAILED value, or a service that still
		// reports no authenticated user.
		if (result == null || result.equals(Init.AUTHENTICATION_FAILED) || !Init.imService.isUserAuthenticated()) {
			try {
				// Any exception from dismissing the dialog is ignored so that the error text is
				// still shown.
				Init.loginDialog.dismiss();
			} catch (Exception e) {}
			loginError.setText(R.string.login_failed);
			return;
		}
		// With Remember me off both entries become "", so the next launch shows an empty form with
		// Remember me unchecked.
		Init.editor.putString("rembMeUsername", rememberMe.isChecked() ? username : "");
		Init.editor.putString("rembMePassword", rememberMe.isChecked() ? password : "");
		// The auto-login choice is saved under the username typed here, which is the key onCreate
		// reads for the remembered name.
		Init.editor.putString("autoLogin_" + username, String.valueOf(autoLogin.isChecked()));
		Init.editor.commit();
		// The database helper is made only once per process, named after the username the service
		// stored during authentication.
		if (Init.myDbHelper == null) {
			Init.myDbHelper = new DatabaseHelper(getApplicationContext(), IMService.username);
			try {
				Init.myDbHelper.createDatabase(getApplicationContext(), IMService.username);
			} catch (Throwable e) {
				// the tables are made; the copy of a prebuilt database from the assets finds none
				Log.d(TAG, "createDatabase | " + e);
			}
		}
		// Reuses the tab intent kept in Init when there is one; otherwise it starts a fresh tab
		// screen in a new task, clearing activities above it.
		startActivity(Init.multiPurposeTabIntent != null ? Init.multiPurposeTabIntent
				: new Intent(this, MultiPurposeTab.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/** Signs in to Facebook through SocialAuth, then has the server log in the account of that email. */
	private void socialLogin() {
		loginError.setText("");
		// SocialAuth calls onComplete with a Bundle whose "email" and "id" entries identify the
		// Facebook account.
		new SocialAuthAdapter(new DialogListener() {
			@Override
			public void onComplete(final Bundle values) {
				if (Init.imService == null) {
					loginError.setText(R.string.login_no_service);
					return;
				}
				new Thread() {
					@Override
					public void run() {
						final String email = values.getString("email");
						// The server call runs off the UI thread. The email then serves as the
						// username in loggedIn(), with an empty password, and that empty password
						// is what Remember me would store.
						final String result = Init.imService.socialLogin("facebook", email, values.getString("id"), "");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loggedIn(email, "", result);
							}
						});
					}
				}.start();
			}

			@Override
			public void onError(SocialAuthError error) {
				// The library's error message is appended to the generic failure text.
				loginError.setText(getString(R.string.social_login_failed) + " " + error.getMessage());
			}

			@Override
			public void onCancel() {
				loginError.setText(R.string.social_login_failed);
			}

			@Override
			public void onBack() {
			}
		}, false).authorize(this, SocialAuthAdapter.Provider.FACEBOOK);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids are Init constants, which onOptionsItemSelected switches on.
		menu.add(0, Init.SIGN_UP_ID, 0, R.string.sign_up);
		menu.add(0, Init.FORGET_PASSWORD_ID, 0, R.string.forget_password);
		menu.add(0, Init.EXIT_APP_ID, 0, R.string.exit_app);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Init.SIGN_UP_ID:
			startActivity(new Intent(this, SignUp.class));
			return true;
		case Init.FORGET_PASSWORD_ID:
			askForgottenPassword();
			return true;
		case Init.EXIT_APP_ID:
			// Exit stops the service, if bound, before closing this screen.
			if (Init.imService != null) {
				Init.imService.stopService();
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Asks for the username or email and has the server send the password to the account's email. */
	private void askForgottenPassword() {
		final EditText input = new EditText(this);
		// Pre-filled with the login username, which can be edited into an email.
		input.setText(usernameText.getText());
		new AlertDialog.Builder(this).setTitle(R.string.forget_password).setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String name = input.getText().toString().trim();
						if (Init.imService == null || name.length() == 0) {
							return;
						}
						new Thread() {
							@Override
							public void run() {
								final String result = Init.imService.forgetPassword(name);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Only the result "1" counts as sent; any other value,
										// including null, shows the failure text.
										loginError.setText("1".equals(result) ? R.string.forget_password_sent : R.string.forget_password_failed);
									}
								});
							}
						}.start();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	@Override
	protected void onDestroy() {
		// Cleared only when the receiver still points at this instance, so a newer login screen
		// keeps its link.
		if (Init.messageReceiver != null && Init.messageReceiver.login == this) {
			Init.messageReceiver.login = null;
		}
		super.onDestroy();
	}

	/** Finishes the login screen, logs in again on request, and follows the screen state. */
	public static class MessageReceiver extends BroadcastReceiver {

		Login login;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The screen state is recorded in Init.screenOff whether or not a login screen exists.
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				Init.screenOff = true;
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				Init.screenOff = false;
			} else if (login == null) {
				return;
			} else if (Init.AUTO_LOGIN.equals(action)) {
				login.login();
			} else {
				// Every other registered action, "Login Finish" and CLOSE_LOGIN, closes the login
				// screen.
				login.finish();
			}
		}
	}
}
