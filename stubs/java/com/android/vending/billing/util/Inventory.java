// Stand-in for Google Play In-app Billing v3's Inventory (sample code, not served by any registry).
// Nothing is sold here: it holds no purchase and no SKU details.
package com.android.vending.billing.util;

public class Inventory {

    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    public boolean hasPurchase(String sku) {
        return false;
    }
}
