/*
 * Gates an outgoing call on per-account consent to data usage, stored under "agree_data_usage_"
 * plus IMService.usernameOrEmail. With consent already stored, it goes straight to
 * CheckSIPPlugin.isInstalled. Otherwise it shows a single consent dialog, guarded by the shared
 * Init.agreeDataDialog flag. Allowing stores true and runs the plugin check, declining stores
 * false, and cancelling only clears the flag.
 */
package com.talrivan.util;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.TextView;

import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.activity.MultiPurposeTab;
import com.talrivan.service.IMService;

@TargetApi(11)
public class ValidateCall {
	
	public static void check(final Context ctx, final String username, final boolean bypass) {
	
		// A missing key counts as not agreed, so a new account always sees the dialog first.
		boolean agree_data = Init.settings.getBoolean("agree_data_usage_"+IMService.usernameOrEmail, false);
		if (agree_data) {
			CheckSIPPlugin.isInstalled(ctx, username, bypass);
		} else {
			if (!Init.agreeDataDialog) {
				// The flag is set before the dialog is shown, so a second call that arrives while
				// it is open takes the else branch instead of stacking another dialog.
				Init.agreeDataDialog = true;
				// The two-argument Builder constructor with a theme needs API 11, which is why the
				// class carries @TargetApi(11).
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.Theme_Sherlock_Dialog)
				    .setMessage(ctx.getString(R.string.agree_data_usage))
				    .setPositiveButton(R.string.allow_data_usage, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Every exit path clears the flag; if one did not, no later call could
							// ever show the dialog again.
							Init.agreeDataDialog = false;
							Init.editor.putBoolean("agree_data_usage_"+IMService.usernameOrEmail, true);
							Init.editor.commit();
							CheckSIPPlugin.isInstalled(ctx, username, bypass);
						}
				    })
				    .setNegativeButton(ctx.getString(R.string.NO), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   Init.agreeDataDialog = false;
				        	   Init.editor.putBoolean("agree_data_usage_"+IMService.usernameOrEmail, false);
				        	   Init.editor.commit();
				                // cancel() also fires the OnCancelListener below, so the flag is
				                // cleared a second time, which is harmless.
				                dialog.cancel();
				           }
				       })
				    .setOnCancelListener(new DialogInterface.OnCancelListener() {
				           public void onCancel(DialogInterface dialog) {
				        	   Init.agreeDataDialog = false;
				           }
				       });
				AlertDialog alert = builder.create();
				alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
				alert.show();

				// This runs after show(), because the dialog's views exist only from then on. On
				// non-tablets the message width is capped at 250 pixels.
				if (!MultiPurposeTab.tabletSize) {
					TextView msg = (TextView) alert.findViewById(android.R.id.message);
					if (msg != null) {
						msg.setMaxWidth(250);
					}
				}
				
				// style the dialog buttons
				Button button = null;
				// getButton returns null if the dialog has no such button, hence the null checks
				// before styling.
				button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
				if (button != null) {
					button.setTextColor(Color.WHITE);
					button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
					button.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.button_background));
				}
				button = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
				if (button != null) {
					button.setTextColor(Color.WHITE);
					button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
					button.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.button_background));
				}
			} else {
				// A call made while the dialog is pending leaves consent ungranted and does not
				// run the plugin check.
				Init.editor.putBoolean("agree_data_usage_"+IMService.usernameOrEmail, false);
				Init.editor.commit();
			}
			
		}
	}
}
