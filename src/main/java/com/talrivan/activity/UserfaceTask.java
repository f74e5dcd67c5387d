/*
 * Shares a profile on a social network in the background, posting a header image of the profile
 * with a text message, or the text alone when no image can be loaded. A caller sets the provider,
 * adapter, share map and activity through setParam, then runs the task with usernames.
 * doInBackground picks the first usable username, builds the message and starts an upload or
 * status update through the adapter. A MessageListener gets the outcome, shows a toast and, after
 * a failed photo post, retries once with text only, using the shared text and isPhoto fields.
 */
package com.talrivan.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.service.IMService;
import com.talrivan.util.ImageManager;

import java.util.HashMap;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

public class UserfaceTask extends AsyncTask<String, Void, String> {

	private static final String TAG= "UserfaceTask";
	/**
	 * The adapter, share map and activity come only from setParam, which must run before execute.
	 * Each MessageListener reads activity while it is being constructed.
	 */
	private SocialAuthAdapter adapter = null;
	private HashMap<String, String> shareHM = null;
	private String providerName;
	private Activity activity = null;
	/**
	 * The last message built, kept so onError can repost it as text only.
	 */
	private String text = "";
	/**
	 * True while a photo upload is the pending post; onError reads it to choose between a
	 * text-only retry and the error toast.
	 */
	private boolean isPhoto = false;

	/**
	 * The first argument is stored as providerName, which is compared with "linkedin" and appears
	 * in log lines.
	 */
	public void setParam(String Image, SocialAuthAdapter Adapter,HashMap<String,String>ShareHM, Activity Activity) {
		providerName = Image;
		adapter = Adapter;
		shareHM = ShareHM;
		activity = Activity;
	}

	@Override
	protected String doInBackground(String... param) {
		try
		{
			/*
			 * A non-empty username shares that user's profile,
			 * a null username shares the user's own profile.
			 * Empty entries are skipped; only the first other entry is handled.
			 */
			for(String username : param)
			{
				/*
				 * Creating image user face (309 x 209)
				 */			    
				isPhoto = false;
				if(username != null && !username.equals("")) {
					/*
					 * Getting the friend user face and set the text message
					 */
					String params = "http://www.msgsite.example/uploader/image.php?width=0&"+
							"height=0&image=/users/headerimg/"+
							username; 	    					    
					// The header image is tried in the order center, left, right, each at 309 x
					// 209; the first non-null bitmap wins, and null after all three means a
					// text-only post.
					Bitmap bm = ImageManager.loadBitmap(username,
							params+"/header_center_approved.jpg", 309, 
							209, 0, false, false, true, true);
					if(bm == null)
					{
						bm = ImageManager.loadBitmap(username,
								params+"/header_left_approved.jpg", 309, 
								209, 0, false, false, true, true);		    	
						if(bm == null)
						{
							bm = ImageManager.loadBitmap(username,
									params+"/header_right_approved.jpg", 309, 
									209, 0, false, false, true, true);

						}
					}
					try
					{
						/*
						 * The profile link gets the http:// prefix for linkedin only
						 */
						String socialLink = "";
						
						// A null providerName makes this call throw, so the catch below reports an
						// error through the listener.
						if (providerName.equals("linkedin"))
							socialLink = "http://";
						
						text = "\n\n"+IMService.username+ " via msgsite.example shared "+username+
								"'s profile\n" +socialLink+"www.msgsite.example/p.php?u=" 
								+ username + "\n\n";
						// Sharing one's own username through this branch replaces the
						// shared-profile text with a "my profile" message.
						if(username.equals(IMService.username))
						{
							text = "\n\nThis is my profile (" + username + ") at msgsite.example\n" +
									socialLink+"www.msgsite.example/p.php?u=" 
									+ username + "\n\n"; 
						}

						if(bm != null)
						{
							Log.d(TAG,"Post message with photo to ["+providerName +"]!!!");	
							/*
							 * Post the text message with user face image
							 */
							adapter.uploadImageAsync(text, "droidmsg_"+username+".jpg", bm, 100,
									new MessageListener());
							isPhoto = true;
						}
						else 
						{
							Log.d(TAG,"Post text message only to ["+providerName+"]");
							/*
							 *  Without photo only text message is posted
							 */
							adapter.updateStatus(text, new MessageListener(), false);
						}
						/*
						 * Remember the provider this user was shared to
						 */
						shareHM.put(username, providerName);
					}
					catch (Exception ex) {
						// The listener ignores its error argument, so passing null still shows the
						// error toast, or retries as text only if isPhoto was already set.
						new MessageListener().onError(null);
					}
					// Ends the loop after the first non-empty username, so one execution posts at
					// most once.
					break;
				}	
				else if(username == null) //Own profile
				{
					/*
					 * Getting the user face and set the text message
					 */
					String params = "http://www.msgsite.example/uploader/image.php?width=0&"+
							"height=0&image=/users/headerimg/"+
							IMService.username; 	    					    
					Bitmap bm = ImageManager.loadBitmap(IMService.username,
							params+"/header_center_approved.jpg", 309, 
							209, 0, false, false, true, true);
					try
					{
						if(bm == null)
						{
							bm = ImageManager.loadBitmap(IMService.username,
									params+"/header_left_approved.jpg", 309, 
									209, 0, false, false, true, true);		    	
							if(bm == null)
							{
								bm = ImageManager.loadBitmap(IMService.username,
										params+"/header_right_approved.jpg", 309, 
										209, 0, false, false, true, true);

							}
						}
						// The invitation is built from string resources with the current user's
						// name placed after share_txt2.
						text = 
								Init.instance.getString(R.string.join_me)+
								"\n"+
								Init.instance.getString(R.string.share_txt1)+" "+
								Init.instance.getString(R.string.share_txt2)+IMService.username+"\n\n"+
								Init.instance.getString(R.string.share_txt3)+"\n" +
								Init.instance.getString(R.string.share_txt4);

						if(bm != null)
						{
							Log.d(TAG,"Post message with photo to ["+providerName +"]!!!");	
							adapter.uploadImageAsync(text, "droidmsg_"+username+".jpg", bm, 100,
									new MessageListener());
							isPhoto = true;
						}
						else 
						{
							Log.d(TAG,"Post text message only to ["+providerName+"]");
							adapter.updateStatus(text, new MessageListener(), false);
						}
					} catch (Exception ex) {
						Log.d(TAG,"Post own profile failed: "+ex);
						new MessageListener().onError(null);
					}
					break;
				}
			}
		}
		catch (Exception ex) {}
		// Always returns null. Results, and failures while posting, are reported only through
		// MessageListener; other exceptions are swallowed without logging.
		return null;
	}

