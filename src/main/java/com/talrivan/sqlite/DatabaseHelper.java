package com.talrivan.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.talrivan.Log;
import com.talrivan.service.IMService;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "DatabaseHelper";
	public static String DB_NAME= "droidmsg"+IMService.db_postfix;
    private static String DB_PATH = Environment.getDataDirectory()+"/data/com.talrivan/databases/";
    private final ExportDatabaseFileTask edft = new ExportDatabaseFileTask();
    private final RestoreDatabaseFileTask rdft = new RestoreDatabaseFileTask();
    private SQLiteDatabase myDatabase; 
    /**
     * Context of the Application
     */
    private final Context myContext;
 
    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
    public DatabaseHelper(Context context, String username) {
    	super(context, DB_NAME+"_"+username, null, 1);
    	
        this.myContext = context;
    }
    
    /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#close()
     */
    @Override
    public synchronized void close() {
    	if(myDatabase != null){ 
    		myDatabase.close(); 
    	} 
    	 
    	super.close(); 
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	public void createTables(SQLiteDatabase sqlLiteDatabase)
	{
		Log.d(TAG, "Clean tables...");
		try{
			myDatabase.execSQL("DROP TABLE message_history;");
		}catch (SQLException e){/*no table*/}
		try{
			myDatabase.execSQL("DROP TABLE fuserface;");
		}catch (SQLException e){/*no table*/}
		if(IMService.isMeditation) {
			try{
   			  	myDatabase.execSQL("DROP TABLE meditation_session;");
		    }catch (SQLException e){/*no table*/}
		}
		Log.d(TAG, "Create tables...");
		myDatabase.execSQL("CREATE TABLE IF NOT EXISTS message_history (id INTEGER PRIMARY KEY AUTOINCREMENT,username VARCHAR,fusername VARCHAR,msgcontent LONGTEXT,timestamp VARCHAR);");
		myDatabase.execSQL("CREATE TABLE IF NOT EXISTS fuserface (id INTEGER PRIMARY KEY AUTOINCREMENT,fuserface_icon_bitmap BLOB);");
		if(IMService.isMeditation) {
			myDatabase.execSQL("CREATE TABLE IF NOT EXISTS meditation_session (id INTEGER PRIMARY KEY AUTOINCREMENT,duration VARCHAR,start VARCHAR,end VARCHAR,completed VARCHAR,lastupdate VARCHAR,updated VARCHAR);");
		}
	}
	
	public void clearMsgHistory()
	{
		Log.d(TAG, "Clear Message History...");
		myDatabase.execSQL("delete from message_history;");
		myDatabase.execSQL("delete from sqlite_sequence where name='message_history';");
	}
	
	public boolean isTablesCorrupt(String username) 
	{
		Log.d(TAG, "Check tables...");
	    SQLiteDatabase sqlLiteDatabase = null;
	    Cursor c = null;
	    
	    String[] TABLE_NAME = new String[]{
	    		   "message_history",
	    		   "fuserface"};
	    boolean result = false;
	    try{
		    sqlLiteDatabase = SQLiteDatabase.openDatabase(DB_PATH+DB_NAME+"_"+username, null, SQLiteDatabase.OPEN_READONLY);
		    for(String tn :TABLE_NAME){
		    	if(tn == null)continue;
	            c = sqlLiteDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='" + tn + "'", null);
	            if(c == null){
	            	/* is not exist */
	            	Log.d(TAG, "Table ["+tn+"] not exist!");
	            	return true;
	            }
	            if(c.getCount() <= 0){
	            	/* is not exist */
	            	Log.d(TAG, "Table ["+tn+"] not exist!");
	            	result = true;
	            	if(!c.isClosed()) c.close(); /* release the cursor */
	            	break;
	            }else{
	            	Log.d(TAG, "Table ["+tn+"] exist...");
	            }
	            if(!c.isClosed()) c.close(); /* release the cursor */
		    }
	    }finally{
	    	if(sqlLiteDatabase != null)sqlLiteDatabase.close();
	    	super.close();
	    }
	    return result;
	}
    
    /**
     * Creates a empty database on the system and rewrites it with your own database.
     * @param ctx 
     * */
    public void createDatabase(Context ctx, String username) throws IOException{
    	
    	boolean dbExist = checkDatabase(username);
 
    	try {
	    	if(dbExist){
	    		Log.d(TAG, "Database exist...");
	    		boolean result = isTablesCorrupt(username);
	        	if(result){
	        		Log.d(TAG, "Delete database...");
	        		close();
	        		deleteDatabase(ctx,username);
	        		/* delete backup */
	    			edft.deleteFile();
	    			Log.d(TAG, "Backup databases deleted...");
	    			
	        		close();
	        		myDatabase = getReadableDatabase();
	            	if(myDatabase != null){
	                	createTables(myDatabase);
	                }
	        	}
	    	}else{
	    		Log.d(TAG, "Database not found...");
	    		/* delete backup */
	    		edft.deleteFile();
				Log.d(TAG, "Backup databases deleted...");
				
	    		close();
	    		myDatabase = getReadableDatabase();
	        	if(myDatabase != null){
	            	createTables(myDatabase);
	            }
	    	}
    	} finally {
    		close();
    		super.close();
    	}
    	/* Copy the database from assets */
    	if(!dbExist){
    		try {
    			copyDatabase(username);
    		} catch (FileNotFoundException e) {
    			Log.d(TAG, "No database in assets.");
    		} catch (IOException e) {
    			throw new Error("Error copying database", e);
    		}
    	}
    }
    
    public boolean deleteDatabase(Context ctx, String username) {
		return ctx.deleteDatabase(DB_NAME+"_"+username);
    }
 
    /**
     * Check if the database already exist.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDatabase(String username){
 
    	SQLiteDatabase checkDB = null;
 
    	try{
    		String myPath = DB_PATH + DB_NAME+"_"+username;
    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
 
    	}catch(Exception e){
    		//database does't exist yet.
    		Log.d(TAG, "database does't exist yet.");
    	}finally{
    		if(checkDB != null){
    			checkDB.close();
    		}
    		super.close();
    	}
 
    	return checkDB != null ? true : false;
    }
 
    /**
     * Copies your database from your local assets-folder to the database file in the system folder.
     * This is done by transferring ByteStream.
     * */
    private void copyDatabase(String username) throws IOException{
 
    	//Open your local db as the input stream
    	InputStream myInput = myContext.getAssets().open(DB_NAME+"_"+username);
    	if(myInput != null){
	    	// Path to the db in the system folder
	    	String outFileName = DB_PATH + DB_NAME+"_"+username;
	 
	    	//Open the db as the output stream
	    	OutputStream myOutput = null;
			try {
				myOutput = new FileOutputStream(outFileName);
 
		    	//transfer bytes from the inputfile to the outputfile
		    	byte[] buffer = new byte[1];
		    	int length;
		    	while ((length = myInput.read(buffer))>0){
		    		myOutput.write(buffer, 0, length);
		    	}
			} finally {
				//Close the streams
				if(myOutput != null){
		    		myOutput.flush();
		        	myOutput.close();
				}
				if(myInput != null){
					myInput.close();
				}
			}
    	}
    }
 
    public void openDatabase(String username) throws SQLException{
    	//Open the database
    	String myPath = DB_PATH + DB_NAME+"_"+username;
    	myDatabase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    }
    
    public void backupDatabase(){
    	edft.manualExecute();
    }
    
    public void restoreDatabase(){
    	rdft.manualExecute();
    }
}
