package com.mivorio.dev245803.app720197;

import android.widget.Toast;

final class TrackInfoErrorRunnable30031 implements Runnable {	
	
	final Podcast30031 this$0;
	TrackInfoErrorRunnable30031(Podcast30031 podcast)
	{
		this$0 = podcast;
	}
		@Override
		public final void run()
		{
			this$0.removeDialog(3);
			// Closes dialog 3 first. Duration 1 equals Toast.LENGTH_LONG.
			Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
		}

}
