/*
 * Decides how icons that may be locked are shown and what a tap on them does. If the user has
 * enough credits, a tap spends them to unlock the icon; otherwise it opens the credits store
 * activity. The unlock sequence deducts credits, fades the icon to full opacity while its lock
 * fades out, fades the balance text out and back in with the new number, and plays a sound. After
 * 1200 ms the item click listener receives the tap's context. Opening the store, from a tap or
 * from the balance button, records which of the two launched it and starts a 100 ms poll on the
 * anchor view. Once that poll has seen the store activity running and then stopped, the balance is
 * re-read; if it changed and the icon that opened the store is now affordable, the unlock
 * completes.
 */
package com.teltevik.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.billing.TeltevikCreditsStoreActivity;

import java.util.UUID;

public class TeltevikLockedIconHelper {

    /**
     * Total length of the balance animation from getCreditsChangeAnimation: a 300 ms fade-out
     * followed by a 300 ms fade-in. After a return from the store, the unlock sequence is delayed
     * by this amount so the balance animation finishes first.
     */
    private static final int CREDITS_CHANGE_ANIMATION_TIME = 600;
    private static final String TAG = "TeltevikLockedIconHelper";
    /**
     * Delay in milliseconds between polls of whether the store activity is still running.
     */
    protected static final long CHECK_RETURN_FROM_STORE_INTERVAL = 100;
    // The following three fields are indicators for various states we're in, and of actions to take when
    // the credit store is closed.
    private boolean launchedStoreFromTryingToUnlockIcon = false;
    private boolean launchedStoreFromButton = false;
    /**
     * Sum of the anchor's screen y and the bottom of the visible frame, taken just before the
     * keyboard is hidden for a store launch. On return it is compared to decide whether to toggle
     * the keyboard again.
     */
    private int verticalLocationOfAnchorOnScreenBeforeStoreLaunched = 0;

    private OnStoreAboutToLaunchListener mStoreLaunchListener;
    private OnItemContainingLockedIconClickListener mOnItemContainingLockedIconClickListener = null;
    private View mAnchorView;
    private JsonParser mParser = null;
    private TextView mCreditsBalanceButton;
    private PopupWindow mPopup;
    private String mSourceScreen;
    /**
     * Set once the poll has seen the store activity running. Only a running-then-stopped change
     * counts as a return, so a poll that fires before the store activity starts keeps waiting
     * instead of reporting an immediate return.
     */
    private boolean mDetectedStoreOpened = false;
    private NonThrowingRunnable mCheckReturnFromStoreRunnable;
    private Context mContext;

    /**
     * Unlock data of the icon whose tap opened the store, or null when the balance button opened
     * it. onReturnFromStore copies it and then clears it.
     */
    private CompleteIconUnlockSequenceData lastCompleteIconUnlockSequenceData = null;

    /**
     * Throws IllegalArgumentException when clickListener, popup or creditsBalanceButton is null. A
     * null parser turns locking off: icons show no lock and every click passes straight to the
     * listener. The store flow calls into the anchor view and the context, so both must be set for
     * store launches to work. The return-from-store poll is built here but only posted when the
     * store launches.
     */
    public TeltevikLockedIconHelper(final JsonParser parser, final OnItemContainingLockedIconClickListener clickListener,
            OnStoreAboutToLaunchListener storeLauchListener, TextView creditsBalanceButton, PopupWindow popup, View anchorView,
            boolean showCreditsIfStoreIsEnabled, Context context, String sourceScreen) {

        validateConstructorParam(clickListener, "clickListener");
        validateConstructorParam(popup, "popup");
        validateConstructorParam(creditsBalanceButton, "creditsBalanceButton");

        mParser = parser;
        mOnItemContainingLockedIconClickListener = clickListener;
        mPopup = popup;
        mCreditsBalanceButton = creditsBalanceButton;
        mStoreLaunchListener = storeLauchListener;
        mContext = context;
        mSourceScreen = sourceScreen;
        mAnchorView = anchorView;

        setupCreditsBalanceButton(showCreditsIfStoreIsEnabled);
        setupCheckReturnedFromStore();
    }

