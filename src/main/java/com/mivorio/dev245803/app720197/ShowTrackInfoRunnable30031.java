/*
 * Fills and opens Podcast30031's track-info dialog from one AudioItem only, after closing dialog 3
 * and resetting the lookup.
 */
package com.mivorio.dev245803.app720197;

final class ShowTrackInfoRunnable30031 implements Runnable {
	final Podcast30031 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable30031(Podcast30031 podcast30031, AudioItem audioitem)
	{
		owner = podcast30031;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Fallback path: it shows the info dialog with the item's title and description only and
		// blanks every metadata field.
		owner.removeDialog(3);
		owner.clearTrackInfoLookup();
				owner.prepareTrackInfoDialog();
				owner.trackInfoTitle = item.title;
		// This owner has genre and comment fields where the others have year and shoutcast; all
		// four are blanked here.
		owner.trackInfoArtist = "";
		owner.trackInfoGenre = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
			}
}
