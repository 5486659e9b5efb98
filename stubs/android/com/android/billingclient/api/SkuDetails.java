// Stand-in for Google Play billing (no Play Store here): only the members the app calls.
// Read by Gson from the product data file stubs/data/products.json.
package com.android.billingclient.api;

public class SkuDetails {
    private String sku;
    private String title;
    private String description;
    private String price;

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }
}
