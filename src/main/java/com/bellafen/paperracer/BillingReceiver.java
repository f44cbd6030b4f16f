/*
 * Dispatches billing broadcasts by action string to static BillingService handlers, passing on the
 * intent extras each action carries. The nested enums turn integer codes from those messages into
 * named values, and an out-of-range code falls back to a fixed default.
 */
package com.bellafen.paperracer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BillingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Received actions are logged only when BillingService debugging is on.
        if (BillingService.debugEnabled)
        	Log.i("CrappyThingy", "Received action: "+action);

        // Comparing from the constant side keeps a null action from throwing; it falls through to
        // the error log.
        if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
        {
            BillingService.handlePurchaseStateChanged(
                    intent.getStringExtra("inapp_signed_data"),
                    intent.getStringExtra("inapp_signature"));
        }
        else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action))
        	BillingService.handleNotify(new String[] {intent.getStringExtra("notification_id")});
        else if ("com.android.vending.billing.RESPONSE_CODE".equals(action))
        	BillingService.handleResponseCode(intent.getLongExtra("request_id", -1L),
                    intent.getIntExtra("response_code", ResponseCode.RESULT_ERROR.ordinal()));
        else
        	Log.e("CrappyThingy", "unexpected action: " + action);
    }

    /**
     * Response codes of a billing request, by index.
     * An out-of-range index maps to RESULT_ERROR.
     */
    public enum ResponseCode
    {
        /**
         * Constant order is the wire index, so reordering would change how every received code is
         * read.
         */
        RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

        public static ResponseCode fromIndex(int code) {
            ResponseCode[] values = ResponseCode.values();
            // For example, 3 gives RESULT_BILLING_UNAVAILABLE, while 7 or -1 logs a warning and
            // gives RESULT_ERROR.
            if (code >= 0 && code < values.length)
                return values[code];
            else 
            {
            	Log.w("CrappyThingy", "unexpetcted RC: " + code);
                return RESULT_ERROR;
            }
        }
    }

    /**
     * States of a purchase, by index.
     * An out-of-range index maps to CANCELED.
     */
    public enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED;

        public static PurchaseState fromIndex(int state) {
            PurchaseState[] values = PurchaseState.values();
            // For example, 2 gives REFUNDED, while 3 logs a warning and gives CANCELED.
            if (state >= 0 && state < values.length)
                return values[state];
            else
            {
            	Log.w("CrappyThingy", "unexpetcted PS: " + state);
                return CANCELED;
            }
        }
    }    
}
