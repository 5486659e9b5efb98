// Stand-in for Google Play billing (no Play Store here): only the members the app calls.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String sku;
    private final long purchaseTime;
    private final String purchaseToken = UUID.randomUUID().toString();
    boolean acknowledged;

    Purchase(String sku, long purchaseTime) {
        this.sku = sku;
        this.purchaseTime = purchaseTime;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(sku));
    }

    /**
     * Always PURCHASED in this stub, unlike Play billing, where a purchase can also be PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
