/*
 * Keeps the Podcast30031 screen and one AudioItem; onTrackInfo closes dialog 3, calls
 * clearTrackInfoLookup, fills title, artist, album, genre, comment and description, refreshes the
 * views and opens dialog 2.
 */
package com.mivorio.dev245803.app720197;

final class TrackInfoLoadCallback30031 implements TrackInfoCallback {
	final Podcast30031 owner;
	final AudioItem item;
	
	TrackInfoLoadCallback30031(Podcast30031 podcast, AudioItem audioitem)
	{
		owner = podcast;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo metadata)
	{
		owner.removeDialog(3);
		owner.clearTrackInfoLookup();
		owner.trackInfoTitle = item.title;
				// Null metadata leaves artist, album and genre as empty strings, never null. Title
				// and description always come from the item.
				if (metadata != null)
				{
					owner.trackInfoArtist = metadata.artist;
					owner.trackInfoAlbum = metadata.album;
					owner.trackInfoGenre = metadata.genre;
				}
				else
				{
					owner.trackInfoArtist = "";
					owner.trackInfoAlbum = "";
					owner.trackInfoGenre = "";
				}
				// The comment field is blanked on both branches, whatever the lookup returned.
				owner.trackInfoComment = "";
				owner.trackInfoDescription = item.description;
				owner.updateTrackInfoViews();
				// Set before showDialog(2) so the dialog is built with track info marked present.
				owner.showingTrackInfo = true;
				// Called after the flag and all fields are set, and before showDialog(2).
				owner.prepareTrackInfoDialog();
				owner.showDialog(2);
			}
}
