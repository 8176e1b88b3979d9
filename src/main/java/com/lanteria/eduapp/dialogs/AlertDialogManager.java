package com.lanteria.eduapp.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogManager {

    /**
     * Shows an alert with the given title and message and an OK button.
     *
     * @param status whether the alert reports a success; the alert looks the same either way
     */
    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                (DialogInterface.OnClickListener) null);
        alertDialog.show();
    }
}
