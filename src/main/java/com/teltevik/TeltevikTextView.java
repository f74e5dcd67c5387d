/*
 * Provides a TextView that hands touch, pre-IME key, context-menu and text-watcher handling to a
 * shared TeltevikEditTextAndTextViewCommonPart. That helper reaches TextView's own behaviour
 * through the callSuper methods. Text is always stored with BufferType.EDITABLE so spans can be
 * attached, and setText passes the new and old text to the helper. In the layout editor the
 * helpers are not created, and setText goes straight to TextView. Most overridden handlers catch
 * any Throwable and log it instead of letting it propagate.
 */
package com.teltevik;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikStatics;

public class TeltevikTextView extends TextView implements ITeltevikGestureResponder, ITeltevikTextEditor, IIconInfoDisplayer {
	private static final String TAG = "TeltevikTextView";
	
	/* Common Methods Delegator */
	private TeltevikEditTextAndTextViewCommonPart mTeltevikEditTextAndTextViewerCommonPart;
	
	/* Iconic EditText customizations*/
	public boolean mUseSmallIcons = false;
	
	/* Hash of the last text that was set */
	private int mOldTextHashCode = -1;
	
	/* Timing*/
	private static int sSetTextTimingCounter = 0;
	
	/* The responsibility of this class is only to display icon info. */
	private TeltevikIconInfoDisplayer mIconInfoDisplayer;

	//Constructor via xml
	public TeltevikTextView(Context context, AttributeSet attrs) {
		// TextView's constructor itself calls setText, which reaches this class's override before
		// these fields are set up; that is why setText and onLayout check the common part for
		// null. Field initializers such as mOldTextHashCode = -1 run after super returns.
		super(context, attrs);
		
		// The editMode is a boolean to test if it's the graphic layout
		if(!this.isInEditMode()){
			// The common part receives this view and works with it through the ITeltevikTextEditor
			// callbacks defined below.
			mTeltevikEditTextAndTextViewerCommonPart = new TeltevikEditTextAndTextViewCommonPart(this);
			mIconInfoDisplayer = new TeltevikIconInfoDisplayer();
			
			init(attrs);
		}
	}


	public TeltevikTextView(Context context, AttributeSet attrs, int defStyle) {    
		super(context, attrs, defStyle);

		// The editMode is a boolean to test if it's the graphic layout
		if(!this.isInEditMode())
		{                
			mTeltevikEditTextAndTextViewerCommonPart = new TeltevikEditTextAndTextViewCommonPart(this);
			mIconInfoDisplayer = new TeltevikIconInfoDisplayer();
			
			init(attrs);
		}
	}

	public TeltevikTextView(Context context)
	{
		// Passing null attrs makes init skip attribute reading, so mUseSmallIcons stays false.
		this(context,null);
	}


