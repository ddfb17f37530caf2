/*
 * Runs as an AsyncTask given one location string: doInBackground builds a TrackInfo from
 * MediaMetadataRetriever tags off the main thread, and onPostExecute hands it to the stored
 * callback on the main thread unless the task was cancelled.
 */
package com.mivorio.dev245803.app720197;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of an episode at a URL or device path off the main thread. Any failure gives
 * the empty result, never an error.
 */
final class TrackInfoUrlTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
    private TrackInfoCallback callback;

    TrackInfoUrlTask(final TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final String... params) {
        // Only the first argument is read; execute() with no argument throws here, outside the
        // try.
        final String uri = params[0];
        if (uri == null) {
            return TrackInfo.empty();
        }
        final MediaMetadataRetriever m = new MediaMetadataRetriever();
        try {
            // Web addresses go through the overload that takes a header map, here empty; anything
            // else is opened as a path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                m.setDataSource(uri, new HashMap<String, String>());
            } else {
                m.setDataSource(uri);
            }
            // When there is no artist tag, the album artist is used instead.
            final String artist = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new TrackInfo.Builder()
                    .title(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(artist != null ? artist : m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .album(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .duration(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .genre(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        } catch (RuntimeException e) {
            // Any failure to open or read the source ends here, so the callback gets the empty
            // result rather than an exception.
            return TrackInfo.empty();
        } finally {
            try {
                // Runs on both paths, after the return value is built.
                m.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Drops the callback so nothing reaches it after cancel.
        callback = null;
    }

    @Override
    protected void onPostExecute(final TrackInfo info) {
        if (!isCancelled() && callback != null) {
            callback.onTrackInfo(info);
        }
    }
}
