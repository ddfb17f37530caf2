/*
 * Holds one cache entry's mutable state as public fields set directly by callers, with an enum
 * whose getLabel() turns a cache or playback state into the status text shown in episode rows.
 */
package com.mivorio.dev245803.app720197;

import android.content.Context;

/**
 * One entry of the audio cache: its state, the saved playback position, the local file path and
 * whether the file is downloaded.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED;

        /** The status text; NONE, READY and STOPPED have none. */
        public String getLabel(final Context context) {
            // The default branch also covers any state that has no case of its own, giving it no
            // label.
            switch (this) {
                case QUEUED:
                    return context.getString(R.string.cache_state_queued);
                case DOWNLOADING:
                    return context.getString(R.string.cache_state_downloading);
                case DOWNLOADED:
                    return context.getString(R.string.cache_state_downloaded);
                case CANCELLED:
                    return context.getString(R.string.cache_state_cancelled);
                case ERROR:
                    return context.getString(R.string.cache_state_error);
                case STREAMING:
                    return context.getString(R.string.cache_state_streaming);
                case PLAYING:
                    return context.getString(R.string.cache_state_playing);
                case PAUSED:
                    return context.getString(R.string.cache_state_paused);
                default:
                    return "";
            }
        }
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /** Saved playback position in ms, -1 for none. */
    public int position = -1;
    /** Absolute path of the local file. */
    public String path = "";

    /**
     * Each call returns a new instance with the defaults (state NONE, not downloaded, position -1,
     * empty path), so a caller may change it freely.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
