/*
 * When run, closes dialog 3 on Podcast30038 and resets the lookup. It then fills the six
 * track-info fields from one AudioItem, four of them blank, and opens dialog 2.
 */
package com.mivorio.dev245803.app720197;

final class ShowTrackInfoRunnable30038 implements Runnable {
    final Podcast30038 activity;
    final AudioItem item;

    ShowTrackInfoRunnable30038(Podcast30038 podcast, AudioItem item) {
        this.activity = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoLookup();
        // This order differs from the callback version, where prepareTrackInfoDialog runs after
        // showingTrackInfo is set.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The views are refreshed only after every field is assigned, and showingTrackInfo is set
        // just before showDialog(2).
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
