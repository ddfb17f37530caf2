/*
 * Routes one AudioItem's ShoutcastInfoTask result to Podcast30033.showTrackInfo; onError runs
 * first, and only on failure.
 */
package com.mivorio.dev245803.app720197;

final class TrackInfoDownloadCallback30033 implements ShoutcastInfoTask.DownloadCallback {
	TrackInfoDownloadCallback30033(Podcast30033 podcast, AudioItem mediaItem) {
		this.podcast = podcast;
		audioItem = mediaItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		podcast.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String fileName, int status) {
		// The codes are ShoutcastInfoTask.ERROR_BAD_HTML and ERROR_NO_STATUS_PAGE. From that task,
		// the string is the stream address it was given.
		switch (status) {
			// Status codes -3 and -1 store the file name in lastInfoHtml; all other codes are
			// ignored.
			case -3:
			case -1:
				podcast.lastInfoHtml = fileName;
				break;
			default:
				break;
		}
	}

	final Podcast30033 podcast;
	final AudioItem audioItem;
}
