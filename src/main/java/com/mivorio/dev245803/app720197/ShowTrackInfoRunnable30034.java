package com.mivorio.dev245803.app720197;

final class ShowTrackInfoRunnable30034 implements Runnable {
  final Podcast30034 this$0;
  final AudioItem val$item;
  
  ShowTrackInfoRunnable30034(Podcast30034 podcast, AudioItem item){
    this.this$0 = podcast;
    this.val$item = item;
   
  }
  
  @Override
  public final void run() {
     // Shows dialog 2 with only the item's own title and description. Artist, album, year and
     // shoutcast are always blank.
     this.this$0.removeDialog(3);
     this.this$0.clearTrackInfoLookup();
     this.this$0.prepareTrackInfoDialog();
     this.this$0.trackInfoTitle = this.val$item.title;
     this.this$0.trackInfoArtist = "";
     this.this$0.trackInfoAlbum = "";
     this.this$0.trackInfoYear = "";
     this.this$0.trackInfoShoutcast = "";
     this.this$0.trackInfoDescription = this.val$item.description;
     this.this$0.updateTrackInfoViews();
     this.this$0.showingTrackInfo = true;
     this.this$0.showDialog(2);
  }
  
}
