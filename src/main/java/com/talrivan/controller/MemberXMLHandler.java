/*
 * Parses a member list from XML with SAX into MemberInfo objects and passes them as an array to an
 * IUpdateData callback when the document ends. startElement opens a new MemberInfo at each member
 * element and records the name of any other element. characters then stores that element's decoded
 * text into the matching field. The mvideocall value marks a member as complete: the member is
 * then added to the list, and two background tasks fill in its header image and like count.
 * startDocument empties the list, so one handler can parse several documents in turn.
 */
package com.talrivan.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.talrivan.Init;
import com.talrivan.interfaces.IUpdateData;
import com.talrivan.model.MemberInfo;
import com.talrivan.util.ImageManager;
import com.talrivan.util.XMLString;

import java.util.Vector;
import java.util.concurrent.Executors;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

@TargetApi(11) public class MemberXMLHandler extends WholeTextHandler {
	/**
	 * Name of the element whose text is expected next. Text chunks are collected while it is set,
	 * and the whole value is matched against it when the element ends, then it is cleared.
	 */
	private String localName = "";
	/**
	 * Set only by the mvideocall branch and cleared at the end of every characters call, so it is
	 * true only within the call that completes a member.
	 */
	private boolean finalValue = false;
	/**
	 * The member being filled. It is replaced at each member start tag, while earlier members stay
	 * referenced from the list and from their background tasks.
	 */
	private MemberInfo member;
	/**
	 * Completed members, in the order their mvideocall values were read.
	 */
	private Vector<MemberInfo> mMembers = new Vector<MemberInfo>();
	/**
	 * Receives the finished array once per document, from endDocument.
	 */
	private IUpdateData updater;

	public MemberXMLHandler(Context ctx, IUpdateData updData) {
		updater = updData;
	}

	public void setLocalName(String name) {
		localName = name;
	}

	public String getLocalName() {
		return this.localName;
	}

	public void clearLocalName() {
		this.localName = "";
	}

	public void setFinalValue(boolean value) {
		this.finalValue = value;
	}

	public boolean getFinalValue() {
		return finalValue;
	}

