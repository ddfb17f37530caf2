/*
 * Keeps the Podcast30030 screen and one AudioItem so a TrackInfoCallback result can be applied to
 * that screen; onTrackInfo writes the owner's trackInfo fields, refreshes its views, then prepares
 * and shows the dialog.
 */
package com.mivorio.dev245803.app720197;

/**
 * When track info arrives, closes dialog 3 and opens dialog 2, filled from the item's title and
 * description plus any artist, album and year.
 */
final class TrackInfoLoadCallback30030 implements TrackInfoCallback {

        /**
         * The screen whose trackInfo fields and dialogs onTrackInfo changes.
         */
        final Podcast30030 owner;
        /**
         * Supplies the title and description, which never come from the lookup.
         */
        final AudioItem item;

        TrackInfoLoadCallback30030(final Podcast30030 podcast, final AudioItem audioItem) {
            this.owner = podcast;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            this.owner.removeDialog(3);
            this.owner.clearTrackInfoLookup();
            this.owner.trackInfoTitle = this.item.title;
            // A null result blanks artist, album and year, so values from an earlier track never
            // carry over.
            if (trackInfo != null) {
                this.owner.trackInfoArtist = trackInfo.artist;
                this.owner.trackInfoAlbum = trackInfo.album;
                this.owner.trackInfoYear = trackInfo.year;
            }
            else {
                this.owner.trackInfoArtist = "";
                this.owner.trackInfoAlbum = "";
                this.owner.trackInfoYear = "";
            }
            // The shoutcast field is cleared on both branches.
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            this.owner.updateTrackInfoViews();
            // The flag is set before dialog 2 is shown.
            this.owner.showingTrackInfo = true;
            // Runs only after every field is written and the flag is set.
            this.owner.prepareTrackInfoDialog();
            this.owner.showDialog(2);
        }
    }
