/*
 * Reports errors to Bugsnag along with a metadata payload. The constructor registers Bugsnag with
 * the configured key and sets the app version. On API 14 and above it also forwards activity
 * lifecycle events to Bugsnag, then keeps the application context. Each notify call builds
 * MetaData holding the tag and message. It then adds an info JSON object built by InfoManager from
 * the stored context, after flattening nested objects into dash-joined keys, and hands the
 * metadata and the throwable to Bugsnag.notify.
 */
package com.teltevik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.os.Bundle;

import com.teltevik.analytics.Reporter;
import com.teltevik.analytics.info.InfoManager;
import com.teltevik.bugsnag.MetaData;
import com.teltevik.bugsnag.android.Bugsnag;
import com.teltevik.data.TeltevikPrivateConfig;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BugsnagReporter implements Reporter {
	protected static final String TAG = "TeltevikBygsnagReporter";
	
	private Context mContext;

	public BugsnagReporter(Context context) {
		// Register with bugsnag using this application key & version number.

		Bugsnag.register(context, TeltevikPrivateConfig.getInstance().errorHandlingAPIKey);
		Bugsnag.setAppVersion("2.2.32");
		registerApplicationLifecycle(context);
		
		mContext = context.getApplicationContext(); // keep only the application context
	}
	
	@SuppressLint("NewApi")
	private void registerApplicationLifecycle(Context context)
	{
		// Application.ActivityLifecycleCallbacks exists only from API level 14, so on older
		// systems no callbacks are registered and Bugsnag receives no activity events from here.
		if (Utils.isAndroidVersionAtLeast(14)) {
			// Only create, resume, pause and destroy are forwarded; the stop, start and save-state
			// callbacks are left empty.
			Application.ActivityLifecycleCallbacks lifeCycle = new Application.ActivityLifecycleCallbacks() {
	
				@Override
				public void onActivityStopped(Activity activity) {
				}
	
				@Override
				public void onActivityStarted(Activity activity) {
				}
	
				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				}
	
				@Override
				public void onActivityResumed(Activity activity) {
					Bugsnag.onActivityResume(activity);
				}
	
				@Override
				public void onActivityPaused(Activity activity) {
					Bugsnag.onActivityPause(activity);
				}
	
				@Override
				public void onActivityDestroyed(Activity activity) {
					Bugsnag.onActivityDestroy(activity);
				}
	
				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
					Bugsnag.onActivityCreate(activity);
				}
			};		
			
			// Register the ActivityLifecycle callbacks with the application
			Object app = context;
			// An Application, Activity or Service all lead to the same Application registration;
			// any other kind of Context registers nothing.
			if (app instanceof android.app.Application)
			{
				((Application)app).registerActivityLifecycleCallbacks(lifeCycle);
			}
			else if (app instanceof Activity)
			{
				((Activity) app).getApplication().registerActivityLifecycleCallbacks(lifeCycle);
			}
			else if (app instanceof Service)
			{
				((Service) app).getApplication().registerActivityLifecycleCallbacks(lifeCycle);
			}
		}		
	}

	@Override
	public void notify(String tag, String message, Throwable e) {
		MetaData metaData = new MetaData();
		metaData.addToTab("TAG", tag);
		metaData.addToTab("Message", message);
		
		// The info JSON is rebuilt on every notify call from the application context saved in the
		// constructor.
		JSONObject infoJSON = new InfoManager().build(mContext);
		spreadInfo(infoJSON, metaData);
		
		Bugsnag.notify(e, metaData);
	}

	private void spreadInfo(JSONObject json, MetaData metaData) {

		// Passing null makes flatten create the target object, and the empty prefix keeps
		// top-level keys unprefixed.
		JSONObject flattenJSON = flatten(json, null, "");
		Iterator keys = flattenJSON.keys();
		while(keys.hasNext()) {
			String key = (String) keys.next();
			try {
				// A key whose value cannot be read is logged and skipped; the remaining keys are
				// still added.
				metaData.addToTab(key, flattenJSON.get(key));
			} catch (JSONException e) {
				Log.eToGaOnly(true, TAG, "Error adding info json", e);
			}

		}

	}

	/**
	 * Recurses into nested JSONObjects, and every level writes into the same flatJSON, which is
	 * returned. For example, {"device":{"screen":{"w":1}},"id":5} becomes
	 * {"device-screen-w":1,"id":5}. Arrays and other values are stored as they are, without
	 * descending. Because put replaces an existing key, a top-level "a-b" and a nested
	 * {"a":{"b":...}} end up in one entry.
	 */
	private static JSONObject flatten(JSONObject json, JSONObject flatJSON, String tempKey) {

		if (flatJSON == null) {
			flatJSON = new JSONObject();
		}

		Iterator keys = json.keys();

		while(keys.hasNext()) {
			String key = (String) keys.next();
			String newKey;

			// An empty prefix marks the top level, so no leading dash is added.
			if (tempKey.equals("")) {
				newKey = key;
			} else {
				newKey = tempKey + "-" + key;
			}

			try {
				if (json.get(key) instanceof JSONObject) {
					flatten(json.getJSONObject(key), flatJSON, newKey);
				} else {
					flatJSON.put(newKey, json.get(key));
				}

			} catch (JSONException e) {
				Log.eToGaOnly(true, TAG, "Error flattening info json", e);
			}

		}

		return flatJSON;
	}

}
