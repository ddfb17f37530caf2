/*
 * Ends a failed lookup on Podcast30031 with a long toast. removeDialog also discards the
 * activity's managed copy of dialog 3.
 */
package com.mivorio.dev245803.app720197;

import android.widget.Toast;

final class TrackInfoErrorRunnable30031 implements Runnable {	
	
	final Podcast30031 owner;
	TrackInfoErrorRunnable30031(Podcast30031 podcast)
	{
		owner = podcast;
	}
		@Override
		public final void run()
		{
			owner.removeDialog(3);
			// Closes dialog 3 first.
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

}
