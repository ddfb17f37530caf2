package com.mivorio.dev245803.app720197;

final class Podcast30031$16 implements TrackInfoCallback {
	final Podcast30031 this$0;
	final AudioItem val$item;
	
	Podcast30031$16(Podcast30031 podcast, AudioItem audioitem)
	{
		this$0 = podcast;
		val$item = audioitem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackMetadata metadata)
	{
		this$0.removeDialog(3);
		Podcast30031.access$4600(this$0);
		this$0.infoTitle = val$item.title;
				// Null metadata leaves artist, album and genre as empty strings, never null. Title
				// and description always come from the item.
				if (metadata != null)
				{
					this$0.infoArtist = metadata.artist;
					this$0.infoAlbum = metadata.album;
					this$0.infoGenre = metadata.genre;
				}
				else
				{
					this$0.infoArtist = "";
					this$0.infoAlbum = "";
					this$0.infoGenre = "";
				}
				this$0.infoComment = "";
				this$0.infoDescription = val$item.description;
				Podcast30031.access$4400(this$0);
				// Set before showDialog(2) so the dialog is built with track info marked present.
				this$0.hasTrackInfo = true;
				Podcast30031.access$4800(this$0);
				this$0.showDialog(2);
			}
}
