/*
 * Gives callers one way to cancel a track-info fetch, and gives subclasses a Callback base that
 * turns ShoutcastInfoTask download events into result, no-track and error calls.
 */
package com.mivorio.dev245803.app720197;

/**
 * A running track-info fetch, cancelled when its dialog is dismissed or the screen goes away.
 */
interface TrackInfoTask {
    /**
     * Matches the signature of AsyncTask.cancel, so an AsyncTask subclass meets this interface
     * without extra code.
     */
    boolean cancel(boolean mayInterruptIfRunning);

    /**
     * A fetch-lifecycle listener: a result, no playing track, or an error. The task arguments are
     * null; an error (-1 or -3) is reported once and the empty result that follows is dropped.
     */
    abstract class Callback implements ShoutcastInfoTask.DownloadCallback {
        /**
         * Never reset once set, so after one error this Callback drops every later onTrackInfo.
         */
        private boolean failed;

        public abstract void onTrackInformationFetchStart(TrackInfoTask task);

        public abstract void onTrackInformationRetrieved(TrackInfoTask task, TrackInfo info);

        public abstract void onTrackInformationFetchNoPlayingTracks();

        public abstract void onTrackInformationFetchError(TrackInfoTask task);

        public abstract void onTrackInformationFetchStop(TrackInfoTask task);

        @Override
        public final void onError(final String url, final int code) {
            // Any other code passes without a call or a change to the flag.
            if (code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_BAD_HTML) {
                failed = true;
                onTrackInformationFetchError(null);
            }
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            if (failed) {
                return;
            }
            // Null and TrackInfo.empty(), compared with ==, both count as no playing track.
            if (info == null || info == TrackInfo.empty()) {
                onTrackInformationFetchNoPlayingTracks();
            } else {
                onTrackInformationRetrieved(null, info);
            }
        }
    }
}
