/*
 * When run, closes dialog 3 on Podcast30034, resets the lookup and prepares the dialog. It then
 * fills the track-info fields from one AudioItem and opens dialog 2.
 */
package com.mivorio.dev245803.app720197;

final class ShowTrackInfoRunnable30034 implements Runnable {
  final Podcast30034 owner;
  final AudioItem item;
  
  ShowTrackInfoRunnable30034(Podcast30034 podcast, AudioItem item){
    this.owner = podcast;
    this.item = item;
   
  }
  
  @Override
  public final void run() {
     // Shows dialog 2 with only the item's own title and description. Artist, album, year and
     // shoutcast are always blank.
     this.owner.removeDialog(3);
     this.owner.clearTrackInfoLookup();
     this.owner.prepareTrackInfoDialog();
     this.owner.trackInfoTitle = this.item.title;
     this.owner.trackInfoArtist = "";
     this.owner.trackInfoAlbum = "";
     this.owner.trackInfoYear = "";
     this.owner.trackInfoShoutcast = "";
     this.owner.trackInfoDescription = this.item.description;
     // Runs only after all six fields are assigned; showingTrackInfo is then set just before
     // showDialog(2).
     this.owner.updateTrackInfoViews();
     this.owner.showingTrackInfo = true;
     this.owner.showDialog(2);
  }
  
}
