/*
 * Lets the user buy call-time credit packs or donations through Google Play in-app billing, or pay
 * through PayPal, and shows balance, earned time and a total preview. onCreate wires the spinners
 * and buttons and starts IabHelper setup. startHelper loads store prices through setPrices, and
 * the credit spinner copies the chosen SKU, price and duration into static fields that the
 * purchase, consume and PayPal code read later. A purchase runs launchPurchaseFlow,
 * mPurchaseFinishedListener, consumeAsync, then mConsumeFinishedListener, which saves credit
 * through IMService and calls updateCredit. Spinner positions, the last price and the previous
 * balance are kept per user in IMService settings.
 */
package com.talrivan.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.controller.InappController;
import com.talrivan.inappbilling.util.IabHelper;
import com.talrivan.inappbilling.util.IabResult;
import com.talrivan.inappbilling.util.Purchase;
import com.talrivan.inappbilling.util.SkuDetails;
import com.talrivan.model.InappProduct;
import com.talrivan.paypal.ResultDelegate;
import com.talrivan.service.IMService;
import com.talrivan.util.Base64;
import com.talrivan.util.HttpClientUtil;
import com.talrivan.util.ImageHelper;
import com.talrivan.util.KeyboardUtil;
import com.talrivan.util.NetworkUtil;
import com.talrivan.util.SocialAuthShareUtil;
import com.talrivan.util.ViewUtil;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;

/**
 * Activity that holds both the billing state and the screen. Several fields are static, so the
 * selected SKU, price, duration and the PayPal post data outlive one instance and are shared by
 * every instance of the class.
 */
@SuppressLint("DefaultLocale")
@TargetApi(16)
public class BuyCallCredit extends Activity {
	/**
	 * Used as the log tag and as the wake lock tag in playSound.
	 */
	private static final String TAG = "InAppBilling";
	/**
	 * Broadcast action that MessageReceiver answers by reloading the balance with success set.
	 * onResume registers the receiver for this action only.
	 */
	public static final String UPDATE_CREDIT = "BuyCallCredit Update Credit";
	
	private IabHelper mHelper;
	/**
	 * SKU the Continue button buys. The credit spinner overwrites it with one of ITEM_SKU1 to
	 * ITEM_SKU24 or with the infinite SKU.
	 */
	private static String ITEM_SKU = "call_unmanaged_credit_001";
	private static String ITEM_SKU1 = "call_unmanaged_credit_001";
	private static String ITEM_SKU2 = "call_unmanaged_credit_002";
	private static String ITEM_SKU3 = "call_unmanaged_credit_003";
	private static String ITEM_SKU4 = "call_unmanaged_credit_004";
	private static String ITEM_SKU5 = "call_unmanaged_credit_005";
	private static String ITEM_SKU6 = "call_unmanaged_credit_006";
	private static String ITEM_SKU7 = "call_unmanaged_credit_007";
	private static String ITEM_SKU8 = "call_unmanaged_credit_008";
	private static String ITEM_SKU9 = "call_unmanaged_credit_009";
	private static String ITEM_SKU10 = "call_unmanaged_credit_010";
	private static String ITEM_SKU11 = "call_unmanaged_credit_011";
	private static String ITEM_SKU12 = "call_unmanaged_credit_012";
	private static String ITEM_SKU13 = "call_unmanaged_credit_013";
	private static String ITEM_SKU14 = "call_unmanaged_credit_014";
	private static String ITEM_SKU15 = "call_unmanaged_credit_015";
	private static String ITEM_SKU16 = "call_unmanaged_credit_016";
	private static String ITEM_SKU17 = "call_unmanaged_credit_017";
	private static String ITEM_SKU18 = "call_unmanaged_credit_018";
	private static String ITEM_SKU19 = "call_unmanaged_credit_019";
	private static String ITEM_SKU20 = "call_unmanaged_credit_020";
	private static String ITEM_SKU21 = "call_unmanaged_credit_021";
	private static String ITEM_SKU22 = "call_unmanaged_credit_022";
	private static String ITEM_SKU23 = "call_unmanaged_credit_023";
	private static String ITEM_SKU24 = "call_unmanaged_credit_024";
	/**
	 * Credit spinner position 24 maps to this SKU and sets durationInSec to -99999, which the
	 * display code treats as infinite.
	 */
	private static String ITEM_SKU_INFINITE_CALL = "call_managed_credit_infinite";
	/**
	 * SKU the donate button buys. It starts equal to ITEM_DONATION1 and is switched by the
	 * donation spinner and by the failure relaunch logic in mPurchaseFinishedListener.
	 */
	private static String ITEM_DONATION = "donation_001";
	private static String ITEM_DONATION1 = "donation_001";
	private static String ITEM_DONATION2 = "donation_002";
	private static String ITEM_DONATION3 = "donation_003";
	private static String ITEM_DONATION4 = "donation_004";
	/**
	 * Fifth donation choice, at position 4. It is also the fallback when ITEM_DONATION is null.
	 */
	private static String ITEM_MONTHLY_DONATION = "call_credit_001";	

	/**
	 * Seconds of credit the selected pack adds. The spinner sets (position + 1) * 3600, so
	 * position 0 gives 3600 and position 23 gives 86400; -99999 marks the infinite pack.
	 * mConsumeFinishedListener reads it when saving credit.
	 */
	public static int durationInSec = 3600;
	/**
	 * Displayed store price of the selected credit pack, passed to saveCallCredit together with
	 * the SKU.
	 */
	public static String price="";
	/**
	 * Currency and amount for PayPal donations, filled from the donation label or from the amount
	 * dialog. Because they are static, the dialog pre-fills the last amount entered.
	 */
	private static String donationCurrency = "";
	private static String donationAmount = "";
	
	/**
	 * Intent extra key. onResume reads its string value and, unless it parses as true, switches
	 * the screen to donation-only mode.
	 */
	public static String IS_BUYCALLCREDIT = "Is Buy CallCredit"; 
		
	/**
	 * SKU of the last chosen or launched credit pack, used as the PayPal invoice item id.
	 */
	public static String itemTypeid = "";
	
	/**
	 * Set to this activity in onCreate. It is static, so it holds the most recently created
	 * instance.
	 */
	public static Context ctx;
	/**
	 * PayPal post data, built by setNameValuePairs and sent by post().
	 */
	public static List<NameValuePair> nameValuePairs;
	
	// request code for the purchase flow
	private static final int RC_REQUEST = 10001;	
		
	/**
	 * Store prices for credit spinner positions 0 to 24, set by setPrices from the price text
	 * returned for each SKU. They stay empty until prices load.
	 */
	private String item1_value = "";
	private String item2_value = "";
	private String item3_value = "";
	private String item4_value = "";
	private String item5_value = "";
	private String item6_value = "";
	private String item7_value = "";
	private String item8_value = "";
	private String item9_value = "";
	private String item10_value = "";
	private String item11_value = "";
	private String item12_value = "";
	private String item13_value = "";
	private String item14_value = "";
	private String item15_value = "";
	private String item16_value = "";
	private String item17_value = "";
	private String item18_value = "";
	private String item19_value = "";
	private String item20_value = "";
	private String item21_value = "";
	private String item22_value = "";
	private String item23_value = "";
	private String item24_value = "";
	private String item25_value = "";
	
	/**
	 * Prices for the five donation choices, positions 0 to 4.
	 */
	private String item_donation1_value = "";
	private String item_donation2_value = "";
	private String item_donation3_value = "";
	private String item_donation4_value = "";
	private String item_donation5_value = "";
	
	/**
	 * Count of IabHelper setup retries. After two retries the value fields show the error text.
	 */
	private int failedLoad = 0;
	/**
	 * Count of updateCredit retries while the balance reads -1. It is reset in onResume.
	 */
	private int failedTry = 0;
	/**
	 * Balance in seconds from getCallCredit. A value of -1 is retried, -111 hides paid buying and
	 * shows Free, and any value of 0 or more is shown as a duration.
	 */
	private int currCredit = 0;
	
	private String donation = "";
	/**
	 * Keeps messageReceiver from being registered or unregistered twice.
	 */
	private boolean receiverRegistered = false; 
		
	/**
	 * Set once the failure relaunch has moved to the monthly donation. A second failure there then
	 * shows the error toast instead of relaunching again.
	 */
	private boolean lastDonate = false;
	
	private TextView balanceValue;
	private TextView creditValue;
	private TextView earnedValue;
	private TextView totalValue;
	private TextView donationValue;
	private TextView titleTxt;
	
	private Spinner creditSpinner;
	private Spinner currencySpinner;
	private Spinner donationSpinner;
	
	private ArrayAdapter<CharSequence> creditAdapter;
	private ArrayAdapter<String> donationAdapter;
	
	private RelativeLayout contBtn;
	private RelativeLayout relativeLayout0;
	private LinearLayout linearLayout2;
	private LinearLayout socialButton;
	private SocialAuthAdapter adapter;
    private UiLifecycleHelper uiHelper;
    
    /**
     * Wait in milliseconds before each step of the fallback price load: 1000 when InappController
     * was still empty and a fetch was started, otherwise 0.
     */
    private int delay = 0;
    private int size = 0;
    /**
     * Currency code and amount parsed from the credit label by convertToDenominationAndPrice, used
     * for PayPal credit payments.
     */
    private String currency;
    private String itemPrice;
	
