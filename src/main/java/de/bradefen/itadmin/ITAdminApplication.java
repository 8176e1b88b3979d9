/*
 * Keeps a login flag, restored from default shared preferences at startup, that decides whether
 * books are owned or need a login. onCreate registers a login plugin that asks a remote service
 * about the user id in params[0] and parses the XML reply into Access; logout clears the flag.
 * Both paths persist the flag, so it survives restarts.
 */
package de.bradefen.itadmin;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanteria.eduapp.LanteriaApp;
import com.lanteria.eduapp.api.API;

import library.bookreader.api.model.Product;
import library.bookreader.drm.DRMProvider;
import library.bookreader.utils.HttpUtils;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;

public class ITAdminApplication extends LanteriaApp {

    private static final String TAG = ITAdminApplication.class.getCanonicalName();

    private static final String PREF_LOGGEDIN = "loggedin";

    private boolean loggedIn = false;

    @Override
    public void onCreate() {
        super.onCreate();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        loggedIn = prefs.getBoolean(PREF_LOGGEDIN, false);

        API.setLoginPlugin(new API.LoginPlugin() {
            @Override
            public boolean login(Serializer serializer, Product book, String[] params) {
                // The user id is URL-encoded before being appended as a query parameter.
                String response = HttpUtils.doHttpGet("http://publisher.example/epaper/drm.php?userid=" + Uri.encode(params[0]));

                try {
                    Access resp = serializer.read(Access.class, response);
                    Log.d(TAG, "allowed " + resp.answer);
                    // Only allowed equal to 1 grants access; any other value, or any exception
                    // while reading the reply, returns false and leaves the flag as it was.
                    if (resp.allowed != 1) {
                        return false;
                    }
                    loggedIn = true;
                    // commit writes synchronously, so the flag is on disk before login returns
                    // true.
                    prefs.edit().putBoolean(PREF_LOGGEDIN, true).commit();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            public boolean logout() {
                loggedIn = false;
                prefs.edit().putBoolean(PREF_LOGGEDIN, false).commit();
                return true;
            }
        });
    }

    @Override
    public DRMProvider getDRMProvider() {
        return new DRMProvider() {

            @Override
            public BookStatus getBookStatus(Product book) {
                // The flag is read on every call, so a provider obtained earlier still reflects
                // later logins and logouts.
                if (loggedIn) {
                    return BookStatus.OWNED;
                } else {
                    return BookStatus.NEEDSLOGIN;
                }
            }
        };
    }

    @Root
    private static class Access {

        @Element
        public String answer;

        @Element
        public int allowed;
    }
}
