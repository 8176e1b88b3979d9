package com.lanteria.eduapp.api;

import android.util.Log;

import library.bookreader.api.model.AdUnitMeta;
import library.bookreader.api.model.Package;
import library.bookreader.api.model.Product;
import library.bookreader.caching.APICache;
import library.bookreader.utils.HttpUtils;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * The publisher's API: the catalog, the ad unit metadata and the login, which a white-label
 * application hands in as a plugin.
 */
public class API {
    private static final String TAG = API.class.getCanonicalName();

    private static final Serializer serializer = new Persister();
    private static LoginPlugin loginPlugin;

    public interface LoginPlugin {
        boolean login(Serializer serializer, Product book, String[] params);

        boolean logout();
    }

    public static void setLoginPlugin(LoginPlugin plugin) {
        loginPlugin = plugin;
    }

    public static boolean login(Product book, String[] params) {
        return loginPlugin.login(serializer, book, params);
    }

    public static boolean logout() {
        return loginPlugin.logout();
    }

    /**
     * @return the catalog, or null when it can be neither fetched nor read from the cache
     */
    public static Package getData(String url) {
        return read(Package.class, url);
    }

    public static AdUnitMeta getAdUnitData(String url) {
        return read(AdUnitMeta.class, url);
    }

    /**
     * A cached response younger than the cache's TTL is used as it is. Otherwise the URL is
     * fetched and a readable answer cached; when that fails, a cached response of any age is used.
     */
    private static <T> T read(Class<T> type, String url) {
        String cached = APICache.getStringForURL(url);
        if (cached != null) {
            return parse(type, cached);
        }
        String response = HttpUtils.doHttpGet(url);
        T result = parse(type, response);
        if (result != null) {
            APICache.putStringForURL(url, response);
            return result;
        }
        return parse(type, APICache.getStringForURL(url, -1));
    }

    private static <T> T parse(Class<T> type, String xml) {
        if (xml == null) {
            return null;
        }
        try {
            return serializer.read(type, xml);
        } catch (Exception e) {
            Log.e(TAG, "failed to read " + type.getSimpleName(), e);
            return null;
        }
    }
}
