package com.mivorio.dev245803.app720197;

final class ShowTrackInfoRunnable30031 implements Runnable {
	final Podcast30031 this$0;
	final AudioItem val$item;
	
	ShowTrackInfoRunnable30031(Podcast30031 podcast30031, AudioItem audioitem)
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
		this$0.clearTrackInfoLookup();
				this$0.prepareTrackInfoDialog();
				this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoGenre = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoComment = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
			}
}
