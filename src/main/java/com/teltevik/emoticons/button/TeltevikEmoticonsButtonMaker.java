/*
 * Turns a caller-supplied view into a toggle that opens an emoticon picker popup at the bottom of
 * a parent layout and inserts picked icons into a TeltevikEditText.
 * makeButtonTeltevikEmoticonsButton must run first: it stores the views, inflates the popup
 * content once, and wires the button's listeners plus a global layout listener that measures the
 * soft keyboard's height. Each click that opens the picker builds a new PopupWindow sized to the
 * last measured height, fills a category pager and adds the window to a static set shared by all
 * instances, which dismissAllOpenedButtonPopups and isEmoticonsButtonShowing read. The button
 * image and a placeholder view (or bottom padding) switch between smiley, keyboard and collapse
 * states as the popup and keyboard appear and disappear. The inner LastPagesLocation remembers the
 * last viewed category across openings and reports screen views to analytics.
 */
package com.teltevik.emoticons.button;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import teltevik.android.support.v4.view.TeltevikDirectionalViewPager;

import com.teltevik.Teltevik;
import com.teltevik.TeltevikEditText;
import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.data.TeltevikBackendSyncChecker;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStoreManager;
import com.teltevik.data.JsonParser;
import com.teltevik.data.Phrase;
import com.teltevik.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Both store listener callbacks are implemented with empty bodies.
 */
public class TeltevikEmoticonsButtonMaker implements TeltevikLockedIconHelper.OnStoreAboutToLaunchListener {

    private static final String TAG = "TeltevikEmoticonsButtonMaker";
    /**
     * Interval between repeated deletes while backspace is held: 100 ms gives about ten deletions
     * per second.
     */
    private static final long DELETE_DELAY_MILIS = 100;
    /**
     * Wall-clock time at which the popup was last opened; the dismiss listener reports the time
     * spent in the popup from this value.
     */
    protected long mStartUserInPopupTime;

    private ViewGroup mParentLayout;
    private Context mContext;
    private TeltevikEditText mEditText;
    private View mButton;

    /**
     * When true and there is no placeholder, the parent layout's bottom padding reserves the space
     * instead.
     */
    private boolean mUsePadding;

    private View popUpView;
    private PopupWindow popupWindow;
    private TabPageIndicator mIndicator;
    private EmoticonCategoriesPagerAdapter mPagerAdapter;
    private Runnable mDeleteRunnable ;
    /**
     * Last height above 100 px accepted by changeKeyboardHeight; it sizes both the popup and the
     * placeholder.
     */
    private int keyboardHeight;
    /**
     * Written only by the global layout listener; setupPopUpView reads it to pick how the popup is
     * laid out.
     */
    private boolean isKeyBoardVisible;
    
    private TeltevikLockedIconHelper.OnItemContainingLockedIconClickListener mOnItemContainingLockedIconClickListener;
    
    /**
     * Sized to keyboardHeight and shown to reserve space at the bottom of the layout while the
     * popup is open without the soft keyboard.
     */
    private LinearLayout emoticonsPlaceholder;

    private JsonParser mParser;

    private LastPagesLocation mLastPagesLocation;

    /**
     * Last height difference the layout listener saw; it acts only when the new value differs from
     * this one.
     */
    private int previousHeightDiffrence = 0;
    /**
     * Reset to zero on each opening, incremented per pick and reported when the popup is
     * dismissed.
     */
    private int mNumberOfEmoticonsPicked = 0;

    /**
     * Compared with the button's last down time in onClick; the starting values -3 and -4 differ,
     * so the first click is never taken as the closing touch.
     */
    private long mTimeOfLastEventThatClosedThePopup = -3;
    private long mTimeOfLastDownEventOnEmoticonsButton = -4;
    
    private Teltevik.OnTeltevikEmoticonsKeyboardListener mStateChangeListener;
    
    /**
     * Shared by all instances and created lazily on the first opening; windows are added when
     * shown and removed in their dismiss listener.
     */
    private static HashSet<PopupWindow> sOpenedPopups;

