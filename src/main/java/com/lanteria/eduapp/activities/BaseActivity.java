/*
 * Base activity for the app's screens that gives typed access to LanteriaApp and reads boolean
 * settings stored as string resources.
 */
package com.lanteria.eduapp.activities;

import android.content.Context;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanteria.eduapp.LanteriaApp;

public class BaseActivity extends SherlockFragmentActivity {

    public LanteriaApp getExtendedApplication() {
        return (LanteriaApp) getApplication();
    }

    public static boolean getAppSettingBool(Context context, int resId) {
        // parseBoolean gives true only for "true" in any letter case; any other text gives false.
        return Boolean.parseBoolean(context.getString(resId));
    }

    public boolean getAppSettingBool(int resId) {
        return getAppSettingBool(this, resId);
    }
}
