/*
 * Copies the user's backup database file from external storage back over the database file in the
 * app's databases directory. manualExecute posts a runnable to Init.handler, and the runnable
 * starts a new task on a new cached thread pool. doInBackground then does the copy off the
 * handler's thread.
 */
package com.talrivan.sqlite;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Environment;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.service.IMService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.concurrent.Executors;

@TargetApi(11)
public class RestoreDatabaseFileTask extends AsyncTask<String, String, String> {

	private static final String TAG = "RestoreDatabaseFileTask";
	
    @Override
    protected void onPreExecute() {
		super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... arg0) {
		if(IMService.username != null){
	    	File data = null;
	    	String currentDBPath = "/data/com.talrivan/databases/";
	    	File backupDB = new File(Environment.getExternalStorageDirectory(), "/Android/backup/com.talrivan/files/database/"+DatabaseHelper.DB_NAME+"_"+IMService.username);
	
			if(backupDB != null){
				data = Environment.getDataDirectory();
		
				File dir_db = new File(data, currentDBPath);
				if(!dir_db.exists()){
					dir_db.mkdir();
				}
				File currentDB = new File(dir_db, DatabaseHelper.DB_NAME+"_"+IMService.username);
				// The copy runs only when a readable database file already exists at the target,
				// so if there is no current file, nothing is restored.
				if(currentDB.canRead()){
					try {
						currentDB.createNewFile();
						// copyFile throws on failure. The catch below logs the error and swallows
						// it, so the task still returns null and the caller is not told.
						copyFile(backupDB, currentDB);
					} catch (IOException ioe) {
						Log.d(TAG, ioe.getMessage(), ioe);
						try {
							throw new IOException();
						} catch (IOException e) {	}
					}
				}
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
			new RestoreDatabaseFileTask().executeOnExecutor(
        	    Executors.newCachedThreadPool(),
        	    new String[] {});
		}
    };
    
    public void manualExecute(){
		Init.handler.post(myRunner);
    }
    
    /**
     * Unlike the export copy, this lets IOException reach its caller. The input channel is opened
     * before the try, so it is still closed in finally if the output stream cannot be opened.
     */
    void copyFile(File src, File dst) throws IOException {
    	FileChannel inChannel = new FileInputStream(src).getChannel();
    	FileChannel outChannel = null;
    	try{
    		outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

}
