/*
 * Runs a start-up task whose real work begins only after it finishes: onPostExecute goes through
 * the shared handler and a new thread to start two timers on this instance. The first timer
 * fetches the friend list every 3 seconds and broadcasts it until the friend adapter has entries.
 * The second, every 5 seconds, hands work to the shared thread pool that loads the member list,
 * then emails, then favorites, giving each phase at most 3 ticks before the next. Each timer
 * cancels itself and clears its field once its work is done. manualExecute starts a new instance
 * only while Init.multiPurposeTabRunned is false, and sets that flag first.
 */
package com.talrivan.activity;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.talrivan.util.CheckSIPPlugin;
import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.controller.EmailController;
import com.talrivan.controller.FavoritesController;
import com.talrivan.controller.MemberController;
import com.talrivan.service.IMService;
import com.talrivan.util.NetworkUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

@TargetApi(11)
public class MultiPurposeTabTask extends AsyncTask<String, String, String> {
	   
   private static final String TAG = "MultiPurposeTabTask";
   	
   /**
    * Per-phase tick counters. A phase is no longer tried once its counter reaches 3, and since
    * they are instance fields, each task created by myRunner starts them at 0.
    */
   private int frnTryCount = 0;
   private int membTryCount = 0;
   private int emailTryCount = 0;
   private int spotlightTryCount = 0;
   private int favTryCount = 0;
   /**
    * Set once a phase is seen as done, which lets the next else-if phase in timerTask run.
    */
   private boolean emailRunned = false;
   private boolean spotlightRunned = false;
   private boolean favRunned = false;
   /**
    * Hold the two schedules; null means not running, and the null checks in onPostExecute rely on
    * that to avoid scheduling twice.
    */
   private Timer timer;
   private Timer timer2;
      	
   @Override
   protected void onPreExecute() {
   
      super.onPreExecute();
        
      // Records in the settings that the tab task has started, writing only when the flag is not
      // yet set.
      if( !Init.settings.getBoolean( "multipurposeTabStarted", false ) ) {
		
	     Init.editor.putBoolean( "multipurposeTabStarted", true );
	     Init.editor.commit();
	  
      }
   
   }
  	
   @Override
   protected String doInBackground( String... str ) {
      
      // Nothing runs in the background, so onPostExecute receives null and ignores it; all work
      // starts there instead.
      return null;
               	
   }
   
   @Override
   protected void onPostExecute( String str ) {
   
     // Work passes from the handler to a new plain thread, so the timers are created off the
     // handler's thread; any exception while creating them is swallowed by the outer catch.
     Init.handler.post( new Runnable() {
	      
     @Override
     public void run() {
	      		  
  	    Thread thread = new Thread() {
	    	 
        @Override
        public void run() {
	  	  
           try {
	  		  
              if ( timer == null ) {
		     
                 Log.d( TAG, "Start timer........" );
                 timer = new Timer();
                 // Retries loading the friend list every 3 seconds until it is loaded
                 timer.scheduleAtFixedRate(new TimerTask() {
                 
                    @Override
                    public void run() {
            
                 
                       Log.d( TAG, "Started........" );
                 
                       // With no network a tick does nothing, neither counting nor stopping, so
                       // the timer keeps firing until the network returns.
                       if( NetworkUtil.isNetworkConnected( Init.instance, 
                                                           Context.CONNECTIVITY_SERVICE ) ) {
	                     
                          if( frnTryCount < 3 && 
                              !Init.showFriendListFullyLoaded ) {
                       
                             Log.d( TAG, "Checking friendlist..." );
                       
                             boolean cont = false;
                             
                             // Trace: a null adapter or zero entries sets cont and another request
                             // goes out; with entries the count becomes 3, the else branch below
                             // bumps it to 4, and the next tick stops the timer.
                             if( Init.friendAdapter == null ) 
                                cont = true;
                             else {
                                if( Init.friendAdapter.getCount() == 0 )
                                   cont = true;
                               else {
                                  frnTryCount = 3;
                               }
                             }
                        
                             if( cont ) {
                                Log.d( TAG, "Try load friendlist..." );
                                
                                     // The result is used on this same timer thread, so the
                                     // broadcast waits for it; null means nothing is sent and the
                                     // next tick tries again.
                                     String tmp = IMService.httpPostSE.exe(new IMService.HttpPostSerialExecutor.Params( 
                                            false, Init.no, IMService.username, 
                                            IMService.password, 
                                            null, null, null, null,
                                            null, null, null, 
                                            null, 
                                            false, "getFriendList", true, false, false ) );
                                
                                if( tmp != null ) {
                                  
                                     // setPackage limits delivery to receivers inside this app's
                                     // own package.
                                     Intent i = new Intent( "Take Friend List" );
                                     i.setPackage( Init.instance.getPackageName() );
         			             i.putExtra("friendList",tmp );
         			             Init.instance.sendBroadcast(i);
                                  Log.d( TAG, "IMService | Take Friend List, sendBroadcast..." );
                                  
                                     try {
           				            Log.d( TAG, "Bring MultiPurposeTab to front..." );
                                      // A cancelled pending intent is ignored, since the list has
                                      // already been broadcast.
                                      Init.multiPurposeTabPendingIntent.send();
                                  } catch( PendingIntent.CanceledException e ) {
           			         }
                                
                                }
           			         
                             } else {
                             
                                frnTryCount++;
                             
                             }
                           
                          } else {
	  		
                             Log.d( TAG, "Stop timer........" );
	                            
                             
                             try {
                               
                               // Cancelling from inside its own task lets the current run finish,
                               // and purge removes the cancelled task from the queue.
                               timer.cancel();
                               
                               timer.purge();
                                
                            } catch( Exception e ) {
                               
                            } finally {
                               
                               // This runs even when cancelling throws, so the field is
                               // always cleared and a later run of this instance at 75 would
                               // create a new Timer.
                               timer = null;
                               
                            }
	                        
                          }
                       
                       }
            
                    Log.d( TAG, "Ended........" );
                    
                 }
              
                 }, 0, 3000 );
              
           }
            
           // Schedules the single timerTask field, first immediately and then every 5 seconds.
           if ( timer2 == null ) {
           
              Log.d( TAG, "Start timer2........" );
           	
              timer2 = new Timer();
              timer2.scheduleAtFixedRate( timerTask, 0, 5000 );           	
              
           }
            
        } catch( Exception e ) {
           
        }
                  		
      }
	     
  	};
  	thread.start();
  	      		 
      }
	        
    });
   
   }
   
