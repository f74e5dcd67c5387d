/*
 * Receives PayPal payment outcomes through the PayPalResultDelegate callbacks, writes a status
 * title and message into shared Init fields, and optionally shows them in a modal dialog. The
 * constructor picks a Context for the calling screen and stores it in a static field, which
 * ShowDialogTask reads later. On success, the screen name chooses the extra work: a call-credit
 * purchase saves the credit in the background and broadcasts an update, a donation only changes
 * the message, and other names may enable ads-free mode.
 */
package com.talrivan.paypal;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.TextView;

import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.activity.About;
import com.talrivan.activity.BuyCallCredit;
import com.talrivan.activity.MultiPurposeTab;
import com.talrivan.tab.Preferences;
import com.paypal.android.MEP.PayPalResultDelegate;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.Executors;

/**
 * executeOnExecutor and the themed AlertDialog.Builder constructor used below need API level 11.
 */
@TargetApi(11)
public class ResultDelegate implements PayPalResultDelegate, Serializable{
    private static final long serialVersionUID = 10001L;
    private String activity = null;
    /**
     * All instances share this field, so each construction with a non-null name replaces the
     * Context that any pending dialog will use; a null name leaves the earlier value in place.
     */
    private static Context ctx;

    public ResultDelegate(String activity){
        this.activity = activity;
        if(activity!=null){
            // The donation variant also uses the BuyCallCredit context; any unlisted name falls
            // back to Init.instance.
            if(activity.equals("BuyCallCredit")||activity.equals("BuyCallCredit_donation")){
                ctx = BuyCallCredit.ctx;
            }else if(activity.equals("Preferences")){
                ctx = Preferences.ctx;
            }else if(activity.equals("About")){
                ctx = About.ctx;
            }else{
                ctx = Init.instance;
            }
        }
    }

    //This method is called if payment completed successfully.
    public void onPaymentSucceeded(String payKey, String paymentStatus){
        // This default survives only in the last branch when ads are already off, giving "The
        // transaction is successful. \nThanks for your donations."
        String thanks = "\nThanks for your donations.";
        if(activity!=null&&activity.equals("BuyCallCredit")){
            BuyCallCredit.post();
            thanks = ctx.getString(R.string.call_billing_success);
            final Runnable run = new Runnable() {
                public void run() {
                    AsyncTask<Integer, Void, Boolean> task = new AsyncTask<Integer, Void, Boolean>() {
                        @Override
                        protected  Boolean doInBackground(Integer ... params) {
                            // The timestamp is computed once, so a retried save sends the same
                            // time as the first attempt.
                            String timestamp = Init.sdf.format(new Date()).toString();
                            int r = Init.imService.saveCallCredit(BuyCallCredit.durationInSec, "Paypal", BuyCallCredit.itemTypeid, BuyCallCredit.price, timestamp);
                            // A result of 0 gets exactly one more attempt. Only 1 sends the
                            // broadcast, and any other value ends the task quietly, because
                            // doInBackground returns true whatever happens.
                            if(r ==0){ //retry once when the first save returned 0
                                r = Init.imService.saveCallCredit(BuyCallCredit.durationInSec, "Paypal", BuyCallCredit.itemTypeid, BuyCallCredit.price, timestamp);
                            }
                            if(r == 1){
                                // The action string is the only thing that links this broadcast to
                                // its receivers, so renaming it breaks the credit refresh.
                                Intent i = new Intent("BuyCallCredit Update Credit");
                                i.putExtra("", "");
                                ctx.sendBroadcast(i);
                            }
                            return true;
                        }
                        @Override
                        protected  void onPostExecute(Boolean run) {
                        }
                    };
                    // The Runnable runs on Init.threadPool and only starts this task, so the saves
                    // happen on a thread of the cached pool.
                    task.executeOnExecutor(Executors.newCachedThreadPool());
                }
            };
            Init.threadPool.submit(run);
        }else if(activity!=null&&activity.equals("BuyCallCredit_donation")){
            BuyCallCredit.post();
            thanks = ctx.getString(R.string.thanks_for_donation);
        }else{
            About.post();
            // Ads-free mode turns on only when both flags are false. After tempNoAds is set, a
            // later success keeps the default thanks text.
            if(!Init.noAds&&!Init.tempNoAds){
                Init.tempNoAds = true;
                thanks = "\nYour Ads-free version has been activated. Please re-login this application.";
            }
        }
        Init.resultTitle = "Status: SUCCESS";
        Init.resultInfo = "The transaction is successful. "+thanks;

        // The dialog reads Init.resultTitle and Init.resultInfo, so both must be set before the
        // task starts.
        if(Init.showResultDialog){
            ShowDialogTask showDialogTask = new ShowDialogTask();
            showDialogTask.executeOnExecutor(Executors.newCachedThreadPool());
        }
    }

    //This method is called if payment fails for some reason.
    public void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID, String errorMessage){
        if(Init.imService!=null){
            // The library re-initialisation runs on its own thread so it stays off the caller's
            // thread. Any exception it throws is discarded.
            Init.imService.getPaypalKey();
            Thread th = new Thread() {
                public void run() {
                    try{
                        About.initLibrary(true);
                    }catch(Exception e){
                    }
                }
            };
            th.start();
        }
        Init.resultTitle = "Status: FAILURE";
        // The PayPal error message is shown exactly as received.
        Init.resultInfo = errorMessage;

        if(Init.showResultDialog){
            ShowDialogTask showDialogTask = new ShowDialogTask();
            showDialogTask.executeOnExecutor(Executors.newCachedThreadPool());
        }
    }

    //This method is called if the payment was canceled.
    public void onPaymentCanceled(String paymentStatus){
        Init.resultTitle = "Status: CANCELED";
        Init.resultInfo = "The transaction has been cancelled.";

        if(Init.showResultDialog){
            ShowDialogTask showDialogTask = new ShowDialogTask();
            showDialogTask.executeOnExecutor(Executors.newCachedThreadPool());
        }
    }

    /**
     * doInBackground does nothing. The task exists so that onPostExecute builds the dialog on the
     * UI thread, whichever thread the callback came from.
     */
    class ShowDialogTask extends AsyncTask<String, String, String>{
        protected void onPreExecute(){
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... params) {
            return null;
        }

        protected void onPostExecute(String unused){
            // With no Context, no dialog appears, but the result fields stay set.
            if(ctx!=null){
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.Theme_Sherlock_Dialog);
                builder.setTitle(Init.resultTitle);
                // Because the dialog is not cancelable, only the OK button closes it.
                builder.setMessage(Init.resultInfo).setCancelable(false).setPositiveButton(Init.instance.getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                });
                AlertDialog alert = builder.create();
                alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
                alert.show();
                // On non-tablet layouts the message width is capped at 250 pixels.
                if(!MultiPurposeTab.tabletSize){
                    TextView textView = (TextView) alert.findViewById(android.R.id.message);
                    if(textView!=null){
                        textView.setMaxWidth(250);
                    }
                }
                if(Init.instance!=null){
                    // getButton returns null for a button the dialog does not have, which is why
                    // each button is checked before styling.
                    Button b1 = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    if(b1!=null){
                        b1.setTextColor (Color.WHITE);
                        b1.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
                        b1.setBackgroundDrawable(Init.instance.getResources().getDrawable(R.drawable.button_background));
                    }
                    Button b2 = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if(b2!=null){
                        b2.setTextColor (Color.WHITE);
                        b2.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
                        b2.setBackgroundDrawable(Init.instance.getResources().getDrawable(R.drawable.button_background));
                    }
                }
            }
        }
    }
}
