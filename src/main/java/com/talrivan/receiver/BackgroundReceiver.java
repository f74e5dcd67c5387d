/*
 * Handles system and app broadcasts off the main thread: each delivery records the context and the
 * signed-in credentials, then moves through the shared thread pool and an AsyncTask before
 * branching on the intent action. Loss of connectivity is passed on as a local broadcast, and
 * install of the SIP plugin or a restart request drives SIP setup. ACTION_SEND text from the SIP
 * app is checked against the current user and handled as a command, and any other action starts a
 * battery check followed by a friend-list and email refresh. State is kept in static fields of
 * Init and IMService, and replies to the SIP app are text/plain ACTION_SEND broadcasts carrying
 * userid and callusername.
 */
package com.talrivan.receiver;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.service.IMService;
import com.talrivan.util.MeditationReminder;
import com.talrivan.util.NetworkUtil;

import java.util.concurrent.Executors;

/**
 * executeOnExecutor, used for every AsyncTask below, needs API level 11, which is why the class
 * targets Honeycomb.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BackgroundReceiver extends BroadcastReceiver {

	private static final String TAG = "BackgroundReceiver";
	
    /**
     * These instance fields are overwritten at the start of every onReceive and read later by the
     * background callbacks, so a callback sees whatever values were current when its broadcast
     * arrived.
     */
    private Context ctx;
    private String username = null;
    private String password = null;
	
	@Override
	public void onReceive(Context context, final Intent intent) 
	{
		// The receiver context is kept so the worker threads can send broadcasts after onReceive
		// has returned.
		ctx = context;
		username = IMService.username;
		password = IMService.password;
		// The handling goes from the pool to an AsyncTask on a new cached executor and back to the
		// pool, so none of the work below runs on the thread that called onReceive.
		Init.threadPool.submit(new Runnable() {			      
		    @SuppressLint("NewApi")
			@Override
			public void run() {
				new AsyncTask<Integer, Void, Boolean>() {

					@SuppressLint("NewApi")
					@Override
						protected Boolean doInBackground(Integer... params) { 
								Init.threadPool.submit(new Runnable() {			      
								    @Override
									public void run() 
									{										
								    	Log.d(TAG, "BackgroundReceiver | onReceive...");
										
										String action = intent.getAction();   
										String type = intent.getType();							
										
										// Proxy setup happens at most once per process while
										// proxyInit stays true; it is skipped entirely until
										// IMService has created its HTTP client.
										if (IMService.httpClientUtil != null && !Init.proxyInit) {
											Init.proxyInit = true;
											try {
												// The network info extra is only present on
												// connectivity broadcasts, so for other actions
												// netInfo is null and nothing is changed.
												NetworkInfo netInfo = (NetworkInfo) intent.getParcelableExtra(android.net.ConnectivityManager.EXTRA_NETWORK_INFO); 
												if (netInfo != null) {
													int networkType = netInfo.getType();
													// Type 0 is ConnectivityManager.TYPE_MOBILE; only a
													// mobile connection reads the JVM proxy properties,
													// and a null host clears any earlier proxy.
													if (networkType == 0) {
														String proxyHost = System.getProperty("http.proxyHost");
														String proxyPort = System.getProperty("http.proxyPort");
														if(proxyHost != null) {
															IMService.httpClientUtil.setProxy(proxyHost, proxyPort);
														} else {
															IMService.httpClientUtil.setProxy(null, null);
														}
														// a client takes its proxy when it is built
														IMService.httpClientUtil.renew();
													}
												}
											} 
											catch (Exception e) {
												// Resetting the flag on failure lets the next
												// broadcast try the proxy setup again.
												Init.proxyInit = false;
												Log.d(TAG, "BackgroundReceiver | proxy setup failed: " + e);
											} finally {
												// This runs whether or not setup succeeded, clearing
												// httpClientInit every time this block is entered.
												Init.httpClientInit = false;
											}
										}
										
									    // Only the disconnected case is handled; a connection
									    // coming back falls through with no action in this branch.
									    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
									    	|| WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) 
									    {
									        if (!NetworkUtil.isNetworkConnected(ctx, Context.CONNECTIVITY_SERVICE))
									        {
												@SuppressWarnings("unused")
												boolean first = true;
									            PowerManager.WakeLock wl = null;
									            try {
												// With the screen off a partial wake lock keeps the
												// CPU running long enough for the broadcast below to
												// go out.
												if (Init.screenOff && first) {
													first = false;
													PowerManager mgr = (PowerManager) Init.instance.getSystemService(Context.POWER_SERVICE);
													    
												    // Create a new wakelock and supply a useful tag
												    wl = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
												    
												    // Use the wake lock (or you won't have set the lock you created)
													wl.acquire();
												}							    	
									            	
													Log.d(TAG, "BackgroundReceiver | [Network disconnected] send signal to stop post...!!!");
													// Listeners of this action treat it as a signal to
													// stop pending posts; the empty extra carries no
													// data.
													Intent sendIntent = new Intent("Network Changed");
											        sendIntent.putExtra("", "");
											        ctx.sendBroadcast(sendIntent);
												
												} catch(Exception ex) {								
												} finally {
					                                // Release the wake lock
													final PowerManager.WakeLock wakeLock = wl; 
					                                // The lock is released one second later on the
					                                // handler, not at once, which gives receivers of the
					                                // broadcast time to start; a null lock (screen on)
					                                // makes this a no-op.
					                                Init.handler.postDelayed(new Runnable() {
														@Override
														public void run() {
							                                if (wakeLock != null) {
							                                	wakeLock.release();
							                                }
														}
					                                }, 1000);
					                            }
									        } 
									    } 
									    else if (android.content.Intent.ACTION_SEND.equals(action) 
									    		&& type != null) 
									    {	
											Init.threadPool.submit(new Runnable() {			      
											    @Override
												public void run() 
												{
												    new AsyncTask<Integer, Void, Boolean>() {
												    	@Override
														protected Boolean doInBackground(Integer... params) {
															
															// receiving data from sip
															Log.d(TAG, "BackgroundReceiver | receiving data from sip...");
															
													        Bundle extras = intent.getExtras();
													        // get the data if match with the current logged in
													        // the username and userid from sip call app
													        if (extras != null) {
													            int userid = extras.getInt("userid");
													            String callusername = extras.getString("callusername");
													            
													            Log.d(TAG, "BackgroundReceiver | userid=" + userid + ", callusername=" + callusername);
													            
													            // Commands are accepted only when both a positive
													            // userid and the caller name match the signed-in
													            // user, so a broadcast missing either extra (userid
													            // defaults to 0) is ignored.
													            if (((userid > 0 && IMService.userid == userid) && 
													            		(callusername != null && callusername.equals(IMService.username)))) 
													            { 
													            	// handle send text
													            	if (type.equals("text/plain")) {
													            		// Only text/plain is handled; other MIME types pass
													            		// the user check and then do nothing.
													            		handleSendText(intent); 
													            	}						            	
													            }
													        }		    
													        return true;
												    	}	
								
														@Override
														protected void onPostExecute(Boolean result) {
														}
												    }.executeOnExecutor(Executors.newCachedThreadPool());
												}
											});
									    }							    
									    else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
											Init.threadPool.submit(new Runnable() {			      
											    @Override
												public void run() 
												{
												    new AsyncTask<Integer, Void, Boolean>() {
												    	@Override
														protected Boolean doInBackground(Integer... params) {
															
													    	// package added
															Log.d(TAG, "BackgroundReceiver | package added detected...");
													    	
													    	if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
													    		Uri data = intent.getData();
													    		// For package broadcasts the data URI is of the form
													    		// package:<name>, so the scheme-specific part is the
													    		// package name.
													    		String pkgName = data.getEncodedSchemeSpecificPart();
													    		// Only the SIP plugin package triggers profile
													    		// setup; installs of any other package are just
													    		// logged.
													    		if (pkgName != null && pkgName.equals("com.droidmsgsip")) { 
												        	    	Log.d(TAG, "BackgroundReceiver | is SIP app added...");													    		
													    			Intent sendIntent = new Intent("Setup SIP Profile");
													                sendIntent.putExtra("setupDirectly", "true");	        
															        ctx.sendBroadcast(sendIntent);
															        
															        // Registration follows the setup broadcast and runs
															        // on its own thread, so it may start before the
															        // profile setup has finished.
															        regSIP();
													    		}
													    	}	
													    	
													        return true;
												    	}	
							
														@Override
														protected void onPostExecute(Boolean result) {
														}
												    }.executeOnExecutor(Executors.newCachedThreadPool());
												}
											});				    		
									    } 							    
									    else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
											Init.threadPool.submit(new Runnable() {			      
											    @Override
												public void run() 
												{
												    new AsyncTask<Integer, Void, Boolean>() {
												    	@Override
														protected Boolean doInBackground(Integer... params) {
												        
													    	// package removed
															Log.d(TAG, "BackgroundReceiver | package removed detected...");
													    	
													    	if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
													    		Uri data = intent.getData();
													    		String pkgName = data.getEncodedSchemeSpecificPart();
													    		if (pkgName != null && pkgName.equals("com.droidmsgsip")) { 
												        	    	Log.d(TAG, "BackgroundReceiver | is SIP app removed...");													    		
													    		}
													    	}	
													    	
													        return true;
												    	}	
							
														@Override
														protected void onPostExecute(Boolean result) {
														}
												    }.executeOnExecutor(Executors.newCachedThreadPool());
												}
											});				    		
									    } else if ("com.talrivan.activity.RESTART_SIP".equals(action)) {
											Init.threadPool.submit(new Runnable() {			      
											    @Override
												public void run() 
												{
												    new AsyncTask<Integer, Void, Boolean>() {
												    	@Override
														protected Boolean doInBackground(Integer... params) {
											        		// restartSIP only sends a broadcast, so this task
											        		// ends as soon as the intent is sent.
											        		restartSIP();
											        		return true;
					      
												    	}	
								
														@Override
														protected void onPostExecute(Boolean result) {
														}
												    }.executeOnExecutor(Executors.newCachedThreadPool());
												}										    		
									    	});					    		
									    	
									    } else {    	
											Init.threadPool.submit(new Runnable() {			      
											    @Override
											    public void run() 
											    {
													new AsyncTask<Integer, Void, Boolean>() {
														@Override
														protected Boolean doInBackground(Integer... params) {
															// checkBattery only registers a receiver whose
															// result arrives later, so isBatteryLow read on the
															// next line reflects the last check that has
															// completed.
															BatteryReceiver.checkBattery();
															if (!Init.isBatteryLow) {
										
																// The refresh runs only while the screen is off and
																// the service exists, and only if the credentials
																// captured in onReceive are non-null.
																if (Init.screenOff && Init.imService != null) {
																	if (username != null && password != null) {
																		new Thread() {
																			@Override
																			public void run() {
																				// get friend list network call
																				String friendListResultFromNet = IMService.httpPostSE.exe(new IMService.HttpPostSerialExecutor.Params(false, Init.no, username, password, null, null, null, null, null, null, null, null, false, "getFriendList", false, false, false));
														
																				if (friendListResultFromNet != null) 
																				{
																					Intent sendIntent = new Intent("Take Friend List");
																					sendIntent.setPackage(ctx.getPackageName());
																					sendIntent.putExtra("friendList", friendListResultFromNet);    
																					ctx.sendBroadcast(sendIntent);
																					Log.d(TAG, "IMService | Take Friend List, sendBroadcast...");											
																				} else { 
																					Log.d(TAG, "IMService | Take Friend List returned null...");
																				}
																				
																				// check new emails
													
																				if (IMService.settings != null 
																						&& Boolean.valueOf(IMService.settings.getString("enableEmail_" + IMService.usernameOrEmail, "true"))
																						&& IMService.newEmail) {
																					// newEmail is cleared and the read time stamped
																					// before the request is made, so a second broadcast
																					// in the meantime does not start another email
																					// fetch.
																					if (Init.imService.isEmailOverScheduled()) {
																						IMService.newEmail = false;
																						Log.d(TAG, "Checking emails...");
																						IMService.emailLastReadTime = System.currentTimeMillis();
																						IMService.httpPostSE.exe(new IMService.HttpPostSerialExecutor.Params(false, 0, username, null, null, null, null, null, null, null, null, null, false, "getEmailList", false, false, false));
																					}
																				}
													
																				// The sound is played after both network calls on
																				// this thread, whether or not either one returned
																				// data.
																				Init.imService.playSoundOnBackground();
																			}
																		}.start();
																	}																										
																}								
															}	
													        return true;
														}	
						
														@Override
														protected void onPostExecute(Boolean result) {
														}
												    }.executeOnExecutor(Executors.newCachedThreadPool());
											    }							    		
											});			    		
									    }
									    
									    // reloading meditation reminder
										if (IMService.isMeditation && Init.meditationReminderScheduled) {
											// This block runs after whichever branch above was
											// chosen, so any action can carry the
											// meditationReminder extra.
											Init.threadPool.submit(new Runnable() {			      
											    @Override
												public void run() 
												{
													new AsyncTask<Integer, Void, Boolean>() {
													    	@Override
															protected Boolean doInBackground(Integer... params) {
												
																Bundle extras = intent.getExtras();
															    if (extras != null) {
																    String meditationReminder = extras.getString("meditationReminder");
															    	// The extra is compared as the string "true", so a
															    	// boolean extra with the same key would not match.
															    	if (meditationReminder != null && meditationReminder.equals("true")) {
															    		MeditationReminder.run(IMService.username, ctx);
															    	}
															    }
													        	
													            return true;
													    	}	
									
															@Override
															protected void onPostExecute(Boolean result) {
															}
													    }.executeOnExecutor(Executors.newCachedThreadPool());
												}										    		
									    	});	
										}
		      					    }							    		
		      				});	
								return true;
	                }	
			
					@Override
					protected void onPostExecute(Boolean result) {
					}
			    }.executeOnExecutor(Executors.newCachedThreadPool());
			}
		});
	}	

	////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////// below for handle send text ////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void killBTimer() {
		// The minimized flag is cleared even when there is no timer to cancel.
		Init.minimized = false;
		if (Init.bTimer != null) {
			try
			{
				// cancel timer
				synchronized(Init.bTimer) {
					// wait() blocks the caller until some other thread calls notify on the same
					// timer object; only then is the timer cancelled and the static field cleared,
					// and any exception leaves the timer in place.
					Init.bTimer.wait();
				}
				Init.bTimer.cancel();
				Init.bTimer.purge();
				Init.bTimer = null;
			}
			catch (Exception e)
			{				
			}
		}
	}
	
	/**
	 * The reply has the same userid, callusername and text/plain form that the SIP app uses, with
	 * the silent flag as a boolean extra.
	 */
	public static void setCallSilentMode(Context ctx, boolean isSilent) {
		Log.d(TAG, "BackgroundReceiver | setCallSilentMode = " + isSilent);
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, "call_silent_mode");        
		sendIntent.setType("text/plain");
	    sendIntent.putExtra("userid", IMService.userid);
	    sendIntent.putExtra("callusername", IMService.username);
	    sendIntent.putExtra("silent", isSilent);
		ctx.sendBroadcast(sendIntent);
	}
	
	private void regSIP() {
		// regSIPRunned is set only after a successful registration, so a failure or exception
		// leaves it false and a later call tries again.
		if (!Init.regSIPRunned)
		{
			new Thread() {
				@Override
				public void run() {
					try {	
						if (!Init.imService.regSIPAfterInstallPlugin()) {
							// One retry after five seconds; if both attempts fail the thread ends
							// with the flag still false.
							Thread.sleep(5000);
							if (Init.imService.regSIPAfterInstallPlugin())
							{
								Init.regSIPRunned = true;
							}
						} else {
							Init.regSIPRunned = true;
						}
					} catch (Exception e) {
					}
				}
			}.start();		
		}	
	}
	
	private void handleSendText(Intent intent) {
		Log.d(TAG, "BackgroundReceiver | handleSendText...");
		
	    // A missing EXTRA_TEXT ends the method with nothing done; each known text below is matched
	    // exactly, case-sensitive.
	    String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
	    if (sharedText != null) {
		    // setup sip profile
		    if (sharedText.equals("sipRequired")) {
		    	Log.d(TAG, "BackgroundReceiver | sipRequired...");
		    	
				// Same setup sequence as a plugin install: broadcast the profile setup request,
				// then register in the background.
				Intent sendIntent = new Intent("Setup SIP Profile");
	            sendIntent.putExtra("setupDirectly", "true");	        
			    ctx.sendBroadcast(sendIntent);
			    
			    regSIP();		    	
		    } else if (sharedText.equals("updateCallCredit")) {
	            new Thread() {
	                @Override
	                public void run() {
	                	Log.d(TAG, "BackgroundReceiver | updateCallCredit...");
	                	
	                	// updateCallCredit runs on a new thread since it is a service call whose
	                	// result decides which reply is sent.
	                	int balance = Init.imService.updateCallCredit();
	                	
    			    	Intent sendIntent = new Intent();
	            		sendIntent.setAction(Intent.ACTION_SEND);   
                        // A balance of -1 sends no reply at all.
                        if (balance != -1)
                        {
		                	// Balances from 1 to 60 are reported as insufficient with the amount
		                	// attached, e.g. 45 plays a tone and sends callcredit=45.
		                	if (balance > 0 && balance <= 60) {
		                		Log.d(TAG, "BackgroundReceiver | sending - insufficient call credit...");
		                		playTone(balance);
		                		sendIntent.putExtra(Intent.EXTRA_TEXT, "insufficient_call_credit");
		                		sendIntent.putExtra("callcredit", balance);
		                	} else if (balance == 0) {
        		                Log.d(TAG, "BackgroundReceiver | sending - no more call credit...");
        		                // playTone(1) is passed an odd value, so the tone always plays
        		                // when credit reaches zero.
        		                playTone(1);
        					    sendIntent.putExtra(Intent.EXTRA_TEXT, "no_more_call_credit");
        					
		                	} else {
							    // Every other balance ends up here, including values above 60 and
							    // any negative value other than -1.
							    Log.d(TAG, "BackgroundReceiver | sending - call credit balance...");
							    sendIntent.putExtra(Intent.EXTRA_TEXT, "call_credit_balance");
    					    	sendIntent.putExtra("callcredit", balance);						             
		                	}
		            
							sendIntent.setType("text/plain");
						    sendIntent.putExtra("userid", IMService.userid);
	    				    sendIntent.putExtra("callusername", IMService.username);
							ctx.sendBroadcast(sendIntent);						
                        }
	                }            
	             }.start();   		
		    } else if (sharedText.equals("SIP_REG_SUCCESS")) {
		    	// A successful registration resets the failure count, so failures are counted only
		    	// since the last success.
		    	Init.isCallOffCount = 0;
		    	Log.d(TAG, "BackgroundReceiver | sip register success...");		    	
		    	Init.SIP_REG_SUCCESS = true;
		    	
				Intent sendIntent = new Intent("isCallOn");
				sendIntent.putExtra("username", IMService.username);
				sendIntent.putExtra("sipRegSuccess", "true");       
				ctx.sendBroadcast(sendIntent);	    	
		    } else if (sharedText.equals("SIP_REG_FAILED")) {	
		    	Log.d(TAG, "BackgroundReceiver | sip register failed...");

		    	Init.SIP_REG_SUCCESS = false;	    	
		    	
		    	// The failure broadcast goes out only when the count is already 3 on entry; the
		    	// first three failures raise it to 1, 2, 3 and the fourth sends
		    	// sipRegSuccess=false and resets it to 0.
		    	if (Init.isCallOffCount >= 3) {	    	
					Intent sendIntent = new Intent("isCallOn");
					sendIntent.putExtra("username", IMService.username);
					sendIntent.putExtra("sipRegSuccess", "false");
					ctx.sendBroadcast(sendIntent);
					
					Init.isCallOffCount = 0;
		    	} else {
		    		Init.isCallOffCount++;
		    	}
		    } else if (sharedText.equals("SILENT_CHECK")) {
		    	Log.d(TAG, "BackgroundReceiver | check silent mode...");
		    	
		    	boolean silent = false;
				// Online status 1 is the only value mapped to silent; the default 0 and all other
				// values mean not silent.
				int currUserStatus = IMService.settings.getInt("onlinestatus_" + IMService.usernameOrEmail, 0);    
				if (currUserStatus == 1) 
				{
					silent = true;
				}
				
				setCallSilentMode(ctx, silent);
		    } else if (sharedText.equals("killTalriVan!")) {
		    	// Remembered credentials are read before clearPreferences runs, because the
		    	// decision to end the process depends on them.
		    	String username = "";
		    	String password = "";
		    	if (Init.settings != null) {
					// remember me?
					username = Init.settings.getString("rembMeUsername", "");
					password = Init.settings.getString("rembMePassword", "");
		    	}
		    	
			    try {
					// Any failure to clear data is ignored and the finally block still runs.
					clearPreferences();							
				} catch (Exception e) {
				} finally {    					
					// kill itself, only when the login is remembered
	        		try {
	        			// The process is ended only if both remembered values are non-empty;
	        			// otherwise the method returns after clearing data.
	        			if (!username.equals("") && !password.equals("")) {
		        			try
		        			{
		        			    try {
		        			    	android.os.Process.killProcess(android.os.Process.myPid());
		        			    }  finally {     
			        		        // kill itself, remove from background and finish all activities
			        		        System.exit(0);
		        			    }
		        			}
		        			catch (Exception ex)
		        			{		        				
		        			}
	        			}
	        		} catch (Exception ex) {
	        		}
				}
		    }
	    }
	}
	
	private void clearPreferences() {
		try {
		    // Runs the package manager shell command to clear the data of the named package;
		    // errors are only printed.
		    Runtime.getRuntime().exec("pm clear com.talrivan");
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	private void playTone(final int val) {
		// Only odd values play, e.g. 45 plays a tone while 60 does not.
		if ((val & 1) != 0) 
		{
			Init.threadPool.submit(new Runnable() {			      
			    @Override
				public void run() 
				{
					Thread thread = new Thread() {
						@SuppressWarnings("unused")
						@Override
			            public void run() {
							boolean first = true;
				            PowerManager.WakeLock wl = null;
				            try {			    
								// When the screen is off the wake lock keeps the CPU awake while
								// the sound requests are queued, and the finally block always
								// releases it.
								if (Init.screenOff && first) {
									first = false;
									PowerManager mgr = (PowerManager) Init.instance.getSystemService(Context.POWER_SERVICE);
									    
								    // Create a new wakelock and supply a useful tag
								    wl = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
								    
								    // Use the wake lock (or you won't have set the lock you created)
									wl.acquire();
								}	
				            	
				            	// The stop request goes into the serial executor before the play
				            	// request, so any sound still playing is stopped before the new
				            	// one starts.
				            	Init.soundHelperSE.exe(new Init.SoundHelperSerialExecutor.Params(-1, "stopSound", true, true));	
				            	Init.soundHelperSE.exe(new Init.SoundHelperSerialExecutor.Params(5, "playSound", true, true));	
				            } catch (Exception e) {
			            	}
							finally {
		                        // Release the wake lock
		                        if (wl != null) {
		                        	wl.release();
		                        }
							}                        
			            }
					};
					thread.start();
				}
			});		
		}
	}	
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////// Extras ////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// restart sip system
	public static void restartSIP() {
		Log.d(TAG, "BackgroundReceiver | restartSIP...");
		
		// Same ACTION_SEND text/plain form as the other replies to the SIP app; it uses
		// Init.instance, so it needs no receiver context and can be called statically.
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND); 
		sendIntent.putExtra(Intent.EXTRA_TEXT, "restart_service");
		sendIntent.setType("text/plain");
	    sendIntent.putExtra("userid", IMService.userid);
	    sendIntent.putExtra("callusername", IMService.username);
		Init.instance.sendBroadcast(sendIntent);	
	}
}
