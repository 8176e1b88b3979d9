// Stand-in for Google Play In-app Billing v3's IabHelper (sample code, not served by any registry).
// No billing service is here: setup succeeds and every inventory answers unpaid.
package com.android.vending.billing.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class IabHelper {

    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    private boolean debugLog;
    private boolean setupDone;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        setupDone = true;
        listener.onIabSetupFinished(new IabResult(true, "Setup successful."));
    }

    /**
     * Answers on the main thread, as the real helper does, with an inventory that holds no
     * purchase and no SKU details.
     */
    public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        if (debugLog) {
            Log.d(TAG, "querying inventory for " + moreSkus);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful."),
                        new Inventory());
            }
        });
    }
}
