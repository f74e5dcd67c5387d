/*
 * Activity that opens on a layout with an invite button. When a "Take Meditation List" broadcast
 * arrives, it reads the meditation entries from MeditationController, places each on its weekday
 * in the current month, and replaces the layout with a seven-bar weekly chart. After a half-second
 * delay, onResume registers the receiver at most once, broadcasts "Update Meditation Graph" when
 * Init.showFriendListFullyLoaded is set, and starts an analytics session. onDestroy unregisters
 * the receiver and marks the activity destroyed so a late onResume step cannot register again.
 * Both the receiver and onResume hop through Init.threadPool and an AsyncTask before running on
 * the UI thread, where all view changes happen.
 */
package com.talrivan.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.breath2meditate.MeditationGraphView;
import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.controller.MeditationController;
import com.talrivan.model.MeditationInfo;
import com.talrivan.service.IMService;
import com.google.analytics.tracking.android.EasyTracker;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Required because executeOnExecutor, used for both AsyncTasks below, exists only from API level
 * 11.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
public class GraphList extends Activity {
    private static final String TAG = "GraphList";
    /**
     * The one action the receiver is registered for and acts on.
     */
    public static final String MEDITATION_LIST_UPDATED = "Take Meditation List";
    
    private Button addBtn;
    
    /**
     * Keeps registration and unregistration to one each, since onResume runs every time the
     * activity returns to the front.
     */
    private boolean receiverRegistered = false;
    
    /**
     * Checked by the delayed onResume step, which can still run after onDestroy.
     */
    private boolean destroyed = false;
    