   // Checks the member list, emails and favorites in turn, retrying each up to 3 times
   private TimerTask timerTask = new TimerTask() {
      
      @Override
      public void run() {
     	  
        // Each tick only submits to the shared pool, so the counters and flags below are updated
        // on pool threads rather than on the timer thread.
        Init.threadPool.submit( new Runnable() {
			  
          @Override
          public void run() {

      		    if( NetworkUtil.isNetworkConnected( Init.instance, 
	                                                  Context.CONNECTIVITY_SERVICE ) ) {
	                 
                   // Trace: tick 1 finds no members, posts a load and counts 1; tick 2 finds
                   // members, sets Init.memberlistRunned and counts 2; tick 3 moves to the else
                   // branch. If members never arrive, the phase ends after 3 ticks without setting
                   // the flag.
                   if( membTryCount < 3 && !Init.memberlistRunned ) {
                		
                       Log.d( TAG, "Checking memberlist..." );
               			
                       if( MemberController.getMembersInfo() == null || 
                             ( MemberController.getMembersInfo() != null && 
                               MemberController.getMembersInfo().length == 0 ) ) {
                    			 
                            Init.handler.post( new Runnable() {
           
                                @Override
                                public void run() {
                                   
                                   Log.d(TAG, "Try load memberlist..." );
                                  
                                   MemberList.cleanSearch = true;
                                   
                                   HttpPostSerialExecutorTask hset =
                                      new HttpPostSerialExecutorTask();
                                   hset.setParam( false,
                                                  0,
                                                  null,
                                                  null,
                                                  null,
                                                  null,
                                                  null,
                                                  null,
                                                  null,
                                                  null,
                                                  null,
                                                  null,
                                                  false, 
                                                  "getMemberListParams",
                                                  true, 
                                                  false,
                                                  true );
                                   
                                   // Each request gets its own new single-thread executor instead
                                   // of sharing one queue.
                                   hset.executeOnExecutor( Executors.newSingleThreadExecutor() );
           
                                }
               			 
                            });
           			} else if( MemberController.getMembersInfo() != null &&
           			           MemberController.getMembersInfo().length > 0 ) {
           			
           			   Init.memberlistRunned = true;
           			
           			}
           				 
           				membTryCount++;
           			
                   } else {
                   
                      // Sent on every tick that reaches this branch, about every 5 seconds until
                      // timer2 stops, but only when a username is set and the SIP plugin is found.
                      if( IMService.username != null &&
                      	  CheckSIPPlugin.isSIPInstalled( Init.instance ) ) {
                      		 
                         Intent i = new Intent( "isCallOn" );
                      	
                      	i.putExtra( "username", IMService.username );
                      	i.putExtra( "sipRegSuccess", "true" );
                      	Init.instance.sendBroadcast( i );
                  		 
                      }
                      
                      if( emailTryCount < 3 && !emailRunned ) {
               	  
               	         Log.d( TAG, "Checking emails..." );
                    
                        // When email is not over schedule the phase is marked done at once, yet
                        // the count below still increases.
                        if( !Init.imService.isEmailOverScheduled() ) 
                           emailRunned = true;
                        else {
                            
                           if( EmailController.getEmailInfo() == null ||
                               ( EmailController.getEmailInfo() != null &&
                                 EmailController.getEmailInfo().length == 0 ) ) {
           		        		
                              Init.handler.post( new Runnable() {

                              @Override
                                 public void run() {
                     			  	 
                                    Log.d( TAG, "Try load emaillist..." );

                                    // Stamps the read time just before the email request is built.
                                    IMService.emailLastReadTime = System.currentTimeMillis();
                      
                                    HttpPostSerialExecutorTask hset =
                                       new HttpPostSerialExecutorTask();
                                    
                                    hset.setParam( false, 0, IMService.username, 
                                                   null, null, null, null,
                                                   null, null, null, null, 
                                                   null, 
                                                   false, "getEmailList", false, false, false );
                                    
                                    hset.executeOnExecutor( 
                                       Executors.newSingleThreadExecutor() );
                     		      
                                  }

                               });				
                                  } else if( EmailController.getEmailInfo() != null &&
                                             EmailController.getEmailInfo().length > 0 ) {
                                     
                                     emailRunned = true;
                                  
                                  }
                 	    
                               }
                      	        
                                 emailTryCount++;
                   	        
                      } else if( favTryCount < 3 && !favRunned ) {
      			    	    	  
                      	   Log.d( TAG, "Checking favorites..." );
      		        	
                      	   // Favorites are checked only after the email phase is done or out of
                      	   // tries, since this is an else-if of that phase; the same 3-tick rule
                      	   // applies.
                      	   if( FavoritesController.getFavoritesInfo() == null ||
                      	       ( FavoritesController.getFavoritesInfo() != null &&
                      	         FavoritesController.getFavoritesInfo().length == 0 ) ) {
      	        		    
                                  Init.handler.post( new Runnable() {

                                  @Override
                                     public void run() {
                     			  	 
                                        Log.d( TAG, "Try load favorites..." );
                      
                                        Init.imService.getFavoritesList( IMService.username, false );
                     		      
                                     }

                                  });				                                  

                      			} else if( FavoritesController.getFavoritesInfo() != null &&
                      			           FavoritesController.getFavoritesInfo().length > 0 ) {
                      			
                      			   favRunned = true;
                      			
                      			}
                                 
                                  favTryCount++;
             
                      	} else {
                      	
                             // Reached once the member, email and favorite phases are each done or
                             // out of tries.
                             Log.d( TAG, "Stop timer2........" );
                             
                             try {
                               
                               timer2.cancel();
                               
                               timer2.purge();
                                
                            } catch( Exception e ) {
                               
                               // The return skips nothing further, and finally still clears
                               // timer2.
                               return;
                               
                            } finally {
                               
                               timer2 = null;
                               
                            }
                               
                          }
                       
                       }
             
                  }
          
         }
	     
       } );
      
      }
      
   };
   
   /**
    * The check and set happen on a pool thread before posting, so later calls while the flag stays
    * true do nothing.
    */
   public void manualExecute() {
         
        Init.threadPool.submit( new Runnable() {
        
      	  @Override
          public void run() {
                 
                 if( !Init.multiPurposeTabRunned ) {
                       
                      Init.multiPurposeTabRunned = true;
                    	
                    	Init.handler.post( myRunner );
                     
	    }
		  
	}
        
    });
   
    }
    
    /**
     * Builds a new task each time, so its counters and timers are separate from the instance that
     * posted it; executeOnExecutor is called on the handler's thread with its own single-thread
     * executor.
     */
    private Runnable myRunner = new Runnable() {

    	@Override
    	public void run() {
    		
            new MultiPurposeTabTask().executeOnExecutor( Executors.newSingleThreadExecutor() );
            
        }
        
    };
   
}
