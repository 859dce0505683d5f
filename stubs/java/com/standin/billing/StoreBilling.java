package com.standin.billing;

import android.app.Activity;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here: every purchase answers
 * "not purchased". Nothing in the app can change that; only a test may put a subclass in its place.
 */
public class StoreBilling {

    public interface OnPurchaseListener {
        void onPurchased(String productId, String orderId, String originalJson, String signature, long purchaseTime);

        void onNotPurchased(String productId);
    }

    protected static StoreBilling store = new StoreBilling();

    public static void purchase(Activity activity, String productId, OnPurchaseListener listener) {
        store.buy(activity, productId, listener);
    }

    protected void buy(Activity activity, String productId, OnPurchaseListener listener) {
        listener.onNotPurchased(productId);
    }
}