    public MessageReceiver messageReceiver = new MessageReceiver();

    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        	// Hops to Init.threadPool, then to an AsyncTask on a new cached pool, then back to the
        	// UI thread, where the entries are read and the chart is built.
        	Init.threadPool.submit(new Runnable() {
				public void run() {
		        	new AsyncTask<Integer, Void, Boolean>() {
		    			@Override
		    			protected Boolean doInBackground(final Integer... arg0) {
		    				runOnUiThread(new Runnable() {
		    					public void run() {
		    						Log.d(TAG, "GraphList | onReceive...");
		    			            // A broadcast with no extras at all is ignored, since
		    			            // getExtras returns null for it.
		    			            Bundle extra = intent.getExtras();
		    		                if (extra != null) {
		    		                    final String action = intent.getAction();
		    		                	if (action != null && action.equals(MEDITATION_LIST_UPDATED)) {
		    		                		Init.handler.post(new Runnable() {
		    		            	        	public void run() {
		    		            	        		runOnUiThread(new Runnable() {
		    		            	    					public void run() {
		    		            	    						MeditationInfo m[] = MeditationController.getMeditationInfo();
		    		                		            		
		    		                		            		if(m != null) {
		    		                		            			
		    		                		            			float sun = 0;
		    		                		            			float mon = 0;
		    		                		            			float tue = 0;
		    		                		            			float wed = 0;
		    		                		            			float thu = 0;
		    		                		            			float fri = 0;
		    		                		            			float sat = 0;
		    		                		            			
		    		                		            			String sunStr = "";
		    		                		            			String monStr = "";
		    		                		            			String tueStr = "";
		    		                		            			String wedStr = "";
		    		                		            			String thuStr = "";
		    		                		            			String friStr = "";
		    		                		            			String satStr = "";
		    		                		            			
		    		                		            			// Uses the current year and month in the default
		    		                		            			// time zone, and each entry's meditationday is taken
		    		                		            			// as a day of this month.
		    		                		            			Calendar calendar = Calendar.getInstance();
		    		                		            			calendar.setTimeZone(TimeZone.getDefault());
		    		                		            			// Calendar.MONTH counts from 0, so one is added for
		    		                		            			// the label; for example, March gives "3".
		    		                		            			String realMonth = String.valueOf(calendar.get(Calendar.MONTH) + 1);
		    		                		            			
		    		                		            			for(MeditationInfo mi : m) {
		    		                		            				// Example: if the 3rd of this month is a Monday, an
		    		                		            				// entry with meditationday "3" gives DAY_OF_WEEK 2
		    		                		            				// and fills mon, and monStr becomes "3/" plus the
		    		                		            				// month. When two entries fall on the same weekday,
		    		                		            				// only the later one is kept.
		    		                		            				calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), Integer.valueOf(mi.meditationday));
		    		                		            				int weekday = calendar.get(Calendar.DAY_OF_WEEK);
		    		                		            				// draw treats this as seconds, dividing it by 60 or
		    		                		            				// 3600 for the minute and hour labels.
		    		                		            				float value = Float.valueOf(mi.meditationsum);
		    		                		            				Log.d(TAG, "weekday=" + weekday);
		    		                		            				Log.d(TAG, "value=" + value);
		    		                		            				// DAY_OF_WEEK runs from 1 for Sunday to 7 for
		    		                		            				// Saturday.
		    		                		            				if(weekday == 1) {
		    		                		            					sun = value;
		    		                		            					sunStr = mi.meditationday + "/" + realMonth;
		    		                		            				} else if(weekday == 2) {
		    		                		            					mon = value;
		    		                		            					monStr = mi.meditationday + "/" + realMonth;
		    		                		            				} else if(weekday == 3) {
		    		                		            					tue = value;
		    		                		            					tueStr = mi.meditationday + "/" + realMonth;
		    		                		            				} else if(weekday == 4) {
		    		                		            					wed = value;
		    		                		            					wedStr = mi.meditationday + "/" + realMonth;
		    		                		            				} else if(weekday == 5) {
		    		                		            					thu = value;
		    		                		            					thuStr = mi.meditationday + "/" + realMonth;
		    		                		            				} else if(weekday == 6) {
		    		                		            					fri = value;
		    		                		            					friStr = mi.meditationday + "/" + realMonth;
		    		                		            				} else if(weekday == 7) {
		    		                		            					sat = value;
		    		                		            					satStr = mi.meditationday + "/" + realMonth;
		    		                		            				}
		    		                		            			}
		    		                		            			
			    		                		            		// When every weekday is zero, nothing is drawn and
			    		                		            		// the current layout stays.
			    		                		            		if(sun == 0 && mon == 0 && tue == 0 && wed == 0 && thu == 0 && fri == 0 && sat == 0) {
			    		                		            			return;
			    		                		            		}
		    		                		            			
		    		                		            			draw(sun, mon, tue, wed, thu, fri, sat,
		    		                		            					sunStr, monStr, tueStr, wedStr, thuStr, friStr, satStr);
		    		                		            		}
		    	            	    					}
		    	            	        		});
		    		            			}
		    		                	});
		    		                	}
		    		                }
		    	                }
			                });
			                return true;
		    			}

		    			@Override
		    			protected void onPostExecute(final Boolean run) {

		    			}

		        	}.executeOnExecutor(Executors.newCachedThreadPool());
				}
        	});
        }
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.list_screen_no_graph);
        invite();
    }
    
    
    
    /**
     * Builds the bar chart from the seven daily values in seconds. The largest value, found by
     * sorting a list copy, sets the top axis label. The weekly sum picks the unit: hours when it
     * reaches 3600, otherwise minutes.
     */
    private void draw(float sun, float mon, float tue, float wed, float thu, float fri, float sat,
			String sunStr, String monStr, String tueStr, String wedStr, String thuStr, String friStr, String satStr) {
		
    	ArrayList<Float> aList = new ArrayList<Float>();
    	
    	aList.add(sun);
    	aList.add(mon);
    	aList.add(tue);
    	aList.add(wed);
    	aList.add(thu);
    	aList.add(fri);
    	aList.add(sat);
    	
    	Collections.sort(aList);
    	
    	float maxHit = aList.get(aList.size()-1);
    	
    	float sum = sun + mon + tue + wed + thu + fri + sat;
    	float total;
    	float maxMins = 0;
    	
    	String mstr = "m";
    	
    	float sunDis = 0;
    	float monDis = 0;
    	float tueDis = 0;
    	float wedDis = 0;
    	float thuDis = 0;
    	float friDis = 0;
    	float satDis = 0;
    
    	// Example: Monday 1800 and Tuesday 2400 give a sum of 4200, so hours are used. The total
    	// shows as 1.17h, and the axis reads 0.67h, 0.5h, 0.33h and 0.17h, from maxMins 2400/3600
    	// down through its quarters.
    	if(sum >= 3600) {
    		mstr = "h";
    		maxMins = maxHit / 3600;
			total = sum / 3600;
			
			sunDis = sun / 3600;
    		monDis = mon / 3600;
    		tueDis = tue / 3600;
    		wedDis = wed / 3600;
    		thuDis = thu / 3600;
    		friDis = fri / 3600;
    		satDis = sat / 3600;
    	} else if(sum > 0) {
    		maxMins = maxHit / 60;
			total = sum / 60;
			
			sunDis = sun / 60;
    		monDis = mon / 60;
    		tueDis = tue / 60;
    		wedDis = wed / 60;
    		thuDis = thu / 60;
    		friDis = fri / 60;
    		satDis = sat / 60;
    	} else {
    		// Reached when the sum is zero or negative. total stays 0, so the chart is not shown.
    		total = 0;
    	}
    	
    	
    	// Axis labels at three quarters, half and a quarter of the maximum, listed after the
    	// maximum from highest to lowest.
    	float highMins = 3 * maxMins / 4 ;
    	float mediumMins = 1 * maxMins / 2;
    	float lowMins = 1 * maxMins / 4;
    	
    	float[] values = new float[7];
        
    	// The bars get the unconverted seconds, while only the labels use minutes or hours.
    	values[0] = sun;
    	values[1] = mon;
    	values[2] = tue;
    	values[3] = wed;
    	values[4] = thu;
    	values[5] = fri;
    	values[6] = sat;
    	
    	
    	// At most two decimals with no trailing zeros, so 0.5 prints as "0.5" and 1.1666 as
    	// "1.17".
    	DecimalFormat df = new DecimalFormat("#.##");
    	
    	String[] verlabels = new String[] { 
    			String.valueOf(df.format(maxMins)) + mstr, String.valueOf(df.format(highMins)) + mstr, String.valueOf(df.format(mediumMins)) + mstr, String.valueOf(df.format(lowMins)) + mstr
    	};
    	// Each day name carries that day's converted value, such as "Mon(0.5)" for 1800 seconds in
    	// hours.
    	String[] horlabels = new String[] { 
    			"Sun" + "(" + df.format(sunDis) + ")", "Mon" + "(" + df.format(monDis) + ")", "Tue" + "(" + df.format(tueDis) + ")", "Wed" + "(" + df.format(wedDis) + ")", "Thu" + "(" + df.format(thuDis) + ")"
    			, "Fri" + "(" + df.format(friDis) + ")", "Sat" + "(" + df.format(satDis) + ")"
    	};
    	
    	// Second row of labels holds the "day/month" dates, left blank for weekdays with no entry.
    	String[] horlabels2 = new String[] { 
    			sunStr, monStr, tueStr, wedStr, thuStr, friStr, satStr
    	};
    	
    	
    	// Built with Init.instance as its context rather than this activity.
    	MeditationGraphView graphView = new MeditationGraphView(Init.instance, values
							                		, "Performance Charts" + " (Total: " + df.format(total) + mstr + ")"
							                		, "h - hour(s), m - minute(s)"
							                		, horlabels 
							                		, horlabels2
							                		, verlabels
							                		, MeditationGraphView.BAR);
    	
    	// Replaces the whole layout, so the invite button is no longer shown once a chart appears.
    	if(total != 0) {
    		if(graphView != null)
    			setContentView(graphView);
    	} 
	}

    @Override
    public void onStop() {
      super.onStop();
      // The analytics stop is posted 100 ms later and run on the UI thread, and any exception from
      // it is ignored.
      Init.handler.postDelayed(new Runnable() { 
          public void run() {
          	runOnUiThread(new Runnable() {
		    		public void run() {
		    			try {
		    				EasyTracker.getInstance().activityStop(GraphList.this); 
		    			} catch(Exception e) {
		    			}
		    		}
              });
          	}
      }, 100);
      
      
    }
    
    /**
     * Wires the invite button. It is hidden while IMService.isMeditation is set; otherwise a tap
     * opens a share chooser whose text includes the user's name.
     */
    private void invite() {
    	addBtn = (Button)findViewById(R.id.addBtn);
    	
    	if(addBtn != null) {
    		
    		if(!IMService.isMeditation) {
    		
		        addBtn.setOnTouchListener(new View.OnTouchListener() {
		          public boolean onTouch(final View v, final MotionEvent event) {
		            // Only the finger lift starts the share, so one tap opens one chooser.
		            if(event.getAction() != MotionEvent.ACTION_UP) {
		            	return false;
		            }
		            try{
		            	// Disabled while the intent is built. The finally block runs even if
		            	// disabling throws, and it re-enables the button after startActivity
		            	// returns, which does not wait for the chooser to close.
		            	addBtn.setEnabled(false);
		            	
		            } finally {
		            		// Open Share App Menu
		                	Intent intent = new Intent(Intent.ACTION_SEND);
		                	intent.setType("text/plain");
		                	intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.join_me));
		                	intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_txt1) + " " + getString(R.string.share_txt2) + IMService.username + "\n\n"  + getString(R.string.share_txt3) + "\n" + getString(R.string.share_txt4));
		                	GraphList.this.startActivity(Intent.createChooser(intent, "Invite with:"));
		                	
		                	addBtn.setEnabled(true);
		            	}
	    			// Returning false leaves the event to the button's normal handling.
	    			return false;
		          }
		        });
    		} else {
    			addBtn.setVisibility(View.GONE);
    		}
    	}
	}
    
    @Override
    protected void onDestroy() {
       super.onDestroy();
       destroyed = true;
       // receiverRegistered is cleared in finally, even when unregisterReceiver throws.
       if(messageReceiver != null && receiverRegistered) {
           try {
               unregisterReceiver(messageReceiver);
           } catch(Exception e) {
           } finally {
               receiverRegistered = false;
           }
       }
     }
    
    @Override
    protected void onResume() {
      super.onResume();
      // Runs half a second after resume, through the same thread-pool, AsyncTask and UI-thread
      // hops as the receiver.
      Init.handler.postDelayed(new Runnable() { 
          public void run() {
          	
          	Init.threadPool.submit(new Runnable() {
 				public void run() {
	          		new AsyncTask<Integer, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(final Integer... arg0) {
							runOnUiThread(new Runnable() {
								public void run() {
						    	   	Init.onPaused = false;
						    	   	
						    	   	// The flag is set before registerReceiver, so a registration
						    	   	// that throws is not tried again on later resumes.
						    	   	if(messageReceiver != null && !receiverRegistered && !destroyed) {
						    	   		receiverRegistered = true;
						    			IntentFilter i = new IntentFilter();
						    			i.addAction(MEDITATION_LIST_UPDATED);
						    			
							  			 try {
							  				 registerReceiver(messageReceiver, i);
							  			 } catch(Exception e) {
							  			 }
						    	   	}
						    	   	
						    	   	// This action differs from MEDITATION_LIST_UPDATED, so this
						    	   	// activity's own receiver does not react to it.
						    	   	if(Init.showFriendListFullyLoaded) {
						    	   		Intent in = new Intent("Update Meditation Graph");
										in.putExtra("", "");
										sendBroadcast(in);
						    	   	}
						    	   	
						    	   	// Marks the start of a new analytics session and logs an
						    	   	// app_flow event labelled graph_list.
						    	   	EasyTracker.getTracker().setStartSession(true);
						    	    EasyTracker.getTracker().sendEvent("app_flow", "graph_list", "", null);
								}
							});
				    		       
							return true;
						}
	
						@Override
						protected void onPostExecute(final Boolean run) {
	
						}
	
					}.executeOnExecutor(Executors.newCachedThreadPool());
	          		
	          	}
          });
          	
          }
      }, 500);
      
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