    //paypal
	private static Dialog paymentAmountDG;
	private TextView paypalDontateBtn;	
	private TextView paypalBtn;
	private RelativeLayout donateBtn;
	private LinearLayout callLinearLayout0;
	private LinearLayout callLinearLayout1;
	/**
	 * Invoice type label, Donations or CallCredit, set by payment() and sent with the post data.
	 */
	private String type;
    
	
	/**
	 * Handles the end of a Play purchase flow. On success it consumes the purchase at once and
	 * shows a message dialog; credit is saved only after consumption succeeds. When a donation
	 * flow fails without a user cancel, it may step to another donation choice and click donate
	 * again; otherwise it shows a toast.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			
			// onDestroy nulls mHelper, so a callback that arrives after the activity is gone stops
			// here.
			if (mHelper == null) return;

			if (result.isFailure()) {
				boolean relaunched = false;
				
				// Relaunch applies only when the failed purchase is absent, has no SKU, or is the
				// current donation SKU, and only when the donation spinner has items and the
				// donate button exists.
				if((purchase==null || (purchase!=null && purchase.getSku()==null) || (purchase!=null && purchase.getSku()!=null && purchase.getSku().equals(ITEM_DONATION))) && donationSpinner!=null && donationSpinner.getCount()>0 && donateBtn!=null){					
					// A user cancel counts as handled: relaunched is set, so no toast appears.
					if(result.toString().contains("User canceled")){
						relaunched = true;
					}else{
						int count = donationSpinner.getCount();
						// Next donation position after the saved one. For example, a saved
						// position of 1 gives 2.
						int donationPost = IMService.settings.getInt("donation_spinner_"+IMService.usernameOrEmail, 0) + 1;
						
						// Reached when the saved position was the last one; for example, count 5
						// and saved position 4 give 5. The flow moves to the monthly donation
						// once, and lastDonate blocks a second pass.
						if(!lastDonate && count>0 && donationPost==count ){
							lastDonate = true;
							relaunched = true;
							
							ITEM_DONATION = ITEM_MONTHLY_DONATION;
							donation = item_donation5_value;
							donationValue.setTextColor(Color.parseColor("#666666"));
							donationValue.setText(donation+" ");
							convertToDenominationAndDonation();
							
							donateBtn.performClick();			
						}else if(count>0 && donationPost<count ){
							lastDonate = false;
							relaunched = true;
							
							if(donationPost==0){
								ITEM_DONATION = ITEM_DONATION1;	
								donation = item_donation1_value;
							}else if(donationPost==1){
								ITEM_DONATION = ITEM_DONATION2;	
								donation = item_donation2_value;
							}else if(donationPost==2){
								ITEM_DONATION = ITEM_DONATION3;							
								donation = item_donation3_value;
							}else if(donationPost==3){
								ITEM_DONATION = ITEM_DONATION4;							
								donation = item_donation4_value;
							}else if(donationPost==4){
								ITEM_DONATION = ITEM_MONTHLY_DONATION;							
								donation = item_donation5_value;
							}
							
							donationValue.setTextColor(Color.parseColor("#666666"));
							donationValue.setText(donation+" ");
							convertToDenominationAndDonation();
							
							donationSpinner.setSelection(donationPost);
							IMService.editor.putInt("donation_spinner_"+IMService.usernameOrEmail,donationPost);
							IMService.editor.commit();
							
							// performClick runs the donate button listener, which launches a new
							// purchase flow for the updated ITEM_DONATION.
							donateBtn.performClick();
						}
					}					
				}
				
				// Any failure not handled above shows a toast. A result text that contains cancel,
				// in any case, gets the cancelled message instead of the generic billing error.
				if(!relaunched){		
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));
			
					ImageView toastImg = (ImageView) layout.findViewById(R.id.image);
					toastImg.setImageResource(R.drawable.info);
					TextView toastTxt = (TextView) layout.findViewById(R.id.text);
					String error = getString(R.string.call_billing_error);
			
					if(result.toString().toLowerCase(Locale.ENGLISH).contains("cancel")){
						error = getString(R.string.call_billing_cancelled);
					}
			
					toastTxt.setText(error);
					Toast toast = new Toast(Init.instance);	
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setView(layout);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.show();				
				}			
			} else {
				Log.d(TAG, "Purchase successful.");
				
				AlertDialog.Builder builder2 = new AlertDialog.Builder(BuyCallCredit.this, R.style.Theme_Sherlock_Dialog);

				// Donations, the infinite pack and top-ups are all consumed; only the dialog
				// message differs.
				if (purchase.getSku().equals(ITEM_DONATION)) {
					Log.d(TAG, "Donation successful. Starting call consumption.");
					if(mHelper!=null)mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					
					builder2.setMessage(getString(R.string.thanks_for_donation))
						   .setCancelable(false)
						   .setPositiveButton(getString(R.string.OK),
			                new DialogInterface.OnClickListener() {
			                	public void onClick(DialogInterface dialog, int id) {

			                	}                    
			                });		
				}else if(purchase.getSku().equals(ITEM_SKU_INFINITE_CALL)){
					Log.d(TAG, "Subscribed infinite call successful. Starting call consumption.");
					if(mHelper!=null)mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					
					// The YES and NO buttons both just close the dialog.
					builder2.setMessage(getString(R.string.subscribed_infinite_call))
						   .setCancelable(false)
						   .setPositiveButton(getString(R.string.YES),
			                new DialogInterface.OnClickListener() {
			                	public void onClick(DialogInterface dialog, int id) {

			                	}                    
			                })
			               .setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
			            	   public void onClick(DialogInterface dialog, int id) {
			            		   dialog.cancel();
			            	   }
			               });			
				}else{
					Log.d(TAG, "Topup successful. Starting call consumption.");
					if(mHelper!=null)mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					
					builder2.setMessage(getString(R.string.topupped_call_credit))
						   .setCancelable(false)
						   .setPositiveButton(getString(R.string.OK),
			                new DialogInterface.OnClickListener() {
			                	public void onClick(DialogInterface dialog, int id) {

			                	}                    
			                });	
				}
				
				AlertDialog alert2 = builder2.create();
				alert2.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
				alert2.show();
				
				// On phones the message width is capped at 250 pixels.
				if(!MultiPurposeTab.tabletSize){
					TextView textView = (TextView) alert2.findViewById(android.R.id.message);
					if(textView!=null) {
						textView.setMaxWidth(250);
					}
				}	
				
				Button b;	
				
				// getButton returns null for a button the builder never set, so the negative
				// button is only styled in the infinite pack dialog.
				b = (Button) alert2.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
				if(b!=null) {	
					b.setTextColor(Color.WHITE);	
					b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
					b.setBackgroundDrawable(getResources().getDrawable(com.talrivan.R.drawable.button_background));
				}
				
				b = (Button) alert2.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
				if(b!=null) {	
					b.setTextColor(Color.WHITE);	
					b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
					b.setBackgroundDrawable(getResources().getDrawable(com.talrivan.R.drawable.button_background));
				}				
			}
		}
	};

	/**
	 * Runs after consumeAsync. For a non-donation SKU, a successful consume plays sound 3 and
	 * records the credit through saveCallCredit with the current durationInSec and price.
	 * Donations get no provisioning, and a failed donation consume shows nothing.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (mHelper == null) return;
			
			boolean success = false;

			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
				
				if (!purchase.getSku().equals(ITEM_DONATION)) {
					playSound(3);
					success = true;
					String reason = result.toString();
					String sku = purchase.getSku();
					
					// The retry below reuses this same timestamp.
					String timestamp = Init.sdf.format(new Date()).toString();
					
					// saveCallCredit returns 0, 1 or -1 here. A 0 triggers one retry, which counts
					// as success only if it returns 1. A -1 shows the unexpected-error toast. Any
					// other value leaves success true.
					int r = Init.imService.saveCallCredit(durationInSec, reason, sku, price, timestamp);
					if(r==0){
						success = false;
						
						r = Init.imService.saveCallCredit(durationInSec, reason, sku, price, timestamp);
						if(r==1) success = true;
					}else if(r==-1){
						success = false;
						
						LayoutInflater inflater = getLayoutInflater();
						View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));
				
						ImageView toastImg = (ImageView) layout.findViewById(R.id.image);
						toastImg.setImageResource(R.drawable.info);
						TextView toastTxt = (TextView) layout.findViewById(R.id.text);
						String error = getString(R.string.call_billing_unexpected_error);
				
						toastTxt.setText(error);
						Toast toast = new Toast(Init.instance);	
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.setView(layout);
						toast.setDuration(Toast.LENGTH_LONG);
						toast.show();
					}
					
					if(success){
						AlertDialog.Builder builder2 = new AlertDialog.Builder(BuyCallCredit.this, R.style.Theme_Sherlock_Dialog);

				   	    builder2.setMessage(getString(R.string.call_billing_success))
				   		   .setCancelable(false)
				   		   .setPositiveButton(getString(R.string.OK),
				               new DialogInterface.OnClickListener() {
				            	   public void onClick(DialogInterface dialog, int id) {
				            		   // OK refreshes the balance a second time, after the
				            		   // immediate refresh at the end of this method.
				            		   updateCredit(true);
				            	   }                    
				               });
				   		AlertDialog alert2 = builder2.create();
				   		alert2.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
					   	alert2.show();
					   	
					   	if(!MultiPurposeTab.tabletSize){
							TextView textView = (TextView) alert2.findViewById(android.R.id.message);
							if(textView!=null) {
								textView.setMaxWidth(250);
							}
						}	
						
						Button b;	
						
						b = (Button) alert2.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
						if(b!=null) {	
							b.setTextColor(Color.WHITE);	
							b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
							b.setBackgroundDrawable(getResources().getDrawable(com.talrivan.R.drawable.button_background));
						}
						
						b = (Button) alert2.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
						if(b!=null) {	
							b.setTextColor(Color.WHITE);	
							b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
							b.setBackgroundDrawable(getResources().getDrawable(com.talrivan.R.drawable.button_background));
						}	
					}
				}
			} else {
				// A failed consume of a credit pack shows the billing-failed toast.
				if(!purchase.getSku().equals(ITEM_DONATION)){
					Log.d(TAG, "Error while consuming: " + result);		
					
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));
			
					ImageView toastImg = (ImageView) layout.findViewById(R.id.image);
					toastImg.setImageResource(R.drawable.info);
					TextView toastTxt = (TextView) layout.findViewById(R.id.text);
					String error = getString(R.string.call_billing_failed);
			
					toastTxt.setText(error);
					Toast toast = new Toast(Init.instance);	
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setView(layout);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.show();	
				}
			}
			
			// success is true only when the credit was saved, so the refresh shows the balance
			// alone as the total.
			if(success)updateCredit(success);
			Log.d(TAG, "End consumption flow.");
		}
	};
	
	/**
	 * Registered in onResume and unregistered in onDestroy.
	 */
	public MessageReceiver messageReceiver = new MessageReceiver();

    /**
     * Builds the screen and all listeners, then creates the IabHelper with the app's public key
     * and starts setup. The Facebook UiLifecycleHelper is created last.
     */
    @SuppressLint("NewApi")
	@TargetApi(5)
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
    	ctx = this;
    
