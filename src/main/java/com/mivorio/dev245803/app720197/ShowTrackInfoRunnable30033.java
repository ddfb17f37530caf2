/*
 * When run, replaces dialog 3 with Podcast30033's dialog 2. The dialog is filled from one
 * AudioItem's title and description, and artist, album, year and shoutcast are set to empty
 * strings.
 */
package com.mivorio.dev245803.app720197;

final class ShowTrackInfoRunnable30033 implements Runnable {
	ShowTrackInfoRunnable30033(Podcast30033 podcast, AudioItem mediaItem) {
		this.podcast = podcast;
		audioItem = mediaItem;
	}

	@Override
	public final void run() {
		// This shows dialog 2 with only the item's title and description. Here
		// prepareTrackInfoDialog() runs before the fields are set.
		podcast.removeDialog(3);
		podcast.clearTrackInfoLookup();
		podcast.prepareTrackInfoDialog();
		podcast.trackInfoTitle = audioItem.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = audioItem.description;
		// Every field is assigned before the views are refreshed and the flag is set.
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

	final Podcast30033 podcast;
	final AudioItem audioItem;
}
