/*
 * Works out, for each member in a list, whether the signed-in user (IMService.username) has that
 * member as a favorite, using FavoritesController, and stores the answer in a map keyed by
 * username. Entries with a null member or null username are skipped, and the signed-in user's own
 * name is stored as false without a lookup. The MemberInfo overload does this on a new thread
 * named after the class and then passes the same array to the updater.
 */
package com.talrivan.activity;

import android.content.Context;
import android.os.AsyncTask;

import com.talrivan.Log;
import com.talrivan.controller.FavoritesController;
import com.talrivan.interfaces.IUpdateData;
import com.talrivan.model.MemberInfo;
import com.talrivan.model.UnApprovedMemberInfo;
import com.talrivan.service.IMService;

import java.util.WeakHashMap;

/**
 * The AsyncTask to get Favorites for an array of user.
 */
public class GetFavoritesTask extends AsyncTask<String, Void, MemberInfo[]> {
    private static final String TAG = "GetFavoritesTask";
    /**
     * Cleared at the start of each run with a non-empty array, so it reflects the latest list.
     * Weak keys let an entry drop out once its username string is no longer referenced elsewhere.
     */
    private WeakHashMap<String, Boolean> favoritesIconBitmapHM = new WeakHashMap<String, Boolean>(); 
    private final String name;
    
    public GetFavoritesTask() {
    	name = this.getClass().getSimpleName();
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

   
    @Override
    protected MemberInfo[] doInBackground(final String... params) {

        return null;
    }

   

    @Override
    protected void onPostExecute(final MemberInfo[] memberInfo) {
    }

    
    public void manualExecute(final Context ctx, final IUpdateData updater, final UnApprovedMemberInfo[] memberInfo) {
    	Log.d(TAG, "GetFavoritesTask.manualExecute...");
        // A null or empty array skips the clear, which leaves the previous results in place.
        if(memberInfo != null && memberInfo.length > 0) {
        	favoritesIconBitmapHM.clear();
        	
        	for(UnApprovedMemberInfo u : memberInfo) {
        		 if(u != null && u.musername != null) {
        			 boolean isFav = false;
        			 if (!u.musername.equals(IMService.username))
        				 isFav = FavoritesController.isFavorites(u.musername);
        			 favoritesIconBitmapHM.put(u.musername, isFav);
        		 }
        	}
    	}

    }

    public void manualExecute(final Context ctx, final IUpdateData updater, final MemberInfo[] memberInfo) {
    	Log.d(TAG, "GetFavoritesTask.manualExecute...");
    	Runnable r = new Runnable() {
		    public void run() {
		    	try {
			        if(memberInfo != null && memberInfo.length > 0) {
			        	favoritesIconBitmapHM.clear();
			        	
			        	for(MemberInfo m : memberInfo) {
			        		 if(m != null && m.musername != null) {
			        			 boolean isFav = false;
			        			 if(m != null && m.musername != null && !m.musername.equals(IMService.username)) {
			        				 isFav = FavoritesController.isFavorites(m.musername);
			        			 }
			        			 favoritesIconBitmapHM.put(m.musername, isFav);
			        		 }
			        	}
			    	}
			        
			        // Called on the worker thread after the map is filled, and also when the array
			        // was null or empty.
			        updater.updateData(memberInfo);
		    	} catch(Exception e) {}
		    }
			};
	    Thread thread = new Thread(r, name);
        thread.start();
   
    }
}
