/*
 * An alert titled with the app's name, saying there is no internet connection, whose OK button
 * only closes it; the caller still has to show it.
 */
package com.lanteria.eduapp.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import library.bookreader.R;

/**
 * Tells the user that there is no internet connection.
 */
public class CheckConnectionDialog extends AlertDialog {

    public CheckConnectionDialog(Context context) {
        super(context);
        setTitle(context.getString(R.string.appsetting_name));
        setMessage(context.getString(R.string.nointernet));
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok),
                (DialogInterface.OnClickListener) null);
    }
}
