// Stand-in for Google Play In-app Billing v3's IabResult (sample code, not served by any registry).
package com.android.vending.billing.util;

public class IabResult {

    private final boolean success;
    private final String message;

    public IabResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
