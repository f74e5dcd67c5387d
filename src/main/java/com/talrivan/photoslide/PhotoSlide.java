/*
 * Shows a cover-flow slider of image files found in the directory of the external thumbnail data
 * file, and hands the image the user picks, or a new camera photo, to the FriendList or MemberList
 * screen named by the "class" extra. The picked image goes to that screen as a rounded preview in
 * its static image view and as its bitmapToUpload, and this screen then finishes. onCreate clears
 * the shared Init.coverImageAdapter and starts the spinner. onResume checks login after short
 * delays and then calls showGallery, which builds the adapter from ReadSDCard and wires the click
 * and camera handlers.
 */
package com.talrivan.photoslide;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.activity.FriendList;
import com.talrivan.activity.Login;
import com.talrivan.activity.MemberList;
import com.talrivan.service.IMService;
import com.talrivan.util.ImageHelper;
import com.talrivan.util.PhotoToLoad;
import com.talrivan.util.ViewUtil;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * PhotoSlideActivity
 * Shows the cover-flow image slider.
 */
@SuppressLint({ "UseValueOf", "UseValueOf" })
@TargetApi(11)
public class PhotoSlide extends Activity {

	private static final String TAG = "PhotoSlide";
	// Request code that onActivityResult matches to tell the camera result apart from other
	// results.
	private static final int CAMERA_PIC_REQUEST = 1337;
	private static final int CLOSE_ID = 0;
	private Button galleryCameraBtn;
	private ProgressWheel loadingImage;
	private RelativeLayout relativeLayout0;
	// Set from the "class" extra in showGallery; only "FriendList" and "MemberList" pick a target
	// screen, and any other value or null leaves both untouched.
	private String className = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.gallery);

		// Keeps the soft keyboard hidden while the slider is shown.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		loadingImage = (ProgressWheel) findViewById(R.id.loadingImage);
		relativeLayout0 = (RelativeLayout)findViewById(R.id.relativeLayout0);

		// Each screen builds its own adapter from the current files.
		Init.coverImageAdapter = null;

		// The spinner runs until showGallery stops it, or until the 20-second timer set in
		// onResume fires.
		startAnimate();

	}
	
	private void startAnimate(){

		// Spins only when not already spinning, so repeated calls do not restart the wheel.
		if(this.loadingImage != null){
			if(!this.loadingImage.isSpinning()){
				this.loadingImage.spin();
			}
		}
	}
	
	private void stopAnimate(){

		if(this.loadingImage != null){
			this.loadingImage.stopSpinning();
		}
	}

	// Hides the whole relativeLayout0 container, not just the wheel.
	private void hideAnimate(){

		if(this.relativeLayout0 != null){
			this.relativeLayout0.setVisibility(View.GONE);
		}
	}

	// Runs on the UI thread, about 200 ms after onResume's login check. It reuses
	// Init.coverImageAdapter when one exists, so only the first call per activity reads the file
	// list.
	private void showGallery(){

		try{

			Bundle extras = this.getIntent().getExtras();

			if(extras != null){

				this.className = extras.getString("class");
			}

			final PhotoSlideFlow photoSlideFlow = (PhotoSlideFlow) findViewById(R.id.gallery);

			// Create a new image adapter
			if(Init.coverImageAdapter == null){
				Init.coverImageAdapter = new ImageAdapter(this, ReadSDCard());
			}

			Init.coverImageAdapter.createReflectedImages();

			photoSlideFlow.setAdapter(Init.coverImageAdapter);

			// A negative spacing makes neighbouring images overlap in the slider.
			photoSlideFlow.setSpacing(-15);
			
			photoSlideFlow.setAnimationDuration(1000);

			photoSlideFlow.setOnItemClickListener(new PhotoSlideAdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(PhotoSlideAdapterView<?> parent, View view, int position, long id) {

					try{
						
						// Log the clicked position.
						Log.d(TAG, "PhotoSlide | onItemClick position=" + position);

						// The path comes from the shared adapter's mFileList, and getFileListItem
						// gives null for a position past its end.
						Bitmap bitmapTemp = ImageHelper.decodeFile(Init.coverImageAdapter.getFileListItem(position));
						
						// Width 0 and height 1 stand in when decoding fails, so the division gives
						// 0 rather than dividing by zero; the ratio is only used when the bitmap
						// exists.
						Float width = new Float(bitmapTemp != null ? bitmapTemp.getWidth() : 0);
						Float height = new Float(bitmapTemp != null ? bitmapTemp.getHeight() : 1);
						
						Float fullImageRatio = width/height;

						if(bitmapTemp != null){
							
							Bitmap roundedBitmap = IMService.imageHelperSE.exe(new ImageHelper.ImageHelperSerialExecutor.Params(null, bitmapTemp, 96, 96, 360, false, false, "getRoundedCornerBitmap", false));
	
							DisplayMetrics displayMetrics = new DisplayMetrics(); 
							
							PhotoSlide.this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

							// Scales the picked image to 128 px high and keeps its aspect ratio.
							// For example, 1024x768 gives a ratio of 1.333, so widthPixels = 170,
							// scaleWidth = 170/1024 ≈ 0.166 and scaleHeight = 128/768 ≈ 0.167,
							// which yields about 170x128.
							int widthPixels = (int)(((float)128) * fullImageRatio);
							
							float scaleWidth = ((float)widthPixels) / ((float)bitmapTemp.getWidth());
							float scaleHeight = ((float)128) / ((float)bitmapTemp.getHeight());
							
							// create a matrix for the manipulation
							Matrix matrix = new Matrix();
							
							// resize the bit map
							matrix.postScale(scaleWidth, scaleHeight);
							
							// recreate the new Bitmap
							Bitmap uploadBitmap = Bitmap.createBitmap(bitmapTemp, 0, 0, bitmapTemp.getWidth(), bitmapTemp.getHeight(), matrix, true); 								
							
							if(roundedBitmap != null){
								// Show the rounded corner square bitmap.
								if(PhotoSlide.this.className != null){
									if(PhotoSlide.this.className.equals("FriendList")){
										
										FriendList.imageViewChange = true;
										
										FriendList.imageView.setScaleType(ImageView.ScaleType.CENTER);

										Init.threadPool.submit(new PhotoToLoad(roundedBitmap, FriendList.imageView));
									}
									else if(PhotoSlide.this.className.equals("MemberList")){
										
										MemberList.imageViewChange = true;
										
										MemberList.imageView.setScaleType(ImageView.ScaleType.CENTER);
										
										Init.threadPool.submit(new PhotoToLoad(roundedBitmap, MemberList.imageView));
									}
								}

							}

							// The scaled copy, not the rounded preview, is what the target screen
							// keeps as its bitmap to upload.
							if(uploadBitmap != null && PhotoSlide.this.className != null){
								
								if(PhotoSlide.this.className.equals("FriendList")){
									FriendList.bitmapToUpload = uploadBitmap;
								}
								else if(PhotoSlide.this.className.equals("MemberList")){
									MemberList.bitmapToUpload = uploadBitmap;
								}
							}
							
							if(!bitmapTemp.isRecycled()){
								bitmapTemp.recycle();
							}
						}
						// Closes the slider whether or not the file decoded; only an exception
						// thrown earlier skips this, because the catch swallows it.
						PhotoSlide.this.finish();
					}
					catch(Exception e){}
				}
			});

			this.galleryCameraBtn = (Button)findViewById(R.id.gallery_camera_button);

			// Check for the presence of a Camera.
			if(!ImageHelper.isCameraPresent()){
				this.galleryCameraBtn.setEnabled(false);
				this.galleryCameraBtn.setVisibility(View.GONE);
			}
			else{
				this.galleryCameraBtn.setOnTouchListener(new View.OnTouchListener(){
	
					@Override
					public boolean onTouch(View v, MotionEvent event) {
	
						// Launches the capture on ACTION_UP only. Returning false leaves the touch
						// unconsumed, so the button's own press handling still runs.
						if(event.getAction() == MotionEvent.ACTION_UP){
							Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	
							startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST); 
						}
	
						return false;
					}
				});
			}

			// Hide animation.
			this.hideAnimate();
			// stop animate.
			this.stopAnimate();
		}
		catch(Exception e){
			Log.d(TAG, "PhotoSlide | showGallery failed: " + e);
			this.hideAnimate();
			this.stopAnimate();
		}
	}

	// The camera returns a small thumbnail in the "data" extra. The result code is not checked,
	// and the activity finishes after any camera result, including one with no data.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Check which request we're responding to
		if(requestCode == CAMERA_PIC_REQUEST){

			if(data != null){
				if(data.getExtras() != null){
					if(data.getExtras().get("data") != null){
						Bitmap thumbnail = (Bitmap)data.getExtras().get("data"); 

						if(thumbnail != null){
	
							if(this.className != null){
	
								if(this.className.equals("FriendList")){
	
									FriendList.imageViewChange = true;
	
									FriendList.imageView.setScaleType(ImageView.ScaleType.CENTER);
	
									// Create a bitmap rounded corner square bitmap.
									Init.threadPool.submit(new PhotoToLoad(IMService.imageHelperSE.exe(new ImageHelper.ImageHelperSerialExecutor.Params(null, thumbnail, 96, 96, 360, false, false, "getRoundedCornerBitmap", false)), FriendList.imageView));
	
									// Unlike the slider path, the camera thumbnail is stored at
									// its returned size, without rescaling to 128 px high.
									FriendList.bitmapToUpload = thumbnail;
								}
								else if(this.className.equals("MemberList")){
	
									MemberList.imageViewChange = true;
	
									MemberList.imageView.setScaleType(ImageView.ScaleType.CENTER);
	
									// Create a bitmap rounded corner square bitmap.
									Init.threadPool.submit(new PhotoToLoad(IMService.imageHelperSE.exe(new ImageHelper.ImageHelperSerialExecutor.Params(null, thumbnail, 96, 96, 360, false, false, "getRoundedCornerBitmap", false)), MemberList.imageView));
	
									MemberList.bitmapToUpload = thumbnail;
								}
							}
						}
					}
				}
			}
			this.finish();
		}
		else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){

		boolean result = super.onCreateOptionsMenu(menu);

		// Append more options to menu.
		menu.add(0, CLOSE_ID, 0, R.string.close).setIcon(R.drawable.ic_menu_lock_power_off);

		return result;
	}


	// finish runs first. The finally block then sends Init.multiPurposeTabPendingIntent when
	// Init.showFriendListLoaded is set, and a cancelled intent is ignored.
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item){

		boolean result = true;

		switch(item.getItemId()){
			case CLOSE_ID:

				// Close ID was selected, close this screen.
				try{
					this.finish();
				}
				finally{

					// May not be necessary if the Login activity was never created.
					if(Init.showFriendListLoaded){

						try{
							Init.multiPurposeTabPendingIntent.send();
						} catch (PendingIntent.CanceledException e){ }
					}
				}
				result = true;
				break;
			default:
				result = super.onMenuItemSelected(featureId, item);
				break;
		}
		return result;
	}

	// Builds the path of the mini-thumbnail data file under DCIM/.thumbnails. The file name joins
	// the version with the hashCode of the external media URI. ReadSDCard uses only its parent
	// directory.
	private String randomAccessFilePath(int version){

		String directory = Environment.getExternalStorageDirectory().toString() + "/DCIM/.thumbnails";
		String fullPathname = directory + "/.thumbdata" + version + "-" + Uri.parse("content://media/external/" + (String)MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI.getPathSegments().get(1) + "/media").hashCode();

		return fullPathname;
	}

	// Returns absolute paths of the files in the thumbnail directory whose names end in one of
	// five extensions. The match is case-sensitive, so ".JPG" is skipped. A missing or empty
	// directory gives an empty list, because listFiles returns null or an empty array. Each file
	// ends in at most one of the extensions, so no path is added twice. The order is whatever
	// listFiles returns.
	private List<String> ReadSDCard(){

		List<String> tFileList = new ArrayList<String>();

		int MINI_THUMB_DATA_FILE_VERSION = 3;

		String path = randomAccessFilePath(MINI_THUMB_DATA_FILE_VERSION);

		// Read all image files from the thumbnails folder.
		File f = new File(new File(path).getParent());

		if(f != null){
			File[] files = f.listFiles();
			if(files != null && files.length > 0){
				// Accepted image file extensions.
				String fileExtensions[] = {
						"png",
						"jpeg",
						"jpg",
						"bmp",
						"gif"
				};

				for(int i = 0; i < files.length; i++){
					File file = files[i];

					for(CharSequence fileExtension : fileExtensions){

						if(file != null){
							if(file.getAbsolutePath() != null){
								if(file.getAbsolutePath().endsWith("." + fileExtension)){
									Log.d(TAG, "GallerySelection | tFileList.add[" + file.getAbsolutePath() + "]");
									tFileList.add(file.getAbsolutePath());
								}
							}
						}
					}
				}
			}
		}
		return tFileList;
	}

	// Stored as the tag of both the inflated view and its ImageView, so a recycled convertView can
	// give back its holder.
	static class ViewHolder {
		Gallery gallery; 
		ImageView imageView;
	}

	// The adapter must extend BaseAdapter or one of its derivatives.
	public class ImageAdapter extends BaseAdapter {

		/**
		 * Filled lazily by getView, in the order positions are first shown. getFileListItem and
		 * createReflectedImages read this list, while getCount reads FileList.
		 */
		private ArrayList<String> mFileList = new ArrayList<String>();

		private LayoutInflater mInflater;

		/**
		 * The list from ReadSDCard. It sets the item count and is the source that getView copies
		 * into mFileList.
		 */
		private List<String> FileList;

		/* Images been displayed. */
		private ImageView[] mImages;

		/**
		 * mImages is sized to the initial list. The styled attributes are obtained and recycled at
		 * once, without reading any value.
		 */
		public ImageAdapter(Context context, List<String> fileList){

			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);

			// Our adapter's initial size and images are the size of the image
			// array being provided to us.
			mImages = new ImageView[fileList.size()];

			this.FileList = fileList;

			TypedArray attributes = context.obtainStyledAttributes(R.styleable.GalleryTheme);

			// Make sure our resources recycled now.
			attributes.recycle();
		}
		
		public String getFileListItem(int position){
			return (position < this.mFileList.size()) ? mFileList.get(position) : null;
		}
		
		public void addFileListItem(String photoPath){
			this.mFileList.add(photoPath);
		}

		public int getCount(){
			return (this.FileList != null ? this.FileList.size() : 0);
		}

		// Return the current selected item.
		public Object getItem(int position){
			return position;
		}

		public long getItemId(int position){
			return position;
		}

		// Load images from adapter.
		public boolean createReflectedImages(){
			
			int count = 0;

			for(Object item : this.mFileList){
				
				Bitmap originalImage = ImageHelper.decodeFile(item.toString());

				if(originalImage != null){

					int width = originalImage.getWidth();
					int height = originalImage.getHeight();

					Bitmap reflectionImage = originalImage;

					Bitmap bitmapWithReflection = Bitmap.createBitmap(reflectionImage.getWidth(), height + 4 + reflectionImage.getHeight(), Bitmap.Config.ARGB_8888);

					if(reflectionImage != null && bitmapWithReflection != null){

						Canvas canvas = new Canvas(bitmapWithReflection);
						canvas.drawBitmap(reflectionImage, 0, 0, null);
						Paint defaultPaint = new Paint();
						defaultPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
						canvas.drawRect(0, height, width, height + 4, defaultPaint);

						canvas.drawBitmap(reflectionImage, 0, height + 4, null);

						Paint paint = new Paint();
						paint.setFlags(Paint.ANTI_ALIAS_FLAG);

						LinearGradient shader = new LinearGradient(0, reflectionImage.getHeight(), 0, bitmapWithReflection.getHeight() + 4, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
						paint.setShader(shader);
						paint.setAntiAlias(true);

						// Draw the gradient over the lower area of bitmapWithReflection.
						canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + 4, paint);
						
						ImageView imageView = new ImageView(Init.instance);

						Init.threadPool.submit(new PhotoToLoad(bitmapWithReflection, imageView));
						imageView.setLayoutParams(new PhotoSlideFlow.LayoutParams(reflectionImage.getWidth(),reflectionImage.getHeight()));
						// count advances only for decoded images, so slots for files that fail to
						// decode stay null at the end of the array.
						mImages[count++] = imageView;

						// As for the imageSource, its clearShadowLayer will unlink
						// this shader automatically.
						paint.clearShadowLayer();
						paint.reset();
					}
				}
			}
			return true;
		}

		/**
		 * The inflated layout only carries the tag; the view returned is holder.imageView. Because
		 * that ImageView is tagged with the same holder, it comes back as convertView and getTag
		 * still finds the holder.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if(convertView == null){

				holder = new ViewHolder();

				/* Use inflater to input custom layout. */
				if(this.mInflater != null){
					convertView = this.mInflater.inflate(R.layout.gallery, null);
				}

				// Use the holder pattern.
				// Get the reference to the convert view.
				if(convertView != null){

					holder.imageView = new ImageView(Init.instance);
					holder.imageView.setTag(holder);

					// Set the ConverView tag.
					convertView.setTag(holder);
				}
			}
			else{
				holder = (ViewHolder)convertView.getTag();
			}

			boolean addToCoverview = true;

			// Search the coverviewAdapter to be sure that the photo is not in it.
			if(Init.coverImageAdapter.getCount() > 0){
				for(int i = 0; i < Init.coverImageAdapter.getCount(); i++){					
					if(Init.coverImageAdapter.getFileListItem(i) != null && FileList.get(position) != null
							&& Init.coverImageAdapter.getFileListItem(i).equals(FileList.get(position).toString())){
						addToCoverview = false;
						break;
					}
				}
			}

			if(addToCoverview && FileList.get(position) != null){
				// Add it to mFileList.
				Init.coverImageAdapter.addFileListItem(FileList.get(position).toString());
			}		
			
			// Reads mFileList by position, so the image shown depends on the order in which
			// positions were first requested.
			if(Init.coverImageAdapter.getFileListItem(position) != null){
				Bitmap bitmapTemp = ImageHelper.decodeFile(Init.coverImageAdapter.getFileListItem(position));
				
				if(bitmapTemp != null){
					// Scale the decoded bitmap; the original is recycled only when a new copy was made.
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmapTemp, bitmapTemp.getWidth(), bitmapTemp.getHeight(), true);
					
					// Remove the bitmap to reduce heavy memory hit.
					// Then enable the scaledBitmap to be displayed.
					if(scaledBitmap != bitmapTemp && !bitmapTemp.isRecycled()){
						bitmapTemp.recycle();
					}
					
					if(scaledBitmap != null){
						Init.threadPool.submit(new PhotoToLoad(scaledBitmap, holder.imageView));
						// Each slider cell is fixed at 128x128 and drawn with a MATRIX scale type.
						holder.imageView.setLayoutParams(new PhotoSlideFlow.LayoutParams(128, 128));

						// Set the scale type to matrix.
						holder.imageView.setScaleType(ImageView.ScaleType.MATRIX);
					}
				}
			}

			return holder.imageView;
		}

		/**
		 * Halves the size for each step away from the centre: offset 0 gives 1, ±1 gives 0.5 and
		 * ±2 gives 0.25. focused is ignored.
		 */
		public float getScale(boolean focused, int offset){
			// Views further away from the centre are drawn smaller.
			return Math.max(0, 1.0f / (float)Math.pow(2, Math.abs(offset)));
		}
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();

		// Clears the shared adapter only if this activity created it. A newer PhotoSlide
		// instance's adapter built with its own context survives.
		if(Init.coverImageAdapter != null && Init.coverImageAdapter.mInflater.getContext() == this){
			Init.coverImageAdapter = null;
		}

		// After 100 ms, a pool thread unbinds drawables and references from the content view and
		// the three cached views. Any exception is dropped.
		Init.handler.postDelayed(new Runnable(){
			public void run() {
				Init.threadPool.submit(new Runnable(){

					public void run() {

						try{
							ViewUtil.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content), true);
							ViewUtil.unbindReferences(getWindow().getDecorView().findViewById(android.R.id.content));

							if(loadingImage != null){
								ViewUtil.unbindReferences(loadingImage);
							}

							if(galleryCameraBtn != null){
								ViewUtil.unbindReferences(galleryCameraBtn);
							}

							if(relativeLayout0 != null){
								ViewUtil.unbindReferences(relativeLayout0);
							}
						}
						catch(Exception e){}
					}
				});
			}
		}, 100);
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause(){
		super.onPause();

		// Cleared again by the UI-thread runnable posted in onResume.
		Init.onPaused = true;
	}


	@SuppressWarnings({
			"unused", "deprecation"
	})
	@Override
	protected void onResume(){
		super.onResume();

		// After 100 ms, hops through the thread pool and an AsyncTask on a new cached pool back to
		// the UI thread. There it clears onPaused and checks the login before scheduling the
		// gallery.
		Init.handler.postDelayed(new Runnable(){
			public void run() {
				Init.threadPool.submit(new Runnable(){

					public void run() {
						new AsyncTask<Integer, Void, Boolean>(){

							@Override
							protected Boolean doInBackground(Integer... params) {
								// Run on UI thread.
								runOnUiThread(new Runnable(){

									public void run(){

										Init.onPaused = false;

										// Evaluates as (service set and not authenticated) or
										// service null, so either case finishes this screen and
										// starts Login as a MAIN/LAUNCHER intent.
										if(Init.imService != null && !Init.imService.isUserAuthenticated() || Init.imService == null){
											try{
												PhotoSlide.this.finish();
											}
											finally{
												Intent i = new Intent(Init.instance, Login.class);
												i.setAction(Intent.ACTION_MAIN);
												i.addCategory(Intent.CATEGORY_LAUNCHER);
												PhotoSlide.this.startActivity(i);
											}
											return;
										}

										// Shows the gallery 200 ms later, via a short-lived thread
										// that posts back to the UI thread.
										Init.handler.postDelayed(new Runnable(){
											public void run(){
												Thread thread = new Thread(){
													public void run(){
														PhotoSlide.this.runOnUiThread(new Runnable(){

															public void run(){
																showGallery();
															}
														});
													}
												};
												thread.start();
											}
										}, 200L);

										// Stops and hides the spinner after 20 seconds even if
										// showGallery never got there.
										Init.handler.postDelayed(new Runnable(){
											public void run(){
												Thread thread = new Thread(){
													public void run(){
														PhotoSlide.this.runOnUiThread(new Runnable(){

															public void run(){
																hideAnimate();
																stopAnimate();
															}
														});
													}
												};
												thread.start();
											}
										}, 20000L);
									}
								});

								// Returns at once; the real work is in the posted UI runnable, and
								// onPostExecute does nothing.
								return true;
							}

							@Override
							protected void onPostExecute(Boolean result){
							}


						}.executeOnExecutor(Executors.newCachedThreadPool());
					}
				});
			}
		}, 100L);
	}
}
