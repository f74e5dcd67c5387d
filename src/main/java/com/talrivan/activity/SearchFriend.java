/*
 * Handles ACTION_SEARCH intents, from creation or a new intent, whose query is a friend's
 * username, and opens a chat with that friend. Offline, it shows a dialog whose OK button finishes
 * the activity. Otherwise it looks the friend up in Init.friendAdapter and either shows a centered
 * toast or switches tabs and opens the chat. Opening the chat shows MessagingList inside
 * MessagingGroup, adds the friend to FriendInfo.FADAPTER if absent, starts Messaging and clears
 * new-message markers. Back finishes and may fire Init.multiPurposeTabPendingIntent.
 */
package com.talrivan.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.adapter.ChatCustomAdapter;
import com.talrivan.model.FriendInfo;
import com.talrivan.util.ImageManager;
import com.talrivan.util.NetworkUtil;
import com.talrivan.util.ViewUtil;

@TargetApi(11)
public class SearchFriend extends Activity {
	private static final String TAG = "SearchFriend";
	/**
	 * Dialog id handled by onCreateDialog; it is the only case there.
	 */
	private static final int SEARCH_USERNAME_NOT_CONNECTED_TO_NETWORK = 0;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // No content view is set, so the activity shows only dialogs, toasts and the activities it
        // starts.
        handleIntent(getIntent());
	}
	 
	@Override
	protected void onNewIntent(Intent i) {
        // The new intent is stored so a later getIntent returns this search and not the first one.
        setIntent(i);
        handleIntent(i);
	}
	 
	private void handleIntent(Intent intent) {
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	        String query = intent.getStringExtra(SearchManager.QUERY);
	        Log.d(TAG, "SearchFriend | query="+query);
	        // The comparison with true adds nothing: the branch is taken when the network check
	        // returns false.
	        if (!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE) == true){
	        	showDialog(SEARCH_USERNAME_NOT_CONNECTED_TO_NETWORK);
	        } else {
	        	FriendInfo info = Init.friendAdapter.getItemByUsername(query);
	        	// The null checks come first, so the status fields are only read when a record and
	        	// username exist. A status of 8 or a fisblocked value other than 2 also leads to
	        	// the toast.
	        	if (info == null || info.fusername == null || Integer.valueOf(info.fuserstatus) == 8 || Integer.valueOf(info.fisblocked) != 2) {
	    			// custom toast
	    			LayoutInflater inflater = getLayoutInflater();
	    			// The toast uses the layout id held in MultiPurposeTab.toastId, with an info
	    			// icon and the unblock-first message, centered for a short duration.
	    			View layout = inflater.inflate(MultiPurposeTab.toastId,
	    			(ViewGroup) findViewById(R.id.toast_layout_root));
	    			ImageView image = (ImageView) layout.findViewById(R.id.image);
	    			image.setImageResource(R.drawable.info);
	    			TextView toastTxt = (TextView) layout.findViewById(R.id.text);
	    			toastTxt.setText(getString(R.string.unblock_friend_first));
	    			Toast toast = new Toast(Init.instance);
	    			toast.setGravity(Gravity.CENTER, 0, 0);
	    			toast.setView(layout);
	    			toast.setDuration(Toast.LENGTH_SHORT);
	    			toast.show();
	        	} else {
		        	try{
		        		// Switches the shared tab host to index 2. A failure is ignored so the
		        		// chat still opens.
		        		Init.tabHost.setCurrentTab(2);
		        	}catch(Exception e){
		        	}
		        	Intent i = new Intent(this, MessagingList.class);
	                i.putExtra("fusername", info.fusername);
	            	i.putExtra("fuserfaceiconbitmap", ImageManager.getFuserfaceIconBitmap(info.fusername, info.fuserface, 48, 48, false, false));
	            	i.putExtra("fuserface", info.fuserface);
	            	// Linear scan of FriendInfo.FADAPTER comparing each item with the username,
	            	// stopping at the first match. The friend is added only when absent, so
	            	// repeated searches do not create duplicate rows.
	            	boolean found = false;
	            	if (FriendInfo.FADAPTER.getCount() > 0){
	            		for (int k=0; k<FriendInfo.FADAPTER.getCount(); k++){
	            			if (FriendInfo.FADAPTER.getItem(k).equals(info.fusername)){
	            				Log.d(TAG, "SearchFriend | found["+info.fusername+"]");
	            				found = true;
	            				break;
	            			}
	            		}
	            	}
	            	if (!found){
	            		FriendInfo.FADAPTER.addItem(info.fusername, info.fusersign, info.fuserstatus, ImageManager.getFuserfaceIconBitmap(info.fusername, info.fuserface, 48, 48, false, false), info.fuserface, info.fusergender, R.drawable.blank);
	            	}
	        		// MessagingList is started inside the group's LocalActivityManager under the
	        		// id "MessagingListActivity" with CLEAR_TOP. Its decor view replaces the
	        		// group's current view.
	        		View view = MessagingGroup.group.getLocalActivityManager().startActivity("MessagingListActivity", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
	        	    MessagingGroup.group.replaceView(view);
		        
	        	    // Messaging is started from the application-level Init.instance, not an
	        	    // activity, so FLAG_ACTIVITY_NEW_TASK is set. Start failures are ignored.
	        	    Intent msgIntent = new Intent(Init.instance, Messaging.class);
	        		msgIntent.putExtra("fusername", info.fusername);
	            	msgIntent.putExtra("fusersign", info.fusersign);
	            	msgIntent.putExtra("fuserface", info.fuserface);
	            	// showhistory travels as the string "true" rather than a boolean extra.
	            	msgIntent.putExtra("showhistory", String.valueOf(true));
	            	msgIntent.putExtra("fuserstatus", info.fuserstatus);
	            	msgIntent.putExtra("fuserfaceiconbitmap", ImageManager.getFuserfaceIconBitmap(info.fusername, info.fuserface, 48, 48, false, false));
	            	msgIntent.putExtra("fusergender", info.fusergender);
	            	try{
	            		Init.instance.startActivity(new Intent(msgIntent).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
	            	}catch(Exception e){}
	            	// The friend-list marker is cleared only when the icon is the online
	            	// new-message one. The chat adapter update below runs on every successful
	            	// search.
	            	if (Init.friendAdapter.getNewMsgIcon(info.fusername) == R.drawable.onlinenewmsg) {
	            		Init.friendAdapter.clearNewMsgIcon(info.fusername);
	            		FriendList.updateFirstNewMsgData(info.fusername, true, false);
	            	}
	            	//update chat for new messages
	            	ChatCustomAdapter.updateNewMsgData(info.fusername, true, false, 0);
	        	}
	        }
	    }
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
		AlertDialog.Builder builder = null;
		AlertDialog alert = null;
		Button b;
	    switch(id) {
	    case SEARCH_USERNAME_NOT_CONNECTED_TO_NETWORK:
	    	// OK finishes the activity, so a failed offline search leaves nothing behind.
	    	builder = new AlertDialog.Builder(this, R.style.Theme_Sherlock_Dialog);
	    	builder.setTitle(R.string.search_username).setMessage(R.string.not_connected_to_network).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton){
	    			//dismiss current activity
	    			SearchFriend.this.finish();
	            }
	        });
	        alert = builder.create();
	        alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
	        alert.show();
	        // On non-tablet layouts the message width is capped at 250 pixels.
	        if (!MultiPurposeTab.tabletSize){
	        	TextView textView = (TextView) alert.findViewById(android.R.id.message);
			    if (textView != null) {
			    	textView.setMaxWidth(250);
			    }
	        }
	        // Each button lookup is null-checked before restyling, since getButton returns null
	        // for a button the builder did not set.
	        b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		    if (b != null) {
		    	b.setTextColor(Color.WHITE);
		        b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
		        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
		    }
		    b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
		    if (b != null) {
		    	b.setTextColor(Color.WHITE);
		        b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
		        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
		    }
	        // The dialog returned is the one already shown above.
	        dialog = alert;
	        break;
	    default:
	        dialog = null;
	    } 
	    return dialog;
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		// Back always finishes. The finally block fires the tab's pending intent only once the
		// friend list has loaded, and a cancelled intent is ignored. The key is still passed to
		// super.
		if(keycode == KeyEvent.KEYCODE_BACK) {
			try{
				this.finish();
			}finally{
				if (Init.showFriendListLoaded){
					try {
						Init.multiPurposeTabPendingIntent.send();
					} catch (PendingIntent.CanceledException e) {
					}
				}
			}
		}
	    return super.onKeyDown(keycode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Init.handler.postDelayed(new Runnable() {
			public void run() {
				Init.threadPool.submit(new Runnable() {
					public void run() {
						try {
							//kill all references
							ViewUtil.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content), true);
							ViewUtil.unbindReferences(getWindow().getDecorView().findViewById(android.R.id.content));
						} catch (Exception e) {
						}
					}
				});
			}
		}, 100);
	}
	 
	@Override
	protected void onPause() {
		super.onPause();
		Init.onPaused = true;
	}
	 
	@Override
	protected void onResume() {
		super.onResume();
		// No deferred work on resume, so only the shared pause flag is cleared.
		Init.onPaused = false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
	}
}
