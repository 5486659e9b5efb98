// Stand-in for Google Play billing (no Play Store here): only the members the app calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
