/*
 * Holds the rows of a conversation list as several lists indexed by position (username, face
 * bitmap, face string, new-message icon id), plus maps keyed by username for signature, online
 * status and gender. addItem and addSeparatorItem append one row and refresh the list.
 * getItemViewType uses the recorded separator positions to choose between two row layouts, and
 * getView binds a row. A tap on a row's name opens Messaging with that row's data, read back
 * through FriendInfo.FADAPTER. The static updateNewMsgData marks or clears a row's new-message
 * icon, keeps Init.chatCount in step with it, and queues sound or vibration.
 */
package com.talrivan.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.activity.Messaging;
import com.talrivan.activity.MessagingList;
import com.talrivan.activity.MultiPurposeTab;
import com.talrivan.model.FriendInfo;
import com.talrivan.service.IMService;
import com.talrivan.util.ImageManager;
import com.talrivan.util.PhotoToLoad;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.WeakHashMap;

/**
 * This class provides user's adapter messaging
 */
public class ChatCustomAdapter extends BaseAdapter {
	
	private static final String TAG = "ChatCustomAdapter";
	
	/**
	 * getViewTypeCount returns TYPE_MAX_COUNT (2), so ListView keeps a separate recycle pool for
	 * each type; any type returned must stay in the range 0 to count-1.
	 */
	private final static int TYPE_ITEM = 0;
	private final static int TYPE_SEPARATOR = 1;
	private final static int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
	
	/**
	 * getView reads mUsernameData and mNewMsgData at the same position, and the click handler
	 * reads mFuserface and mFuserfaceIcon at it, so a change that touches one of these lists and
	 * not the others shifts rows against each other.
	 */
	private ArrayList<String> mUsernameData = new ArrayList<String>();
	private ArrayList<Bitmap> mFuserfaceIcon = new ArrayList<Bitmap>();	
	private ArrayList<String> mFuserface = new ArrayList<String>();
	private ArrayList<Integer> mNewMsgData = new ArrayList<Integer>();
	
	/**
	 * Indices of rows drawn with the separator layout; for example, the fifth row added by
	 * addSeparatorItem is stored as 4.
	 */
	private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
	/**
	 * WeakHashMap holds its keys weakly, so an entry can vanish once nothing else references that
	 * username string; the getters then fall back to null or "-".
	 */
	private WeakHashMap<String, String> mOnlineStatusData = new WeakHashMap<String, String>();
	private WeakHashMap<String, String> mUsersignData = new WeakHashMap<String, String>();
	private WeakHashMap<String, String> mFusergenderData = new WeakHashMap<String, String>();
		
	private LayoutInflater mInflater;
	/**
	 * Shared by every getView call and reassigned on each one; it is only meaningful during the
	 * current bind.
	 */
	private ViewHolder holder = null;
	
	/**
	 * Caches the child views of one row so a recycled convertView can skip findViewById; it is
	 * stored as the row view's tag.
	 */
	static class ViewHolder {
        public TextView username;
        public ImageView icon, newMsgIcon, closeIcon;
        public TextView onlineStatus;
        public TextView personalMsg;
    }

