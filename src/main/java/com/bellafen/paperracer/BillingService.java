/*
 * Binds to the Market's billing service when this Android service is created and keeps the binder
 * in a static field, so the static request methods work from anywhere once it is bound and
 * setContext has run. Each request is a Bundle built by request() and passed through send(), which
 * returns the answer only when the immediate response code is RESULT_OK. Results that arrive later
 * go through handlePurchaseStateChanged and handleResponseCode. Both store lastTransaction before
 * posting an empty message, so the handler must read lastTransaction rather than the message.
 * setContext must come before any request, because request() reads the package name from the
 * context.
 */
package com.bellafen.paperracer;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Link to the Market's in-app billing service. Requests go out as Bundles through the bound
 * IMarketBillingService; its answers come back as broadcasts, which BillingReceiver hands to the
 * handle* methods. Each finished transaction is kept in lastTransaction and posted to the handler.
 */
public class BillingService extends Service implements ServiceConnection {

    /**
     * When true, send and handleResponseCode log each response code at info level.
     */
    public static boolean debugEnabled = false;

    /** One purchase as the Market reported it. */
    public static class Transaction {
        /**
         * Taken from the order's purchaseState index through
         * BillingReceiver.PurchaseState.fromIndex.
         */
        public BillingReceiver.PurchaseState state;
        /**
         * Filled by optString, so a missing key gives an empty string rather than null; the same
         * holds for orderId and developerPayload.
         */
        public String productId;
        public String orderId;
        public String developerPayload;
    }

    /** The last transaction reported; null when the last request failed or listed no order. */
    public static Transaction lastTransaction = null;

    private static final String TAG = "BillingService";
    /**
     * Supplies a fresh random nonce for each restore and purchase-information request.
     */
    private static final SecureRandom random = new SecureRandom();
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected; while it is null, every send
     * logs and returns null.
     */
    private static IMarketBillingService market = null;
    /**
     * Used by request() for the package name and by requestPurchase to start checkout, so it must
     * be set before the first request.
     */
    private static Context context = null;
    /**
     * May stay null, in which case post() sends nothing.
     */
    private static Handler handler = null;

    public static void setContext(Context c) {
        context = c;
    }

    public static void setHandler(Handler h) {
        handler = h;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Binding is asynchronous: the binder only arrives in onServiceConnected, and requests
        // made before that fail.
        Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND");
        bind.setPackage("com.android.vending");
        // A refused bind is only logged, and market stays null.
        if (!bindService(bind, this, Context.BIND_AUTO_CREATE))
            Log.e(TAG, "Could not bind to the Market's billing service");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind to this service; it only serves as the
        // connection to the Market.
        return null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Wraps the raw binder in the interface proxy that send calls.
        market = IMarketBillingService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        market = null;
    }

    /**
     * Builds the fields every request shares. Example: request("CHECK_BILLING_SUPPORTED") gives
     * BILLING_REQUEST=CHECK_BILLING_SUPPORTED, API_VERSION=1 and PACKAGE_NAME set to this app's
     * package.
     */
    private static Bundle request(String method) {
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", method);
        request.putInt("API_VERSION", 1);
        request.putString("PACKAGE_NAME", context.getPackageName());
        return request;
    }

    /** Sends a request; gives the Market's answer when it took the request, else null. */
    private static Bundle send(Bundle request) {
        if (market == null) {
            Log.e(TAG, "No billing service bound");
            return null;
        }
        try {
            Bundle answer = market.sendBillingRequest(request);
            // A missing RESPONSE_CODE defaults to RESULT_ERROR's ordinal, so it counts as a
            // refusal.
            BillingReceiver.ResponseCode code = BillingReceiver.ResponseCode.fromIndex(
                    answer.getInt("RESPONSE_CODE", BillingReceiver.ResponseCode.RESULT_ERROR.ordinal()));
            if (debugEnabled)
                Log.i(TAG, request.getString("BILLING_REQUEST") + ": " + code);
            // Every code other than RESULT_OK becomes null, so callers only need to test for null.
            return code == BillingReceiver.ResponseCode.RESULT_OK ? answer : null;
        } catch (RemoteException e) {
            // A remote failure is logged and handled like a refused request.
            Log.e(TAG, "Billing request failed: " + e);
            return null;
        }
    }

