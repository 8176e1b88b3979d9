package com.lanteria.eduapp;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;
import java.util.Map;

import library.bookreader.utils.HttpUtils;

/**
 * Talks to the app's push server.
 */
public final class ServerUtilities {

    /**
     * Sends the registration id with the user's name and e-mail to the push server. Blocks (HttpUtils
     * retries), so it must run off the main thread. The outcome is shown through
     * CommonUtilities.displayMessage.
     */
    public static void register(Context context, String name, String email, String regId) {
        Log.i(CommonUtilities.TAG, "registering device (regId = " + regId + ")");
        Map<String, String> params = new HashMap<String, String>();
        params.put("regId", regId);
        params.put("name", name);
        params.put("email", email);
        String answer = HttpUtils.doHttpPost(CommonUtilities.SERVER_URL, HttpUtils.CONTENTTYPE_FORM,
                HttpUtils.encodeForm(params));
        // HttpUtils also hands back an error page's body, so only the server's OK counts.
        if (answer != null && answer.trim().equals("OK")) {
            GCMRegistrar.setRegisteredOnServer(context, true);
            CommonUtilities.displayMessage(context, "Device registered on the server");
        } else {
            CommonUtilities.displayMessage(context, "Could not register the device on the server");
        }
    }
}
