/*
 * Runs on the IntentService worker thread and reads the one cache map named by the FILENAME extra.
 * It answers by broadcast and echoes the file name, so receivers can tell the replies for
 * different sections apart.
 */
package com.mivorio.dev245803.app720197;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a section's cache map from its file. A missing or unreadable file gives an empty map, so
 * the section never goes on with another section's map. Broadcasts LOADED, or CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
    private static final String P = "com.mivorio.dev245803.app720197";
    /**
     * Volatile because onDestroy runs on the main thread while onHandleIntent reads the flag on
     * the worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(P + ".extra.FILENAME");
        AudioCacheMap map;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            map = AudioCacheMap.read(in);
        } catch (IOException | RuntimeException e) {
            map = new AudioCacheMap();
        }
        final Intent broadcast = new Intent(P + ".AudioCacheLoader.broadcast." + (destroyed ? "CANCELLED" : "LOADED"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(P + ".extra.FILENAME", filename);
        // A cancelled reply carries only the file name and no map.
        if (!destroyed) {
            broadcast.putExtra(P + ".extra.AUDIO_CACHE", map);
        }
        sendBroadcast(broadcast);
    }
}
