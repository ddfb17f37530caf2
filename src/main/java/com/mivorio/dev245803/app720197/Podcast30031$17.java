package com.mivorio.dev245803.app720197;

final class Podcast30031$17 implements Runnable {
	final Podcast30031 this$0;
	final AudioItem val$item;
	
	Podcast30031$17(Podcast30031 podcast30031, AudioItem audioitem)
	{
		this$0 = podcast30031;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		// Fallback path: it shows the info dialog with the item's title and description only and
		// blanks every metadata field.
		this$0.removeDialog(3);
		Podcast30031.access$4600(this$0);
				Podcast30031.access$4800(this$0);
				this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoGenre = "";
		this$0.infoAlbum = "";
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Podcast30031.access$4400(this$0);
		this$0.hasTrackInfo = true;
		this$0.showDialog(2);
			}
}