	private void init(AttributeSet attrs)
	{
		if (attrs != null)
		{
			try
			{
				// Only useSmallIcons from the TeltevikSmallIcons styleable is read; any other
				// index falls through the switch unused.
				TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TeltevikSmallIcons); //reading the attrs file
	
				for (int i = 0; i < a.getIndexCount(); ++i) 
				{
					int attr = a.getIndex(i);
					switch (attr) 
					{
						case R.styleable.TeltevikSmallIcons_useSmallIcons:
							mUseSmallIcons = a.getBoolean(attr, false);
							break;
					}
				}
		       
				a.recycle();
			}
			catch (Throwable ex)
			{
			   	Log.e(true, TAG, "Caught Exception in Ctor", ex);
			}
		}
	}
	
	@Override
	public boolean onTextContextMenuItem(int id) {
		// Defaults to true, so if the common part throws, the menu item is reported as handled.
		boolean retVal = true;
		try
		{
			retVal = mTeltevikEditTextAndTextViewerCommonPart.onTextContextMenuItem(id);
		}
		catch (Throwable ex)
		{
			Log.e(true, TAG, "Caught excedption in onTextContextMenuItem. Id is: " + id, ex);
		}
		
		return retVal;
	}
	
	/* get the key press event on the line of the text view. Custom behavior for Teltevik will be here  */
	
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) 
	{
		// As with the menu item, a failure in the common part reports the key event as consumed.
		boolean retVal = true;
		
		try
		{
			retVal = mTeltevikEditTextAndTextViewerCommonPart.dispatchKeyEventPreIme(event);
		}
		catch (Throwable ex)
		{   
			Log.e(true, TAG, "Caught excedption in dispatchKeyEventPreIme. Event is: " + event, ex);
		}
		
    	return retVal;
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	// A failure in the common part still reports the touch as consumed.
    	boolean retVal = true;
    	
    	try
        {
			retVal = mTeltevikEditTextAndTextViewerCommonPart.onTouchEvent(event);
        }
        catch (Throwable ex)
        {
        	Log.e(true, TAG, "Caught excedption in onTouchEvent. Event is: " + event, ex);
        }
        
        return retVal;
    }
    
    @Override
    public void displayIconInfo(TeltevikInternalIconInfoSpan infoSpan, ITeltevikTextContainer textContainer)
    {
    	mIconInfoDisplayer.displayIconInfo(infoSpan, textContainer);
    }

	@Override    
    public void onSingleTap(MotionEvent event)
    {
    	try
        {
    		Log.d(TAG, "Single tap detected on an TeltevikTextView icon");
			// A result of -1 means the touch could not be mapped to a text offset.
			int pos = mTeltevikEditTextAndTextViewerCommonPart.getPositionOfTouchEventInText(event);
			
			if (pos!=-1)
			{
				// getSpans(pos, pos) returns the spans covering that offset, and only the first
				// one found receives the click.
				ITeltevikIconInfoSpan [] buttons = getText().getSpans(pos, pos, ITeltevikIconInfoSpan.class);
				if (buttons.length!=0)
				{
					// Only an ACTION_DOWN supplies its real event time; any other action passes -1
					// to the span.
					long eventTime = -1;
					
					if (event.getAction()==MotionEvent.ACTION_DOWN)
					{
						eventTime = event.getEventTime();
					}
					
					buttons[0].onClick(mTeltevikEditTextAndTextViewerCommonPart, eventTime);
				}
			}
			else
			{
				Log.d(TAG, "single tap detected on an TeltevikTextView icon, but position is -1!!!");
			}
        }
        catch (Throwable ex)
        {
        	Log.e(true, TAG, "Caught excedption in onSingleTap. Event is: " + event, ex);
        }
    }
    
    // These methods let the common part call the parent implementation
    @Override
    public boolean callSuperOnTextContextMenuItem(int id)
	{
		// Calling super here bypasses this class's override, so the common part can reach
		// TextView's handling without looping back into itself.
		return super.onTextContextMenuItem(id);
    }

	@Override
	public boolean callSuperOnTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}


	@Override
	public boolean callSuperDispatchKeyEventPreIme(KeyEvent event) {
		return super.dispatchKeyEventPreIme(event);
	}
 
	/*****************
	 * All those getText, setText functions make sure that getText returns an Editable
	 * 
	 * The buffer can be either spannable or just Charsequence,
	 * and we must be handling spannable. 
	 *****************/
	@Override
	public Editable getText()
	{
		// Library initialisation is skipped in the layout editor, which has no runtime to set up.
		if (!isInEditMode())
		{
			TeltevikStatics.makeSureTeltevikIsInitialized(false);
		}
		
		Editable returnedEditable;
		
		CharSequence cS = super.getText();
			
		// If TextView holds a non-Editable CharSequence, a new Editable copy is returned, so spans
		// set on it do not reach the view. Empty text returns a fresh empty Editable without
		// logging.
		if (cS instanceof Editable)
		{
			returnedEditable = (Editable) cS;
		}
		else
		{
			if (!TextUtils.isEmpty(cS))
			{
				Log.e(true, TAG, "The text was not ediable: " + cS);
			}		
			
			returnedEditable = Editable.Factory.getInstance().newEditable(cS);
		}
		
		return returnedEditable;
	}
	
	@Override
	public void setText(CharSequence text, boolean callSuperOnly)
	{
		if (callSuperOnly)
		{
			// This path skips the common-part notification, hash tracking and timing analytics.
			super.setText(text, BufferType.EDITABLE);
		}
		else
		{
			setText(text, BufferType.EDITABLE);	
		}
	}
	
	@Override
	public void setText(CharSequence text, BufferType type)
	{
		if (this.isInEditMode()) // graphic layout
		{
			super.setText(text, type);
		}
		else
		{
			TeltevikStatics.makeSureTeltevikIsInitialized(false);
						
			try
			{
				boolean throwOutCrash = false;  // set when the old text could not be read
				
				Log.d(TAG,"Setting text: " + text);
				
				if (text == null)
				{
					// Null becomes "" so that hashCode and length below never see null.
					text = "";
				}
								
				Editable oldText;
				
				try
				{
					// Read before the new text is set, so the helper later gets the previous
					// Editable as oldText; a ClassCastException falls back to an empty one.
					oldText = getText();
				}
				catch (ClassCastException e)
				{
					throwOutCrash = true;
					oldText = Editable.Factory.getInstance().newEditable("");
					
					Log.v(TAG, "set text cast exception caught");
				}
				
				// When the hash matches the last one, only a verbose log is written, and execution
				// continues to set the text.
				int newTextHash = text.hashCode();	                            
                if (!throwOutCrash &&  oldText != null && (newTextHash == mOldTextHashCode) && mOldTextHashCode != -1)
                {
                        Log.v(TAG, "Trying to set the same text, so doing nothing..");
                }
                mOldTextHashCode = newTextHash; //keeping the track of last string
                
                
                
				// Set the text
				long startTime = System.currentTimeMillis();
			
				// The requested buffer type is ignored and EDITABLE is always used, so getText
				// finds an Editable.
				super.setText(text, (BufferType.EDITABLE));
																			
				if (mTeltevikEditTextAndTextViewerCommonPart != null)
				{
					// getText() now returns the Editable just stored by super.setText.
					mTeltevikEditTextAndTextViewerCommonPart.onSetText(getText(), oldText);
				}
											
				// Teltevik Analytics
				if (AnalyticsReporter.isInitialized() )
				{
					// Report only every 30th call
					if (sSetTextTimingCounter%30 == 0)
					{
						// startTime was taken before super.setText, so the timing covers both the
						// set and onSetText. The counter advances only while analytics is
						// initialized: with values 0, 1, … 29, 30, only 0 and 30 report.
						AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Statistical, startTime, "Performance", "Set Text To Label", String.valueOf(text.length()), "TeltevikTextView", "num chars");
					}
				
					sSetTextTimingCounter++;
				}
			}
			catch (Throwable ex)
			{
				Log.e(true, TAG, "Caught excedption in setText. Text is: " + text, ex);
			}
		}
	}

	
	public void setSelection(int start, int stop) 
	{
		try
        {
			Selection.setSelection(getText(), start, stop);
        }
        catch (Throwable ex)
        {
        	Log.e(true, TAG, "Caught excedption in setSelection. start is: " + start + ". Stop is: " + stop, ex);
        }			
	}
	
	@Override
	public void removeTextChangedListener(TextWatcher watcher)
	{
		// Listener registration goes through the common part; callSuperRemoveTextChangedListener
		// and callSuperAddTextChangedListener are the routes to TextView's own list.
		mTeltevikEditTextAndTextViewerCommonPart.removeTextChangedListener(watcher);
	}
	
	@Override
	public void addTextChangedListener(TextWatcher watcher)
	{
		mTeltevikEditTextAndTextViewerCommonPart.addTextChangedListener(watcher);
	}
	
	public void setSelection(int index)
	{
		try
        {
			Selection.setSelection(getText(), index);
        }
        catch (Throwable ex)
        {
        	Log.e(true, TAG, "Caught excedption in setSelection. Index is: " + index, ex);
        }
	}
	
	public void selectAll()
	{
		try
        {
			Selection.selectAll(getText());
        }
        catch (Throwable ex)
        {
        	Log.e(true, TAG, "Caught excedption in selectAll", ex);
        }

	}
	
	public void extendSelection(int index) {
		try
		{
			Selection.extendSelection(getText(), index);
		}
	    catch (Throwable ex)
	    {
	    	Log.e(true, TAG, "Caught excedption in extendSelection. Index is: " + index, ex);
	    }
	}
	
	@Override
	public void callSuperSetSelection(int start, int stop) {
		// These callSuper methods call this class's selection methods, which apply Selection to
		// getText(), rather than a superclass method.
		setSelection(start, stop);
	}

	@Override
	public void callSuperSetSelection(int index) {
		setSelection(index);
	}

	@Override
	public void callSuperExtendSelection(int index) {
		extendSelection(index);
	}

	@Override
	public void callSuperSelectAll() {
		selectAll();
	}

	@Override
	public void callSuperRemoveTextChangedListener(TextWatcher watcher) {
		super.removeTextChangedListener(watcher);
	}

	@Override
	public void callSuperAddTextChangedListener(TextWatcher watcher) {
		super.addTextChangedListener(watcher);
	}
	
	@Override
	public ITeltevikTextWatcher addTheTeltevikTextWatcher()
	{
		return mTeltevikEditTextAndTextViewerCommonPart.addTheTeltevikTextWatcher();
	}
	
	@Override
	public ITeltevikTextWatcher removeTheTeltevikTextWatcher()
	{
		return mTeltevikEditTextAndTextViewerCommonPart.removeTheTeltevikTextWatcher();
	}
	
    @Override
    protected void onDetachedFromWindow()
    {
    	// The common part is null in the layout editor; its detach handling runs before TextView's
    	// own.
    	if (mTeltevikEditTextAndTextViewerCommonPart != null)
    	{
    		mTeltevikEditTextAndTextViewerCommonPart.onDetachFromWindow();
    	}
    	super.onDetachedFromWindow();
    } 
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
    	// super.onLayout runs first, so the common part sees the layout from this pass.
    	super.onLayout(changed, left, top, right, bottom);
    	if (mTeltevikEditTextAndTextViewerCommonPart != null)
    	{
    		mTeltevikEditTextAndTextViewerCommonPart.onLayoutCalled();
    	}
    } 
    
    
/******************** New Methods ********************/    

    public void setDoNotShowIcons(boolean doNotShowIcons)
	{
		// Writes the flag straight into the common part's field.
		mTeltevikEditTextAndTextViewerCommonPart.mDoNotShowIcons = doNotShowIcons;
	}
	
	public void setUseSmallIcons(boolean useSmallIcons)
	{
		// Overrides any value read from the XML attribute in init.
		mUseSmallIcons = useSmallIcons;
	}
}
