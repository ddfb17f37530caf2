package com.mivorio.dev245803.app720197;

import android.widget.Toast;

final class TrackInfoErrorRunnable30034 implements Runnable {
  final Podcast30034 this$0;
  
  TrackInfoErrorRunnable30034(Podcast30034 podcast){
    this.this$0 = podcast;
   
  }
  
  @Override
  public final void run() {
     // Dialog 3 is closed first. A duration of 1 is Toast.LENGTH_LONG.
     this.this$0.removeDialog(3);
     Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
  
}
