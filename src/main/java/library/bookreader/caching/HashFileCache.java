package library.bookreader.caching;

import android.content.Context;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One file per URL, named by the URL's MD5 hash, in a folder of the given name under the app's
 * cache directory.
 */
public class HashFileCache {
    private final File directory;

    public HashFileCache(Context context, String name) {
        directory = new File(context.getCacheDir(), name);
    }

    public File getCacheFileForURL(String url) {
        return getCacheFileForURL(url, true);
    }

    /**
     * @param create whether the cache folder is made when missing
     */
    public File getCacheFileForURL(String url, boolean create) {
        if (create && !directory.exists()) {
            directory.mkdirs();
        }
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(url.getBytes(Charset.forName("UTF-8")));
            return new File(directory, String.format("%032x", new BigInteger(1, hash)));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
