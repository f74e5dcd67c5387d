/*
 * Parses a SAX stream of favorites entries into FavoritesInfo records and hands them to an
 * IUpdateData as one array when the document ends. Each favorites element starts a new record, and
 * any other element's name is remembered so that characters() knows which field its text fills.
 * The mblock text closes a record: the record is appended to the list and, if it has an fuserface,
 * an AsyncTask starts a background thumbnail load that ends with a broadcast. startDocument
 * empties the list, so one handler can be reused for several parses.
 */
package com.talrivan.controller;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.talrivan.Init;
import com.talrivan.interfaces.IUpdateData;
import com.talrivan.model.FavoritesInfo;
import com.talrivan.util.ImageManager;
import com.talrivan.util.TaskUtil;
import com.talrivan.util.XMLString;

import java.util.Vector;
import java.util.concurrent.Executors;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FavoritesXMLHandler extends WholeTextHandler{

	private String localName = "";
	private FavoritesInfo favorites;
	/**
	 * Set only by the mblock branch and cleared at the end of every characters() call, so it is
	 * true just for the call in which a record is completed.
	 */
	private boolean finalValue = false;
	/**
	 * Records in document order; a record is added here before its later fields, if any, are
	 * parsed.
	 */
	private Vector<FavoritesInfo> mFavorites = new Vector<FavoritesInfo>();
	private IUpdateData updater = null;

	public FavoritesXMLHandler(IUpdateData updater) {
		this.updater = updater;
	}

	public void setLocalName(String localName){
		this.localName = localName;
	}
	public String getLocalName() {
		return localName;
	}
	public void clearLocalName() {
		this.localName = "";
	}
	public void setFinalValue(boolean value){
		finalValue = value;
	}
	public boolean getFinalValue(){
		return finalValue;
	}
	/**
	 * Copies the collected records in order into an array; a document with no completed entries
	 * yields a zero-length array rather than null.
	 */
	public void endDocument() throws SAXException {
		int favoritesCount = mFavorites.size();
		FavoritesInfo[] favorites = new FavoritesInfo[favoritesCount];
		for(int i=0;i<favoritesCount;i++){
			favorites[i] = mFavorites.get(i);
		}
		updater.updateData(favorites);
		super.endDocument();
	}
	public void startElement (String uri, String iLocalName, String qName,
			Attributes atts)throws SAXException{

		// Any element other than favorites becomes the field name for the text that follows,
		// whatever its parent.
		if("favorites".equals(iLocalName)){
			favorites = new FavoritesInfo();
		} else {
			setLocalName(iLocalName);
			startText();
		}
		super.startElement(uri, iLocalName, qName, atts);
	} 
	public void startDocument() throws SAXException {
		mFavorites.clear();
		super.startDocument();
	}
	/**
	 * Clearing the name here means later text with no new start tag falls through every field
	 * branch in characters().
	 */
	public String getChValue(final char[] val, final int start, final int max){
		// Clearing the name means each element's whole text is stored once; whitespace between
		// elements matches no field.
		clearLocalName();
		String s = new String(val,start,max);
		s = XMLString.decode(s);
		return s;
	}	
	public void characters(char ch[], int start, int length) throws SAXException {
		// When collect() returns true, this call returns early and sets no field.
		if (collect(ch, start, length)) {
			return;
		}

		if(getLocalName().equals("fusername")) {
			favorites.fusername = getChValue(ch, start,length);
		} else if(getLocalName().equals("mheadline")) {
			favorites.mheadline = getChValue(ch, start,length);
		} else if(getLocalName().equals("mphotoapproval")) {
			favorites.mphotoapproval = getChValue(ch, start,length);
		} else if(getLocalName().equals("fuserid")) {
			favorites.fuserid = getChValue(ch, start,length);
		} else if(getLocalName().equals("msex")) {
			favorites.msex = getChValue(ch, start,length);
		} else if(getLocalName().equals("fusergender")) {
			favorites.fusergender = getChValue(ch, start,length);
		} else if(getLocalName().equals("fuserface")) {
			favorites.fuserface = getChValue(ch, start,length);
		} else if(getLocalName().equals("mblock")) {
			// mblock must be the last field of an entry, because its text completes the record at
			// once; an entry without mblock is never added to the list.
			favorites.mblock = getChValue(ch, start,length);
			setFinalValue(true);
		}	
		if(getFinalValue()){
			mFavorites.add(favorites);
			// The thumbnail task is started only when fuserface was set, so records without it
			// never trigger the broadcast.
			if(favorites.fuserface != null){
				try {
					FavoritesInfoTask fit = new FavoritesInfoTask();
					fit.setParam(favorites);
					// A new cached pool is built for each such record; an exception while starting
					// is swallowed, and the record stays in the list without a thumbnail.
					fit.executeOnExecutor(Executors.newCachedThreadPool());
				} catch (Exception ex) {
					// thumbnail loading is optional
				}				
			}
		}
		setFinalValue(false);
	}

	public class FavoritesInfoTask extends AsyncTask<Integer, Void, Boolean> {
		
		private FavoritesInfo favorites;
		
		public void setParam(FavoritesInfo f){
			this.favorites = f;
		}
		
        /**
         * Starts a plain thread and returns true at once, so the AsyncTask finishes before the
         * image loads and onPostExecute has nothing to act on.
         */
        protected Boolean doInBackground(Integer... params) {
        	new Thread(){
        		public void run(){
        			boolean isLoaded = false;
        			//download favorites thumbnail
        			if(FriendController.isFriend(favorites.fusername)){
		        		//download favorite thumbnail from friends face list
		        		String packageName = TaskUtil.getCurrentPackage(Init.instance);
		        		// The friend-list copy is tried only while the current package contains
		        		// com.talrivan, the screen is on and fuserface names a real file;
		        		// otherwise the web loads run.
		        		if(packageName.contains("com.talrivan") && !Init.screenOff && !favorites.fuserface.equals("") && !favorites.fuserface.equals("default.gif")){
		            		try {
		            			// A null bitmap leaves isLoaded false, so the web loads below
		            			// still run for a friend whose list copy fails.
		            			Bitmap bm = ImageManager.getFuserfaceIconBitmap(favorites.fusername, favorites.fuserface, 48, 48, true, false);
		            			if(bm!=null){
		            				isLoaded = true;	
		            			}
		            		}catch(Exception ex){
		            		}
		        		}		        		
        			}
            		//load face thumbnail from website if not already loaded from friends list
            		if(!isLoaded){
            			// Init.fourtyEightDp is used for both width and height, and each file name
            			// below is appended to this base.
            			String ih = "http://media.example/uploader/image.php?width="+Init.fourtyEightDp+"&height="+Init.fourtyEightDp+"&image=/users/headerimg/" + favorites.fusername;
                        // With mphotoapproval equal to approved the plain header names are tried,
                        // otherwise the _approved names; in both cases center comes first, then
                        // left, then right, each only if the previous load returned null.
                        if (favorites.mphotoapproval != null && favorites.mphotoapproval.equals("approved")){
                        	Bitmap centerBitmap = ImageManager.loadBitmap(favorites.fusername,ih+"/header_center.jpg",48,48,360,true,false,false,false);
                        	if(centerBitmap==null){
                        		Bitmap leftBitmap = ImageManager.loadBitmap(favorites.fusername,ih+"/header_left.jpg",48,48,360,true,false,false,false);
                        		if(leftBitmap==null){
                        			ImageManager.loadBitmap(favorites.fusername,ih+"/header_right.jpg",48,48,360,true,false,false,false);
                        		}
                        	}
                        }else{
                        	Bitmap centerBitmap = ImageManager.loadBitmap(favorites.fusername,ih+"/header_center_approved.jpg",48,48,360,true,false,false,false);
                        	if(centerBitmap==null){
                        		Bitmap leftBitmap = ImageManager.loadBitmap(favorites.fusername,ih+"/header_left_approved.jpg",48,48,360,true,false,false,false);
                        		if(leftBitmap==null){
                        			ImageManager.loadBitmap(favorites.fusername,ih+"/header_right_approved.jpg",48,48,360,true,false,false,false);
                        		}
                        	}
                        }		
            		}
            		// Sent whether or not any bitmap loaded, so receivers of this action get one
            		// notice per record that has a face value.
            		Intent i = new Intent("Favorite Notify Data Changed");
                    i.putExtra("", "");
                    Init.instance.sendBroadcast(i);	
        		}             		
        	}.start();
			return true;
        }

        protected void onPostExecute(Boolean run) {
        	
        }
    } 
}
