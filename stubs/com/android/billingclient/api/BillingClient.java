/*
 * Stand-in for Google Play Billing (com.android.billingclient), reduced to what the store screen
 * (com.utils.goods.StoreFront) calls: start a purchase and get its answer in the listener. No
 * store exists on these machines, so every purchase answers unpaid (BILLING_UNAVAILABLE). Only a
 * test's own call to setPaidForTest may make purchases answer paid.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

public class BillingClient {
    public static final int OK = 0;
    public static final int BILLING_UNAVAILABLE = 3;

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(int responseCode, String productId);
    }

    private static boolean paidForTest;

    private final PurchasesUpdatedListener listener;

    public BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public void launchBillingFlow(Activity activity, String productId) {
        listener.onPurchasesUpdated(paidForTest ? OK : BILLING_UNAVAILABLE, productId);
    }
}
