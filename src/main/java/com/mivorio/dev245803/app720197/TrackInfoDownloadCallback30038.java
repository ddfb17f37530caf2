/*
 * Routes one AudioItem's ShoutcastInfoTask result to Podcast30038.showTrackInfo; on failure,
 * onError runs first.
 */
package com.mivorio.dev245803.app720197;

final class TrackInfoDownloadCallback30038 implements ShoutcastInfoTask.DownloadCallback {
    final Podcast30038 activity;
    final AudioItem item;

    TrackInfoDownloadCallback30038(Podcast30038 podcast, AudioItem item) {
        this.activity = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int error) {
        // Codes -3 and -1 fall through together and keep the HTML for the activity. All other
        // codes are ignored.
        switch (error) {
            case -3:
            case -1:
                // No break follows, but default is last and empty, so falling into it does
                // nothing. -3 and -1 are ERROR_BAD_HTML and ERROR_NO_STATUS_PAGE.
                activity.lastBadHtml = html;
            default:
        }
    }
}
