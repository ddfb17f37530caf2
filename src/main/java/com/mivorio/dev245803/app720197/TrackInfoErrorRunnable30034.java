/*
 * Ends a failed Podcast30034 lookup with a long toast. removeDialog also discards the managed copy
 * of dialog 3.
 */
package com.mivorio.dev245803.app720197;

import android.widget.Toast;

final class TrackInfoErrorRunnable30034 implements Runnable {
  final Podcast30034 owner;
  
  TrackInfoErrorRunnable30034(Podcast30034 podcast){
    this.owner = podcast;
   
  }
  
  @Override
  public final void run() {
     // Dialog 3 is closed first.
     this.owner.removeDialog(3);
     Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
}
