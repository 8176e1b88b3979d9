// Stand-in for the purchase screen of the "simple in-app billing v3" tutorial code (not served by
// any registry). Started for a result with the extra "sku", it asks the billing stand-in whether
// that SKU is bought; the stand-in answers unpaid, so it finishes with RESULT_CANCELED.
package com.blundell.tutorial.simpleinappbillingv3.ui;

import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.blundell.tutorial.simpleinappbillingv3.ui.base.BlundellActivity;

import java.util.Collections;

import library.bookreader.R;

public class PurchasePassportActivity extends BlundellActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String sku = getIntent().getStringExtra("sku");
        final IabHelper helper = new IabHelper(this, getString(R.string.appsetting_iabkey));
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                helper.queryInventoryAsync(false, Collections.singletonList(sku),
                        new IabHelper.QueryInventoryFinishedListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                if (result.isSuccess() && inv.hasPurchase(sku)) {
                                    setResult(RESULT_OK, new Intent().putExtra("sku", sku));
                                } else {
                                    setResult(RESULT_CANCELED);
                                }
                                finish();
                            }
                        });
            }
        });
    }
}
