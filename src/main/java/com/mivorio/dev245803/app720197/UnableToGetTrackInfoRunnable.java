/*
 * Removes dialog 3 from the podcast object and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev245803.app720197;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Podcast30037 podcast;

	UnableToGetTrackInfoRunnable(Podcast30037 originalClass) {
		podcast = originalClass;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