    public static boolean checkBillingSupported() {
        // True only when the service is bound and answers RESULT_OK.
        return send(request("CHECK_BILLING_SUPPORTED")) != null;
    }

    /** Asks for the item and opens the Market's checkout. */
    public static boolean requestPurchase(String productId) {
        Bundle request = request("REQUEST_PURCHASE");
        request.putString("ITEM_ID", productId);
        Bundle answer = send(request);
        if (answer == null)
            return false;
        PendingIntent checkout = answer.getParcelable("PURCHASE_INTENT");
        try {
            // Sending with an empty fill-in Intent launches the PendingIntent's own intent
            // unchanged.
            checkout.send(context, 0, new Intent());
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "Checkout could not be started: " + e);
            return false;
        }
        // True means only that checkout was started; the outcome arrives later through
        // handlePurchaseStateChanged or handleResponseCode.
        return true;
    }

    public static boolean restoreTransactions() {
        Bundle request = request("RESTORE_TRANSACTIONS");
        request.putLong("NONCE", random.nextLong());
        return send(request) != null;
    }

    /** Asks for the purchase information of these notifications. */
    public static void handleNotify(String[] notifyIds) {
        Bundle request = request("GET_PURCHASE_INFORMATION");
        request.putStringArray("NOTIFY_IDS", notifyIds);
        request.putLong("NONCE", random.nextLong());
        // The immediate answer is not checked; the purchase information itself arrives later as a
        // broadcast.
        send(request);
    }

    /** Keeps the reported order as lastTransaction, confirms its notification and tells the handler. */
    public static void handlePurchaseStateChanged(String signedData, String signature) {
        // Cleared first so that null, unparsable or order-less data leaves null, and the handler
        // sees a failure.
        lastTransaction = null;
        List<String> notifyIds = new ArrayList<String>();
        try {
            // Null data, or data without an orders array, gives null orders, so the loop does not
            // run.
            JSONArray orders = signedData == null ? null : new JSONObject(signedData).optJSONArray("orders");
            // Each order overwrites lastTransaction, so only the last one is kept. Example: orders
            // [A, B] leave lastTransaction built from B, while the notification ids of both are
            // confirmed.
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                Transaction t = new Transaction();
                // getInt throws when purchaseState is missing, which ends the loop; orders read
                // before it stay in effect.
                t.state = BillingReceiver.PurchaseState.fromIndex(order.getInt("purchaseState"));
                t.productId = order.optString("productId");
                t.orderId = order.optString("orderId");
                t.developerPayload = order.optString("developerPayload");
                lastTransaction = t;
                // Only orders that carry a notificationId are confirmed.
                if (order.has("notificationId"))
                    notifyIds.add(order.getString("notificationId"));
            }
        } catch (JSONException e) {
            // After a parse error, lastTransaction keeps the last order read before it, and the
            // ids collected so far are still confirmed below.
            Log.e(TAG, "Bad purchase data: " + e);
        }
        // CONFIRM_NOTIFICATIONS is sent only when at least one id was collected.
        if (!notifyIds.isEmpty()) {
            Bundle request = request("CONFIRM_NOTIFICATIONS");
            request.putStringArray("NOTIFY_IDS", notifyIds.toArray(new String[0]));
            send(request);
        }
        // The handler is told even when no transaction was read, so it learns of the failure.
        post();
    }

    /** A failed request leaves no transaction, so the engine hears of the failure. */
    public static void handleResponseCode(long requestId, int responseCode) {
        BillingReceiver.ResponseCode code = BillingReceiver.ResponseCode.fromIndex(responseCode);
        if (debugEnabled)
            Log.i(TAG, "Request " + requestId + ": " + code);
        // A RESULT_OK code posts nothing here; only a failure clears the transaction and posts.
        if (code != BillingReceiver.ResponseCode.RESULT_OK) {
            lastTransaction = null;
            post();
        }
    }

    private static void post() {
        // Sends what = 0 with no data, so the receiver must read lastTransaction; it does nothing
        // before setHandler has run.
        if (handler != null)
            handler.sendEmptyMessage(0);
    }
}
