/*
 * Caches the current email conversation list in one static array, with lookups, single-entry
 * replacement, removal by subject id and merging. compareEmailsInfo only compares a newly parsed
 * list against the cache by length and may alert the user; it never stores the list. The other
 * methods read the shared array or replace it through setEmailsInfo or direct assignment.
 */
package com.talrivan.controller;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.activity.Login;
import com.talrivan.model.EmailInfo;
import com.talrivan.service.IMService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

public class EmailController 
{
	/**
	 * Shared cache; null means no list yet. getEmailInfo() returns this same array, so a caller's
	 * changes to it alter the cache.
	 */
	private static EmailInfo[] emailInfo = null;

	public static void setEmailsInfo(EmailInfo[] emailInfo) 
	{
		EmailController.emailInfo = emailInfo;
	}

	private static boolean same(Object a, Object b)
	{
		return (a == null) ? (b == null) : a.equals(b);
	}

	/**
	 * Returns true when there is no cache or the lengths differ, else false. Example: with a cache
	 * of 3 and a new list of 4 holding an entry whose mnewemail is "2", it returns true, runs the
	 * vibrate helper if the screen is off, and posts the notification when IMService.mNM is set.
	 * With no cache it returns true without either alert, since both need a cache to compare
	 * against.
	 */
	public static boolean compareEmailsInfo(EmailInfo[] email)
	{
		boolean result = false;
		
		if ( (emailInfo == null) ||
	   ((email!=null) && (emailInfo!=null) && (email.length != emailInfo.length)) )
		{
			boolean newEmail = false;
			for (int i=0; i<email.length; i++)
			{
				// An entry counts as unread only when mnewemail matches Init.isInteger and parses
				// above zero.
				if ( (email[i]!=null) && (email[i].mnewemail!=null) && (Init.isInteger.matcher(email[i].mnewemail).matches()) &&
				 (Integer.valueOf(email[i].mnewemail).intValue() > 0) )
				{
					newEmail = true;
					break;
				}
			}
			if (newEmail)
			{
				if (Init.screenOff && email!=null && emailInfo!=null &&
			 email.length > emailInfo.length)
				{
					Init.vibrateHelperSE.exe(new Init.VibrateHelperSerialExecutor.Params(-1, "vibrate"));
				}
				
				
				if ( (IMService.mNM != null) && (email!=null) && (emailInfo!=null) &&
				 email.length > emailInfo.length )
				{
			
					Notification notification = new Notification(R.drawable.onlinenewmsg,
				 Init.instance.getText(R.string.new_email_exist), System.currentTimeMillis());
			
					notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
					
					Intent i1 = new Intent(Init.instance, Login.class);
					i1.setAction(Intent.ACTION_MAIN);
					i1.addCategory(Intent.CATEGORY_LAUNCHER);
			
					PendingIntent contentIntent = PendingIntent.getActivity(Init.instance, 0, i1, 0);
			
					String msg = Init.instance.getString(R.string.new_email_exist_text);
					// In meditation mode the notification title is left empty.
					if (IMService.isMeditation) msg = ""; // meditation mode
					
					notification.setLatestEventInfo(Init.instance, msg,
							Init.instance.getText(R.string.new_email_exist),
							contentIntent);
			
					// A fixed id per user, so each new alert replaces the previous one instead of
					// stacking.
					IMService.mNM.notify((IMService.username+"99").hashCode(), notification);
				}
				
			}
			
			return true;
		}
		else
		{
			return result;
		}
	}

	public static EmailInfo getEmailInfoByUsername(String username)
	{
		EmailInfo result = null;
		if ( (username!=null) && (emailInfo!=null) &&
			 emailInfo.length > 0)
		{
			for (int i=0; i<emailInfo.length; i++)
			{
				if ((emailInfo[i]!=null) && (emailInfo[i].musername!=null) &&
					emailInfo[i].musername.equals(username))
				{
					result = emailInfo[i];
					break;
				}
			}
		}
		return result;
	}
	
