package com.lanteria.eduapp;

import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
    /**
     * Copies until end of stream; any exception ends the copy and gives false. Neither stream is
     * closed here.
     */
    public static boolean CopyStream(InputStream is, OutputStream os) {
        final int buffer_size = 9 * 1024 * 1024;
        try {
            byte[] bytes = new byte[buffer_size];
            while (true) {
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
