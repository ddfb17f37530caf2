package com.mivorio.dev245803.app720197;

/**
 * Gets the result of one track-info fetch, on the main thread; TrackInfo.empty() means there is
 * nothing to show. It is not called after the fetch is cancelled.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