        // A custom title must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	
    	setContentView(R.layout.buycallcredit);
    	
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);      
        
        titleTxt = (TextView) findViewById(R.id.title);
        titleTxt.setText(getString(R.string.call_billing));        
        
        Button homeBtn = (Button)findViewById(R.id.home);              
        homeBtn.setOnClickListener(new OnClickListener() {				
			public void onClick(View v) {
				try{					
					onBackPressed();										
				}catch(Exception e){}		
			}
		});    
        
    	TextView menuTxt = (TextView) findViewById(R.id.menuTxt);
    	// Touching the menu label opens the options menu. Returning false lets the touch continue
    	// to other handlers.
    	menuTxt.setOnTouchListener(new android.view.View.OnTouchListener() {						
			public boolean onTouch(View v, MotionEvent event) {
				openOptionsMenu();
				return false;
			}
		});
    	
    	Button menu = (Button) findViewById(R.id.menu);
    	menu.setVisibility(View.GONE);
    	
    	Button call = (Button) findViewById(R.id.call);
    	call.setVisibility(View.GONE);
    	
        donationSpinner = (Spinner) findViewById(R.id.donationSpinner);
        donationSpinner.setPadding(10, 0, 0, 0);
        
        // The donation adapter starts empty. setPrices appends one entry per donation SKU as
        // prices arrive, in arrival order.
        donationAdapter = new ArrayAdapter<String>(this, R.layout.spinner_text_white_callcredit, new ArrayList<String>());
        donationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        donationSpinner.setAdapter(donationAdapter);
        
        donationValue = (TextView) findViewById(R.id.donationValue);   
        
        // Maps donation positions 0 to 4 to ITEM_DONATION1 through 4 and the monthly SKU. It then
        // shows that price, reparses currency and amount for PayPal, and saves the position per
        // user. A position above 4 keeps the previous SKU and value.
        donationSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@SuppressLint("NewApi")
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {					
			    if(position==0){
					ITEM_DONATION = ITEM_DONATION1;	
					donation = item_donation1_value;
			    }else if(position==1){
					ITEM_DONATION = ITEM_DONATION2;	
					donation = item_donation2_value;
			    }else if(position==2){
					ITEM_DONATION = ITEM_DONATION3;							
					donation = item_donation3_value;
			    }else if(position==3){
					ITEM_DONATION = ITEM_DONATION4;							
					donation = item_donation4_value;
			    }else if(position==4){
					ITEM_DONATION = ITEM_MONTHLY_DONATION;							
					donation = item_donation5_value;
			    }			    
				
			    donationValue.setTextColor(Color.parseColor("#666666"));
				donationValue.setText(donation+" ");
				convertToDenominationAndDonation();
				
			    IMService.editor.putInt("donation_spinner_"+IMService.usernameOrEmail, position);
				IMService.editor.commit();		
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}});       
        
        callLinearLayout0 = (LinearLayout) findViewById(R.id.callLinearLayout0);        
        callLinearLayout1 = (LinearLayout) findViewById(R.id.callLinearLayout1);      
        
        relativeLayout0 = (RelativeLayout) findViewById(R.id.relativeLayout0);  
        linearLayout2 = (LinearLayout) findViewById(R.id.linearLayout2);  
        
        creditSpinner = (Spinner) findViewById(R.id.creditSpinner);
        creditSpinner.setPadding(10, 0, 0, 0);
        
        // Credit entries come from a resource array, so this spinner has items before any price
        // loads. The prices themselves live in item1_value and the fields after it.
        creditAdapter = ArrayAdapter.createFromResource(Init.instance, R.array.call_credit_array, R.layout.spinner_text_white_callcredit);
        creditAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        creditSpinner.setAdapter(creditAdapter);
        
        // Restores this user's last credit position, but only if it falls within the array size.
        int creditPost = IMService.settings.getInt("credit_spinner_"+IMService.usernameOrEmail, 0);      
        int count = creditSpinner.getCount();
        if(count>0 && creditPost<count) creditSpinner.setSelection(creditPost);
        
        creditValue = (TextView) findViewById(R.id.creditValue);
        // Shows the last saved price until store prices load.
        creditValue.setText(IMService.settings.getString("credit_value_"+IMService.usernameOrEmail, "")+" ");        
        
        // Maps position p from 0 to 23 to ITEM_SKU(p+1) and (p+1) hours; for example, position 2
        // gives ITEM_SKU3 and 10800 seconds. Position 24 selects the infinite SKU. The choice
        // updates the labels, the PayPal currency and amount, and the saved price and position.
        // Any exception silently skips the rest.
        creditSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
        	@SuppressLint("NewApi")
	    	public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {	        	
	        	try{		
	    	      if(position==0){
	    	    	  ITEM_SKU = ITEM_SKU1;
	          		price = item1_value;	    	    		 
	    	    		  durationInSec = 3600;
	    	      }else if(position==1){
	    	    	  ITEM_SKU = ITEM_SKU2;
	    	    	  price = item2_value;
	    	    		  durationInSec = 7200;
	    	      }else if(position==2){
	    	    	  ITEM_SKU = ITEM_SKU3;
	          		price = item3_value;
	    	    		  durationInSec = 10800;
	    	      }else if(position==3){
	    	    	  ITEM_SKU = ITEM_SKU4;
	          		price = item4_value;
	    	    		  durationInSec = 14400;
	    	      }else if(position==4){
	    	    	  ITEM_SKU = ITEM_SKU5;
	          		price = item5_value;
	    	    		  durationInSec = 18000;
	    	      }else if(position==5){
	    	    	  ITEM_SKU = ITEM_SKU6;
	          		price = item6_value;
	    	    		  durationInSec = 21600;
	    	      }else if(position==6){
	    	    	  ITEM_SKU = ITEM_SKU7;
	          		price = item7_value;    	    		 
	    	    		  durationInSec = 25200;
	    	      }else if(position==7){
	    	    	  ITEM_SKU = ITEM_SKU8;
	          		price = item8_value;
	    	    		  durationInSec = 28800;
	    	      }else if(position==8){
	    	    	  ITEM_SKU = ITEM_SKU9;
	          		price = item9_value;
	    	    		  durationInSec = 32400;
	    	      }else if(position==9){
	    	    	  ITEM_SKU = ITEM_SKU10;
	          		price = item10_value;   	    		 
	    	    		  durationInSec = 36000;
	    	      }else if(position==10){
	    	    	  ITEM_SKU = ITEM_SKU11;
	          		price = item11_value;
	    	    		  durationInSec = 39600;
	    	      }else if(position==11){
	    	    	  ITEM_SKU = ITEM_SKU12;
	          		price = item12_value;
	    	    		  durationInSec = 43200;
	    	      }else if(position==12){
	    	    	  ITEM_SKU = ITEM_SKU13;
	          		price = item13_value;
	    	    		  durationInSec = 46800;
	    	      }else if(position==13){
	    	    	  ITEM_SKU = ITEM_SKU14;
	          		price = item14_value;
	    	    		  durationInSec = 50400;
	    	      }else if(position==14){
	    	    	  ITEM_SKU = ITEM_SKU15;
	          		price = item15_value;    	    		 
	    	    		  durationInSec = 54000;
	    	      }else if(position==15){
	    	    	  ITEM_SKU = ITEM_SKU16;
	          		price = item16_value;
	    	    		  durationInSec = 57600;
	    	      }else if(position==16){
	    	    	  ITEM_SKU = ITEM_SKU17;
	          		price = item17_value;
	    	    		  durationInSec = 61200;
	    	      }else if(position==17){
	    	    	  ITEM_SKU = ITEM_SKU18;
	          		price = item18_value;    	    		 
	    	    		  durationInSec = 64800;
	    	      }else if(position==18){
	    	    	  ITEM_SKU = ITEM_SKU19;
	          		price = item19_value;
	    	    		  durationInSec = 68400;
	    	      }else if(position==19){
	    	    	  ITEM_SKU = ITEM_SKU20;
	          		price = item20_value;
	    	    		  durationInSec = 72000;
	    	      }else if(position==20){
	    	    	  ITEM_SKU = ITEM_SKU21;
	          		price = item21_value;    	    		 
	    	    		  durationInSec = 75600;
	    	      }else if(position==21){
	    	    	  ITEM_SKU = ITEM_SKU22;
	          		price = item22_value;
	    	    		  durationInSec = 79200;
	    	      }else if(position==22){
	    	    	  ITEM_SKU = ITEM_SKU23;
	          		price = item23_value;
	    	    		  durationInSec = 82800;
	    	      }else if(position==23){
	    	    	  ITEM_SKU = ITEM_SKU24;
	          		price = item24_value;
	    	    		  durationInSec = 86400;
	    	      }else if(position==24){
	    	    	  ITEM_SKU = ITEM_SKU_INFINITE_CALL;
	          		price = item25_value;
	    	    		  durationInSec = -99999;
	    	      }
	      		  
	    	      donationValue.setTextColor(Color.parseColor("#666666"));
	    	      itemTypeid = ITEM_SKU;
	    	      
	    	      creditValue.setText(price+" ");
	    	      convertToDenominationAndPrice();
	    	      
	    	      IMService.editor.putString("credit_value_"+IMService.usernameOrEmail, price);
				  IMService.editor.commit();
				  
				  try{
					  donationValue.setWidth(creditValue.getWidth());
				  }catch(Exception e){}
	    	      
	    	      // For a finite pack the total previews balance plus pack and is shown only when
	    	      // above 0. For example, 1800 plus 3600 shows 1 hr 30 mins 0 sec.
	    	      if(durationInSec > 0 || durationInSec == -99999){
	    	    	  // A negative balance code such as -1 or -111 is overwritten with 0 in the
	    	    	  // field before the preview is added.
	    	    	  if(currCredit < 0) currCredit=0;
	    	    	  
		    	      totalValue.setTextColor(Color.parseColor("#666666"));	    	    
		    	      if(durationInSec == -99999){
		    	    	  totalValue.setText(getString(R.string.infinite_call));
		    	    	  
		    	    	  // The credit label and both drop-downs are matched to the total label's
		    	    	  // width; failures are ignored.
		    	    	  try{
		    	    		  creditValue.setWidth(totalValue.getWidth());
		    	    		  donationSpinner.setDropDownWidth(totalValue.getWidth());
		    	    		  creditSpinner.setDropDownWidth(totalValue.getWidth());

		    	    	  }catch(Exception e){ 	    		  
		    	    	  }
		    	      }else{
		    	    	  int total = currCredit + durationInSec;	    	    	  
		    	          if(total > 0){
		    	    	      totalValue.setText(formatDuration(total)+" ");
		    	    	      
		    	    	      try{
		    	    	    	  creditValue.setWidth(totalValue.getWidth());
		    	    	    	  donationSpinner.setDropDownWidth(totalValue.getWidth());
		    	    	    	  creditSpinner.setDropDownWidth(totalValue.getWidth());
		    	    	      }catch(Exception e){ 	    		  
		    	    	      }
		    	    	      
		    	    	  }
		    	      }
	    	      }

		          // The saved position is read back by setPrices and selectSpinner.
		          IMService.editor.putInt("credit_spinner_"+IMService.usernameOrEmail, position);
		    	  IMService.editor.commit();        			
				}catch(Exception e){}
	    	}

			public void onNothingSelected(AdapterView<?> parent) {

			}});
        
        socialButton = (LinearLayout) findViewById(R.id.socialButton);
		
		// Build.VERSION.SDK is the API level as a string. Below 10, the share button is hidden.
		if( Integer.valueOf(Build.VERSION.SDK).intValue() >= 10 ){ //only from API level >= 10
			if(IMService.isMeditation){
				socialButton.setVisibility(View.GONE);
			}else{
				// The social auth adapter is the last fallback for sharing.
				adapter = new SocialAuthAdapter(new ResponseListener(), true);			
				if (adapter != null){
					socialButton.setOnClickListener(new OnClickListener(){
						public void onClick(View arg0) {
							
							  // The share task works in three stages. onPreExecute disables the
							  // button and opens the Loading screen. doInBackground picks a
							  // picture and shows a share dialog. onPostExecute sends the Hide
							  // Animate broadcast and re-enables the button.
							  new AsyncTask<Integer, Void, Boolean>() {
							  @Override
							  protected void onPreExecute() {
								  super.onPreExecute();
							   
								  socialButton.setEnabled(false);
								  
								  Intent i = new Intent(BuyCallCredit.this,Loading.class);
								  startActivity(i); 
							  }
							  
							  @Override
							  protected Boolean doInBackground(Integer... params) {
								  try{
									  try{
										String url = "http://www.messenger.example/uploader/image.php?width="+Init.threeHundredEightySixDp+"&height="+Init.threeHundredEightySixDp+"&image=/users/headerimg/" + IMService.username;
										String shareImg = url + "/header_center.jpg";
										String shareImg1 = url + "/header_left.jpg";
										String shareImg2 = url + "/header_right.jpg";
										String shareImg3 = url + "/header_center_approved.jpg";
										String shareImg4 = url + "/header_left_approved.jpg";
										String shareImg5 = url + "/header_right_approved.jpg";
										
										// Default picture, used when no header image exists.
										String imgUrl = getString(R.string.feature_graphic);
										
										// the first header image found on the server is shared
										if(ImageHelper.isImageExist(shareImg)){
											imgUrl = shareImg;
										}else if(ImageHelper.isImageExist(shareImg1)){
											imgUrl = shareImg1;
										}else if(ImageHelper.isImageExist(shareImg2)){
											imgUrl = shareImg2;
										}else if(ImageHelper.isImageExist(shareImg3)){
											imgUrl = shareImg3;
										}else if(ImageHelper.isImageExist(shareImg4)){
											imgUrl = shareImg4;
										}else if(ImageHelper.isImageExist(shareImg5)){
											imgUrl = shareImg5;
										}
										
										// Tries the Facebook message dialog first, then the share
										// dialog, then SocialAuthShareUtil. Exceptions inside are
										// swallowed.
										FacebookDialog.MessageDialogBuilder builder = new FacebookDialog.MessageDialogBuilder(BuyCallCredit.this)
										  .setLink(getString(R.string.fb_link)+IMService.username)
										  .setName(IMService.username+" @"+getString(R.string.feature_name))
										  .setCaption(getString(R.string.join_me))
										  .setPicture(imgUrl)
										  .setDescription(getString(R.string.share_txt1)+" "+getString(R.string.share_txt2)+IMService.username+"\n\n"+getString(R.string.share_txt3)+"\n"+getString(R.string.share_txt4));
										
										if (builder.canPresent()) {
											try{
												FacebookDialog dialog = builder.build();
												dialog.present();
											}catch(Exception e){}
										}else if (FacebookDialog.canPresentShareDialog(MessagingGroup.group, 
												FacebookDialog.ShareDialogFeature.SHARE_DIALOG)){
											try{
												FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(MessagingGroup.group)
												  .setLink(getString(R.string.fb_link)+IMService.username).build();
												uiHelper.trackPendingDialogCall(shareDialog.present());
											}catch(Exception e){}
										}else{											  
											SocialAuthShareUtil.share(adapter, Init.instance.getString(R.string.checkout_url), getString(R.string.fb_share_download), BuyCallCredit.this, false);  
										}
									  }catch(Exception e){}
								  } finally {
									  // Runs even if sharing threw. It shows the earn-credit hint
									  // toast unless the balance code is -111.
									  Init.handler.post(new Runnable() {
		  								  @Override
										  public void run() {

		  									if(currCredit!=-111){
		  										LayoutInflater inflater = getLayoutInflater();
		  										View layout = inflater.inflate(MultiPurposeTab.toastId, (ViewGroup)findViewById(R.id.toast_layout_root));
																	
		  										ImageView toastImg = (ImageView) layout.findViewById(R.id.image);
		  										toastImg.setImageResource(R.drawable.info);
		  										TextView toastTxt = (TextView) layout.findViewById(R.id.text);
		  										String error = getString(R.string.call_earn_credit_info);
																	
		  										toastTxt.setText(error);
		  										Toast toast = new Toast(Init.instance);	
		  										toast.setGravity(Gravity.CENTER, 0, 0);
		  										toast.setView(layout);
		  										toast.setDuration(Toast.LENGTH_LONG);
		  										toast.show();		
		  									}	
		  								  }
		  							  });
								  }

								  return true;
								  }
								  
							   @Override
							   protected void onPostExecute(Boolean run ) {
								   	  
								   // Broadcast sent once sharing ends, after the Loading screen
								   // was started in onPreExecute.
								   Intent i = new Intent("Hide Animate");	
		    						i.putExtra("", "");
		    						sendBroadcast(i);
		    						
		    						socialButton.setEnabled(true);	   	
							   }
							  }.executeOnExecutor(Executors.newCachedThreadPool());													
						}				
					});
				}
			}
		}else{
			socialButton.setVisibility(View.GONE);
		}
		
		earnedValue = (TextView) findViewById(R.id.earnedValue);
		
        balanceValue = (TextView) findViewById(R.id.balanceValue); 
        // Tapping the balance reloads it. The view is disabled for 3000 ms, so repeated taps can't
        // queue many reloads.
        balanceValue.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				try{
					balanceValue.setEnabled(false);
					
					Init.handler.post(new Runnable() {
						public void run() {
							updateCredit(false);
						}
					});
					
				} finally{
					Init.handler.postDelayed(new Runnable(){
						public void run(){
							balanceValue.setEnabled(true);
						}
					}, 3000);
				}
			}});
        
        totalValue = (TextView) findViewById(R.id.totalValue);    
        // Same reload and 3000 ms lock as the balance label.
        totalValue.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				try{
					totalValue.setEnabled(false);
					
					Init.handler.post(new Runnable() {
						public void run() {
							updateCredit(false);
						}
					});								
				} finally{
					Init.handler.postDelayed(new Runnable(){
						public void run(){
							totalValue.setEnabled(true);
						}
					}, 3000);
				}
			}});
        
        //kill keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
        
        contBtn = (RelativeLayout) findViewById(R.id.contBtn);
        contBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Nothing happens until the helper exists. itemTypeid records which pack is being
				// bought.
				if(mHelper==null || mPurchaseFinishedListener==null) return;
				
	    	    itemTypeid = ITEM_SKU;
	    		// Starts the Play purchase for the selected credit SKU, with
	    		// mPurchaseFinishedListener as the callback.
	    		if(mHelper!=null) mHelper.launchPurchaseFlow(BuyCallCredit.this, ITEM_SKU, RC_REQUEST, mPurchaseFinishedListener);
			}
        });       
        
        donateBtn = (RelativeLayout) findViewById(R.id.donateBtn);
        donateBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if(mHelper==null || mPurchaseFinishedListener==null) return;
								
				// If no donation SKU is set, falls back to the monthly donation and refreshes its
				// label and PayPal values.
				if(ITEM_DONATION == null){
					ITEM_DONATION = ITEM_MONTHLY_DONATION;	
					donation = item_donation5_value;
					donationValue.setTextColor(Color.parseColor("#666666"));
					donationValue.setText(donation+" ");
					convertToDenominationAndDonation();
				}				
				
	    		if(mHelper!=null) mHelper.launchPurchaseFlow(BuyCallCredit.this, ITEM_DONATION, RC_REQUEST, mPurchaseFinishedListener);
			}
        });
        
        // Created only once. The public key comes from IMService.
        if(mHelper==null)mHelper = new IabHelper(BuyCallCredit.this, IMService.base64EncodedPublicKey);
        
		startHelper();	
		
		// UiLifecycleHelper tracks Facebook dialogs, and its onCreate receives the saved state.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
    }
    
    /**
     * Runs IabHelper setup and price loading. The empty doInBackground only serves to reach
     * onPostExecute, which posts setup to Init.handler. On success it queries the listed SKUs and
     * falls back to InappController prices if a spinner is still empty. On failure it retries
     * twice at 500 ms, then shows the error text in all four value fields.
     */
    private void startHelper(){
		Init.threadPool.submit(new Runnable() {
			public void run(){	
				  new AsyncTask<Integer, Void, Boolean>() {
						  @Override
						  protected Boolean doInBackground(Integer... params) {
							  return true;
							  }
						 
						  @Override
						   protected void onPostExecute(Boolean run) {
							  Init.handler.post(new Runnable() {									  
									  @Override
									  public void run() {
										  // Stops if onDestroy already disposed the helper.
										  if(mHelper == null) return;
										  
										  mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
											public void onIabSetupFinished(IabResult result) {
												Log.d(TAG, "Setup finished.");
												
												if (result.isSuccess()) {
													Log.d(TAG, "In-app Billing is set up OK");												
													ArrayList<String> skuList = new ArrayList<String>();
											  	    skuList.add(ITEM_SKU1);
											  	    skuList.add(ITEM_SKU2);
											  	    skuList.add(ITEM_SKU3);
											  	    skuList.add(ITEM_SKU4);
											  	    skuList.add(ITEM_SKU5);
											  	    skuList.add(ITEM_SKU6);
											  	    skuList.add(ITEM_SKU7);
											  	    skuList.add(ITEM_SKU8);
											  	    skuList.add(ITEM_SKU9);
											  	    skuList.add(ITEM_SKU10);
											  	    skuList.add(ITEM_SKU11);
											  	    skuList.add(ITEM_SKU12);
											  	    skuList.add(ITEM_SKU13);
											  	    skuList.add(ITEM_SKU14);
											  	    skuList.add(ITEM_SKU15);
											  	    skuList.add(ITEM_SKU16);
											  	    skuList.add(ITEM_SKU17);
											  	    skuList.add(ITEM_SKU18); 
											  	    skuList.add(ITEM_SKU19);
											  	    skuList.add(ITEM_SKU20);
											  	    skuList.add(ITEM_SKU21);
											  	    skuList.add(ITEM_SKU22);
											  	    skuList.add(ITEM_SKU23);
											  	    skuList.add(ITEM_SKU24);
											  	    skuList.add(ITEM_SKU_INFINITE_CALL);		
											  	    skuList.add(ITEM_DONATION1);
											  	    skuList.add(ITEM_DONATION2);
											  	    skuList.add(ITEM_DONATION3);
											  	    skuList.add(ITEM_DONATION4);
											  	    skuList.add(ITEM_MONTHLY_DONATION);
												
													ArrayList<ArrayList<String>> packs = new ArrayList<ArrayList<String>>();													
													final int SIZE = 20;
													ArrayList<String> tempList;
													
													// split the SKU list into packs of 20 for the details query
													int n = skuList.size()/SIZE;
													int mod = skuList.size()%SIZE;								
												
													// With the 30 SKUs listed, n is 1 and mod is 10, so
													// one full pack of 20 is built here and a remainder
													// pack of 10 below.
													for(int i=0; i<n; i++){
														tempList = new ArrayList<String>();
														for(String s : skuList.subList(i*SIZE, (i*SIZE)+SIZE)) {
														  tempList.add(s);
														}
														packs.add(tempList);
													}

													if(mod!=0){
														tempList = new ArrayList<String>();
														for(String s : skuList.subList(n*SIZE, (n*SIZE) + mod)) {
														  tempList.add(s);
														}
														packs.add(tempList);
												
														// Each pack goes to the billing service as one
														// details query, so 30 SKUs make two queries.
														for(ArrayList<String> skuPartList : packs){ 
															Bundle querySkus = new Bundle();
															querySkus.putStringArrayList("ITEM_ID_LIST", skuPartList);
															try {
																// Version 3 details query for in-app items. Response
																// code 0 means OK, and each detail string is parsed
																// into SkuDetails.
																Bundle skuDetails = mHelper.mService.getSkuDetails(3, getPackageName(),"inapp", querySkus);
																int response = skuDetails.getInt("RESPONSE_CODE");
																Log.d(TAG, "response code="+response);
															
															if (response == 0) {
																ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
															
																for (String thisResponse : responseList) {
																	SkuDetails d = new SkuDetails(thisResponse);
																	String sku = d.getSku(); //get scheduled product id
																	String priceTmp = d.getPrice(); //get the displayed price, ie. RM0.00																
																															
																	// setPrices maps the SKU to its spinner slot and
																	// label.
																	if(sku!=null && priceTmp!=null) setPrices(sku, priceTmp);															
																}
															}														
															} catch (Exception e) {
															e.printStackTrace();
															}
														}
													}
												
													// False when either spinner has no items, for
													// example when no donation prices arrived.
													boolean isOk = selectSpinner(creditSpinner, donationSpinner);
												
													// Fallback path. If InappController is empty, a
													// fetch starts and the wait is 1000 ms. Then the
													// size is checked again, with another fetch if still
													// empty. After one more delay, every stored product
													// with a non-empty id and price goes through
													// setPrices, and the balance is refreshed.
													if(!isOk){	
														delay = 0;
														size = InappController.getSize();
												
														if(size==0){
															delay= 1000;
															getInappProduct();
														}
														
														Init.handler.postDelayed(new Runnable() {															     
															public void run() {
																size = InappController.getSize();
																
																if(size==0){
																	delay= 1000;
																	getInappProduct();
																}else{
																	delay= 0;
																}
																																												
																Init.handler.postDelayed(new Runnable() {
																	      public void run() {																    	
																	    	InappProduct ip;
																	    	for(int i = 0; i<size; i++){
																	    		ip = InappController.getInappProduct(i);	
																	    		// Products with a missing or empty id or price are
																	    		// skipped.
																	    		if(ip!=null && ip.inappnameid!=null && !ip.inappnameid.equals("") && ip.inappprice!=null && !ip.inappprice.equals("")){
																	    			setPrices(ip.inappnameid, ip.inappprice);
																	    		}
																	    	}  
																	    	
																	    	selectSpinner(creditSpinner, donationSpinner);
																			updateCredit(false);
																	      }}, delay);	 																													
															}}, delay);
													}else{
														// Prices loaded: show the balance and reveal the
														// buying sections.
														updateCredit(false);
														if(relativeLayout0!=null)relativeLayout0.setVisibility(View.VISIBLE);
														if(linearLayout2!=null)linearLayout2.setVisibility(View.VISIBLE);
													}					
												
												// With PayPal enabled and no subscription support,
												// the Play buttons are hidden and the PayPal buttons
												// take their place by dropping their right margin.
												if(IMService.ENABLE_PAYPAL && mHelper != null && !mHelper.subscriptionsSupported()){
													if(paypalDontateBtn!=null)((ViewGroup.MarginLayoutParams) paypalDontateBtn.getLayoutParams()).rightMargin = 0;
													donateBtn.setVisibility( View.GONE );
													if(paypalBtn!=null)((ViewGroup.MarginLayoutParams) paypalBtn.getLayoutParams()).rightMargin = 0;
													contBtn.setVisibility( View.GONE );
												}												

												return;
												} else {
													// failedLoad counts retries, so setup runs at most
													// three times.
													if(failedLoad<2){													
														failedLoad++;
														Init.handler.postDelayed(new Runnable() {
														     public void run() {
														    	 startHelper();
														     }
														}, 500);

													}else{				
														// After the last retry, all four value fields show
														// the styled error text.
														creditValue.setText(getErrorTxt());
														creditValue.setTextColor(Color.parseColor("#365C84"));
														balanceValue.setText(getErrorTxt());
														balanceValue.setTextColor(Color.parseColor("#365C84"));
														earnedValue.setText(getErrorTxt());
														earnedValue.setTextColor(Color.parseColor("#365C84"));
														totalValue.setText(getErrorTxt());
														totalValue.setTextColor(Color.parseColor("#365C84"));
													}
													
													Log.d(TAG, "In-app Billing setup failed: " + result);															
												}
												}});								  										
								  }
							  });
						        
							}}.executeOnExecutor(Executors.newCachedThreadPool());								
				}
		});
	}
    
    /**
     * Returns the error string with an underline, a style span and a color across its full length.
     * The convert methods compare label text to this string to skip parsing.
     */
    private SpannableString getErrorTxt(){    	
    	String txt = getString(R.string.error);
		SpannableString content = new SpannableString(txt);
		
		int firstIdx = 0;
		int lastIdx = txt.length();
		content.setSpan(new UnderlineSpan(), firstIdx, lastIdx, 0);
		content.setSpan(new StyleSpan(Typeface.create("sans-serif-light", Typeface.NORMAL).getStyle()), firstIdx, lastIdx,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		content.setSpan(new ForegroundColorSpan(Color.parseColor("#365C84")), firstIdx, lastIdx,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
    	return content;
    }
    
    /**
     * Restores each spinner's saved per-user position if it is in range, and notifies its adapter.
     * Returns false if either spinner is empty, which callers treat as prices not ready.
     */
    private boolean selectSpinner(Spinner creditSpinner, Spinner donationSpinner){
    	boolean isOk=true;

		int csCnt = creditSpinner.getCount();
		int dCnt = donationSpinner.getCount();		
		
		if(csCnt>0){
			int creditPost = IMService.settings.getInt("credit_spinner_"+IMService.usernameOrEmail, 0);      			    	
	    	if(creditPost<csCnt) creditSpinner.setSelection(creditPost);
	    	
	    	creditAdapter.notifyDataSetChanged();
		}else{
			isOk = false;
		}
			        			    		    		
		if(dCnt>0){
			int donationPost = IMService.settings.getInt("donation_spinner_"+IMService.usernameOrEmail, 0);      			    	
	    	if(donationPost<dCnt) donationSpinner.setSelection(donationPost);
	    	
	    	donationAdapter.notifyDataSetChanged();
		}else{
			isOk = false;
		}
    	
    	return isOk;
    }
    
    /**
     * Stores one store price. Credit SKUs fill item1_value to item25_value at positions 0 to 24;
     * donation SKUs fill the donation values and also append a labelled entry to the donation
     * adapter. If the SKU's position matches the saved spinner position, the visible label and
     * PayPal fields update too. Unknown SKUs keep both positions at -1. Exceptions are swallowed.
     */
    private void setPrices(String sku, String priceTmp){
		try{
			Log.d(TAG, "sku="+sku);
			Log.d(TAG, "price="+priceTmp+"\n");
			
			int creditPost = -1;
			int donatePost = -1;
			
			if (sku.equals(ITEM_SKU1)){
				creditPost = 0;				
				item1_value=priceTmp;
				// Only the first pack also sets itemTypeid, giving a default before any selection.
				itemTypeid = ITEM_SKU1;
			}else if (sku.equals(ITEM_SKU2)){
				creditPost = 1;
				item2_value=priceTmp;
			}else if (sku.equals(ITEM_SKU3)){
				creditPost = 2;
				item3_value=priceTmp;
			}else if (sku.equals(ITEM_SKU4)){
				creditPost = 3;
				item4_value=priceTmp;
			}else if (sku.equals(ITEM_SKU5)){
				creditPost = 4;
				item5_value=priceTmp;
			}else if (sku.equals(ITEM_SKU6)){
				creditPost = 5;
				item6_value=priceTmp;
			}else if (sku.equals(ITEM_SKU7)){
				creditPost = 6;
				item7_value=priceTmp;
			}else if (sku.equals(ITEM_SKU8)){
				creditPost = 7;
				item8_value=priceTmp;
			}else if (sku.equals(ITEM_SKU9)){
				creditPost = 8;
				item9_value=priceTmp;
			}else if (sku.equals(ITEM_SKU10)){
				creditPost = 9;
				item10_value=priceTmp;
			}else if (sku.equals(ITEM_SKU11)){
				creditPost = 10;
				item11_value=priceTmp;
			}else if (sku.equals(ITEM_SKU12)){
				creditPost = 11;
				item12_value=priceTmp;
			}else if (sku.equals(ITEM_SKU13)){
				creditPost = 12;
				item13_value=priceTmp;
			}else if (sku.equals(ITEM_SKU14)){
				creditPost = 13;
				item14_value=priceTmp;
			}else if (sku.equals(ITEM_SKU15)){
				creditPost = 14;
				item15_value=priceTmp;
			}else if (sku.equals(ITEM_SKU16)){
				creditPost = 15;
				item16_value=priceTmp;
			}else if (sku.equals(ITEM_SKU17)){
				creditPost = 16;
				item17_value=priceTmp;
			}else if (sku.equals(ITEM_SKU18)){
				creditPost = 17;
				item18_value=priceTmp;
			}else if (sku.equals(ITEM_SKU19)){
				creditPost = 18;
				item19_value=priceTmp;
			}else if (sku.equals(ITEM_SKU20)){
				creditPost = 19;
				item20_value=priceTmp;
			}else if (sku.equals(ITEM_SKU21)){
				creditPost = 20;
				item21_value=priceTmp;
			}else if (sku.equals(ITEM_SKU22)){
				creditPost = 21;
				item22_value=priceTmp;
			}else if (sku.equals(ITEM_SKU23)){
				creditPost = 22;
				item23_value=priceTmp;
			}else if (sku.equals(ITEM_SKU24)){
				creditPost = 23;
				item24_value=priceTmp;
			}else if (sku.equals(ITEM_SKU_INFINITE_CALL)){
				creditPost = 24;
				item25_value=priceTmp;
			}else if (sku.equals(ITEM_DONATION1)){				
				donatePost = 0;
				item_donation1_value=priceTmp;
				
				// The label is the donations text plus the price. Spinner order follows the order
				// prices arrive.
				donationAdapter.add(getString(R.string.donations)+" - "+priceTmp);
			}else if (sku.equals(ITEM_DONATION2)){
				donatePost = 1;
				item_donation2_value=priceTmp;
				
				donationAdapter.add(getString(R.string.donations)+" - "+priceTmp);
			}else if (sku.equals(ITEM_DONATION3)){
				donatePost = 2;
				item_donation3_value=priceTmp;
				
				donationAdapter.add(getString(R.string.donations)+" - "+priceTmp);				
			}else if (sku.equals(ITEM_DONATION4)){
				donatePost = 3;
				item_donation4_value=priceTmp;
				
				donationAdapter.add(getString(R.string.donations)+" - "+priceTmp);
			}else if (sku.equals(ITEM_MONTHLY_DONATION)){
				donatePost = 4;
				item_donation5_value=priceTmp;
				
				donationAdapter.add(getString(R.string.monhtly_donations)+" - "+priceTmp);
			}											
			
			int currPost = IMService.settings.getInt("credit_spinner_"+IMService.usernameOrEmail, 0);     
			if(creditPost==currPost) {
				// Also sets the static price that is read when saving credit.
				price=priceTmp;	
				creditValue.setText(priceTmp+" ");
				convertToDenominationAndPrice();
			}
			
			currPost = IMService.settings.getInt("donation_spinner_"+IMService.usernameOrEmail, 0);
			if(donatePost==currPost){
				donationValue.setText(priceTmp+" ");
				convertToDenominationAndDonation();
			}
		}catch(Exception e){}									
    }
    
    /**
     * Asks IMService to fetch in-app products only when InappController holds none. The check runs
     * in onPostExecute, after a no-op background step.
     */
    private void getInappProduct(){
 	   	Init.threadPool.submit(new Runnable() {
 	   		public void run(){	
			  new AsyncTask<Integer, Void, Boolean>() {
		        @Override
				protected Boolean doInBackground(Integer... params) {
		        	return true;
				}
		        	
		        @Override
				protected void onPostExecute(Boolean run) {
		        	int size = InappController.getSize();
		        	Log.d(TAG, "InappController size is "+size);
		        	
		        	if(size==0) Init.imService.getInappProduct();
		        }

			  }.executeOnExecutor(Executors.newCachedThreadPool());
 	   		}
        });
     }
    
    /**
     * Reloads balance and earned time from getCallCredit and refreshes the labels. result[0] is
     * the balance in seconds. result[1] becomes earned seconds as (sec / 5) * 60, so 12 gives 120.
     * With success true, the total shows the balance alone, since the new credit is already in it;
     * otherwise it previews balance plus the selected pack. The work is posted to Init.handler
     * from doInBackground.
     */
    private void updateCredit(final boolean success){
 	   	Init.threadPool.submit(new Runnable() {
 	   		public void run(){
			  new AsyncTask<Integer, Void, Boolean>() {
		        @Override
				protected Boolean doInBackground(Integer... params) {	  
		        	
		        	Init.handler.post(new Runnable() {
		        		public void run() {  					
		        			String[] result = Init.imService.getCallCredit();

		        			currCredit = Integer.valueOf(result[0]).intValue();

		        			int sec = Integer.valueOf(result[1]).intValue();
		        			int currEarned = (sec / 5) * 60;

		        			if(currEarned<0) currEarned = 0;

		        			earnedValue.setText(formatDuration(currEarned)+" ");				    
		        		
		        			// A -1 is retried up to three times, 500 ms apart. failedTry is reset
		        			// in onResume.
		        			if(currCredit==-1){	
		        				if(failedTry<3){
		        					failedTry++;
		        					Init.handler.postDelayed(new Runnable() {
		        						public void run() {
		        							updateCredit(success);
		        						}
		        					}, 500);									
		        				}else{
		        					balanceValue.setText(getErrorTxt());
		        					balanceValue.setTextColor(Color.parseColor("#365C84"));
		        					totalValue.setText(getErrorTxt());
		        					totalValue.setTextColor(Color.parseColor("#365C84"));
		        				}
		        			}else if(currCredit > -1){				    	
		        				// A rise over the stored previous balance plays sound 4. The new
		        				// value is then stored for the next comparison.
		        				int prevCredit= IMService.settings.getInt("prevCredit_"+IMService.usernameOrEmail, 0);
		        				if(currCredit>prevCredit) playSound(4); //add credit
		        				
		        				IMService.editor.putInt("prevCredit_"+IMService.usernameOrEmail,currCredit);
		        				IMService.editor.commit();
					    	  
		        				balanceValue.setText(formatDuration(currCredit)+" ");	    	    	  
		        				balanceValue.setTextColor(Color.parseColor("#666666"));
					    	  
		        				int total = 0;
		        				boolean isInfinite = false;
					    	  
		        				// For example, a balance of 1800 with a 3600 pack shows 1 hr 30
		        				// mins 0 sec when success is false, and 0 hr 30 mins 0 sec when it
		        				// is true.
		        				if(success){
		        					total = currCredit;
		        					totalValue.setTextColor(Color.parseColor("#2E83BD"));
		        				}else{
		        					if(durationInSec == -99999){
		        						isInfinite = true;
		        					}else{
		        						total = currCredit + durationInSec;
		        					}

		        					totalValue.setTextColor(Color.parseColor("#666666"));

		        				}

		        				if(isInfinite){
		        					totalValue.setText(getString(R.string.infinite_call));
		        				}else{
		        					totalValue.setText(formatDuration(total)+" ");
		        				}
					    	  
		        				try{
		        					creditValue.setWidth(totalValue.getWidth());
		        					donationSpinner.setDropDownWidth(totalValue.getWidth());
		        					creditSpinner.setDropDownWidth(totalValue.getWidth());

		        				}catch(Exception e){ 	    		  
		        				} 
		        			}else if(currCredit==-111){
		        				balanceValue.setText("-");	    	    	  
		        				balanceValue.setTextColor(Color.parseColor("#666666"));

		        				totalValue.setText("Free");	    	    	  
		        				totalValue.setTextColor(Color.parseColor("#666666"));

		        				creditValue.setVisibility(View.GONE);
		        				creditSpinner.setVisibility(View.GONE);

		        				if(paypalBtn!=null)paypalBtn.setVisibility(View.GONE);

		        				contBtn.setVisibility(View.GONE);
		        			}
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
    
	/**
	 * Splits seconds into days, hours, minutes and seconds. Days appear only when at least 1, and
	 * a unit is singular when its value is 0 or 1. For example, 90061 gives 1 day 1 hr 1 min 1
	 * sec, and 5400 gives 1 hr 30 mins 0 sec.
	 */
	private String formatDuration(int durationInSec) {		
		int day =(int)TimeUnit.SECONDS.toDays(durationInSec);
        long hours = TimeUnit.SECONDS.toHours(durationInSec) - (day *24);
        long minutes = TimeUnit.SECONDS.toMinutes(durationInSec) - (TimeUnit.SECONDS.toHours(durationInSec)*60);
        long seconds = TimeUnit.SECONDS.toSeconds(durationInSec) - (TimeUnit.SECONDS.toMinutes(durationInSec) *60);
        
        String t1 = "hrs";
        String t2 = "mins";
        String t3 = "secs";
        
        if(hours<=1) t1 = "hr";
        if(minutes<=1) t2 = "min";
        if(seconds<=1) t3 = "sec";
        
        String temp = "";
        
        if(day>=1){
        	String c = "day";
        	if(day>1) c = "days";
        	temp = day+" "+c+" ";
        }
        
        temp += hours+" "+t1+" "+minutes+" "+t2+" "+seconds+" "+t3;		

		return temp;
	}
	
	/**
	 * Gives updateCredit a fresh retry budget; called from onResume.
	 */
	private void resetFailedTry(){
		failedTry = 0;
    }

    /**
     * Forwards results to the Facebook helper, which logs errors and completions of pending
     * dialogs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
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
        
	/**
	 * Unregisters the receiver, then after 100 ms, on the thread pool, disposes the Facebook
	 * helper and the IabHelper and unbinds view drawables. Nulling mHelper makes pending billing
	 * callbacks return early.
	 */
	@Override
	public void onDestroy() { 		
		super.onDestroy();
		
		if(messageReceiver!=null && receiverRegistered)
			try{
				unregisterReceiver(messageReceiver);
			}catch (Exception e) {
				
			}finally{
				// Cleared even if unregistering threw.
				receiverRegistered = false;
			}
		
		Init.handler.postDelayed(new Runnable() {
			public void run() {
				Init.threadPool.submit(new Runnable() {
					public void run(){
						try{
							uiHelper.onDestroy();
							
							Log.d(TAG, "Destroying helper.");
				    		if (mHelper != null){
				    			mHelper.dispose();
				    			mHelper = null;
				    		}
							
							ViewUtil.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content), true);
				    		ViewUtil.unbindReferences(getWindow().getDecorView().findViewById(android.R.id.content));
						}catch(Exception e){}
					}
				});
			}
		}, 100);		
	}
	
	@Override
	public void onStart() {
	   super.onStart();
	   
	   // Starts analytics tracking for this screen and gives the tracker this context.
	   EasyTracker.getInstance().activityStart(this);
	   EasyTracker.getInstance().setContext(this);
	}
	
	/**
	 * Stops analytics tracking 100 ms later on the UI thread, ignoring errors.
	 */
	@Override
	public void onStop() {
	   super.onStop();

		Init.handler.postDelayed(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						try{
							EasyTracker.getInstance().activityStop(BuyCallCredit.this);
						} catch(Exception e){}
					}
				});	
			}
		}, 100);
	}
	
   /**
    * Marks the app paused at once, and hands the Facebook helper its pause 100 ms later in a
    * background task.
    */
   @Override
    protected void onPause() {
        super.onPause();
        Init.onPaused = true;
        Init.handler.postDelayed(new Runnable() {
			public void run() {        	
	            Init.threadPool.submit(new Runnable() {
					public void run(){
						new AsyncTask<Integer, Void, Boolean>() {
							@Override
							protected Boolean doInBackground(Integer... params) {
				    			uiHelper.onPause();
				    			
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
	
    /**
     * After 100 ms, on the UI thread, it applies donation-only mode from the intent extra, starts
     * a product fetch if needed, and registers the receiver once. It also resets the credit retry
     * count, sets up the PayPal buttons and logs an analytics event. The Facebook helper's
     * onResume runs in onPostExecute. All errors are swallowed.
     */
    @Override
    protected void onResume() {
        super.onResume();
     	Init.handler.postDelayed(new Runnable() {
			public void run() {
				Init.threadPool.submit(new Runnable() {
					public void run(){
						new AsyncTask<Integer, Void, Boolean>() {
							@Override
							protected Boolean doInBackground(Integer... params) {
					        	BuyCallCredit.this.runOnUiThread(new Runnable() {						
									public void run() {	
										try{ 
											Bundle extras = getIntent().getExtras();								
											if(extras != null){		
												// Boolean.valueOf is true only for the text true in
												// any case. A missing key gives false, so extras
												// without it switch the screen to donation mode.
												boolean isBuyCallCredit = Boolean.valueOf(extras.getString(IS_BUYCALLCREDIT));
											
												if(!isBuyCallCredit){
													if(callLinearLayout0!=null && callLinearLayout1!=null){
														callLinearLayout0.setVisibility(View.GONE);
														callLinearLayout1.setVisibility(View.GONE);
													}															
													if(titleTxt!=null)titleTxt.setText(getString(R.string.donations));
													if(relativeLayout0!=null)relativeLayout0.setVisibility(View.VISIBLE);
												}										
											}
											
											getInappProduct();
								    		
											if(messageReceiver!=null && !receiverRegistered){
									    		// The flag is set before registering, so a failed
									    		// register still counts as registered.
									    		receiverRegistered = true;
									    		IntentFilter i = new IntentFilter();
										        i.addAction(UPDATE_CREDIT);
										        try{
										            registerReceiver(messageReceiver, i);
										        }catch (Exception e) {
													
												}
									        }
								    		
											// Each resume gives the balance reload three new
											// retries.
											resetFailedTry();
								    			
											enablePaypal();	
											
											Init.onPaused = false;			
								    		EasyTracker.getTracker().setStartSession(true);
								    		EasyTracker.getTracker().sendEvent("app_flow", "buy_call_credit", "", null);															
										} catch(Exception e){}
									}
								});
								
								return true;
							}
		        	
							@Override
							protected void onPostExecute(Boolean run) {
								uiHelper.onResume();
							}

						}.executeOnExecutor(Executors.newCachedThreadPool());
					}
				});
			}
		}, 100);	
    }
	
	//paypal
    private void launchSimplePayment(boolean donation) { 
    	// Builds a PayPal payment and opens checkout. ResultDelegate is tagged BuyCallCredit or
    	// BuyCallCredit_donation. Nothing opens when payment() returns null.
    	Init.showResultDialog = true;
    	
    	PayPalPayment payment = payment(donation);
		if (payment != null) {
			String activity = "BuyCallCredit";
			if(donation) activity = "BuyCallCredit_donation";
			
			Intent checkoutIntent = PayPal.getInstance().checkout(payment, BuyCallCredit.this, new ResultDelegate(activity));
			startActivity(checkoutIntent);
		}
    }
    
    //amount dialog
    private void enterAmount() {
		// Shows a dialog to pick a currency and type a donation amount, pre-filled from the last
		// currency and amount. OK with a non-empty amount stores the amount and launches a PayPal
		// donation.
		paymentAmountDG = new Dialog(BuyCallCredit.this);
		paymentAmountDG.setCanceledOnTouchOutside(true);
		paymentAmountDG.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		paymentAmountDG.setContentView(R.layout.donations);
		paymentAmountDG.setTitle(getString(R.string.donations));
		paymentAmountDG.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.star);
		paymentAmountDG.setCancelable(true);

		final Button okBtn = (Button) paymentAmountDG.findViewById(R.id.donation_ok_button);
		
		currencySpinner = (Spinner) paymentAmountDG.findViewById(R.id.currency);
		
		ArrayAdapter<CharSequence> currencyAdapter = ArrayAdapter.createFromResource(Init.instance, R.array.currency_array, R.layout.spinner_text_grey);
		currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		currencySpinner.setAdapter(currencyAdapter);	
		
		// Restores the currency parsed from the credit label; otherwise selects position 22 of the
		// currency array.
		if(currency!=null && !currency.equals("")){
			try{
				int post = currencyAdapter.getPosition(currency);
				currencySpinner.setSelection(post);
			}catch (Exception e) {
			}
		}else{
			currencySpinner.setSelection(22, true);
		}
		
		// Read now, so a value exists even if the listener never fires.
		donationCurrency = currencySpinner.getSelectedItem().toString();

		currencySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id){
				donationCurrency = currencySpinner.getItemAtPosition(position).toString();
			}

			public void onNothingSelected(AdapterView<?> arg0) {						
			}});
		
		final EditText amountText = (EditText) paymentAmountDG.findViewById(R.id.amount);
		
		if (donationAmount != null && !donationAmount.equals("")) {
			amountText.setText(donationAmount);
		}
		
		final Dialog d = paymentAmountDG;
		
		okBtn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {			
				BuyCallCredit.this.runOnUiThread(new Runnable() {
					  public void run() {
					    	try{ 
					    		if (amountText.getText().toString().length() > 0) {
					    			// Disabled first, so a second tap can't start a second
					    			// payment.
					    			okBtn.setEnabled(false);
					    			
					    			try{
					    			  d.dismiss();				    			  
					    			}finally{
						    			// Inside finally, so the payment still launches if dismiss
						    			// throws.
						    			Toast toast = Toast.makeText(Init.instance, getString(R.string.loading), Toast.LENGTH_SHORT);
				    					toast.setGravity(Gravity.CENTER, 0, 0);
				    					toast.show();
				    					
					    				KeyboardUtil.hideKeyboard(amountText.getWindowToken(), Init.instance);
						    			donationAmount = amountText.getText().toString().trim();
						    			launchSimplePayment(true);
					    			}
					    								    		
					    		}
					    	}catch(Exception e){}
					  }});			 
			}});
		
		Button cancelBtn = (Button) paymentAmountDG.findViewById(R.id.donation_cancel_button);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){		
				KeyboardUtil.hideKeyboard(amountText.getWindowToken(), Init.instance);							
				d.cancel();
			}});
		
		paymentAmountDG.show();
	}
    
    // builds the PayPal payment for call credit or for a donation
	private PayPalPayment payment(boolean isDonation) {
		// Builds the PayPal payment, or returns null when the currency or amount is missing or any
		// step throws.
		PayPalPayment payment;
		
		try{	
			payment = new PayPalPayment();			
			payment.setRecipient(IMService.PAYPAL_RECEIPIENT);	
			
			boolean ok = false;
			
			// Donation path, also used when the balance code is -111. The currency is
			// donationCurrency, else currency, and the amount must be non-empty; payment type is
			// 3. A non-numeric amount makes BigDecimal throw, and the catch returns null.
			if(currCredit==-111 || isDonation){
				if(donationCurrency!=null && !donationCurrency.equals("")){
					ok = true;
					payment.setCurrencyType(donationCurrency);	
				}else if(currency!=null && !currency.equals("")){
					ok = true;
					payment.setCurrencyType(currency);
				}else{
					ok = false;
				}			
				
				payment.setPaymentType(3);		
				
				if(ok && donationAmount!=null && !donationAmount.equals("")){
					payment.setSubtotal(new BigDecimal(donationAmount));
				}else{
					ok = false;
				}			
			}else{
				// The credit path needs both currency and itemPrice from the credit label; payment
				// type is 0.
				if(currency!=null && !currency.equals("") && itemPrice!=null && !itemPrice.equals("")){
					ok = true;	
					payment.setCurrencyType(currency);	
					payment.setPaymentType(0); 
					payment.setSubtotal(new BigDecimal(itemPrice)); 
				}
			}
			
			// The invoice holds one item of quantity 1 whose price equals the subtotal. For
			// example, a donation of 5.00 in USD gives a 5.00 item named with the donations
			// string.
			if(ok){				
				PayPalInvoiceData invoice = new PayPalInvoiceData();
				
			    PayPalInvoiceItem item1 = new PayPalInvoiceItem();	 
			    
			    if(currCredit==-111 || isDonation){
			    	type = "Donations";
			    	item1.setName(getString(R.string.donations));
			    }else{
			    	type = "CallCredit";
			    	item1.setName("Ads-free Version");
			    }
			    
			    if(currCredit==-111 || isDonation){
			    	item1.setTotalPrice(new BigDecimal(donationAmount));
			    	item1.setUnitPrice(new BigDecimal(donationAmount));
			    }else{
			    	if(itemTypeid!=null && !itemTypeid.equals("") && itemPrice!=null && !itemPrice.equals("")){
			    		item1.setID(itemTypeid);
			    		item1.setTotalPrice(new BigDecimal(itemPrice));
			    		item1.setUnitPrice(new BigDecimal(itemPrice));		    		
			    	}
			    }
			    
			    item1.setQuantity(1);
	
			    invoice.getInvoiceItems().add(item1);
			    payment.setInvoiceData(invoice);
			    
				payment.setMerchantName(getString(R.string.app_name));				
				payment.setCustomID(IMService.username);
				
				String deviceid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				
				// Stores the same data for post(), with some fields Base64-encoded.
				setNameValuePairs(String.valueOf(item1.getTotalPrice()), IMService.username, IMService.sysCode, item1.getID(), Build.MODEL, NetworkUtil.getIMEI(Init.instance), deviceid, type, payment.getCurrencyType());			
				
				// The IPN address carries amount, user, sys code, item id, model, IMEI, device id,
				// itemTypeid and currency as query parameters.
				String ipnUrl = "http://www.company.example/im.do?action=paypal"
				+"&amount="+item1.getTotalPrice()
				+"&username="+IMService.username
				+"&syscode="+IMService.sysCode
				+"&typeid="+item1.getID()
				+"&model="+(Build.MODEL)  
	            +"&imei="+NetworkUtil.getIMEI(Init.instance)
	            +"&deviceid="+deviceid
	            +"&type="+itemTypeid
	            +"&currency="+payment.getCurrencyType();
				
				Log.d(TAG, "ipnUrl="+ipnUrl);				
				payment.setIpnUrl(ipnUrl);
				
				payment.setMemo(getString(R.string.memo_ordering_success));
			}else{
				payment = null;
			}
		}catch(Exception e){ 
			payment = null;
		}
		
		return payment;
	}
	
	/**
	 * Builds the ten form fields for post(). username, model, imei and deviceId are Base64-encoded
	 * when non-null; the rest go as given, and a null value stays null. Each call replaces the
	 * static list.
	 */
	public static void setNameValuePairs(String amount, String username, String sysCode, String typeid, String model, String imei, String deviceId, String type, String currency){
		if(username!=null) username = Base64.encodeBytes(username.getBytes());
		if(model!=null) model = Base64.encodeBytes(model.getBytes());
		if(imei!=null) imei = Base64.encodeBytes(imei.getBytes());	
		if(deviceId!=null) deviceId = Base64.encodeBytes(deviceId.getBytes());
		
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
	 * Sends the stored fields as a form post with 3000 ms timeouts and logs the HTTP status. Does
	 * nothing before setNameValuePairs has run.
	 */
	public static void post(){
		if(nameValuePairs!=null){	
			HttpClientUtil httpClientUtil = new HttpClientUtil("http://www.company.example/im.do", "www.company.example", -1, IMService.timeoutConnection, IMService.timeoutSocket);
			
			httpClientUtil.setConnectionTimeout(3000, 3000, true);
			HttpResponse response = httpClientUtil.post(nameValuePairs, false, false, 3000, true, false);
			
			if(response!=null)Log.d(TAG, "result is "+response.getStatusLine().getStatusCode());
		}
	}
	
	/**
	 * Splits the credit label between a letter and the digit after it, so RM3.50 gives RM and
	 * 3.50. With PayPal enabled, RM becomes MYR, a three-letter prefix is kept (USD1.99 gives
	 * USD), and other prefixes become USD; without PayPal the prefix is kept as is. A label that
	 * doesn't split into exactly two parts, such as $0.99, leaves currency and itemPrice
	 * unchanged.
	 */
	private void convertToDenominationAndPrice() {
		if(creditValue.getText()!=null && !creditValue.getText().toString().equals(getString(R.string.error))){	
		 String[] array = creditValue.getText().toString().split("(?<=[a-zA-Z])(?=\\d)");
		
		 if(array!=null && array.length==2){	
			 if(IMService.ENABLE_PAYPAL){
				 if(array[0]!=null){				
					if(array[0].equals("RM")){
						currency = "MYR";
					}else if(array[0].length()==3){
						currency = array[0];
					}else{
						currency = "USD";	
					}
				} 
			 }else{
				 currency = array[0];				 
			 }
			 
			itemPrice = array[1].trim();				
			Log.d(TAG, "convertToDenominationAndPrice | currency="+currency);
			Log.d(TAG, "convertToDenominationAndPrice | itemPrice="+itemPrice);
		} 
	  }
	}
	
	/**
	 * Same parsing for the donation label, into donationCurrency and donationAmount. Errors are
	 * swallowed.
	 */
	private void convertToDenominationAndDonation() {
		try{
		 if(donationValue.getText()!=null && !donationValue.getText().toString().equals(getString(R.string.error))){	
			 String[] array = donationValue.getText().toString().split("(?<=[a-zA-Z])(?=\\d)");
			
			 if(array!=null && array.length==2){
				 if(IMService.ENABLE_PAYPAL){
					 if(array[0]!=null){
				 
						if(array[0].equals("RM")){
							donationCurrency = "MYR";
						}else if(array[0].length()==3){
							donationCurrency = array[0];
						}else{
							donationCurrency = "USD";	
						}
					}
				 }else{				 
					 donationCurrency = array[0]; 
				 }
					
				donationAmount = array[1].trim();					
				Log.d(TAG, "convertToDenominationAndDonation | donationCurrency="+donationCurrency);
				Log.d(TAG, "convertToDenominationAndDonation | donationAmount="+donationAmount);
			  } 
			}
		}catch (Exception e) {
			
		}
	}
	
	/**
	 * When PayPal is on, shows both PayPal buttons. The main one opens the amount dialog when the
	 * balance code is -111 and otherwise pays for the selected credit pack. The donate one always
	 * opens the amount dialog. The main label switches to the donate text only if currCredit is
	 * -111 when onResume runs this.
	 */
	private void enablePaypal(){		
		if(IMService.ENABLE_PAYPAL){				
			paypalBtn = (TextView)findViewById(R.id.paypalBtn);
			
			if(currCredit==-111) paypalBtn.setText(getString(R.string.paypal_donate));
			paypalBtn.setVisibility(View.VISIBLE);
			paypalBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View arg0){	
					if(currCredit==-111){
						enterAmount();
					}else{
						launchSimplePayment(false);	
					}		
				}});
			
			paypalDontateBtn = (TextView)findViewById(R.id.paypalDontateBtn);
			paypalDontateBtn.setVisibility(View.VISIBLE);
			paypalDontateBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View arg0){					
					enterAmount();
				}});
		}
	}	
	
	/**
	 * Posts to Init.handler, which starts a thread that stops current sounds and plays soundType
	 * through the serial sound executor. When the screen is off, a partial wake lock is held for
	 * those two calls and released in finally.
	 */
	private void playSound(final int soundType){
		Init.handler.post(new Runnable() {
			 @SuppressWarnings("deprecation")
			@Override
			  public void run() {
				  Thread thread = new Thread() {
						public void run() {	
							boolean wasScreenOn = false;
							
							PowerManager.WakeLock wl = null;
							
							try{
								if(Init.screenOff && !wasScreenOn){
						    		PowerManager pm = (PowerManager)Init.instance.getSystemService(Context.POWER_SERVICE);
						    		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
						    		wl.acquire();		
								}
								
								Init.soundHelperSE.exe(new Init.SoundHelperSerialExecutor.Params(-1, "stopSound", true, true)); //cancel the sounds
								Init.soundHelperSE.exe(new Init.SoundHelperSerialExecutor.Params(soundType, "playSound", true, true));
							}catch(Exception e){
								
							}finally{
								if(wl!=null)wl.release();
							}
						}
					};	
				thread.start();											 
			  }
		  });			 
	 }
	
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
   	}

  //START OF AUTHENTICATION CALLBACKS
	private final class ResponseListener implements DialogListener {
		/**
		 * Every callback is empty, so the social auth adapter's sharing results are not acted on.
		 */
		public void onComplete(Bundle values) {	
		}

		public void onBack() {
		}

		public void onCancel() {
		}

		public void onError(SocialAuthError error) {
		}
	}

	//END OF AUTHENTICATION CALLBACKS
	
	//START INNER CLASS
	public class MessageReceiver extends BroadcastReceiver {
		/**
		 * On an UPDATE_CREDIT broadcast that carries extras, reloads the balance with success
		 * true, so the total shows the balance alone. An intent without extras is ignored. The
		 * work passes through the thread pool, an AsyncTask, the UI thread and Init.handler before
		 * updateCredit runs.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
		 Init.threadPool.submit(new Runnable() {
			public void run(){
				new AsyncTask<Integer, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Integer... params) {
			        	BuyCallCredit.this.runOnUiThread(new Runnable() {						
							public void run() {							
					    		Log.d(TAG, "BuyCallCredit | onReceive...");
				            
					    		Bundle extra = intent.getExtras();
					    		if(extra != null){
					    			String action = intent.getAction();
					    			if(action != null){
					    				if(action.equals(UPDATE_CREDIT)){
					    					Init.handler.post(new Runnable() {
				    						  public void run() {
				    							  BuyCallCredit.this.runOnUiThread(new Runnable() {
				    								  public void run() {  	
				    									  updateCredit(true);
				    								  }
				    							  });
				    							  }});
					    				}
					    			}
					    		}
					    		
							}});
						
						return true;
					}
		        	
					@Override
					protected void onPostExecute(Boolean run) {
					}

				}.executeOnExecutor(Executors.newCachedThreadPool());
			}
		 });
		}
	}
	
}
