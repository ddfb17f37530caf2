/*
 * Binds one AudioItem and Podcast30035 to a ShoutcastInfoTask; onError, when it runs, comes before
 * onTrackInfo.
 */
package com.mivorio.dev245803.app720197;

/**
 * Passes the metadata on to showTrackInfo.
 */
final class TrackInfoDownloadCallback30035 implements ShoutcastInfoTask.DownloadCallback {
	final Podcast30035 podcast;

	final AudioItem item;

	TrackInfoDownloadCallback30035(Podcast30035 podcast, AudioItem audioitem) {
		this.podcast = podcast;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo meta) {
		podcast.showTrackInfo(item, meta);
	}

	@Override
	public final void onError(String error, int code) {
		// Only codes -1 and -3 keep the error text in lastBadHtml. Other codes are ignored.
		switch (code) {
			// -1 is ERROR_NO_STATUS_PAGE and -3 is ERROR_BAD_HTML. With no default branch, any
			// other code leaves the switch without a change.
			case -1:
			case -3:
				podcast.lastBad7Html = error;
				break;
		}
	}
}
