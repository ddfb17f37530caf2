/*
 * Ends a failed Podcast30036 lookup with a long toast. removeDialog also drops the managed copy of
 * dialog 3, so a later showDialog(3) builds it anew.
 */
package com.mivorio.dev245803.app720197;

import android.widget.Toast;

final class TrackInfoErrorRunnable30036 implements Runnable {
    final Podcast30036 podcast;
    
	TrackInfoErrorRunnable30036(Podcast30036 podcast) {
    	this.podcast = podcast;
    }
    
	@Override
	public final void run() {
		// Dialog 3 is dismissed before the toast. The toast uses podcast as its Context.
		podcast.removeDialog(3);
		Toast msg = Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		msg.show();
	}
}
