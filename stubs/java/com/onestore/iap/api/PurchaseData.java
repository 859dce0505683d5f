package com.onestore.iap.api;

/** Stand-in for the ONE store billing library's purchase record (not served by any registry). */
public class PurchaseData {

    private final String orderId;
    private final String productId;
    private final long purchaseTime;

    public PurchaseData(String orderId, String productId, long purchaseTime) {
        this.orderId = orderId;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
