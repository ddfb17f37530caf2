/*
 * Fills and opens Podcast30030's track-info dialog from one AudioItem alone, with no fetch result.
 * It closes dialog 3, resets the lookup, assigns the six trackInfo fields, refreshes the views,
 * sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev245803.app720197;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and the Shoutcast
 * field are blank.
 */
final class ShowTrackInfoRunnable30030 implements Runnable {

        final Podcast30030 owner;
        final AudioItem item;

        ShowTrackInfoRunnable30030(final Podcast30030 podcast, final AudioItem audioItem) {
            this.owner = podcast;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Dialog 3 is closed before dialog 2 is opened.
            this.owner.removeDialog(3);
            this.owner.clearTrackInfoLookup();
            this.owner.prepareTrackInfoDialog();
            this.owner.trackInfoTitle = this.item.title;
            // These empty strings overwrite whatever an earlier track left in the fields.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            // Called only after all six fields hold this item's values.
            this.owner.updateTrackInfoViews();
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(2);
        }
    }
