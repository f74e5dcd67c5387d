/*
 * Builds ProfileInfo records from a SAX event stream and hands them to an IUpdateData as an array
 * when the document ends. startDocument empties the record list. A "profile" element starts a
 * fresh record, and every other element stores its name in localName and begins text collection in
 * the superclass. characters then copies the decoded text into the matching ProfileInfo field. The
 * "minterest" field closes the record: the record is appended to the list and, when it has a
 * username, a ProfileInfoTask is launched to look up its interest count.
 */
package com.talrivan.controller;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.talrivan.Init;
import com.talrivan.interfaces.IUpdateData;
import com.talrivan.model.ProfileInfo;
import com.talrivan.util.XMLString;

import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Executors;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

@SuppressLint("DefaultLocale")
public class ProfileXMLHandler extends WholeTextHandler
{
	/**
	 * Name of the last opened field element. Text chunks are collected while it is set, and the
	 * whole value is matched against it when the element ends, then it is cleared.
	 */
	private String localName = "";
	/**
	 * Record currently being filled. It is replaced by a new instance at each "profile" start
	 * element, while records already completed stay referenced from mProfile. Field elements are
	 * expected inside a "profile" element, since characters writes into this record.
	 */
	private ProfileInfo profile;
	/**
	 * Set only when the "minterest" value is read, and cleared at the end of every characters
	 * call, so a record is appended once per "minterest" element.
	 */
	private boolean finalValue = false;
	/**
	 * Completed records in document order; emptied at startDocument so a reused handler does not
	 * carry records over from an earlier parse.
	 */
	private Vector<ProfileInfo> mProfile = new Vector<ProfileInfo>();
	private IUpdateData updater;

	public ProfileXMLHandler(IUpdateData updater)
	{
		this.updater = updater;
	}

