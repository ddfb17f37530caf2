/*
 * Runs on the IntentService worker thread. It takes the file name and a parceled AudioCacheMap
 * from the intent and writes them with AudioCacheMap.write. Because the new content replaces the
 * old file only by rename, a reader never sees a half-written map.
 */
package com.mivorio.dev245803.app720197;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a section's cache map to its file in the app's private storage: a temporary file first,
 * renamed over the old one. Broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String P = "com.mivorio.dev245803.app720197";
    /**
     * Volatile: onDestroy sets it on the main thread, and the worker thread reads it after the
     * write.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(P + ".extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra(P + ".extra.AUDIO_CACHE");
        String result = "ERROR";
        // A missing name or map skips all file work and reports ERROR.
        if (filename != null && !filename.isEmpty() && map != null) {
            final File target = getFileStreamPath(filename);
            // The temporary file sits in the same directory as the target, so renameTo stays
            // within one file system.
            final File temp = new File(target.getPath() + ".tmp");
            boolean failed = false;
            // try-with-resources closes and flushes the stream before the rename below.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
                map.write(out);
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            // A destroyed service reports CANCELLED even when the write succeeded, and the old
            // file stays in place.
            if (destroyed) {
                temp.delete();
                result = "CANCELLED";
            } else if (!failed && temp.renameTo(target)) {
                result = "SAVED";
            } else {
                temp.delete();
            }
        }
        final Intent broadcast = new Intent(P + ".AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(P + ".extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
