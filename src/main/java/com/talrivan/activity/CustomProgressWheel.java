/*
 * Shows a spinning wheel over the user's face picture until the screen is told to close. onCreate
 * locks the orientation to the value passed in the intent, starts loading the picture and starts
 * the wheel. Each resume waits 100 ms, then hops through the shared pool and an AsyncTask onto the
 * UI thread. There it sends an unauthenticated user to Login, registers the receiver for STOP_SPIN
 * and arms a two-minute timeout. Either that broadcast or the timeout stops the wheel and finishes
 * the activity. The back key is swallowed, so the user cannot leave by it.
 */
package com.talrivan.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.service.IMService;
import com.talrivan.util.ImageManager;
import com.talrivan.util.PhotoToLoad;
import com.talrivan.util.ViewUtil;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.concurrent.Executors;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CustomProgressWheel extends Activity {
    
    /**
     * Broadcast action the inner receiver listens for. A matching intent that also carries extras
     * stops the wheel and closes this screen.
     */
    public static final String STOP_SPIN = "Stop Spin";
    
    private static final String TAG = "ProgressWheel";

    /**
     * Lets onResume register the receiver once and lets onDestroy unregister only what was
     * registered. It is set before registerReceiver is tried, so it stays true even if that call
     * throws.
     */
    private boolean receiverRegistered = false;
    
    public MessageReceiver messageReceiver = null;
    
    private ProgressWheel pw = null;
    
    private RelativeLayout relativeLayout0 = null;
    
    private ImageView userface = null;
    
    /**
     * The receiver is an inner class, so it is created here with this activity as its outer
     * instance. That is why it is non-null before the first resume.
     */
    public CustomProgressWheel() {
        super();
        messageReceiver = new MessageReceiver();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_wheel);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        relativeLayout0 = (RelativeLayout)findViewById(R.id.relativeLayout0);
        pw = (ProgressWheel)findViewById(R.id.pw_spinner);
        userface = (ImageView)findViewById(R.id.userface);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {                          
            // Reads the orientation the caller passed under CURRENT_ORIENTATION. getInt gives 0
            // when the key is missing, and that 0 is passed on unchanged.
            lockScreenRotation(extras.getInt("CURRENT_ORIENTATION"));
            extras.clear();
        }
        
        loadUserface();
        startSpin();
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch(keyCode) {
            // Returning true consumes the back key release before super.onKeyUp can act on it.
            // This leaves the broadcast and the timeout as the ways to close the screen.
            case KeyEvent.KEYCODE_BACK: {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * Starts the wheel only if it exists and is not already turning, so repeated calls do not
     * restart it.
     */
    private void startSpin() {
        if (pw != null) {
            // This is ProgressWheel.
            if (!pw.isSpinning()) {
                pw.spin();
            }
        }
    }
    
    private void stopSpin() {
        if (pw != null) {
            // This is ProgressWheel.
            pw.stopSpinning();
        }
    }
    
    /**
     * The pool task and the AsyncTask only post the real work to the UI thread and return, so the
     * image lookups run on the UI thread. Pictures are tried in this order: the remote header
     * images centre, left and right; a bundled picture chosen by stored sex; then the default
     * picture. All remote tries share one cache key built from the username.
     */
    private void loadUserface() {
        Init.threadPool.submit(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Integer, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Integer... params) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Asks the uploader for the user's header image folder sized
                                    // to Init.oneHundredTwentyEightDp in each dimension. The three
                                    // file names are appended to this base.
                                    String url = "http://www.messenger-host.example/uploader/image.php?width=" + Init.oneHundredTwentyEightDp + "&height=" + Init.oneHundredTwentyEightDp + "&image=/users/headerimg/" + IMService.username;
                                    Bitmap b = ImageManager.loadBitmap("muserfaceicon_" + IMService.username, url + "/header_center.jpg", 128, 128, 360, true, false, true, true);
                                    
                                    if (b == null) {
                                        b = ImageManager.loadBitmap("muserfaceicon_" + IMService.username, url + "/header_left.jpg", 128, 128, 360, true, false, true, true);
                                        
                                        if (b == null) {
                                            b = ImageManager.loadBitmap("muserfaceicon_" + IMService.username, url + "/header_right.jpg", 128, 128, 360, true, false, true, true);
                                        }
                                    }

                                    // Used only when no remote image loaded. "Male" and "Female"
                                    // pick the matching bundled picture; an empty or any other
                                    // value leaves b null for the default below.
                                    if (b == null) {
                                        String sex = null;
                                        
                                        if (Init.settings != null) {
                                            sex = Init.settings.getString("mSex", "");
                                        }
                                        
                                        if (sex != null && !sex.equals("")) {
                                            if (sex.equals("Male")) {
                                                b = ImageManager.getRoundedCornerBitmap("headerimg_man", R.drawable.userface_man_big, 96, 96, 360, true);
                                            } else if (sex.equals("Female")) {
                                                b = ImageManager.getRoundedCornerBitmap("headerimg_woman", R.drawable.userface_woman_big, 96, 96, 360, true);
                                            }
                                        }
                                    }

                                    // Last fallback, so a picture is still shown when neither a
                                    // remote image nor a sex-based one was found.
                                    if (b == null) {
                                        b = ImageManager.getRoundedCornerBitmap("userface_default", R.drawable.userface_default, 96, 96, 0, true);
                                    }

                                    // FIT_XY is set first so the picture stretches to fill the
                                    // view once PhotoToLoad, run on the pool, places it. Any
                                    // exception in this block is swallowed and leaves the view as
                                    // it was.
                                    if (b != null) {
                                        userface.setScaleType(ImageView.ScaleType.FIT_XY);
                                        Init.threadPool.submit(new PhotoToLoad(b, userface));
                                    }
                                } catch (Exception e) { }
                            }
                        });
                        // Returns as soon as the UI work is posted; it does not wait for the
                        // picture to load.
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) { }
                }.executeOnExecutor(Executors.newCachedThreadPool());
            }
        });
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Shared paused flag; the UI step of onResume clears it again.
        Init.onPaused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only when registered. The finally block resets the flag even if
        // unregisterReceiver throws, so a later resume would register again.
        if (messageReceiver != null && receiverRegistered) {
            try {
                unregisterReceiver(messageReceiver);
            } catch (Exception e) {
            } finally {
                receiverRegistered = false;
            }
        }
        // The rest of the cleanup runs 100 ms later on the pool. Any exception stops the remaining
        // steps without notice.
        Init.handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Init.threadPool.submit(new Runnable() {
                     public void run() {
                        try {
                            ViewUtil.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content), true);
                            ViewUtil.unbindReferences(getWindow().getDecorView().findViewById(android.R.id.content));
                            
                            if (relativeLayout0 != null) {
                                ViewUtil.unbindReferences(relativeLayout0);
                            }
                            
                            if (pw != null) {
                                ViewUtil.unbindReferences(pw);
                            }
                            
                            if (userface != null) {
                                ViewUtil.unbindReferences(userface);                                
                            }

                            // Called from a pool thread, after the views have been unbound.
                            stopSpin();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }, 100);
    }
    
    @Override
    protected void onResume() {
        super.onResume();      
        // Waits 100 ms, then goes pool, then AsyncTask, then UI thread. Everything that touches
        // views and the receiver runs in the innermost runnable.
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
                                        // authenticated. finish comes first, and the finally block
                                        // starts Login as a MAIN/LAUNCHER intent even if finish
                                        // throws. The steps below still run afterwards.
                                        if (Init.imService == null || 
                                        	(Init.imService != null && !Init.imService.isUserAuthenticated())) {
                                            try {
                                                CustomProgressWheel.this.finish();
                                            } finally {
                                                Intent i = new Intent(Init.instance, Login.class);
                                                i.setAction(Intent.ACTION_MAIN);
                                                i.addCategory(Intent.CATEGORY_LAUNCHER);                                                                       
                                                startActivity(i);
                                            }
                                        }
                                        
                                        // Set on every resume, whether or not the Login redirect
                                        // above happened.
                                        Init.splashShown = true;                                        
                                            
                                        if (messageReceiver != null && !receiverRegistered) {
                                            // Marked before registering, so even a failed
                                            // registerReceiver is not retried on later resumes.
                                            receiverRegistered = true;
                                            
                                            IntentFilter i = new IntentFilter();
                                            i.addAction(CustomProgressWheel.STOP_SPIN);
                                            
                                            try {
                                                registerReceiver(messageReceiver, i);
                                            } catch (Exception e) {
                                            }
                                        }
                                        
                                        // 2 * 60 * 1000 = 120000 ms, so after two minutes without
                                        // a STOP_SPIN broadcast the wheel stops and the screen
                                        // closes anyway. Every resume posts another such timer.
                                        Init.handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        stopSpin();
                                                        CustomProgressWheel.this.finish();
                                                    }
                                                });
                                            }
                                        }, 2 * 60 * 1000);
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
    
    /**
     * Passes the caller's value straight to setRequestedOrientation, which fixes the screen to it.
     */
    private void lockScreenRotation(int currentOrienation) {
       setRequestedOrientation(currentOrienation);       
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Handles STOP_SPIN broadcasts for the enclosing activity. Like onResume, it hops through the
     * pool and an AsyncTask onto the UI thread before checking the intent.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @SuppressWarnings("boxing")
    	@Override
        public void onReceive(final Context context, final Intent intent) {
            Init.threadPool.submit(new Runnable() {
                 public void run() {
                    new AsyncTask<Integer, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Integer... params) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "CustomProgressWheel | onReceive...");
                                    
                                    Bundle extra = intent.getExtras();
                                    
                                    // An intent with no extras is ignored even when its action
                                    // matches.
                                    if (extra != null) {
                                        String action = intent.getAction();
                                        
                                        if (action != null && action.equals(CustomProgressWheel.STOP_SPIN)) {
                                            // Goes back through the shared handler and the UI
                                            // thread, so the wheel is stopped before finish runs
                                            // on the main thread.
                                            Init.handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            stopSpin();
                                                            CustomProgressWheel.this.finish();
                                                        }
                                                    });    
                                                }
                                            });                                            
                                        }
                                    }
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
    }
}