    public ChatCustomAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }
    
    /**
     * Appends one normal row. A signature that is null, "" or " " is not stored, so getUsersign
     * later yields "-" for that user.
     */
    public void addItem(final String username, final String usersign, final String status, final Bitmap fuserfaceicon, final String fuserface, final String usergender, final int mNewMsgIconId) {
		if (username != null) 
    		mUsernameData.add(username);
    	
		if ((username != null) && (usersign != null) && (!usersign.equals("")) && (!usersign.equals(" ")))
			mUsersignData.put(username, usersign);
        
		if ((username != null) && (status != null))
			mOnlineStatusData.put(username, status);
		
		// A null bitmap is still appended as a placeholder so this list keeps one entry per row.
		if (fuserfaceicon != null)
			mFuserfaceIcon.add(fuserfaceicon);
		else
			mFuserfaceIcon.add(null);
		
		if (fuserface != null)
			mFuserface.add(fuserface);
		else
			mFuserface.add(null);
		
		if ((username != null) && (usergender != null))
			mFusergenderData.put(username, usergender);
		
		// Also copies the face bitmap into the shared Init.mFuserfaceIconHs map, which
		// getFuserfaceIconBitmap reads by username.
		if ((username != null) && (fuserfaceicon != null))
			Init.mFuserfaceIconHs.put(username, fuserfaceicon);
		
		// Holds a drawable resource id, which getView decodes to draw the new-message indicator.
		mNewMsgData.add(mNewMsgIconId);
        
		// inform the view of this change		
		notifyDataSetChanged();
    }
    
    /**
     * Same bookkeeping as addItem, except that the row is then recorded as a separator so it uses
     * the second layout.
     */
    public void addSeparatorItem(final String username, final String usersign, final String status, final String message, final Bitmap fuserfaceicon, final String fuserface, final String usergender, final int newMsgIconId) {
    	if (username != null) 
    		mUsernameData.add(username);
    	
    	if ((username != null) && (usersign != null) && (!usersign.equals("")) && (!usersign.equals(" ")))
			mUsersignData.put(username, usersign);
    	
    	if ((username != null) && (status != null))
			mOnlineStatusData.put(username, status);					
    	
    	if (fuserfaceicon != null)
    		mFuserfaceIcon.add(fuserfaceicon);
    	else
    		mFuserfaceIcon.add(null);
    	
    	if (fuserface != null)
    		mFuserface.add(fuserface);
    	else
    		mFuserface.add(null);
    	
    	if ((usergender != null) && (usergender != null))
			mFusergenderData.put(username, usergender);
    	
    	mNewMsgData.add(newMsgIconId);

        // save separator position		
		mSeparatorsSet.add(mUsernameData.size() - 1);
        
        // inform the view of this change		
		notifyDataSetChanged();
    }
    
    /**
     * Returns false for a null name or an empty list without searching.
     */
    public boolean checkExistItem(final String username) {
    	if ((username != null) && (mUsernameData.size() != 0))
    		return mUsernameData.contains(username);
    	else
    		return false;
    }
    
    /**
     * Also empties the separator set, so no stale position can keep the separator layout after the
     * rows are gone.
     */
    public void clearAllItem() {
    	mUsernameData.clear();
    	mUsersignData.clear();
    	mOnlineStatusData.clear();
    	mFuserfaceIcon.clear();
    	mFuserface.clear();
    	mFusergenderData.clear();
    	mNewMsgData.clear();
    	mSeparatorsSet.clear();
    	notifyDataSetChanged();
    }
    
    /**
     * Removes the name and map entries by username, but the bitmap, face and icon entries by pos,
     * so pos must be that user's current index. Removing "bob" at pos 1 from rows ann, bob, cy
     * leaves ann and cy in each list. Separator indices are not changed.
     */
    public void clearItem(String username, int pos) {
    	if (mUsernameData.contains(username))
    		mUsernameData.remove(username);
    	
    	if (mUsersignData.containsKey(username))
    		mUsersignData.remove(username);
    	
    	if (mOnlineStatusData.containsKey(username))
    		mOnlineStatusData.remove(username);
    	
    	if ((pos >= 0) && (pos < mFuserfaceIcon.size()))
    		mFuserfaceIcon.remove(pos);
    	
    	if ((pos >= 0) && (pos < mFuserface.size()))
    		mFuserface.remove(pos);
    	
    	if (mFusergenderData.containsKey(username))
    		mFusergenderData.remove(username);
    	
    	if ((pos >= 0) && (pos < mNewMsgData.size()))
    		mNewMsgData.remove(pos);
    	
    	notifyDataSetChanged();
    }
    
    public int getItemViewType(int position) {
    	return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    public int getViewTypeCount() {
    	return TYPE_MAX_COUNT;
    }

    /**
     * Every call also pushes the count to MultiPurposeTab.showConversationsCount, so the tab label
     * updates each time the list asks for its size.
     */
    public int getCount() {
    	int count = 0;
    	if (mUsernameData != null) 
    		count = mUsernameData.size();    	
    	
    	MultiPurposeTab.showConversationsCount(count);
    	
    	return count;
    }
    
    /**
     * Positions past the end return null instead of throwing.
     */
    public String getItem(int position) {
    	if ((position < mUsernameData.size()) && (mUsernameData.get(position) != null))   	
    		return mUsernameData.get(position);
        else 
            return null;
    }
    
    public Bitmap getFuserfaceIcon(int position) {
    	if ((position < mFuserfaceIcon.size()) && (mFuserfaceIcon.get(position) != null))   	
    		return mFuserfaceIcon.get(position);
        else 
            return null;
    }
    
    /**
     * A null bitmap changes nothing at all. An out-of-range position skips the row update but
     * still stores the bitmap in the shared map.
     */
    public void updateFuserfaceIcon(int position, Bitmap fuserfaceicon, String fusername) {
    	if (fuserfaceicon != null) {
    		if (position < mFuserfaceIcon.size()) {
    			mFuserfaceIcon.set(position, fuserfaceicon); 
    			notifyDataSetChanged();
    		}
    		if (fusername != null)
    			Init.mFuserfaceIconHs.put(fusername, fuserfaceicon);
    	}
    }
    
    public String getUsergender(String username) {
    	if ((username != null) && (mFusergenderData.get(username) != null))   	
    		return mFusergenderData.get(username);
        else 
            return null;
    }
    
    public String getFuserface(int position) {
    	if ((position < mFuserface.size()) && (mFuserface.get(position) != null))   	
    		return mFuserface.get(position);
        else 
            return null;
    }
    
    /**
     * Does not call notifyDataSetChanged, so the new value only shows after some other change
     * redraws the list.
     */
    public void updateFuserface(int position, String fuserface) {
    	if ((fuserface != null) && (position < mFuserface.size())) {
    		mFuserface.set(position, fuserface); 
    	}
    }
    
    public Bitmap getFuserfaceIconBitmap(String fusername) {
    	// A recycled bitmap is treated as absent, so callers never get one that can no longer be
    	// drawn.
    	if ((fusername != null) && (Init.mFuserfaceIconHs.get(fusername) != null) && (!Init.mFuserfaceIconHs.get(fusername).isRecycled()))   	
    		return Init.mFuserfaceIconHs.get(fusername);
        else 
            return null;
    }
    
    public long getItemId(int position) {
    	return position;
    }
    
    public String getOnlineStatusData(String fusername) {
    	if ((fusername != null) && (mOnlineStatusData.get(fusername) != null))   	
    		return mOnlineStatusData.get(fusername);
        else 
            return null;
    }     
    
    public void updateOnlineStatusData(String fusername, String onlinestatus) {
    	if ((fusername != null) && (onlinestatus != null)) {
    		mOnlineStatusData.put(fusername, onlinestatus); 
    		notifyDataSetChanged();
    	}
    }
    
    /**
     * Returns "-" rather than null, so the personal-message line in getView always has text.
     */
    public String getUsersign(String fusername) {
    	if ((fusername != null) && (mUsersignData.get(fusername) != null))   	
    		return mUsersignData.get(fusername);
        else 
            return "-";
    }    
    
    /**
     * A null, empty or whitespace-only signature is stored as "-": "  " becomes "-", while "hi" is
     * kept. A null username is ignored.
     */
    public void updateUsersign(String fusername, String usersign) {
    	String fusersign = "-";
    	String currFusersign = usersign;
    	if (fusername != null) {
    		if ((currFusersign != null) && (!currFusersign.equals("")) && (currFusersign.trim().length() > 0))
    			fusersign = usersign;
    		mUsersignData.put(fusername, fusersign);
    		notifyDataSetChanged();
    	}
    }
    
    public void updateNewMsgIcon(int position, int newMsgIconId){
        if (position < mNewMsgData.size()) {
            mNewMsgData.set(position, newMsgIconId);
            notifyDataSetChanged();
        }
    }
    
    /**
     * Out of range yields the blank drawable, which updateNewMsgData treats as "no new message".
     */
    public int getNewMsgIcon(int position){
    	if (position < mNewMsgData.size()) 
    		return mNewMsgData.get(position); 	
        else 
            return R.drawable.blank;      
    }
    
    public void clearNewMsgIcon(int position){
        if (position < mNewMsgData.size()) {
            mNewMsgData.set(position, R.drawable.blank);
            notifyDataSetChanged();
        }
    }
    
    @SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);
		// A final copy of position for the listeners below, which run after getView returns.
		final int lastPost = position;

		if (convertView == null) {
			holder = new ViewHolder();

			if (mInflater != null) {
				switch (type) {
				case TYPE_ITEM:
					// Only the item layout has status and personal-message views. For separators
					// those holder fields stay null, which is why they are null-checked later.
					convertView = mInflater.inflate(R.layout.item1, null); 
					holder.username = (TextView) convertView.findViewById(R.id.username);
					holder.onlineStatus = (TextView) convertView.findViewById(R.id.onlinestatus);
					holder.personalMsg = (TextView) convertView.findViewById(R.id.personalmsg);
					break;
				case TYPE_SEPARATOR:
					convertView = mInflater.inflate(R.layout.item2, null);
					holder.username = (TextView) convertView.findViewById(R.id.textSeparator);
					break;
				default:
					break;
				}
			}

			// Icon, new-message and close views are looked up for both layouts.
			if (holder != null) {
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.newMsgIcon = (ImageView) convertView.findViewById(R.id.newmsgicon);
				holder.closeIcon = (ImageView) convertView.findViewById(R.id.close);
				convertView.setTag(holder);
			}

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (holder != null) {
			// Listeners are set again on every bind because a recycled view would otherwise still
			// carry the previous row's lastPost.
			holder.username.setOnClickListener(new View.OnClickListener() {
				@Override
		    	public void onClick(final View v) {
					Log.d(TAG, "ChatCustomAdapter | onClick lastPost=" + lastPost);
					// Clears the row's new-message mark and lowers the chat count before Messaging
					// opens.
					ChatCustomAdapter.updateNewMsgData(FriendInfo.FADAPTER.getItem(lastPost), true, false, 0);
					Intent i = new Intent(Init.instance, Messaging.class);
					i.putExtra("fusername", FriendInfo.FADAPTER.getItem(lastPost));
					i.putExtra("fusersign", FriendInfo.FADAPTER.getUsersign(FriendInfo.FADAPTER.getItem(lastPost)));
					i.putExtra("fuserface", FriendInfo.FADAPTER.getFuserface(lastPost));
					i.putExtra("showhistory", String.valueOf(true));
					i.putExtra("fuserstatus", FriendInfo.FADAPTER.getOnlineStatusData(FriendInfo.FADAPTER.getItem(lastPost)));
					i.putExtra("fuserfaceiconbitmap", FriendInfo.FADAPTER.getFuserfaceIcon(lastPost));
			    	i.putExtra("fusergender",  FriendInfo.FADAPTER.getUsergender(FriendInfo.FADAPTER.getItem(lastPost)));	
					try {
						// Any exception from startActivity is swallowed, so a failed launch leaves
						// only the cleared mark behind.
						Init.instance.startActivity(new Intent(i).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
					} catch (Exception e) {}
			    }	    	
			});
			
			holder.username.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					Log.d(TAG, "ChatCustomAdapter | onLongClick lastPost=" + lastPost);
			        // Records the row for MessagingList. Returning false leaves the long click
			        // unconsumed, so other long-click handling still runs.
			        MessagingList.lastPosition = lastPost;
					return false;
				}
			    
			});
			
			// Stays "Offline" when the status is missing or does not match Init.isInteger.
			String onlineStatus = "Offline";
			
			if ((mOnlineStatusData.get(FriendInfo.FADAPTER.getItem(lastPost)) != null) && Init.isInteger.matcher(mOnlineStatusData.get(FriendInfo.FADAPTER.getItem(lastPost))).matches()) {
				// When IMService.username is "admin", status 6 is shown as "Invisible" instead of
				// "Offline".
				if ((IMService.username.equals("admin")) && (Integer.valueOf(mOnlineStatusData.get(FriendInfo.FADAPTER.getItem(lastPost))) == 6)) {
					onlineStatus = "Invisible";				
				} else
					switch (Integer.valueOf(mOnlineStatusData.get(FriendInfo.FADAPTER.getItem(lastPost)))) {
					case 0: {onlineStatus = "Online"; break;}
					case 1: {onlineStatus = "Busy"; break;}
					case 2: {onlineStatus = "Be Right Back"; break;}
					case 3: {onlineStatus = "Away"; break;}
					case 4: {onlineStatus = "On The Phone"; break;}
					case 5: {onlineStatus = "Out To Lunch"; break;}
					case 6: {onlineStatus = "Offline"; break;}
					case 7: {onlineStatus = "Offline"; break;}
					case 8: {onlineStatus = "Blocked"; break;}
					default: {onlineStatus = "Offline"; break;}
					}
			}
			
			if (holder.onlineStatus != null) {
				holder.onlineStatus.setPadding(3, 0, 0, 0);
				holder.onlineStatus.setText("(" + onlineStatus + ") ");
				// Every label other than "Offline" gets one colour and "Offline" gets another.
				if (!onlineStatus.equals("Offline"))
					holder.onlineStatus.setTextColor(Color.parseColor("#D32E01"));
				else
					holder.onlineStatus.setTextColor(Color.parseColor("#727272"));
			}
			
			String fusersign = "";			
			if (holder.personalMsg != null) {
				if (getUsersign(FriendInfo.FADAPTER.getItem(lastPost)) != null) {
					fusersign = getUsersign(FriendInfo.FADAPTER.getItem(lastPost));
					holder.personalMsg.setPadding(5, 0, 0, 0);
				}
				holder.personalMsg.setText(fusersign);		
			}
			
			if (holder.closeIcon != null) {
				// Disables the close icon while it stores the view in Init.convertView under
				// "messaging" and broadcasts "Open Context Menu". The finally block re-enables it
				// even if setEnabled throws.
				holder.closeIcon.setOnClickListener(new View.OnClickListener() {
			    	@Override
			    	public void onClick(final View v) {
			    		try {
			    			v.setEnabled(false);
			    		} finally {
			    			Init.convertView.put("messaging", v);
			    			final Intent i = new Intent("Open Context Menu");
			    			i.putExtra("", "");
			    			Init.instance.sendBroadcast(i);
			    			v.setEnabled(true);
			    		}
			    	}
				});
			}
			
			Bitmap fuserfaceIcon = null;

			// For user "ann" the cache key is "fuserface_ann_48".
			if (Init.bitmapCache.isBitmapExist("fuserface" + "_" + FriendInfo.FADAPTER.getItem(lastPost) + "_" + "48"))
				fuserfaceIcon = Init.bitmapCache.getBitmap("fuserface" + "_" + FriendInfo.FADAPTER.getItem(lastPost) + "_" + "48", 0, 0);
			
			// Drawing is handed to the thread pool with the target ImageView rather than being set
			// here directly.
			if (fuserfaceIcon != null) {		
				Init.threadPool.submit(new PhotoToLoad(fuserfaceIcon, holder.icon));
			} else {
				// With no cached face, gender "2" selects the woman icon, "1" the man icon, and
				// anything else the loading icon; each is rounded at 48 by 48.
				Bitmap defaultFuserfaceIcon = null;
				String gender = FriendInfo.FADAPTER.getUsergender(FriendInfo.FADAPTER.getItem(lastPost));
				if ((gender != null) && (gender.equals("2"))) { 
					defaultFuserfaceIcon = ImageManager.getRoundedCornerBitmap("userface_woman_small", ((BitmapDrawable) ImageManager.getDrawable("userface_woman_small", R.drawable.userface_woman_small)).getBitmap(), 48, 48, 360, false, true);
				} else if ((gender != null) && (gender.equals("1"))) { 
					defaultFuserfaceIcon = ImageManager.getRoundedCornerBitmap("userface_man_small", ((BitmapDrawable) ImageManager.getDrawable("userface_man_small", R.drawable.userface_man_small)).getBitmap(), 48, 48, 360, false, true);
				} else {
					defaultFuserfaceIcon = ImageManager.getRoundedCornerBitmap("userface_loading_small", ((BitmapDrawable) ImageManager.getDrawable("userface_loading_small", R.drawable.userface_loading_small)).getBitmap(), 48, 48, 360, false, true);
				}
				Init.threadPool.submit(new PhotoToLoad(defaultFuserfaceIcon, holder.icon));
			}

			holder.username.setText(mUsernameData.get(position));
			
			if (mInflater != null) {
				// Decodes the row's new-message drawable from its resource id on every bind.
				Init.threadPool.submit(new PhotoToLoad(BitmapFactory.decodeResource(Init.instance.getResources(), mNewMsgData.get(position)), holder.newMsgIcon));			
			}
		}
		
		return convertView;
    }
        
    /**
     * A clear lowers Init.chatCount only if the row showed onlinenewmsg, and resets a negative
     * count to 0. Marking raises the count only if the row was not already marked, so with a count
     * of 3, two messages in a row give 4, not 5. Sound is queued on every non-clear match.
     */
    public static void updateNewMsgData(final String fusername, final boolean clear, final boolean sound, final int typeid) {

		if ((fusername == null) || (fusername.equals("")))
			return;	
		
		if (FriendInfo.FADAPTER != null && FriendInfo.FADAPTER.getCount() > 0 && Init.friendAdapter != null && Init.friendAdapter.getCount() > 0) {
			// The body runs once for each matching pair across both adapters. A username listed
			// twice in Init.friendAdapter therefore queues the sound twice, though the count
			// changes only once because the icon is already set.
			for (int j = 0; j < FriendInfo.FADAPTER.getCount(); j++)
				for (int k = 0; k < Init.friendAdapter.getCount(); k++) {
					FriendInfo frn = Init.friendAdapter.getItem(k);					
					if ((frn.fusername != null) && (frn.fusername.equals(fusername)) && (FriendInfo.FADAPTER.getItem(j) != null) && (FriendInfo.FADAPTER.getItem(j).equals(fusername))) {

						if (clear) {
							Log.d(TAG, "ChatCustomAdapter | FriendInfo.FADAPTER.clearNewMsgIcon[" + fusername + "]");											
							boolean hadNewMsg = FriendInfo.FADAPTER.getNewMsgIcon(j) == R.drawable.onlinenewmsg;
							FriendInfo.FADAPTER.clearNewMsgIcon(j);
							if (hadNewMsg && Init.chatCount > 0 )
								Init.chatCount--;
							else if (Init.chatCount < 0)
								Init.chatCount = 0;
							MultiPurposeTab.setChatCount(Init.chatCount);
						} else {
							if (FriendInfo.FADAPTER.getNewMsgIcon(j) != R.drawable.onlinenewmsg) {
								Log.d(TAG, "ChatCustomAdapter | FriendInfo.FADAPTER.updateNewMsgIcon[" + fusername + "]");
								FriendInfo.FADAPTER.updateNewMsgIcon(j, R.drawable.onlinenewmsg);
								Init.chatCount++;										
								MultiPurposeTab.setChatCount(Init.chatCount);
							}
							
							// Type 2 with a vibrator present vibrates and plays sound 2; every
							// other case plays sound 1.
							if (typeid == 2 && Init.vibrator != null) {
								Init.vibrateHelperSE.exe(new Init.VibrateHelperSerialExecutor.Params(-1, "vibrate"));
		    					Init.sound2 = false;
		    					Init.soundHelperSE.exe(new Init.SoundHelperSerialExecutor.Params(2, "playSound", false, false));
							} else {
								Init.sound1 = false;
								Init.soundHelperSE.exe(new Init.SoundHelperSerialExecutor.Params(1, "playSound", false, false));								
							}
						}
					}					
				}
		}	
	}
    
}
