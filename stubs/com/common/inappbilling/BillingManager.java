// Stand-in for the Google Play in-app billing helper (billing service): nothing is paid here. Set-up
// finishes at once; a purchase ends in onPaymentFailed unless a test's own call set one.
package com.common.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.common.inappbilling.util.IabHelper;

public class BillingManager {
    public interface Listener {
        /** Set-up is done: the pending purchase can be made. */
        void onPurchaseRetry();

        void onPaymentFailed(String message);

        void onPurchaseVerified(String purchaseData, String signature);
    }

    private static Listener listener;
    private static String testPurchaseData;
    private static String testSignature;

    /** For tests only: the next purchase is answered as paid with this data, once. */
    public static void setTestPurchase(String purchaseData, String signature) {
        testPurchaseData = purchaseData;
        testSignature = signature;
    }

    public static void setup(Context context, final Listener setupListener, String base64Key, boolean debug) {
        listener = setupListener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == setupListener) {
                setupListener.onPurchaseRetry();
            }
        });
    }

    public static void purchase(Activity activity, String sku) throws IabHelper.IabAsyncInProgressException {
        final Listener purchaseListener = listener;
        if (purchaseListener == null) {
            throw new IabHelper.IabAsyncInProgressException("Billing is not set up.");
        }
        final String data = testPurchaseData;
        final String signature = testSignature;
        testPurchaseData = null;
        testSignature = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (data != null) {
                purchaseListener.onPurchaseVerified(data, signature);
            } else {
                purchaseListener.onPaymentFailed("The purchase was not paid.");
            }
        });
    }

    public static void dispose() {
        listener = null;
    }
}
