package com.mivorio.dev245803.app720197;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads the title, artist, album, year, duration and genre of one asset off the main thread and
 * hands them to the listener.
 */
public final class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {
    private TrackInfoCallback listener;

    /**
     * Creates a task that reads the asset information in background.
     *
     * @param listener The listener to receive result.
     */
    public AssetInfoTask(final TrackInfoCallback listener) {
        this.listener = listener;
    }

    /**
     * Method to extract metadata from the asset.
     *
     * @param params The asset.
     * @return Metadata representing the asset.
     */
    private static TrackInfo extractMetadata(final AssetFileDescriptor... params) {
        final MediaMetadataRetriever m = new MediaMetadataRetriever();
        // Only the first descriptor is read. If it is null, or reading it fails, the result is
        // TrackInfo.empty() rather than null.
        if (params[0] != null) {
            try {
                AssetFileDescriptor afd = params[0];
                m.setDataSource(
                        afd.getFileDescriptor(),
                        afd.getStartOffset(),
                        afd.getLength()
                );

                return new TrackInfo.Builder()
                        .title(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .artist(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                != null ? m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                : m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .album(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .year(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .duration(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .genre(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // The retriever is released on every path, including after the return value is
                // built.
                try { m.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
            }
        }
        return TrackInfo.empty();
    }

    @Override
    protected final TrackInfo doInBackground(final AssetFileDescriptor... params) {
        return extractMetadata(params);
    }

    @Override
    protected final void onCancelled() {
        // Dropping the listener on cancel means a cancelled task no longer holds or notifies it.
        listener = null;
    }

    @Override
    protected final void onPostExecute(final TrackInfo metadata) {
        if (!isCancelled() && (listener != null)) {
            listener.onTrackInfo(metadata);
        }
    }
}