	public static void updateEmailInfo(EmailInfo e)
	{
		try
		{
			if (e!=null)
			{
				if (emailInfo!=null)
				{
					for (int i=0; i<emailInfo.length; i++)
					{
						// Matches on username, sent message id, subject and subject id, where two
						// nulls count as equal; only the first match is replaced, and an entry
						// with no match is not added.
						if ( emailInfo[i]!=null && same(emailInfo[i].musername, e.musername)
						 &&
						same(emailInfo[i].msmessageid, e.msmessageid)
						&& same(emailInfo[i].msubject, e.msubject) && 
						same(emailInfo[i].msubjectid, e.msubjectid) )
						{
							emailInfo[i] = e;
							break;
						}
					}
				}
				else
				{
					emailInfo = new EmailInfo[1];
					emailInfo[0] = e;
				}
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Returns null for a null subject id or an empty cache, otherwise the matching entries in
	 * reverse array order. For example, cache [A(s1), B(s2), C(s1)] with s1 gives [C, A].
	 */
	public static ArrayList<EmailInfo> getEmailInfo(String subjectid)
	{
		ArrayList<EmailInfo> result = null;
		if ( (subjectid!=null) && (emailInfo!=null) && (emailInfo.length > 0) &&
			 (emailInfo.length > 0) )
		{
			LinkedHashMap<Integer, EmailInfo> emailInfoHM = new LinkedHashMap<Integer,EmailInfo>();
			int x = 0;
			for (int i=0; i<emailInfo.length; i++)
			{
				if ((emailInfo[i]!=null) && (emailInfo[i].msubjectid!=null) &&
					emailInfo[i].msubjectid.equals(subjectid))
				{
					emailInfoHM.put(x, emailInfo[i]);
					x++;
				}
			}
			
			result = new ArrayList<EmailInfo>();
			Iterator<Integer> i = emailInfoHM.keySet().iterator();
			while (i.hasNext())
			{
				result.add(emailInfoHM.get(i.next()));
			}
			
			Collections.reverse(result);
		}
		
		return result;
	}
	
	/**
	 * Drops every entry whose msubjectid equals id and stores the trimmed copy, or null when
	 * nothing is left; the cache changes only if some entry matched. Example: [A(x), B(y), C(x)]
	 * minus x fills the length-2 buffer with B, so j is 1 and the cache becomes [B].
	 */
	public static void removeEmailInfo(String id)
	{
		if ( (emailInfo!=null) && (emailInfo.length > 0) )
		{
			EmailInfo[] newemailInfo = new EmailInfo[1];
			if (emailInfo.length > 1)
			{
				newemailInfo = new EmailInfo[emailInfo.length - 1];
			}
			int j = 0;
			boolean found = false;
			for (int i=0; i<emailInfo.length; i++)
			{
				if ( (emailInfo[i].msubjectid!=null) &&
					 (emailInfo[i].msubjectid.equals(id)) )
				{
					found = true;
				}
				else if (j < newemailInfo.length)
				{
					newemailInfo[j] = emailInfo[i];
					j++;
				}
			}
			if (found)
			{
				if (j >= 1)
				{
					EmailController.setEmailsInfo(Arrays.copyOf(newemailInfo, j));
				}
				else
				{
					EmailController.setEmailsInfo(null);
				}
			}
		}
	}	

	public static boolean isEmailExist(String msubject)
	{
		boolean result = false;
		
		try
		{
			if ( (emailInfo!=null) && (emailInfo.length > 0) )
			{
				for (int i=0; i<emailInfo.length; i++)
				{
					if ((emailInfo[i]!=null) && (emailInfo[i].msubject!=null) &&
						(emailInfo[i].msubject.equals(msubject)) )
					{
						result = true;
						break;
					}
				}
			}
		}
		catch (Exception ex)
		{
			
		}
		
		return result;
	}

	/**
	 * Builds the merged list in three passes: new entries with unread mail, then existing entries
	 * not already present, then other new entries whose subject is not yet cached. Example: cache
	 * [A(subject s)] and new [B(s, mnewemail "1"), C(t, "0")] give [B, A, C]. An exception leaves
	 * the cache untouched, since it is only replaced at the end.
	 */
	public static void addEmail(EmailInfo[] newEmailInfo)
	{
		try
		{
			if ( (newEmailInfo!=null) && (newEmailInfo.length > 0) )
			{
				if ( (emailInfo!=null) && (emailInfo.length > 0) )
				{
					Vector<EmailInfo> filteredFav = new Vector<EmailInfo>();
					
					// prioritize emails with new emails
					for (int i=0; i<newEmailInfo.length; i++)
					{
						if ( (newEmailInfo[i]!=null) && (newEmailInfo[i].mnewemail!=null) &&
							 (Init.isInteger.matcher(newEmailInfo[i].mnewemail).matches()) &&
							 (Integer.valueOf(newEmailInfo[i].mnewemail).intValue() > 0) )
						{
							filteredFav.add(newEmailInfo[i]);
						}
					}				
					
					// prioritize current existing email
					for (int i=0; i<emailInfo.length; i++)
					{
						if ( (emailInfo[i]!=null) && (!filteredFav.contains(emailInfo[i])) )
						{
							filteredFav.add(emailInfo[i]);
						}
					}
					
					// append new emails
					
					for (int i=0; i<newEmailInfo.length; i++)
					{
						if ( (newEmailInfo[i] != null) && (newEmailInfo[i].msubject!=null) &&
							 (!isEmailExist(newEmailInfo[i].msubject)) )
						{
							if (!filteredFav.contains(newEmailInfo[i]))
							{
								filteredFav.add(newEmailInfo[i]);
							}
						}
					}
					
					int newSize = filteredFav.size();
					EmailInfo[] newEmailsInfo = new EmailInfo[newSize];
					for (int i=0; i<newSize; i++)
					{
						newEmailsInfo[i] = filteredFav.get(i);
					}
					if (newEmailsInfo!=null && newEmailsInfo.length>0)
					{
						setEmailsInfo(newEmailsInfo);
					}
				}
				else
				{
					EmailController.setEmailsInfo(newEmailInfo);
				}
			}
		}
		catch (Exception ex)
		{
			
		}
        
	}

	public static EmailInfo[] getEmailInfo()
	{
		return emailInfo;
	}
}
