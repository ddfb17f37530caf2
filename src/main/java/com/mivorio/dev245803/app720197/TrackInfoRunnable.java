/*
 * Shows an item's track info from the item alone: closes dialog 3, stops outer's sound effect and
 * listening, fills the title and description with other fields blank, refreshes the views, then
 * shows dialog 2.
 */
package com.mivorio.dev245803.app720197;

final class TrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Podcast30032 outer;
	
	TrackInfoRunnable(Podcast30032 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.cancelSfxOut();
		outer.stopListening();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum =  "";
		outer.trackInfoGenre = "";
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		
		outer.updateTrackInfoViews();
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
