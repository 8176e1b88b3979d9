package com.lanteria.eduapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import java.io.File;

/**
 * Bitmaps of image files, decoded once and kept in memory.
 */
public class BitmapCache {
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(50);

    /**
     * @return the bitmap of the file at path, or null while there is no such file
     */
    public static Bitmap get(String path) {
        Bitmap bm = cache.get(path);
        if (bm == null && new File(path).exists()) {
            bm = BitmapFactory.decodeFile(path);
            if (bm != null) {
                cache.put(path, bm);
            }
        }
        return bm;
    }
}
