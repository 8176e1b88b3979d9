// Stand-in for Google Play In-app Billing v3's Base64 helper (sample code, not served by any
// registry): standard Base64 with padding and no line breaks.
package com.android.vending.billing.util;

public class Base64 {

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
