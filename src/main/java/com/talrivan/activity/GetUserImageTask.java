/*
 * Makes sure each email entry's two face icons, one for username and one for musername, are in
 * Init.bitmapCache, downloading any that are missing, then notifies the updater and broadcasts
 * "Take Email List". manualExecute scans the list on a background thread and starts a fresh
 * instance of the class through execute for each entry with a missing icon. doInBackground then
 * does the downloads on yet another thread. The update is sent either by the scan itself or, when
 * the last entry needed loading, by the instance started for that entry once its downloads are
 * tried. The sendBc, lastIdx and mailSize fields carry that decision between threads.
 */
package com.talrivan.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.interfaces.IUpdateData;
import com.talrivan.model.EmailInfo;
import com.talrivan.util.ImageManager;

/**
 * The AsyncTask to get User images for an array of user.
 */
public class GetUserImageTask extends AsyncTask<EmailInfo, Void, EmailInfo[]> {
    private static final String TAG = "GetUserImageTask";
    /**
     * Set by manualExecute. Among spawned instances, only the one for the last entry receives ctx
     * and updater, so only it can send the update from doInBackground.
     */
    private IUpdateData updater;
    private Context ctx;
    /**
     * Length of the list being scanned. Together with lastIdx, it tells a spawned thread whether
     * it belongs to the last entry.
     */
    private int mailSize = 0;
    /**
     * Index of the latest entry found with a missing icon. Spawned threads read it when they run,
     * not when they are created.
     */
    private int lastIdx = 0;
    /**
     * Starts true. In manualExecute, true means the scan sends the update itself. In
     * doInBackground, the update goes out only when it is false, which is what manualExecute gives
     * the instance it starts for the last entry.
     */
    private boolean sendBc = true;
    private final String name;
    