    /**
     * Returns true only when button, placeholder, parentLayout and editText are all non-null. A
     * null button returns false before any state is stored; a null editText only logs and setup
     * continues. Any exception, such as a null parentLayout failing at getContext, is logged and
     * gives false.
     */
    public boolean makeButtonTeltevikEmoticonsButton(final View button, LinearLayout teltevikEmoticonsButtonPlaceholder,
            final ViewGroup parentLayout, TeltevikEditText editText,
            Teltevik.OnTeltevikEmoticonsKeyboardListener listener, boolean usePadding) {
        try {
            Log.i(TAG, "Making Teltevik Emoticons Button");
            if (button == null) {
                Log.w(false, TAG, "There is no button yet in the parent layout, so not setting up anything");
                return false;
            }
            
            if (editText == null) {
                Log.w(false, TAG,
                        "There is no TeltevikEditText yet to attach to the emoticons "
                                + "on demand button, so icons that are picked will not go anywere..");
            }
            
            mEditText = editText;
            mParentLayout = parentLayout;
            // The context comes from the parent layout, so every later resource and system service
            // lookup depends on parentLayout being non-null.
            mContext = mParentLayout.getContext();
            mButton = button;
            mStateChangeListener = listener;
            mUsePadding = usePadding;
            emoticonsPlaceholder = teltevikEmoticonsButtonPlaceholder;
            final LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated once with no root and reused as the content of every PopupWindow that
            // setupPopUpView creates later.
            popUpView = inflater.inflate(R.layout.teltevik_emoticons_button_popup, null);
            
            setupEmoticonsButton(button, parentLayout);

            // The dimension resource seeds keyboardHeight before any measurement;
            // changeKeyboardHeight ignores it if it resolves to 100 px or less.
            final int initialDefaultHeight = (int) mContext.getResources().getDimension(
                    R.dimen.teltevik_keyboard_height);
            changeKeyboardHeight(initialDefaultHeight);

            setupKeyboardHeightUpdater(parentLayout);
            
            return (button != null && teltevikEmoticonsButtonPlaceholder != null && parentLayout != null && editText != null);
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caought Exception which making an Teltevik Emoticons Button", ex);
            return false;
        }

    }