    /**
     * 
     * @param iconImageView
     * 
     *            image view that holds the view of the icon.
     * @param lockerView
     *            ImageView that is placed on top of the icon if the icon is locked.
     * @param data
     *            IconData of the specified icon
     */
    @SuppressLint("NewApi")
    public void setIconAndLockVisibility(ImageView iconImageView, ImageView lockerView, IconData data) {
        // An icon counts as locked only when a parser exists, data is present and the store
        // manager reports it locked; in every other case the lock overlay is hidden.
        if (mParser == null || data == null || !TeltevikStoreManager.isIconLocked(data)) {
            lockerView.setVisibility(View.GONE);
        } else {
            lockerView.setVisibility(View.VISIBLE);
            // From API 11, View.setAlpha takes a float from 0 to 1. Older versions use
            // ImageView.setAlpha with an int from 0 to 255, so the fraction is scaled; for
            // example, 0.4 becomes (int)(0.4 * 255) = 102.
            if(Utils.isAndroidVersionAtLeast(11)) {
                iconImageView.setAlpha(TeltevikPrivateConfig.getInstance().lockedIconAlpha);
            } else {
                iconImageView.setAlpha((int)(TeltevikPrivateConfig.getInstance().lockedIconAlpha * 255));
            }
        }
    }

    /**
     * Should be called when an Aniway is clicked. If the Aniway is not locked, calls the onItemClick listener
     * with the given context. If the Aniway is locked and the user can buy it, starts a sequence of events:
     * - unlocks the aniway and decreases the user's credits
     * - shows a fade-in animation of the icon and a fade-out animation of the lock
     * - shows a fade-out and fade-in animation of the credits balance, updating it to the new number of credits
     * - plays an unlock sound
     * And then, once the animations finish, calls the onItemClick listener with the given context.
     * 
     * If the Aniway is locked and the user cannot buy it, launches the credits store.
     * 
     * 
     * @param imageView
     *            The image View of the icon.
     * @param lockerView
     *            The lock view on the icon if the Aniway is locked.
     * @param iconData
     *            The data of the icon.
     * @param iconClickedContext
     *            The context to send to the onItemClickListener.
     */
    public void onIconClicked(ImageView imageView, ImageView lockerView, IconData iconData, Object iconClickedContext) {

        // Without a parser or icon data, the click is never treated as locked.
        if (mParser == null || iconData == null) {
            callOnItemClickedListener(iconClickedContext);
        } else {
            if (TeltevikStoreManager.isIconLocked(iconData)) {
                CompleteIconUnlockSequenceData completeUnlockData = new CompleteIconUnlockSequenceData(iconData, lockerView, imageView,
                        iconClickedContext);

                // The user has enough credits, so unlock the icon right away
                if (TeltevikStoreManager.canUserBuyIcon(iconData)) {
                    // Clears any state left from an earlier store launch, so a later return from
                    // the store does not complete an unlock that was pending from before.
                    resetLaunchedStoreParams();
                    completeUnlockIconSequence(completeUnlockData);
                } else {
                    // Starting credit store activity
                    try {
                        // Errors from starting the activity are logged and swallowed, so the tap
                        // then has no visible effect.
                        launchCreditsStore(completeUnlockData);
                    } catch (Throwable ex) {
                        Log.e(true, TAG, "Error starting Store activity folowing trying to unlock icon", ex);
                    }
                }
            } else {
                // icon not locked, just pass the click on to the listener
                callOnItemClickedListener(iconClickedContext);
            }
        }
    }

    public JsonParser getDataParser() {
        return mParser;
    }

    public Context getContext() {
        return mContext;
    }

    /* Private methods */

    private void setupCheckReturnedFromStore() {
        // Runs on the anchor view's message queue every CHECK_RETURN_FROM_STORE_INTERVAL ms. It
        // keeps rescheduling until it has seen the store running at least once. The first poll
        // after that which finds the store stopped clears the flag, stops rescheduling and calls
        // onReturnFromStore.
        mCheckReturnFromStoreRunnable = new NonThrowingRunnable(TAG, "while checking if returned from store", "") {
            @Override
            public void innerRun() {
                if (TeltevikCreditsStoreActivity.sIsRunning) { // still in store
                    mDetectedStoreOpened = true;
                    mAnchorView.postDelayed(mCheckReturnFromStoreRunnable, CHECK_RETURN_FROM_STORE_INTERVAL);
                } else { // not in store
                    if (!mDetectedStoreOpened) { // never detected store opened, will look again...
                        mAnchorView.postDelayed(mCheckReturnFromStoreRunnable, CHECK_RETURN_FROM_STORE_INTERVAL);
                    } else { // detected store opened once, but not now, which means store has closed
                        mDetectedStoreOpened = false;
                        onReturnFromStore();
                    }
                }
            }
        };
    }

