/*
 * Lets the user pick a profile picture from an image picker or the camera, previews a rescaled
 * copy, and on confirm hands it to a static image view on FriendList or MemberList, chosen by the
 * "class" intent extra. onCreate sets sizes and wires the buttons; each launch returns through
 * onActivityResult, which obtains a Bitmap and passes it to setBitmap. setBitmap scales it into
 * currBitmap and shows it; the OK button reads currBitmap. onResume loads the user's current
 * stored picture into the preview, guarded by loaded so it happens once per instance. Screen
 * rotation is locked to the orientation at creation.
 */
package com.talrivan.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.service.IMService;
import com.talrivan.util.ImageHelper;
import com.talrivan.util.ImageManager;
import com.talrivan.util.ImageUtil;
import com.talrivan.util.ViewUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class UserfaceGallery extends Activity {

	private static final String TAG = "UserfaceGallery";
	/**
	 * Request code that onActivityResult uses to tell camera results apart from PHOTO_PICKED
	 * results.
	 */
	private static final int CAMERA_PIC_REQUEST = 1337;
	/**
	 * Directory under external storage that getTempFile builds its file path from; it is evaluated
	 * once, when the class loads.
	 */
	private static final String TEMP_PHOTO_FILE = Environment.getExternalStorageDirectory() + "/Android/data/com.talrivan";
	protected UserfaceGallery thiz;
	protected ImageView photo;
	private Button mBtn, mCamera, mOk;
	/**
	 * Scaled preview produced by setBitmap; it is cleared when the picker is launched and read by
	 * the OK button, where null means nothing has been chosen.
	 */
	private Bitmap currBitmap;
	private static final int CLOSE_ID = 0;
	/**
	 * Request code for the picker; it shares the value 0 with CLOSE_ID, but the two are checked in
	 * separate switches (results versus menu items).
	 */
	private static final int PHOTO_PICKED = 0;
	/**
	 * Stays null when the intent has no extras; otherwise it selects which list screen receives
	 * the chosen picture.
	 */
	private String className = null;
	/**
	 * Target sizes: 170x256 on tablets, replaced by 400x600 on phones in onCreate.
	 */
	protected int outputX, outputY, aspectX, aspectY;
	protected boolean return_data, scale, faceDetection, circleCrop;
	private boolean tabletSize, loaded;
	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thiz = this;
		loaded = false;
		tabletSize = false;
		// These defaults are the tablet values; the phone branch below overrides some of them.
		outputX = 170;
		outputY = 256;
		aspectX = 1;
		aspectY = 1;
		return_data = true;
		scale = true;
		faceDetection = true;
		circleCrop = false;
		
		// The custom title must be requested before setContentView, and its layout is set only
		// after the content view exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.userface_gallery);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		
		final TextView titleTxt = (TextView) findViewById(R.id.title);
		Button homeBtn = (Button)findViewById(R.id.home);
		homeBtn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	try { onBackPressed(); } 
	            catch (Exception e) {}
	        }
	    });
		TextView menuTxt = (TextView) findViewById(R.id.menuTxt);
		// Returning false lets the touch pass on, and openOptionsMenu is called for every touch
		// event delivered, not only once per tap.
		menuTxt.setOnTouchListener(new OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
				openOptionsMenu();
	        	return false;
	        }
	    });
		Button menu = (Button)findViewById(R.id.menu);
		menu.setOnTouchListener(new OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
				openOptionsMenu();
	        	return false;
	        }
	    });
		
		titleTxt.setText(getString(R.string.your_userface));

		tabletSize = getResources().getBoolean(R.bool.isTablet);
		if (!tabletSize) { // increase image size on phones
			outputX = 400;
			outputY = 600;
			return_data = false;
		}
		
		// Without extras, className stays null.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			className = extras.getString("class");
		
		mBtn = (Button) findViewById(R.id.btnLaunch);
		mCamera = (Button) findViewById(R.id.btnCamera);
		mOk = (Button) findViewById(R.id.btnOk);
		photo = (ImageView) findViewById(R.id.imgPhoto);
		
		mBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Drops the previous choice so that OK has nothing to hand over until a new image
				// arrives.
				currBitmap = null;
				try {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
					intent.setType("image/*");

					// ask the picker to crop only on tablets before KitKat
					if (tabletSize && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						// These crop extras are added only for pre-KitKat tablets; with
						// return-data set, the cropped bitmap comes back in the "data" extra that
						// onActivityResult reads.
						intent.putExtra("crop", "true");
						intent.putExtra("aspectX", aspectX);
						intent.putExtra("aspectY", aspectY);
						intent.putExtra("outputX", outputX);
						intent.putExtra("outputY", outputY);
						intent.putExtra("scale", scale);
						intent.putExtra("return-data", return_data);
						intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
						// The picker expects the inverse flag, so the default faceDetection of
						// true sends noFaceDetection=false.
						intent.putExtra("noFaceDetection", faceDetection ? false : true);
						if (circleCrop) intent.putExtra("circleCrop", true);
					}
					
					startActivityForResult(intent, PHOTO_PICKED);
				}
				catch (ActivityNotFoundException e) {
					LayoutInflater inflater = getLayoutInflater();
			    	View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup) findViewById(R.id.toast_layout_root));
			    	ImageView image = (ImageView) layout.findViewById(R.id.image);
			    	image.setImageResource(R.drawable.info);
			    	TextView toastTxt = (TextView) layout.findViewById(R.id.text);
			    	toastTxt.setText(getString(R.string.photo_picker_not_found));
			    	Toast toast = new Toast(Init.instance);
			    	toast.setGravity(Gravity.CENTER, 0, 0);
			    	toast.setView(layout);	
			        toast.setDuration(Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
		
		mCamera.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
    
            	// No EXTRA_OUTPUT is given, so the camera app returns only a small thumbnail in
            	// the "data" extra, which the CAMERA_PIC_REQUEST case reads.
            	Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

            	startActivityForResult(i,CAMERA_PIC_REQUEST);
            	
           }
       });

        mOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (currBitmap != null) {
					// The scaling is queued rather than run inline, so finish() below is requested
					// before it executes; the runnable still reads this instance's fields.
					Init.handler.post(new Runnable() { public void run() { runOnUiThread(new Runnable() { public void run() {
						Float width = new Float(currBitmap.getWidth());
						Float height = new Float(currBitmap.getHeight());
						Float ratio = width/height;

						int x = 128;
						int y = 128;
						
						if (tabletSize) {
							x = outputX;
							y = outputY;
						}
						
						// The output width is int(ratio*x) and the height is y. For 640x480 on a
						// phone: ratio 1.333, width 170, height 128. On a tablet (x=170, y=256):
						// width 226, height 256.
						float scaleWidth = ((int) (ratio * x))/width;
						float scaleHeight = y/height;
						// create a matrix for the manipulation
						Matrix matrix = new Matrix();
						// resize the bit map
						matrix.postScale(scaleWidth, scaleHeight);

						// The scaled copy goes to the rounded-corner helper; if it returns null,
						// nothing is handed to either list.
						Bitmap b = IMService.imageHelperSE.exe(new ImageHelper.ImageHelperSerialExecutor.Params(null, Bitmap.createBitmap(currBitmap, 0, 0, currBitmap.getWidth(), currBitmap.getHeight(), matrix, true), 96, 96, 360, false, false, "getRoundedCornerBitmap", false));

						if (b != null) {

							// Only "FriendList" and "MemberList" receive the picture; any other
							// class name skips the handoff.
							if (className.equals("FriendList")) {
								FriendList.imageViewChange = true;
								FriendList.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
								FriendList.imageView.setImageBitmap(b);
								// The list shows the rounded copy, but the unrounded currBitmap is
								// kept as the bitmap to upload.
								FriendList.bitmapToUpload = currBitmap;
							} else if (className.equals("MemberList")) {
								MemberList.imageViewChange = true;
								MemberList.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
								MemberList.imageView.setImageBitmap(b);
								MemberList.bitmapToUpload = currBitmap;
							}
						}
						// The synthetic back key reaches onKeyDown, which calls finish().
						dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
			   	 	}}); }});
				}
		    	finish();
			}
		});
        
        // Pinning the current orientation keeps a rotation from recreating the activity and
        // resetting currBitmap and loaded.
        lockScreenRotation();
    }
	
	/**
	 * Back finishes at once and consumes the event; all other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		
		return res;
	}
	
	private Uri getTempUri() {
		return Uri.fromFile(getTempFile());
	}

	/**
	 * Returns null when external storage is not mounted; createNewFile keeps an existing file and
	 * ignores IOException, so the returned path may not exist.
	 */
	private File getTempFile() {
		File f = null;
		if (isSDCARDMounted()) {
			f = new File(TEMP_PHOTO_FILE + "/" + "tempPhoto_" + IMService.username + ".jpg");
			try {
				f.createNewFile();
			} catch (IOException e) {}
		}
		return f;
	}

	private boolean isSDCARDMounted() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return true;
		return false;
	}

	/**
	 * Decodes the file on ProcessProfilePhotoTask; onPostExecute then hands the result to
	 * setBitmap on the UI thread.
	 */
	private void processPhotoUpdate(File tempFile) {
		ProcessProfilePhotoTask task = new ProcessProfilePhotoTask() {
			protected void onPostExecute(Bitmap result) {
				setBitmap(result);
			}
		};
		task.execute(new File[] { tempFile });
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, CLOSE_ID, 0, R.string.close).setIcon(R.drawable.ic_menu_lock_power_off); 
		return result;
	}
	
	/**
	 * Close sends a back key, so it follows the same finish() path as the hardware key.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
	        case CLOSE_ID:
				dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
				result = true;
				break;
			default:
				result = super.onMenuItemSelected(featureId, item);
				break;
		}
		return result;
	}
	
	/**
	 * Resolves a media URI to a file path through the DATA column of the first row; managedQuery
	 * ties the cursor to this activity's lifecycle, and a missing column throws.
	 */
	public String getPath(Uri uri, Activity activity) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case PHOTO_PICKED: {                
				// A cancelled picker normally returns no data, so it ends up here and shows the
				// "no photo picked" toast.
				if (data == null) {
					Log.w(TAG, "Null data, but RESULT_OK, from image picker!");

					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup) findViewById(R.id.toast_layout_root));
					ImageView image = (ImageView) layout.findViewById(R.id.image);
					image.setImageResource(R.drawable.info);
					TextView toastTxt = (TextView) layout.findViewById(R.id.text);
					toastTxt.setText(getString(R.string.no_photo_picked));
					Toast toast = new Toast(Init.instance);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setView(layout);	
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.show();
					
					return;
				}

				Bundle extras = data.getExtras();
				// A result is accepted if it has either extras or a data URI; which one is read
				// depends on the same tablet/version test used at launch.
				if (extras != null || data.getData() != null) {		
					try {
						Bitmap b;
						
						// pre-KitKat tablets get the cropped bitmap back directly
						if (tabletSize && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
							b = (Bitmap) extras.getParcelable("data");
						} else {
							Uri selectedImageUri = data.getData();
							// In the other cases the image is decoded from the returned URI
							// through ImageUtil, with 320 passed as its size argument.
							b = ImageUtil.getCorrectlyOrientedImage(this, selectedImageUri, 320);
						}

						if (b != null)
							setBitmap(b);
					} catch (Exception e) {
						Log.w(TAG, "Could not load picked image: " + e);
						Toast.makeText(this, getString(R.string.no_image_can_be_import), Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
			case CAMERA_PIC_REQUEST: {

				// A cancelled capture gives null data; otherwise the thumbnail is read from the
				// "data" extra.
				if (data != null) {
					if ((data.getExtras() != null) && (data.getExtras().get("data") != null)) {
						Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
						
						if (thumbnail != null) {
							setBitmap(thumbnail);
						}	
					}
				}
				break;
			}
			default: {
				break;
			}
		}

	}

	/**
	 * On phones the height becomes 320 and the width int(ratio*320), so 1000x500 becomes 640x320.
	 * On tablets the shorter side is pinned instead: portrait 500x1000 becomes 170x340 (via
	 * outputX), and landscape 1000x500 becomes 512x256 (via outputY). Square images take the
	 * landscape branch. Aspect ratio is kept in every case.
	 */
	private void setBitmap(Bitmap b) {
		if (b != null) {	
			Float width = new Float(b.getWidth());
			Float height = new Float(b.getHeight());
			Float ratio = width/height;
			
			float scaleWidth = ((int) (ratio * 320))/width;
			float scaleHeight = 320/height; 
			
			if (tabletSize) {
				if (height > width) {
					ratio = height / width;
					scaleHeight = ((int) (ratio * outputX))/height;
					scaleWidth = outputX/width;
				} else {
					ratio = width/height;
					scaleWidth = ((int) (ratio * outputY))/width;
					scaleHeight = outputY/height;
				}
			}
			
			// create a matrix for the manipulation
			Matrix matrix = new Matrix();
			// resize the bit map
			matrix.postScale(scaleWidth, scaleHeight);

			currBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);

			// The preview is stretched to fill its parent with no margins.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams
			(	 
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT
			);
			
		    lp.setMargins(0, 0, 0, 0);
		    photo.setLayoutParams(lp);
		    photo.setScaleType(ImageView.ScaleType.FIT_XY);
			photo.setImageBitmap(currBitmap);	
		}
	}
	
	protected void onResume() {
		super.onResume();
		// The work waits 100 ms, then hops to the thread pool and a new AsyncTask, whose
		// background step only posts back to the UI thread, so the view work still runs on the UI
		// thread.
		Init.handler.postDelayed(new Runnable() { public void run() { Init.threadPool.submit(new Runnable() { public void run() {
			new AsyncTask<Integer, Void, Boolean>() {
				
				protected Boolean doInBackground(Integer... arg0) {
					runOnUiThread(new Runnable() { public void run() {
						// Shared flag: cleared here and set in onPause.
						Init.onPaused = false;
						
						// Only the first resume loads the stored picture; loaded is set once the
						// dialog is actually shown.
						if (!loaded && photo != null) {
								
							final ProgressDialog dialog = new ProgressDialog(UserfaceGallery.this, R.style.AppTheme);
							dialog.setMessage(getString(R.string.loading));
							
							if (dialog != null && !dialog.isShowing()) {
								Init.handler.post(new Runnable() { public void run() { runOnUiThread(new Runnable() { public void run() { 
									try {
										loaded = true;
										dialog.onStart();
										dialog.show();
									} catch(Exception e){}
								}}); }});
							}
							
							// After a further 500 ms the current picture is fetched; the finally
							// block dismisses the dialog even if loading throws.
							Init.handler.postDelayed(new Runnable() { public void run() {
								try {
									Display display = getWindowManager().getDefaultDisplay(); 
									// Half the display size in pixels times density, rounded:
									// width 720 at density 2 gives (int)1440.5 = 1440, then 720.
									int w = (int)(display.getWidth() * Init.instance.getResources().getDisplayMetrics().density + 0.5) / 2;
									int h = (int)(display.getHeight() * Init.instance.getResources().getDisplayMetrics().density + 0.5) / 2;
									
									// The picture is cached under "<username>_userface" and
									// requested at the computed w and h for the user's stored
									// userface path.
									Bitmap bm = ImageManager.loadBitmap(IMService.username + "_userface", "http://www.messenger.example/uploader/image.php?width=" + w + "&height=" + h + "&image=/im/userface/" + IMService.username + "/" + IMService.userface, display.getWidth(), display.getHeight(), 0, false, false, true, false);
									if (bm != null)
										photo.setImageBitmap(bm);
								
								} finally {
									runOnUiThread(new Runnable() { public void run() {
										if (dialog != null)
											dialog.dismiss();
								    }});
								}

							}}, 500);
						}
				    }});
					// The return value is unused, since onPostExecute is empty.
					return true;
				}
				
				@Override
				protected void onPostExecute(Boolean result) {
				}
			}.executeOnExecutor(Executors.newCachedThreadPool());
				
		 }}); }}, 100);
	}
    
    protected void onPause() {
		super.onPause();
		Init.onPaused = true;
	}
    
    protected void onDestroy() {
		super.onDestroy();
		// Cleanup is delayed 100 ms and runs on the thread pool; any exception is swallowed.
		Init.handler.postDelayed(new Runnable() { public void run() { Init.threadPool.submit(new Runnable() { public void run() {
			try {
				// Releases drawables under the content view, then strips and unbinds the preview
				// image view.
				ViewUtil.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content), true);
				if (photo != null) {
					ViewUtil.stripImageView(photo, false);
					ViewUtil.unbindReferences(photo);
				}
			} catch(Exception e){}
		}}); }}, 100);
	}
    
    /**
     * Only portrait and landscape are locked; any other orientation value leaves rotation
     * unchanged.
     */
    private void lockScreenRotation() {
        switch (thiz.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                break;
        }
    }
    
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
