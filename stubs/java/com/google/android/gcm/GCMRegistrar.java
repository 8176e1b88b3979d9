/*
 * Stand-in for Google's GCM client library (com.google.android.gcm.GCMRegistrar), which no
 * registry serves. No push service is here: register obtains no id. The registration id and the
 * flag telling whether the app's server has recorded it are kept in the app's preferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class GCMRegistrar {

    public static final String PREFERENCES = "com.google.android.gcm";
    public static final String PROPERTY_REG_ID = "regId";
    public static final String PROPERTY_ON_SERVER = "onServer";
    private static final String TAG = "GCMRegistrar";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    /** The registration id, or "" when the device has none. */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /** Without a push service no id is obtained, so the id stays "". */
    public static void register(Context context, String senderId) {
        Log.d(TAG, "no push service here: no registration id obtained");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    public static void onDestroy(Context context) {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
