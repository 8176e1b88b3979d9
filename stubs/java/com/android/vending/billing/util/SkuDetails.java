// Stand-in for Google Play In-app Billing v3's SkuDetails (sample code, not served by any registry).
package com.android.vending.billing.util;

public class SkuDetails {

    private String sku;
    private String price;

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + sku + " " + price;
    }
}
