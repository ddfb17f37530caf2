/*
 * Shows the AudioItem's own title and description on the Podcast30036 track-info dialog, without
 * any lookup result, then refreshes the views and opens the dialog.
 */
package com.mivorio.dev245803.app720197;

final class ShowTrackInfoRunnable implements Runnable {
    final Podcast30036 podcast;
    final AudioItem item;
    
	ShowTrackInfoRunnable(Podcast30036 podcast, AudioItem item) {
    	this.podcast = podcast;
    	this.item =item;
    }
    
	@Override
	public final void run() {
		// Dismiss the loading dialog
        podcast.removeDialog(3);
        podcast.clearTrackInfoLookup();
        podcast.prepareTrackInfoDialog();

		// Display the track info
        podcast.trackInfoTitle = item.title;
        // Empty strings overwrite any artist, album, year or Shoutcast values left from an earlier
        // lookup.
        podcast.trackInfoArtist = "";
    	podcast.trackInfoAlbum = "";
    	podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
	    podcast.updateTrackInfoViews();
	    podcast.showingTrackInfo = true;
        podcast.showDialog(2);
	}

}
