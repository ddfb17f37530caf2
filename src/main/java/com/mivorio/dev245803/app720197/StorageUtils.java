/*
 * Static checks that read Environment.getExternalStorageState to tell whether external storage can
 * be read or written.
 */
package com.mivorio.dev245803.app720197;

import android.os.Environment;

/**
 * External storage checks: readable before a cached file is trusted, writable before a download
 * or a delete.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    public static boolean isStorageReadable() {
        final String state = Environment.getExternalStorageState();
        // A read-only mount counts as readable, but isStorageWritable returns false for it.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
