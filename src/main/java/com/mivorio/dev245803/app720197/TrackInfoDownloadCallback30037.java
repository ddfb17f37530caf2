/*
 * Routes one AudioItem's ShoutcastInfoTask result to Podcast30037.showTrackInfo, after any onError
 * call.
 */
package com.mivorio.dev245803.app720197;

final class TrackInfoDownloadCallback30037 implements ShoutcastInfoTask.DownloadCallback {
	final Podcast30037 podcast;
	final AudioItem item;

	TrackInfoDownloadCallback30037(Podcast30037 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		podcast.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String infoUrl, int error) {
		// Only codes -3 and -1 record the URL in lastBadHtml. Every other code is ignored.
		switch (error) {
		// -3 and -1 match ERROR_BAD_HTML and ERROR_NO_STATUS_PAGE, so network errors (-2) are not
		// recorded.
		case -3:
		case -1:
			podcast.lastBadHtml = infoUrl;
			break;

		default:
			break;
		}
	}
}