    private void onReturnFromStore() {
        try {

            Log.i(TAG, "Returning from store..");

            // If the anchor position or the visible frame differs from the value recorded at
            // launch, the soft keyboard is toggled. Example: anchor y 600 and frame bottom 1000
            // give 1600 at launch; if the frame bottom reads 1800 on return, the sum 2400 differs
            // and the keyboard is toggled.
            if (verticalLocationOfAnchorOnScreenBeforeStoreLaunched != getAnchorViewLocationOnScreen()) {
                InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.toggleSoftInputFromWindow(mAnchorView.getApplicationWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
                }
            }

            if (mStoreLaunchListener != null) {
                mStoreLaunchListener.onStoreClosing();
            }

            // The flags and pending unlock data are copied before they are reset. The runnable
            // posted below reads them later, and a new store launch in between would overwrite the
            // fields.
            boolean wasLaunchedStoreFromTryingToUnlockIcon = launchedStoreFromTryingToUnlockIcon;
            boolean wasLaunchedStoreFromButton = launchedStoreFromButton;
            final CompleteIconUnlockSequenceData completeIconUnlockSequenceDataLocal = lastCompleteIconUnlockSequenceData;

            resetLaunchedStoreParams();

            // If the credits balance changed while in the store, animate the balance change and, if the store
            // was launched by trying to unlock an icon that can now be bought, complete the unlock sequence.
            if (wasLaunchedStoreFromTryingToUnlockIcon || wasLaunchedStoreFromButton) {

                // The displayed text still holds the balance from before the store. If it cannot
                // be parsed it counts as 0, so any nonzero current balance triggers the animation.
                int lastCreditsBalance = 0;
                try {
                    lastCreditsBalance = Integer.parseInt(mCreditsBalanceButton.getText().toString());
                } catch (NumberFormatException e) {
                    Log.e(true, TAG, "Could not convert the credits balance in the popup to an integer", e);
                }
                // Example: the button shows 3 and the store manager now reports 13, so the balance
                // animates from 3 to 13. Equal values skip both the animation and the pending
                // unlock.
                if (lastCreditsBalance != TeltevikStoreManager.getUserCreditsLeft()) {
                    mAnchorView.post(new NonThrowingRunnable(TAG, "changing credits value", "") {
                        @Override
                        public void innerRun() {
                            if (!mCreditsBalanceButton.isShown()) {
                                Log.e(true, TAG, "The credits balance view is not showing althogh credits sum was changed");
                            }
                            final AnimationSet creditsChangeAnimation = getCreditsChangeAnimation();
                            final int creditsChangeDuration = CREDITS_CHANGE_ANIMATION_TIME;
                            mCreditsBalanceButton.startAnimation(creditsChangeAnimation);
                            // Only a store opened by tapping a locked icon goes on to unlock that
                            // icon, and only if the new balance now covers it. The unlock waits
                            // CREDITS_CHANGE_ANIMATION_TIME so that its own balance animation
                            // starts after this one ends.
                            if (wasLaunchedStoreFromTryingToUnlockIcon) {
                                if (TeltevikStoreManager.canUserBuyIcon(completeIconUnlockSequenceDataLocal.icon)) {
                                    mAnchorView.postDelayed(new NonThrowingRunnable(TAG, "completing unlock sequence", "") {
                                        @Override
                                        public void innerRun() {
                                            completeUnlockIconSequence(completeIconUnlockSequenceDataLocal);
                                        }
                                    }, creditsChangeDuration);
                                } else {
                                    Log.w(true, TAG, "Returning from store, credits amount changed, but still cannot unlock icon: "
                                            + completeIconUnlockSequenceDataLocal.icon.getFileName() + " . Available credits: "
                                            + TeltevikStoreManager.getUserCreditsLeft());
                                }
                            }
                        }
                    });
                }
            }

        } catch (Exception e) {
            Log.e(true, TAG, "Error in global layout change", e);
        }
    }

