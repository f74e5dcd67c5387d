/*
 * Builds SpotlightInfo records from a SAX event stream and hands them to an IUpdateData as an
 * array at endDocument. A "spotlight" element opens a record, other elements name the field that
 * receives their decoded text, and "minterest" closes the record. Each closed record with a
 * username gets a SpotlightTask. The task fetches the record's interest count and, if it is not
 * yet cached, a header image sized for the device. Image size and cache key depend on
 * MultiPurposeTab.tabletSize as read when the handler is constructed.
 */
package com.talrivan.controller;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.talrivan.Init;
import com.talrivan.activity.MultiPurposeTab;
import com.talrivan.interfaces.IUpdateData;
import com.talrivan.model.SpotlightInfo;
import com.talrivan.util.ImageManager;
import com.talrivan.util.XMLString;

import java.util.Vector;
import java.util.concurrent.Executors;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SpotlightXMLHandler extends WholeTextHandler
{
	private String localName = "";
	private SpotlightInfo spotlight;
	private boolean finalValue = false;
	/**
	 * Appended to the username in the image name and cache key: empty on phones, "_tablet" on
	 * tablets.
	 */
	private String postfix = "";
	/**
	 * Width and height in pixels requested for the header image, also part of the cache key: 60,
	 * or 128 on tablets.
	 */
	private int pixel = 60;
	/**
	 * Passed unchanged to ImageManager.loadBitmap and included in the cache key.
	 */
	private int round = 360;
	private Vector<SpotlightInfo> mSpotlight = new Vector<SpotlightInfo>();
	private IUpdateData updater;

	public SpotlightXMLHandler(IUpdateData updater)
	{
		this.updater = updater;
		// Read once here, so a handler keeps the sizes chosen at construction even if the flag
		// changes later.
		if (MultiPurposeTab.tabletSize)
		{
			postfix = "_tablet";
			pixel = 128;
		}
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
		SpotlightInfo[] spotlight = new SpotlightInfo[mSpotlight.size()];
		for (int i = 0, j = mSpotlight.size(); i < j; i++)
		{
			spotlight[i] = mSpotlight.get(i);
		}
		updater.updateData(spotlight);
		super.endDocument();
	}

	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
	{
		// A record element only opens a new SpotlightInfo; any other element is taken as a field
		// name and starts text collection for it.
		if ("spotlight".equals(localName))
		{
			spotlight = new SpotlightInfo();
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
		mSpotlight.clear();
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
		// matching runs only when it returns false.
		if (collect(ch, start, length))
		{
			return;
		}
		// getChValue clears localName, so each field element assigns at most once, and elements
		// with no branch assign nothing.
		if (getLocalName().equals("mname"))
		{
			spotlight.mname = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("musername"))
		{
			spotlight.musername = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("muserstatus"))
		{
			spotlight.muserstatus = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("musertype"))
		{
			spotlight.musertype = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mblock"))
		{
			spotlight.mblock = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("msendemail"))
		{
			spotlight.msendemail = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("msex"))
		{
			spotlight.msex = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mcountry"))
		{
			spotlight.mcountry = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mstate"))
		{
			spotlight.mstate = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mcity"))
		{
			spotlight.mcity = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mnewsemail"))
		{
			spotlight.mnewsemail = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("monlinestatus"))
		{
			spotlight.monlinestatus = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mheadline"))
		{
			spotlight.mheadline = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("maboutuser"))
		{
			spotlight.maboutuser = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mfromage"))
		{
			spotlight.mfromage = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mtoage"))
		{
			spotlight.mtoage = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mage"))
		{
			spotlight.mage = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mphotoapproval"))
		{
			// The approval value is kept exactly as decoded; SpotlightTask compares it with
			// "approved" to choose the image file names.
			spotlight.mphotoapproval = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mregisterdate"))
		{
			spotlight.mregisterdate = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mrelationship"))
		{
			spotlight.mrelationship = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mbodytype"))
		{
			spotlight.mbodytype = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("methnic"))
		{
			spotlight.methnic = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mreligious"))
		{
			spotlight.mreligious = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mheight"))
		{
			spotlight.mheight = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("msmoke"))
		{
			spotlight.msmoke = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mdrink"))
		{
			spotlight.mdrink = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mexercise"))
		{
			spotlight.mexercise = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mdiet"))
		{
			spotlight.mdiet = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mlanguages"))
		{
			spotlight.mlanguages = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("meducation"))
		{
			spotlight.meducation = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("moccupation"))
		{
			spotlight.moccupation = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("msign"))
		{
			spotlight.msign = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mbodyarts"))
		{
			spotlight.mbodyarts = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mhavekids"))
		{
			spotlight.mhavekids = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mwantkids"))
		{
			spotlight.mwantkids = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("mintent"))
		{
			spotlight.mintent = getChValue(ch, start, length);
		}
		else if (getLocalName().equals("allowshare"))
		{
			// A null value becomes "null" and yields false; only "true" in any letter case yields
			// true.
			spotlight.allowshare = Boolean.valueOf(String.valueOf(getChValue(ch, start, length)));
		}
		else if (getLocalName().equals("minterest"))
		{
			// Last field of a spotlight record
			spotlight.minterest = getChValue(ch, start, length);
			setFinalValue(true);
		}
		// Runs on the call that read "minterest". A record without a username is still added but
		// gets no task.
		if (getFinalValue())
		{
			mSpotlight.add(spotlight);
			if (spotlight.musername != null)
			{
				try
				{
					SpotlightTask st = new SpotlightTask();
					st.setParam(spotlight);
					// Each task gets its own newly created cached thread pool. A failure to start
					// it is ignored, and the record stays in the list either way.
					st.executeOnExecutor(Executors.newCachedThreadPool());
				}
				catch (Exception ex)
				{
				}
			}
		}
		// Cleared on every call so the flag never carries over to the next chunk.
		setFinalValue(false);
	}

	/**
	 * Runs the interest-count lookup and the image load for one record in doInBackground, then
	 * announces a member-list change. setParam must be called before execution.
	 */
	public class SpotlightTask extends AsyncTask<Integer, Void, Boolean>
	{
		private SpotlightInfo spotlight;

		public void setParam(SpotlightInfo s)
		{
			spotlight = s;
		}

		protected Boolean doInBackground(Integer... params)
		{
			try
			{
				// Same five-character username rule as the profile lookup, but "0" is accepted
				// here. The count is stored trimmed on the record and untrimmed in
				// Init.likeCountHs under the username.
				if (spotlight != null && spotlight.musername != null && spotlight.musername.length() >= 5)
				{
					if (Init.imService != null)
					{
						String count = Init.imService.interested(spotlight.musername);
						if (count != null && !count.equals("") && Init.isInteger.matcher(count).matches())
						{
							spotlight.minterest_count = count.trim();
							Init.likeCountHs.put(spotlight.musername, count);
						}
					}
				}

				// With username "member01", the cache key is "loadBitmap_member01_60_360" on a
				// phone and "loadBitmap_member01_tablet_128_360" on a tablet. A key already
				// present skips every download.
				if (spotlight.musername != null && !Init.bitmapCache.isBitmapExist("loadBitmap_" + spotlight.musername + postfix + "_" + pixel + "_" + round))
				{
					Bitmap b = null;
					String url = "http://images.host.example/uploader/image.php?width=" + pixel + "&height=" + pixel + "&image=/users/headerimg/" + spotlight.musername;
					// Try the center header image first, then left, then right
					if (spotlight.mphotoapproval != null && spotlight.mphotoapproval.equals("approved"))
					{
						b = ImageManager.loadBitmap(spotlight.musername + postfix, url + "/header_center.jpg", pixel, pixel, round, true, false, true, false);
						if (b == null)
						{
							b = ImageManager.loadBitmap(spotlight.musername + postfix, url + "/header_left.jpg", pixel, pixel, round, true, false, true, false);
							if (b == null)
							{
								b = ImageManager.loadBitmap(spotlight.musername + postfix, url + "/header_right.jpg", pixel, pixel, round, true, false, true, false);
							}
						}
					}
					else
					{
						b = ImageManager.loadBitmap(spotlight.musername + postfix, url + "/header_center_approved.jpg", pixel, pixel, round, true, false, true, false);
						if (b == null)
						{
							b = ImageManager.loadBitmap(spotlight.musername + postfix, url + "/header_left_approved.jpg", pixel, pixel, round, true, false, true, false);
							if (b == null)
							{
								b = ImageManager.loadBitmap(spotlight.musername + postfix, url + "/header_right_approved.jpg", pixel, pixel, round, true, false, true, false);
							}
						}
					}
					// "Take Spotlight List" is broadcast only when one of the three downloads
					// produced a bitmap.
					if (b != null)
					{
						Intent it = new Intent("Take Spotlight List");
						it.putExtra("", "");
						Init.instance.sendBroadcast(it);
					}
				}
			}
			catch (Exception ex)
			{
			}

			// Any exception ends the work quietly; doInBackground returns true in every case.
			return true;
		}

		/**
		 * AsyncTask calls this on the main thread after doInBackground, so "MemberList Notify Data
		 * Changed" is broadcast whether or not a count or image was found.
		 */
		protected void onPostExecute(Boolean run)
		{
			Intent i = new Intent("MemberList Notify Data Changed");
			i.putExtra("", "");
			Init.instance.sendBroadcast(i);
		}
	}
}
