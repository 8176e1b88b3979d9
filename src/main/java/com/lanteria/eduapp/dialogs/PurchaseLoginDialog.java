package com.lanteria.eduapp.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import library.bookreader.R;
import library.bookreader.api.model.Product;

/**
 * Asks for an issue that the user may not read yet: log in with a user ID, or buy the issue.
 */
public class PurchaseLoginDialog extends Dialog {

    public interface Listener {
        /**
         * @param params params[0] is the user ID typed in
         */
        void login(PurchaseLoginDialog dialog, String[] params);

        void purchase(Product book);
    }

    /**
     * @param price the in-app price shown on the purchase button; a plain "Buy" when null
     */
    public PurchaseLoginDialog(Context context, final Product book, String price, final Listener listener) {
        super(context);
        setTitle(book.ref);
        setContentView(R.layout.dialog_purchaselogin);

        final EditText userId = (EditText) findViewById(R.id.purchaselogin_userid);
        findViewById(R.id.purchaselogin_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.login(PurchaseLoginDialog.this, new String[]{userId.getText().toString()});
            }
        });

        Button purchase = (Button) findViewById(R.id.purchaselogin_purchase);
        purchase.setText(price != null ? price : context.getString(R.string.buy));
        purchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.purchase(book);
            }
        });
    }
}