    private void setupCreditsBalanceButton(boolean showCreditsIfStoreIsEnabled) {
        // The balance button appears only when the caller asks for it and the store is enabled;
        // its text starts at the current credit count.
        if (showCreditsIfStoreIsEnabled && TeltevikStoreManager.isStoreEnabled()) {
            mCreditsBalanceButton.setVisibility(View.VISIBLE);
            mCreditsBalanceButton.setText(Integer.toString(TeltevikStoreManager.getUserCreditsLeft()));
            mCreditsBalanceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // With disableCreditStoreIcon set, a plain click only logs and a long
                        // click opens the store. Without it, a plain click opens the store and the
                        // long click returns false, leaving the press unconsumed.
                        if (TeltevikPrivateConfig.getInstance().disableCreditStoreIcon) {
                            Log.v(TAG, "Credit store balance button is disabled");
                        } else {
                            launchCreditsStore(null);
                        }
                    } catch (Throwable ex) {
                        Log.e(true, TAG, "Error starting Store activity following a click on the store balance", ex);
                    }
                }
            });
            mCreditsBalanceButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        if (TeltevikPrivateConfig.getInstance().disableCreditStoreIcon) {
                            launchCreditsStore(null);
                            return true;
                        }
                    } catch (Throwable ex) {
                        Log.e(true, TAG, "Error starting Store activity following a long click on the store balance", ex);
                    }
                    return false;
                }
            });
        } else {
            mCreditsBalanceButton.setVisibility(View.GONE);
        }
    }

    @SuppressLint("NewApi")
    private void completeUnlockIconSequence(final CompleteIconUnlockSequenceData completeIconUnlockSequenceData) throws IllegalStateException {
        // The unlock runs only while the popup is showing; otherwise nothing is spent or animated.
        if (mPopup != null && !mPopup.isShowing()) {
            Log.w(true, TAG, "Received request to complete unlock sequence, but the popup is no longer showing");
        } else {

            // Credits are deducted before the balance animation is built, so the text set when the
            // fade-out ends shows the new balance.
            TeltevikStoreManager.unlockIconAndDecreaseCredits(mSourceScreen, completeIconUnlockSequenceData.icon);
            if (!mCreditsBalanceButton.isShown()) {
                Log.e(true, TAG, "The credits balance view is not showing althogh credits sum was changed");
            }

            AnimationSet creditsChangeAnimation = getCreditsChangeAnimation();

            // The view's own alpha goes to full first, so the fade-in alone controls how dim the
            // icon looks and the icon stays fully opaque after the animation.
            if(Utils.isAndroidVersionAtLeast(11)) {
                completeIconUnlockSequenceData.img.setAlpha(1.0F);
            } else {
                completeIconUnlockSequenceData.img.setAlpha(255);
            }
            AlphaAnimation fadeInAnimation = new AlphaAnimation(TeltevikPrivateConfig.getInstance().lockedIconAlpha, 1.0f);
            fadeInAnimation.setDuration(1200);
            fadeInAnimation.setStartOffset(0);
            fadeInAnimation.setInterpolator(new AccelerateInterpolator());

            // The lock's fade-out does not fill after, so the lock would show again when it ends.
            // The delayed runnable below hides it once the 1200 ms have passed.
            AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0);
            fadeOutAnimation.setDuration(1200);
            fadeOutAnimation.setStartOffset(0);
            fadeOutAnimation.setInterpolator(new DecelerateInterpolator());

            completeIconUnlockSequenceData.img.startAnimation(fadeInAnimation);
            completeIconUnlockSequenceData.lock.startAnimation(fadeOutAnimation);
            mCreditsBalanceButton.startAnimation(creditsChangeAnimation);
            try {
                // unlock icon sound
                MediaPlayer mp = MediaPlayer.create(completeIconUnlockSequenceData.img.getContext(), R.raw.teltevik_unlock_icon_sound);
                if (mp == null) {
                    Log.e(true, TAG, "Failed to create media player for the unlock icon");
                } else {
                    mp.start();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // release the resources
                            try {
                                mp.release();
                            } catch (Throwable e) {
                                Log.e(true, TAG, "Caught Exception while completing playing a sound");
                            }
                        }
                    });
                }
            } catch (Throwable e) {
                Log.e(true, TAG, "Caught exception while creating media player for the unlock icon");
            }

            // Fires after the 1200 ms icon and lock animations. It hides the lock for good and
            // then passes the original click context to the listener, so the item is used only
            // after the unlock has been shown.
            completeIconUnlockSequenceData.img.postDelayed(new NonThrowingRunnable(TAG, "conmpleting unlock icon sequence after animations finish",
                    "") {
                @Override
                public void innerRun() {
                    completeIconUnlockSequenceData.lock.setVisibility(View.GONE);
                    callOnItemClickedListener(completeIconUnlockSequenceData.iconClickedContext);
                }
            }, 1200);

        }
    }

    /**
     * Each child runs 300 ms; the fade-in starts when the fade-out ends. AnimationSet(false) keeps
     * each child's own interpolator. The balance text is replaced when the fade-out child ends.
     */
    private AnimationSet getCreditsChangeAnimation() {
        AnimationSet s = new AnimationSet(false);

        AlphaAnimation creditsBalancefadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        creditsBalancefadeInAnimation.setDuration(300);
        // The 300 ms offset makes the fade-in start when the fade-out ends, giving 600 ms in all.
        // Fill-before is off, so its zero alpha is not applied during the first 300 ms while the
        // fade-out runs.
        creditsBalancefadeInAnimation.setStartOffset(300);
        creditsBalancefadeInAnimation.setFillEnabled(true);
        creditsBalancefadeInAnimation.setFillBefore(false);
        creditsBalancefadeInAnimation.setInterpolator(new AccelerateInterpolator());

        AlphaAnimation creditsBalanceFadeOutAnimation = new AlphaAnimation(1.0f, 0);
        creditsBalanceFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // Replacing the text at the invisible midpoint makes the old number fade out
                    // and the new one fade in. The balance is re-read here, so it includes any
                    // deduction made before the animation started.
                    mCreditsBalanceButton.setText(Integer.toString(TeltevikStoreManager.getUserCreditsLeft()));
                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caught an Exception in onAnimationEnd", ex);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        creditsBalanceFadeOutAnimation.setDuration(300);
        creditsBalanceFadeOutAnimation.setStartOffset(0);
        creditsBalanceFadeOutAnimation.setFillEnabled(true);
        creditsBalanceFadeOutAnimation.setFillAfter(false);
        creditsBalanceFadeOutAnimation.setInterpolator(new DecelerateInterpolator());

        s.addAnimation(creditsBalanceFadeOutAnimation);
        s.addAnimation(creditsBalancefadeInAnimation);
        s.setRepeatCount(0);
        return s;
    }

    private void callOnItemClickedListener(Object iconClickContext) {
        if (mOnItemContainingLockedIconClickListener != null) {
            mOnItemContainingLockedIconClickListener.onItemClick(iconClickContext);
        }
    }

    /**
     * A null completeUnlockData means the balance button opened the store. Otherwise a locked icon
     * did, and its file name goes into the intent and both analytics events.
     */
    private void launchCreditsStore(CompleteIconUnlockSequenceData completeUnlockData) {

        boolean followingClickOnStoreBalance = (completeUnlockData == null);
        // Starting credit store activity
        Intent creditsStoreIntent = new Intent(mCreditsBalanceButton.getContext(), TeltevikCreditsStoreActivity.class);
        creditsStoreIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        creditsStoreIntent.putExtra("com.teltevik.GENERATED_BY_TRYING_TO_UNLOCK_ICON", !followingClickOnStoreBalance);
        String iconPath = null;
        if (!followingClickOnStoreBalance) {
            iconPath = completeUnlockData.icon.getFileName();
            creditsStoreIntent.putExtra("com.teltevik.ICON_TRYING_TO_UNLOCK", iconPath);
        }
        // A fresh id is made for each launch; the same id goes to the store activity as an extra
        // and to the launch analytics event.
        final String id = UUID.randomUUID().toString();
        creditsStoreIntent.putExtra("com.teltevik.ID", id);
        creditsStoreIntent.putExtra("com.teltevik.SOURCE_SCREEN", mSourceScreen);

        int creditsBalance = TeltevikStoreManager.getUserCreditsLeft();
        GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Store", "Open Store",
                followingClickOnStoreBalance ? "clicked on store balance" : iconPath, creditsBalance);
        AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.launchingStore, id, creditsBalance, 0, 0,
                !followingClickOnStoreBalance, !followingClickOnStoreBalance ? iconPath : null, mSourceScreen,
                null, null, null);

        if (mStoreLaunchListener != null) {
            mStoreLaunchListener.onStoreAboutToLaunch();
        }
        // State is recorded before the keyboard is hidden and the activity started. This way the
        // anchor position reflects the screen as it was, and onReturnFromStore finds the flags
        // set.
        setLaunchedStoreParams(completeUnlockData);
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(mAnchorView.getApplicationWindowToken(), 0);
        }

        Context context = followingClickOnStoreBalance ? mCreditsBalanceButton.getContext() : completeUnlockData.img.getContext();
        context.startActivity(creditsStoreIntent);

        try {
            // Starts the return-from-store poll. It may run before the store activity reports
            // itself running, which is why the poll waits for mDetectedStoreOpened.
            mAnchorView.post(mCheckReturnFromStoreRunnable);
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in posting mCheckReturnFromStoreRunnable", ex);
        }

        Log.i(TAG, new StringBuilder().append("Starting the credits store " + (followingClickOnStoreBalance ? "following a click on the store balance" : ""))
                .toString());
    }

    private void setLaunchedStoreParams(CompleteIconUnlockSequenceData completeUnlockData) {
        boolean followingClickOnStoreBalance = (completeUnlockData == null);
        // Exactly one of the two flags is set: the icon flag when unlock data is given, the button
        // flag when it is null.
        launchedStoreFromTryingToUnlockIcon = !followingClickOnStoreBalance ? true : false;
        launchedStoreFromButton = followingClickOnStoreBalance;
        lastCompleteIconUnlockSequenceData = completeUnlockData;
        verticalLocationOfAnchorOnScreenBeforeStoreLaunched = getAnchorViewLocationOnScreen();
    }

    private void resetLaunchedStoreParams() {
        // The recorded anchor position is left as is, because the next launch overwrites it before
        // onReturnFromStore reads it again.
        launchedStoreFromTryingToUnlockIcon = false;
        launchedStoreFromButton = false;
        lastCompleteIconUnlockSequenceData = null;
    }

    private void validateConstructorParam(Object param, String paramName) {
        if (param == null) {
            throw new IllegalArgumentException("Null param: " + paramName);
        }
    }

    /**
     * Adds the anchor's y on screen to the bottom of the window's visible frame, so the sum
     * changes if either one moves. Example: y 500 and bottom 1920 give 2420.
     */
    private int getAnchorViewLocationOnScreen() {
        Rect r = new Rect();
        mAnchorView.getWindowVisibleDisplayFrame(r);
        int[] loc = new int[2];
        mAnchorView.getLocationOnScreen(loc);
        return loc[1] + r.bottom;
    }

    /**
     * This class is, essentially, a struct used to save the data which is passed to the final part of the
     * unlock icon sequence.
     * 
     *
     */
    private class CompleteIconUnlockSequenceData {
        final Object iconClickedContext;
        final ImageView img;
        final ImageView lock;
        final IconData icon;

        public CompleteIconUnlockSequenceData(IconData icon, ImageView lock, ImageView img, Object iconClickedContext) {
            super();
            this.iconClickedContext = iconClickedContext;
            this.img = img;
            this.lock = lock;
            this.icon = icon;
        }
    }

    /**
     * Set in the ctor of the Helper, will be called when an item should handle its click.
     * 
     */
    public interface OnItemContainingLockedIconClickListener {

        /**
         * Fired if the Aniway was clicked, and it should be used (unlocked)
         * 
         * @param data
         *            The same context that was passed to {@link TeltevikLockedIconHelper#onIconClicked}.
         */
        public void onItemClick(Object data);
    }

    /**
     * Both callbacks are optional. onStoreAboutToLaunch runs in launchCreditsStore before the
     * store activity starts, and onStoreClosing runs in onReturnFromStore before the balance is
     * checked.
     */
    public interface OnStoreAboutToLaunchListener {

        /**
         * called (if exists) when the store is about to be launched.
         * 
         */
        public void onStoreAboutToLaunch();
        
        
        /**
         * called (if exists) when returning from the store.
         * 
         */
        public void onStoreClosing();
    }
}
