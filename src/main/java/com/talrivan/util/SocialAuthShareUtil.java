/*
 * Opens a SocialAuth web dialog for Facebook: shareAll loads the given URL as it is, and share
 * builds a Facebook app-request URL from the app name and redirect URL. Both do nothing below API
 * level GINGERBREAD_MR1 or when the adapter is null. Any exception while building or showing the
 * dialog ends the call silently. Of the dialog callbacks, only onError does anything: it posts to
 * the activity's UI thread and shows a short, centered custom toast with an info icon and the
 * share-error string.
 */
package com.talrivan.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.activity.MultiPurposeTab;

import org.brickred.socialauth.SocialAuthManager;
import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthDialog;
import org.brickred.socialauth.android.SocialAuthError;

public class SocialAuthShareUtil {

	private static final String TAG = "SocialAuthShareUtil";

	public static void shareAll(SocialAuthAdapter adapter,
			final String url, final Activity activity,
			final boolean earnCredit) {

		int version = Integer.valueOf(android.os.Build.VERSION.SDK);
		// The adapter is only checked for null here and is not passed on; the dialog gets a new
		// SocialAuthManager on each call instead.
		if (version >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1
				&& adapter != null) {
			try {
				SocialAuthDialog dialog = new SocialAuthDialog(activity, url,
						SocialAuthAdapter.Provider.FACEBOOK, new DialogListener() {

							@Override
							public void onError(SocialAuthError arg0) {
								final Activity the_activity = (Activity)activity;
								// Views and toasts must be built on the UI thread, so the error
								// feedback is posted there.
								the_activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Log.d(TAG, "Error...");
										LayoutInflater inflater = the_activity.getLayoutInflater();
										// The inflated layout must contain R.id.image and
										// R.id.text, or the lookups below return null and the next
										// calls throw inside the posted Runnable.
										View layout = inflater.inflate(MultiPurposeTab.toastId,
												(ViewGroup) the_activity.findViewById(R.id.toast_layout_root));
										
										ImageView image = (ImageView) layout.findViewById(R.id.image);
										image.setImageResource(R.drawable.info);
										TextView toastTxt = (TextView) layout.findViewById(R.id.text);
										toastTxt.setText(the_activity.getString(R.string.fb_share_dialog_error));
										
										// The toast is built with the application-wide
										// Init.instance context, while the layout comes from the
										// activity's inflater.
										Toast toast = new Toast(Init.instance);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.setView(layout);
										toast.setDuration(Toast.LENGTH_SHORT);
										toast.show();
										
									}
									
								});
							}

							// Success, back and cancel give the user no feedback.
							@Override
							public void onComplete(Bundle arg0) {
								
							}

							@Override
							public void onBack() {
								
							}

							@Override
							public void onCancel() {
								
							}
							
						
					},  new SocialAuthManager());
				dialog.show();
			} catch(Exception ex) {
				// A failure while constructing or showing the dialog produces no toast; only
				// errors the dialog reports through onError are shown.
				return;
			}
		}
	}
	
	/**
	 * Show Facebook request to invite (share) app to Facebook account
	 */
	public static void share(SocialAuthAdapter adapter,
			final String url, final String appname, final Activity activity,
			final boolean earnCredit) {

		int version = Integer.valueOf(android.os.Build.VERSION.SDK);
		if (version >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1
				&& adapter != null) {
			try{
				SocialAuthDialog dialog = new SocialAuthDialog(activity,
						"https://www.facebook.com/dialog/apprequests?"+
						"app_id=YOUR_FACEBOOK_APP_ID" +
						"&message=" + appname + 
						"&redirect_uri=" + url, 
						SocialAuthAdapter.Provider.FACEBOOK, new DialogListener() {

							@Override
							public void onError(SocialAuthError arg0) {
								final Activity the_activity = (Activity)activity;
								the_activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Log.d(TAG, "Error...");
										LayoutInflater inflater = the_activity.getLayoutInflater();
										View layout = inflater.inflate(MultiPurposeTab.toastId,
												(ViewGroup) the_activity.findViewById(R.id.toast_layout_root));
										
										ImageView image = (ImageView) layout.findViewById(R.id.image);
										image.setImageResource(R.drawable.info);
										TextView toastTxt = (TextView) layout.findViewById(R.id.text);
										toastTxt.setText(the_activity.getString(R.string.fb_share_dialog_error));
										
										Toast toast = new Toast(Init.instance);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.setView(layout);
										toast.setDuration(Toast.LENGTH_SHORT);
										toast.show();
										
									}
									
								});
							}

							@Override
							public void onComplete(Bundle arg0) {
								
							}

							@Override
							public void onBack() {
								
							}

							@Override
							public void onCancel() {
								
							}
							
						
					},  new SocialAuthManager());
				dialog.show();
			} catch(Exception ex) {
				return;
			}
			
		}
	}
}
