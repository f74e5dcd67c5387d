package com.talrivan.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.model.MemberInfo;
import com.talrivan.service.IMService;
import com.talrivan.util.ImageManager;
import com.talrivan.util.PhotoToLoad;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

/**
 * The themed AlertDialog.Builder(Context, int) constructor used in onCreateDialog needs API 11.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MemberList extends ListActivity implements AbsListView.OnScrollListener {
	private EditText usernameEditText;
	/**
	 * Set to true once a new picture from onActivityResult has been placed in imageView.
	 */
	public static boolean imageViewChange=false;
	
	private String mSeekinga=null;
	 private int mFromAge=0,mToAge=0;
	 private String mCountry=null,mState=null;
	 private String[] filterSearch=null;
	 private Dialog searchFriendDG;
	 private Dialog addNewFriendDG;
	 private TextView loadingTxt;
	 private ImageView stoploading;
	 private TextView message;
	 private Toast toast=null;
	 public static ProgressBar progressBar;
	 public static Bitmap bitmapToUpload;
	 private TextView footer1;
	 private View footerView;
	 private Bitmap bm=null;
	 private UiLifecycleHelper uiHelper;
	public static ImageView imageView;

	/**
	 * Loads the current user's picture into the shared imageView and the tab header. Any exception
	 * during loading or scaling is dropped, leaving Init.usrCurrImageBitmap as it was.
	 */
	@SuppressLint({ "UseValueOf", "UseValueOf" })
	private void downloadUserface(){
		if(Init.imService!=null && IMService.userface!=null && !IMService.userface.equals("") && MemberList.imageView!=null){
				 // A file name without a "." is never fetched. Init.usrCurrImageBitmap then keeps
				 // its previous value, and the fallback at the end of the method decides the
				 // picture.
				 if(IMService.userface!=null && IMService.userface.length()>0&& IMService.userface.contains("."))				
				 try{
				    // Requests a 96x96 copy of the user's picture, keyed by "<username>_userface".
				    bm = ImageManager.loadBitmap(IMService.username+"_userface","http://www.images.example/uploader/image.php?width=" + 96
								+ "&height=" + 96 +"&image=/im/userface/"+IMService.username+"/"+IMService.userface,96,96,360,false,false,true,true);										 
					     if(bm!=null){
					    	 Float originalWidth = new Float(bm.getWidth());
					    	 Float originalHeight = new Float(bm.getHeight());
					    	 
					    	 Float aspect = originalWidth / originalHeight;
					    	 
					    	 // Height is fixed at 96 and width keeps the aspect ratio, truncated
					    	 // to whole pixels. For example, 200x100 gives aspect 2.0, so
					    	 // scaleWidth = 192/200 = 0.96 and scaleHeight = 96/100 = 0.96,
					    	 // producing 192x96.
					    	 float scaleWidth = ((int)(96 * aspect))/originalWidth;
					    	 float scaleHeight = ((int)96)/originalHeight;
					    	 
					    	 // Create a matrix for the scaling and add the scaling data
					    	 Matrix matrix = new Matrix();
					    	 matrix.postScale(scaleWidth, scaleHeight);
					    	 bm=Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
					    		if(bm!=null){
									Init.usrCurrImageBitmap=bm;		
									MemberList.imageView.setScaleType(ImageView.ScaleType.FIT_XY);																													
							    	MemberList.imageView.setImageBitmap(Init.usrCurrImageBitmap);
					    		}else{
						    		// Fallback to the rounded 48x48 copy already held in the
						    		// bitmap cache under the same key the method uses below.
						    		if(Init.bitmapCache.isBitmapExist("roundbitmap_"+IMService.username+"_userface_48_48")){
										 Init.usrCurrImageBitmap = Init.bitmapCache.getBitmap("roundbitmap_"+IMService.username+"_userface_48_48",0,0);
										 MemberList.imageView.setScaleType(ImageView.ScaleType.FIT_XY);																													
								     	 MemberList.imageView.setImageBitmap(Init.usrCurrImageBitmap);
						    		}
					    	 }
					     }					    
		    	 }catch(Exception e){}				 
			
		}
		
		// Without a current bitmap, the tab header falls back to the cached rounded 48x48 copy.
		// The last argument tells it whether a fresh picture was set.
		if(Init.usrCurrImageBitmap!=null)
		 MultiPurposeTab.setUserinfo(ImageManager.getRoundedCornerBitmap(IMService.username+"_userface",Init.usrCurrImageBitmap,48,48,360,true,false),true,true);
	 	else
	 	 MultiPurposeTab.setUserinfo(Init.bitmapCache.getBitmap("roundbitmap_"+IMService.username+"_userface_48_48",0,0),true,false);

	}
	

	@Override
	protected Dialog onCreateDialog(int id) {
        AlertDialog alert=null;
        Button b=null;
    	// Each case builds, styles and shows its own dialog, then returns null. The Activity never
    	// keeps or reuses these dialogs, so every request builds a fresh one.
    	switch(id){
    	case 0:
    			AlertDialog.Builder ab0=new AlertDialog.Builder(MemberList.this,R.style.Theme_Sherlock_Dialog)
						.setTitle(R.string.new_friend)
						.setMessage(R.string.type_friend_username)						
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int whichButton) {
							if(addNewFriendDG!=null){
								// Posting defers showing the second dialog until after the current
								// click callback returns. runOnUiThread keeps the show on the UI
								// thread.
								Init.handler.post(new Runnable(){									          								          
									@Override
									public void run() {
									    runOnUiThread(new Runnable() {		           
									        @Override
									        public void run() {
											addNewFriendDG.show();	
									        }
									    });      
									}
								});
								
							}
							}
						});			
				  alert = ab0.create();
			       alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
				  // show() comes before the styling below because the message view and the buttons
				  // are only created once the dialog is shown.
				  alert.show();
				  // Only on non-tablet screens is the message width capped at 250 px.
				  if(!MultiPurposeTab.tabletSize){
		        	    TextView textView = (TextView) alert.findViewById(android.R.id.message);
		        	    if (textView != null) {
		        	        textView.setMaxWidth(250); 
		        	    }
				  }
				  b = alert.getButton(AlertDialog.BUTTON_POSITIVE);  
				  if(b!=null){
					   b.setTextColor(Color.WHITE);		        		   
					   b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
					   b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		         
				   }	
				  b = alert.getButton(AlertDialog.BUTTON_NEGATIVE); 
				  if(b!=null){
					  b.setTextColor(Color.WHITE);		        		   
					  b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
					  b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		        
				  }
		    	// Returning null means the Activity has no dialog to manage; the one above is
		    	// already showing.
		    	return null;
		    case 1:
    			AlertDialog.Builder ab10=new AlertDialog.Builder(MemberList.this,R.style.Theme_Sherlock_Dialog)
    				.setTitle(R.string.search_username)
					.setMessage(R.string.type_search_username)						
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int whichButton) {
						}
					});			
			  alert = ab10.create();
			  alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
			  alert.show();
			  if(!MultiPurposeTab.tabletSize){
	        	    TextView textView = (TextView) alert.findViewById(android.R.id.message);
	        	    if (textView != null) {
	        	        textView.setMaxWidth(250); 
	        	    }
			  }
			  b = alert.getButton(AlertDialog.BUTTON_POSITIVE);  
			  if(b!=null){
				   b.setTextColor(Color.WHITE);		        		   
				   b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
				   b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		         
			   }	
			  b = alert.getButton(AlertDialog.BUTTON_NEGATIVE); 
			  if(b!=null){
				  b.setTextColor(Color.WHITE);		        		   
				  b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
				  b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		        
			  }		
	    	return null;
	    case 2:    	
	    		   AlertDialog.Builder ab=new AlertDialog.Builder(MemberList.this,R.style.Theme_Sherlock_Dialog)
	    				.setTitle(R.string.add_contact)
	    				.setMessage(R.string.not_connected_to_network)
	    				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {									
	    					@Override
	    					public void onClick(DialogInterface dialog, int which) {
	    														 					
	    					}
	    				});
		  alert = ab.create();
	       alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		  alert.show();
		  if(!MultiPurposeTab.tabletSize){
        	    TextView textView = (TextView) alert.findViewById(android.R.id.message);
        	    if (textView != null) {
        	        textView.setMaxWidth(250); 
        	    }
		  }
		  b = alert.getButton(AlertDialog.BUTTON_POSITIVE);  
		  if(b!=null){
			   b.setTextColor(Color.WHITE);		        		   
			   b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
			   b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		         
		   }	
		  b = alert.getButton(AlertDialog.BUTTON_NEGATIVE); 
		  if(b!=null){
			  b.setTextColor(Color.WHITE);		        		   
			  b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
			  b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		        
		  }	
	    	return null;
	    case 3:
	    		AlertDialog.Builder ab1=new AlertDialog.Builder(MemberList.this,R.style.Theme_Sherlock_Dialog)						
						.setTitle(R.string.search_friend)
						.setMessage(R.string.not_connected_to_network)
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Reopens the search dialog after the offline notice, but only if
								// it exists.
								if(searchFriendDG!=null){
									Init.handler.post(new Runnable(){									          								          
										@Override
										public void run() {
										    runOnUiThread(new Runnable() {		           
										        @Override
										        public void run() {
												searchFriendDG.show();
										        }
										    });      
										}
									});
									
								}	
							}
						});				
			  alert = ab1.create();
			  alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
			  alert.show();  
			  if(!MultiPurposeTab.tabletSize){
	        	    TextView textView = (TextView) alert.findViewById(android.R.id.message);
	        	    if (textView != null) {
	        	        textView.setMaxWidth(250); 
	        	    }
			  }
			  b = alert.getButton(AlertDialog.BUTTON_POSITIVE);  
			  if(b!=null){
				   b.setTextColor(Color.WHITE);		        		   
				   b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
				   b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		         
			   }	
			  b = alert.getButton(AlertDialog.BUTTON_NEGATIVE); 
			  if(b!=null){
				  b.setTextColor(Color.WHITE);		        		   
				  b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
				  b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		        
			  }	
	    	return null;
	    case 4:
			AlertDialog.Builder ab2=new AlertDialog.Builder(MemberList.this,R.style.Theme_Sherlock_Dialog)						
					.setTitle(R.string.new_friend)
					.setMessage(R.string.not_connected_to_network)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {									
							if(addNewFriendDG!=null){
								Init.handler.post(new Runnable(){									          								          
									@Override
									public void run() {
									    runOnUiThread(new Runnable() {		           
									        @Override
									        public void run() {
											addNewFriendDG.show();
									        }
									    });      
									}
								});
								
							}						
						}
					});					
		  alert = ab2.create();
		  alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		  alert.show(); 
		  if(!MultiPurposeTab.tabletSize){
        	    TextView textView = (TextView) alert.findViewById(android.R.id.message);
        	    if (textView != null) {
        	        textView.setMaxWidth(250); 
        	    }
		  }
		  b = alert.getButton(AlertDialog.BUTTON_POSITIVE);  
		  if(b!=null){
			   b.setTextColor(Color.WHITE);		        		   
			   b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
			   b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		         
		   }	
		  b = alert.getButton(AlertDialog.BUTTON_NEGATIVE); 
		  if(b!=null){
			  b.setTextColor(Color.WHITE);		        		   
			  b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
			  b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		        
		  }	
			return null;
	    	
	    case 5:    	
	    		   AlertDialog.Builder ab3=new AlertDialog.Builder(MemberList.this,R.style.Theme_Sherlock_Dialog)
	    				.setTitle(R.string.new_friend)
	    				.setMessage(R.string.request_sent)
	    				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {											
	    					@Override
	    					public void onClick(DialogInterface dialog, int which) {
	    																 					
	    					}
	    				});		   
		  alert = ab3.create();
		  alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		  alert.show(); 
		  if(!MultiPurposeTab.tabletSize){
      	    TextView textView = (TextView) alert.findViewById(android.R.id.message);
      	    if (textView != null) {
      	        textView.setMaxWidth(250); 
      	    }
		  }
		  b = alert.getButton(AlertDialog.BUTTON_POSITIVE);  
		  if(b!=null){
			   b.setTextColor(Color.WHITE);		        		   
			   b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
			   b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		         
		   }	
		  b = alert.getButton(AlertDialog.BUTTON_NEGATIVE); 
		  if(b!=null){
			  b.setTextColor(Color.WHITE);		        		   
			  b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
			  b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		        
		  }	
	    	return null;	    		
	    case 6:
	    	AlertDialog.Builder ab4=new AlertDialog.Builder(MemberList.this,R.style.Theme_Sherlock_Dialog)
	    		    .setMessage(R.string.no_active_network)
	    			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {										
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    														 					
	    				}
	    			});					
		  alert = ab4.create();
		  alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		  alert.show();  
		  if(!MultiPurposeTab.tabletSize){
        	    TextView textView = (TextView) alert.findViewById(android.R.id.message);
        	    if (textView != null) {
        	        textView.setMaxWidth(250); 
        	    }
		  }
		  b = alert.getButton(AlertDialog.BUTTON_POSITIVE);  
		  if(b!=null){
			   b.setTextColor(Color.WHITE);		        		   
			   b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
			   b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		         
		   }	
		  b = alert.getButton(AlertDialog.BUTTON_NEGATIVE); 
		  if(b!=null){
			  b.setTextColor(Color.WHITE);		        		   
			  b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
			  b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		        
		  }	
	    	return null;
	    case 7:    	
    		   AlertDialog.Builder ab5=new AlertDialog.Builder(MemberList.this,R.style.Theme_Sherlock_Dialog)
    				.setTitle(R.string.email)
    				.setMessage(R.string.email_cannot_be_sent)
    				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {									
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    														 					
    					}
    				});		   
	  alert = ab5.create();
	  alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
	  alert.show(); 
	  if(!MultiPurposeTab.tabletSize){
    	    TextView textView = (TextView) alert.findViewById(android.R.id.message);
    	    if (textView != null) {
    	        textView.setMaxWidth(250); 
    	    }
	  }
	  b = alert.getButton(AlertDialog.BUTTON_POSITIVE);  
	  if(b!=null){
		   b.setTextColor(Color.WHITE);		        		   
		   b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
		   b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		         
	   }	
	  b = alert.getButton(AlertDialog.BUTTON_NEGATIVE); 
	  if(b!=null){
		  b.setTextColor(Color.WHITE);		        		   
		  b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
		  b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		        
	  }		    	
    	return null;
	    case 8:
    		AlertDialog.Builder ab6=new AlertDialog.Builder(MemberList.this,R.style.Theme_Sherlock_Dialog)
    			.setMessage(getString(R.string.no_active_network))
    			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {										
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					
    				}
    			});						
			alert=ab6.create();	
	       alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		  alert.show();
		  if(!MultiPurposeTab.tabletSize){
	        	    TextView textView = (TextView) alert.findViewById(android.R.id.message);
	        	    if (textView != null) {
	        	        textView.setMaxWidth(250); 
	        	    }
		  }
		  b = alert.getButton(AlertDialog.BUTTON_POSITIVE);  
		  if(b!=null){
			   b.setTextColor(Color.WHITE);		        		   
			   b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
			   b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		         
		   }	
		  b = alert.getButton(AlertDialog.BUTTON_NEGATIVE); 
		  if(b!=null){
			  b.setTextColor(Color.WHITE);		        		   
			  b.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
			  b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));		        
		  }
    		return null;
    	}
		// Ids other than 0 to 8 produce no dialog.
		return null;
	}
	
	
	/**
	 * Moves the paging offset and starts a member search. Returns null when the service is absent
	 * or no search type is set.
	 */
	private String search(boolean prev,boolean meditation){			 
			 if(!prev){
				 // Paging offset in steps of 30. Forward: zero or negative becomes 30, and 30 or
				 // more grows by 30. Values 1 to 29 stay unchanged going forward. Backward: 30 or
				 // more drops by 30, anything lower becomes 0. For example, 60 goes to 90 forward
				 // and 30 back.
				 if(Init.next==0 || Init.next<0 ){	
					 Init.next=30;
				 }else if(Init.next>=30){
					Init.next+=30;
				}	
			 }else{							
				  if(Init.next>=30){
					  Init.next-=30;
				  }else if(Init.next<30){
					  Init.next=0;
				  }			 
			 }			
			
			// The footer is never shown in meditation mode.
			if(footerView !=null && !IMService.isMeditation)
				footerView.setVisibility(View.VISIBLE); 
			
			// Any search type other than "Man", "Woman" or "Man and Woman" keeps this default.
			// "Man and Woman" sends an empty string.
			String sex="Female";			
			String dsp=null;		
			if (Init.imService != null) {			
				if(mSeekinga!=null && !mSeekinga.equals("")){
					// A "Member" search with a non-empty username searches by username only and
					// hides the footer. All other searches use gender, age range, country and
					// state.
					if(mSeekinga.equals("Member") && usernameEditText!=null && usernameEditText.getText()!=null && !usernameEditText.getText().toString().equals("")){
						if(footerView !=null && !IMService.isMeditation)
							footerView.setVisibility(View.INVISIBLE); 
						dsp=IMService.httpPostSE.exe(new IMService.HttpPostSerialExecutor.Params(false,0,usernameEditText.getText().toString(),null, null,null,null,null,null,null,null,filterSearch,false,"getMemberListParams",true,false,meditation));
					}else{				
						if(mSeekinga.equals("Man"))
							sex="Male";
						else if(mSeekinga.equals("Woman"))
							sex="Female";
						else if(mSeekinga.equals("Man and Woman"))
							sex="";	
						dsp=IMService.httpPostSE.exe(new IMService.HttpPostSerialExecutor.Params(false,0,usernameEditText.getText().toString(),null, sex,String.valueOf(mFromAge),String.valueOf(mToAge),mCountry,mState,null,null,filterSearch,false,"getMemberListParams",true,false,meditation));						
					}
				}
			}			 		   
			return dsp;		
	}
		
	
    /**
     * Applies a result page to the adapter, then clears the loading UI and signals the end of the
     * spinner by broadcast.
     */
    public void updateData(MemberInfo[] mMemberInfo, boolean meditation) {
        Init.handler.postDelayed(new Runnable() {           
        @Override
        public void run() {
        	 runOnUiThread(new Runnable() {
                 @Override
                 public void run() {      
                	 loadingTxt.setVisibility(View.INVISIBLE);
                	 stoploading.setVisibility(View.INVISIBLE);
                	 progressBar.setVisibility(View.INVISIBLE);
                	 footer1.setVisibility(View.VISIBLE);
                	 if(toast!=null)
                	   toast.cancel();
                		 Intent intent = new Intent("Spinner Bar End");
                		 // Adds an extra with an empty key and value.
                		 intent.putExtra("", "");
                		 sendBroadcast(intent);   	                	
                 }
             });
        }
      },3000);
    	
        // The adapter is updated at once. The loading indicators are hidden only after the 3000 ms
        // delay above, so they stay visible for 3 s after the new list is shown.
        Init.memberAdapter.setMemberList(mMemberInfo,meditation);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
    	// A result with request code 1337 must carry a Bitmap under "data". It is placed in
    	// imageView on the thread pool and kept for upload. This code does not reach super.
    	if (requestCode == 1337) {
    		if(intent != null && intent.getExtras()!=null && intent.getExtras().get("data")!=null){
    			Object extra = intent.getExtras().get("data");
    			if (extra != null) {
    				Bitmap unscaledBitmap = (Bitmap) extra;
    			   imageViewChange=true;
    			   imageView.setScaleType(ImageView.ScaleType.FIT_XY);  			   			   
				   Init.threadPool.submit(new PhotoToLoad(unscaledBitmap,imageView));
				   bitmapToUpload=unscaledBitmap;
    			}
    		}			      
    	}else{
    		super.onActivityResult(requestCode, resultCode, intent);
    	}
        // Every result, including request code 1337, is also passed to the Facebook helper.
        uiHelper.onActivityResult(requestCode, resultCode, intent, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Log.e("Activity", String.format("Error: %s", error.toString()));
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                Log.i("Activity", "Success!");
            }
        });
    }
}
