/*
 * Routes one AudioItem's ShoutcastInfoTask result to Podcast30031.showTrackInfo and keeps the
 * address when the status page is unusable.
 */
package com.mivorio.dev245803.app720197;

final class TrackInfoDownloadCallback30031 implements ShoutcastInfoTask.DownloadCallback {
	final Podcast30031 owner;
	final AudioItem item;
	
	TrackInfoDownloadCallback30031(Podcast30031 podcast30031, AudioItem audioitem)
	{
		owner = podcast30031;
		item = audioitem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.showTrackInfo(item, trackinfo);
	}
	@Override
	public final void onError(String s, int i)
	{
		
		// Only codes -3 and -1 keep the message. Every other error code is ignored.
		switch (i)
		{
			// -3 is ERROR_BAD_HTML and -1 is ERROR_NO_STATUS_PAGE. The string is the address given
			// to the task, and it is stored before onTrackInfo follows.
			case -3:
			case -1:
				owner.trackInfoErrorMessage = s;
				break;

			default:
				break;
		}
	}
}
