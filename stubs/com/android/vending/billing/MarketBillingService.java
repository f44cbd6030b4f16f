package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Android Market's billing service (the Market app and its servers are not here).
 * It answers every request RESULT_OK with a request id and sends the broadcasts the Market would
 * send to the requesting package. Nothing is ever paid here: an order is CANCELED unless a test's
 * own call to setPaid has made purchases paid. The signed data carries no signature, as no key is
 * made.
 */
public class MarketBillingService extends IMarketBillingService.Stub {
    private static final String TAG = "MarketBillingService";
    private static final int RESULT_OK = 0;
    private static final int PURCHASED = 0;
    private static final int CANCELED = 1;

    private final Context context;
    private boolean paid = false;
    private long nextId = 1;
    /** Orders by notification id, until their notification is confirmed. */
    private final Map<String, JSONObject> notified = new HashMap<String, JSONObject>();
    private final List<JSONObject> paidOrders = new ArrayList<JSONObject>();

    public MarketBillingService(Context context) {
        this.context = context;
    }

    /** Only a test calls this: from then on purchases are paid. */
    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }

    @Override
    public synchronized Bundle sendBillingRequest(Bundle request) {
        String method = request.getString("BILLING_REQUEST");
        String packageName = request.getString("PACKAGE_NAME");
        Log.i(TAG, method + " from " + packageName);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putLong("REQUEST_ID", nextId++);
        try {
            if ("REQUEST_PURCHASE".equals(method)) {
                String itemId = request.getString("ITEM_ID");
                long n = nextId++;
                JSONObject order = new JSONObject().put("notificationId", "notify-" + n)
                        .put("orderId", "order-" + n).put("packageName", packageName)
                        .put("productId", itemId).put("purchaseTime", System.currentTimeMillis());
                notified.put("notify-" + n, order);
                Intent checkout = new Intent("com.android.vending.billing.CHECKOUT").putExtra("ITEM_ID", itemId);
                answer.putParcelable("PURCHASE_INTENT",
                        PendingIntent.getActivity(context, 0, checkout, PendingIntent.FLAG_IMMUTABLE));
                send(packageName, new Intent("com.android.vending.billing.IN_APP_NOTIFY")
                        .putExtra("notification_id", "notify-" + n));
            } else if ("GET_PURCHASE_INFORMATION".equals(method)) {
                JSONArray orders = new JSONArray();
                for (String id : request.getStringArray("NOTIFY_IDS")) {
                    JSONObject order = notified.get(id);
                    if (order == null)
                        continue;
                    if (!order.has("purchaseState") && paid)
                        paidOrders.add(order);
                    orders.put(order.put("purchaseState", paidOrders.contains(order) ? PURCHASED : CANCELED));
                }
                sendState(packageName, request.getLong("NONCE"), orders);
            } else if ("RESTORE_TRANSACTIONS".equals(method)) {
                sendState(packageName, request.getLong("NONCE"), new JSONArray(paidOrders));
            } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
                for (String id : request.getStringArray("NOTIFY_IDS"))
                    notified.remove(id);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return answer;
    }

    private void sendState(String packageName, long nonce, JSONArray orders) throws JSONException {
        String signedData = new JSONObject().put("nonce", nonce).put("orders", orders).toString();
        send(packageName, new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", signedData));
    }

    private void send(String packageName, Intent intent) {
        context.sendBroadcast(intent.setPackage(packageName));
    }
}
