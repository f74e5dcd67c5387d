/*
 * Parses an XML email list with SAX into EmailInfo entries and hands them to the IUpdateData
 * callback. An email element opens a new entry, and each other element names the field its text
 * goes into. The monlinestatus text completes the entry: it is tagged with the current user and
 * favorite status, its user picture is requested, and it is appended. An email element without
 * monlinestatus is therefore never kept. At document end the list is passed on, sometimes after an
 * image-fetching pass, and a Take Email List broadcast is sent.
 */
package com.talrivan.controller;

import android.content.Context;
import android.content.Intent;

import com.talrivan.Init;
import com.talrivan.activity.GetUserImageTask;
import com.talrivan.interfaces.IUpdateData;
import com.talrivan.model.EmailInfo;
import com.talrivan.service.IMService;
import com.talrivan.util.XMLString;

import java.net.URLDecoder;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EmailXMLHandler extends WholeTextHandler 
{
	// Email Info extract
	private EmailInfo email;
	private String localName = "";
	private boolean finalValue = false;
	private Context ctx;
	private Vector<EmailInfo> mEmails = new Vector<EmailInfo>();
	private IUpdateData updater;
	
	public EmailXMLHandler(Context context, IUpdateData updater)
	{
		super();
		ctx = context;
		this.updater = updater;
	}
	
    public void setLocalName(String value)
    {
    	localName = value;
    }
    
    public String getLocalName()
    {
    	return localName;
    }
    
    public void clearLocalName()
    {
    	localName = "";
    }
    
    public void setFinalValue(boolean value)
    {
    	finalValue = value;
    }
    
    public boolean getFinalValue()
    {
    	return finalValue;
    }
    
	public void endDocument() throws org.xml.sax.SAXException 
	{		
		EmailInfo[] emails = new EmailInfo[mEmails.size()];
		int emailCount = mEmails.size();
		
		for (int i=0; i < emailCount; i++)
		{
			emails[i] = mEmails.get(i);
		}
		
		// compareEmailsInfo is false when a cache exists with the same length. A set
		// image-download failure flag also forces the image pass, and the flag is reset here so
		// that pass runs once per failure.
		if (!EmailController.compareEmailsInfo(emails) && !IMService.failDownloadEmailUsrface)
		{
			updater.updateData(emails);
		}
		else
		{
			IMService.failDownloadEmailUsrface = false;
			try
			{
				 // Errors from the image task are ignored so that updateData still runs.
				 GetUserImageTask guit = new GetUserImageTask();
				 guit.manualExecute(ctx, updater, emails);
			}
			catch (Exception ex) { }
			
			updater.updateData(emails);
		}
		Intent intent = new Intent("Take Email List");
		intent.putExtra("", "");		
		ctx.sendBroadcast(intent);
		
		super.endDocument();
	}
	
	   public void startElement(String namespaceURI, 
			    String localName, String qName, Attributes atts) 
			throws SAXException
	   {

			if ("email".equals(localName))
			{
				// Each email element starts a fresh entry that later field texts fill.
				email = new EmailInfo();
			}
			else
			{
				setLocalName(localName);
				startText();
			}
			
			super.startElement(namespaceURI, localName, qName, atts);
	   }

		public void startDocument() throws SAXException
		{
			// Clearing here keeps entries from an earlier parse out of this document's list.
			mEmails.clear();
			super.startDocument();
		}
		
	   /**
	    * Clearing here means each field is read once, with its element's whole text.
	    */
	   public String getChValue(char[] ch, int start, int length)
	   {
		   clearLocalName();
		   return XMLString.decode(new String(ch, start, length));
	   }
	   
	   public void characters(char ch[], int start, int length) 
		throws SAXException
	   {   
		   // When collect returns true, no field is assigned on this call.
		   if (collect(ch, start, length))
		   {
			   return;
		   }
		   if (getLocalName().equals("mname"))
		   {
			   email.mname = getChValue(ch, start, length);
		   }
		   else if (getLocalName().equals("musername"))
		   {
			   email.musername = getChValue(ch, start, length);
		   }
		   else if (getLocalName().equals("muserstatus"))
		   {
			   email.muserstatus = getChValue(ch, start, length);
		   }
		   else if (getLocalName().equals("msex"))
		   {
			   email.msex = getChValue(ch, start, length);
		   }
		   else if (getLocalName().equals("msubject"))
		   {
			   email.msubject = getChValue(ch, start, length);
		   }
		   else if (getLocalName().equals("msender"))
		   {
			   email.msender = getChValue(ch, start, length);
		   }
		   else if (getLocalName().equals("mreceiver"))
		   {
			   email.mreceiver = getChValue(ch, start, length);
		   }
		   else if (getLocalName().equals("mmsg"))
		   {
			   try
			   {
				   // Decoded twice as UTF-8, so %2520 becomes %20 and then a space; on failure the
				   // field stays unset.
				   email.mmsg = URLDecoder.decode(URLDecoder.decode(getChValue(ch, start, length), "UTF-8"), "UTF-8");
			   }
			   catch (IllegalArgumentException e)
			   {
				   e.printStackTrace();
			   }
			   catch (Exception e)
			   {
				   e.printStackTrace();
			   }
		   }
		   else if (getLocalName().equals("mtimestamp"))
		   {
			   try
			   {
				   email.mtimestamp = URLDecoder.decode(URLDecoder.decode(getChValue(ch, start, length), "UTF-8"), "UTF-8");
			   }
			   catch (IllegalArgumentException e)
			   {
				   e.printStackTrace();
			   }
			   catch (Exception e)
			   {
				   e.printStackTrace();
			   }
		   }
		   else if (getLocalName().equals("mphotoapproval"))
		   {
			   email.mphotoapproval = getChValue(ch, start, length);
		   }
		   else if (getLocalName().equals("msubjectid"))
		   {
			   email.msubjectid = getChValue(ch, start, length);
		   }
		   else if (getLocalName().equals("mnewemail"))
		   {
			   email.mnewemail = getChValue(ch, start, length);
		   }
		   else if (getLocalName().equals("mrmessageid"))
		   {
			   email.mrmessageid = getChValue(ch, start, length);
		   }
		   else if (getLocalName().equals("msmessageid"))
		   {
			   email.msmessageid = getChValue(ch, start, length);
		   }
		   else if (getLocalName().equals("monlinestatus"))
		   {
			   email.monlinestatus = getChValue(ch, start, length);
			   // Fields arriving after this one still fill the same object, since the list holds
			   // its reference.
			   setFinalValue(true);
		   }
		   if (getFinalValue())
		   {
			   email.username = IMService.username;
			// browse favorites
				   if (FavoritesController.isFavorites(email.musername))
				   {
					   email.isFavorites = true;
				   }
				   else
				   {
					   email.isFavorites = false;
				   }
				   
				// download user image
				   if (!Init.bitmapCache.isBitmapExist("loadBitmap_muserfaceicon_"+email.musername+"_128_360"))
				   {
					   Init.bitmapCache.getBitmap("loadBitmap_muserfaceicon_"+email.musername+"_128_360", 0, 0);
				   }
				   mEmails.add(email);
		   }
		   // Reset after every value, so only the monlinestatus value completes an entry.
		   setFinalValue(false);
	   }
}
