/*
 * Stand-in for the Downjoy SDK (sign-in and billing), which no registry serves. It takes no money:
 * a payment is logged and answered unpaid (2001), unless a test's own call to
 * answerNextPaymentWith has set another status for the next one. The lifecycle calls are logged.
 */
package com.downjoy;

import android.content.Context;
import android.util.Log;

public class Downjoy {
    private static final String TAG = "Downjoy";
    private static final int PAYMENT_FAILED = 2001;
    private static Downjoy instance;

    private int nextPaymentStatus = PAYMENT_FAILED;

    public static synchronized Downjoy getInstance() {
        if (instance == null) {
            instance = new Downjoy();
        }
        return instance;
    }

    public void openPaymentDialog(Context context, float money, String productName, String body,
            String orderId, String extension, String zoneId, String zoneName, String roleId,
            String roleName, CallbackListener<String> listener) {
        Log.i(TAG, "openPaymentDialog " + orderId + ": " + productName + " (" + body + ") " + money
                + " for " + roleName + " (" + roleId + ") in zone " + zoneName + " (" + zoneId + ")");
        int status = nextPaymentStatus;
        nextPaymentStatus = PAYMENT_FAILED;
        listener.callback(status, orderId);
    }

    /** For tests: the status that the next payment is answered with. */
    public void answerNextPaymentWith(int status) {
        nextPaymentStatus = status;
    }

    public void resume(Context context) {
        Log.i(TAG, "resume");
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void destroy() {
        Log.i(TAG, "destroy");
    }
}
