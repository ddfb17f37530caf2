/*
 * Fills the podcast object's track-info fields from the audio item and, when present, the loaded
 * TrackInfo, using empty strings for artist, album and year otherwise. It then refreshes the
 * views, hides and reshows a button, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev245803.app720197;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Podcast30037 podcast;
	final AudioItem item;

	TrackInfoLoadedCallback(Podcast30037 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		podcast.removeDialog(3);
		podcast.hideFacebookButton();
		podcast.trackInfoTitle = item.title;
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.showFacebookButton();
		podcast.showDialog(2);
	}
}
