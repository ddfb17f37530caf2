package com.mivorio.dev245803.app720197;

final class TrackInfoLoadCallback30034 implements TrackInfoCallback {
  final Podcast30034 this$0;
  final AudioItem val$item;
  
  TrackInfoLoadCallback30034(Podcast30034 podcast, AudioItem item) {
    this.this$0 = podcast;
    this.val$item = item;
   
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
     // Dialog 3 is closed before dialog 2 opens. With null info, artist, album and year are
     // blanked rather than keeping old values.
     this.this$0.removeDialog(3);
     this.this$0.clearTrackInfoLookup();
     // All fields are set before updateTrackInfoViews and showDialog(2), so the dialog shows this
     // item and not the previous one.
     this.this$0.trackInfoTitle = this.val$item.title;
     if (info != null) {
        this.this$0.trackInfoArtist = info.artist;
        this.this$0.trackInfoAlbum = info.album;
        this.this$0.trackInfoYear = info.year;
     } else {
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
     }
     this.this$0.trackInfoShoutcast = "";
     this.this$0.trackInfoDescription = this.val$item.description;
     this.this$0.updateTrackInfoViews();
     this.this$0.showingTrackInfo = true;
     this.this$0.prepareTrackInfoDialog();
     this.this$0.showDialog(2);
  }
  
}
