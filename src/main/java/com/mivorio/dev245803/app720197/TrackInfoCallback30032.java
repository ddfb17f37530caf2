/*
 * On a lookup result, closes dialog 3 on Podcast30032, fills the dialog fields from one AudioItem
 * and the result, and opens dialog 2.
 */
package com.mivorio.dev245803.app720197;

final class TrackInfoCallback30032 implements TrackInfoCallback {
	final AudioItem item;
	final Podcast30032 outer;
	
	TrackInfoCallback30032(Podcast30032 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackDetails) {
		outer.removeDialog(3);
		outer.cancelSfxOut();
		outer.trackInfoTitle = item.title;
		
		// A null trackDetails still shows the dialog. Artist, album and genre are blanked so that
		// values from an earlier track do not remain.
		if (trackDetails != null) {
			// TrackInfo never holds null strings, so these fields stay non-null.
			outer.trackInfoArtist = trackDetails.artist;
			outer.trackInfoAlbum = trackDetails.album;
			outer.trackInfoGenre = trackDetails.genre;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum =  "";
			outer.trackInfoGenre = "";
		}
		
		// The comment field is blanked in both branches, and year is not set here.
		outer.trackInfoComment = "";
		
		outer.trackInfoDescription = item.description;
		
		outer.updateTrackInfoViews();
		
		// The flag is set before showDialog(2), after the dialog fields are filled.
		outer.showingTrackInfo = true;
		
		// stopListening runs after the flag is set and before dialog 2 opens.
		outer.stopListening();
		outer.showDialog(2);
	}
}