	public void setLocalName(String localName)
	{
		this.localName = localName;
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

	public void endDocument() throws SAXException
	{
		// Copies the Vector into an array of equal size; with no completed records the updater
		// gets an empty array, not null.
		ProfileInfo[] profile = new ProfileInfo[mProfile.size()];
		for (int i = 0, j = mProfile.size(); i < j; i++)
		{
			profile[i] = mProfile.get(i);
		}
		updater.updateData(profile);
		super.endDocument();
	}

	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
	{
		// A record element only opens a new ProfileInfo; any other element is taken as a field
		// name and starts text collection for it.
		if ("profile".equals(localName))
		{
			profile = new ProfileInfo();
		}
		else
		{
			setLocalName(localName);
			startText();
		}
		super.startElement(uri, localName, name, attributes);
	}

	public void startDocument() throws SAXException
	{
		mProfile.clear();
		super.startDocument();
	}

	// Reading a value resets the current element name, so each field value is read once.
	public String getChValue(char[] ch, int start, int length)
	{
		clearLocalName();
		return XMLString.decode(new String(ch, start, length));
	}

	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// When collect returns true the chunk is left to the superclass and nothing is assigned;
		// the field matching below runs only when it returns false.
		if (collect(ch, start, length))
		{
			return;
		}
		// Each branch reads its value through getChValue, which clears localName, so another
		// characters call for the same element matches no branch. An element with no branch here
		// leaves localName set and assigns nothing.
		if (getLocalName().equals("mname"))
		{
			profile.mname = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("musername"))
		{
			profile.musername = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("muserstatus"))
		{
			profile.muserstatus = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("musertype"))
		{
			profile.musertype = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mblock"))
		{
			profile.mblock = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("msendemail"))
		{
			profile.msendemail = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("msex"))
		{
			profile.msex = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mcountry"))
		{
			profile.mcountry = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mstate"))
		{
			profile.mstate = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mcity"))
		{
			profile.mcity = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mnewsemail"))
		{
			profile.mnewsemail = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("monlinestatus"))
		{
			profile.monlinestatus = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mheadline"))
		{
			profile.mheadline = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("maboutuser"))
		{
			profile.maboutuser = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mfromage"))
		{
			profile.mfromage = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mtoage"))
		{
			profile.mtoage = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mage"))
		{
			profile.mage = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mphotoapproval"))
		{
			String value = getChValue(ch, start, length);
			try
			{
				// Lower-casing with Locale.ENGLISH keeps the comparison independent of the device
				// locale. For example, "Changed" or "CHANGED" is stored as "edited", while
				// "approved" is stored as decoded.
				if (value != null && value.toLowerCase(Locale.ENGLISH).equals("changed"))
				{
					profile.mphotoapproval = "edited";
				}
				else
				{
					// localName is already cleared at this point, so reading the same slice again
					// only re-decodes it and does not change the dispatch.
					profile.mphotoapproval = getChValue(ch, start, length);
				}
			}
			catch (Exception ex)
			{
				// If the comparison throws, the decoded value is stored unchanged.
				profile.mphotoapproval = getChValue(ch, start, length);
			}
		}
		else if (getLocalName().equals("mregisterdate"))
		{
			profile.mregisterdate = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mrelationship"))
		{
			profile.mrelationship = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mbodytype"))
		{
			profile.mbodytype = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("methnic"))
		{
			profile.methnic = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mreligious"))
		{
			profile.mreligious = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mheight"))
		{
			profile.mheight = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("msmoke"))
		{
			profile.msmoke = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mdrink"))
		{
			profile.mdrink = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mexercise"))
		{
			profile.mexercise = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mdiet"))
		{
			profile.mdiet = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mlanguages"))
		{
			profile.mlanguages = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("meducation"))
		{
			profile.meducation = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("moccupation"))
		{
			profile.moccupation = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("msign"))
		{
			profile.msign = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mbodyarts"))
		{
			profile.mbodyarts = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mhavekids"))
		{
			profile.mhavekids = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mwantkids"))
		{
			profile.mwantkids = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mintent"))
		{
			profile.mintent = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("allowshare"))
		{
			// String.valueOf turns a null value into "null", and Boolean.valueOf gives true only
			// for "true" in any letter case. For example, "TRUE" gives true, while "yes" or "1"
			// gives false.
			profile.allowshare = Boolean.valueOf(String.valueOf(getChValue(ch, start, length)));
		}
		else if (getLocalName().equals("mspotlight"))
		{
			profile.mspotlight = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mbirthdate"))
		{
			profile.mbirthdate = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mpublicview"))
		{
			profile.mpublicview = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("minterest"))
		{
			// Last field of a profile record
			profile.minterest = getChValue(ch, start, length);
			setFinalValue(true);
		}
		// Runs on the same call that read "minterest". A record with no username is still added
		// but gets no interest-count lookup.
		if (getFinalValue())
		{
			mProfile.add(profile);
			if (profile.musername != null)
			{
				try
				{
					ProfileInfoTask mit = new ProfileInfoTask();
					mit.setParam(profile);
					// Each task runs on its own newly created cached thread pool. A failure to
					// start it is ignored, and the record stays in the list either way.
					mit.executeOnExecutor(Executors.newCachedThreadPool());
				}
				catch (Exception ex)
				{
				}
			}
		}
		// Cleared on every call, including calls that matched no field, so the flag never carries
		// over to the next chunk.
		setFinalValue(false);
	}

	/**
	 * Looks up the interest count for one record after it has been added to the list; setParam
	 * must be called before execution.
	 */
	public class ProfileInfoTask extends AsyncTask<Integer, Void, Boolean>
	{
		private ProfileInfo profile;

		public void setParam(ProfileInfo p)
		{
			profile = p;
		}

		protected Boolean doInBackground(Integer... params)
		{
			// The lookup runs on a further thread and doInBackground returns true at once.
			// minterest_count may therefore be written after endDocument has passed the array
			// holding this same ProfileInfo to the updater.
			new Thread()
			{
				public void run()
				{
					try
					{
						// The lookup happens only for usernames of at least five characters, and
						// only when Init.imService exists and returns a non-null answer.
						// interested is then called a second time to get the value actually used.
						if (profile != null && profile.musername != null && profile.musername.length() >= 5 && Init.imService != null && Init.imService.interested(profile.musername) != null)
						{
							String count = Init.imService.interested(profile.musername).trim();
							// A count is stored only when it is non-empty, not "0" and matches
							// Init.isInteger. For example, "12" is stored, while "0" leaves
							// minterest_count as it was. Any exception is swallowed and leaves the
							// field untouched.
							if (count != null && !count.equals("") && !count.equals("0") && Init.isInteger.matcher(count).matches())
							{
								profile.minterest_count = count;
							}
						}
					}
					catch (Exception ex)
					{
					}
				}
			}.start();

			return true;
		}

		protected void onPostExecute(Boolean run)
		{
		}
	}
}
