/*
 * Checks the battery once per call by registering a throwaway receiver for ACTION_BATTERY_CHANGED,
 * then unregistering it after the first delivery. The handler runs on the shared thread pool and
 * records the result in Init.isBatteryLow, which BackgroundReceiver reads. Health other than good,
 * or a charge under five percent, marks the battery low, and the second case also stops the
 * service alarm.
 */
package com.talrivan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.talrivan.Init;
import com.talrivan.Log;

public class BatteryReceiver {
	private static final String TAG = "BatteryReceiver";
	/**
	 * The static field holds the receiver from the latest call, and that is the one the finally
	 * block unregisters.
	 */
	static BroadcastReceiver receiver = null;
	
	public static void checkBattery() {
		// A new receiver is built on every call rather than reused.
		receiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(final Context context, final Intent intent) 
		    {
				// The intent is handled on the pool, not on the main thread where onReceive is
				// called.
				Init.threadPool.submit(new Runnable() {			      
				    @Override
				    public void run() 
				    {					    	
			    	try {
						        if (intent != null && context != null) {
							        String action = intent.getAction();							        
							        if (action == null)
							        {
							        	return;
							        }
							        if (action.equals("android.intent.action.BATTERY_CHANGED")) {
							        	
								        // gather data
									    int impactOnHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
									    String strImpactOnHealth = "Unknown";
									    if (impactOnHealth == BatteryManager.BATTERY_HEALTH_GOOD) {
									    	strImpactOnHealth = "Good";
									    } else if (impactOnHealth == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
									    	strImpactOnHealth = "Over Heat";
									    } else if (impactOnHealth == BatteryManager.BATTERY_HEALTH_DEAD) {
									    	strImpactOnHealth = "Dead";
									    } else if (impactOnHealth == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
									    	strImpactOnHealth = "Over Voltage";
									    } else if (impactOnHealth == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE) {
									    	strImpactOnHealth = "Unspecified Failure";
									    }
			
									    Log.d(TAG, "Battery health is " + strImpactOnHealth);							 
									    // Any health other than good, unknown included, marks the
									    // battery low without looking at the charge level.
									    if (!strImpactOnHealth.equals("Good")) {
									    	Log.d(TAG, "[BATTERY HEALTH WARNING]...!!!");		
									    	Init.isBatteryLow = true;								    	
									    } else {
									    	int rawlevel = intent.getIntExtra("level", -1);
										    int scale = intent.getIntExtra("scale", -1);
										    int level = -1;
										    // The level is a percentage only when both extras are
										    // valid; e.g. level 40 of scale 200 gives 20, and a
										    // missing extra leaves -1.
										    if (rawlevel >= 0 && scale > 0) {
										        level = (rawlevel * 100) / scale;
										    }
					
									    	Log.d(TAG, "Battery Level Remaining: " + level + "%");
										    // A level of -1 from missing extras also counts as
										    // below 5 and marks the battery low.
										    if (level < 5) {
									        	Log.d(TAG, "[BATTERY LOW]...!!!");
									        	
									        	if (Init.imService != null)
									        	{
									        		Init.imService.stopAlarm();
									        	}
									        	
									        	Init.isBatteryLow = true;
										    } else {
										    	Log.d(TAG, "[BATTERY OK]...");
										    	Init.isBatteryLow = false;
										    }
									    }						           		           
							        }
						        }
				    	} catch (Exception ex) {
			            } finally {                          	
			            	try {
			            		// Unregistering in finally makes the check one-shot, whether the
			            		// handling succeeded or threw.
			            		Init.instance.unregisterReceiver(receiver);
			            	} catch (Exception e) { }
			            }
				    }
				});	
		    }
	    };
	    
		if (receiver != null) {
			try {
				// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the
				// current battery state right away without waiting for a change.
				Init.instance.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			}
			catch (Exception e)
			{
			}
		}
	}
}
