/*
 * Copies the current user's database file from the app's databases directory to a backup folder on
 * external storage, and can empty that folder. manualExecute refreshes storage availability and
 * posts a runnable to Init.handler. If storage is both available and writeable, that runnable
 * starts a fresh task on a new cached thread pool, and doInBackground does the copy.
 */
package com.talrivan.sqlite;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Toast;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.service.IMService;
import com.talrivan.util.SDCardUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.concurrent.Executors;

@TargetApi(11)
public class ExportDatabaseFileTask extends AsyncTask<String, String, String> {

	private static final String TAG = "ExportDatabaseFileTask";
	
    @Override
    protected void onPreExecute() {
		super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
		// With no logged-in username there is no file name to build, so the task copies nothing
		// and returns null.
		if(IMService.username != null){
	    	File sd = null;
	    	File data = null;
	    	String currentDBPath = "/data/com.talrivan/databases/"+DatabaseHelper.DB_NAME;
	
			sd = new File(Environment.getExternalStorageDirectory(), "/Android/backup/com.talrivan/files/database/");
			data = Environment.getDataDirectory();
	
			if (!sd.exists()) {
			    sd.mkdirs();
			}
	
			// The source name is DB_NAME, an underscore and the username, which is the name
			// DatabaseHelper opens, and the backup keeps that same name.
			File currentDB = new File(data, currentDBPath+"_"+IMService.username);
			File backupDB = new File(sd, currentDB.getName());
			
			try {
				backupDB.createNewFile();
				copyFile(currentDB, backupDB);
			} catch (IOException ioe) {
				Log.d(TAG, ioe.getMessage(), ioe);
				showError();
			}
		}
		return null;
    }

    @Override
    protected void onPostExecute(String result) {
	
    }
    
    private Runnable myRunner = new Runnable(){
		@Override
		public void run() {
			if (Init.mExternalStorageAvailable && Init.mExternalStorageWriteable) {
    	    	// A new task instance is built on each run because an AsyncTask can be executed
    	    	// only once.
    	    	new ExportDatabaseFileTask().executeOnExecutor(
                	    Executors.newCachedThreadPool(),
                	    new String[] {});
            } 
		}
    };
    
    public void manualExecute(){
    	SDCardUtil.checkAvailability();
		Init.handler.post(myRunner);
    }
    
    private void showError(){
    	// Posting through the handler keeps the toast off the background thread that detected the
    	// error.
    	Init.handler.post(new Runnable(){
			@Override
			public void run() {
		    	Toast t = Toast.makeText(Init.instance, R.string.external_storage_availability, Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
    		
    	});
    }
    
    /**
     * Copies the whole source in one transferTo call from position zero. Errors are caught here,
     * so doInBackground's own catch sees only failures from createNewFile.
     */
    void copyFile(File src, File dst) {
    	try {
    		FileChannel inChannel = new FileInputStream(src).getChannel();
    		FileChannel outChannel = null;
    		try{
    			outChannel = new FileOutputStream(dst).getChannel();
	            inChannel.transferTo(0, inChannel.size(), outChannel);
	        }
	        finally {
	            if (inChannel != null)
	                inChannel.close();
	            if (outChannel != null)
	                outChannel.close();
	        }
		} catch (IOException e) {
			Log.d(TAG, e.getMessage(), e);
			showError();
		}
    }
    
    /**
     * Deletes each entry of the backup folder but keeps the folder itself, and does nothing if the
     * folder is absent.
     */
    public void deleteFile() {
		File f = new File(Environment.getExternalStorageDirectory(), "/Android/backup/com.talrivan/files/database/");
		if (f.isDirectory()) {
    	    String[] children = f.list();
    	    if(children != null && children.length > 0){
	    	    for (int i = 0; i < children.length; i++) {
	    	        new File(f, children[i]).delete();
	    	    }
    	    }
    	}
	}
}
