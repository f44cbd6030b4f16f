/*
 * Drives the billing path under Robolectric. Each test launches the game, starts purchases or
 * restores, or sends raw Market broadcasts, and then reads the purchaseResult calls logged by the
 * shadowed engine bridge. results() drains the main looper first, because BillingService reports
 * through a posted handler message. A failure is expected as a result code followed by -1 and two
 * empty strings.
 */
package com.bellafen.paperracer;

import static com.bellafen.paperracer.Start.launch;
import static com.bellafen.paperracer.Start.log;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.bellafen.engine.ShadowPracerJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private static String failed(int result) {
        // Example: failed(2) gives purchaseResult(2, -1, "", "").
        return "purchaseResult(" + result + ", -1, \"\", \"\")";
    }

    private static List<String> results() {
        // Runs the messages that BillingService.post queued, so the results they produce are in
        // the log before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return log(ShadowPracerJNI.TAG, "purchaseResult");
    }

    @Test
    public void purchaseIsCanceledUnlessPaidAndPaidOrdersAreRestored() {
        launch();
        FromPRacer.startPurchase(0, "Maps");
        // While the fake market is unpaid, the purchase ends with result 2, yet the checkout
        // activity has still been started.
        assertEquals(asList(failed(2)), results());
        assertEquals("com.android.vending.billing.CHECKOUT",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        Start.market.setPaid(true);
        FromPRacer.startPurchase(0, "Maps");
        FromPRacer.restorePurchases();
        // The log still holds the earlier failure, so three lines are expected: that failure, the
        // paid purchase, and then the restore reporting the same order.
        List<String> results = results();
        assertEquals(3, results.size());
        // A paid order reports result 1, product index 0 and a generated order id.
        assertTrue(results.get(1), results.get(1).matches("purchaseResult\\(1, 0, \"order-\\d+\", \"\"\\)"));
        assertEquals(results.get(1), results.get(2));
    }

    @Test
    public void restoreWhileUnpaidReportsFailure() {
        launch();
        FromPRacer.restorePurchases();
        // A restore while unpaid reports result 3.
        assertEquals(asList(failed(3)), results());
    }

    @Test
    public void canceledResponseCodeReportsFailure() {
        launch();
        Application app = RuntimeEnvironment.getApplication();
        // A non-OK RESPONSE_CODE broadcast reaches handleResponseCode, which clears the
        // transaction; USER_CANCELED is reported as result 3.
        app.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(app.getPackageName())
                .putExtra("request_id", 1L)
                .putExtra("response_code", BillingReceiver.ResponseCode.RESULT_USER_CANCELED.ordinal()));
        assertEquals(asList(failed(3)), results());
    }

    @Test
    public void purchaseIsRefusedForABadItemWithoutMarketAndOffline() {
        launch();
        // An unknown item is refused with a toast and result 5.
        FromPRacer.startPurchase(1, "Nothing");
        assertEquals("Invalid item ID.", ShadowToast.getTextOfLatestToast());
        // Disconnecting every bound connection sets BillingService's market to null, so the next
        // purchase is refused as unsupported.
        for (ServiceConnection market : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections())
            market.onServiceDisconnected(null);
        FromPRacer.startPurchase(0, "Maps");
        assertEquals("Billing not supported.", ShadowToast.getTextOfLatestToast());
        Start.offline();
        // Each refusal still reports to the engine: 5 for the bad item, then 0 for no billing and
        // 0 for offline.
        FromPRacer.startPurchase(0, "Maps");
        assertEquals("You are Offline.", ShadowToast.getTextOfLatestToast());
        assertEquals(asList(failed(5), failed(0), failed(0)), results());
    }

    @Test
    public void marketStatesAndCodesMapToTheEngineResults() {
        launch();
        Application app = RuntimeEnvironment.getApplication();
        Intent state = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(app.getPackageName());
        // The broadcasts are a state 2 order, a state 3 order, a state change with no signed data,
        // and a response code with no extras.
        Intent[] answers = { new Intent(state).putExtra("inapp_signed_data",
                "{\"orders\":[{\"purchaseState\":2,\"orderId\":\"o\",\"productId\":\"p\"}]}"),
                new Intent(state).putExtra("inapp_signed_data", "{\"orders\":[{\"purchaseState\":3}]}"), state,
                new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(app.getPackageName()) };
        for (Intent answer : answers) {
            app.sendBroadcast(answer);
            // Each broadcast's posted result is run before the next broadcast is sent.
            results();
        }
        // Purchase state 2 maps to result 4 and state 3 to result 2; missing data and a code
        // without extras both give 3.
        assertEquals(asList(failed(4), failed(2), failed(3), failed(3)), results());
        // An index of 7 maps to RESULT_ERROR.
        assertEquals(BillingReceiver.ResponseCode.RESULT_ERROR, BillingReceiver.ResponseCode.fromIndex(7));
    }
}
