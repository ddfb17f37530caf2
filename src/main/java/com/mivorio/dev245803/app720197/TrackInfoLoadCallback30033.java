/*
 * Keeps the Podcast30033 screen and one AudioItem; onTrackInfo copies the item's title and
 * description and the lookup's artist, album and year into the screen, then refreshes its views
 * and opens dialog 2.
 */
package com.mivorio.dev245803.app720197;

final class TrackInfoLoadCallback30033 implements TrackInfoCallback {
	TrackInfoLoadCallback30033(Podcast30033 podcast, AudioItem mediaItem) {
		this.podcast = podcast;
		audioItem = mediaItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		podcast.removeDialog(3);
		podcast.clearTrackInfoLookup();
		podcast.trackInfoTitle = audioItem.title;
		// A null result shows empty artist, album and year fields instead of keeping earlier
		// values.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for this item.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = audioItem.description;
		// Views are refreshed once, after every field above is written.
		podcast.updateTrackInfoViews();
		// The flag is set before prepareTrackInfoDialog and showDialog(2) run.
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}

	final Podcast30033 podcast;
	final AudioItem audioItem;
}
