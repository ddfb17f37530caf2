/*
 * Adapts TrackInfoCallback to a four-string callback; a null result is passed on as the empty
 * TrackInfo's values, and the title comes from getSongTitle().
 */
package com.mivorio.dev245803.app720197;

/**
 * Gets a result as its title, artist, album and year.
 */
abstract class TrackMetadataListener implements TrackInfoCallback {
    public abstract void onMetadata(String title, String artist, String album, String year);

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        final TrackInfo i = info == null ? TrackInfo.empty() : info;
        onMetadata(i.getSongTitle(), i.artist, i.album, i.year);
    }
}