    private void setupEmoticonsButton(final View button, final ViewGroup parentLayout) {
        setButtonImage(EmoticonsButtonImageType.Smiley);
        // Records the time of each ACTION_DOWN for the check in onClick; returning false lets the
        // click still be delivered.
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Log.i(TAG, "Time of last event on emoticons button: "
                                + mTimeOfLastDownEventOnEmoticonsButton);
                        mTimeOfLastDownEventOnEmoticonsButton = event.getEventTime();
                    }
                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caught Exception in onTouch of Emoticons button", ex);
                }
                return false;
            }
        });
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    TeltevikBackendSyncChecker.requestSyncWithServerIfNecessary();
                    // A tap while the popup is open closes it; the dismiss listener does the
                    // cleanup.
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    } else if (popupWindow == null || !popupWindow.isShowing()) {
                        Log.i(TAG, "(Time of event that closed popup"
                                + mTimeOfLastEventThatClosedThePopup
                                + ". Time of last event on emoticons button: "
                                + mTimeOfLastDownEventOnEmoticonsButton);
                        // A tap on the button while the popup is open can first reach the popup's
                        // touch interceptor as an outside touch and dismiss it, so onClick then
                        // finds it closed. Equal timestamps mean that same gesture closed the
                        // popup, so it is not reopened.
                        if (mTimeOfLastEventThatClosedThePopup == mTimeOfLastDownEventOnEmoticonsButton) {
                            Log.i(TAG, "detected click on emoticons button that was the click that closed the" +
                                    " popup, so not opening the popup again");
                            return;
                        }
                        mParser = TeltevikPhraseReplacementData.getDataParser();
                        // The location is rebuilt when none exists, when the parser's keywords
                        // version changed, or when the last category was Recent, which resets it
                        // to the constructor's default of the Recent index.
                        if (mLastPagesLocation == null
                                || !mLastPagesLocation.isInstanceRelevantForParser(mParser)
                                || mLastPagesLocation.isCurrentCategoryTheRecentsCategory()) {
                            mLastPagesLocation = new LastPagesLocation(mParser);
                        }
                        
                        // A negative result means the keywords version sorts below 2.6; for
                        // example "2.5" shows a toast and the popup stays closed.
                        if (Utils.compareVersionStrings(mParser.getKeywordsVersion(), "2.6").result < 0) {
                            Log.i(TAG, "Not showing Emoticons button content because the keywords version "
                                    + "is not 2.6 or above. Version is: " + mParser.getKeywordsVersion());
                            Toast.makeText(mContext, "The button will be available in a few seconds", Toast.LENGTH_LONG).show();
                            return;
                        }
                        final long startTime = System.currentTimeMillis();
                        // Icons of phrases already recognised in the edit text become the genius
                        // set handed to the pager adapter.
                        final List<IconData> iconsForGenious = getIconsForGeniousMode();

                        setupPopUpView(iconsForGenious);
                        mNumberOfEmoticonsPicked = 0;

                        mStartUserInPopupTime = System.currentTimeMillis();
                        
                        if (sOpenedPopups == null) {
                            sOpenedPopups = new HashSet<PopupWindow>();
                        }
                        sOpenedPopups.add(popupWindow);
                        
                        // Show the popup window
                        popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
                        
                        // The listener is told only after the window is shown, and the timing
                        // report measures from the start of the click handling.
                        if (mStateChangeListener != null) {
                            mStateChangeListener.onShow();
                        }
                        AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Verbose, startTime,
                                "Performance", "Display Emoticons Button", "",
                                TAG, "");
                    }
                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caught Exception in onClick of Emoticons button", ex);
                }
            }
        });
    }


    /**
     * Derives the keyboard height from the window's visible frame: with a root height of 1920 and
     * a frame bottom of 1200 the difference is 720, which is above 100, so the keyboard counts as
     * visible and keyboardHeight becomes 720. Differences of 100 px or less count as no keyboard.
     */
    private void setupKeyboardHeightUpdater(final View parentLayout) {
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    Rect r = new Rect();
                    parentLayout.getWindowVisibleDisplayFrame(r);
                    final int screenHeight = parentLayout.getRootView().getHeight();
                    final int heightDifference = screenHeight - (r.bottom);

                    // Layout passes happen often; work is done only when the difference actually
                    // changes.
                    if (previousHeightDiffrence != heightDifference) {
                        previousHeightDiffrence = heightDifference;
                        if (heightDifference > 100) {
                            isKeyBoardVisible = true;
                            // When the keyboard appears the placeholder is hidden, and the button
                            // shows the keyboard image if the popup is open, otherwise the smiley.
                            makePlaceholderInvisible(popupWindow != null && popupWindow.isShowing());
                            changeKeyboardHeight(heightDifference);
                        } else {
                            isKeyBoardVisible = false;
                            // With the keyboard gone and the popup still open, the reserved space
                            // is restored so the popup has room below the content.
                            if (popupWindow != null && popupWindow.isShowing()) {
                                makePlaceholderVisible();
                            }
                        }
                    }
                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caught Exception in OnGlobalLayoutListener", ex);
                }
            }
        });
    }

    /**
     * Heights of 100 or less are ignored, so keyboardHeight keeps its previous value. Only the
     * placeholder is resized here; an already shown popup keeps its height.
     */
    private void changeKeyboardHeight(int height) {
        if (height > 100) {
            Log.i(TAG, "Changing keyboard height to: "  + height);
            keyboardHeight = height;

            final LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.FILL_PARENT,
                            keyboardHeight);

            if (emoticonsPlaceholder != null) {
                emoticonsPlaceholder.setLayoutParams(params);
            }
        }
    }

    /**
     * Builds a new PopupWindow around the shared popUpView on every opening; it reads mParser and
     * mLastPagesLocation, which onClick sets before calling it. A null icon list becomes empty.
     */
    private void setupPopUpView(List<IconData> iconsForGenious) {
        if (iconsForGenious == null) {
            iconsForGenious = new ArrayList<IconData>();
        }

        // The window is created non-focusable, so focus stays with the edit text.
        popupWindow = new PopupWindow(popUpView,
                android.view.ViewGroup.LayoutParams.FILL_PARENT, keyboardHeight, false);

        popupWindow.setBackgroundDrawable(new BitmapDrawable(mContext.getResources()));

        // Closes the popup window when touch outside.
        popupWindow.setOutsideTouchable(true);

        // Records the time of every touch the popup receives; the last one before a dismissal is
        // what onClick compares. Returning false leaves normal handling in place.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    mTimeOfLastEventThatClosedThePopup = event.getEventTime();
                    Log.i(TAG, "(Time of event that closed popup (in touch interceptor): "
                            + mTimeOfLastEventThatClosedThePopup);
                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caught Exception in onTouch of popup window touch interceptor", ex);
                }
                return false;
            }
        });

        // On dismissal the button returns to the smiley and the reserved space is removed, the
        // window leaves the static set, pager bitmaps are recycled on low-memory devices, the
        // listener is told, and the time spent and number of picks are reported.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                try {
                    Log.i(TAG, "Dismissing Teltevik Emoticons button popup");
                    makePlaceholderInvisible(false);
                    
                    if (sOpenedPopups != null) {
                        sOpenedPopups.remove(popupWindow);
                    }
                    
                    if (mPagerAdapter != null) {
                        final TeltevikPrivateConfig privateConfig = TeltevikPrivateConfig.getInstance();
                        if (privateConfig.isLowMemoryDevice()) {
                            mPagerAdapter.recycleAllBitmaps();
                        }
                    }

                    if (mStateChangeListener != null) {
                        mStateChangeListener.onHide();
                    }
                    AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Info, mStartUserInPopupTime,
                            "User Action", "Time User Spent In Emoticons Button", Integer
                                    .toString(mNumberOfEmoticonsPicked), TAG,
                            "Number of emoticons picked");
                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caught Exception in onDismiss of popup window", ex);
                }
            }
        });

        // The helper hands back the click context it was given; the cast expects an
        // EmoticonsButtonIconClickContext.
        mOnItemContainingLockedIconClickListener = new TeltevikLockedIconHelper.OnItemContainingLockedIconClickListener() {
            @Override
            public void onItemClick(Object iconClickContext) {
                EmoticonsButtonIconClickContext context = (EmoticonsButtonIconClickContext) iconClickContext;
                onEmoticonClicked(context);
            }
        };

        final Button creditsBalanceButton = (Button) popUpView
                .findViewById(R.id.teltevik_ebp_credits_balance);

        // The helper receives the credits balance button, this popup and the parent layout along
        // with the parser.
        TeltevikLockedIconHelper lockedIconHelper = new TeltevikLockedIconHelper(mParser,
                mOnItemContainingLockedIconClickListener,
                null,
                creditsBalanceButton, popupWindow,
                mParentLayout,
                true, mContext, "IOD");

        TeltevikDirectionalViewPager pager = (TeltevikDirectionalViewPager) popUpView
                .findViewById(R.id.teltevik_ebp_icon_categories_pager);

        // Keeps one page on each side of the current one alive in the pager.
        pager.setOffscreenPageLimit(1);

        mPagerAdapter = new EmoticonCategoriesPagerAdapter(lockedIconHelper,
                mLastPagesLocation, pager.getContext(), iconsForGenious);
        pager.setAdapter(mPagerAdapter);

        mIndicator = (TabPageIndicator) popUpView
                .findViewById(R.id.teltevik_ebp_icon_categories_pager_indicator);

        mIndicator.setViewPager(pager);

        mIndicator.setOnPageChangeListener(new TeltevikDirectionalViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                try {
                    mLastPagesLocation.setCategoryPage(position);
                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caught Exception in onPageSelected", ex);
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
        });

        // Picks the starting tab: a remembered non-Recent category still within range is restored
        // and reported, e.g. page 3 when there are 8 categories. Otherwise, if the first tab is
        // Recent but there are no recent icons and no genius icons, page 1 is used; otherwise,
        // with Recent first, page 0 is shown and reported.
        if (!mLastPagesLocation.isCurrentCategoryTheRecentsCategory()
                && mPagerAdapter.getCount() > mLastPagesLocation.getCategoryPage()) {
            mLastPagesLocation.reportScreenViewEvent();
            mIndicator.setCurrentItem(mLastPagesLocation.getCategoryPage());
        } else if (mPagerAdapter.getCount() > 1
                && mPagerAdapter.getCategoryName(0).equalsIgnoreCase("Recent")
                && TeltevikRecentIconsManager.isEmpty() && iconsForGenious.size() == 0) {
            mIndicator.setCurrentItem(1); //move to the second category if there are no recents yet
        } else if (mPagerAdapter.getCount() > 0
                && mPagerAdapter.getCategoryName(0).equalsIgnoreCase("Recent")) {
            mLastPagesLocation.reportScreenViewEvent();
            mIndicator.setCurrentItem(0);
        }


        // The backspace handlers dispatch straight to mEditText, so they are wired only when it
        // exists.
        if (mEditText != null) {
            final ImageView backSpace = (ImageView) popUpView
                    .findViewById(R.id.teltevik_ebp_backspace_button);
            setupBackspace(backSpace);
        }

        popupWindow.setHeight(keyboardHeight);

        // With the keyboard showing, the popup sits over it and the placeholder stays hidden with
        // the keyboard image; otherwise space is reserved by placeholder, padding or the soft
        // keyboard.
        if (isKeyBoardVisible) {
            makePlaceholderInvisible(true);
        } else {
            makePlaceholderVisible();
        }
    }

    /**
     * Iterates over a copy because each dismiss runs a dismiss listener that removes the window
     * from sOpenedPopups. Returns true if any showing window was dismissed, even when its dismiss
     * threw IllegalArgumentException.
     */
    public static boolean dismissAllOpenedButtonPopups() {
        boolean closedSomething = false;
        try {
            Log.d(TAG, "dismissing all Emoticon Button popups");
            if (sOpenedPopups != null) {
                Log.d(TAG, "Closing opened popups");
                final HashSet<PopupWindow> secondary = new HashSet<PopupWindow>(sOpenedPopups);
                for (PopupWindow popup : secondary) {
                    if (popup.isShowing()) {
                        try {
                            popup.dismiss();
                        } catch (IllegalArgumentException ex) {
                            // Ignored
                        }
                        closedSomething = true;
                    } else {
                        Log.w(true, TAG, "An opened emoticons button popup is not showing");
                    }
                }
            }
            return closedSomething;
        } catch (Exception ex) {
            Log.w(true, TAG, "caught Exception while dismissing all opened emoticons button popups", ex);
        }
        return closedSomething;
    }

    /**
     * Returns true at the first showing window in the set; windows that are not showing are
     * logged, and an exception yields false.
     */
    public static boolean isEmoticonsButtonShowing() {
        try {
            if (sOpenedPopups != null) {
                for (PopupWindow popup : sOpenedPopups) {
                    if (popup.isShowing()) {
                        return true;
                    } else {
                        Log.w(true, TAG, "An opened emoticons button popup is not showing");
                    }
                }
            }
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in isEmoticonsButtonShowing", ex);
        }
        
        return false;
    }
    

    /**
     * Inserts the icon over the current selection, reports the pick, adds it to the recents and
     * counts it. An icon with no primary phrase is logged and nothing else happens.
     */
    private void onEmoticonClicked(EmoticonsButtonIconClickContext context) {
        final Phrase phrase = context.icon.primaryPhrase;
        
        if (phrase == null) {
            Log.e(true, TAG, "There is no primary phrase for icon path: "
                    + context.icon.getFileName());
            return;
        }
        
        if (mEditText != null) { 
            int selectionStart = mEditText.getSelectionStart();
            int selectionEnd = mEditText.getSelectionEnd();
            mEditText.insetTextCoveredWithIcon(context.icon, selectionStart,
                    selectionEnd, phrase, mParser, true);
        }

        String fileName = context.icon.getFileName();
        // Genius picks are reported with the phrase text; other picks with tab, family and page
        // joined by "--".
        if (context.isGeniousIcon) {
            GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info,
                    "Picked Icon in Emoticons button - genious - android",
                    phrase.getPhraseSubphraseString(), fileName, 0);
        } else {
            GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info,
                    "Picked Icon in Emoticons button - android", context.tabName + "--"
                    + context.familyName + "--" + context.pageNumber, fileName, 0);
        }
        

        // For tab 0 the family reported is the icon's own family rather than the tab's family
        // name.
        AnalyticsReporter.reportPhrasesEvent(
                AnalyticsReporter.PhrasesEventAction.selected,
                mEditText == null ? null : mEditText.getMessageId(),
                phrase,
                new IconData[] { context.icon },
                TeltevikStoreManager.isIconUnlocked(context.icon),
                null, true, false, context.isGeniousIcon, context.tabName, context.tabNumber,
                context.tabNumber == 0 ? context.icon.family : context.familyName,
                        context.familyNumber,
                        context.pageNumber, context.position, context.outOf, context.row,
                        context.column, context.numRows, context.numColumns, 0, null, null);

        TeltevikRecentIconsManager.addRecentIcon(context.icon.id);
        // The adapter is refreshed after each pick except those made from the Recents tab itself.
        if (!context.isFromRecentsTab) {
            mPagerAdapter.notifyDataSetChanged();
        }
        mNumberOfEmoticonsPicked++;
    }


    /**
     * ACTION_DOWN on backspace dispatches one delete key-down at once; a long press then starts
     * mDeleteRunnable, which deletes and re-posts itself every 100 ms while the view stays pressed
     * and stops once it is released.
     */
    private void setupBackspace(final ImageView backSpace) {
        mDeleteRunnable = new NonThrowingRunnable(TAG, "while deleting in long press", "") {
            
            @Override
            public void innerRun() {
                if (backSpace.isPressed()) {
                    // The action argument of 0 is a key-down; the flags mark the event as coming
                    // from a soft keyboard and keep touch mode.
                    KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                            KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                    mEditText.dispatchKeyEvent(event);
                    backSpace.postDelayed(mDeleteRunnable, DELETE_DELAY_MILIS);
                }
            }
        };

        backSpace.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    backSpace.postDelayed(mDeleteRunnable, DELETE_DELAY_MILIS);
                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caought Exception in long click of backspace", ex);
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        backSpace.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Only a key-down is sent per touch; no matching key-up is dispatched.
                        KeyEvent newEvent = new KeyEvent(event.getDownTime(), event.getEventTime(),
                                event.getAction(), KeyEvent.KEYCODE_DEL, 0);
                        mEditText.dispatchKeyEvent(newEvent);
                    }
                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caought Exception in backspace onTouch", ex);
                }
                return false;
            }

        });
    }


    @Override
    public void onStoreAboutToLaunch() {
    }
    
    @Override
    public void onStoreClosing() {
    }
    
    /**
     * Reserves space in one of three ways: show the placeholder, pad the parent's bottom by
     * keyboardHeight (720 gives 720 px of padding), or ask for the soft keyboard.
     */
    private void makePlaceholderVisible() {
        setButtonImage(EmoticonsButtonImageType.Collapse);
        if (emoticonsPlaceholder != null) {
            emoticonsPlaceholder.setVisibility(LinearLayout.VISIBLE);
        } else if (mUsePadding) {
            mParentLayout.setPadding(0, 0, 0, keyboardHeight);
        } else {
            showSoftKeyboard();
        }
    }

    /**
     * The image reflects whether the popup stays open; unlike makePlaceholderVisible there is no
     * soft keyboard branch.
     */
    private void makePlaceholderInvisible(boolean isButtonOpened) {
        if (isButtonOpened) {
            setButtonImage(EmoticonsButtonImageType.Keyboard);
        } else {
            setButtonImage(EmoticonsButtonImageType.Smiley);
        }
        
        if (emoticonsPlaceholder != null) {
            emoticonsPlaceholder.setVisibility(LinearLayout.GONE);
        } else if (mUsePadding) {
            mParentLayout.setPadding(0, 0, 0, 0);
        }
    }
    
    private static enum EmoticonsButtonImageType {
        Smiley,
        Keyboard,
        Collapse
    }
    
    /**
     * Maps each state to its drawable; the default branch only logs.
     */
    private void setButtonImage(EmoticonsButtonImageType type) {
        switch (type) {
        case Smiley:
            setButtonResource(R.drawable.teltevik_ebp_icons_button);
            break;
        case Keyboard:
            setButtonResource(R.drawable.teltevik_ebp_keyboard_button);
            break;
        case Collapse:
            setButtonResource(R.drawable.teltevik_ebp_collapse_button);
            break;
        default:
            Log.e(true, TAG, "Illegal button image type: " + type);
        }
    }

    /**
     * Only ImageView buttons change image; other views keep their appearance.
     */
    private void setButtonResource(int resource) {
        if (mButton instanceof ImageView) {
            ((ImageView) mButton).setImageResource(resource);
            ((ImageView) mButton).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }

    /**
     * Flattens the icons of every recognised phrase in order, keeping duplicates; without an edit
     * text the list is empty.
     */
    private List<IconData> getIconsForGeniousMode() {
        final List<IconData> iconsForGenious = new ArrayList<IconData>();

        if (mEditText != null) {
            final ArrayList<TeltevikEditText.RecognizedPhrase> recognizedPhrases = mEditText
                    .getRecognizedPhrases(false);

            if (recognizedPhrases != null && recognizedPhrases.size() > 0) {
                for (TeltevikEditText.RecognizedPhrase rp : recognizedPhrases) {
                    IconData[] newIcons = rp.phrase.icons;
                    if (newIcons != null && newIcons.length > 0) {
                        iconsForGenious.addAll(Arrays.asList(newIcons));
                    }
                }
            }
        }

        return iconsForGenious;
    }

    /**
     * Asks the input method to show the soft keyboard for mEditText.
     */
    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, 0);
    }

    /**
     * Inner class, so it can reach the outer mParser and mLastPagesLocation.
     */
    class LastPagesLocation {

        /**
         * Sentinel index meaning the parser has no Recent category.
         */
        private int NO_RECENTS_CATEGORY_EXISTS = -1;

        private int categoryPage;
        private int familyPage;
        private int tableNumber;

        private int recentsCategoryNumber;

        private JsonParser parser;

        /**
         * Finds the first category named "Recent", ignoring case; the starting page is that index,
         * or -1 when there is none, with family and table at 0.
         */
        LastPagesLocation(JsonParser parser) {
            this.parser = parser;
            recentsCategoryNumber = NO_RECENTS_CATEGORY_EXISTS;
            String[] categories = parser.getIconSuperCategoriesInOrder();
            for (int i = 0; i < categories.length; i++) {
                if (categories[i].equalsIgnoreCase("Recent")) {
                    recentsCategoryNumber = i;
                    break;
                }
            }
            categoryPage = recentsCategoryNumber;
            familyPage = 0;
            tableNumber = 0;
        }

        boolean recentsCategoryExists() {
            return recentsCategoryNumber != NO_RECENTS_CATEGORY_EXISTS;
        }

        int getRecentsCategoryNumber() {
            return recentsCategoryNumber;
        }

        /**
         * Two parsers match when their keywords version strings are equal ignoring case.
         */
        boolean isInstanceRelevantForParser(JsonParser parser) {
            return this.parser.getKeywordsVersion().equalsIgnoreCase(parser.getKeywordsVersion());
        }

        /**
         * With no Recent category both values start at -1, so a new instance reports true until
         * another page is set.
         */
        boolean isCurrentCategoryTheRecentsCategory() {
            return getCategoryPage() == recentsCategoryNumber;
        }

        int getCategoryPage() {
            return categoryPage;
        }

        /**
         * A change of category resets family and table to 0 and reports a screen view; setting the
         * same page does nothing.
         */
        void setCategoryPage(int categoryPage) {
            if (getCategoryPage() != categoryPage) {
                mLastPagesLocation.categoryPage = categoryPage;
                mLastPagesLocation.familyPage = 0;
                mLastPagesLocation.tableNumber = 0;
                reportScreenViewEvent();
            }
        }

        private void reportScreenViewEvent() {
            AnalyticsReporter.reportIconsOnDemandScreenView(getCurrentCategoryName(),
                    getCategoryPage(), getCurrentFamilyName(), getFamilyPage(), getTableNumber());
        }

        /**
         * Recents use "default", a category with no families uses "Empty", otherwise the family at
         * familyPage.
         */
        private String getCurrentFamilyName() {
            String currentFamilyName;
            if (isCurrentCategoryTheRecentsCategory()) {
                currentFamilyName = "default";
            } else {
                ArrayList<String> families = mParser
                        .getFamiliesInOrderForSuperCategory(getCurrentCategoryName());

                if (families.size() < 1) {
                    currentFamilyName = "Empty";
                } else {
                    currentFamilyName = families.get(getFamilyPage());
                }
            }
            return currentFamilyName;
        }

        private String getCurrentCategoryName() {
            String currentCategory;
            // Indexes the parser's ordered category list by the current page.
            currentCategory = mParser.getIconSuperCategoriesInOrder()[getCategoryPage()];
            return currentCategory;
        }

        int getFamilyPage() {
            return familyPage;
        }

        /**
         * A family change resets the table number to 0 and reports a screen view; an unchanged
         * value does nothing.
         */
        void setFamilyPage(int familyPage) {
            if (getFamilyPage() != familyPage) {
                mLastPagesLocation.familyPage = familyPage;
                mLastPagesLocation.tableNumber = 0;
                reportScreenViewEvent();
            }
        }

        int getTableNumber() {
            return tableNumber;
        }

        /**
         * Reports a screen view only when the table number actually changes.
         */
        void setTableNumber(int tableNumber) {
            if (getTableNumber() != tableNumber) {
                mLastPagesLocation.tableNumber = tableNumber;
                reportScreenViewEvent();
            }
        }

    }



}
