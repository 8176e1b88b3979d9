/*
 * Caches API responses as files, one per URL, kept by a shared HashFileCache. init must be called
 * before any other method, or the static cache is still null. Reads treat a file as fresh while
 * its modification time is within the TTL; writes overwrite it, and invalidation deletes it.
 */
package library.bookreader.caching;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Provide api response caching
 *
 */
public class APICache {
    private static final String TAG = APICache.class.getCanonicalName();
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms.
     */
    private static final long TTL = 1000 * 60 * 60 * 24; // 1 day
    private static HashFileCache cache;

    public static void init(Context context){
        cache = new HashFileCache(context, "api");
    }

    public static String getStringForURL(String url) {
        return getStringForURL(url, TTL);
    }
    
    /**
     * Get saved response from given url
     * 
     * @param url
     * @param ttl -1 for no expiry
     * @return the cached response, or null if it is missing or expired
     */
    public static String getStringForURL(String url, long ttl) {
        File cacheFile = cache.getCacheFileForURL(url, false);
        // Fresh means modified after now − ttl: with the one-day default, a file written 25 hours
        // ago is skipped and null is returned.
        if (cacheFile.exists()
                && (ttl == -1 || cacheFile.lastModified() > (System
                        .currentTimeMillis() - ttl))) {
            Log.d(TAG, "loading " + url + " from cache");
            StringBuffer sb = new StringBuffer();
            try {
                FileReader fr = new FileReader(cacheFile);
                BufferedReader br = new BufferedReader(fr);

                String line;
                while((line = br.readLine()) != null) {
                    // A newline is appended after every line, so the returned text always ends
                    // with one, even if the stored response did not.
                    sb.append(line).append('\n');
                }
                br.close();
            } catch (IOException e) {
                // On a read error the text read so far is still returned, not null.
                e.printStackTrace();
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Cache response from given url
     * 
     * @param url
     * @param json
     */
    public static void putStringForURL(String url, String json) {
        File cacheFile = cache.getCacheFileForURL(url);
        try {
            FileWriter fw = new FileWriter(cacheFile);
            BufferedWriter bw = new BufferedWriter(fw);
            try {
                bw.append(json);
                bw.flush();
            } finally {
                bw.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // a part-written response is not served later
            cacheFile.delete();
        }
    }

    public static void invalidateStringForUrl(String url) {
        File cacheFile = cache.getCacheFileForURL(url);
        if(cacheFile.exists()) {
            cacheFile.delete();
        }
    }
}
