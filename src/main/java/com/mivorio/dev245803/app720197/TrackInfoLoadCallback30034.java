/*
 * Keeps the Podcast30034 screen and the AudioItem a result belongs to; onTrackInfo fills the
 * screen's title, artist, album, year, shoutcast and description fields from the item and the
 * lookup, then shows dialog 2.
 */
package com.mivorio.dev245803.app720197;

final class TrackInfoLoadCallback30034 implements TrackInfoCallback {
  /**
   * The screen whose fields and dialogs are changed; both fields are set once, in the constructor.
   */
  final Podcast30034 owner;
  final AudioItem item;
  
  TrackInfoLoadCallback30034(Podcast30034 podcast, AudioItem item) {
    this.owner = podcast;
    this.item = item;
   
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
     // Dialog 3 is closed before dialog 2 opens. With null info, artist, album and year are
     // blanked rather than keeping old values.
     this.owner.removeDialog(3);
     this.owner.clearTrackInfoLookup();
     // All fields are set before updateTrackInfoViews and showDialog(2), so the dialog shows this
     // item and not the previous one.
     this.owner.trackInfoTitle = this.item.title;
     if (info != null) {
        this.owner.trackInfoArtist = info.artist;
        this.owner.trackInfoAlbum = info.album;
        this.owner.trackInfoYear = info.year;
     } else {
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
     }
     // Shoutcast is blanked on both branches.
     this.owner.trackInfoShoutcast = "";
     this.owner.trackInfoDescription = this.item.description;
     this.owner.updateTrackInfoViews();
     // The flag is true before prepareTrackInfoDialog runs.
     this.owner.showingTrackInfo = true;
     this.owner.prepareTrackInfoDialog();
     this.owner.showDialog(2);
  }
  
}
