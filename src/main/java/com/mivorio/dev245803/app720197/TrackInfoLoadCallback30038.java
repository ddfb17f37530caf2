/*
 * Keeps the Podcast30038 screen and one AudioItem; onTrackInfo calls clearTrackInfoLookup, fills
 * the screen's track-info fields, refreshes its views, marks track info as showing, and then
 * prepares and opens dialog 2.
 */
package com.mivorio.dev245803.app720197;

final class TrackInfoLoadCallback30038 implements TrackInfoCallback {
    final Podcast30038 activity;
    final AudioItem item;

    TrackInfoLoadCallback30038(Podcast30038 podcast, AudioItem item) {
        this.activity = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoLookup();
        // The title and description always come from the item. Only artist, album and year depend
        // on the lookup.
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so no value from an earlier track remains.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is blanked on both branches.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        // Set before prepareTrackInfoDialog and showDialog(2).
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
