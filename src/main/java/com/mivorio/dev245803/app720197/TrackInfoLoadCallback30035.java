/*
 * Keeps the Podcast30035 screen and one AudioItem; on a result it closes dialog 3, fills the
 * screen's track-info fields from the item and the lookup, refreshes its views and opens dialog 2.
 */
package com.mivorio.dev245803.app720197;

final class TrackInfoLoadCallback30035 implements TrackInfoCallback {
	final Podcast30035 podcast;

	final AudioItem item;
	TrackInfoLoadCallback30035(Podcast30035 podcast, AudioItem audioitem) {
		this.podcast = podcast;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		podcast.removeDialog(3);
		podcast.clearTrackInfoLookup();
		podcast.trackInfoTitle = item.title;
		// A null info leaves artist, album and year empty rather than null.
		if(info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// Always blank in this path.
		podcast.trackInfoShoutcast = "";
		// The description, like the title, always comes from the item, not the lookup.
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
