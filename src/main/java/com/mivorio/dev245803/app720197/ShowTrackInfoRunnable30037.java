/*
 * Fills Podcast30037's dialog-2 fields from one AudioItem, blanks artist, album, year and
 * shoutcast, and opens dialog 2 after closing dialog 3.
 */
package com.mivorio.dev245803.app720197;

final class ShowTrackInfoRunnable30037 implements Runnable {
	final Podcast30037 podcast;
	final AudioItem item;

	ShowTrackInfoRunnable30037(Podcast30037 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		item = audioItem;
	}

	@Override
	public final void run() {
		// This shows the same dialog as a track-info load with null metadata. Only the title and
		// description come from the item.
		podcast.removeDialog(3);
		// hideFacebookButton and then showFacebookButton run where the sibling runnables call
		// clearTrackInfoLookup and prepareTrackInfoDialog.
		podcast.hideFacebookButton();
		podcast.showFacebookButton();
		podcast.trackInfoTitle = item.title;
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
