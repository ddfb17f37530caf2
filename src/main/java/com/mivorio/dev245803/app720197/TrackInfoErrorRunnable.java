/*
 * Closes dialog 3 on outer and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev245803.app720197;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Podcast30032 outer;
	
	TrackInfoErrorRunnable(Podcast30032 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
