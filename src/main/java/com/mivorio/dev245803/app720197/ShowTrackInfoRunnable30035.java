/*
 * When run, closes dialog 3 on Podcast30035 and opens dialog 2 filled from one AudioItem's title
 * and description, with the other four fields blanked.
 */
package com.mivorio.dev245803.app720197;

final class ShowTrackInfoRunnable30035
	implements Runnable
{

	final AudioItem item;

	ShowTrackInfoRunnable30035(Podcast30035 podcast, AudioItem audioitem)
	{
		this.podcast = podcast;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.clearTrackInfoLookup();
		podcast.prepareTrackInfoDialog();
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

	/**
	 * Declared after run, but assigned once in the constructor.
	 */
	final Podcast30035 podcast;
}
