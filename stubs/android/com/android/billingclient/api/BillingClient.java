// Stand-in for Google Play billing (no Play Store here): only the members the app calls.
// It answers unpaid: it holds no purchases and a billing flow buys nothing, unless a test's own
// call (testPays, testOwns) sets one. SKU details come from stubs/data/products.json. Every
// listener is called on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final List<Purchase> purchases = new ArrayList<>();
    private static boolean pays;

    /** For tests only: whether a billing flow buys its SKU. */
    public static void testPays(boolean paying) {
        pays = paying;
    }

    /** For tests only: the user owns this SKU, bought at purchaseTime. */
    public static void testOwns(String sku, long purchaseTime) {
        synchronized (purchases) {
            purchases.add(new Purchase(sku, purchaseTime));
        }
    }

    /** For tests only: back to unpaid, with no purchases. */
    public static void testReset() {
        pays = false;
        synchronized (purchases) {
            purchases.clear();
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, whereas the real client uses it to reach the Play Store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * No listener is required here; the real builder throws when no purchases listener is set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static List<Purchase> owned() {
        synchronized (purchases) {
            return new ArrayList<>(purchases);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Setup always reports OK; a real connection can fail.
        mainThread.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> owned = owned();
        mainThread.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : products()) {
            if (params.skus.contains(details.getSku())) found.add(details);
        }
        mainThread.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    private static List<SkuDetails> products() {
        try (InputStreamReader reader = new InputStreamReader(
                BillingClient.class.getResourceAsStream("/stubs/products.json"), StandardCharsets.UTF_8)) {
            return Arrays.asList(new Gson().fromJson(reader, SkuDetails[].class));
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Unless testPays(true) was called, no purchase screen opens: the flow reports
        // BILLING_UNAVAILABLE both as return value and to the listener. Otherwise the SKU is
        // bought at once, where a real flow shows Google Play's purchase screen.
        if (!pays) {
            BillingResult unpaid = result(BillingResponseCode.BILLING_UNAVAILABLE, "No store to pay on this device.");
            mainThread.post(() -> listener.onPurchasesUpdated(unpaid, null));
            return unpaid;
        }
        Purchase purchase = new Purchase(params.skuDetails.getSku(), System.currentTimeMillis());
        synchronized (purchases) {
            purchases.add(purchase);
        }
        mainThread.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""),
                new ArrayList<>(Collections.singletonList(purchase))));
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : owned()) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) purchase.acknowledged = true;
        }
        mainThread.post(() -> responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, "")));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean consumed;
        synchronized (purchases) {
            consumed = purchases.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
        }
        BillingResult consumeResult = consumed ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Not owned.");
        mainThread.post(() -> responseListener.onConsumeResponse(consumeResult, params.purchaseToken));
    }
}
