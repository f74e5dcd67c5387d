/*
 * Lets the user choose a profile picture from image files on external storage, or take one with
 * the camera. onCreate starts the loading wheel. Each resume checks that the user is logged in. On
 * the first resume it also schedules showGallery, which lists the files, fills the gallery and
 * sets up the camera button. Choosing an image puts a small rounded copy into FriendList.imageView
 * and keeps a larger copy in FriendList.bitmapToUpload, then closes the screen. redirect decides
 * whether back or close also reopens the tab screen.
 */
package com.talrivan.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.RelativeLayout;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.adapter.ImageAdapter;
import com.talrivan.model.MemberInfo;
import com.talrivan.service.IMService;
import com.talrivan.util.ImageHelper;
import com.talrivan.util.PhotoToLoad;
import com.talrivan.util.ViewUtil;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

@SuppressLint({ "UseValueOf", "UseValueOf" })
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GallerySelection extends Activity {
    
    // Id of the single Close entry that onCreateOptionsMenu adds and onMenuItemSelected handles.
    private static final int CLOSE_ID = 0;
    
    private static final String TAG = "GallerySelection";
    // Request code for the camera intent; onActivityResult handles only this code itself.
    private static final int CAMERA_PIC_REQUEST = 1337;
    
    private ProgressWheel loadingImage = null;
    private RelativeLayout relativeLayout0 = null;
    // Set by showGallery so that later resumes do not rebuild the gallery for this instance.
    private boolean showGalleryLoaded = false;
    // Back reopens the tab screen only while this is true. showGallery clears it; every resume
    // sets it again before possibly scheduling showGallery. So it is false only between the first
    // gallery build and the next resume.
    private boolean redirect = true;
    private Button galleryCameraBtn = null;
    
     
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gallery);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setTitle(R.string.select_gallery);

        loadingImage = (ProgressWheel)findViewById(R.id.loadingImage);
        relativeLayout0 = (RelativeLayout)findViewById(R.id.relativeLayout0);

        startAnimate();          
    }
    
    private void startAnimate() {
        if (loadingImage != null) {
            // This is ProgressWheel.
            if (!loadingImage.isSpinning()) {
                loadingImage.spin();
            }
        }
    }
    
    private void stopAnimate() {
        if (loadingImage != null) {
            // This is ProgressWheel.
            loadingImage.stopSpinning();
        }
    }
    
    private void hideAnimate() {
        if (relativeLayout0 != null) {
            relativeLayout0.setVisibility(View.GONE);
        }
    }
    
    // Fills the gallery from ReadSDCard and wires the item and camera handlers, then hides the
    // loading wheel.
    private void showGallery() {
        redirect = false;
        showGalleryLoaded = true;               
        Gallery g = (Gallery)findViewById(R.id.gallery);                       
        g.setAdapter(new ImageAdapter(GallerySelection.this, ReadSDCard()));
                        
        g.setOnItemClickListener(new AdapterView.OnItemClickListener() {            
            @SuppressLint("UseValueOf")
			@Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Log.d(TAG, "GallerySelection | onItemClick position=" + position);
                // The path is looked up through MemberInfo.IAADAPTER by position, not through the
                // adapter built just above.
                Bitmap bitmapTemp = ImageHelper.decodeFile(MemberInfo.IAADAPTER.getFileListItem(position));                
                
                if (bitmapTemp != null) {
                    Float width = new Float(bitmapTemp.getWidth());
                    Float height = new Float(bitmapTemp.getHeight());
                    // Aspect ratio of the source; for a 1200x800 image this is 1.5.
                    Float ratio = width/height;
                    
                    Bitmap b = Bitmap.createScaledBitmap(bitmapTemp, bitmapTemp.getWidth(), bitmapTemp.getHeight(), true);
                    
                    if (b != null) {
                        @SuppressWarnings("boxing")
						final Bitmap bm = IMService.imageHelperSE.exe(new ImageHelper.ImageHelperSerialExecutor.Params(null, b, (int)(96 * ratio), 96, 12, false, false, "getRoundedCornerBitmap", false));

                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        
                        // Both scale factors aim for a height of 309 px with the width kept in
                        // proportion. For 1200x800: (int)(309 * 1.5) = 463, 463 / 1200 ≈ 0.386 and
                        // 309 / 800 ≈ 0.386, giving about 463x309.
                        float scaleWidth = ((int)(309 * ratio)) / width;
                        float scaleHeight = 309 / height;
                        
                        Matrix matrix = new Matrix();
                        matrix.postScale(scaleWidth, scaleHeight); 
                        
                        final Bitmap btu = Bitmap.createBitmap(bitmapTemp, 0, 0, bitmapTemp.getWidth(), bitmapTemp.getHeight(), matrix, true);
                        
                        // The source is only released once the upload copy exists.
                        if (btu != bitmapTemp && !bitmapTemp.isRecycled()) {
                            bitmapTemp.recycle();
                        }
                        
                        if (bm != null) {
                            // Set this to true so that we can check it. If it is 
                            // true then we can go ahead and set the bitmap.
                            FriendList.imageViewChange = true;
                            Init.threadPool.submit(new PhotoToLoad(bm, FriendList.imageView));
                        }
                        
                        if (btu != null) {
                            // Set value for future use.
                            FriendList.bitmapToUpload = btu;
                        }
                    }
                }
                
                // Runs whether or not the file could be decoded, so an unreadable file just closes
                // the screen.
                GallerySelection.this.finish();
            }
        });
   
        galleryCameraBtn = (Button)findViewById(R.id.gallery_camera_button);
       
        // Without a camera the button is disabled and removed from the layout. Otherwise, lifting
        // a finger off it launches the image capture intent.
        if (!ImageHelper.isCameraPresent()) {
            galleryCameraBtn.setEnabled(false);
            galleryCameraBtn.setVisibility(View.GONE);
        } else {
            galleryCameraBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {                        
                    // Acting only on ACTION_UP launches the camera once per press. Returning false
                    // lets the button handle the touch as usual.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        GallerySelection.this.startActivityForResult(i, CAMERA_PIC_REQUEST); 
                    }
                    return false;
                }
            });
        }

        // The gallery is ready at this point, so the loading layout is hidden and the wheel stops
        // without waiting for the 20 s fallback in onResume.
        hideAnimate();
        stopAnimate();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        
        // Close option.
        menu.add(0, CLOSE_ID, 0, R.string.close).setIcon(R.drawable.ic_menu_lock_power_off);

        return result;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        
        // Close finishes the screen. The finally block then sends the tab intent when the friend
        // list is loaded, even if finish throws. A cancelled pending intent is ignored.
        switch (item.getItemId()) { 
            case CLOSE_ID: {
                // Close this screen.  
                try {
                    finish();
                } finally {
                    if (Init.showFriendListLoaded) {
                        try {
                            Init.multiPurposeTabPendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                return true;
            }
        }

        return super.onMenuItemSelected(featureId, item);
    }    
    
    // Scans only one level below the external storage root: each entry there that can be listed as
    // a directory. Files directly in the root, and deeper folders, are not included. The list is
    // empty when storage or its listing is unavailable.
    private List<String> ReadSDCard() {
        List<String> tFileList = new ArrayList<String>();
        File f = Environment.getExternalStorageDirectory();
       
        if (f == null) return tFileList;
        
        File[] fs = f.listFiles();
        
        if (fs == null) return tFileList;
        
        if (fs.length > 0) {
        	String[] imageExtensions = {"png", "jpeg", "jpg", "bmp", "gif"};
        	
            for (int i = 0; i < fs.length; i++) {
                File file = fs[i];
                
                if (file != null) {
                    File[] listOfFiles = file.listFiles();
                    
                    if (listOfFiles == null) continue;                   
                    
                    for (File files : listOfFiles) {
                    	for (String ext : imageExtensions) {
	                        // endsWith is case-sensitive, so "photo.JPG" is skipped. No name ends
	                        // with two of these extensions, so each file is added at most once.
	                        if (files != null && files.getName()!= null && files.getName().endsWith("." + ext)) {
	                            Log.d(TAG, "GallerySelection | tFileList.add[" + file.getAbsolutePath() + "/" + files.getName() + "]");
	                            tFileList.add(file.getAbsolutePath() + "/" + files.getName());
	                        }
                    	}
                    }
                }
            }
        }
        
        return tFileList; 
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        // The camera returns its image as the "data" extra. The same thumbnail is used both for
        // display and for upload. The screen finishes whenever this request returns, with or
        // without a picture, since resultCode is not checked.
        if (requestCode == CAMERA_PIC_REQUEST) {
            if (i != null && i.getExtras() != null && i.getExtras().get("data") != null) {               
                Bitmap thumbnail = (Bitmap)i.getExtras().get("data");

                if (thumbnail != null) {
                    // Set this to true so that we can check it. If it is 
                    // true then we can go ahead and set the bitmap.
                    FriendList.imageViewChange = true;
                    Init.threadPool.submit(new PhotoToLoad(thumbnail, FriendList.imageView));
                    
                    // Set value for future use.
                    FriendList.bitmapToUpload = thumbnail;
                }
            }    
            
            GallerySelection.this.finish();
        } else {
            super.onActivityResult(requestCode, resultCode, i);
        }
    }
    
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        switch(keycode) {
            // Returning true consumes the back key after the screen is finished. The tab screen is
            // reopened only under the redirect and friend-list conditions.
            case KeyEvent.KEYCODE_BACK: {  
                try {
                    finish();
                } finally {
                    if (redirect) {
                        if (Init.showFriendListLoaded) {                    	
                            try {
                                Init.multiPurposeTabPendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                }
                
                return true;
            }
        }

        return super.onKeyDown(keycode, event);
    }
    
    @Override
    protected void onDestroy() {
        // View cleanup waits 100 ms and then runs on a pool thread. Any exception silently skips
        // the remaining unbind steps.
        super.onDestroy();
        Init.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Init.threadPool.submit(new Runnable() {
                     public void run() {
                        try {
                            ViewUtil.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content), true);
                            ViewUtil.unbindReferences(getWindow().getDecorView().findViewById(android.R.id.content));
                            
                            if (GallerySelection.this.loadingImage != null) {
                                ViewUtil.unbindReferences(loadingImage);                                
                            }
                                                        
                            if (galleryCameraBtn != null) {
                                ViewUtil.unbindReferences(GallerySelection.this.galleryCameraBtn);
                            }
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
        // Waits 100 ms, then goes pool, then AsyncTask, then UI thread, as the other screens do.
        // Everything that touches views runs in the innermost runnable.
        Init.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Init.threadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        new AsyncTask<Integer, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Integer... params) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Init.onPaused = false;
                                                                    
                                        // True when there is no service or its user is not
                                        // authenticated. The finally block starts Login even if
                                        // finish throws, and the steps below still run.
                                        if (Init.imService == null || 
                                        	(Init.imService != null && !Init.imService.isUserAuthenticated())) {
                                            try {
                                                GallerySelection.this.finish();
                                            } finally {
                                                Intent i = new Intent(Init.instance, Login.class);
                                                i.setAction(Intent.ACTION_MAIN);
                                                i.addCategory(Intent.CATEGORY_LAUNCHER);                                                               
                                                startActivity(i);
                                            }
                                        }
                                        
                                        // Re-arms back and close redirection on every resume,
                                        // including after the gallery was already shown.
                                        redirect = true;

                                        if (!showGalleryLoaded) {
                                            // The gallery is built 500 ms later on the UI thread,
                                            // and only the first time for this instance.
                                            Init.handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showGallery();
                                                        }
                                                    });
                                                }
                                            }, 500);
                                        }
                                        
                                        // 20000 ms = 20 s fallback that hides the loading wheel
                                        // even if showGallery has not finished by then.
                                        Init.handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hideAnimate();
                                                        stopAnimate();
                                                    }
                                                });
                                            }
                                        }, 20000);
                                    }
                                });
                                return true;
                            }
                
                            @Override
                            protected void onPostExecute(Boolean result) { 
                            }
                        }.executeOnExecutor(Executors.newCachedThreadPool());
                    }
                });
            }
        }, 100);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);        
    }
}
