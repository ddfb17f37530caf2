/*
 * Adapts ShoutcastInfoTask.DownloadCallback to three per-item hooks, passing each of them the
 * AudioItem fixed at construction.
 */
package com.mivorio.dev245803.app720197;

/**
 * Per-item listener: the result, or the address of a status page that is unusable (-1, -3).
 */
abstract class TrackInfoListener implements ShoutcastInfoTask.DownloadCallback {
    private final AudioItem item;

    TrackInfoListener(final AudioItem item) {
        this.item = item;
    }

    public abstract void trackInfoReady(AudioItem item, TrackInfo info);

    public abstract void badHtml(AudioItem item, String url);

    public abstract void trackInfoFailed(AudioItem item, Exception e);

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        trackInfoReady(item, info);
    }

    @Override
    public final void onError(final String url, final int code) {
        // A network error (-2) triggers no hook here. In every case onTrackInfo follows, so
        // trackInfoReady still receives the empty result.
        if (code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_BAD_HTML) {
            badHtml(item, url);
        }
    }
}
