/*
 * Routes one AudioItem's ShoutcastInfoTask result to Podcast30034.showTrackInfo; on a failure,
 * onError runs just before it.
 */
package com.mivorio.dev245803.app720197;

final class TrackInfoDownloadCallback30034 implements ShoutcastInfoTask.DownloadCallback {
  final Podcast30034 owner;
  final AudioItem item;
  
  TrackInfoDownloadCallback30034(Podcast30034 podcast, AudioItem item){
    this.owner = podcast;
    this.item = item;
   
  }
  
  @Override
  public final void onError(String message, int code) {
     // Only codes -3 and -1 keep the message for display. Every other code is dropped.
     switch (code) {
     // -3 is ERROR_BAD_HTML and -1 is ERROR_NO_STATUS_PAGE, so a network error (-2) leaves
     // trackInfoErrorMessage unchanged.
     case -3:
     case -1:
        this.owner.trackInfoErrorMessage = message;
        break;
     default:
        break;
     }
  }
  
  @Override
  public final void onTrackInfo(TrackInfo details) {
     this.owner.showTrackInfo(this.item, details);
  }
  
}
