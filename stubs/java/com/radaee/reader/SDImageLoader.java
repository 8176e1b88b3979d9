/*
 * Stand-in for the PDF SDK's SDImageLoader (com.radaee.reader), which no registry serves:
 * loads an image file from the SD card into an ImageView, scaled down for a thumbnail.
 */
package com.radaee.reader;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class SDImageLoader {
    private static final int MAX_SIZE = 200;

    /** A missing or unreadable file leaves the view empty. */
    public void load(String path, ImageView view) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= MAX_SIZE
                || options.outHeight / (options.inSampleSize * 2) >= MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        view.setImageBitmap(BitmapFactory.decodeFile(path, options));
    }
}