    public GetUserImageTask() {
    	name = this.getClass().getSimpleName();
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

   
    @Override
    protected EmailInfo[] doInBackground(final EmailInfo... emailInfo) {
    	if (emailInfo != null) {
    		Thread thread = new Thread() {

        		public void run() {
        			try {
		        		for(EmailInfo e : emailInfo) {
		        			// Position 0 is checked against the userfaceicon_ key and position 1
		        			// against the muserfaceicon_ key, with typeIndex tracking the
		        			// position.
		        			String usr[] = new String[2];
		        			usr[0] = e.username;
		        			usr[1] = e.musername;
		        			
		        			int typeIndex = 0;
		        			
		        			for(String u : usr) {
		        			//Load normal image
		        			boolean find = false;
		        					
		        			String filename = "";
		        			
		        			// The cache key is "loadBitmap_" plus the load file name plus
		        			// "_128_360", so an icon already cached is not downloaded again.
		        			if(typeIndex == 0 && !Init.bitmapCache.isBitmapExist("loadBitmap_userfaceicon_" + u + "_128_360")) {
		        				find = true;
		        				filename = "userfaceicon_" + u;
		        			} else if (typeIndex == 1 && !Init.bitmapCache.isBitmapExist("loadBitmap_muserfaceicon_" + u + "_128_360")) {
		        				find = true;
		        				filename = "muserfaceicon_" + u;
		        			}
		        			
		        			if(find) {
		        				// Width and height are both Init.oneHundredTwentyEightDp, the
		        				// image path ends with the user name, and one of three header file
		        				// names is appended below.
		        				String url = "http://www.media-host.example/uploader/image.php" +
		                                "?width=" + Init.oneHundredTwentyEightDp +
		                                "&height=" + Init.oneHundredTwentyEightDp +
		                                "&image=" +
		                                "/users/headerimg/" + u;
		        				// Tries the center, then the left, then the right header image,
		        				// moving on only when the previous load returned null. Whether
		        				// mphotoapproval equals "approved" picks which of the two sets of
		        				// file names is used.
		        				if (e.mphotoapproval != null && e.mphotoapproval.equals("approved")) {		        			
					        			Bitmap centerBitmap = ImageManager.loadBitmap(filename,
					        					url + "/header_center.jpg" , 128, 128, 360, true, false, false, false);
					        			if (centerBitmap == null)
					        			{
					        				Bitmap leftBitmap = ImageManager.loadBitmap(filename,
						                                url + "/header_left.jpg", 128, 128, 360, true, false, false, false);
					        				if (leftBitmap == null)
					        				{
					        					ImageManager.loadBitmap(filename,
						                                url + "/header_right.jpg", 128, 128, 360, true, false, false, false);
					        				}
					        			}
				        			} else {
				        				Bitmap centerBitmap = ImageManager.loadBitmap(filename,
					        					url + "/header_center_approved.jpg" , 128, 128, 360, true, false, false, false);
					        			if (centerBitmap == null)
					        			{
					        				Bitmap leftBitmap = ImageManager.loadBitmap(filename,
						                                url + "/header_left_approved.jpg", 128, 128, 360, true, false, false, false);
					        				if (leftBitmap == null)
					        				{
					        					ImageManager.loadBitmap(filename,
						                                url + "/header_right_approved.jpg", 128, 128, 360, true, false, false, false);
					        				}
					        			}
				        			}
		        			} 
		        			
		        			typeIndex++;
		        			}
		        		}
		        		
		        		// update List
		 
		        		if(updater != null && !sendBc) {
		        			updater.updateData(emailInfo);
		        			
				        	Intent intent = new Intent("Take Email List");
							intent.putExtra("", "");
							ctx.sendBroadcast(intent);
		        		}
		
		    		} catch (Exception e) {
		    		}
        		}
        	};
        	thread.start();
    	}
        

        // Returns before the worker thread finishes, so onPostExecute gets null. Completion is
        // signalled only through the updater and the broadcast.
        return null;
    }

    @Override
    protected void onPostExecute(final EmailInfo[] emailInfo) {
       
    }

    
    public void manualExecute(final Context ctx, final IUpdateData updater, final EmailInfo[] emailInfo) {
    	this.ctx = ctx;
    	this.updater = updater;
    	Log.d(TAG, "GetUserImageTask.manualExecute...");
    	Runnable r = new Runnable() {
		    public void run() {
		    	try {
		    		// Reset on each run so an earlier call's last-entry decision does not carry
		    		// over.
		    		sendBc = true;
			        if(emailInfo != null && emailInfo.length > 0) {
			        	mailSize = emailInfo.length;
			        	int x = 0;
			        	for(EmailInfo e : emailInfo) {
			        			String usr[] = new String[2];
			        			usr[0] = e.username;
			        			usr[1] = e.musername;
			        			
			        			boolean find = false;
			        			if(!Init.bitmapCache.isBitmapExist("loadBitmap_userfaceicon_" + usr[0] + "_128_360")) {
			        				find = true;
			        			}
			        			
			        			// Either icon missing is enough to start a load for the whole
			        			// entry. doInBackground then rechecks each icon on its own.
			        			if(!Init.bitmapCache.isBitmapExist("loadBitmap_muserfaceicon_" + usr[1] + "_128_360")) {
			        				find = true;
			        			}
			        			
			        			// Example with three entries where entries 0 and 2 lack an icon:
			        			// entry 0 starts a task for emailInfo[0] alone, and entry 2 sets
			        			// sendBc false and starts a task for the full array with ctx and
			        			// updater. The scan then sends nothing, and that task sends the
			        			// update after its loads. If only entry 0 lacked an icon, sendBc
			        			// stays true and the scan sends the update at once while entry 0
			        			// is still loading.
			        			if(find) {
			    				 	lastIdx = x;
			    				 	// A missing image on the last entry suppresses the update here
				    			 	if(lastIdx == mailSize -1)
				    			 		sendBc = false;
				    		 		Thread thread = new Thread() {
								        public void run() {
								           // Only the instance for the last entry gets ctx and updater,
								           // and it sends the update for the whole list.
								           GetUserImageTask task = new GetUserImageTask();
								           if(lastIdx == mailSize -1) {
								        	   task.ctx = ctx;
								        	   task.updater = updater;
								        	   task.sendBc = false;
								        	   task.execute(emailInfo);
								           } else {
								        	   // This instance has no updater or ctx, so finishing
								        	   // its loads triggers no update.
								        	   task.execute(emailInfo[lastIdx]);
								           }
								        }
								    };
								    thread.start();
								    
						    		try {
							    		// The half-second pause after each start lets the spawned
							    		// thread read lastIdx before the scan moves on and may
							    		// change it.
							    		Thread.sleep(500L);
							    	} catch(InterruptedException sleepInterrupt) {
							    		
							    	}
			        			}
			        			x++;
			        	}
			    	}
			        
			        // Reached with sendBc true when no entry lacked an icon or the last entry was
			        // not among those that did.
			        if(updater != null && sendBc) {
			        	updater.updateData(emailInfo);
			        	
			        	Intent intent = new Intent("Take Email List");
						intent.putExtra("", "");
						ctx.sendBroadcast(intent);
			        }
			        
		    	} catch(Exception e) {
		    	}
		    }
			};
	    Thread thread = new Thread(r, name);
        thread.start();
   
    }
}
