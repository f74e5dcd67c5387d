package com.talrivan.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.paypal.ResultDelegate;
import com.talrivan.service.IMService;
import com.talrivan.util.Base64;
import com.talrivan.util.HttpClientUtil;
import com.talrivan.util.KeyboardUtil;
import com.talrivan.util.NetworkUtil;
import com.talrivan.util.ViewUtil;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class About extends Activity implements OnClickListener {
	/**
	 * Static, so other code can reach the most recently created instance without holding a
	 * reference; each onCreate overwrites it.
	 */
	public static Context ctx = null;
	private TextView header;
	private TextView title;
	private TextView info;
	private TextView available;
	private ImageView logo;
	/**
	 * Written by setNameValuePairs (called from payment()), read by post(), and reset to null by
	 * onResume, so post() only sends while a fresh list exists.
	 */
	public static List<NameValuePair> nameValuePairs;
	/**
	 * Static and replaced each time the donation dialog opens; the dialog's listeners use a local
	 * copy instead, so a later dialog cannot change which one they dismiss.
	 */
	private static Dialog paymentAmountDG;
	private TextView weburl;
	private ScrollView scroller;
	private RelativeLayout relativeLayout;
	private TextView copyright;
	private String type;
	/**
	 * Set from the currency spinner and read by payment() on the donation path; an empty value
	 * falls back to USD there.
	 */
	private static String donationCurrency = "";
	/**
	 * Text typed into the donation dialog; payment() parses it with new BigDecimal, so text such
	 * as "5.50" works but non-numeric text throws NumberFormatException inside launch.
	 */
	private static String donationAmount = "";
	private LinearLayout content;
	private LinearLayout layoutKey;
	private TextView labelKey;
	private LinearLayout layoutSimplePayment;
	private TextView labelSimplePayment;
	private CheckoutButton launchSimplePayment;
	/**
	 * Taken from the "redirect" intent extra; when true and Init.showFriendListLoaded is set,
	 * closing this screen also fires Init.multiPurposeTabPendingIntent.
	 */
	private boolean redirect = false;
	/**
	 * 0 when the purchase button is shown and 1 for the donation button; passed to
	 * getCheckoutButton and checked again in onActivityResult.
	 */
	private int btnId;
	private static final int CLOSE_ID = 0;
	private static final String TAG = "About";
	protected static final int INITIALIZE_SUCCESS = 0;
	protected static final int INITIALIZE_FAILURE = 1;
	
	/**
	 * Posting through this main-thread handler delays setupButtons until onCreate has returned.
	 * That matters because onCreate sends the message before it creates layoutSimplePayment,
	 * labelKey and info, which setupButtons uses.
	 */
	Handler hRefresh = new Handler() 
	{ 
	    public void handleMessage(Message msg) 
	    { 
	        switch(msg.what) {
		        case INITIALIZE_SUCCESS:
		    		setupButtons();
		            break;
		        // On failure no button is placed, so the payment area keeps only its labels.
		        case INITIALIZE_FAILURE:
		            break;  
	        } 
	    } 
	}; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ctx = this;
		try {
			// Keeps the soft keyboard hidden when the screen opens, since it has no input field of
			// its own.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			if (IMService.ENABLE_PAYPAL) {
				/* 
				 *	Initialize the library.
				 *	This MUST be done before the PayPal library can be used.
				 */
				if (Init.pp == null) {
					// Only the first screen to run initializes the library; later visits reuse the
					// shared Init.pp.
					initLibrary(false);
				}
					
				// Library readiness is checked on the PayPal singleton rather than on Init.pp, so
				// a library initialized elsewhere also counts.
				if (PayPal.getInstance() != null && PayPal.getInstance().isLibraryInitialized()) {
			    	hRefresh.sendEmptyMessage(INITIALIZE_SUCCESS);
			    }
			    else {
			    	hRefresh.sendEmptyMessage(INITIALIZE_FAILURE);
			    }
			}
		    
		    Bundle extras = getIntent().getExtras();
			if (extras != null) { 
				redirect = extras.getBoolean("redirect");
			}
		    
			// View tree: scroller holds content, a vertical LinearLayout that stacks the logo bar,
			// text rows, the payment area, and the result title and info.
			scroller = new ScrollView(this);
			LayoutParams lprams = new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, 
					LayoutParams.FILL_PARENT);
			scroller.setLayoutParams(lprams);
			// Fill-viewport stretches content to the full screen height when it is shorter than
			// the screen, so the centered gravity of content takes effect.
			scroller.setFillViewport(true);
			scroller.setBackgroundColor(Color.BLACK);
			
			content = new LinearLayout(this);
	    	lprams = new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, 
					LayoutParams.FILL_PARENT); 
			content.setLayoutParams(lprams);	
			content.setGravity(Gravity.CENTER);
			content.setOrientation(LinearLayout.VERTICAL);
			content.setPadding(20, 10, 20, 10);
			content.setBackgroundResource(R.drawable.rounded_border);
			
			relativeLayout = new RelativeLayout(this);
			relativeLayout.setBackgroundColor(Color.parseColor("#076CB1"));
			lprams = new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, 
					LayoutParams.WRAP_CONTENT); 
			relativeLayout.setLayoutParams(lprams);	
			relativeLayout.setGravity(Gravity.CENTER);
			relativeLayout.setPadding(20, 10, 20, 10);
			
			logo = new ImageView(this);
	    	// IMService.isMeditation picks the logo and web address, and it also suppresses the
	    	// header row.
	    	if (!IMService.isMeditation)
	    		logo.setImageResource(R.drawable.droidmsg_logo_big);
	    	else
	    		logo.setImageResource(R.drawable.b2m_logo_big);
	    	LayoutParams lp = new FrameLayout.LayoutParams(
	    			LayoutParams.FILL_PARENT, 
	    			LayoutParams.WRAP_CONTENT);
			logo.setLayoutParams(lp);
			relativeLayout.addView(logo);
			content.addView(relativeLayout);
			
			if (!IMService.isMeditation) {
				header = new TextView(this);
		    	lprams = new FrameLayout.LayoutParams(
						LayoutParams.FILL_PARENT, 
						LayoutParams.WRAP_CONTENT); 
				header.setLayoutParams(lprams);
				header.setGravity(Gravity.CENTER);
				header.setTextSize(16.0f);
				header.setTextColor(Color.parseColor("#727272"));
				header.setTypeface(Typeface.SERIF);
				header.setLineSpacing(0.0f, 1.5f);
				header.setText(getString(R.string.header));
				content.addView(header);
			}
			
			copyright = new TextView(this);
			lprams = new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, 
					LayoutParams.WRAP_CONTENT); 
			copyright.setLayoutParams(lprams);
			copyright.setGravity(Gravity.CENTER);
			copyright.setTextSize(16.0f);
			copyright.setTextColor(Color.parseColor("#727272"));
			copyright.setTypeface(Typeface.SERIF);
			copyright.setLineSpacing(0.0f, 1.5f);
			copyright.setText(getString(R.string.copyright) + " " + getString(R.string.app_name) + " - " + getString(R.string.all_rights_reserved));
			content.addView(copyright);
			
			available = new TextView(this);
			lprams = new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, 
					LayoutParams.WRAP_CONTENT); 
			available.setLayoutParams(lprams);
			available.setGravity(Gravity.CENTER);
			available.setTextSize(16.0f);
			available.setTextColor(Color.parseColor("#727272"));
			available.setTypeface(Typeface.SERIF);
			available.setLineSpacing(0.0f, 1.5f);
			available.setText(getString(R.string.available_on_mobile_web));
			content.addView(available);
			
			weburl = new TextView(this);
			lprams = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT);
			weburl.setLayoutParams(lprams);
			weburl.setGravity(Gravity.CENTER);
			weburl.setTextSize(16.0f);
			weburl.setPaintFlags(weburl.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			weburl.setTextColor(Color.parseColor("#727272"));
			weburl.setTypeface(Typeface.SERIF);
			weburl.setLineSpacing(0.0f, 1.5f);
			String url = getString(R.string.web_url);
			if (IMService.isMeditation)
				url = getString(R.string.meditation_web_url);
			weburl.setText(url);
			content.addView(weburl);
			// Returning false leaves the touch unconsumed; the browser intent is started from the
			// runnable on each touch event the view receives.
			weburl.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					About.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String url = getString(R.string.web_url);
							if (IMService.isMeditation)
								url = getString(R.string.meditation_web_url);
							
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url));
							startActivity(browserIntent);
						}
			    	});
					return false;
				}
		    	
		    });
		    
	    	layoutKey = new LinearLayout(this);
	    	lprams = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT);
	    	layoutKey.setLayoutParams(lprams);	
	    	layoutKey.setGravity(Gravity.CENTER_HORIZONTAL);
	    	layoutKey.setOrientation(LinearLayout.VERTICAL);
	    	layoutKey.setPadding(0, 1, 0, 5);
	    	
	    	labelKey = new TextView(this);
	    	labelKey.setGravity(Gravity.CENTER_HORIZONTAL); 
	    	labelKey.setPadding(20, 0, 20, 0);
	    	labelKey.setLineSpacing(0.0f, 1.5f);
	    	// The price offer only appears while ads are still active, both permanently and
	    	// temporarily. For example, an Init.itemPrice of "0.99" yields the dont_like_ads text
	    	// followed by " USD$0.99 now!". Otherwise the label stays empty but visible.
	    	if (IMService.ENABLE_PAYPAL && !Init.noAds && !Init.tempNoAds)
	    		labelKey.setText(getString(R.string.dont_like_ads) + " USD$" + Init.itemPrice + " now!");
	    	labelKey.setVisibility(View.VISIBLE);
	    	
	    	labelKey.setTextColor(Color.parseColor("#727272"));
			layoutKey.addView(labelKey);
			content.addView(layoutKey);
	    	
	    	layoutSimplePayment = new LinearLayout(this);
	    	lprams = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT);
	    	layoutSimplePayment.setLayoutParams(lprams);	
	    	layoutSimplePayment.setGravity(Gravity.CENTER_HORIZONTAL);
	    	layoutSimplePayment.setOrientation(LinearLayout.VERTICAL);
	    	
	    	labelSimplePayment = new TextView(this);
	    	labelSimplePayment.setGravity(Gravity.CENTER_HORIZONTAL); 
	    	labelSimplePayment.setPadding(20, 10, 20, 10);
	    	// Hidden until setupButtons has put a checkout button in its layout.
	    	labelSimplePayment.setVisibility(View.GONE);
	    	
			layoutSimplePayment.addView(labelSimplePayment);
			content.addView(layoutSimplePayment);
			
			title = new TextView(this);
	    	lprams = new LinearLayout.LayoutParams(
	    			LayoutParams.FILL_PARENT, 
					LayoutParams.WRAP_CONTENT); 
			title.setLayoutParams(lprams);	
			title.setGravity(Gravity.CENTER_HORIZONTAL);
	    	title.setPadding(20, 10, 20, 10);
	    	title.setTextSize(18.0f);
	    	// Hidden until onActivityResult fills it with the checkout result title.
	    	title.setVisibility(View.GONE);
	    	content.addView(title);
	    	
	    	info = new TextView(this);
	    	lprams = new LinearLayout.LayoutParams(
	    			LayoutParams.FILL_PARENT, 
					LayoutParams.WRAP_CONTENT); 
			info.setLayoutParams(lprams);	
			info.setPadding(20, 10, 20, 10);
			info.setGravity(Gravity.CENTER_HORIZONTAL);
			info.setTextSize(14.0f);
			// Starts visible but empty; setupButtons clears and hides it, and onActivityResult
			// shows it again with the result text.
			info.setVisibility(View.VISIBLE);
	    	content.addView(info);
			
			scroller.addView(content);
			
			// requestWindowFeature must come before setContentView, and setFeatureInt must come
			// after it. The custom title views found below exist only once R.layout.title has been
			// installed this way.
			this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			this.setContentView(scroller);
			this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
			TextView titleTxt = (TextView) findViewById(R.id.title);
			titleTxt.setText(getString(R.string.profile));
    		// The title bar's home button behaves exactly like the back key, including the
    		// redirect handling in onKeyDown.
    		Button homeBtn = (Button) this.findViewById(R.id.home);
    		homeBtn.setOnClickListener(new OnClickListener()
    		{
    			@Override
    			@SuppressLint("NewApi")
    			public void onClick(View v)
    			{
            		try {
            			onBackPressed();
            		}
            		catch(Exception e) {
            		}
    			}
    		});
    		final TextView menuTxt = (TextView) this.findViewById(R.id.menuTxt);
			// Both the menu label and the menu button open the options menu on touch, without
			// consuming the event.
			menuTxt.setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					openOptionsMenu();
					return false;
				}
			});
			Button menu = (Button) this.findViewById(R.id.menu);
			menu.setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					openOptionsMenu();
					return false;
				}
			});
    		
		} catch (Exception e) {
		}
	}
	
	/**
	 * Chooses the button from the ad state. With noAds and tempNoAds false and an itemPrice of
	 * "0.99" with an itemTypeid of "7", btnId is 0 and taps go to onClick for a direct purchase.
	 * With an itemPrice of "" or null, btnId is 1 and taps open the donation dialog. Exceptions
	 * are swallowed, so a failure leaves the previous button in place.
	 */
	public void setupButtons() {
		try {
			PayPal pp = PayPal.getInstance();
	        if(pp != null) {
	        	btnId = 0;
	        	
	        	if (Init.noAds || Init.tempNoAds || (Init.itemPrice == null || Init.itemTypeid == null) 
	        			|| (Init.itemPrice != null && Init.itemPrice.equals("")) || (Init.itemTypeid != null && Init.itemTypeid.equals(""))) {
	        		btnId = 1;
	        	}
	        	
	        	launchSimplePayment = pp.getCheckoutButton(this, 0, btnId);
	        	// Same test as above, so the listener always matches the btnId just chosen.
	        	if (Init.noAds || Init.tempNoAds || (Init.itemPrice == null || Init.itemTypeid == null) 
	        			|| (Init.itemPrice != null && Init.itemPrice.equals("")) || (Init.itemTypeid != null && Init.itemTypeid.equals("")))
	        		launchSimplePayment.setOnClickListener(onClickListener);
	        	else
	        		launchSimplePayment.setOnClickListener(this);
	        	
	        	// Clearing first lets setupButtons be called again (after a cancel or a result)
	        	// without stacking buttons.
	        	layoutSimplePayment.removeAllViews();
	        	layoutSimplePayment.addView(launchSimplePayment);
	        	labelSimplePayment.setVisibility(View.VISIBLE);
	        	labelKey.setVisibility(View.VISIBLE);
	        	
	        	// Any earlier result text is cleared and hidden, because the button area now
	        	// replaces it.
	        	info.setText("");
	        	info.setVisibility(View.GONE);
	        }
		} catch (Exception e) {}
	}
	
	/**
	 * Static, so other classes can run it without an instance. It does nothing unless PayPal is
	 * enabled and Init.imService exists. When the recipient or app ID is null or empty, it asks
	 * the service for them first. With reload false and a library already present it only
	 * refreshes Init.pp from the singleton; otherwise it initializes again with
	 * IMService.PAYPAL_APPID.
	 */
	public static void initLibrary(boolean reload) {
		if (IMService.ENABLE_PAYPAL && Init.imService != null) {
			if (IMService.PAYPAL_RECEIPIENT == null || IMService.PAYPAL_APPID == null 
					|| (IMService.PAYPAL_RECEIPIENT != null && IMService.PAYPAL_RECEIPIENT.equals("")) 
					|| (IMService.PAYPAL_APPID != null && IMService.PAYPAL_APPID.equals(""))) {
				Init.imService.getPaypalKey();
			}
			
			if (Init.pp != null && !reload) {
				Init.pp = PayPal.getInstance();
			}
			else {
				// Uses the application-wide Init.instance context rather than this activity, so
				// the library does not depend on any one screen.
				Init.pp = PayPal.initWithAppID(Init.instance, IMService.PAYPAL_APPID, 1);
				Init.pp.setLanguage("en_US"); // Sets the language for the library.
				Init.pp.setFeesPayer(0);
				Init.pp.setShippingEnabled(true); // Sets whether the shipping option is enabled.
				/*
				 * 	Sets if dynamic checkout will be used. This is a different checkout flow that requires getting 
				 *  parameters from the server to calculate the different currency values.
				 */
				Init.pp.setDynamicAmountCalculationEnabled(false);
			}
		}
	}
	
	// Sets up the simple payment object to be sent to the library
	private PayPalPayment payment() {
		// Create a basic PayPalPayment
		PayPalPayment payment = new PayPalPayment();
		// Sets the recipient for the payment.
		payment.setRecipient(IMService.PAYPAL_RECEIPIENT);
		// Purchase path: ads not removed permanently or temporarily, and both the price and the
		// type ID are present and non-empty. Otherwise the payment becomes a donation built from
		// the dialog values.
		if (!Init.noAds && !Init.tempNoAds && Init.itemPrice != null && Init.itemTypeid != null 
				&& (Init.itemPrice == null || !Init.itemPrice.equals("")) && (Init.itemTypeid == null || !Init.itemTypeid.equals(""))) {
			payment.setCurrencyType("USD");
			payment.setPaymentType(0);
			// Sets the payment amount.
			payment.setSubtotal(new BigDecimal(Init.itemPrice));
		}
		else {
			// Falls back to USD when no currency was picked, for example when the dialog's spinner
			// never stored a value.
			if (donationCurrency != null && !donationCurrency.equals(""))
				payment.setCurrencyType(donationCurrency);
			else
				payment.setCurrencyType("USD");
			payment.setPaymentType(3);
			payment.setSubtotal(new BigDecimal(donationAmount));
		}
		
		// Create a PayPalInvoiceData object to pass as part of the payment
		PayPalInvoiceData invoice = new PayPalInvoiceData();		
		// Create a PayPalInvoiceItem and add it to the invoice object.
		PayPalInvoiceItem item1 = new PayPalInvoiceItem();		

		if (!Init.noAds && !Init.tempNoAds && Init.itemPrice != null && Init.itemTypeid != null 
				&& (Init.itemPrice == null || !Init.itemPrice.equals("")) && (Init.itemTypeid == null || !Init.itemTypeid.equals(""))) {
			// type is stored on the activity and sent both in the IPN URL and in the POST pairs,
			// so the server can tell purchases from donations.
			type = "NoAds";
			item1.setName("Ads-free Version");
		}
		else {
			type = "Donations";
			item1.setName(getString(R.string.donations)); // Sets the name of the item being purchased
		}
		if (!Init.noAds && !Init.tempNoAds && Init.itemPrice != null && Init.itemTypeid != null 
				&& (Init.itemPrice == null || !Init.itemPrice.equals("")) && (Init.itemTypeid == null || !Init.itemTypeid.equals(""))) {
			item1.setID(Init.itemTypeid);	// Sets the custom ID related to this item.			
			item1.setTotalPrice(new BigDecimal(Init.itemPrice));
			item1.setUnitPrice(new BigDecimal(Init.itemPrice)); // Sets the unit price for this item.
		}
		else {
			// On the donation path no item ID is set, so item1.getID() later returns whatever the
			// library holds by default.
			item1.setTotalPrice(new BigDecimal(donationAmount));
			item1.setUnitPrice(new BigDecimal(donationAmount));
		}
		item1.setQuantity(1); // Sets the quantity being purchased.
		
		// Add the PayPalInvoiceItem to the invoice
		invoice.getInvoiceItems().add(item1);
		// Add the invoice to the payment
		payment.setInvoiceData(invoice);

    	// Sets the name of the merchant.
    	payment.setMerchantName(getString(R.string.app_name));
		// The custom ID carries the username, tying the payment to the logged-in account.
		payment.setCustomID(IMService.username);
		
		// Settings.Secure.ANDROID_ID identifies the device alongside the IMEI in both the URL and
		// the POST data.
		String deviceid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		
	    // The same fields feed both the POST pairs and the IPN query below. setNameValuePairs
	    // Base64-encodes username, model, imei and deviceid, while the URL carries them as plain
	    // text.
	    setNameValuePairs(String.valueOf(item1.getTotalPrice()), IMService.username, IMService.sysCode, item1.getID(), Build.MODEL, NetworkUtil.getIMEI(Init.instance), deviceid, type, payment.getCurrencyType());
		String ipnUrl = "http://www.msgserver.example/im.do?"
				+ "action=paypal"
				+ "&amount=" + item1.getTotalPrice()
				+ "&username=" + IMService.username
				+ "&syscode=" + IMService.sysCode
				+ "&typeid=" + item1.getID()
				+ "&model=" + Build.MODEL
				+ "&imei=" + NetworkUtil.getIMEI(Init.instance)
				+ "&deviceid=" + deviceid
				+ "&type=" + type
				+ "&currency=" + payment.getCurrencyType();
		Log.d(TAG, "ipnUrl=" + ipnUrl);
		payment.setIpnUrl(ipnUrl);

		// Sets the memo.
		payment.setMemo(getString(R.string.memo_ordering_success));

		return payment;
	}
	
	/**
	 * Replaces nameValuePairs with ten pairs in a fixed order. Null arguments are stored as null
	 * instead of being encoded. Encoding uses getBytes with the platform default charset; for
	 * example, username "bob" is sent as "Ym9i". amount, sysCode, typeid, type and currency are
	 * sent unchanged.
	 */
	public static void setNameValuePairs(String amount, String username, String sysCode, String typeid, String model, String imei, String deviceId, String type, String currency) {
		if (username != null)
			username = Base64.encodeBytes(username.getBytes());
		if (model != null)
			model = Base64.encodeBytes(model.getBytes());
		if (imei != null)
			imei = Base64.encodeBytes(imei.getBytes());
		if (deviceId != null)
			deviceId = Base64.encodeBytes(deviceId.getBytes());
		//post data
		nameValuePairs = new ArrayList<NameValuePair>(10);
    	nameValuePairs.add(new BasicNameValuePair("action", "paypal"));
    	nameValuePairs.add(new BasicNameValuePair("amount", amount));
    	nameValuePairs.add(new BasicNameValuePair("username", username));
    	nameValuePairs.add(new BasicNameValuePair("syscode", sysCode));
    	nameValuePairs.add(new BasicNameValuePair("typeid", typeid));
    	nameValuePairs.add(new BasicNameValuePair("model", model));
    	nameValuePairs.add(new BasicNameValuePair("imei", imei));
    	nameValuePairs.add(new BasicNameValuePair("deviceid", deviceId));
    	nameValuePairs.add(new BasicNameValuePair("type", type));
    	nameValuePairs.add(new BasicNameValuePair("currency", currency));
	}
	
	/**
	 * Does nothing when nameValuePairs is null, which is the case before any payment has been
	 * built and after onResume resets the list. The response is only logged, so the caller learns
	 * nothing about success.
	 */
	public static void post() {
		if (nameValuePairs != null) {
	    	HttpClientUtil httpClientUtil = new HttpClientUtil("http://www.msgserver.example/im.do", "www.msgserver.example", -1, IMService.timeoutConnection, IMService.timeoutSocket);
	    	httpClientUtil.setConnectionTimeout(3000, 3000, true);
	    	HttpResponse response = null;
	    	response = httpClientUtil.post(nameValuePairs, false, false, 3000, true, false);

	    	if (response != null) {
	    		Log.d(TAG, "result is " + response.getStatusLine().getStatusCode());
			}
		}
	}
	
	/**
	 * Donation route: opens a dialog for currency and amount, then starts checkout through the
	 * same launch call the purchase route uses.
	 */
	private final OnClickListener onClickListener = new OnClickListener() {
	    @Override
	    public void onClick(View v) {
			About.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Previous result text is cleared so it is not shown next to a new attempt.
					title.setText("");
			    	info.setText("");
			    	
			    	paymentAmountDG = new Dialog(About.this);
			    	paymentAmountDG.setCanceledOnTouchOutside(true);
			    	paymentAmountDG.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			    	paymentAmountDG.setContentView(R.layout.donations);
	
			    	paymentAmountDG.setTitle(getString(R.string.donations));
			    	paymentAmountDG.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.star);
			    	paymentAmountDG.setCancelable(true);
			    	
			    	final Button okBtn = (Button) paymentAmountDG.findViewById(R.id.donation_ok_button);
			    	final Spinner currencySpinner = (Spinner) paymentAmountDG.findViewById(R.id.currency);
			    	ArrayAdapter<CharSequence> currencyAdapter = ArrayAdapter.createFromResource(Init.instance, R.array.currency_array, R.layout.spinner_text_grey);
			    	currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			    	currencySpinner.setAdapter(currencyAdapter);
			    	// The spinner listener is attached only after this, so the preselected item is
			    	// read and stored directly. Otherwise donationCurrency could keep a value from
			    	// an earlier dialog.
			    	currencySpinner.setSelection(22, true);
			    	donationCurrency = currencySpinner.getSelectedItem().toString();
			    	currencySpinner.setOnItemSelectedListener(new OnItemSelectedListener()
			    	{
			    		@Override
			    		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			    		{
			    			donationCurrency = currencySpinner.getItemAtPosition(position).toString();
			    		}

			    		@Override
			    		public void onNothingSelected(AdapterView<?> arg0) {
			    		}
			    	});
			    	final EditText amountText = (EditText) paymentAmountDG.findViewById(R.id.amount);
			    	// Captures this dialog because the static paymentAmountDG may point to a newer
			    	// one by the time a button is pressed.
			    	final Dialog d = paymentAmountDG;
			    	
			    	okBtn.setOnClickListener(new OnClickListener()
			    	{
			    		@Override
			    		public void onClick(View v)
			    		{
							About.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
					    			try {
						    			// An empty amount is ignored and the dialog stays open;
						    			// only non-empty text proceeds.
						    			if (amountText.getText().toString().length() > 0) {
							    			// Disabled first so that a second tap cannot start
							    			// another checkout while this one is launching.
							    			okBtn.setEnabled(false);
							    			LayoutInflater inflater = getLayoutInflater();
		
							    			View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup) findViewById(R.id.toast_layout_root));
		
							    			ImageView image = (ImageView) layout.findViewById(R.id.image);
							    			image.setImageResource(R.drawable.info);
							    			TextView toastTxt = (TextView) layout.findViewById(R.id.text);
							    			toastTxt.setText(getString(R.string.loading));
							    			
							    			Toast toast = new Toast(Init.instance);
							    			toast.setGravity(Gravity.CENTER, 0, 0);
							    			toast.setView(layout);
							    			toast.setDuration(Toast.LENGTH_SHORT);
							    			toast.show();
				
				    						KeyboardUtil.hideKeyboard(amountText.getWindowToken(), Init.instance);
													
							    			// Must be stored before launch, because payment()
							    			// reads donationAmount when it builds the subtotal and
							    			// item prices.
							    			donationAmount = amountText.getText().toString();
	
							    			// Passing launchSimplePayment itself makes launch's
							    			// identity check pass; d.dismiss below is skipped if
							    			// launch throws.
							    			launch(launchSimplePayment);
		
							    			d.dismiss();
							    		}
					    			}
					    			catch (Exception e) {
					    			}
								}
							});
			    		}
			    	});
			    	
			    	final Button cancelBtn = (Button) paymentAmountDG.findViewById(R.id.donation_cancel_button);
			    	cancelBtn.setOnClickListener(new OnClickListener()
			    	{
			    		@Override
			    		public void onClick(View v)
			    		{
							KeyboardUtil.hideKeyboard(amountText.getWindowToken(), Init.instance);
				    		
			    			// Cancelling rebuilds the checkout button and clears the amount so the
			    			// next payment() cannot reuse it.
			    			setupButtons();
			    			
						    donationAmount = "";
						    d.cancel();
			    		}
			    	});
			    	
				    paymentAmountDG.show();
				}
	    	});
	    }
	};
	
	@Override
	public void onClick(View v) {
    	title.setText("");
    	info.setText("");
		launch(v);
	}
	
	/**
	 * Orientation is locked for every call, but checkout only starts when v is the current
	 * checkout button. The payment is built here at tap time, so it reflects the ad flags and
	 * donation values as they are now.
	 */
	public void launch(View v) {
		lockScreenRotation();
		
		if (v == launchSimplePayment) {
			Init.showResultDialog = false;
			PayPalPayment payment = payment();
			Intent checkoutIntent = PayPal.getInstance().checkout(payment, this, new ResultDelegate("About"));
			// Request code 1 is the only code onActivityResult handles.
			startActivityForResult(checkoutIntent, 1);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == 1) {
	    	if (Init.tempNoAds && PayPal.getInstance().isLibraryInitialized() && btnId == 0) {
	    		setupButtons();
	    	}
	    	
	    	if (Init.tempNoAds && labelKey != null) {
	    		labelKey.setText("");
	    	}
	    	// Refreshes the library button's appearance after checkout, whether or not it was
	    	// rebuilt above.
	    	launchSimplePayment.updateButton();
	    	
	    	title.setTextColor(Color.parseColor("#727272"));
	    	title.setText(Init.resultTitle);
	    	title.setVisibility(View.VISIBLE);
	    	info.setTextColor(Color.parseColor("#727272"));
	    	info.setText(Init.resultInfo);
	    	info.setVisibility(View.VISIBLE);
	    	info.setLineSpacing(0.0f, 1.5f);
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		
		// CLOSE_ID, which is 0, is the only item; onMenuItemSelected matches on it.
		menu.add(0, CLOSE_ID, 0, R.string.close).setIcon(R.drawable.ic_menu_lock_power_off);
		return result;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case CLOSE_ID:
				// finish runs first, and the pending intent is sent in finally, so the redirect
				// happens even if finish throws.
				try {
					finish();
				}
				finally {
					if (Init.showFriendListLoaded && redirect) {
						try {
							Init.multiPurposeTabPendingIntent.send();
						} catch (PendingIntent.CanceledException e) {}
					}
				}
				return(true);
		}
		
		return(super.onMenuItemSelected(featureId, item));	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Init.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Init.threadPool.submit(new Runnable() {
					@Override
					public void run() {
						try {
							ViewUtil.unbindDrawables(About.this.getWindow().getDecorView().findViewById(android.R.id.content), true);
					    	
					    	ViewUtil.unbindReferences(About.this.getWindow().getDecorView().findViewById(android.R.id.content));
							
							if (scroller != null)
								ViewUtil.unbindReferences(scroller);
					    	
							if (labelSimplePayment != null)
								ViewUtil.unbindReferences(labelSimplePayment);
					    	
					    	if (labelKey != null)
								ViewUtil.unbindReferences(labelKey);
							
							if (title != null)
								ViewUtil.unbindReferences(title);
							
							if (info != null)
								ViewUtil.unbindReferences(info);
							
							if (logo != null)
								ViewUtil.unbindReferences(logo);
		
							if (layoutSimplePayment != null)
								ViewUtil.unbindReferences(layoutSimplePayment);
							
							if (launchSimplePayment != null)
								ViewUtil.unbindReferences(launchSimplePayment);
							
							if (content != null)
								ViewUtil.unbindReferences(content);
							
							if (relativeLayout != null)
								ViewUtil.unbindReferences(relativeLayout);
							
							if (copyright != null)
								ViewUtil.unbindReferences(copyright);
							
							if (weburl != null)
								ViewUtil.unbindReferences(weburl);
							
							if (layoutKey != null)
								ViewUtil.unbindReferences(layoutKey);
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
		// Shared flag that onResume clears again on the UI thread.
		Init.onPaused = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Init.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Init.threadPool.submit(new Runnable() {
					@Override
					public void run() {
						new AsyncTask<Integer, Void, Boolean>() {
							@Override
							protected Boolean doInBackground(Integer... params) {
								About.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Init.onPaused = false;
										if (Init.imService == null || (Init.imService != null && !Init.imService.isUserAuthenticated())) {
											try {
												About.this.finish();
											}
											finally {
												Intent i = new Intent(Init.instance, com.talrivan.activity.Login.class);
												i.setAction(Intent.ACTION_MAIN);
												i.addCategory(Intent.CATEGORY_LAUNCHER);
												About.this.startActivity(i);
											}
										}
										// Returning from checkout also resumes this activity, so
										// pairs built for that checkout are cleared about 100 ms
										// later and post() must run before then to send them.
										nameValuePairs = null;
									}
								});
								return true;
							}
							
							@Override
					        protected void onPostExecute(Boolean run) {
								
					        }
				     }.executeOnExecutor(Executors.newCachedThreadPool());
					}
				});
			}
		}, 100);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
    	// Back behaves like the Close menu item: finish, then fire the redirect intent when both
    	// conditions hold.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		try {
    			finish();
    		}
    		finally {
        		if (Init.showFriendListLoaded && redirect) {
    				try {
    					Init.multiPurposeTabPendingIntent.send();
    				} catch (PendingIntent.CanceledException e) {}
        		}
    		}
    		result = true;
    	}
    	else {
    		result = super.onKeyDown(keyCode, event);
    	}
    	
    	return result;
  	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);	
	}
	
	// Keeps the current orientation while the checkout is running
	private void lockScreenRotation() {
		// Only portrait and landscape are locked; any other reported orientation leaves the
		// requested orientation unchanged.
		switch (this.getResources().getConfiguration().orientation) {
	    case Configuration.ORIENTATION_PORTRAIT:
	        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        break;
	    case Configuration.ORIENTATION_LANDSCAPE:
	        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        break;
	    }
	}
}
