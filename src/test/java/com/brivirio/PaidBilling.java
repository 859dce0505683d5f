package com.brivirio;

import android.app.Activity;

import com.standin.billing.StoreBilling;

/** Test-only billing that completes every purchase; on() puts it in place, off() restores the stand-in. */
public class PaidBilling extends StoreBilling {
    private static StoreBilling original;

    static void on() {
        original = store;
        store = new PaidBilling();
    }

    static void off() {
        if (original != null) {
            store = original;
        }
    }

    @Override
    protected void buy(Activity activity, String productId, OnPurchaseListener listener) {
        listener.onPurchased(productId, "GPA." + System.nanoTime(), "{\"productId\":\"" + productId + "\"}", "sig", System.currentTimeMillis());
    }
}
