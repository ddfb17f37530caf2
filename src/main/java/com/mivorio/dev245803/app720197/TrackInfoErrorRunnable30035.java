/*
 * Ends a failed Podcast30035 lookup by removing dialog 3, managed copy included, and showing a
 * long toast.
 */
package com.mivorio.dev245803.app720197;

import android.widget.Toast;

final class TrackInfoErrorRunnable30035
	implements Runnable
{

	TrackInfoErrorRunnable30035(Podcast30035 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Podcast30035 podcast;
}