	/**
	 * Each instance inflates its own toast layout when constructed, so one is created per post and
	 * per retry.
	 */
	private final class MessageListener implements SocialAuthListener<Integer> {
		private int status = 0;
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(MultiPurposeTab.toastId,
				(ViewGroup) activity.findViewById(R.id.toast_layout_root)); 	    						


		@Override
		public void onExecute(String arg0, Integer status) {

			// Only statuses 200, 201 and 204 count as success; any other status shows nothing.
			if (status.intValue() == 200 || status.intValue() == 201 || status.intValue() == 204)
			{
				// The toast views are touched on the UI thread, since this callback is not assumed
				// to run there.
				activity.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						ImageView image = (ImageView) layout.findViewById(R.id.image);
						image.setImageResource(R.drawable.info);
						TextView text = (TextView) layout.findViewById(R.id.text);
						text.setText(activity.getString(R.string.fb_share_profile_complete));

						Toast toast = new Toast(Init.instance);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.setView(layout);
						toast.setDuration(Toast.LENGTH_SHORT);
						toast.show();
					}

				});
			}
		}

		@Override
		public void onError(SocialAuthError arg0) {
			activity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					/*
					 * If posting the photo failed then posting again text only
					 */
					if (isPhoto && text != null && !text.equals(""))
					{
						Log.d(TAG,"Try post text message only to ["+providerName+"]");
						isPhoto = false;
						adapter.updateStatus(text, new MessageListener(), false);						 
					}
					else
					{
						Log.d(TAG,"Post normal text status is failed");
						ImageView image = (ImageView) layout.findViewById(R.id.image);
						image.setImageResource(R.drawable.info);
						// This local TextView hides the outer text field only inside this block.
						TextView text = (TextView) layout.findViewById(R.id.text);
						text.setText(activity.getString(R.string.fb_share_profile_error));

						Toast toast = new Toast(Init.instance);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.setView(layout);
						toast.setDuration(Toast.LENGTH_SHORT);
						toast.show();
					}
				}

			});	
		}
	}

}
