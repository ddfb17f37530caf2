/*
 * Ends a failed Podcast30033 lookup. removeDialog also drops the managed copy of dialog 3, so a
 * later showDialog(3) recreates it.
 */
package com.mivorio.dev245803.app720197;

import android.widget.Toast;

final class TrackInfoErrorRunnable30033 implements Runnable {
	TrackInfoErrorRunnable30033(Podcast30033 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed and a long toast is shown instead of the info dialog.
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Podcast30033 podcast;
}
