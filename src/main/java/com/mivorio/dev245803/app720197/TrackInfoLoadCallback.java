/*
 * Applies a finished track-info load for one AudioItem to the Podcast30036: title and description
 * always come from the item, while artist, album and year come from the TrackInfo when one is
 * given.
 */
package com.mivorio.dev245803.app720197;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Podcast30036 podcast;
	final AudioItem item;
    
	TrackInfoLoadCallback(Podcast30036 podcast, AudioItem item) {
    	this.podcast = podcast;
    	this.item =item;
    }
    
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dismiss the loading dialog
        podcast.removeDialog(3);
        podcast.clearTrackInfoLookup();

		// Display the track info
        podcast.trackInfoTitle = item.title;
        // A null result still opens the dialog, just with blank artist, album and year.
        if (info != null) {
	        podcast.trackInfoArtist = info.artist;
	        podcast.trackInfoAlbum = info.album;
	        podcast.trackInfoYear = info.year;
        }
        else {
        	podcast.trackInfoArtist = "";
        	podcast.trackInfoAlbum = "";
        	podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
	    podcast.updateTrackInfoViews();
	    podcast.showingTrackInfo = true;
	    podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
	}

}
