package com.mivorio.dev245803.app720197;

final class TrackInfoLoadCallback30031 implements TrackInfoCallback {
	final Podcast30031 this$0;
	final AudioItem val$item;
	
	TrackInfoLoadCallback30031(Podcast30031 podcast, AudioItem audioitem)
	{
		this$0 = podcast;
		val$item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo metadata)
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfoLookup();
		this$0.trackInfoTitle = val$item.title;
				// Null metadata leaves artist, album and genre as empty strings, never null. Title
				// and description always come from the item.
				if (metadata != null)
				{
					this$0.trackInfoArtist = metadata.artist;
					this$0.trackInfoAlbum = metadata.album;
					this$0.trackInfoGenre = metadata.genre;
				}
				else
				{
					this$0.trackInfoArtist = "";
					this$0.trackInfoAlbum = "";
					this$0.trackInfoGenre = "";
				}
				this$0.trackInfoComment = "";
				this$0.trackInfoDescription = val$item.description;
				this$0.updateTrackInfoViews();
				// Set before showDialog(2) so the dialog is built with track info marked present.
				this$0.showingTrackInfo = true;
				this$0.prepareTrackInfoDialog();
				this$0.showDialog(2);
			}
}