	@Override
	public void endDocument() throws SAXException {
		// Copies the list into an array. For example, three completed members give a three-slot
		// array in parse order, and none gives an empty array that is still passed to the updater.
		MemberInfo[] members = new MemberInfo[mMembers.size()];

		if (mMembers.size() > 0) {
			// The global flag is set only when at least one member was parsed, and it is never
			// cleared here.
			Init.memberlistRunned = true;
		}

		int memberCount = mMembers.size();

		for (int i = 0; i < memberCount; i++) {
			members[i] = mMembers.get(i);
		}

		updater.updateData(members);

		super.endDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// A member start tag only opens a new object. Every other element name becomes the
		// expected field and starts text collection, including names that no branch in characters
		// knows, which are then ignored.
		if ("member".equals(localName)) {
			member = new MemberInfo();
		} else {
			this.setLocalName(localName);
			startText();
		}
		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void startDocument() throws SAXException {
		// Without this, a second parse with the same handler would hand back the first document's
		// members as well.
		mMembers.clear();
		super.startDocument();
	}

	public String getChValue(char[] ch, int start, int length) {
		// Clearing before reading means each element's value is read once.
		this.clearLocalName();
		final String value = new String(ch, start, length);
		return (XMLString.decode(value));
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		// When collect returns true, this call assigns no field. Only a call where it returns
		// false goes on to match the expected element name.
		if (collect(ch, start, length)) {
			return;
		}
		// Names are compared exactly and at most one branch runs. An unknown name leaves the
		// member unchanged and finalValue false.
		if (this.getLocalName().equals("mname")) {
			member.mname = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("musername")) {
			member.musername = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("muserstatus")) {
			member.muserstatus = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("musertype")) {
			member.musertype = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mblock")) {
			member.mblock = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("msendemail")) {
			member.msendemail = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("msex")) {
			member.msex = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mcountry")) {
			member.mcountry = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mstate")) {
			member.mstate = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mcity")) {
			member.mcity = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mnewsemail")) {
			member.mnewsemail = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("monlinestatus")) {
			member.monlinestatus = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mheadline")) {
			member.mheadline = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("maboutuser")) {
			member.maboutuser = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mfromage")) {
			member.mfromage = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mtoage")) {
			member.mtoage = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mage")) {
			member.mage = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mphotoapproval")) {
			member.mphotoapproval = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mregisterdate")) {
			member.mregisterdate = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mrelationship")) {
			member.mrelationship = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mbodytype")) {
			member.mbodytype = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("methnic")) {
			member.methnic = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mreligious")) {
			member.mreligious = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mheight")) {
			member.mheight = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("msmoke")) {
			member.msmoke = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mdrink")) {
			member.mdrink = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mexercise")) {
			member.mexercise = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mdiet")) {
			member.mdiet = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mlanguages")) {
			member.mlanguages = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("meducation")) {
			member.meducation = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("moccupation")) {
			member.moccupation = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("msign")) {
			member.msign = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mbodyarts")) {
			member.mbodyarts = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mhavekids")) {
			member.mhavekids = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mwantkids")) {
			member.mwantkids = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mintent")) {
			member.mintent = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mdistance")) {
			member.mdistance = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mfavorites")) {
			member.mfavorites = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("allowshare")) {
			// Boolean.valueOf yields true only for the text true in any letter case, so values
			// such as 1 or yes give false.
			member.allowshare = Boolean.valueOf(getChValue(ch, start, length));
		} else if (this.getLocalName().equals("minterest")) {
			member.minterest = getChValue(ch, start, length);
		} else if (this.getLocalName().equals("mvideocall")) {
			member.mvideocall = Boolean.valueOf(getChValue(ch, start, length));
			// mvideocall must be the last field of each member. Fields after it are written to a
			// member already in the list, and a member with no mvideocall is never added.
			this.setFinalValue(true);
		}

		if (getFinalValue()) {
			// the background tasks must work on the member just completed, not on the next one being parsed
			final MemberInfo parsedMember = member;
			try {
				AsyncTask<Integer, Void, Boolean> imageAsyncTask = new AsyncTask<Integer, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Integer... params) {
						loadImage(parsedMember);
						return true;
					}
				};
				// Each task gets its own cached thread pool, so image and like-count loading run
				// off the parsing thread. They may finish after endDocument has already passed the
				// member on.
				imageAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
				// The add follows the first execute call inside the try, so it happens only when
				// that call returns normally.
				mMembers.add(parsedMember);

				AsyncTask<Integer, Void, Boolean> interestedAsyncTask = new AsyncTask<Integer, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Integer... params) {
						loadInterested(parsedMember);
						return true;
					}
				};
				interestedAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
			} catch (Exception ex) { }
		}

		// Reset after every value so each mvideocall adds its member exactly once.
		this.setFinalValue(false);
	}

	/**
	 * Fetches the like count through Init.imService for usernames of five or more characters. The
	 * count is stored only when it is non-empty and matches Init.isInteger. For example, a count
	 * of 12 is kept trimmed on the member and as received in likeCountHs. The favorites flag is
	 * set in every case from FavoritesController.
	 */
	private void loadInterested(MemberInfo member) {
		if (member != null && member.musername != null && member.musername.length() >= 5) {
			if (Init.imService != null) {
				String count = Init.imService.interested(member.musername);
				if (count != null && !count.equals("") && Init.isInteger.matcher(count).matches()) {
					member.minterest_count = count.trim();
					Init.likeCountHs.put(member.musername, count);
				}
			}
		}

		if (FavoritesController.isFavorites(member.musername)) {
			member.isFavorites = true;
		} else {
			member.isFavorites = false;
		}
	}

	/**
	 * Skips loading and sets showPhoto true when a bitmap is already cached under
	 * muserfaceicon_<username>_128_360, or when musername is null.
	 */
	private void loadImage(MemberInfo member) {
		String faceurl;
		if (member.musername != null && !Init.bitmapCache.isBitmapExist("muserfaceicon_" + member.musername + "_128_360")) {
			faceurl = "http://www.memberapp.example/uploader/image.php?width=" + Init.oneHundredTwentyEightDp + "&height=" + Init.oneHundredTwentyEightDp + "&image=/users/headerimg/" + member.musername;
			// showPhoto stays false unless one of the three image variants loads.
			member.showPhoto = false;

			// Approved members try header_center, header_left and header_right in that order and
			// stop at the first that loads. Other members try the _approved variants and also
			// record center, left or right in mheaderimg. Each bitmap is loaded under the key
			// muserfaceicon_<username>.
			if (member.mphotoapproval != null && member.mphotoapproval.equals("approved")) {
				Bitmap b = ImageManager.loadBitmap("muserfaceicon_" + member.musername, faceurl + "/header_center.jpg", 128, 128, 360, true, false, true, false);
				if (b == null) {
					b = ImageManager.loadBitmap("muserfaceicon_" + member.musername, faceurl + "/header_left.jpg", 128, 128, 360, true, false, true, false);

					if (b == null) {
						b = ImageManager.loadBitmap("muserfaceicon_" + member.musername, faceurl + "/header_right.jpg", 128, 128, 360, true, false, true, false);

						if (b != null) {
							// it should sit right
							member.showPhoto = true;
						}
					} else {
						// it should sit left
						member.showPhoto = true;
					}
				} else {
					// it should be center 
					member.showPhoto = true;
				}
			} else {
				Bitmap b = ImageManager.loadBitmap("muserfaceicon_" + member.musername, faceurl + "/header_center_approved.jpg", 128, 128, 360, true, false, true, false);
				if (b == null) {
					b = ImageManager.loadBitmap("muserfaceicon_" + member.musername, faceurl + "/header_left_approved.jpg", 128, 128, 360, true, false, true, false);
					if (b == null) {
						b = ImageManager.loadBitmap("muserfaceicon_" + member.musername, faceurl + "/header_right_approved.jpg", 128, 128, 360, true, false, true, false);
						if (b != null) {
							// it should sit right
							member.mheaderimg = "right";
							member.showPhoto = true;
						}
					} else {
						// it should sit left
						member.mheaderimg = "left";
						member.showPhoto = true;
					}
				} else {
					// it should be center 
					member.mheaderimg = "center";
					member.showPhoto = true;
				}
			}
		} else {
			member.showPhoto = true;
		}
	}
}
